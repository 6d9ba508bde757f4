/* Stand-in for the wlmedia player's com.ywl5320.wlmedia.listener.WlOnPauseListener. */
package com.ywl5320.wlmedia.listener;

public interface WlOnPauseListener {
    void onPause(boolean pause);
}
