/* Stand-in for the wlmedia player's com.ywl5320.wlmedia.listener.WlOnErrorListener. */
package com.ywl5320.wlmedia.listener;

public interface WlOnErrorListener {
    void onError(int code, String msg);
}
