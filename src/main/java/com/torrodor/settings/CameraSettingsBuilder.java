/*
 * Builds the ordered list of camera setting rows for a settings panel, choosing which rows appear
 * from AppConfig flags, the dock state held by the DockRemoteManager, and whether the platform
 * offers each audio effect. Each row is a popup menu, switch or text item. Its listener stores the
 * new value in PreferenceStore, ManualPrefs, CameraView or the dock connection, logs it through
 * GaTracker, and then notifies the SettingsCallback. Every popup listener acts only when the
 * picked value differs from the stored one, and always returns true. The video-quality row is kept
 * in a field so that the face-tracking and face-mode rows can rebuild its options, which depend on
 * both of those settings.
 */
package com.torrodor.settings;

import android.app.Activity;
import android.content.Context;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;

import com.torrodor.application.BluetoothManager2;
import com.torrodor.camera.CameraParams;
import com.torrodor.camera.CameraView;
import com.torrodor.config.AppConfig;
import com.torrodor.config.GaTracker;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Every call to buildSettingItems replaces mVideoQuality, and mManual when the manual row is
 * built, so later refreshes act on the rows from the most recent build.
 */
public class CameraSettingsBuilder {

    /**
     * Supplies the video-mode flag, which picks between the ...Front and plain quality
     * preferences, and the picture and video size lists used for resolution labels.
     */
    private CameraParams mCam;
    /**
     * Supplies the dock level, the flags that gate dock rows, the connection used to send dock
     * commands, and the firmware id and version fields.
     */
    private DockRemoteManager mOpts;
    /**
     * Holds the manual-mode switch row created by manualModeSwitchItem; it stays null when that
     * row is not built.
     */
    private SwitchSettingItem mManual;
    /**
     * Set by videoQualityItem and read by applyVideoQuality, so it must exist before a
     * face-tracking or face-mode listener fires.
     */
    private PopupMenuSettingItem mVideoQuality;

    public CameraSettingsBuilder(CameraParams cam, DockRemoteManager opts) {
        this.mCam = cam;
        this.mOpts = opts;
    }

    /**
     * The order of the add calls is the row order. Popup rows check callback for null, but the
     * switch rows (manual, holding, mute, Bluetooth headset, video tracking default, face frame,
     * face tracking) call it directly. A non-null callback is therefore needed once any of those
     * switches is toggled.
     */
    public List<SettingItem> buildSettingItems(final Activity activity, RelativeLayout rl , final SettingsCallback callback) {
        List<SettingItem> items = new ArrayList<SettingItem>();

        items.add(photoQualityItem(activity, rl, callback));
        // Built before the face-mode and face-tracking rows because their listeners call
        // applyVideoQuality, which dereferences the mVideoQuality field assigned here.
        items.add(videoQualityItem(activity, rl, callback));
        // The manual row needs isManualEnable to be true, while the exposure row below needs it to
        // be false, so the two rows never appear together.
        if (AppConfig.getInstance().isManualEnable() && AppConfig.getInstance().isManualSetting())
            items.add(manualModeSwitchItem(activity, callback));
        if (AppConfig.getInstance().isFaceModeChoice()) {
            items.add(faceModeItem(activity, rl, callback));
        }

        // 追踪设置
        if (AppConfig.getInstance().isVideoFaceTrackingChoice())
            items.add(faceTrackingItem(activity, callback));

        if (!AppConfig.getInstance().isManualEnable())
            items.add(exposureItem(activity, rl, callback)); // 曝光选项

        // 指定机器追踪速度
        if (AppConfig.getInstance().isTrackingSpeedCustom() && AppConfig.getInstance().isPopSettingTrackingSpeedCustom()) {
            items.add(trackingSpeedItem(activity, rl, callback));
        }

        items.add(remoteCountdownItem(activity, rl, callback));
        items.add(countdownSpeedItem(activity, rl, callback));

        // The tracking-sensitivity row is left out whenever DeviceSettings reports that a gimbal
        // is chosen.
        if (!DeviceSettings.isChoiceGimbal(activity)) {
            items.add(trackingSensitivityItem(activity, rl, callback));
        }

        // The IR row is shown only when the dock reports a positive level, and that level becomes
        // the row's initial selection.
        if (mOpts.needsDockUpdate() && mOpts.getDockLevel() > 0) {
            items.add(irSensitivityItem(activity, rl, callback));
        }

        // The holding switch depends only on canUpdateDock, independent of the IR row's
        // conditions.
        if (mOpts.canUpdateDock()) {
            items.add(holdingItem(activity, rl, callback));
        }

        items.add(videoTrackingDefaultItem(activity, callback
        ));

        if (AppConfig.getInstance().isSettingFaceFrame()) {
            // 显示人脸框设置
            items.add(faceFrameItem(activity, callback));
        }

        // 指定机器自定义人脸追踪
        if (AppConfig.getInstance().isFiebotFaceTrackingCustom()) {
            items.add(customFaceSettingItem(activity, callback));
        }

        items.add(muteSoundItem(activity, callback));

        if (AppConfig.getInstance().isSettingAudioRecord()) {
            // acousticEchoCanceler
            if (AcousticEchoCanceler.isAvailable()) {
                items.add(echoCancelerItem(activity));
            }

            // auto gain control
            if (AutomaticGainControl.isAvailable()) {
                items.add(automaticGainItem(activity));
            }

            if (NoiseSuppressor.isAvailable()) {
                items.add(noiseSuppressorItem(activity));
            }
        }

        // 切换是否支持BT耳机
        if (AppConfig.getInstance().isSupportBlueHeadset()) {
            items.add(bluetoothHeadsetItem(activity, callback));
        }

        // The version text is "0x", then dockFid as given, then dockVersion in lowercase hex. For
        // example, fid "A1" with version 26 gives "0xA11a".
        if (mOpts!=null && !TextUtils.isEmpty(mOpts.dockFid) && mOpts.dockVersion > 0)
            items.add(new TextSettingItem(activity,
                    activity.getString(R.string.gw_settings_firmware_version),
                    String.format("0x%1$s%2$x", mOpts.dockFid, mOpts.dockVersion)));

        // Appends a row with an empty title and empty value as the last entry.
        items.add(new TextSettingItem(activity, "", ""));

        return items;
    }

    /**
     * The initial selection reads the ...Front preference in video mode and the plain one
     * otherwise. The same split is used when a new value is saved.
     */
    private SettingItem photoQualityItem(final Activity activity, RelativeLayout rl, final SettingsCallback callback) {
        int selectedChoice = mCam.isVideoMode() ? PreferenceStore.getPictureQualityFront(activity) : PreferenceStore.getPictureQuality(activity);

        List<Choice> choices = new ArrayList<Choice>();
        // One choice is produced per default picture size, so an empty size list gives a menu with
        // no options.
        List<com.android.camera.util.Size> pictureSizes = mCam.getDefaultSizes();
        int piclen = pictureSizes.size();
        for (int i = 0; i < piclen; i++) {
            // Index maps to choice value as 0→0 and 1→1, and every later index maps to 2. With
            // four sizes, the last two entries both carry value 2.
            int choice = 0;
            if (i == 0)
                choice = 0;
            else if (i == 1)
                choice = 1;
            else
                choice = 2;
            // With isShowResolution, the label is "width×height"; otherwise the label is High,
            // Medium or Low according to the mapped value.
            if (com.torrodor.config.AppConfig.getInstance().isShowResolution())
                choices.add(new Choice(choice, formatResolution(pictureSizes.get(i))));
            else if (choice == 0)
                choices.add(new Choice(choice, activity.getString(R.string.High)));
            else if (choice == 1)
                choices.add(new Choice(choice, activity.getString(R.string.Medium)));
            else
                choices.add(new Choice(choice, activity.getString(R.string.Low)));
        }
        PopupMenuSettingItem item = new PopupMenuSettingItem(activity,
                activity.getString(R.string.Photo_Quality), choices, selectedChoice, rl);
        item.showOptions(new PopupMenuSettingItem.OptionSelectListener() {

            @Override
            public boolean onSelect(int value) {

                // Checks against the preference that matches the current mode, so picking the
                // already stored value writes, logs and notifies nothing.
                if ((mCam.isVideoMode() && PreferenceStore.getPictureQualityFront(activity) != value)
                        || (!mCam.isVideoMode() && PreferenceStore.getPictureQuality(activity) != value)) {
                    if (mCam.isVideoMode())
                        PreferenceStore.setPictureQualityFront(activity, value);
                    else
                        PreferenceStore.setPictureQuality(activity, value);
                    // The analytics call receives the dock client from BluetoothManager2 together
                    // with the new value.
                    GaTracker.getInstance().logPicQuality(BluetoothManager2.getInstance().getDockClient(activity), value);
                    if (callback != null) {
                        callback.onPhotoQualityChanged();
                    }
                }
                return true;
            }
        });
        return item;
    }

    /**
     * Same mode-based preference split as photo quality. The choices come from
     * buildVideoQualityOptions, so they reflect the current face-tracking and face-mode settings.
     */
    private SettingItem videoQualityItem(final Activity activity, RelativeLayout rl, final SettingsCallback callback) {
        int selectedChoice = mCam.isVideoMode() ? PreferenceStore.getVideoQualityFront(activity) : PreferenceStore.getVideoQuality(activity);
        // Stored in the field rather than a local so that applyVideoQuality can later replace its
        // options in place.
        mVideoQuality = new PopupMenuSettingItem(activity, activity.getString(R.string.Video_Quality), buildVideoQualityOptions(activity), selectedChoice, rl);
        mVideoQuality.showOptions(new PopupMenuSettingItem.OptionSelectListener() {

            @Override
            public boolean onSelect(int value) {
                if ((mCam.isVideoMode() && PreferenceStore.getVideoQualityFront(activity) != value)
                        || (!mCam.isVideoMode() && PreferenceStore.getVideoQuality(activity) != value)) {
                    if (mCam.isVideoMode())
                        PreferenceStore.setVideoQualityFront(activity, value);
                    else
                        PreferenceStore.setVideoQuality(activity, value);
                    GaTracker.getInstance().logVideoQuality(BluetoothManager2.getInstance().getDockClient(activity), value);
                    if (callback != null) {
                        callback.onVideoQualityChanged();
                    }
                }
                return true;
            }
        });
        return mVideoQuality;
    }

    /**
     * The switch starts from ManualPrefs, not PreferenceStore, and each toggle writes there before
     * notifying.
     */
    private SettingItem manualModeSwitchItem(final Activity activity, final SettingsCallback callback) {
        mManual = new SwitchSettingItem(activity,
                activity.getString(R.string.gw_manual),
                ManualPrefs.isSwitchEnabled(activity),
                new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ManualPrefs.setSwitchEnabled(activity, isChecked);
                        // Unlike the popup rows, this listener does not compare against the old
                        // value and does not log analytics.
                        callback.onManualModeChanged();
                    }
                });
        return mManual;
    }

    /**
     * The choice values 2, 3 and 5 are stored unchanged through setCountDownSecFace; the labels
     * read Fast, Normal and Slow.
     */
    private SettingItem countdownSpeedItem(final Activity activity, RelativeLayout rl, final SettingsCallback callback) {
        int selectedChoice = PreferenceStore.getCountDownSecFace(activity);
        List<Choice> choices = new ArrayList<Choice>();
        choices.add(new Choice(2, activity.getString(R.string.Fast)));
        choices.add(new Choice(3, activity.getString(R.string.Normal)));
        choices.add(new Choice(5, activity.getString(R.string.Slow)));
        PopupMenuSettingItem item = new PopupMenuSettingItem(activity, activity.getString(R.string.Camera_Countdown_Speed), choices, selectedChoice, rl);
        item.showOptions(new PopupMenuSettingItem.OptionSelectListener() {

            @Override
            public boolean onSelect(int value) {
                if (PreferenceStore.getCountDownSecFace(activity) != value) {
                    PreferenceStore.setCountDownSecFace(activity, value);
                    GaTracker.getInstance().logFaceCountdown(BluetoothManager2.getInstance().getDockClient(activity), value);
                    if (callback != null) {
                        callback.onCountdownSpeedChanged();
                    }
                }
                return true;
            }
        });
        return item;
    }

    /**
     * Offers levels 1 to 5, with level 1 labelled as the most sensitive. The initial selection is
     * the dock's current level, not a stored preference.
     */
    private SettingItem irSensitivityItem(final Activity activity, RelativeLayout rl, final SettingsCallback callback) {
        int selectedChoice = mOpts.getDockLevel();
        List<Choice> choices = new ArrayList<Choice>();
        choices.add(new Choice(1, "1(" + activity.getString(R.string.gw_most_sensitive) + ")"));
        choices.add(new Choice(2, "2"));
        choices.add(new Choice(3, "3"));
        choices.add(new Choice(4, "4"));
        choices.add(new Choice(5, "5"));

        PopupMenuSettingItem sell = new PopupMenuSettingItem(activity, activity.getString(R.string.gw_ir_sensitivity),
                choices, selectedChoice, rl);
        // The lambda passes the picked value to onIrSensitivityChanged, whose boolean result
        // becomes the listener's return value.
        sell.showOptions(value -> onIrSensitivityChanged(activity, callback, value));

        return sell;
    }

    /**
     * Compares against the dock's reported level and sends the new level over the dock connection.
     * Nothing is written locally, so the row's next initial selection depends on the level the
     * dock then reports.
     */
    private boolean onIrSensitivityChanged(Activity activity, SettingsCallback callback, int value) {
        if (mOpts.getDockLevel() != value) {
            mOpts.getDockConnection().sendOp44Sub1(value);
            GaTracker.getInstance().logIrSens(BluetoothManager2.getInstance().getDockClient(activity), value);
            if (callback != null) {
                callback.onIrSensitivityChanged();
            }
        }
        return true;
    }

    /**
     * The initial switch state comes from the dock flag, and every toggle goes to
     * onHoldingChanged.
     */
    private SettingItem holdingItem(final Activity activity, RelativeLayout rl, final SettingsCallback callback) {
        SettingItem item = new SwitchSettingItem(activity,
                activity.getString(R.string.gw_settings_holding), mOpts.isDockFlagSet(),
                (buttonView, isChecked) -> onHoldingChanged(activity, callback, buttonView, isChecked));
        return item;
    }

    private void onHoldingChanged(Activity activity, SettingsCallback callback, CompoundButton buttonView, boolean isChecked) {
        // The command is sent on every toggle with no comparison to the current flag, followed by
        // logging and an unconditional callback notification.
        mOpts.getDockConnection().sendToggleCommand(isChecked);
        GaTracker.getInstance().logHolding(BluetoothManager2.getInstance().getDockClient(activity), isChecked);
        callback.onHoldingChanged();
    }

    /**
     * The checked state is written directly through setShutterSound, logged, and then reported
     * through onMuteChanged.
     */
    private SettingItem muteSoundItem(final Activity activity, final SettingsCallback callback) {
        SettingItem item = new SwitchSettingItem(activity, activity.getString(R.string.Mute_Sound),
                PreferenceStore.getShutterSound(activity),
                new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        PreferenceStore.setShutterSound(activity, isChecked);
                        GaTracker.getInstance().logShutter(BluetoothManager2.getInstance().getDockClient(activity), isChecked);
                        callback.onMuteChanged();
                    }
                });
        return item;
    }

    /**
     * This switch and the next two use fixed literal labels instead of string resources. They only
     * persist their flag, with no analytics and no callback. They are added only when
     * isSettingAudioRecord is set and the matching audio effect reports itself available.
     */
    private SettingItem echoCancelerItem(final Activity activity) {
        SettingItem item = new SwitchSettingItem(activity, "录音回声消除",
                PreferenceStore.isAudioRecordAE(activity),
                new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        PreferenceStore.setAudioRecordAE(activity, isChecked);
                    }
                });
        return item;
    }

    /**
     * Persists the automatic-gain flag through setAudioRecordAG and nothing else.
     */
    private SettingItem automaticGainItem(final Activity activity) {
        SettingItem item = new SwitchSettingItem(activity, "录音自动增益",
                PreferenceStore.isAudioRecordAG(activity),
                new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        PreferenceStore.setAudioRecordAG(activity, isChecked);
                    }
                });
        return item;
    }

    /**
     * Persists the noise-suppression flag through setAudioRecordNS and nothing else.
     */
    private SettingItem noiseSuppressorItem(final Activity activity) {
        SettingItem item = new SwitchSettingItem(activity, "录音降噪",
                PreferenceStore.isAudioRecordNS(activity),
                new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        PreferenceStore.setAudioRecordNS(activity, isChecked);
                    }
                });
        return item;
    }

    /**
     * Built only when isSupportBlueHeadset is set. Each toggle stores the flag, logs it and calls
     * onBluetoothHeadsetChanged.
     */
    private SettingItem bluetoothHeadsetItem(final Activity activity, final SettingsCallback callback) {
        SettingItem item = new SwitchSettingItem(activity,
                activity.getString(R.string.Support_BluetoothHeadset),
                PreferenceStore.isBluetoothHeadset(activity),
                new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        PreferenceStore.setBluetoothHeadset(activity, isChecked);
                        GaTracker.getInstance().logBluetoothHeadset(BluetoothManager2.getInstance().getDockClient(activity), isChecked);
                        callback.onBluetoothHeadsetChanged();
                    }
                });
        return item;
    }

    /**
     * Offers values 0 to 5, stored as given through setCountDownSecRemote. Value 0 is labelled
     * Immediately and the others are labelled with the Second string.
     */
    private SettingItem remoteCountdownItem(final Activity activity, final RelativeLayout rl, final SettingsCallback callback) {
        int selectedChoice = PreferenceStore.getCountDownSecRemote(activity);

        List<Choice> choices = new ArrayList<Choice>();
        choices.add(new Choice(0 , activity.getString(R.string.Immediately)));
        choices.add(new Choice(1, "1 " + activity.getString(R.string.Second)));
        choices.add(new Choice(2, "2 " + activity.getString(R.string.Second)));
        choices.add(new Choice(3, "3 " + activity.getString(R.string.Second)));
        choices.add(new Choice(4, "4 " + activity.getString(R.string.Second)));
        choices.add(new Choice(5, "5 " + activity.getString(R.string.Second)));
        PopupMenuSettingItem item = new PopupMenuSettingItem(activity, activity.getString(R.string.Camera_Countdown_Speed_Remote),
                choices, selectedChoice, rl);
        item.showOptions(new PopupMenuSettingItem.OptionSelectListener() {

            @Override
            public boolean onSelect(int value) {
                if (PreferenceStore.getCountDownSecRemote(activity) != value) {
                    PreferenceStore.setCountDownSecRemote(activity, value);
                    GaTracker.getInstance().logRemoteCountdown(BluetoothManager2.getInstance().getDockClient(activity), value);
                    if (callback != null) {
                        callback.onRemoteCountdownChanged();
                    }
                }
                return true;
            }
        });
        return item;
    }

    /**
     * The choices are listed from EV 2 down to EV −2, and each signed value is stored unchanged as
     * the exposure preference.
     */
    private SettingItem exposureItem(final Activity activity, final RelativeLayout rl, final SettingsCallback callback){
        int selectedChoice = PreferenceStore.getExposureValue(activity);
        List<Choice> choices = new ArrayList<Choice>();
        choices.add(new Choice(2, "EV 2"));
        choices.add(new Choice(1, "EV 1"));
        choices.add(new Choice(0, "EV 0"));
        choices.add(new Choice(-1, "EV -1"));
        choices.add(new Choice(-2, "EV -2"));
        PopupMenuSettingItem item = new PopupMenuSettingItem(activity, activity.getString(R.string.ExposureValue),
                choices, selectedChoice, rl);
        item.showOptions(new PopupMenuSettingItem.OptionSelectListener() {
            @Override
            public boolean onSelect(int value) {
                if (PreferenceStore.getExposureValue(activity) != value) {
                    PreferenceStore.setExposureValue(activity, value);
                    GaTracker.getInstance().logExposure(BluetoothManager2.getInstance().getDockClient(activity), value);
                    if (callback != null) {
                        callback.onExposureChanged();
                    }
                }
                return true;
            }
        });
        return item;
    }

    /**
     * Stores whether video tracking starts automatically, logs it and notifies. Each toggle writes
     * without comparing against the old value.
     */
    private SettingItem videoTrackingDefaultItem(final Activity activity, final SettingsCallback callback) {
        SettingItem item = new SwitchSettingItem(activity,
                activity.getString(R.string.gw_settings_video_tracking_def),
                PreferenceStore.isVideoTrackingAuto(activity),
                new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        PreferenceStore.setVideoTrackingAuto(activity, isChecked);
                        GaTracker.getInstance().logVideoTrackingDefault(BluetoothManager2.getInstance().getDockClient(activity), isChecked);
                        callback.onVideoTrackingDefaultChanged();
                    }
                });
        return item;
    }

    // 人脸取景框
    private SettingItem faceFrameItem(final Activity activity, final SettingsCallback callback) {
        // Stores the face-frame flag, logs it and calls onFaceFrameChanged on every toggle.
        SettingItem item = new SwitchSettingItem(activity,
                activity.getString(R.string.gw_settings_face_frame),
                PreferenceStore.isFaceFrame(activity),
                new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        PreferenceStore.setFaceFrame(activity, isChecked);
                        GaTracker.getInstance().logFaceFrame(BluetoothManager2.getInstance().getDockClient(activity), isChecked);
                        callback.onFaceFrameChanged();
                    }
                });
        return item;
    }

    // 人脸追踪开关
    private SettingItem faceTrackingItem(final Activity activity, final SettingsCallback callback) {
        // buildVideoQualityOptions reads isChoiceVideoFaceTracking, so this toggle changes which
        // video-quality options are enabled.
        SettingItem item = new SwitchSettingItem(activity,
                activity.getString(R.string.gw_video_face_tracking),
                PreferenceStore.isChoiceVideoFaceTracking(activity),
                new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        PreferenceStore.setChoiceVideoFaceTracking(activity, isChecked);
                        callback.onFaceTrackingChanged();
                        // 画质选项依赖此开关，需刷新录像画质
                        applyVideoQuality(activity);
                    }
                });
        return item;
    }

    // 指定机器自定义人脸追踪设置
    private SettingItem customFaceSettingItem(final Activity activity, final SettingsCallback callback) {
        // A text row with an empty value that stores nothing itself. A click is forwarded to
        // onCustomFaceSettingClick when a callback is present.
        TextSettingItem item = new TextSettingItem(activity,
                activity.getString(R.string.gw_facetracking_custom_setting),
                "");
        item.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null)
                    callback.onCustomFaceSettingClick();
            }
        });
        return item;
    }

    // 指定机器追踪速度
    private SettingItem trackingSpeedItem(final Activity activity, RelativeLayout rl, final SettingsCallback callback) {
        // Values are 0 for high, 1 for medium and 2 for low. A change is stored and notified but
        // not logged to analytics.
        List<Choice> choices = new ArrayList<Choice>();
        choices.add(new Choice(0, activity.getString(R.string.gw_tracking_speed_high)));
        choices.add(new Choice(1, activity.getString(R.string.gw_tracking_speed_medium)));
        choices.add(new Choice(2, activity.getString(R.string.gw_tracking_speed_low)));
        PopupMenuSettingItem item = new PopupMenuSettingItem(activity, activity.getString(R.string.gw_tracking_speed),
                choices, PreferenceStore.getTrackingSpeed(activity), rl);
        item.showOptions(new PopupMenuSettingItem.OptionSelectListener() {
            @Override
            public boolean onSelect(int value) {
                if (PreferenceStore.getTrackingSpeed(activity) != value) {
                    PreferenceStore.setTrackingSpeed(activity, value);
                    if (callback != null) {
                        callback.onTrackingSpeedChanged();
                    }
                }
                return true;
            }
        });
        return item;
    }

    /**
     * Same 1 to 5 scale and labels as the IR row, but stored in PreferenceStore as the video
     * tracking sensitivity instead of being sent to the dock.
     */
    private SettingItem trackingSensitivityItem(final Activity activity, final RelativeLayout rl, final SettingsCallback callback) {
        final List<Choice> sensitivityChoices = new ArrayList<>();
        sensitivityChoices.add(new Choice(1, "1(" + activity.getString(R.string.gw_most_sensitive) + ")"));
        sensitivityChoices.add(new Choice(2, "2"));
        sensitivityChoices.add(new Choice(3, "3"));
        sensitivityChoices.add(new Choice(4, "4"));
        sensitivityChoices.add(new Choice(5, "5"));
        PopupMenuSettingItem item = new PopupMenuSettingItem(activity,
                activity.getString(R.string.gw_video_tracking_sensitivity),
                sensitivityChoices,
                PreferenceStore.getVideoTrackingSensitivity(activity),
                rl);

        item.showOptions(new PopupMenuSettingItem.OptionSelectListener() {
            @Override
            public boolean onSelect(int value) {
                if (PreferenceStore.getVideoTrackingSensitivity(activity) != value) {
                    PreferenceStore.setVideoTrackingSensitivity(activity, value);
                    GaTracker.getInstance().logVideoTrackingSens(BluetoothManager2.getInstance().getDockClient(activity), value);
                    if (callback != null) {
                        callback.onTrackingSensitivityChanged();
                    }
                }
                return true;
            }
        });
        return item;
    }

    /**
     * Value 0 means hardware face mode and 1 means software. The initial selection is derived from
     * CameraView's stored software flag.
     */
    private SettingItem faceModeItem(final Activity activity, RelativeLayout rl, final SettingsCallback callback) {
        int selectedChoice = CameraView.isSwFaceTrackingChoice(activity) ? 1 : 0;
        List<Choice> choices = new ArrayList<Choice>();
        choices.add(new Choice(0, activity.getString(R.string.gw_face_mode_hardware)));
        choices.add(new Choice(1, activity.getString(R.string.gw_face_mode_software)));
        PopupMenuSettingItem item = new PopupMenuSettingItem(activity, activity.getString(R.string.gw_face_mode), choices, selectedChoice, rl);
        item.showOptions(new PopupMenuSettingItem.OptionSelectListener() {

            @Override
            public boolean onSelect(int value) {
                // Any value other than 1 counts as hardware mode.
                final boolean sw = (value == 1);
                if (sw != CameraView.isSwFaceTrackingChoice(activity)) {
                    CameraView.setSwFaceTrackingChoice(activity, sw);
                    // The software flag and the stick variant are always set to the same value
                    // together.
                    CameraView.setSwStickFaceTrackingChoice(activity, sw);
                    if (callback != null) {
                        callback.onFaceModeChanged();
                    }

                    // Runs after the callback because the video-quality options depend on
                    // isSwFaceTrackingChoice, which has just changed.
                    applyVideoQuality(activity);
                }
                return true;
            }
        });
        return item;
    }

    /**
     * Rebuilds the video-quality choices from the current face settings and re-selects the stored
     * value for the current mode, then calls release on the row.
     */
    private void applyVideoQuality(Context context) {
        int selectedChoice = mCam.isVideoMode() ? PreferenceStore.getVideoQualityFront(context) : PreferenceStore.getVideoQuality(context);
        mVideoQuality.setOptions(buildVideoQualityOptions(context), selectedChoice);
        mVideoQuality.release();
    }

    /**
     * Returns "" for a null size; otherwise returns width and height joined by the × sign, for
     * example "1920×1080".
     */
    private String formatResolution(com.android.camera.util.Size size) {
        if (size == null) return "";
        return size.getWidth() + "×" + size.getHeight();
    }

    /**
     * Both branches share the same value scale: −1 is the highest quality, then 0, 1 and 2 for the
     * lowest. Choices built with false are added disabled.
     */
    private List<Choice> buildVideoQualityOptions(final Context context) {
        List<Choice> choices = new ArrayList<Choice>();
        if (AppConfig.getInstance().isShowResolution()) {
            // The default list, requested with both flags false, only supplies fallback sizes for
            // entries missing from the filtered list.
            List<com.android.camera.util.Size> videoSizesDef = mCam.getSizes(false, false);
            // The first flag is true when the face-tracking choice is not offered or is switched
            // on. The second flag is true when software face mode is chosen.
            List<com.android.camera.util.Size> videoSizes = mCam.getSizes(!AppConfig.getInstance().isVideoFaceTrackingChoice() || PreferenceStore.isChoiceVideoFaceTracking(context), CameraView.isSwFaceTrackingChoice(context));
            int len = videoSizes.size();
            for (int i = 0; i < len; i++) {
                int choice = 0;
                // With exactly four sizes, indexes map to −1, 0, 1 and 2. With any other count,
                // indexes map to 0 and 1, and every later index maps to 2.
                if (len == 4) {
                    if (i == 0)
                        choice = -1;
                    else if (i == 1)
                        choice = 0;
                    else if (i == 2)
                        choice = 1;
                    else
                        choice = 2;
                } else {
                    if (i == 0)
                        choice = 0;
                    else if (i == 1)
                        choice = 1;
                    else
                        choice = 2;
                }
                com.android.camera.util.Size videoSize = videoSizes.get(i);
                boolean enabled = true;
                // A null entry takes the default size at the same index, or the last default size
                // when the default list is shorter. It is then shown disabled. For example,
                // filtered sizes [a, null, c] with defaults [d0, d1] give a disabled d1 at index
                // 1.
                if (videoSize == null) {
                    if (i < videoSizesDef.size())
                        videoSize = videoSizesDef.get(i);
                    else
                        videoSize = videoSizesDef.get(videoSizesDef.size() - 1);
                    enabled = false;
                }
                choices.add(new Choice(choice, formatResolution(videoSize), enabled));
            }
        } else {
            // This branch applies when the face-tracking choice is offered but switched off.
            // Software mode disables High and Medium, hardware mode disables only High, and Low
            // stays enabled in both.
            if (AppConfig.getInstance().isVideoFaceTrackingChoice() && !PreferenceStore.isChoiceVideoFaceTracking(context)) { // 自动追踪的画质
                if (CameraView.isSwFaceTrackingChoice(context)) {
                    choices.add(new Choice(0, context.getString(R.string.High), false));
                    choices.add(new Choice(1, context.getString(R.string.Medium), false));
                    choices.add(new Choice(2, context.getString(R.string.Low)));
                }  else {
                    choices.add(new Choice(0, context.getString(R.string.High), false));
                    choices.add(new Choice(1, context.getString(R.string.Medium)));
                    choices.add(new Choice(2, context.getString(R.string.Low)));
                }
            } else {
                // Otherwise all four labelled choices are offered and enabled, from Highest (−1)
                // down to Low (2).
                choices.add(new Choice(-1, context.getString(R.string.Highest)));
                choices.add(new Choice(0, context.getString(R.string.High)));
                choices.add(new Choice(1, context.getString(R.string.Medium)));
                choices.add(new Choice(2, context.getString(R.string.Low)));
            }
        }
        return choices;
    }
}
