/* Stand-in for the wlmedia player's com.ywl5320.wlmedia.listener.WlOnCompleteListener. */
package com.ywl5320.wlmedia.listener;

public interface WlOnCompleteListener {
    void onComplete();
}
