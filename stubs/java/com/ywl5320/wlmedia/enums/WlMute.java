/* Stand-in for the wlmedia player's com.ywl5320.wlmedia.enums.WlMute (wlmedia, a native FFmpeg player, is not served). */
package com.ywl5320.wlmedia.enums;

public enum WlMute {
    MUTE_LEFT, MUTE_RIGHT, MUTE_CENTER
}
