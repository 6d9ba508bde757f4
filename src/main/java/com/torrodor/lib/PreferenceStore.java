/*
 * Pairs a setter and a getter for each setting, grouped by feature: preview size, timers and
 * countdowns, per-camera picture and video quality, face-tracking frame ratio, two sets of
 * midpoints, tracking speed and sensitivity, multi-face limits, shutter sound and audio-record
 * switches. Each getter returns the stored value or a default, and each setter writes a single
 * key. Some setters use apply, which updates memory at once and writes to disk in the background,
 * while others use commit, which blocks until the write finishes. Defaults come from literals,
 * from the getDefault methods, or from public static fields that are read on every call.
 */
package com.torrodor.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static accessors for app settings, all kept in the one private preferences file "TorroDor".
 * The key strings are the stored names. Renaming a key strands values already saved under the old
 * name, and the getter falls back to its default. Each key must keep one value type, because
 * reading it with a getter of another type throws ClassCastException.
 */
public class PreferenceStore {

    // Utils
    private static SharedPreferences getPrefs(Context context) {
        // Called on every access. The platform returns one cached instance per file name, so all
        // callers share one in-memory copy and see each other's writes at once.
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
    }

    //------------------------------------------------------------

    // PicPreviewSize
    public static void setPicPreviewWidth(Context context, int value) {
        SharedPreferences pre = getPrefs(context);
        // With apply, a later getPicPreviewWidth sees the new value immediately, even while the
        // disk write is still pending.
        pre.edit().putInt("PicPreviewSize_Width", value).apply();
    }
    /**
     * defValue comes back only while no width has been stored, so the caller chooses the fallback
     * size.
     */
    public static int getPicPreviewWidth(Context context, int defValue) {
        SharedPreferences pre = getPrefs(context);
        return pre.getInt("PicPreviewSize_Width", defValue);
    }

    public static void setPicPreviewHeight(Context context, int value) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putInt("PicPreviewSize_Height", value).apply();
    }
    public static int getPicPreviewHeight(Context context, int defValue) {
        SharedPreferences pre = getPrefs(context);
        return pre.getInt("PicPreviewSize_Height", defValue);
    }

    //------------------------------------------------------------

    // TimerSec
    public static void setTimerSec(Context context, int value) {
        SharedPreferences pre = getPrefs(context);
        // commit blocks the calling thread until the write finishes, and its boolean result is
        // ignored.
        pre.edit().putInt("TimerSecNew", value).commit();
    }
    /**
     * Returns defSec until setTimerSec has run at least once.
     */
    public static int getTimerSecOrDefault(Context context, int defSec) {
        SharedPreferences pre = getPrefs(context);
        return pre.getInt("TimerSecNew", defSec);
    }

    //------------------------------------------------------------

    // Quality
    public static void setPictureQuality(Context context, int value) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putInt("Picture_Quality", value).commit();
    }
    public static int getPictureQuality(Context context) {
        SharedPreferences pre = getPrefs(context);
        // All four quality getters default to 0, so an unset quality reads the same as a stored 0.
        return pre.getInt("Picture_Quality", 0);
    }

    /**
     * Front-camera quality has its own key, separate from Picture_Quality, so each camera keeps
     * its own choice; the video pair below works the same way.
     */
    public static void setPictureQualityFront(Context context, int value) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putInt("Picture_Quality_Front", value).commit();
    }
    public static int getPictureQualityFront(Context context) {
        SharedPreferences pre = getPrefs(context);
        return pre.getInt("Picture_Quality_Front", 0);
    }

    public static void setVideoQuality(Context context, int value) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putInt("Video_Quality", value).commit();
    }
    public static int getVideoQuality(Context context) {
        SharedPreferences pre = getPrefs(context);
        return pre.getInt("Video_Quality", 0);
    }

    public static void setVideoQualityFront(Context context, int value) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putInt("Video_Quality_Front", value).commit();
    }
    public static int getVideoQualityFront(Context context) {
        SharedPreferences pre = getPrefs(context);
        return pre.getInt("Video_Quality_Front", 0);
    }

    //------------------------------------------------------------

    public static void setFaceTrackingFrameSizeRatio(Context context, float value) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putFloat("FaceTracking_Frame_Size_Ratio", value).apply();
    }
    public static float getFaceTrackingFrameSizeRatio(Context context) {
        SharedPreferences pre = getPrefs(context);
        // Returns 0.2 until a ratio has been stored.
        return pre.getFloat("FaceTracking_Frame_Size_Ratio", 0.2f);
    }

    //------------------------------------------------------------

    public static void setCountDownSecFace(Context context, int value) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putInt("Count_Down_Sec_Face", value).commit();
    }
    public static int getCountDownSecFace(Context context) {
        SharedPreferences pre = getPrefs(context);
        // The face countdown falls back to a literal 2. The remote countdown below reads
        // countDownRemoteDefault instead.
        return pre.getInt("Count_Down_Sec_Face", 2);
    }

    public static void setCountDownSecRemote(Context context, int value) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putInt("Count_Down_Sec_Remote", value).commit();
    }
    public static int getCountDownSecRemote(Context context) {
        SharedPreferences pre = getPrefs(context);
        // countDownRemoteDefault is read at call time, so reassigning that field changes what an
        // unset key returns on the next call.
        return pre.getInt("Count_Down_Sec_Remote", PreferenceStore.countDownRemoteDefault);
    }

    public static void setExposureValue(Context context, int value) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putInt("ExposureValue", value).commit();
    }
    public static int getExposureValue(Context context) {
        SharedPreferences pre = getPrefs(context);
        // Returns 0 until an exposure value has been stored.
        return pre.getInt("ExposureValue", 0);
    }

    //------------------------------------------------------------

    public static void setMidpointHX(Context context, float value) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putFloat("FaceTracking_Midpoint_H_X", value).apply();
    }
    public static float getMidpointHX(Context context) {
        SharedPreferences pre = getPrefs(context);
        // The fallback comes from getDefaultMidpointHX, so code that resets to defaults can get
        // the same number without reading preferences.
        return pre.getFloat("FaceTracking_Midpoint_H_X", getDefaultMidpointHX());
    }
    /**
     * The plain H midpoint defaults to (0, -0.1) and the V midpoint to (0, -0.375).
     */
    public static float getDefaultMidpointHX() {
        return 0.0f;
    }

    public static void setMidpointHY(Context context, float value) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putFloat("FaceTracking_Midpoint_H_Y", value).apply();
    }
    public static float getMidpointHY(Context context) {
        SharedPreferences pre = getPrefs(context);
        return pre.getFloat("FaceTracking_Midpoint_H_Y", getDefaultMidpointHY());
    }
    public static float getDefaultMidpointHY() {
        return -0.1f;
    }

    public static void setMidpointVX(Context context, float value) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putFloat("FaceTracking_Midpoint_V_X", value).apply();
    }
    public static float getMidpointVX(Context context) {
        SharedPreferences pre = getPrefs(context);
        return pre.getFloat("FaceTracking_Midpoint_V_X", getDefaultMidpointVX());
    }
    public static float getDefaultMidpointVX() {
        return 0.0f;
    }

    public static void setMidpointVY(Context context, float value) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putFloat("FaceTracking_Midpoint_V_Y", value).apply();
    }
    public static float getMidpointVY(Context context) {
        SharedPreferences pre = getPrefs(context);
        return pre.getFloat("FaceTracking_Midpoint_V_Y", getDefaultMidpointVY());
    }
    public static float getDefaultMidpointVY() {
        return -0.375f;
    }

    /**
     * Removes all four plain midpoint keys in one edit, so every midpoint getter falls back to its
     * default. The stick midpoints are left as they are.
     */
    public static void clearMidpoint(Context context) {
        SharedPreferences pre = getPrefs(context);
        pre.edit()
                .remove("FaceTracking_Midpoint_H_X")
                .remove("FaceTracking_Midpoint_H_Y")
                .remove("FaceTracking_Midpoint_V_X")
                .remove("FaceTracking_Midpoint_V_Y")
                .apply();
    }

    //------------------------------------------------------------

    public static void setMidpointStickHX(Context context, float value) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putFloat("FaceTracking_Midpoint_Stick_H_X", value).apply();
    }
    public static float getMidpointStickHX(Context context) {
        SharedPreferences pre = getPrefs(context);
        return pre.getFloat("FaceTracking_Midpoint_Stick_H_X", getDefaultMidpointStickHX());
    }
    /**
     * The stick H midpoint defaults to (0, -0.1) and the stick V midpoint to (0, -0.2). These
     * values differ from the plain V default.
     */
    public static float getDefaultMidpointStickHX() {
        return 0.0f;
    }

    public static void setMidpointStickHY(Context context, float value) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putFloat("FaceTracking_Midpoint_Stick_H_Y", value).apply();
    }
    public static float getMidpointStickHY(Context context) {
        SharedPreferences pre = getPrefs(context);
        return pre.getFloat("FaceTracking_Midpoint_Stick_H_Y", getDefaultMidpointStickHY());
    }
    public static float getDefaultMidpointStickHY() {
        return -0.1f;
    }

    public static void setMidpointStickVX(Context context, float value) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putFloat("FaceTracking_Midpoint_Stick_V_X", value).apply();
    }
    public static float getMidpointStickVX(Context context) {
        SharedPreferences pre = getPrefs(context);
        return pre.getFloat("FaceTracking_Midpoint_Stick_V_X", getDefaultMidpointStickVX());
    }
    public static float getDefaultMidpointStickVX() {
        return 0.0f;
    }

    public static void setMidpointStickVY(Context context, float value) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putFloat("FaceTracking_Midpoint_Stick_V_Y", value).apply();
    }
    public static float getMidpointStickVY(Context context) {
        SharedPreferences pre = getPrefs(context);
        return pre.getFloat("FaceTracking_Midpoint_Stick_V_Y", getDefaultMidpointStickVY());
    }
    public static float getDefaultMidpointStickVY() {
        return -0.2f;
    }

    /**
     * Resets only the four stick keys. The plain midpoints cleared by clearMidpoint stay
     * untouched.
     */
    public static void clearStickMidpoint(Context context) {
        SharedPreferences pre = getPrefs(context);
        pre.edit()
                .remove("FaceTracking_Midpoint_Stick_H_X")
                .remove("FaceTracking_Midpoint_Stick_H_Y")
                .remove("FaceTracking_Midpoint_Stick_V_X")
                .remove("FaceTracking_Midpoint_Stick_V_Y")
                .apply();
    }

    //------------------------------------------------------------

    public static boolean isBluetoothHeadset(Context context) {
        SharedPreferences pre = getPrefs(context);
        // Defaults to true, so the headset setting counts as on until it is explicitly stored as
        // false.
        return pre.getBoolean("BluetoothHeadset", true);
    }
    public static void setBluetoothHeadset(Context context, boolean enabled) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putBoolean("BluetoothHeadset", enabled).commit();
    }

    public static void setChoiceVideoFaceTracking(Context context, boolean enabled) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putBoolean("IsChoiceVideoFaceTracking", enabled).commit();
    }
    public static boolean isChoiceVideoFaceTracking(Context context) {
        SharedPreferences pre = getPrefs(context);
        // choiceFaceTrackingDefault is read per call, like the other public default fields.
        return pre.getBoolean("IsChoiceVideoFaceTracking", choiceFaceTrackingDefault);
    }

    public static void setTrackingSpeed(Context context, int value) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putInt("Tracking_Speed", value).apply();
    }

    public static void setTrackingSpeedCustom(Context context, boolean value) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putBoolean("Tracking_Speed_Custom", value).apply();
    }
    /**
     * Speed and the custom flag live in separate keys. Storing a speed does not set
     * Tracking_Speed_Custom, which stays false until setTrackingSpeedCustom writes it.
     */
    public static int getTrackingSpeed(Context context) {
        SharedPreferences pre = getPrefs(context);
        return pre.getInt("Tracking_Speed", trackingSpeedDefault);
    }
    public static boolean isTrackingSpeedCustom(Context context) {
        SharedPreferences pre = getPrefs(context);
        return pre.getBoolean("Tracking_Speed_Custom", false);
    }
    /**
     * Public and non-final: reassigning it changes what getTrackingSpeed returns for an unset key,
     * but never a value already stored.
     */
    public static int trackingSpeedDefault = 1;

    public static int countDownRemoteDefault = 2;

    public static boolean choiceFaceTrackingDefault = false;

    // SensitivityDefault

    public static void setVideoTrackingSensitivity(Context context, int value) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putInt("VideoTrackingSensitivity", value).apply();
    }
    public static int getVideoTrackingSensitivity(Context context) {
        SharedPreferences pre = getPrefs(context);
        // Falls back to sensitivityDefault, which is read at call time.
        return pre.getInt("VideoTrackingSensitivity", sensitivityDefault);
    }

    public static int sensitivityDefault = 1;

    public static boolean isChoiceVideoObjectTracking(Context context) {
        SharedPreferences pre = getPrefs(context);
        // Returns false until the key holds a stored value.
        return pre.getBoolean("IsChoiceVideoObjectTracking", false);
    }

    /**
     * These three flags are not backed by preferences. They start false in each new process and
     * are shared by every caller within it.
     */
    public static boolean objectTrackingEnabled;

    public static boolean faceTrackingEnabled;

    public static boolean videoFocusEnabled;

    //------------------------------------------------------------

    public static void setFaceTrackingMultiLimit(Context context, int value) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putInt("FaceTrackingMultiLimit", value).apply();
    }
    public static int getFaceTrackingMultiLimit(Context context) {
        SharedPreferences pre = getPrefs(context);
        // Falls back to multiLimitDefault, 3 unless that field has been reassigned.
        return pre.getInt("FaceTrackingMultiLimit", multiLimitDefault);
    }

    public static void setFaceTrackingMultiLimitTake(Context context, boolean value) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putBoolean("FaceTrackingMultiLimitTake", value).apply();
    }
    public static boolean isFaceTrackingMultiLimitTake(Context context) {
        SharedPreferences pre = getPrefs(context);
        // Falls back to multiLimitTakeDefault, false unless that field has been reassigned.
        return pre.getBoolean("FaceTrackingMultiLimitTake", multiLimitTakeDefault);
    }

    public static int multiLimitDefault = 3;

    public static boolean multiLimitTakeDefault = false;

    //------------------------------------------------------------

    public static void setShutterSound(Context context, boolean enabled) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putBoolean("Shutter_Sound", enabled).commit();
    }

    public static boolean getShutterSound(Context context) {
        SharedPreferences pre = getPrefs(context);
        // Returns shutterSoundDefault, false, until a choice has been committed.
        return pre.getBoolean("Shutter_Sound", shutterSoundDefault);
    }

    public static boolean shutterSoundDefault = false;

    //------------------------------------------------------------

    public static void setVideoTrackingAuto(Context context, boolean value) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putBoolean("VideoTrackingAuto", value).apply();
    }
    public static boolean isVideoTrackingAuto(Context context) {
        SharedPreferences pre = getPrefs(context);
        // Both this flag and the face-frame flag below default to true when unset.
        return pre.getBoolean("VideoTrackingAuto", true);
    }

    public static void setFaceFrame(Context context, boolean value) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putBoolean("SPkey_FaceFrame", value).apply();
    }
    public static boolean isFaceFrame(Context context) {
        SharedPreferences pre = getPrefs(context);
        return pre.getBoolean("SPkey_FaceFrame", true);
    }

    //------------------------------------------------------------

    public static void setAudioRecordNS(Context context, boolean enabled) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putBoolean("SPkey_AudioRecord_NS", enabled).apply();
    }

    /**
     * Each of the three audio-record switches defaults to true, so all are on until stored as
     * false.
     */
    public static boolean isAudioRecordNS(Context context) {
        SharedPreferences pre = getPrefs(context);
        return pre.getBoolean("SPkey_AudioRecord_NS", true);
    }

    public static void setAudioRecordAG(Context context, boolean enabled) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putBoolean("SPkey_AudioRecord_AG", enabled).apply();
    }

    public static boolean isAudioRecordAG(Context context) {
        SharedPreferences pre = getPrefs(context);
        return pre.getBoolean("SPkey_AudioRecord_AG", true);
    }

    public static void setAudioRecordAE(Context context, boolean enabled) {
        SharedPreferences pre = getPrefs(context);
        pre.edit().putBoolean("SPkey_AudioRecord_AE", enabled).apply();
    }

    public static boolean isAudioRecordAE(Context context) {
        SharedPreferences pre = getPrefs(context);
        return pre.getBoolean("SPkey_AudioRecord_AE", true);
    }

    public static boolean isVideoFocusContinuous(Context context) {
        SharedPreferences pre = getPrefs(context);
        // Reads with a default of true.
        return pre.getBoolean("SPkey_VideoFocusContinuous", true);
    }

}
