/* Stand-in for the wlmedia player's com.ywl5320.wlmedia.listener.WlOnVideoViewListener. */
package com.ywl5320.wlmedia.listener;

import android.view.Surface;

public interface WlOnVideoViewListener {
    void onViewCreated(Surface surface);

    void onViewChanged(int width, int height);
}
