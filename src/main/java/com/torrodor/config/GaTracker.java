/*
 * Turns camera, dock, remote and live-stream UI actions into analytics events sent through
 * Analytics.trackEvent. Each public log method picks a string resource for the action and, where
 * needed, a label resource or a formatted label, then passes them to sendEvent or
 * sendEventWithValue. Those two helpers set the event category from the dock: a connected device's
 * name, the name BluetoothManager2 reports when no device is passed, or a fixed no-dock string.
 * Calls that pass a null device, such as the live-stream ones, always take the BluetoothManager2
 * path. One shared instance is reached through getInstance.
 */
package com.torrodor.config;

import android.text.TextUtils;

import com.torrodor.application.BluetoothManager2;
import com.torrodor.dock.BleClient;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.Analytics;

public class GaTracker {
    /**
     * Private so that the holder's instance is the only one created.
     */
    private GaTracker() {
    }

    /**
     * The JVM initialises InstanceHolder on the first call, so the instance is created lazily and
     * exactly once.
     */
    public static GaTracker getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Resolves the label resource to text in the app's current locale, then forwards to the String
     * overload; the int value widens to long there.
     */
    private void sendEventWithValue(BleClient device, int action, int label, int value) {
        String labelString = WFApp.getInstance().getString(label);
        sendEventWithValue(device, action, labelString, value);
    }

    /**
     * Event without a numeric value; label may be null, which is what sendActionOnly passes.
     */
    private void sendEvent(BleClient device, int action, String label) {
        String category = resolveDockName(device);
        Analytics.getInstance().trackEvent(category, WFApp.getInstance().getString(action), label);
    }

    /**
     * Every valued event ends here. A null label, as the live-stream close methods pass, selects
     * this overload because null cannot be an int.
     */
    private void sendEventWithValue(BleClient device, int action, String label, long value) {
        String category = resolveDockName(device);
        Analytics.getInstance().trackEvent(category, WFApp.getInstance().getString(action), label, value);
    }

    /**
     * Looks up the label resource and sends it with no value.
     */
    private void sendLabelEvent(BleClient device, int action, int label) {
        String labelString = WFApp.getInstance().getString(label);
        sendEvent(device, action, labelString);
    }

    private void sendActionOnly(BleClient device, int action) {
        sendEvent(device, action, null);
    }

    /**
     * Maps type 0 single, 1 double, 2 multi, 3 move; any other type leaves labelId at 0, and the
     * labelId > 0 check then sends nothing (for example type 4 is dropped). App resource ids are
     * positive, so 0 works as a "none" marker.
     */
    private void logFaceTrackingMode(BleClient device, int type) {
        int labelId = 0;
        if (type == 0) {
            labelId = R.string.ga_gw_label_face_tracking_single;
        } else if (type == 1) {
            labelId = R.string.ga_gw_label_face_tracking_double;
        } else if (type == 2) {
            labelId = R.string.ga_gw_label_face_tracking_multi;
        } else if (type == 3) {
            labelId = R.string.ga_gw_label_face_tracking_move;
        }
        if (labelId > 0) {
            sendLabelEvent(device, R.string.ga_gw_action_face_tracking_mode, labelId);
        }
    }

    /**
     * Only types 0 to 2 have labels here, so type 3 is silently dropped, unlike in the face
     * tracking mapping.
     */
    private void logTakePicAutoMode(BleClient device, int type) {
        int labelId = 0;
        if (type == 0) {
            labelId = R.string.ga_gw_label_take_pic_auto_single;
        } else if (type == 1) {
            labelId = R.string.ga_gw_label_take_pic_auto_double;
        } else if (type == 2) {
            labelId = R.string.ga_gw_label_take_pic_auto_multi;
        }
        if (labelId > 0) {
            sendLabelEvent(device, R.string.ga_gw_action_take_pic_auto, labelId);
        }
    }

    /**
     * Direction codes are 0 left, 1 up, 2 right, 3 down; other codes send nothing.
     */
    private void logRemoteArrowClickMode(BleClient device, int type) {

        int labelId = 0;
        if (type == 0) {
            labelId = R.string.ga_gw_label_remote_arrow_click_left;
        } else if (type == 1) {
            labelId = R.string.ga_gw_label_remote_arrow_click_up;
        } else if (type == 2) {
            labelId = R.string.ga_gw_label_remote_arrow_click_right;
        } else if (type == 3) {
            labelId = R.string.ga_gw_label_remote_arrow_click_down;
        }
        if (labelId > 0) {
            sendLabelEvent(device, R.string.ga_gw_action_remote_arrow_click, labelId);
        }
    }

    /**
     * Same direction codes as the short click, reported under the long-click action.
     */
    private void logRemoteArrowLongClickMode(BleClient device, int type) {
        int labelId = 0;
        if (type == 0) {
            labelId = R.string.ga_gw_label_remote_arrow_long_click_left;
        } else if (type == 1) {
            labelId = R.string.ga_gw_label_remote_arrow_long_click_up;
        } else if (type == 2) {
            labelId = R.string.ga_gw_label_remote_arrow_long_click_right;
        } else if (type == 3) {
            labelId = R.string.ga_gw_label_remote_arrow_long_click_down;
        }
        if (labelId > 0) {
            sendLabelEvent(device, R.string.ga_gw_action_remote_arrow_long_click, labelId);
        }
    }

    /**
     * Trace of the three outcomes: a non-null connected device gives its own name; a non-null but
     * disconnected device skips BluetoothManager2 and falls straight to the no-dock string; a null
     * device uses the manager's dock name, or the no-dock string if that name is null or empty.
     */
    private String resolveDockName(BleClient device) {
        String category;
        if (device != null) {
            if (device.connected) {
                return device.getName();
            }
        } else {
            category = BluetoothManager2.getInstance().getDockName();
            if (!TextUtils.isEmpty(category)) {
                return category;
            }
        }
        // Fallback category when neither a connected device nor a dock name is available.
        category = WFApp.getInstance().getString(R.string.ga_gw_category_no_dock);
        return category;
    }

    public void logFbLiveOpen(int openMode) {
        sendLabelEvent(null, R.string.ga_live_fb_action_open, openMode);
    }

    /**
     * The session length becomes the event value and no label is sent.
     */
    public void logFbLiveClose(long liveSeconds) {
        sendEventWithValue(null, R.string.ga_live_fb_action_close, null, liveSeconds);
    }

    public void logAlbum(BleClient device) {
        sendActionOnly(device, R.string.ga_gw_action_album);
    }

    /**
     * Flash codes are 1 auto, 2 on, 3 off; 0 and any other code send no event.
     */
    public void logFlashMode(BleClient device, int value) {
        int labelId = 0;
        if (value == 2) {
            labelId = R.string.ga_gw_label_flash_on;
        } else if (value == 3) {
            labelId = R.string.ga_gw_label_flash_off;
        } else if (value == 1) {
            labelId = R.string.ga_gw_label_flash_auto;
        }
        if (labelId > 0) {
            sendLabelEvent(device, R.string.ga_gw_action_flash, labelId);
        }
    }

    /**
     * value is substituted into the label's format string, while videoDuration goes in separately
     * as the numeric event value.
     */
    public void logVideoFastSave(BleClient device, int value, int videoDuration) {
        String label = WFApp.getInstance().getString(R.string.ga_gw_label_video_fast_save, value);
        sendEventWithValue(device, R.string.ga_gw_action_video_fast_save, label, videoDuration);
    }

    /**
     * The facing flag only picks the label; the action is the same for both cameras.
     */
    public void logSwitchCamera(BleClient device, boolean front) {
        int label = front ? R.string.ga_gw_label_switch_camera_front : R.string.ga_gw_label_switch_camera_back;
        sendLabelEvent(device, R.string.ga_gw_action_switch_camera, label);
    }

    /**
     * Same facing-based label choice as switching camera, with the recording duration attached as
     * the value.
     */
    public void logVideoSave(BleClient device, boolean front, int videoDuration) {
        int label = front ? R.string.ga_gw_label_video_save_front : R.string.ga_gw_label_video_save_back;
        sendEventWithValue(device, R.string.ga_gw_action_video_save, label, videoDuration);
    }


    /**
     * Facing picks the action and mirror state picks the label, giving four possible action and
     * label pairs.
     */
    public void logMirrorCamera(BleClient device, boolean front, boolean mirror) {
        int actionId = front ? R.string.ga_gw_action_mirror_camera_front : R.string.ga_gw_action_mirror_camera_back;
        int labelId = mirror ? R.string.ga_gw_label_mirror_camera_on : R.string.ga_gw_label_mirror_camera_off;
        sendLabelEvent(device, actionId, labelId);
    }

    public void logFbLiveDelete() {
        sendActionOnly(null, R.string.ga_live_fb_action_delete);
    }

    public void logYtLiveOpen(int openMode) {
        sendLabelEvent(null, R.string.ga_live_yt_action_open, openMode);
    }

    public void logYtLiveClose(long liveSeconds) {
        sendEventWithValue(null, R.string.ga_live_yt_action_close, null, liveSeconds);
    }

    /**
     * Fixed-type wrappers over logFaceTrackingMode: this one sends 0, and the double, multi and
     * move variants send 1, 2 and 3.
     */
    public void logFaceTrackingSingle(BleClient device) {
        logFaceTrackingMode(device, 0);
    }

    /**
     * The option index is formatted into the label text; no numeric value is attached.
     */
    public void logStickCountdown(BleClient device, int optionIndex) {
        String label = WFApp.getInstance().getString(R.string.ga_gw_label_stick_countdown, optionIndex);
        sendEvent(device, R.string.ga_gw_action_stick_countdown, label);
    }

    public void logShutter(BleClient device, boolean on) {
        sendLabelEvent(device, R.string.ga_gw_action_shutter, on ? R.string.ga_gw_label_shutter_on : R.string.ga_gw_label_shutter_off);
    }

    public void logFbLivePublish() {
        sendActionOnly(null, R.string.ga_live_fb_action_publish);
    }

    public void logRestreamLiveClose(long liveSeconds) {
        sendEventWithValue(null, R.string.ga_live_restream_action_close, null, liveSeconds);
    }

    public void logFaceTrackingDouble(BleClient device) {
        logFaceTrackingMode(device, 1);
    }

    /**
     * Uses fixed literal labels instead of resources, so this label text does not change with the
     * app's locale.
     */
    public void logBluetoothHeadset(BleClient device, boolean on) {
        sendEvent(device, R.string.ga_gw_action_switch_bluetoothHeadset, on ? "开启" : "关闭");
    }

    /**
     * Index 0 high, 1 medium, 2 low; any other index sends nothing.
     */
    public void logPicQuality(BleClient device, int index) {
        int labelId = 0;
        if (index == 0) {
            labelId = R.string.ga_gw_label_pic_quality_high;
        } else if (index == 1) {
            labelId = R.string.ga_gw_label_pic_quality_medium;
        } else if (index == 2) {
            labelId = R.string.ga_gw_label_pic_quality_low;
        }
        if (labelId > 0) {
            sendLabelEvent(device, R.string.ga_gw_action_pic_quality, labelId);
        }
    }

    public void logYtLiveDelete() {
        sendActionOnly(null, R.string.ga_live_yt_action_delete);
    }

    public void logFaceTrackingMulti(BleClient device) {
        logFaceTrackingMode(device, 2);
    }

    public void logSwitchFaceTracking(BleClient device, boolean enable) {
        int label = enable ? R.string.ga_gw_label_switch_face_tracking_on : R.string.ga_gw_label_switch_face_tracking_off;
        sendLabelEvent(device, R.string.ga_gw_action_switch_face_tracking, label);
    }

    /**
     * Same index-to-label scheme as picture quality, under the video quality action.
     */
    public void logVideoQuality(BleClient device, int index) {
        int labelId = 0;
        if (index == 0) {
            labelId = R.string.ga_gw_label_video_quality_high;
        } else if (index == 1) {
            labelId = R.string.ga_gw_label_video_quality_medium;
        } else if (index == 2) {
            labelId = R.string.ga_gw_label_video_quality_low;
        }
        if (labelId > 0) {
            sendLabelEvent(device, R.string.ga_gw_action_video_quality, labelId);
        }
    }

    public void logYtLivePublish() {
        sendActionOnly(null, R.string.ga_live_yt_action_publish);
    }

    public void logFaceTrackingMove(BleClient device) {
        logFaceTrackingMode(device, 3);
    }

    public void logSwitchVideoFaceTracking(BleClient device, boolean enable) {
        int label = enable ? R.string.ga_gw_label_switch_video_face_tracking_on : R.string.ga_gw_label_switch_video_face_tracking_off;
        sendLabelEvent(device, R.string.ga_gw_action_switch_video_face_tracking, label);
    }

    /**
     * The option index is formatted into the label, as with the stick and remote countdowns.
     */
    public void logFaceCountdown(BleClient device, int optionIndex) {
        String label = WFApp.getInstance().getString(R.string.ga_gw_label_face_countdown, optionIndex);
        sendEvent(device, R.string.ga_gw_action_face_countdown, label);
    }

    public void logRestreamLiveOpen() {
        sendActionOnly(null, R.string.ga_live_restream_action_open);
    }

    /**
     * Wrappers over logTakePicAutoMode: single sends 0, double 1, multi 2.
     */
    public void logTakePicAutoSingle(BleClient device) {
        logTakePicAutoMode(device, 0);
    }

    public void logVideoTrackingDefault(BleClient device, boolean on) {
        int label = on ? R.string.ga_gw_label_video_tracking_def_on : R.string.ga_gw_label_video_tracking_def_off;
        sendLabelEvent(device, R.string.ga_gw_action_video_tracking_def, label);
    }

    public void logRemoteCountdown(BleClient device, int optionIndex) {
        String label = WFApp.getInstance().getString(R.string.ga_gw_label_remote_countdown, optionIndex);
        sendEvent(device, R.string.ga_gw_action_remote_countdown, label);
    }

    public void logTakePicAutoDouble(BleClient device) {
        logTakePicAutoMode(device, 1);
    }

    public void logFaceFrame(BleClient device, boolean on) {
        sendLabelEvent(device, R.string.ga_gw_action_face_frame, on ? R.string.ga_gw_label_face_frame_on : R.string.ga_gw_label_face_frame_off);
    }

    /**
     * The raw option index becomes the label text, for example index 3 gives label "3".
     */
    public void logExposure(BleClient device, int optionIndex) {
        sendEvent(device, R.string.ga_gw_action_exposure, String.valueOf(optionIndex));
    }

    public void logTakePicAutoMulti(BleClient device) {
        logTakePicAutoMode(device, 2);
    }

    public void logHolding(BleClient device, boolean on) {
        sendLabelEvent(device, R.string.ga_gw_action_holding, on ? R.string.ga_gw_label_holding_on : R.string.ga_gw_label_holding_off);
    }

    /**
     * Label is the option index as text, the same as for exposure.
     */
    public void logVideoTrackingSens(BleClient device, int optionIndex) {
        sendEvent(device, R.string.ga_gw_action_video_tracking_sens, String.valueOf(optionIndex));
    }

    public void logPanorama360(BleClient device) {
        sendActionOnly(device, R.string.ga_gw_action_panorama_360);
    }

    /**
     * Label is the option index as text, with no value.
     */
    public void logIrSens(BleClient device, int optionIndex) {
        sendEvent(device, R.string.ga_gw_action_ir_sens, String.valueOf(optionIndex));
    }

    public void logTakePic(BleClient device, boolean front) {
        int label = front ? R.string.ga_gw_label_take_pic_front : R.string.ga_gw_label_take_pic_back;
        sendLabelEvent(device, R.string.ga_gw_action_take_pic, label);
    }

    public void logPanorama180(BleClient device) {
        sendActionOnly(device, R.string.ga_gw_action_panorama_180);
    }

    /**
     * seconds appears both in the formatted label and as the numeric value, so 15 gives a label
     * built from 15 and a value of 15.
     */
    public void logVideoFast(BleClient device, int seconds) {
        String label = WFApp.getInstance().getString(R.string.ga_gw_label_video_fast, seconds);
        sendEventWithValue(device, R.string.ga_gw_action_video_fast, label, seconds);
    }

    public void logVideo(BleClient device, boolean front) {
        int label = front ? R.string.ga_gw_label_video_front : R.string.ga_gw_label_video_back;
        sendLabelEvent(device, R.string.ga_gw_action_video, label);
    }

    public void logPanorama180Center(BleClient device) {
        sendActionOnly(device, R.string.ga_gw_action_panorama_180_center);
    }

    public void logRemoteFaceTracking(BleClient device, boolean enable) {
        int label = enable ? R.string.ga_gw_label_remote_face_tracking_on : R.string.ga_gw_label_remote_face_tracking_off;
        sendLabelEvent(device, R.string.ga_gw_action_remote_face_tracking, label);
    }

    /**
     * Wrappers over logRemoteArrowClickMode: left 0, up 1, right 2, down 3.
     */
    public void logRemoteArrowClickLeft(BleClient device) {
        logRemoteArrowClickMode(device, 0);
    }

    public void logRemoteTakePic(BleClient device, boolean front) {
        int label = front ? R.string.ga_gw_label_remote_take_pic_front : R.string.ga_gw_label_remote_take_pic_back;
        sendLabelEvent(device, R.string.ga_gw_action_remote_take_pic, label);
    }

    public void logRemoteArrowClickUp(BleClient device) {
        logRemoteArrowClickMode(device, 1);
    }

    public void logRemoteVideo(BleClient device, boolean front) {
        int label = front ? R.string.ga_gw_label_remote_video_front : R.string.ga_gw_label_remote_video_back;
        sendLabelEvent(device, R.string.ga_gw_action_remote_video, label);
    }

    public void logRemoteArrowClickRight(BleClient device) {
        logRemoteArrowClickMode(device, 2);
    }

    public void logRemoteZoomClick(BleClient device, boolean zoomIn) {
        int label = zoomIn ? R.string.ga_gw_label_remote_zoom_click_in : R.string.ga_gw_label_remote_zoom_click_out;
        sendLabelEvent(device, R.string.ga_gw_action_remote_zoom_click, label);
    }

    public void logRemoteArrowClickDown(BleClient device) {
        logRemoteArrowClickMode(device, 3);
    }

    public void logRemoteZoomLongClick(BleClient device, boolean zoomIn) {
        int label = zoomIn ? R.string.ga_gw_label_remote_zoom_long_click_in : R.string.ga_gw_label_remote_zoom_long_click_out;
        sendLabelEvent(device, R.string.ga_gw_action_remote_zoom_long_click, label);
    }

    /**
     * Wrappers over logRemoteArrowLongClickMode, using the same direction codes as the short
     * clicks.
     */
    public void logRemoteArrowLongClickLeft(BleClient device) {
        logRemoteArrowLongClickMode(device, 0);
    }

    public void logRemoteSwitchCamera(BleClient device, boolean front) {
        int label = front ? R.string.ga_gw_label_remote_switch_camera_front : R.string.ga_gw_label_remote_switch_camera_back;
        sendLabelEvent(device, R.string.ga_gw_action_remote_switch_camera, label);
    }

    public void logRemoteArrowLongClickUp(BleClient device) {
        logRemoteArrowLongClickMode(device, 1);
    }

    public void logRemoteIr(BleClient device, boolean on) {
        sendLabelEvent(device, R.string.ga_gw_action_remote_ir, on ? R.string.ga_gw_label_remote_ir_on : R.string.ga_gw_label_remote_ir_off);
    }

    public void logRemoteArrowLongClickRight(BleClient device) {
        logRemoteArrowLongClickMode(device, 2);
    }

    /**
     * Fixed literal labels, not localized resources, as in logBluetoothHeadset.
     */
    public void logObjectTrack(BleClient device, boolean enable) {
        sendEvent(device, R.string.ga_gw_action_objectTrack, enable ? "开启" : "关闭");
    }

    public void logRemoteArrowLongClickDown(BleClient device) {
        logRemoteArrowLongClickMode(device, 3);
    }

    /**
     * Fixed literal labels, not localized resources, as in logBluetoothHeadset.
     */
    public void logGesture(BleClient device, boolean enable) {
        sendEvent(device, R.string.ga_gw_action_gesture, enable ? "开启" : "关闭");
    }

    public void logRemotePanorama360(BleClient device) {
        sendActionOnly(device, R.string.ga_gw_action_remote_panorama_360);
    }

    public void logRemotePanorama180(BleClient device) {
        sendActionOnly(device, R.string.ga_gw_action_remote_panorama_180);
    }

    public void logRemotePanorama180Center(BleClient device) {
        sendActionOnly(device, R.string.ga_gw_action_remote_panorama_180_center);
    }

    public void logBetaOption(BleClient device) {
        sendActionOnly(device, R.string.ga_gw_label_betaOption);
    }

    /**
     * Holding the instance in a nested class delays its creation until getInstance first touches
     * it.
     */
    private static class InstanceHolder {
        static GaTracker instance = new GaTracker();
    }
}
