package com.torrodor.integration;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.torrodor.camare.ObjectTrackView;
import com.torrodor.camera.CameraControl;
import com.torrodor.camera.CameraHelper;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.FaceSurfaceView;
import com.torrodor.camera.FaceView;
import com.torrodor.config.AppConfig;
import com.torrodor.config.BleScanner;
import com.torrodor.config.KeyHandler;
import com.torrodor.config.TextFormatter;
import com.torrodor.device2.DeviceInfo;
import com.torrodor.dialog.DialogHelper;
import com.torrodor.dialog.DialogHelper2;
import com.torrodor.dialog.RotateDialog;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.gimbal.PositionSequencer;
import com.torrodor.lib.CustomActivity;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.live.LiveActionCustom;
import com.torrodor.live.LiveActionFb;
import com.torrodor.live.LiveActionRestream;
import com.torrodor.live.LiveActionYt;
import com.torrodor.live.LiveSession;
import com.torrodor.device3.SoundPlayer;
import com.torrodor.device3.StoragePaths;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.settings.ExposureController;
import com.torrodor.settings.ManualControl;
import com.torrodor.settings.RotateOverlayController;
import com.torrodor.ui.R;
import com.galnovio.common.permission.PermissionUtil;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.ActivityStack;
import com.galnovio.wonderfie.activity.Analytics;
import com.galnovio.wonderfie.gui.ToggleListener;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.view.VerticalSeekBar;
import java.util.List;

/**
 * Main camera screen. It covers preview, recording, live streaming to the chosen service, dock
 * orientation over BLE, and face and object tracking.
 */
public class Main extends CustomActivity implements ToggleListener {
    int currentMode2;

    CameraView cameraView;
    private SoundPlayer cameraMonitor;

    RelativeLayout overlayLayout2;

    private RelativeLayout overlayLayout;
    private RelativeLayout bottomLayout;

    ImageView cameraButton;
    private RotateLayout centerRotateLayout;
    ImageView centerIcon, bottomIcon;

    DockRemoteManager bleDevice;
    private BleScanner bleScanner;

    private ListView commentList;
    private ViewGroup menuContainer, cameraContainer;

    private RelativeLayout bottomPanel;
    private View bottomRatioBar;
    private View topRatioBar;

    private ImageView broadcastLiveButton;
    // 直播模式
    private LiveSession liveController;
    private long startTimeMillis; // 直播开始时间
    private long pauseStartMillis;
    /**
     * Total paused milliseconds, which are subtracted from the live elapsed time.
     */
    private long pausedDuration;
    private long elapsedMillis;

    private VerticalSeekBar zoomSeekBar;

    private RotateLayout flashRotate;

    private TextView countTextView;

    private ImageView thumbnailView;
    private int thumbSize = 0;

    CameraControl cameraController2;
    private ExposureController cameraModeHelper;
    private ManualControl manualControl;
    private ImageView bleButton, flashIcon, backButton, frontButton;
    private ImageView effectButton;
    private ImageView faceIcon;

    private DisplayMetrics displayMetrics;
    private boolean cameraReady;

    private FaceView faceView;
    private ObjectTrackView objectTrackView;
    private FaceSurfaceView faceSurfaceView;

    // 面部跟隨
    private boolean faceTrackingEnabled;

    boolean capturing;

    Handler mainHandler = new Handler();
    Handler delayHandler = new Handler();

    private int baseRotation = 0;
    private OrientationEventListener orientationListener = null;
    private int orientation = 0;
    private int dialogOrientation = 0;
    private View pendingView = null;

    View activeView = null;
    RotateDialog connectDialog = null;
    private RotateDialog confirmDialog = null, bleDialog = null, beautyFilter = null;
    private RotateDialog colorFilter = null, effectPanel6 = null, effectPanel7 = null;
    private RotateOverlayController recordHelper;
    private PopupWindow fastPopup;
    private ImageDisplayer imageLoader;

    Toast toast = null;

    private boolean autoStartDone = false;
    private Runnable autoStartRunnable = new Runnable() {
        @Override
        public void run() {
            // The dock connection is checked again when the runnable fires, so a dock that drops
            // within the delay gets no action 501.
            if (bleDevice.getDockConnection().connected) onCameraAction(501);
        }
    };

    private Thread workerThread;

    private final Object lock = new Object();
    PositionSequencer moveFastAnalyzer;

    private SparseArray<CameraPreset> moveItemArray = new SparseArray<>();

    private static class CameraPreset {
        int height;
        int width;
    }

    private boolean bleConnectedFlag = false;
    private Runnable closeRunnable;
    private Runnable delayedTask;
    int lastRequestCode;

    private long minActionIntervalMs = 1000L;
    private boolean frontModeFlag = false;

    private boolean destroyedFlag = false;

    int lastMode;

    private int cameraIndex;

    private List<ClipEntry> moveItems;

    private static class ItemViewHolder {
        TextView label;
        ImageView icon;
    }

    private void refreshLayout() {
        registerListeners();
    }

    public void setUiState(final int mode) {
        // This local shadows the lastMode field, which is not updated here.
        int lastMode = currentMode2;
        // The preview size is restored only when going from mode 1 to mode 0. All other
        // transitions keep the current preview size.
        if (lastMode != mode && lastMode == 1 && mode == 0) {
            if (Main.this.cameraView != null) Main.this.cameraView.restorePreviewSize();
        }
        currentMode2 = mode;
        updateControlsForMode();
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        // FLAG_TRANSLUCENT_NAVIGATION exists from API 19, which is why SDK_INT must be above 18.
        if (android.os.Build.VERSION.SDK_INT > 18) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        readLiveTask();
        // Without camera permission, camera and audio are requested together under code 1000.
        // Otherwise only audio is requested, under 1001.
        if (!PermissionUtil.hasPermission(this, Manifest.permission.CAMERA)) {
            String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
            PermissionUtil.requestPermissions(this, permissions, 1000, new PermissionUtil.PermissionCallback2() {

                @Override
                public void onHasPermission() {
                    setMaxBrightness();
                }
            });
        } else {
            PermissionUtil.requestPermission(this, Manifest.permission.RECORD_AUDIO, 1001, new PermissionUtil.PermissionCallback2() {

                @Override
                public void onHasPermission() {
                    setMaxBrightness();
                }
            });
        }

        setContentView(R.layout.allproj_fiebot_main);
        faceTrackingEnabled = AppConfig.getInstance().isRotateAlertLinLay();
        imageLoader = new ImageDisplayer();
        ActivityStack.getInstance().push(this);
        StoragePaths.initDirectories(this, FileStorage.getExternalStorageDir() + "/Fiedora", FileStorage.getVideoDirForBrand(), FileStorage
                .getVideoDir(false), FileStorage.getCameraDir(), FileStorage.getInternalFilesDir() + "ImageIcon", FileStorage.getInternalFilesDir
                () + "Capture", FileStorage.getCameraDir());

        displayMetrics = CameraHelper.getRealDisplayMetrics(this);
        cameraMonitor = new SoundPlayer(this);
        cameraMonitor.loadSound(1, R.raw.camera_shutter_short);
        cameraMonitor.loadSound(2, R.raw.camera_countdown);
        // This is half the width gap between a 16:9 frame and a 1.33:1 frame at screen height,
        // plus one dp. For example, height 1080 and density 3 give (1920 - 1436) / 2 + 3 = 245 px.
        thumbSize = (displayMetrics.heightPixels * 16 / 9 - (int) (displayMetrics.heightPixels * 1.33f)) / 2 + (int) (displayMetrics.density * 1f);
        initViews();
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                onOrientationChanged2(orientation);
                cameraView.onOrientationChanged(orientation);
            }
        };
        DeviceInfo.collectDeviceInfo(this);
        // The toast is built once and reused.
        if (toast == null) toast = Toast.makeText(this, getString(R.string.infrared_debug_close), Toast.LENGTH_LONG);
        PreferenceStore.choiceFaceTrackingDefault = AppConfig.getInstance().isVideoFaceTrackingDefault();
        PreferenceStore.clearMidpoint(this);
        applyStartupMode();
    }

    public void setMaxBrightness() {
        if (!autoStartDone && AppConfig.getInstance().isFiebotAutoStartFaceTracking()) {
            // Posted only while autoStartDone is false and auto-start face tracking is enabled in
            // the config. onStop clears delayHandler, so stopping within 1500 ms cancels the
            // auto-start.
            delayHandler.postDelayed(autoStartRunnable, 1500);
        }
    }

    public void updateUiRotation() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
            default:
                rotation = 0;
                break;
        }
        // dialogOrientation is the screen rotation plus baseRotation, and orientation is its
        // mirror. For example, with baseRotation 0 and ROTATION_90, dialogOrientation is 90 and
        // orientation is 270. With rotation 0, the outer % 360 turns 360 into 0.
        dialogOrientation = (baseRotation + rotation) % 360;
        orientation = (360 - dialogOrientation) % 360;
        logMessage("ui_rotation:" + orientation);
        setViewRotation(connectDialog, dialogOrientation);
        setViewRotation(effectPanel6, dialogOrientation);
        setViewRotation(confirmDialog, dialogOrientation);
        setViewRotation(bleDialog, dialogOrientation);
        setViewRotation(beautyFilter, dialogOrientation);
        setViewRotation(colorFilter, dialogOrientation);
        setViewRotation(effectPanel7, dialogOrientation);
        scheduleRefresh();
        // Orientations 270 and 0 are always sent to the dock. 180 is sent only for an opposite
        // gimbal or the FieBot-DockL1 model, and 90 only for FieBot-DockL1. Skipped cases call
        // refreshSharePanel() and return before pendingView is removed.
        if (orientation == 270) {
            updateRotation();
            bleDevice.getDockConnection().setOrientation(270);
        } else if (orientation == 180) {
            if (!AppConfig.getInstance().isOppositeGimbal() && !"FieBot-DockL1".equalsIgnoreCase(bleDevice.getDockConnection().getModel())) {
                refreshSharePanel();
                return;
            }
            bleDevice.getDockConnection().setOrientation(180);
            updateRotation();
        } else if (orientation == 90) {
            if (!"FieBot-DockL1".equalsIgnoreCase(bleDevice.getDockConnection().getModel())) {
                refreshSharePanel();
                return;
            }
            bleDevice.getDockConnection().setOrientation(90);
            updateRotation();
        } else if (orientation == 0) {
            bleDevice.getDockConnection().setOrientation(0);
            updateRotation();
        } else {
            return;
        }
        removeViewFromParent(pendingView);
    }

    @Override
    public void onFlagChanged(boolean mHasFaces) {
    }

    @Override
    public void onPreviewReady() {
    }

    public void resetViews() {
        overlayLayout2.removeAllViews();
        resetFaceTracking();
        hideControls2();
        overlayLayout2.setVisibility(View.GONE);
        overlayLayout2.setTag(null);
        dismissPanorama();
        // Face tracking views are re-armed only when the camera is ready.
        if (faceView != null) faceView.setTrackingEnabled(isCameraReady());
        if (faceSurfaceView != null) faceSurfaceView.resetTracking(isCameraReady());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys recognised by KeyHandler are consumed here and never reach the default handling.
        return KeyHandler.isHandledKey(event.getKeyCode()) ? true : super.dispatchKeyEvent(event);
    }

    @Override
    public void onProductApp() {
        // An active recording or live session is stopped before exposure is restored.
        // cameraModeHelper is resumed only in that case.
        if (cameraView != null && cameraView.recording) {
            if (!cameraView.isLiveSessionActive()) {
                cameraView.stopRecording();
            } else {
                cameraView.stopLiveMode();
            }
            cameraModeHelper.resume();
        }
        restoreExposure();
    }

    public void openOtherApp() {
        String packageStr = ConfigManager.getInstance().getConfig("OtherApp", "AppPackage");
        String urlStr = ConfigManager.getInstance().getConfig("OtherApp", "AppUrl");
        String schemeStr = ConfigManager.getInstance().getConfig("OtherApp", "AppScheme");
        String activityStr = ConfigManager.getInstance().getConfig("OtherApp", "Activity");
        // Nothing happens when no target package is configured.
        if (TextUtils.isEmpty(packageStr)) return;
        Intent videoPlayerIntent = new Intent();
        // An installed app is opened by its configured activity, or by its scheme URI when one is
        // set. Otherwise the configured URL is opened with ACTION_VIEW.
        if (DeviceUtils.isPackageInstalled(this, packageStr)) {
            if (TextUtils.isEmpty(schemeStr)) {
                videoPlayerIntent.setPackage(packageStr);
                videoPlayerIntent.setClassName(packageStr, activityStr);
            } else {
                Uri uri = Uri.parse(schemeStr);
                videoPlayerIntent.setAction(Intent.ACTION_VIEW);
                videoPlayerIntent.setData(uri);
            }
        } else {
            videoPlayerIntent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(urlStr);
            videoPlayerIntent.setData(uri);
        }
        // A failed launch is only logged, and the user stays on this screen.
        try {
            startActivity(videoPlayerIntent);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Pairs with the push in setupContent, so this activity leaves the stack whenever it
        // finishes.
        ActivityStack.getInstance().remove(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes 100 to 104 come from the face tracking screen and the four live-service
        // pickers. Each picker returns its session as a parcelable keyed by its class's canonical
        // name.
        switch (requestCode) {

            case 100: // 脸部追踪返回结果码
                if (resultCode == 100) {
                    resetTrackingLayout();
                }
                break;
            case 101: // facebook
                if (resultCode == RESULT_OK) {
                    WFApp.getInstance().showProgress(this, "", "", false, true);
                    liveController = (LiveActionFb) data.getParcelableExtra(LiveActionFb.class.getCanonicalName());
                    liveController.setHandler(delayHandler);
                    String rtmpUrl = liveController.getStreamName();
                    Logger.debug(Main.class, "rtmpUrl:" + rtmpUrl);
                    String liveUrl = liveController.getStreamUrl();
                    Logger.debug(Main.class, "liveUrl:" + liveUrl);
                    // The switch to mode 4 and the live connection start one second later. If the
                    // activity stops within that second, onStop clears mainHandler and the live
                    // start never runs.
                    mainHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            setUiState(4);
                            startLiveConnecting();
                        }
                    }, 1000);
                } else {
                    setUiState(0);
                }
                break;
            case 102: // youtube
                if (resultCode == RESULT_OK) {
                    WFApp.getInstance().showProgress(this, "", "", false, true);
                    liveController = (LiveActionYt) data.getParcelableExtra(LiveActionYt.class.getCanonicalName());
                    liveController.setHandler(delayHandler);
                    String liveUrl = liveController.getStreamUrl();
                    Logger.debug(Main.class, "liveUrl:" + liveUrl);
                    mainHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            setUiState(4);
                            startLiveConnecting();
                        }
                    }, 1000);
                } else {
                    setUiState(0);
                }
                break;
            case 103: // other
                if (resultCode == RESULT_OK) {
                    WFApp.getInstance().showProgress(this, "", "", false, true);
                    liveController = (LiveActionCustom) data.getParcelableExtra(LiveActionCustom.class.getCanonicalName());
                    liveController.setHandler(delayHandler);
                    String rtmpUrl = liveController.getStreamName();
                    Logger.debug(Main.class, "rtmpUrl:" + rtmpUrl);

                    mainHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            setUiState(4);
                            startLiveConnecting();
                        }
                    }, 1000);
                } else {
                    setUiState(0);
                }
                break;
            case 104: // Restream
                if (resultCode == RESULT_OK) {
                    WFApp.getInstance().showProgress(this, "", "", false, true);
                    liveController = (LiveActionRestream) data.getParcelableExtra(LiveActionRestream.class.getCanonicalName());
                    liveController.setHandler(delayHandler);
                    String rtmpUrl = liveController.getStreamName();
                    Logger.debug(Main.class, "rtmpUrl:" + rtmpUrl);

                    mainHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            setUiState(4);
                            startLiveConnecting();
                        }
                    }, 1000);
                } else {
                    setUiState(0);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: an active recording, then the pending move-fast
        // state, then modes 1 and 5. Only when none applies does the screen finish.
        if (cameraView.recording) {
            if (cameraReady) {
                stopLive();
            } else {
                applyDefaultQuality();
            }
        } else if (moveFastAnalyzer != null) {
            resetMoveFastState();
        } else if (currentMode2 == 1) {
            setUiState(0);
            if (bottomIcon != null && bottomIcon.isSelected()) stopObjectTracking();
            if (centerIcon != null && centerIcon.isSelected()) stopTracking();
        } else if (currentMode2 == 5) {
            // In mode 5 the first back press hides cameraContainer, and the second leaves the
            // mode.
            if (cameraContainer.getVisibility() != View.GONE) {
                setViewVisibility(cameraContainer, View.GONE);
            } else {
                setUiState(0);
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logMessage("Destroy");
        showFeatureDisabled();
        releaseResources3();
        restoreExposure();
    }

    @Override
    protected void onPause() {
        super.onPause();
        logMessage("Pause");
        if (AppConfig.getInstance().isIncreaseScreenBrightness()) restoreBrightnessSettings();
        unregisterListeners();
        stopBluetoothScan();
        stopDeviceScan();
        // The selected camera action is saved here and replayed by onCameraAction(cameraIndex) in
        // onResume. 0 is saved when cameraButton is not selected.
        cameraIndex = cameraButton.isSelected() ? lastRequestCode : 0;
        dismissPanorama();
        hideTrackingOverlay();
        if (faceView != null) faceView.requestAutoTrackRefresh();
        if (faceSurfaceView != null) faceSurfaceView.onPreviewStopped();
        if (cameraView != null && cameraView.recording) {
            if (cameraReady) {
                stopLive();
            } else {
                applyDefaultQuality();
            }
        }
        cameraModeHelper.hide();
        if (cameraController2 != null) cameraController2.pause();
        // All BLE links are dropped on pause, and scanning restarts in onResume.
        if (bleDevice != null) bleDevice.disconnectAll();
        resetViews();
        // The listener is enabled only in onResume, so orientation callbacks arrive only while the
        // screen is resumed.
        orientationListener.disable();
        DialogHelper2.dismissAll();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A code 1000 result without camera permission closes the screen. With it, the camera
        // opens before the auto-start check. Code 1001 reaches the check whether or not audio was
        // granted, and other codes are ignored.
        if (requestCode == 1000) {
            if (!PermissionUtil.hasPermission(this, Manifest.permission.CAMERA)) {
                finish();
                return;
            } else {
                cameraView.openCamera();
            }
        } else if (requestCode != 1001) {
            return;
        }
        setMaxBrightness();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (cameraController2 != null) cameraController2.restart();
        loadGalleryThumbnail();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppConfig.getInstance().isIncreaseScreenBrightness()) saveBrightnessSettings();
        String analyticsId = getAnalyticsId();
        if (analyticsId != null) Analytics.getInstance().trackScreen(this, analyticsId);
        if (cameraController2 != null) cameraController2.resume();
        if (bleDevice != null) bleDevice.disconnectRemote();
        startBleScan2(false);
        // The screen cannot work without orientation sensing, so it shows a message and finishes.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            DialogHelper.showMessage(this, "Can't DetectOrientation", 0, this.orientation);
            finish();
        }
        loadGalleryThumbnail();
        // Runs after the listener is enabled so that the dock and dialogs match the current
        // display rotation.
        updateUiRotation();
        updateFaceButtons();
        registerListeners();
        if (faceView != null) faceView.setBiaxial(isTrackingEnabled());
        if (faceSurfaceView != null) faceSurfaceView.setBiaxial(isTrackingEnabled());
        if (objectTrackView != null) objectTrackView.setBiaxial(isTrackingEnabled());

        onCameraAction(cameraIndex);
        startBleScan(false);
        applyOnState();
        pauseFaceTracking();
        if (this.cameraView != null) {
            this.cameraView.pauseAudio();
            this.cameraView.openCameraIfReady();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        logMessage("Stop");
        if (delayHandler != null) {
            // Clearing both handlers cancels the pending auto-start, the delayed live start and
            // any running elapsed-time ticker.
            delayHandler.removeCallbacksAndMessages(null);
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        if(bleDevice != null){
            bleDevice.cancelPendingTasks();
        }
        if (this.cameraView != null) {
            this.cameraView.stopPreview();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Reapplied on every focus change so the navigation and status bars stay hidden after
            // another window has taken focus.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View
                    .SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View
                    .SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    private class PrepareListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // moveItems must be non-null whenever this adapter is attached to a list.
            return moveItems.size();
        }

        @Override
        public Object getItem(int position) {
            return moveItems.get(position);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ClipEntry clipEntry = (ClipEntry) getItem(position);
            ItemViewHolder viewHolder;


            // Row views are reused, and the holder avoids repeated view lookups.
            if (convertView == null) {
                viewHolder = new ItemViewHolder();
                convertView = LayoutInflater.from(Main.this).inflate(R.layout.gw_prepare_move_fast_item, parent, false);
                viewHolder.label = (TextView) convertView.findViewById(R.id.tv_num);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_thumb);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }

            // Labels are 1-based, so the first clip shows "1".
            viewHolder.label.setText(String.valueOf(position + 1));
            imageLoader.displayImage(clipEntry.imagePath, viewHolder.icon);
            return convertView;
        }
    }

    private class ClipEntry {
        int count;
        String imagePath;
        int frameStart;
    }

    private class ElapsedTimeTicker implements Runnable {
        TextView timeLabel;
        String format;
        int delayMs;

        ElapsedTimeTicker(TextView tv, String caption, int intervel) {
            timeLabel = tv;
            format = caption;
            delayMs = intervel;
        }

        @Override
        public void run() {

            // While recording is paused, the label is left unchanged and the check repeats every
            // second with flashIcon shown.
            if (cameraView != null && cameraView.recording) {
                if (cameraView.isRecordingPaused()) {
                    setViewVisibility(flashIcon, View.VISIBLE);
                    mainHandler.postDelayed(this, 1000);
                    return;
                }
            }

            // Elapsed time excludes paused time. For example, 65000 ms since startTimeMillis with
            // pausedDuration 5000 gives 60000 ms, so the live session gets 60 seconds.
            long elapsed = System.currentTimeMillis() - startTimeMillis - pausedDuration;
            elapsedMillis = elapsed;
            String strTime = TextFormatter.formatDuration(elapsed, false);
            // liveController must be set before this ticker runs, or this call throws.
            liveController.setStartTime(elapsedMillis / 1000);

            timeLabel.setText(strTime);
            // Nothing in run() ends this loop. It stops only when mainHandler's callbacks are
            // removed, as onStop does.
            mainHandler.postDelayed(this, delayMs);
        }
    }
}
