package com.torrodor.integration;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.c.a.b.d_2;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.camare.ObjectTrackView;
import com.torrodor.camare.PreviewResizer;
import com.torrodor.camera.CameraSettings;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.FaceSurfaceView;
import com.torrodor.camera.FaceView;
import com.torrodor.config.AppConfig;
import com.torrodor.config.GaTracker;
import com.torrodor.config.TextFormatter;
import com.torrodor.device.DeviceManager;
import com.torrodor.dialog.DialogHelper;
import com.torrodor.dialog.DialogHelper2;
import com.torrodor.dialog.DialogManager;
import com.torrodor.dialog.PopupDialog;
import com.torrodor.gui.ListDialog;
import com.torrodor.helper.BleManager;
import com.torrodor.helper.CameraModeHelper;
import com.torrodor.helper.RecordHelper;
import com.torrodor.lib.CustomActivity;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.panorama.PanoramaController;
import com.torrodor.rotate.ui.Orientable;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.acoustooptical.FocusController;
import com.torrodor.ui.R;
import com.torrodor.util.CameraMonitor;
import com.torrodor.device3.DeviceCapabilities;
import com.torrodor.util.DeviceTypes;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.ToggleListener;
import com.galnovio.wonderfie.member.live.MyLiveActivity;
import java.util.ArrayList;

public class Main extends CustomActivity implements ToggleListener {

    private class ElapsedTimeTicker implements Runnable {
        TextView timeLabel;
        String format;
        int delayMs;
        ElapsedTimeTicker(TextView textView, String format, int delayMs) {
            this.timeLabel = textView;
            this.format = format;
            this.delayMs = delayMs;
        }
        @Override
        public void run() {
            // While a recording is paused, the elapsed value is frozen and the flash icon is kept
            // visible. The ticker polls again every second instead of every delayMs, so it resumes
            // once the pause ends.
            if (cameraView != null
                    && cameraView.recording && cameraView.isRecordingPaused()) {
                setViewVisibility(flashIcon, View.VISIBLE);
                mainHandler.postDelayed(this, 1000L);
                return;
            }
            // Paused time is subtracted from wall-clock time. For example, start at 10,000 ms, now
            // 75,000 ms and 5,000 ms paused gives 60,000 ms elapsed, and setStartTime receives 60.
            elapsedMillis = System.currentTimeMillis() - startTimeMillis - pausedDuration;
            String elapsedStr = TextFormatter.formatDuration(elapsedMillis, false);
            // Integer division drops the sub-second part, so 59,999 ms reports 59.
            liveController.setStartTime(elapsedMillis / 1000);
            timeLabel.setText(elapsedStr);
            // The ticker reschedules itself on every run. It stops only when its callbacks are
            // removed from mainHandler.
            mainHandler.postDelayed(this, delayMs);
        }
    }

    private static class CameraPreset {
        int width, height;
    }

    RelativeLayout overlayLayout2;
    private FrameLayout connectLayout;
    private RotateLayout rotateLayout;
    private RotateLayout rightLayout;
    private ImageView captureButton2;
    private ImageView toggleIcon;
    private TextView elapsedTimeText, totalTimeText;
    private TextView mediaProfileText;
    private long pausedDuration;
    private long startTimeMillis;
    private long ffmpegLeftTime;
    private int captureMode;
    private boolean audioEnabled;
    TextView countdownText;
    private FaceView faceView;
    private ObjectTrackView objectTrackView;
    private FaceSurfaceView faceSurfaceView;
    private boolean faceTrackingEnabled;
    ImageView bottomIcon;
    private TextView countTextView;
    private View hintBarView;
    private View fastVideoButton;
    private View modePanel;
    private PreviewResizer cameraController;
    private ImageView broadcastLiveButton;
    private View broadcastAreaView;
    private com.torrodor.live.LiveSession liveController;
    DockRemoteManager bleDevice;
    CameraSettings cameraSettings;
    PanoramaController panoramaController;
    private CameraMonitor cameraMonitor;
    private DialogHelper closerTipDialog;
    private DialogManager dialogManager;
    long lastTimestamp;
    private FocusController acoustoOpticalHelper;
    private TextView infoText;
    private long lastActionTime;
    DeviceManager deviceManager;
    private BleManager bleManager;
    private CameraModeHelper cameraModeHelper;
    private ListDialog guiHelper;
    private long lastCheckTime;
    private Handler taskHandler;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    CameraView cameraView;
    int recordingState;
    int pendingMode;
    private RecordHelper recordHelper;
    private ImageView flashButton2;
    private ImageView thumbnailView;
    private ImageView backButton;
    private ImageView flashButton;
    private View dividerView;
    private ImageView sideIcon;
    ImageView cameraButton;
    private ImageView funButton;
    private ImageView videoButton;
    private ImageView extraIcon;
    private View topBar;
    private View bottomBar;
    private View leftPanel;
    private View rightPanel;
    private View centerPanel;
    private RotateLayout centerRotateLayout;
    private RotateLayout flashRotate;
    Handler mainHandler = new Handler();
    Handler uiHandler = new Handler();
    private OrientationEventListener orientationListener = null;
    private int orientation = 0;
    private int dialogOrientation = 0;
    private View pendingView = null;
    View infraredView = null;
    private PopupDialog popupDialog = null;
    private int currentMode = 0;
    Toast toast = null;
    boolean actionPending = false;
    boolean handled = false;
    private Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            // The scan is stopped only when a Bluetooth adapter is present.
            if (bluetoothAdapter != null) {
                stopBluetoothScan();
            }
        }
    };
    private Runnable elapsedTimer;

    private void applyStartupMode() {
        // Default mode 1 starts mode 1 at launch and highlights the video icon.
        if (AppConfig.getInstance().getDefMode() == 1) {
            startRecordingMode(1);
            currentMode = 1;
            updateModeIcons(665);
        }
    }

    private void updateRotation() {
        if (faceView != null) {
            faceView.setCurrentRotation(orientation);
        }
        // face recognition
        if (faceSurfaceView != null) {
            faceSurfaceView.setCurrentRotation(orientation);
        }
        // tracking
        if (objectTrackView != null) {
            objectTrackView.setCurrentRotation(orientation);
        }
        if (recordHelper != null) {
            recordHelper.setOrientation(dialogOrientation);
        }

        // Rotate layouts follow dialogOrientation, while the face, tracking and button views
        // follow orientation.
        setRotateLayoutOrientation((Orientable) centerRotateLayout, dialogOrientation);
        setRotateLayoutOrientation((Orientable) flashRotate, dialogOrientation);

        // The video area layout is left unrotated when the config turns that rotation off.
        if (!AppConfig.getInstance().isNoVideoAreaRotation()) {
            setRotateLayoutOrientation((Orientable) rotateLayout, dialogOrientation);
        }

        setRotateLayoutOrientation((Orientable) rightLayout, dialogOrientation);

        if (cameraModeHelper != null) {
            cameraModeHelper.setRotation(orientation);
        }

        setViewRotation(countdownText, orientation);

        if (closerTipDialog != null) closerTipDialog.setRotation(orientation);

        ImageView obj_track = (ImageView) findViewById(R.id.iv_obj_track);

        rotateViewById(R.id.iv_switch_camera, orientation);
        setViewRotation(flashButton, orientation);
        rotateViewById(R.id.iv_flashLight, orientation);

        setViewRotation(thumbnailView, orientation);
        setViewRotation(dividerView, orientation);
        rotateViewById(R.id.iv_connect_ble, orientation);
        rotateViewById(R.id.iv_camera, orientation);
        rotateViewById(R.id.iv_fun, orientation);
        rotateViewById(R.id.iv_camera_capture, orientation);
        rotateViewById(R.id.iv_video, orientation);
        rotateViewById(R.id.iv_setting, orientation);
        rotateViewById(R.id.iv_app, orientation);
        rotateViewById(R.id.iv_photoRatio, orientation);
        rotateViewById(R.id.ivBetaOption, orientation);
        rotateViewById(R.id.ivBroadcastLive, orientation);
        setViewRotation(countTextView, orientation);


        Object obj_tag = overlayLayout2.getTag();
        // Panels are handled only when the overlay is visible and tagged. An untagged or hidden
        // overlay is left as it is.
        if ( obj_tag != null && overlayLayout2.getVisibility() == View.VISIBLE) {

            // Record

            if (obj_tag.equals("Video")) {
                // With face tracking enabled, the panel's first child is detached and attached
                // again to its anchor button rather than rotated in place.
                if (faceTrackingEnabled) {
                    View v1 = overlayLayout2.getChildAt(0);
                    overlayLayout2.removeAllViews();
                    attachAlertView(videoButton, v1);
                } else {
                    rotateViewById(R.id.iv_smart_video_normal, orientation);
                    rotateViewById(R.id.iv_smart_video_fast, orientation);
                    rotateViewById(R.id.iv_smart_video_move, orientation);
                    rotateViewById(R.id.iv_smart_video_live_custom, orientation);
                }
            }
            else if (obj_tag.equals("FaceTracking")) {

                if (faceTrackingEnabled) {
                    // -1 means no option was selected and nothing is reselected afterwards.
                    // Options are checked in the order single, double, multi, move-no-take, object
                    // track, and the first selected one wins.
                    int tmp2 = -1;

                    final View v1 = overlayLayout2.getChildAt(0);
                    if ( !findViewById(R.id.iv_single).isSelected() )
                    {
                        if ( findViewById(R.id.iv_double).isSelected() ) tmp2 = 1;
                        else if ( findViewById(R.id.iv_multi).isSelected() ) tmp2 = 2;
                        else if ( findViewById(R.id.iv_movenotake).isSelected() ) tmp2 = 3;
                        else if ( obj_track != null && obj_track.isSelected() ) tmp2 = 4;
                    }
                    else tmp2 = 0;

                    // The selection is read before removeAllViews and applied again after
                    // reattaching, so the highlighted option survives the rebuild.
                    overlayLayout2.removeAllViews();
                    attachAlertView(cameraButton, v1);

                    if ( tmp2 == 0 ) findViewById(R.id.iv_single).setSelected(true);
                    else if ( tmp2 == 1 ) findViewById(R.id.iv_double).setSelected(true);
                    else if ( tmp2 == 2 ) findViewById(R.id.iv_multi).setSelected(true);
                    else if ( tmp2 == 3 ) findViewById(R.id.iv_movenotake).setSelected(true);
                    else if ( obj_track != null && tmp2 == 4 ) obj_track.setSelected(true);
                }
                else
                {
                    rotateViewById(R.id.iv_single, orientation);
                    rotateViewById(R.id.iv_double, orientation);
                    rotateViewById(R.id.iv_multi, orientation);
                    rotateViewById(R.id.iv_movenotake, orientation);
                    setViewRotation(obj_track, orientation);
                }

            }
            else if (obj_tag.equals("FlashLight")) {

                if (faceTrackingEnabled) {
                    // Flash mode is kept across the rebuild the same way: 0 auto, 1 on, 2 off, -1
                    // none.
                    int tmp2 = -1;
                    View v1 = overlayLayout2.getChildAt(0);

                    if ( !findViewById(R.id.iv_flash_auto).isSelected() )
                    {
                        if ( findViewById(R.id.iv_flash_on).isSelected() ) tmp2 = 1;
                        else if ( findViewById(R.id.iv_flash_off).isSelected() ) tmp2 = 2;
                    }
                    else tmp2 = 0;

                    overlayLayout2.removeAllViews();
                    attachAlertView(flashButton2, v1);

                    if ( tmp2 == 0 ) findViewById(R.id.iv_flash_auto).setSelected(true);
                    else if ( tmp2 == 1 ) findViewById(R.id.iv_flash_on).setSelected(true);
                    else if ( tmp2 == 2 ) findViewById(R.id.iv_flash_off).setSelected(true);
                }
                else
                {
                    rotateViewById(R.id.iv_flash_auto, orientation);
                    rotateViewById(R.id.iv_flash_on, orientation);
                    rotateViewById(R.id.iv_flash_off, orientation);
                }

            }
            else if (obj_tag.equals("Fun")) {

                if (faceTrackingEnabled) {
                    View v1 = overlayLayout2.getChildAt(0);
                    overlayLayout2.removeAllViews();
                    attachAlertView(funButton, v1);
                }
                else
                {
                    rotateViewById(R.id.iv_smart_pano180, orientation);
                    rotateViewById(R.id.iv_smart_pano180_center, orientation);
                    rotateViewById(R.id.iv_smart_pano360, orientation);
                    rotateViewById(R.id.iv_smart_party, orientation);
                }

                // A running panorama is stopped, and its three buttons disabled, whenever a
                // rotation happens while the Fun panel is visible.
                if (panoramaController.isRunning()) {
                    disableIds(new int[]{R.id.iv_smart_pano180,
                            R.id.iv_smart_pano180_center,
                            R.id.iv_smart_pano360});
                    panoramaController.stop();
                }
            }
            else if (obj_tag.equals("Beta")) {

                if (faceTrackingEnabled) {
                    View v1 = overlayLayout2.getChildAt(0);
                    overlayLayout2.removeAllViews();
                    attachAlertView(backButton, v1);
                }
                else
                {
                    rotateViewById(R.id.ivBetaGesture, orientation);
                    rotateViewById(R.id.ivBetaObjTrackMode1, orientation);
                    rotateViewById(R.id.ivBetaObjTrackMode2, orientation);
                }
            }
            else if ( obj_tag.equals("Live") ) {

                if (faceTrackingEnabled) {
                    View v1 = overlayLayout2.getChildAt(0);
                    overlayLayout2.removeAllViews();
                    attachAlertView(broadcastLiveButton, v1);
                }
                else
                {
                    rotateViewById(R.id.iv_live_fb, orientation);
                    rotateViewById(R.id.iv_live_yt, orientation);
                    rotateViewById(R.id.iv_live_custom, orientation);
                    rotateViewById(R.id.iv_live_restream, orientation);
                }
            }
        }

        if (DialogHelper2.isShowing()) {
            DialogHelper2.rotate(orientation);
        }
        if (deviceManager != null) {
            deviceManager.rotateIndicator(orientation);
        }
        if (bleManager != null) {
            bleManager.rotate(orientation);
        }

    }

    /**
     * Begin capturing with a given mode.
     * @param mode capture mode
     */
    final void beginCapture(int mode) {
        setupVideoPrepareUi();

        cameraView.startRecordWithProfile(mode);
        refreshStateUi();

        cameraModeHelper.resume();

        audioEnabled = isFrontCamera();
        startTimeMillis = System.currentTimeMillis();

        pausedDuration = 0;

        captureMode = mode;
        // Pending ticks are removed before posting, so a repeated start keeps a single timer
        // chain. Without this, two chains would each advance the label.
        mainHandler.removeCallbacks(elapsedTimer);
        mainHandler.postDelayed(elapsedTimer, 1000);

        bleDevice.startDockStream();

        captureButton2.setTag(Integer.valueOf(1));
    }

    private void updatePrivacyView() {
        View rootView = broadcastAreaView;
        ViewGroup privacyGroup = (ViewGroup) rootView
                .findViewById(R.id.btnPrivacy);
        ImageView icon = (ImageView) privacyGroup
                .findViewById(R.id.ivPrivacy);
        TextView textView = (TextView) privacyGroup
                .findViewById(R.id.tvPrivacy);
        // The views are looked up first, but nothing changes when there is no live session.
        if (null == liveController) {
            return;
        }
        if (!liveController.isRecording()) {
            String url = liveController.getToken2();
            // A grey placeholder is set first, so an empty token leaves the grey drawable instead
            // of a stale image.
            icon.setImageDrawable(new ColorDrawable(
                    Color.parseColor("#e7e7e7")));
            if (!TextUtils.isEmpty(url)) {
                d_2.a().a(url, icon);
            }
            textView.setText(liveController.getServerAddress());
        } else {
            int bitrate = liveController.getBitrate();
            int nameId = -1;
            // Values 0, 1 and 2 map to share all, private and friend. Any other value leaves the
            // previous icon and text in place.
            switch (bitrate) {
                case 0:
                    nameId = R.drawable.gw_live_share_all;
                    icon.setImageResource(nameId);
                    textView.setText(R.string.gw_live_share_all);
                    break;
                case 1:
                    nameId = R.drawable.gw_live_share_user;
                    icon.setImageResource(nameId);
                    textView.setText(R.string.gw_live_share_private);
                    break;
                case 2:
                    nameId = R.drawable.gw_live_share_friend;
                    icon.setImageResource(nameId);
                    textView.setText(R.string.gw_live_share_friend);
                    break;
                default:
                    break;
            }
        }
    }

    private void showLiveEndDialog(int status) {
        int tips = R.string.gw_live_end_tip_publish;
        // Status 0 shows the delete tip, and any other status shows the publish tip.
        if (status == 0) {
            tips = R.string.gw_live_end_tip_delete;
        }
        guiHelper.reset();
        guiHelper.setTitle(getString(R.string.gw_live_end_title));
        guiHelper.setMessage(getString(tips));

        ArrayList<ListDialog.OptionItem> values = new ArrayList<ListDialog.OptionItem>();
        values.add(new ListDialog.OptionItem("records",
                getString(R.string.gw_live_end_records)));
        values.add(new ListDialog.OptionItem("start",
                getString(R.string.gw_live_end_start)));
        values.add(new ListDialog.OptionItem("home",
                getString(R.string.gw_live_end_home)));
        values.add(new ListDialog.OptionItem("close",
                getString(R.string.gw_live_end_close)));
        guiHelper.setItems(values);
        guiHelper.setItemLayoutId(R.layout.gw_dialog_item_live_end);
        guiHelper.setItemListener(new ListDialog.OnItemClickListener() {
            @Override
            public void onItemClick(View view, String name) {
                if ("records".equals(name)) {
                    Intent intent = new Intent(Main.this,
                            MyLiveActivity.class);
                    startActivity(intent);
                } else if ("start".equals(name)) {
                    // Live modes 0 to 3 restart the matching service. Any other mode starts
                    // nothing, and the dialog still closes.
                    if (liveController.getMode() == 0) {
                        startFacebookLive();
                    } else if (liveController.getMode() == 1) {
                        startYoutubeLive();
                    } else if(liveController.getMode() == 2){
                        startCustomLive();
                    }else if(liveController.getMode() == 3){
                        startRestreamLive();
                    }
                } else if ("home".equals(name)) {
                    onBackPressed();
                }
                // Every item hides the dialog. "close" does nothing else.
                guiHelper.hide();
            }
        });
        guiHelper.show();
    }

    private void updateLiveShareSelection() {
        setViewSelectedById(R.id.ivPublicSelect, false);
        setViewSelectedById(R.id.ivFriendSelect, false);
        setViewSelectedById(R.id.ivPrivateSelect, false);
        int bitrate = liveController.getBitrate();
        int id = -1;
        // All three marks are cleared first, so a value other than 0, 1 or 2 leaves none selected.
        switch (bitrate) {
            case 0:
                id = R.id.ivPublicSelect;
                break;
            case 1:
                id = R.id.ivPrivateSelect;
                break;
            case 2:
                id = R.id.ivFriendSelect;
                break;
            default:
                break;
        }
        if (id != -1) {
            setViewSelectedById(id, true);
        }
    }

    final void applyModeSelection(int newMode) {
        stopOrRestartRecording(newMode, false);
    }

    private void refreshSharePanel() {
        removeViewFromParent(pendingView);

        // The warning is shown only when there is no pending view. An existing view is rotated
        // instead.
        if (pendingView == null) {
            showOrientationWarning(orientation);
        }
        if (pendingView != null) {
            setViewRotation((View) pendingView.findViewById(R.id.contentLinLay),
                    orientation);
        }
    }

    private void beginLivePreview(int mode) {
        GaTracker.getInstance().logObjectTrack(bleDevice.getDockConnection(), true);
        hideObjectTrackButton();
        setUiState(1);
        setViewsVisible(new View[]{bottomIcon});
        showObjectTrackAlt(mode);
    }

    final void refreshInfraredLock() {
        View view = infraredView;
        // An existing infrared view is only rotated. A new lock view is shown only when none
        // exists.
        if (view != null) {
            setViewRotation((View) view.findViewById(R.id.contentLinLay), orientation);
        } else {
            showInfraredLock(orientation);
        }
    }

    private void showObjectTrack(int mode) {
        objectTrackView.setVisibility(View.VISIBLE);
        objectTrackView.showTrack(mode);
        cameraModeHelper.resume();
        disableFaceRefresh();
    }

    final void showInfraredOutOfRange() {
        View view = infraredView;
        if (view != null) {
            // The title text changes only when the infrared view exists and has a title.
            TextView title = (TextView) view.findViewById(R.id.title);
            if (title != null) {
                title.setText(getResources().getString(R.string.infrared_out_of_range));
            }
        }
    }

    private void showObjectTrackAlt(int mode) {
        objectTrackView.setVisibility(View.VISIBLE);
        objectTrackView.showTrackAlt(mode);
        cameraModeHelper.resume();
        disableFaceRefresh();
    }

    final void showInfraredDebugStart() {
        View view = infraredView;
        if (view != null) {
            TextView title = (TextView) view.findViewById(R.id.title);
            if (title != null) {
                title.setText(getResources().getString(R.string.infrared_debug_start));
            }
        }
    }

    // Depending on the connected device type, some modes only switch the UI state instead of recording
    final void startRecordingMode(int mode) {
        // pendingMode is stored before the lock check, so it holds the requested mode whether the
        // UI only switches state or recording starts.
        pendingMode = mode;
        // && binds tighter than ||, so this reads as (dock type and its lock for this mode) or
        // (neither gimbal nor dock and the phone lock for this mode). Gimbal devices never take
        // the lock branch. Mode 1 checks the "mode one" lock and every other mode checks the
        // "other mode" lock.
        if (DeviceTypes.isDockType(this)
                && (mode == 1 && AppConfig.getInstance().isDockModeOneLocked()
                        || mode != 1 && AppConfig.getInstance().isDockOtherModeLocked())
                || !DeviceTypes.isGimbalType(this) && !DeviceTypes.isDockType(this)
                && (mode == 1 && AppConfig.getInstance().isPhoneModeOneLocked()
                        || mode != 1 && AppConfig.getInstance().isPhoneOtherModeLocked())) {
            setUiState(1);
        } else {
            startRecordingIfIdle(pendingMode);
        }
    }

    private void initViews() {
        initCameraView();
        initLeftLayout();
        initRightLayout();
        initButtons();
        initCenterLayout();
        initOuterLayout();
        initZoomSeekBar();
        setupOverlayControl();
        setupGestureListener();
        setupStatusBar();
        findAlertBar();
        initRemoteCaptureText();
        initLeScanCallback();
        initFaceTrackingLayout();
        initConnectLayout();
        bindSettingLayout();
        initCamera();
        initFaceTracker();
        initCaptureView();
        initFaceView();
        initGestureView();
        setupTrackingController();
        // The broadcast area and message handler exist only when live is enabled in the config.
        if (AppConfig.getInstance().isLiveEnabled()) {
            initBroadcastArea();
            setupMessageHandler();
        }
        // The flash button and toggle icon are shown only when mirror is open in the config.
        if (AppConfig.getInstance().isMirrorOpen()) {
            makeViewsVisible(flashButton, toggleIcon);
        } else {
            makeViewsGone(flashButton, toggleIcon);
        }
    }

    final void startRecordingIfIdle(int mode) {
        int state = recordingState;
        // Recording starts for any state except 2 and 3, so a call made while one of those states
        // is set does nothing.
        if (state != 2 && state != 3) {
            startRecordingWithTimer(mode);
        }
    }

    private void initFaceTracker() {
        acoustoOpticalHelper = new FocusController(this,
                cameraMonitor, cameraView);
    }

    private void startRecordingWithTimer(final int mode) {
        bleDevice.startDockStream();
        setUiState(2);

        // The left time is scaled by 1000 to milliseconds. The long literal keeps the product in
        // long range, so 3,600 becomes 3,600,000 ms.
        ffmpegLeftTime = cameraView.getFFmpegLeftTime() * 1000L;

        elapsedTimeText.setText("00:00:00");
        totalTimeText.setText(TextFormatter
                .formatDuration(ffmpegLeftTime, false));
        mediaProfileText.setText(cameraView
                .getCurrentMediaProfile().getName());
        // State 2 is shown at once and state 3 follows 500 ms later, when recording actually
        // starts.
        final int delay = 500;

        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                setUiState(3);
                // The plain startRecording path is taken only for mode 1 with the video face
                // tracking choice on and neither manual nor silent mode set. Every other case
                // records with the mode's profile.
                if (mode == 1 && AppConfig.getInstance().isVideoFaceTrackingChoice()
                        && !PreferenceStore.isManualMode(Main.this)
                        && !PreferenceStore.isSilentMode(Main.this)) {
                    cameraView.startRecording();
                } else {
                    cameraView.startRecordWithProfile(mode);
                }
                refreshStateUi();

                cameraModeHelper.resume();

                audioEnabled = isFrontCamera();
                startTimeMillis = System.currentTimeMillis();

                pausedDuration = 0;

                captureMode = mode;
                mainHandler.removeCallbacks(elapsedTimer);
                mainHandler.postDelayed(elapsedTimer, 1000);
                // On a biaxial dock the dock stream is started again and the button tag is 1.
                // Otherwise the tag is 2 and a dock task is started instead.
                if (isTrackingEnabled()) {
                    bleDevice.startDockStream();
                    captureButton2.setTag(Integer.valueOf(1));
                } else {
                    captureButton2.setTag(Integer.valueOf(2));
                    bleDevice.startDockTask();
                }

                // Auto tracking is scheduled only when the video face tracking choice is off or
                // manual mode is on, no object is being tracked, and auto tracking is enabled.
                if ((!AppConfig.getInstance().isVideoFaceTrackingChoice() || PreferenceStore.isManualMode(Main.this))
                        && !objectTrackView.isTracking()
                        && mainHandler != null
                        && PreferenceStore.isAutoTrackEnabled(Main.this)) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The preference is read again when the delayed task runs, so turning
                            // auto tracking off within the 500 ms cancels the start.
                            if ( PreferenceStore.isAutoTrackEnabled(Main.this) ) startFaceTracking();
                        }
                    }, 500);
                }

                // The progress indicator is dismissed only after the delayed start has run.
                WFApp.getInstance().dismissProgress();

            }

        }, delay);

    }

    // 664 highlights the face mode icon, 665 the video mode icon
    private void updateModeIcons(int changedMode) {
        int iid = 0;
        int vid = 0;
        if (changedMode == 664) {
            iid = WFApp.getInstance().getDrawableId("picbot_icon_face_mode_hover");
            vid = WFApp.getInstance().getDrawableId("picbot_icon_video_mode");
        } else if (changedMode == 665) {
            iid = WFApp.getInstance().getDrawableId("picbot_icon_face_mode");
            vid = WFApp.getInstance().getDrawableId("picbot_icon_video_mode_hover");
        }
        // Icons change only for 664 or 665 and only when both drawables resolve. A lookup
        // returning 0 leaves both icons as they were.
        if (iid != 0 && vid != 0) {
            cameraButton.setImageResource(iid);
            videoButton.setImageResource(vid);
        }
    }

    private boolean isTrackingEnabled(){
        // Only biaxial dock devices count as tracking-enabled here.
        return DeviceCapabilities.isBiaxialDockDevice(bleDevice);
    }

    private void initCamera() {
        bleDevice = new DockRemoteManager(this);
        refreshLayout();
        // lastTimestamp is set only when the dock is already connected at startup.
        if (bleDevice.getDockConnection().connected) {
            bleDevice.getDockConnection().startSession();
            this.lastTimestamp = System.currentTimeMillis();
        }
        if (bleDevice.getRemoteConnection().connected) {
            bleDevice.getRemoteConnection().startStream();
        }
    }
}
