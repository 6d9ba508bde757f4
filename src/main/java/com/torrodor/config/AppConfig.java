/*
 * Serves the app's feature settings from one process-wide instance. It reads string values from
 * the "Gw" section of ConfigManager and turns them into typed results: flags by matching the text
 * "true", numbers with per-key defaults, and lists from JSON arrays or comma-separated text. Most
 * getters re-read the config on each call, while live types, video types and the restream settings
 * are cached after their first read. applyConfig pushes selected values into PreferenceStore,
 * GlobalFlags and FaceView, and loads the device property assets into DeviceCapabilities and
 * DeviceSettings. Start gating and activity classes come from a ConfigDelegate that is picked
 * once, at construction.
 */
package com.torrodor.config;

import android.content.Context;
import android.text.TextUtils;

import com.torrodor.camera.FaceView;
import com.torrodor.device2.DeviceInfo;
import com.torrodor.device3.DeviceCapabilities;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.lib.GlobalFlags;
import com.torrodor.lib.PreferenceStore;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.AssetReader;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {

    /**
     * Consulted by getVideoTypes only when the videoTypes key is empty. getVideoTypes wraps these
     * arrays with Arrays.asList, so the returned lists are backed by the arrays stored here.
     */
    public static final Map<String, String[]> videoTypesByMode = new HashMap<String, String[]>() {{
        put("0", new String[]{"normal"});
        put("1", new String[]{"normal", "time-lapse"});
        put("2", new String[]{"normal", "custom"});
    }};
    /**
     * Both lists are filled lazily on first use and then reused. Changes to the liveTypes or
     * videoTypes keys after that first call are not picked up.
     */
    private List<String> liveTypeList;
    private List<String> videoTypeList;

    /**
     * Never null once the constructor returns, because initDelegate falls back to the default
     * ConfigDelegate.
     */
    private ConfigDelegate delegate;
    private RestreamConfig restreamConfig;

    /**
     * Holder class, so the singleton is built through class initialization on the first
     * getInstance call rather than when AppConfig itself loads.
     */
    private static class InstanceHolder {
        static AppConfig instance = new AppConfig();
    }

    public static AppConfig getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The delegate is chosen once here, so a delegate class name that appears in config later has
     * no effect on this instance.
     */
    private AppConfig() {
        initDelegate();
    }

    private void initDelegate() {
        String className = getConfigValue("configDelegateClassName");
        if (AppUtils.isClassAvailable(className)) {
            try {
                // The named class must extend ConfigDelegate and have a no-argument constructor.
                // Load and instantiation failures are printed and leave delegate null, so the
                // default below takes over.
                delegate = (ConfigDelegate) Class.forName(className).newInstance();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }
        if (delegate == null) {
            delegate = new ConfigDelegate();
        }
    }

    /**
     * Every getter reads through here. Apart from the three cached values, each call re-reads the
     * "Gw" section, so a config change shows on the next call.
     */
    private String getConfigValue(String key) {
        return ConfigManager.getInstance().getConfig("Gw", key);
    }

    /**
     * Flags written with equals accept only lower-case "true". The getters further down that use
     * equalsIgnoreCase also accept "TRUE" or "True".
     */
    public boolean isGimbalPrepareVideo() {
        return "true".equals(getConfigValue("isGimbalPrepareVideo"));
    }

    public boolean isFiebotPrepareVideo() {
        return "true".equals(getConfigValue("isFiebotPrepareVideo"));
    }

    public boolean isGimbalPrepareVideoFast() {
        return "true".equals(getConfigValue("isGimbalPrepareVideoFast"));
    }

    public boolean isFiebotPrepareVideoFast() {
        return "true".equals(getConfigValue("isFiebotPrepareVideoFast"));
    }

    public boolean isManualEnable() {
        return "true".equals(getConfigValue("isManualEnable"));
    }

    public boolean isManualSetting() {
        return "true".equals(getConfigValue("isManualSetting"));
    }

    public boolean isTrackingSpeedCustom() {
        return "true".equals(getConfigValue("isTrackingSpeedCustom"));
    }

    public boolean isSettingTrackingSpeedCustom() {
        return "true".equals(getConfigValue("isSettingTrackingSpeedCustom"));
    }

    public boolean isPopSettingTrackingSpeedCustom() {
        return "true".equals(getConfigValue("isPopSettingTrackingSpeedCustom"));
    }

    public boolean isConnectRemote() {
        return "true".equals(getConfigValue("isConnectRemote"));
    }

    public boolean isFiebotAutoStartFaceTracking() {
        return "true".equals(getConfigValue("isFiebotAutoStartFaceTracking"));
    }

    public boolean isFaceTrackingFrameSizeRatioCustom() {
        return "true".equals(getConfigValue("isFaceTrackingFrameSizeRatioCustom"));
    }

    public boolean isObjectTrackingEnable() {
        return "true".equals(getConfigValue("isObjectTrackingEnable"));
    }

    /**
     * Text that does not parse as a float gives 0.2.
     */
    public float getFaceTrackingFrameSizeRatio() {
        float ratio;
        try {
            ratio = Float.parseFloat(getConfigValue("faceTrackingFrameSizeRatio"));
        } catch (NumberFormatException e) {
            ratio = 0.2f;
        }
        return ratio;
    }

    /**
     * Text that does not parse as an integer gives a correction of 0.
     */
    public int getStickStartRotationCorrection() {
        int correction;
        try {
            correction = Integer.parseInt(getConfigValue("stickStartRotationCorrection"));
        } catch (NumberFormatException e) {
            correction = 0;
        }
        return correction;
    }

    /**
     * Example: a defTrackingSpeed of "5" checked against the default list [0,1,2] is not a member,
     * so the first entry, 0, is returned. Unparsable text becomes 1 and is checked against the
     * list the same way.
     */
    public int getDefTrackingSpeed() {
        int speed;
        try {
            speed = Integer.parseInt(getConfigValue("defTrackingSpeed"));
        } catch (NumberFormatException e) {
            speed = 1;
        }
        ArrayList<Integer> speedList = getTrackingSpeedList();
        if (!speedList.contains(speed)) {
            speed = speedList.get(0);
        }
        return speed;
    }

    /**
     * Reads trackingSpeedList as a JSON array of ints. A bad element ends the loop but keeps the
     * entries before it, so [3,"x"] gives [3]. Malformed text or an empty array gives the default
     * [0,1,2]. A new list is built on each call.
     */
    public ArrayList<Integer> getTrackingSpeedList() {
        final ArrayList<Integer> speedList = new ArrayList<>();
        String value = getConfigValue("trackingSpeedList");
        try {
            JSONArray speedArr = new JSONArray(value);
            for (int i = 0, len = speedArr.length(); i < len; i++) {
                speedList.add(speedArr.getInt(i));
            }
        } catch (JSONException ignore) {
        }
        if (speedList.size() == 0) {
            speedList.add(0);
            speedList.add(1);
            speedList.add(2);
        }
        return speedList;
    }

    public boolean isDoubleModeFrameOff() {
        return "true".equals(getConfigValue("isDoubleModeFrameOff"));
    }

    /**
     * An empty or missing value gives 0. Any other text goes straight to parseInt, so non-numeric
     * text throws NumberFormatException to the caller. getRemoteCaptureMode and getDefMode follow
     * the same pattern.
     */
    public int getStopVideoMode() {
        String stopVideoMode = getConfigValue("stopVideoMode");
        if (TextUtils.isEmpty(stopVideoMode)) {
            return 0;
        }
        return Integer.parseInt(stopVideoMode);
    }

    public int getRemoteCaptureMode() {
        String mode = getConfigValue("remoteCaptureMode");
        if (TextUtils.isEmpty(mode)) {
            return 0;
        }
        return Integer.parseInt(mode);
    }

    public boolean isRemoteVideoPrepare() {
        return "true".equals(getConfigValue("isRemoteVideoPrepare"));
    }

    public boolean isVideoFaceTrackingDefault() {
        return "true".equals(getConfigValue("videoFaceTrackingDefault"));
    }

    public boolean isCustomSettingView() {
        return "true".equals(getConfigValue("isCustomSettingView"));
    }

    public int getDefMode() {
        String defaultMode = getConfigValue("DefMode");
        if (TextUtils.isEmpty(defaultMode)) {
            return 0;
        }
        return Integer.parseInt(defaultMode);
    }

    public boolean isNoVideoAreaRotation() {
        return "true".equals(getConfigValue("isNoVideoAreaRotation"));
    }

    public boolean isSupportBlueHeadset() {
        return "true".equals(getConfigValue("isSupportBlueHeadset"));
    }

    /**
     * Nothing here is kept in AppConfig itself. Each value is fetched fresh from the getters and
     * written into shared statics, so calling this again re-applies the current config.
     */
    public void applyConfig(Context context) {
        // Face tracking and FaceView debug drawing follow the app's debug flag, not a config key.
        PreferenceStore.faceTrackingEnabled = WFApp.getInstance().isDebug();
        PreferenceStore.setTrackingSpeedCustom(context, isTrackingSpeedCustom());
        PreferenceStore.trackingSpeedDefault = getDefTrackingSpeed();
        PreferenceStore.setFaceTrackingFrameSizeRatio(context, getFaceTrackingFrameSizeRatio());
        PreferenceStore.countDownRemoteDefault = getDefRemoteTimerSec();
        GlobalFlags.traceEnabled = isEnablePhotoScale();
        GlobalFlags.loggingEnabled = isSupportBlueHeadset();
        GlobalFlags.verboseEnabled = isOppositeGimbal();
        // A ratio that is not in W:H form returns null, and the preview width and height are then
        // left as they were.
        int[] ratio = getPicPreviewRatio();
        if (ratio != null) {
            PreferenceStore.setPicPreviewWidth(context, ratio[0]);
            PreferenceStore.setPicPreviewHeight(context, ratio[1]);
        }
        FaceView.debugDraw = WFApp.getInstance().isDebug();
        PreferenceStore.setFaceTrackingMultiLimit(context, getFaceTrackingMultiLimit());
        PreferenceStore.setFaceTrackingMultiLimitTake(context, isFaceTrackingMultiLimitTake());

        // devices.json is a JSON object keyed by device code. Each value is read as text and
        // parsed again as an object, and every inner value is stored as its string form, so a
        // number 2 becomes "2".
        String devicesJson = AssetReader.readAsset("devices.json");
        if (devicesJson != null) {
            try {
                JSONObject codeObj = new JSONObject(devicesJson);
                Iterator<String> codeIter = codeObj.keys();
                while (codeIter.hasNext()) {
                    String code = codeIter.next();
                    String codeJson = codeObj.getString(code);
                    JSONObject obj = new JSONObject(codeJson);
                    Map<String, String> properties = new HashMap<>();
                    Iterator<String> iter = obj.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        properties.put(key, obj.getString(key));
                    }
                    DeviceCapabilities.putProperties(code, properties);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // products.json has the same layout as devices.json, and its properties go to
        // DeviceSettings instead.
        String productsJson = AssetReader.readAsset("products.json");
        if (productsJson != null) {
            try {
                JSONObject codeObj = new JSONObject(productsJson);
                Iterator<String> codeIter = codeObj.keys();
                while (codeIter.hasNext()) {
                    String code = codeIter.next();
                    String codeJson = codeObj.getString(code);
                    JSONObject obj = new JSONObject(codeJson);
                    Map<String, String> properties = new HashMap<>();
                    Iterator<String> iter = obj.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        properties.put(key, obj.getString(key));
                    }
                    DeviceSettings.putDeviceProperties(code, properties);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Matches exactly against the comma-separated supportMoveFastDocks list with no trimming:
     * "A,B" matches "B", but "A, B" does not.
     */
    public boolean isSupportMoveFastDock(String deviceCode) {
        String[] codes = getConfigValue("supportMoveFastDocks").split(",");
        List<String> codeList = Arrays.asList(codes);
        return codeList.contains(deviceCode);
    }

    public boolean isNotShowZoomSeekBar() {
        return "true".equals(getConfigValue("isNotShowZoomSeekBar"));
    }

    public boolean isEnablePhotoScale() {
        return "true".equals(getConfigValue("isEnablePhotoScale"));
    }

    public boolean isEnableBroadcastLive() {
        return "true".equals(getConfigValue("isEnableBroadcastLive"));
    }

    /**
     * The value is split on commas without trimming and cached after the first call. The split
     * result comes from Arrays.asList, so it is fixed-size and callers must not add or remove
     * entries.
     */
    public List<String> getLiveTypes() {
        if (liveTypeList == null) {
            String types = getConfigValue("liveTypes");
            liveTypeList = TextUtils.isEmpty(types) ? new ArrayList<String>() : Arrays.asList(types.split(","));
        }
        return liveTypeList;
    }

    public boolean isBetaOptionOpen() {
        return "true".equals(getConfigValue("isBetaOptionOpen"));
    }

    public boolean isPopChooseVideoSpeed() {
        return "true".equals(getConfigValue("isPopChooseVideoSpeed"));
    }

    /**
     * Expects exactly one colon: "16:9" gives [16, 9], while "16:9:1" or text without a colon
     * gives null. Non-numeric parts throw NumberFormatException.
     */
    public int[] getPicPreviewRatio() {
        String ratioText = getConfigValue("PicPreviewRatio");
        String[] parts = ratioText.split(":");
        if (parts.length == 2) {
            return new int[]{Integer.valueOf(parts[0]), Integer.valueOf(parts[1])};
        }
        return null;
    }

    public boolean isOppositeGimbal() {
        return "true".equals(getConfigValue("isOppositeGimbal"));
    }

    /**
     * A missing or empty value gives 3. Unparsable text is logged and also gives 3.
     */
    public int getFaceTrackingMultiLimit() {
        String value = getConfigValue("FaceTrackingMultiLimit");
        if (!TextUtils.isEmpty(value)) {
            try {
                return Integer.valueOf(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 3;
    }

    public boolean isFaceTrackingMultiLimitTake() {
        return "true".equalsIgnoreCase(getConfigValue("isFaceTrackingMultiLimitTake"));
    }

    public boolean isManualFocus() {
        return "true".equalsIgnoreCase(getConfigValue("isManualFocus"));
    }

    public boolean isAdOpen() {
        return "true".equalsIgnoreCase(getConfigValue("isAdOpen"));
    }

    public boolean isSettingAudioRecord() {
        return "true".equalsIgnoreCase(getConfigValue("isSettingAudioRecord"));
    }

    public boolean isSettingFaceFrame() {
        return "true".equalsIgnoreCase(getConfigValue("isSettingFaceFrame"));
    }

    public boolean isManualCamera() {
        return "true".equals(getConfigValue("isManualCamera"));
    }

    public boolean isCanHideControl() {
        return "true".equals(getConfigValue("isCanHideControl"));
    }

    public boolean isMirrorOpen() {
        return "true".equals(getConfigValue("isMirrorOpen"));
    }

    public boolean isStartSWFaceTrackingAuto() {
        return "true".equalsIgnoreCase(getConfigValue("isStartSWFaceTrackingAuto"));
    }

    /** Shows the camera screen's fun (panorama) button. */
    public boolean isFunEnabled(Context context) {
        return "true".equalsIgnoreCase(getConfigValue("isFunEnabled"));
    }

    public boolean isHideCaptureImage() {
        return "true".equalsIgnoreCase(getConfigValue("isHideCaptureImage"));
    }

    /**
     * These four calls forward to the delegate chosen in initDelegate, so a configured
     * ConfigDelegate subclass can replace the start gating and the activity classes.
     */
    public boolean canStart(Context context) {
        return delegate.canStart(context);
    }

    public Class getMainActivityClass(Context context) {
        return delegate.getMainActivityClass(context);
    }

    public boolean isSettingPop() {
        return "true".equalsIgnoreCase(getConfigValue("isSettingPop"));
    }

    public Class getStickActivityClass(Context context) {
        return delegate.getStickActivityClass(context);
    }

    public boolean isConnectPop() {
        return "true".equalsIgnoreCase(getConfigValue("isConnectPop"));
    }

    public Class getRtspActivityClass(Context context) {
        return delegate.getRtspActivityClass(context);
    }

    public boolean isFaceModeChoice() {
        return "true".equalsIgnoreCase(getConfigValue("isFaceModeChoice"));
    }

    /**
     * Built from four config keys on the first call and reused afterwards, so every caller shares
     * the same mutable object.
     */
    public RestreamConfig getRestreamConfig(Context context) {
        if (restreamConfig == null) {
            restreamConfig = new RestreamConfig();
            restreamConfig.clientId = getConfigValue("restreamClientId");
            restreamConfig.clientSecret = getConfigValue("restreamClientSecret");
            restreamConfig.redirectUri = getConfigValue("restreamRedirectUri");
            restreamConfig.guideUrl = getConfigValue("restreamGuideUrl");
        }
        return restreamConfig;
    }

    public boolean isVideoFaceTrackingChoice() {
        // Never offered on this one Asus model
        if (DeviceInfo.MANUFACTURER.equalsIgnoreCase("Asus") && DeviceInfo.MODEL.equalsIgnoreCase("ASUS_Z00AD")) {
            return false;
        }
        return "true".equalsIgnoreCase(getConfigValue("isVideoFaceTrackingChoice"));
    }

    public boolean isFiebotFaceTrackingCustom() {
        return "true".equalsIgnoreCase(getConfigValue("isFiebotFaceTrackingCustom"));
    }

    public boolean isStickFaceTrackingCustom() {
        return "true".equalsIgnoreCase(getConfigValue("isStickFaceTrackingCustom"));
    }

    public String getDeviceUpgradeClassName() {
        return getConfigValue("deviceUpgradeClassName");
    }

    public boolean isNewPanorama() {
        return "true".equalsIgnoreCase(getConfigValue("isNewPanorama"));
    }

    /**
     * Returns the raw class name. IntentFactory loads it by reflection and uses Setting if the
     * class cannot be found.
     */
    public String getGimbalSettingActivityClassName() {
        return getConfigValue("gimbalSettingActivityClassName");
    }

    public boolean isSettingCheckVersion() {
        return "true".equals(getConfigValue("isSettingCheckVersion"));
    }

    public boolean isIncreaseScreenBrightness() {
        return "true".equals(getConfigValue("isIncreaseScreenBrightness"));
    }

    public boolean isShowResolution() {
        return "true".equals(getConfigValue("isShowResolution"));
    }

    public boolean isSettingNavigation() {
        return "true".equals(getConfigValue("isSettingNavigation"));
    }

    /**
     * A missing or empty value gives 2 seconds. Other text goes to parseInt, so non-numeric text
     * throws.
     */
    public int getDefRemoteTimerSec() {
        String value = getConfigValue("defRemoteTimerSec");
        if (!TextUtils.isEmpty(value)) {
            return Integer.parseInt(value);
        }
        return 2;
    }

    /**
     * A missing or empty value gives 1 second. Non-numeric text throws, as in
     * getDefRemoteTimerSec.
     */
    public int getStickTimerSecDef() {
        String value = getConfigValue("stickTimerSecDef");
        if (!TextUtils.isEmpty(value)) {
            return Integer.parseInt(value);
        }
        return 1;
    }

    /**
     * Same parsing as getTrackingSpeedList, with the default [0,1,2,3,5] when nothing valid is
     * read.
     */
    public ArrayList<Integer> getStickTimerSecList() {
        final ArrayList<Integer> secList = new ArrayList<>();
        try {
            String value = getConfigValue("stickTimerSec");
            JSONArray secArr = new JSONArray(value);
            int size = secArr.length();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    secList.add(secArr.getInt(i));
                }
            }
        } catch (JSONException ignore) {
        }
        if (secList.size() == 0) {
            secList.add(0);
            secList.add(1);
            secList.add(2);
            secList.add(3);
            secList.add(5);
        }
        return secList;
    }

    /**
     * A non-empty videoTypes list wins. Otherwise fiebotVideoFastType picks an entry from
     * videoTypesByMode, so "1" gives [normal, time-lapse] and an unknown mode gives [normal]. The
     * result is cached and fixed-size.
     */
    public List<String> getVideoTypes() {
        if (videoTypeList == null) {
            String types = getConfigValue("videoTypes");
            if (TextUtils.isEmpty(types)) {
                String mode = getConfigValue("fiebotVideoFastType");
                videoTypeList = videoTypesByMode.containsKey(mode) ? Arrays.asList(videoTypesByMode.get(mode)) : Collections.singletonList("normal");
            } else {
                videoTypeList = Arrays.asList(types.split(","));
            }
        }
        return videoTypeList;
    }

    /**
     * Text that does not parse as an integer gives 999.
     */
    public int getVideoMoveFastPointMax() {
        int max;
        try {
            max = Integer.parseInt(getConfigValue("videoMoveFastPointMax"));
        } catch (NumberFormatException e) {
            max = 999;
        }
        return max;
    }

    public boolean isVideoFaceTrackingAuto() {
        return "true".equals(getConfigValue("isVideoFaceTrackingAuto"));
    }

    public boolean isGimbalShowFaceTrackingErrorToast() {
        return "true".equals(getConfigValue("gimbalShowFaceTrackingErrorToast"));
    }

    public boolean isGimbalDefaultCameraFacingBack() {
        return "true".equals(getConfigValue("gimbalDefaultCameraFacingBack"));
    }

    public boolean isRotateAlertLinLay() {
        return "true".equals(getConfigValue("isRotateAlertLinLay"));
    }

    public boolean isFlashLightDropDown() {
        return "true".equals(getConfigValue("isFlashLightDropDown"));
    }

    public boolean isGimbalPanoramaRecoverCameraFacing() {
        return "true".equals(getConfigValue("isGimbalPanoramaRecoverCameraFacing"));
    }
}
