/*
 * Static helpers that read and write the system screen brightness and its auto/manual mode through
 * Settings.System. Every write goes through putInt. putInt catches SecurityException, so a missing
 * WRITE_SETTINGS grant makes the setter do nothing beyond logging.
 */
package com.torrodor.camera;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.torrodor.lib.Logger;

/**
 * Reads and writes the system screen brightness (0-255) and its automatic mode.
 * Writing needs the WRITE_SETTINGS grant; without it the change is skipped and logged.
 */
public class BrightnessHelper {

    public static int getBrightness(Context context) {
        // When the setting is missing, 255 is returned.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
    }

    public static void setBrightness(Context context, int brightness) {
        putInt(context, Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    public static boolean isAutoBrightness(Context context) {
        // A missing mode counts as manual, so the result is true only when automatic is stored.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    }

    public static void setAutoBrightness(Context context) {
        putInt(context, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    public static void setManualBrightness(Context context) {
        putInt(context, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    /**
     * All writes share this path, so each setter returns normally even when the system refuses the
     * write.
     */
    private static void putInt(Context context, String name, int value) {
        ContentResolver resolver = context.getContentResolver();
        try {
            Settings.System.putInt(resolver, name, value);
        } catch (SecurityException e) {
            Logger.logDebug("BrightnessHelper: no permission to write " + name + ": " + e.getMessage());
        }
    }
}
