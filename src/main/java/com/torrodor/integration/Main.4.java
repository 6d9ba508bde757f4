package com.torrodor.integration;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.dock.UpdateMessage;
import com.torrodor.camare.ObjectTrackView;
import com.torrodor.camare.PreviewResizer;
import com.torrodor.camera.BluetoothScoManager;
import com.torrodor.camera.CameraControl;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.FaceSurfaceView;
import com.torrodor.camera.FaceView;
import com.torrodor.config.AppConfig;
import com.torrodor.config.IntentFactory;
import com.torrodor.device.DeviceListPanel;
import com.torrodor.device3.DeviceCapabilities;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.dialog.DialogHelper2;
import com.torrodor.dialog.RotateDialog;
import com.torrodor.gimbal.GimbalPose;
import com.torrodor.gimbal.PositionSequencer;
import com.torrodor.gui.CommentAdapter;
import com.torrodor.gui.FloatingImageAnimator;
import com.torrodor.gui.ListDialog;
import com.torrodor.lib.CustomActivity;
import com.torrodor.lib.PrefUtils;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.live.LiveComment;
import com.torrodor.live.LiveItem;
import com.torrodor.live.LiveSession;
import com.torrodor.panorama.PanoramaRecorder;
import com.torrodor.settings.CameraSettingsBuilder;
import com.torrodor.settings.ExposureController;
import com.torrodor.settings.ManualControl;
import com.torrodor.settings.ManualPrefs;
import com.torrodor.settings.RatioPanel;
import com.torrodor.settings.SettingItem;
import com.torrodor.settings.SettingsCallback;
import com.torrodor.settings.SettingsPopup;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.gui.ToggleListener;
import com.galnovio.wonderfie.photo.PhotoUtils;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.view.VerticalSeekBar;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

public class Main extends CustomActivity implements ToggleListener {

    private ObjectTrackView objectTrackView;
    private int thumbSize = 0;
    Handler delayHandler = new Handler();
    private int orientation = 0;
    private int dialogOrientation = 0;
    RotateDialog connectDialog = null;
    private RotateDialog beautyFilter = null;
    private int currentMode = 0;
    private ImageView thumbnailView;

    private ImageDisplayer imageLoader;
    private long startTimeMillis;

    private View boundView;
    private long ffmpegLeftTime;

    private int captureMode;
    private TextView countTextView;
    private ImageView captureIconView;
    private View cropView;

    Toast toast = null;
    boolean busy = false;

    CameraView cameraView;

    Timer pollTimer = new Timer(true);

    private View bottomRatioBar;
    private View blurView;
    int currentMode2;
    RelativeLayout overlayLayout2;
    private LinearLayout bottomBar;
    private RelativeLayout bottomBar2;
    private ImageView videoButton;
    int lastMode;
    private FrameLayout overlayFrame;
    private RelativeLayout overlayLayout;
    private ImageView bottomIcon;
    private VerticalSeekBar zoomSeekBar;

    private FaceView faceView;
    private FaceSurfaceView faceSurfaceView;
    private ExposureController cameraModeHelper;
    private ManualControl dockController;
    ImageView bleButton;
    private RelativeLayout bottomLayout;
    private ImageView flashButton;

    CameraControl cameraController2;
    private ImageView frontButton;
    private ImageView backButton;
    private View fastVideoButton;
    private ImageView cameraButton;
    private View bottomControl;
    private View modePanel;
    private View extraControl;
    private View hintBarView;
    ImageView uiCameraIcon;
    private ImageView faceIcon;
    private ProgressDialog progressDialog;
    private View dividerView;
    private SettingsPopup bleManager;
    private CameraSettingsBuilder exposureHelper;
    PanoramaRecorder panoramaController;
    DeviceListPanel deviceManager;
    PositionSequencer moveFastAnalyzer;
    private ViewGroup cameraContainer;
    private ViewGroup menuContainer;
    private ViewGroup leftBar;
    private boolean faceTrackingEnabled;
    private ListDialog guiHelper;
    private boolean cameraReady;
    private PreviewResizer cameraController;
    private RatioPanel manualController;
    DockRemoteManager bleDevice;
    private Runnable bleRestartTask = new Runnable() {
        @Override
        public void run() {
            // Runs only after startBleScan has left an adapter set. It ends the current scan.
            if (bluetoothAdapter != null) {
                stopBluetoothScan();
            }
        }
    };
    private Runnable dismissDialogTask = new Runnable() {
        @Override
        public void run() {
            // Both the helper's flag and the dialog itself are checked, so a dialog that was
            // already dismissed is left alone.
            if (DialogHelper2.isShowing()
                    && DialogHelper2.getDialog().isShowing()) {
                DialogHelper2.getDialog().dismiss();
            }
        }
    };
    private LiveSession liveController;
    private Handler uiHandler;
    private List<LiveComment> liveItems = new ArrayList<LiveComment>();
    private CommentAdapter commentAdapter;
    private BluetoothAdapter bluetoothAdapter;
    private final Object lock = new Object();
    private long lastTapTime;
    private long deviceScanTime;
    private long minActionIntervalMs = 1000;
    private boolean betaEnabled;
    private boolean autoFocus = true;
    private View broadcastAreaView;
    private FloatingImageAnimator emojiView;
    private Thread workerThread;
    private BluetoothAdapter.LeScanCallback leScanCallback;

    /**
     * Shows a message that closes itself after delayMs.
     */
    private void showTimedDialog(final String title, final String message,
                                 final int style, final int delayMs) {
        DialogHelper2.reset(this);
        DialogHelper2.show(this, title, message, style);
        DialogHelper2.setOrientation(orientation);
        // A dismissal still pending from an earlier dialog is cancelled, so it cannot close this
        // one early.
        delayHandler.removeCallbacks(dismissDialogTask);
        delayHandler.postDelayed(dismissDialogTask, delayMs);
    }

    /**
     * Moves a finished media file into the brand video directory under a timestamped name, keeping
     * its original modification time. Nothing happens if the path is not a regular file.
     */
    private void importMediaFile(final String inputFilePath, final String thumbnailUri, final long lastModifiedTime) {
        File inputFile = new File(inputFilePath);
        if (inputFile.isFile()) {
            if (thumbnailView != null) {
                // The bitmap is decoded on the calling thread. Only setting it on the view is
                // posted to the UI thread.
                final android.graphics.Bitmap bitmap = imageLoader.loadBitmapWithOptions(thumbnailUri,
                        new com.c.a.b.a.e(thumbSize, thumbSize));
                runOnUiThread(() -> Main.this.setPreviewBitmap(bitmap));
            }
            String extension;
            // The extension is the text after the last dot, for example "clip.mov" gives "mov".
            // With no dot, "mp4" is used.
            if (inputFilePath.lastIndexOf(".") > -1) {
                extension = inputFilePath.substring(inputFilePath.lastIndexOf(".") + 1);
            } else {
                extension = "mp4";
            }
            String outputPath = FileStorage.getVideoDirForBrand() +
                    File.separator + "fiebot_" + System.currentTimeMillis() + "." + extension;
            inputFile.renameTo(new File(outputPath));
            // The new file is given the source's lastModifiedTime, so it sorts by capture time
            // rather than import time.
            PhotoUtils.updateModifiedTime(outputPath, lastModifiedTime);
        }
    }

    /**
     * Builds one gimbal move per clip and hands the whole list to a new PositionSequencer. While
     * that sequencer is set, long presses are refused.
     */
    private void startBatchTransfer(final List<ClipEntry> clips,
                                    final int frame, final int position) {
        final int clipCount = clips.size();
        moveFastAnalyzer = new PositionSequencer(
                bleDevice);
        moveFastAnalyzer.setListener(new ResultCallback(this, frame,
                clipCount));
        List<GimbalPose> list = new ArrayList<GimbalPose>();
        // the total time is spread evenly over the moves after the first one
        int sum = clipCount == 1 ? position : position / (clipCount - 1);
        // Integer division can round down to zero. For example, position 2 over 5 clips gives 2 /
        // 4 = 0, so the interval is raised to 1 to keep every later move at a positive duration.
        if (sum == 0) {
            sum = 1;
        }
        int num = 0;
        for (ClipEntry clipEntry : clips) {
            GimbalPose move = new GimbalPose();
            // Pan comes from frameStart and tilt from count. The clip's label is not used here.
            move.setPan(clipEntry.frameStart);
            move.setTilt(clipEntry.count);
            // The first pose gets time 0, so the gimbal goes straight to the start point. Every
            // later pose gets the same interval.
            if (num == 0) {
                move.setTime(0);
            } else {
                move.setTime(sum);
            }
            list.add(move);
            num++;
        }
        moveFastAnalyzer.startSequence(list, position);
    }

    /**
     * Starts a BLE scan that picks out the chosen product's dock or remote and connects to the
     * first match. A non-null bluetoothAdapter is the marker that a scan is running.
     */
    private void startBleScan(boolean forceRestart) {
        // No scanning while the activity is finishing or in the background.
        if (isFinishing() || !isForeground()) {
            return;
        }
        // All reads and writes of bluetoothAdapter and the restart timer happen under this lock,
        // so two calls cannot both start a scan.
        synchronized (lock) {
            // A new scan starts only when none is running, and then only if it is forced or the
            // beta flag is off.
            if (bluetoothAdapter == null && (forceRestart || !betaEnabled)) {
                // The adapter is fetched only if a dock connection exists and is not connected, or
                // a compatible model has an unconnected remote connection. Otherwise
                // bluetoothAdapter stays null and nothing starts.
                if ((bleDevice.getDockConnection() != null && !bleDevice.getDockConnection().connected)
                        || (DeviceCapabilities.isCompatibleModel(DeviceSettings.getChoiceProduct(this))
                        && bleDevice.getRemoteConnection() != null
                        && !bleDevice.getRemoteConnection().connected)) {
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    bluetoothAdapter = bluetoothManager.getAdapter();
                }
                // A missing or switched-off adapter is reset to null. No scan and no timeout are
                // then scheduled.
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter = null;
                } else {
                    // The callback is created once and reused by later scans.
                    if (leScanCallback == null) {
                        leScanCallback = new BluetoothAdapter.LeScanCallback() {
                            @Override
                            public void onLeScan(final BluetoothDevice device, int rssi, byte[] data) {
                                boolean allowRemote = DeviceCapabilities.isCompatibleModel(
                                        DeviceSettings.getChoiceProduct(Main.this));
                                // && binds tighter than ||. The scan stops when bleDevice is null,
                                // or when the dock is connected and the remote is either not
                                // allowed or already connected.
                                if (bleDevice == null
                                        || bleDevice.isDockConnected()
                                        && (!allowRemote || bleDevice.isRemoteConnected())) {
                                    stopBluetoothScan();
                                    return;
                                }
                                if (DeviceCapabilities.isModelMatchForDevice(Main.this,
                                        DeviceSettings.getChoiceProduct(Main.this), device)) {
                                    // A match is ignored unless a dock connection object exists
                                    // and is not yet connected.
                                    if (bleDevice.getDockConnection() == null
                                            || bleDevice.getDockConnection().connected) {
                                        return;
                                    }
                                    if (isFinishing() || delayHandler == null || !isForeground()) {
                                        return;
                                    }
                                    // Dock matches arrive many times per second. Only one is acted
                                    // on within minActionIntervalMs (1000 ms), timed by
                                    // lastTapTime.
                                    if (System.currentTimeMillis() - lastTapTime <= minActionIntervalMs) {
                                        return;
                                    }
                                    lastTapTime = System.currentTimeMillis();
                                    // The 100 ms delay lets duplicate results settle. The
                                    // connection state is checked again inside because it may
                                    // change in the meantime.
                                    delayHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isFinishing() || !isForeground()) {
                                                return;
                                            }
                                            if (bleDevice == null
                                                    || bleDevice.getDockConnection() == null
                                                    || bleDevice.getDockConnection().connected) {
                                                return;
                                            }
                                            UpdateMessage dock = new UpdateMessage();
                                            dock.setMessage(device.getAddress());
                                            dock.setDetail(DockRemoteManager.getDeviceName(Main.this, device));
                                            // Dock requests carry title "1" and remote requests
                                            // carry "2".
                                            dock.setTitle("1");
                                            dock.setSelected(PrefUtils.isSelectDockAddress(
                                                    Main.this, device.getAddress()));
                                            // If Bluetooth cannot be initialised, the attempt is
                                            // dropped and the scan keeps running.
                                            if (!bleDevice.initBluetooth()) {
                                                return;
                                            }
                                            // Both scans are stopped before connecting, so no
                                            // further matches start a second connection.
                                            stopDeviceScan();
                                            stopBluetoothScan();
                                            bleDevice.connectDock(dock, new DockRemoteManager.SelectListener() {
                                                @Override
                                                public void onSelected(boolean selected) {
                                                }
                                            });
                                            if (deviceManager != null) {
                                                deviceManager.setDockAddress(dock.getMessage());
                                                deviceManager.notifyDataChanged();
                                            }
                                        }
                                    }, 100);
                                } else if (DeviceCapabilities.isRemoteMatchForDevice(Main.this,
                                        DeviceSettings.getChoiceProduct(Main.this), device)
                                        && allowRemote) {
                                    if (bleDevice.getRemoteConnection() == null
                                            || bleDevice.getRemoteConnection().connected) {
                                        return;
                                    }
                                    // Remotes have their own debounce timestamp, deviceScanTime.
                                    // It is stamped before the lifecycle check, so an early return
                                    // still starts the 1000 ms window.
                                    if (System.currentTimeMillis() - deviceScanTime <= minActionIntervalMs) {
                                        return;
                                    }
                                    deviceScanTime = System.currentTimeMillis();
                                    if (isFinishing() || delayHandler == null || !isForeground()) {
                                        return;
                                    }
                                    delayHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isFinishing() || !isForeground()) {
                                                return;
                                            }
                                            if (bleDevice == null
                                                    || bleDevice.getRemoteConnection() == null
                                                    || bleDevice.getRemoteConnection().connected) {
                                                return;
                                            }
                                            UpdateMessage remote = new UpdateMessage();
                                            remote.setMessage(device.getAddress());
                                            remote.setDetail(DockRemoteManager.getDeviceName(Main.this, device));
                                            remote.setTitle("2");
                                            remote.setSelected(PrefUtils.isSelectRemoteAddress(
                                                    Main.this, device.getAddress()));
                                            if (!bleDevice.initBluetooth()) {
                                                return;
                                            }
                                            stopDeviceScan();
                                            stopBluetoothScan();
                                            bleDevice.connectRemote(remote, new DockRemoteManager.SelectListener() {
                                                @Override
                                                public void onSelected(boolean selected) {
                                                }
                                            });
                                            if (deviceManager != null) {
                                                deviceManager.setRemoteAddress(remote.getMessage());
                                                deviceManager.notifyDataChanged();
                                            }
                                        }
                                    }, 100);
                                }
                            }
                        };
                    }
                    bluetoothAdapter.startLeScan(leScanCallback);
                }
            }
            // Each call that leaves a scan running pushes bleRestartTask back to 3500 ms. At most
            // one is pending, and it ends the scan 3.5 s after the last call.
            if (bluetoothAdapter != null) {
                delayHandler.removeCallbacks(bleRestartTask);
                delayHandler.postDelayed(bleRestartTask, 3500);
            }
        }
    }

    /**
     * Each call starts its own thread. Null data is ignored.
     */
    private void processDataAsync(final byte[] jpegData) {
        if (jpegData == null) {
            return;
        }
        new Thread(() -> Main.this.saveJpegToCache(jpegData)).start();
    }

    private void processDataAsyncFlag(final byte[] jpegData, final boolean heapOptimize) {
        new Thread(() -> Main.this.saveFrameAndShow(jpegData, heapOptimize)).start();
    }

    private void setVisibleIds(int... viewIds) {
        for (int id : viewIds) {
            setViewSelectedById(id, true);
        }
    }

    private void setViewsVisible(View... views) {
        for (View view : views) {
            setViewSelected(view, true);
        }
    }

    private List<SettingItem> createRotateHelper() {
        RelativeLayout container = (RelativeLayout) overlayFrame.findViewById(R.id.rl_rotate);
        return exposureHelper.buildSettingItems(this, container, new SettingsCallback() {
            @Override
            public void onPictureQualityChanged() {
                cameraView.applyPictureQuality();
            }

            @Override
            public void onAutoGainChanged() {
            }

            @Override
            public void onExposureChanged() {
                // The stored exposure index is applied, and then the focus view is laid out again.
                int value = PreferenceStore.getExposureValue(Main.this);
                cameraView.setExposureCompensationIndex(value);
                cameraModeHelper.layoutFocusView();
            }

            @Override
            public void onNoiseSuppressorChanged() {
            }

            @Override
            public void onMuteChanged() {
            }

            @Override
            public void onFaceModeChanged() {
                if (CameraView.isSwFaceTrackingChoice(Main.this)) {
                    showObjectTrackingMode();
                } else {
                    showFaceViewMode();
                }
            }

            @Override
            public void onFaceFrameChanged() {
            }

            @Override
            public void onTrackingSensitivityChanged() {
            }

            @Override
            public void onCustomFaceChanged() {
            }

            @Override
            public void onHoldingChanged() {
            }

            @Override
            public void onSettingsClosed() {
                bleManager.hide();
                resetTrackingLayout();
            }

            @Override
            public void onOffSelected() {
                applyOffState();
            }

            @Override
            public void onPauseRequested() {
                pauseFaceTracking();
            }

            @Override
            public void onResumeRequested() {
                resumeFaceTracking();
            }

            @Override
            public void onPhotoQualityChanged() {
            }

            @Override
            public void onBluetoothHeadsetChanged() {
                // Bluetooth SCO audio follows the stored headset preference.
                if (PreferenceStore.isBluetoothHeadset(Main.this)) {
                    BluetoothScoManager.getInstance().startSco();
                } else {
                    BluetoothScoManager.getInstance().stopSco();
                }
            }

            @Override
            public void onTimerChanged() {
            }
        });
    }

    private void setupCameraControls() {
        if (AppConfig.getInstance().isSettingPop()) {
            if (bleManager != null) {
                bleManager.setItems(createRotateHelper());
            } else {
                // exposureHelper must exist before createRotateHelper runs, so it is built on the
                // first popup only. Later openings reuse both objects and only refresh the items.
                exposureHelper = new CameraSettingsBuilder(cameraView.getCameraParams(), bleDevice);
                bleManager = new SettingsPopup(this, overlayFrame, createRotateHelper());
            }
            // The manual control is hidden while the popup is open and restored when the popup
            // closes.
            bleManager.setListener(new SettingsPopup.PopupListener() {
                @Override
                public void onShow() {
                    applyOffState();
                }

                @Override
                public void onHide() {
                    applyOnState();
                }
            });
            bleManager.show();
            bleManager.rotate(orientation);
        } else {
            Intent intent;
            if (DeviceSettings.isChoiceGimbal(this) || AppConfig.getInstance().isCustomSettingView()) {
                intent = IntentFactory.createSettingIntentFromConfig(this, cameraView.getCameraParams());
            } else {
                intent = IntentFactory.createSettingIntent(this, cameraView.getCameraParams());
            }
            // Request code 100 identifies this settings screen's result. The transition call turns
            // off the open animation.
            startActivityForResult(intent, 100);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Rebuilds the settings items only while the popup is visible.
     */
    final void refreshControlsIfShown() {
        if (bleManager != null && bleManager.isShowing()) {
            bleManager.setItems(createRotateHelper());
            bleManager.rebuildItems();
        }
    }

    final void resetFaceTracking() {
        if (faceView != null) {
            faceView.resetTracking();
        }
        if (faceSurfaceView != null) {
            faceSurfaceView.reset();
        }
        // The tracking controller is not reset while recording.
        if (cameraController2 != null && !cameraView.recording) {
            cameraController2.reset();
        }
        if (objectTrackView != null) {
            objectTrackView.stopTracking();
        }
        enableFaceRefresh();
        logEvent("faceReset");
    }

    /**
     * A pending autoFocusTask is removed before posting, so only one runs, 60 ms after the last
     * toggle.
     */
    private void enableFaceRefresh() {
        autoFocus = true;
        delayHandler.removeCallbacks(autoFocusTask);
        delayHandler.postDelayed(autoFocusTask, 60);
    }

    private void disableFaceRefresh() {
        autoFocus = false;
        delayHandler.removeCallbacks(autoFocusTask);
        delayHandler.postDelayed(autoFocusTask, 60);
    }

    private static class ItemViewHolder {
        ImageView icon;
        TextView label;
    }

    private class ClipEntry {
        String label;
        int frameStart;
        int count;
    }

    private static class CameraPreset {
        int width;
        int height;
    }

    final boolean isCameraReady() {
        if (cameraController2 != null) {
            return cameraController2.isActive();
        }
        return false;
    }

    private void findAlertBar() {
        overlayLayout2 = (RelativeLayout) findViewById(R.id.alertBarLinLay);
    }

    private void setupOverlayControl() {
        if (AppConfig.getInstance().isManualEnable()) {
            dockController = new ManualControl(this, overlayLayout, cameraView);
            dockController.setListener(new ManualControl.ManualListener() {
                @Override
                public void onManualStarted() {
                }

                @Override
                public void onManualStopped() {
                }

                @Override
                public void onManualChanged() {
                    updateSelectedState();
                }
            });
        }
    }

    private void setupGestureListener() {
        cameraModeHelper = new ExposureController(this, cameraView);
        cameraModeHelper.setListener(new ExposureController.TouchListener() {
            @Override
            public boolean onDown2(MotionEvent ev) {
                // A touch on a visible alert bar only hides the bar and is consumed.
                if (overlayLayout2 != null && overlayLayout2.getVisibility() == View.VISIBLE) {
                    overlayLayout2.setVisibility(View.GONE);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onScroll2(MotionEvent ev1, MotionEvent ev2, float distanceX, float distanceY) {
                if (!AppConfig.getInstance().isCanHideControl()) {
                    return false;
                }
                // Only a two-finger scroll in mode 0 shows or hides the controls.
                if (currentMode2 == 0 && ev2.getPointerCount() > 1) {
                    boolean scrollUp;
                    // The scroll is mapped to the UI rotation. At 0 a finger moving up gives
                    // distanceY > 0. Any angle other than 0, 90 or 180 is handled as 270.
                    if (dialogOrientation == 0) {
                        scrollUp = distanceY > 0;
                    } else if (dialogOrientation == 90) {
                        scrollUp = distanceX < 0;
                    } else if (dialogOrientation == 180) {
                        scrollUp = distanceY < 0;
                    } else {
                        scrollUp = distanceX > 0;
                    }
                    if (scrollUp) {
                        showControls();
                    } else {
                        hideControls();
                    }
                    return true;
                }
                return false;
            }

            @Override
            public boolean onSingleTap(MotionEvent ev) {
                // Single taps are consumed while bottomBar2 is visible.
                if (bottomBar2 != null && bottomBar2.getVisibility() == View.VISIBLE) {
                    return true;
                }
                return false;
            }

            @Override
            public boolean onLongPress2(MotionEvent ev) {
                if (AppConfig.getInstance().isFiebotFaceTrackingCustom()) {
                    // Long press does nothing during recording, a running panorama, or while a
                    // position sequencer is set.
                    if (cameraView.recording
                            || (panoramaController != null && panoramaController.isRunning())
                            || moveFastAnalyzer != null) {
                        return false;
                    }
                    cameraModeHelper.hide();
                    resetTrackingLayout();
                    return true;
                }
                return false;
            }
        });
        cameraModeHelper.attachView();
    }

    private void showControls() {
        // 0 is View.VISIBLE and 8 is View.GONE.
        setViewVisibility(cameraContainer, 0);
        setViewVisibility(menuContainer, 0);
        if (AppConfig.getInstance().isManualEnable()) {
            setViewVisibility(bottomPanel2, 0);
        }
        setViewVisibility(hintBarView, 0);
    }

    private void hideControls() {
        setViewVisibility(cameraContainer, 8);
        setViewVisibility(menuContainer, 8);
        if (AppConfig.getInstance().isManualEnable()) {
            setViewVisibility(bottomPanel2, 8);
        }
        setViewVisibility(hintBarView, 8);
    }

    private void setupStatusBar() {
        guiHelper = new ListDialog(this, bottomLayout);
    }

    private void setupTrackingController() {
        if (AppConfig.getInstance().isEnablePhotoScale()) {
            initRatioBars();
            cameraController = new PreviewResizer(this);
            cameraController.setViews(cropView, bottomRatioBar, blurView, boundView);
            cameraController.setCameraView(cameraView);
            // The preview starts at the "default" ratio.
            cameraController.setRatio("default");
            manualController = new RatioPanel(this, overlayLayout);
            manualController.setResizer(cameraController);
            manualController.init();
        }
    }

    /**
     * Message 101 polls live comments and 102 shows one queued reaction. Both are handled only
     * while cameraReady and betaEnabled are true. A message that arrives otherwise is dropped
     * without reposting, which ends that polling loop.
     */
    private void setupMessageHandler() {
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (cameraReady && betaEnabled) {
                    switch (msg.what) {
                        // refresh the live comments
                        case 101:
                            if (liveController != null && commentAdapter != null) {
                                // 101 is reposted only from this callback, after 20 s, whether a
                                // list or only a status code comes back. If liveController or
                                // commentAdapter is null, the loop stops here.
                                liveController.setListCallback(new LiveSession.ListCallback() {
                                    @Override
                                    public void onCode(int statusCode) {
                                        uiHandler.sendEmptyMessageDelayed(101, 20000);
                                    }

                                    @Override
                                    public void onList(List<LiveItem> items) {
                                        commentAdapter.setItems(items);
                                        uiHandler.sendEmptyMessageDelayed(101, 20000);
                                    }
                                });
                            }
                            if (liveController != null && liveController.isPaused()) {
                                liveController.setItems(liveItems);
                            }
                            break;
                        // float the next queued reaction
                        case 102:
                            // liveItems is guarded by its own monitor, so anything that adds to it
                            // must lock the same list.
                            synchronized (liveItems) {
                                if (liveItems.size() != 0) {
                                    String emotionType = liveItems.get(0).getContent();
                                    if (emotionType != null) {
                                        emojiView.floatImage(emotionType);
                                    }
                                    // One reaction is taken per message, oldest first. An item
                                    // with null content is still removed.
                                    liveItems.remove(0);
                                }
                            }
                            // 102 is reposted every 20 s even when the queue is empty.
                            uiHandler.sendEmptyMessageDelayed(102, 20000);
                            break;
                    }
                }
            }
        };
        // The keys are the reaction names expected as comment content. Content with no key is
        // still passed to floatImage.
        HashMap<String, Drawable> mappings = new HashMap<String, Drawable>();
        mappings.put("LIKE", getResources().getDrawable(R.drawable.fb_emot_like));
        mappings.put("LOVE", getResources().getDrawable(R.drawable.fb_emot_bigheart));
        mappings.put("HAHA", getResources().getDrawable(R.drawable.fb_emot_ha));
        mappings.put("ANGRY", getResources().getDrawable(R.drawable.fb_emot_angry));
        mappings.put("WOW", getResources().getDrawable(R.drawable.fb_emot_wa));
        mappings.put("SAD", getResources().getDrawable(R.drawable.fb_emot_wu));
        emojiView.setDrawables(mappings);
        // Reactions float as 40 dp squares, converted to pixels for this screen.
        emojiView.setImageSize(
                AppUtils.dpToPixels(this, 40.0F),
                AppUtils.dpToPixels(this, 40.0F));
    }

    private void toggleLayoutMode() {
        // Flips the stored manual flag and then applies it.
        boolean enabled = !ManualPrefs.isManualEnabled(this);
        ManualPrefs.setManualEnabled(this, enabled);
        if (enabled) {
            applyOnState();
        } else {
            applyOffState();
        }
    }

    private void refreshStateUi() {
        if (dockController != null) {
            dockController.refresh();
        }
        updateSelectedState();
    }

    private void updateSelectedState() {
        if (bottomPanel2 != null) {
            bottomPanel2.setSelected(ManualPrefs.isManualEnabled(this));
        }
    }

    /**
     * The manual control is shown or hidden first, and then the selection state is refreshed.
     */
    private void applyOnState() {
        if (dockController != null) {
            if (ManualPrefs.isManualEnabled(this)) {
                dockController.show();
            } else {
                dockController.hide();
            }
        }
        refreshStateUi();
    }

    /**
     * The UI is refreshed first. The manual control is reset only when manual mode is off, and it
     * is always hidden.
     */
    private void applyOffState() {
        refreshStateUi();
        if (dockController != null) {
            if (!ManualPrefs.isManualEnabled(this)) {
                dockController.reset();
            }
            dockController.hide();
        }
    }

    /**
     * The double cast keeps the fraction. For example, max 100, zoom 15 and maxZoom 30 give 50.
     */
    private int getZoomProgress() {
        return (int) (zoomSeekBar.getMax() * (double) cameraView.getCurrentZoom() / cameraView.getMaxZoom());
    }

    private void initZoomSeekBar() {
        zoomSeekBar = (VerticalSeekBar) findViewById(R.id.sb_zoom);
        // Zoom is reset to 0 before the seek bar is set up, so the two start in step.
        cameraView.setCurrentZoom(0);
        setupZoomSeekBar(false);
    }

    private View bottomPanel2;

}
