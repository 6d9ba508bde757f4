/* Stand-in for the wlmedia player's com.ywl5320.wlmedia.enums.WlPlayModel (wlmedia, a native FFmpeg player, is not served). */
package com.ywl5320.wlmedia.enums;

public enum WlPlayModel {
    PLAYMODEL_AUDIO_VIDEO, PLAYMODEL_ONLY_AUDIO, PLAYMODEL_ONLY_VIDEO
}
