/* Stand-in for the wlmedia player's com.ywl5320.wlmedia.enums.WlCodecType (wlmedia, a native FFmpeg player, is not served). */
package com.ywl5320.wlmedia.enums;

public enum WlCodecType {
    CODEC_SOFTWARE, CODEC_MEDIACODEC
}
