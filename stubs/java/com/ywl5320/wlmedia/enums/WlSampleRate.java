/* Stand-in for the wlmedia player's com.ywl5320.wlmedia.enums.WlSampleRate (wlmedia, a native FFmpeg player, is not served). */
package com.ywl5320.wlmedia.enums;

public enum WlSampleRate {
    SAMPLE_RATE_NONE, SAMPLE_RATE_8000, SAMPLE_RATE_16000, SAMPLE_RATE_22050, SAMPLE_RATE_44100, SAMPLE_RATE_48000
}
