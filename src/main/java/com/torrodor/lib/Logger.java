/*
 * Writes debug logs under the "TorroDor" tag, but only while PreferenceStore.faceTrackingEnabled
 * is true; otherwise the message is dropped.
 */
package com.torrodor.lib;

import android.util.Log;

public class Logger {
    public static void logDebug(final String s) {
        if (PreferenceStore.faceTrackingEnabled) {
            Log.d("TorroDor", s);
        }
    }

    /**
     * Uses the same on/off check as logDebug, with the extra text appended to the tag.
     */
    public static void logDebugWithTag(final String s, final String extra) {
        if (PreferenceStore.faceTrackingEnabled) {
            // The tag becomes "TorroDor " followed by extra.
            Log.d("TorroDor " + extra, s);
        }
    }
}
