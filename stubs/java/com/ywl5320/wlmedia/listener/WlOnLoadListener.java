/* Stand-in for the wlmedia player's com.ywl5320.wlmedia.listener.WlOnLoadListener. */
package com.ywl5320.wlmedia.listener;

public interface WlOnLoadListener {
    void onLoad(boolean load);
}
