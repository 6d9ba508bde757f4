/* Stand-in for the wlmedia player's com.ywl5320.wlmedia.listener.WlOnPreparedListener. */
package com.ywl5320.wlmedia.listener;

public interface WlOnPreparedListener {
    void onPrepared();
}
