/* Stand-in for the wlmedia player's com.ywl5320.wlmedia.listener.WlOnPcmDataListener. */
package com.ywl5320.wlmedia.listener;

import java.nio.ByteBuffer;

public interface WlOnPcmDataListener {
    void onPcmInfo(int bit, int channel, int sample);

    void onPcmData(int bit, int channel, int sample, ByteBuffer buffer);
}
