/*
 * Static helpers that persist manual camera settings in a private SharedPreferences file. Exposure
 * index, white balance and ISO are each stored per camera under a prefix-plus-id key, while one
 * global flag decides whether manual values are applied. Writes use apply(), so they are committed
 * asynchronously.
 */
package com.torrodor.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;

public class ManualPrefs {
    public static int getExposure(Context context, int cameraId) {
        return prefs(context).getInt(exposureKey(cameraId), 0);
    }

    public static void putExposure(Context context, int cameraId, int exposure) {
        prefs(context).edit().putInt(exposureKey(cameraId), exposure).apply();
    }

    public static void putWhiteBalance(Context context, int cameraId, String whiteBalance) {
        prefs(context).edit().putString(whiteBalanceKey(cameraId), whiteBalance).apply();
    }

    public static void setSwitchEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("switch", enabled).apply();
    }

    public static boolean isSwitchEnabled(Context context) {
        // Manual mode is off until setSwitchEnabled(context, true) has been called.
        return prefs(context).getBoolean("switch", false);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("GwManualOption", Context.MODE_PRIVATE);
    }

    private static String exposureKey(int cameraId) {
        return prefixedKey("exposure_", cameraId);
    }

    private static String whiteBalanceKey(int cameraId) {
        return prefixedKey("white_balance_", cameraId);
    }

    public static String getWhiteBalance(Context context, int cameraId) {
        // Defaults to the platform's auto white balance constant when nothing was saved for this
        // camera.
        return prefs(context).getString(whiteBalanceKey(cameraId), Camera.Parameters.WHITE_BALANCE_AUTO);
    }

    public static String getIso(Context context, int cameraId) {
        // Defaults to "auto", which matches the first value of the fixed ISO list used by
        // ManualControl.
        return prefs(context).getString(isoKey(cameraId), "auto");
    }

    public static void putIso(Context context, int cameraId, String iso) {
        prefs(context).edit().putString(isoKey(cameraId), iso).apply();
    }

    private static String isoKey(int cameraId) {
        return prefixedKey("iso_", cameraId);
    }

    /**
     * For example, prefix "iso_" and camera 1 give the key "iso_1".
     */
    private static String prefixedKey(String prefix, int cameraId) {
        return prefix + cameraId;
    }
}
