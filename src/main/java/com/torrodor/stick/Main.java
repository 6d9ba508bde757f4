package com.torrodor.stick;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torrodor.acoustooptical.FocusController;
import com.torrodor.animation.AnimationHelper;
import com.torrodor.camera.CameraHelper;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.GestureStateMachine;
import com.torrodor.camera.StickFaceSurfaceView;
import com.torrodor.camera.StickFaceView;
import com.torrodor.camera.face.FaceTrackingListener;
import com.torrodor.camera.face.RectPair;
import com.torrodor.config.AppConfig;
import com.torrodor.config.BleScanner;
import com.torrodor.config.GaTracker;
import com.torrodor.config.IntentFactory;
import com.torrodor.config.KeyHandler;
import com.torrodor.device.Connect;
import com.torrodor.device.DeviceListPanel;
import com.torrodor.device2.DeviceInfo;
import com.torrodor.device3.DeviceCapabilities;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.device3.SoundPlayer;
import com.torrodor.device3.StoragePaths;
import com.torrodor.dialog.DialogHelper;
import com.torrodor.dialog.FaceRotateDialog;
import com.torrodor.dialog.RotateDialog;
import com.torrodor.dock.BleClient;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.dock.UpdateMessage;
import com.torrodor.gesture.FlingGestureListener;
import com.torrodor.gesture.GestureTouchListener;
import com.torrodor.lib.CustomActivity;
import com.torrodor.lib.PrefUtils;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.settings.RotateOverlayController;
import com.torrodor.settings.SettingsCallback;
import com.torrodor.settings.SettingsItemFactory;
import com.torrodor.settings.SettingsPopup;
import com.torrodor.ui.R;
import com.galnovio.common.permission.PermissionUtil;
import com.galnovio.common.util.ResourceUtils;
import com.torrodor.integration.Setting;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.ActivityStack;
import com.galnovio.wonderfie.activity.Analytics;
import com.galnovio.wonderfie.activity.Settings;
import com.galnovio.wonderfie.gui.ToggleListener;
import com.galnovio.wonderfie.photo.PhotoUtils;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.view.VerticalSeekBar;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Most views and helpers are looked up or built once in setupContent and set to null in
 * releaseViews during onDestroy, so callbacks that can fire afterwards check their fields for null
 * before use.
 */
public class Main extends CustomActivity implements ToggleListener {

    private TextView videoText;
    private ImageView videoIcon;
    private RotateLayout videoLay;
    private ImageView videoFaceSingle;
    private LinearLayout rightLinearLayout;
    private LinearLayout leftLinearLayout;
    /**
     * Panel opened and closed by the float button in initLeftBar; hideIfNotWeighted hides it while
     * recording and stopVideoRecording does not bring it back.
     */
    private ViewGroup floatContainer;

    /**
     * Shows the newest saved photo or video. It is filled by loadLatestThumbnail at start and on
     * restart, and by saveVideoFile after each recording.
     */
    ImageView photoThumbIcon;
    //Camera related
    CameraView cameraView;
    /**
     * Owns the dock connection. currentWand caches its getDockConnection() and is refreshed on
     * every status callback registered in registerWandCallbacks.
     */
    private DockRemoteManager wandManager;

    private FocusController acoustoOptical;
    /**
     * Face mode state machine built in initFaceTrackingController; its callbacks report modes as
     * 501 to 504, plus 700 in onModeClosed, which setFaceModeSelected maps onto the four menu
     * icons.
     */
    GestureStateMachine faceTrackingController;
    BleClient currentWand;
    ImageDisplayer imageLoader;
    private StickFaceView stickFaceView;
    private ImageView captureImage;
    private TextView captureText;
    private VerticalSeekBar zoomSeekBar;
    /**
     * Kept so that showZoomNotSupportedToast can cancel the previous toast before showing a new
     * one, which stops repeated zoom presses from queuing toasts.
     */
    private Toast zoomToast;
    private FaceRotateDialog faceRotateDialog;
    private RotateDialog rotateDialog;
    private FrameLayout connectLay;
    private FrameLayout settingLay;
    /**
     * Null when the layout has no faceTrackingCustomLay; hideControlsForRotation then does nothing
     * at all.
     */
    private RotateOverlayController faceTrackingCustomLayout;

    private ImageView settingButton;
    private ImageView floatButton;
    /**
     * Created on demand by showFaceRecognitionTip and set back to null by either of its buttons,
     * so only one tip exists at a time.
     */
    private RotateDialog settingDialog = null;
    private RotateDialog connectDialog = null;
    ImageView faceTrackingIcon;

    private void initRemoteCaptureText() {
        remoteCaptureText = (TextView) findViewById(R.id.remoteCaptureTxt);
    }

    private void initFloatContainer() {
        floatContainer = (ViewGroup) findViewById(R.id.gw_float_container);
    }

    /**
     * Needs leftBarWidth to be computed first, which setupContent does before initAllViews. The
     * bt, timer, switch-camera and flash icons are used without null checks, so the layout must
     * contain them, while the volume, setting and float buttons are optional. One click listener
     * handles every button by view id.
     */
    private void initLeftBar() {
        leftLinearLayout = (LinearLayout) findViewById(R.id.leftLinLay);
        leftLinearLayout.getLayoutParams().width = leftBarWidth;
        btIcon = (ImageView) findViewById(R.id.iv_bt);
        volumeIcon = (ImageView) findViewById(R.id.iv_volume);
        timerIcon = (ImageView) findViewById(R.id.iv_timer);
        switchCameraIcon = (ImageView) findViewById(R.id.iv_switch_camera);
        flashLightIcon = (ImageView) findViewById(R.id.iv_flashLight);
        // The volume icon is shown as selected when the shutter sound is off, which is the reverse
        // of soundEnabled.
        soundEnabled = PreferenceStore.getShutterSound(this);
        if (volumeIcon != null) {
            volumeIcon.setSelected(!soundEnabled);
        }
        loadFlashMode();
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.iv_timer) {//倒數拍照時間用秒數計算
                    cycleTimer();
                } else if (id == R.id.iv_switch_camera) {//鏡頭切換
                    restartCamera();
                    // Read after restartCamera returns; comparing with 1 is the same test against
                    // Camera.CameraInfo.CAMERA_FACING_FRONT that isFrontCamera makes.
                    GaTracker.getInstance().logSwitchCamera(currentWand, cameraView.getCameraId() == 1);
                } else if (id == R.id.iv_flashLight) {//開關閃光燈
                    toggleFlashLight();
                } else if (id == R.id.iv_bt) {//監聽連線
                    openBluetoothConnect();
                } else if (id == R.id.iv_volume) {//開啟聲音
                    toggleVolume();
                } else if (id == R.id.iv_setting) {
                    openSettings();
                } else if (id == R.id.gw_iv_float) {
                    // Toggles the float panel between VISIBLE and GONE; without the container the
                    // button does nothing.
                    if (floatContainer != null) {
                        if (floatContainer.getVisibility() == View.VISIBLE) {
                            floatContainer.setVisibility(View.GONE);
                        } else {
                            floatContainer.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };

        btIcon.setOnClickListener(onClick);
        if (volumeIcon != null) {
            volumeIcon.setOnClickListener(onClick);
        }
        timerIcon.setOnClickListener(onClick);
        switchCameraIcon.setOnClickListener(onClick);
        flashLightIcon.setOnClickListener(onClick);

        settingButton = (ImageView) findViewById(R.id.iv_setting);
        if (settingButton != null) {
            settingButton.setOnClickListener(onClick);
        }

        floatButton = (ImageView) findViewById(R.id.gw_iv_float);
        if (floatButton != null) {
            floatButton.setOnClickListener(onClick);
        }
    }

    private void initSettingLayout() {
        settingLay = (FrameLayout) findViewById(R.id.settingLay);
    }


    /**
     * Settings popup built on the first openSettings call and reused afterwards, so its items
     * reflect the camera parameters of that first call.
     */
    private SettingsPopup rotateFeature;

    //點齒輪後跳出的設定
    private void openSettings() {

        // Takes two paths chosen by AppConfig: an in-activity popup over settingLay, or the
        // Setting activity opened with request code 100, whose result code 100 is handled in
        // onActivityResult. The face mode bar is hidden first in both cases.
        alertBarLayout.setVisibility(View.GONE);
        if (AppConfig.getInstance().isSettingPop()) {
            if (rotateFeature == null) {
                RelativeLayout rl_rotate = (RelativeLayout) settingLay.findViewById(R.id.rl_rotate);
                // The item list is built from cameraView.getCameraParams() only here, because
                // later calls reuse the same popup.
                rotateFeature = new SettingsPopup(this, settingLay,
                        new SettingsItemFactory(cameraView.getCameraParams()).buildItems(this, rl_rotate, new SettingsCallback() {
                    @Override
                    public void onMuteChanged() {
                        // The popup has written the shutter sound preference, so the flag and the
                        // icon are read back from storage to keep them in step.
                        soundEnabled = PreferenceStore.getShutterSound(Main.this);
                        if (volumeIcon != null) {
                            volumeIcon.setSelected(!soundEnabled);
                        }
                    }

                    @Override
                    public void onFaceModeChanged() {
                        // Follows the stored choice between software and hardware detection each
                        // time the face mode setting changes.
                        if (CameraView.isSwFaceTrackingChoice(Main.this)) {
                            switchToSurfaceFaceDetection();
                        } else {
                            switchToHardwareFaceDetection();
                        }
                    }

                    @Override
                    public void onCustomFaceSettingClick() {
                        // Closes the popup and opens the face-frame overlay, which disables the
                        // main controls until it is confirmed or cancelled.
                        rotateFeature.hide();
                        hideControlsForRotation();
                    }

                    public void onOptionA() {

                    }

                    public void onOptionB() {
                    }

                    public void onOptionC() {

                    }

                    public void onOptionD() {
                    }

                    public void onOptionE() {

                    }

                    public void onOptionG() {
                    }

                    public void onOptionI() {

                    }

                    public void onOptionJ() {

                    }

                    public void onOptionL() {

                    }

                    public void onOptionM() {
                    }

                    public void onOptionN() {
                    }

                    public void onOptionO() {
                    }

                    public void onOptionP() {

                    }

                    public void onOptionQ() {
                    }

                }));
            }

            rotateFeature.show();
            // Rotated on every show because the device may have turned while the popup was hidden.
            rotateFeature.rotate(uiRotation);

            // Any active face mode is stopped while the panel covers the preview.
            if (isFaceTrackingActive()) {
                resetFaceTrackingUi();
            }
        } else {
            Intent it = new Intent(this, Setting.class);
            it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Request code 100 is the one onActivityResult checks to open the face-frame overlay
            // on return.
            startActivityForResult(it, 100);
            overridePendingTransition(0, 0);
        }
    }


    private boolean soundEnabled = false;
    private ImageView volumeIcon;

    /**
     * Only reached from the volume icon's own listener, so volumeIcon is not null here. The new
     * state is saved at once, and openSettings' onMuteChanged reads it back the same way.
     */
    private void toggleVolume() {
        // 反轉音效開關狀態
        soundEnabled = !soundEnabled;
        volumeIcon.setSelected(!soundEnabled);
        PreferenceStore.setShutterSound(this, soundEnabled);
    }

    private void initConnectLayout() {
        connectLay = (FrameLayout) findViewById(R.id.connectLay);
    }

    /**
     * Device list panel built on the first openBluetoothConnect call; startBleScan runs only while
     * it is showing.
     */
    DeviceListPanel deviceConnector;

    /**
     * Like openSettings, this uses either an in-activity panel or, when AppConfig says so, the
     * Connect activity. The panel and its listener are created once; each later call only shows it
     * again, rotates it and restarts the scan.
     */
    private void openBluetoothConnect() {
        alertBarLayout.setVisibility(View.GONE);
        if (AppConfig.getInstance().isConnectPop()) {
            if (deviceConnector == null) {
                deviceConnector = new DeviceListPanel(this, connectLay, wandManager);
                deviceConnector.setListener(new DeviceListPanel.DeviceListener() {
                    @Override
                    public void onDismiss() {
                        stopBleScan();
                    }

                    @Override
                    public void onDockSelected(final UpdateMessage message) {
                        // Debounce shared with the LE scan callback through lastDeviceActionTime:
                        // a second selection within scanIntervalMillis (1000 ms) of the last
                        // device action is ignored. Example: taps at 0 ms and 800 ms connect once;
                        // a tap at 1200 ms acts again.
                        if (System.currentTimeMillis() - lastDeviceActionTime <= scanIntervalMillis) {
                            return;
                        }
                        lastDeviceActionTime = System.currentTimeMillis();
                        // Gives up when the dock manager cannot set up Bluetooth.
                        if (!wandManager.initBluetooth()) {
                            return;
                        }
                        // Nothing to do if a dock is connected and the stored dock address matches
                        // the one tapped.
                        if (wandManager.isDockConnected() && PrefUtils.isSelectDockAddress(Main.this, message.getMessage())) {
                            return;
                        }
                        // Both scans are stopped before connecting so that neither the list nor
                        // the LE callback starts a second connection meanwhile.
                        stopLeScanAndClear();
                        stopBleScan();
                        wandManager.connectDock(message, new DockRemoteManager.SelectListener() {
                            @Override
                            public void onSelected(boolean selected) {
                                if (deviceConnector != null) {
                                    deviceConnector.notifyDataChanged();
                                }
                            }
                        });
                        // The panel marks the chosen address at once; onSelected only refreshes
                        // the list again when the manager reports back.
                        deviceConnector.setDockAddress(message.getMessage());
                        deviceConnector.notifyDataChanged();
                    }

                    @Override
                    public void onRefresh() {
                        startBleScan();
                    }

                    @Override
                    public void onRemoteSelected(UpdateMessage message) {
                    }
                });
            }
            deviceConnector.show();
            deviceConnector.rotateIndicator(uiRotation);
            if (isFaceTrackingActive()) {
                resetFaceTrackingUi();
            }

            // Must come after show(), because startBleScan returns early while the panel is not
            // showing.
            startBleScan();
        } else {
            Intent it = new Intent(this, Connect.class);
            it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // The From extra tells the Connect activity which screen opened it.
            it.putExtra("From", "Main");
            startActivity(it);
            overridePendingTransition(0, 0);
        }
    }

    private BleScanner bleScanner;
    /**
     * Handler for the recording timers. onStop clears only uiHandler's queue, so runnables posted
     * here are not removed there; finishVideoUi removes videoTimerRunnable.
     */
    private Handler mainHandler = new Handler();


    /**
     * Does nothing unless the device panel is showing. The scanner is built once for the stored
     * product, and every call restarts it and moves the scheduled stop to 3500 ms from now.
     * Example: calls at 0 ms and 2000 ms stop the scan at 5500 ms.
     */
    final void startBleScan() {
        if (deviceConnector == null || !deviceConnector.isShowing()) {
            return;
        }
        if (bleScanner == null) {
            bleScanner = new BleScanner(this, DeviceSettings.getChoiceProduct(this));
            bleScanner.setListener(new BleScanner.ScanListener() {
                @Override
                public void onReady() {
                }

                @Override
                public void onDevicesUpdated(Map<String, BluetoothDevice> dockDevices, Map<String, BluetoothDevice> remoteDevices) {
                    Log.e("leon", "leonOnScanResult docks:" + dockDevices.size() + " remote:" + remoteDevices.size());
                    if (deviceConnector != null) {
                        // Results go straight to the panel; the panel may already be closed, since
                        // this listener outlives it.
                        deviceConnector.updateDevices(dockDevices, remoteDevices);
                    }
                }

                @Override
                public void onStatusChanged(boolean supportsBle, boolean adapterAvailable, boolean enabled) {
                    if (!supportsBle) {
                        Toast.makeText(Main.this, "Device doesn't have BLE support!", Toast.LENGTH_LONG).show();
                    } else if (!adapterAvailable) {
                        Toast.makeText(Main.this, "Device doesn't have Bluetooth support!", Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (!enabled) {
                        promptEnableBluetooth();
                    }
                }
            });
        }
        bleScanner.start();
        if (deviceConnector != null) {
            deviceConnector.startRefreshing();
        }
        uiHandler.removeCallbacks(bleScanStopRunnable);
        uiHandler.postDelayed(bleScanStopRunnable, 3500L);
    }

    /**
     * Also run by bleScanStopRunnable and by the panel's onDismiss. It refreshes the empty view so
     * the panel stops showing a scan in progress.
     */
    private void stopBleScan() {
        if (bleScanner != null) {
            bleScanner.stop();
        }
        if (deviceConnector != null) {
            deviceConnector.updateEmptyView();
        }
    }

    /**
     * The dialog has only an OK button and cannot be cancelled. On OK the adapter is enabled, a
     * toast appears after 1500 ms and the scan is retried after 3500 ms, and that retry again
     * needs the panel to be showing. Nothing is shown while the activity is finishing.
     */
    private void promptEnableBluetooth() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                    if (manager != null) {
                        BluetoothAdapter adapter = manager.getAdapter();
                        adapter.enable();
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Main.this, getString(R.string.bluetoothStart), Toast.LENGTH_LONG).show();
                            }
                        }, 1500);
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startBleScan();
                            }
                        }, 3500);
                    }
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.BlueTooth));
        builder.setMessage(getString(R.string.BlueToothOPEN));
        builder.setPositiveButton(getString(R.string.OK), listener);
        builder.setCancelable(false);
        if (!isFinishing()) {
            builder.show();
        }
    }

    private ImageView photoIcon;
    private ImageView videoModeIcon;
    private ImageView captureIcon;

    /**
     * Needs rightBarWidth from setupContent. All five icons are used without null checks. One
     * listener dispatches on view id, and the capture button's action depends on both the
     * recording state and captureMode.
     */
    private void initRightBar() {

        rightLinearLayout = (LinearLayout) findViewById(R.id.rightLinLay);
        rightLinearLayout.getLayoutParams().width = rightBarWidth;
        faceTrackingIcon = (ImageView) findViewById(R.id.iv_face_tracking);
        faceTrackingIcon.setVisibility(View.VISIBLE);
        photoIcon = (ImageView) findViewById(R.id.iv_photo);
        videoModeIcon = (ImageView) findViewById(R.id.iv_video);
        captureIcon = (ImageView) findViewById(R.id.iv_camera_capture);
        photoThumbIcon = (ImageView) findViewById(R.id.iv_photo_thumb);
        // Starts in photo mode; captureMode is initialised to 1 to match.
        resetCaptureModeIcons();
        loadLatestThumbnail();

        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int viewId = v.getId();
                if (viewId == R.id.iv_face_tracking) {
                    toggleFaceTracking();
                    // Logged after the toggle, so the flag is the icon's new selection.
                    GaTracker.getInstance().logSwitchFaceTracking(currentWand, faceTrackingIcon.isSelected());
                } else if (viewId == R.id.iv_camera_capture) {
                    // While recording, the capture button stops it. Face tracking and its menu are
                    // cleared first, and stopVideoRecording may still ignore the request within 2
                    // s of the start.
                    if (cameraView.recording) {
                        resetFaceTracking();
                        alertBarLayout.removeAllViews();
                        faceTrackingIcon.setSelected(false);
                        stopVideoRecording();
                    } else {
                        if (captureMode == 1) {
                            takePhotoWithCountdown();
                            GaTracker.getInstance().logTakePic(currentWand, cameraView.getCameraId() == 1);
                        } else {
                            startRecording();
                            GaTracker.getInstance().logVideo(currentWand, cameraView.getCameraId() == 1);
                        }
                    }
                } else if (viewId == R.id.iv_photo) {
                    // The photo icon does nothing when photo mode is already on.
                    if(captureMode==1) return;
                    toggleCaptureMode();
                } else {
                    // What is left is the thumbnail and the video icon; both clear face tracking
                    // first. The thumbnail opens the gallery and then returns at the next check
                    // because its id is not iv_video, and the video icon switches mode only from
                    // photo mode.
                    resetFaceTracking();
                    alertBarLayout.removeAllViews();
                    faceTrackingIcon.setSelected(false);
                    if (viewId == R.id.iv_photo_thumb) {
                        openPhotoGallery();
                    }
                    if (viewId != R.id.iv_video || captureMode == 2) return;
                    toggleCaptureMode();
                }
            }
        };

        faceTrackingIcon.setOnClickListener(onClick);
        captureIcon.setOnClickListener(onClick);
        photoThumbIcon.setOnClickListener(onClick);
        photoIcon.setOnClickListener(onClick);
        videoModeIcon.setOnClickListener(onClick);
    }

    //捕捉圖片or影片
    int captureMode = 1; // 1:photo, 2:video

    /**
     * Closes the face mode menu only when the icon is selected and the bar is visible. In every
     * other case, including a selected icon whose bar has timed out, the menu is shown again. The
     * "FaceTracking" tag lets applyRotationToViews know it must rotate the menu icons.
     */
    final void toggleFaceTracking() {
        //show/hide face tracking mode
        if (faceTrackingIcon.isSelected() && alertBarLayout.getVisibility() == View.VISIBLE) {
            faceTrackingIcon.setSelected(false);
            alertBarLayout.removeAllViews();
            alertBarLayout.setVisibility(View.GONE);
            alertBarLayout.setTag(null);
            stopFaceTrackingMode();
        } else {
            showAlertBarBriefly();
            showFaceModeMenu(faceTrackingIcon);
            faceTrackingIcon.setSelected(true);
            alertBarLayout.setTag("FaceTracking");
        }
    }

    private ImageView timerIcon;
    private Runnable timerRunnable;
    private List<Integer> timerSeconds;
    private int timerMode = 0;

    //Timer mode - 自拍倒數拍照
    private void initTimerMode() {
        // Falls back when the stored value is not in the configured list: if the list starts with
        // 0 its second entry is used, otherwise its first. Example: list [0, 3, 5, 10] with a
        // stored 7 gives 3. Called last in initAllViews so that updateTimerIcon reaches the
        // controller and both face views.
        timerMode = PreferenceStore.getTimerSecOrDefault(this, AppConfig.getInstance().getStickTimerSecDef());
        if (!timerSeconds.contains(timerMode)) {
            timerMode = timerSeconds.get(timerSeconds.get(0) == 0 ? 1 : 0);
        }
        updateTimerIcon();
    }

    /**
     * Moves to the next entry of timerSeconds and wraps to the first after the last. Example with
     * [0, 3, 10]: 0 becomes 3, 3 becomes 10 and 10 becomes 0. A value not in the list has index
     * -1, which also leads to the first entry.
     */
    private void cycleTimer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int i = timerSeconds.indexOf(timerMode);
                if (i == timerSeconds.size() - 1) {
                    i = 0;//回到初始時間
                } else {
                    i++;//累計秒數
                }
                timerMode = timerSeconds.get(i);
                updateTimerIcon();
                PreferenceStore.setTimerSec(Main.this, timerMode);
                if (uiHandler != null) {
                    if (timerRunnable != null) {
                        uiHandler.removeCallbacks(timerRunnable);
                        timerRunnable = null;
                    }
                    // Each tap cancels the pending log and schedules a new one 2 s later, so quick
                    // taps log only the value left in place.
                    timerRunnable = new Runnable() {
                        @Override
                        public void run() {
                            GaTracker.getInstance().logStickCountdown(currentWand, timerMode);
                        }
                    };

                    uiHandler.postDelayed(timerRunnable, 2000);
                }
            }
        });
    }

    /**
     * A value of 0 or less shows the off icon; otherwise the drawable is looked up by name with
     * the seconds appended. The same value becomes the controller's delay and both face views'
     * timer.
     */
    private void updateTimerIcon() {
        if (timerMode > 0) {
            timerIcon.setImageResource(ResourceUtils.getDrawableResId(this, "allproj_magicwand_time_" + timerMode));
        } else {
            timerIcon.setImageResource(R.drawable.allproj_magicwand_time_off);
        }

        if (faceTrackingController != null) {
            faceTrackingController.setDelay(timerMode);
        }
        if (stickFaceView != null) {
            stickFaceView.setTimerSec(timerMode);
        }
        if (faceSurfaceView != null) {
            faceSurfaceView.setTimerSec(timerMode);
        }
    }

    /**
     * The bar's maximum is set from the camera straight away and again by refreshZoomBar's
     * polling, since the camera may not have reported it yet; the zoom itself starts at 0.
     */
    private void initZoomBar() {
        zoomSeekBar = (VerticalSeekBar) findViewById(R.id.sb_zoom);
        if (zoomSeekBar != null) {
            zoomSeekBar.setMax(cameraView.getMaxZoom());
        }
        cameraView.setCurrentZoom(0);
        refreshZoomBar();
    }

    /**
     * Called at start and after every camera switch. A camera without zoom hides the bar instead
     * of polling.
     */
    private void refreshZoomBar() {
        if (zoomSeekBar != null) {
            if (cameraView.isZoomSupported()) {
                // 等待相機回報maxZoom，最多重試50次
                uiHandler.postDelayed(new Runnable() {
                    private int retry = 50;

                    @Override
                    public void run() {
                        // Polls for the camera to report its maximum zoom, up to 50 times at 100
                        // ms (about 5 s), by posting itself again. The bar's maximum is set from
                        // whatever value is read at the end.
                        if (cameraView.getMaxZoom() == 0 && retry-- > 0) {
                            uiHandler.postDelayed(this, 100);
                            return;
                        }
                        zoomSeekBar.setMax(cameraView.getMaxZoom());
                        // The listener is detached while the progress is set in code, so this
                        // change does not reach onProgressChanged and the camera parameters.
                        zoomSeekBar.setOnSeekBarChangeListener(null);
                        zoomSeekBar.setProgress(cameraView.getCurrentZoom());
                        zoomSeekBar.setOnSeekBarChangeListener(zoomChangeListener);
                    }
                }, 100);
            } else {
                zoomSeekBar.setVisibility(View.GONE);
            }
        }
    }

    private long zoomBarShownTime;
    private Thread zoomBarThread;

    /**
     * Each call resets the 3 s window, and at most one watcher thread runs at a time. Because the
     * thread sleeps in 1 s steps, the bar hides 3 to 4 s after the last call, and the hide itself
     * is posted to uiHandler so the view changes on the main thread.
     */
    private void showZoomBarBriefly() {
        if (zoomSeekBar != null && cameraView.isZoomSupported()) {
            zoomBarShownTime = System.currentTimeMillis();
            zoomSeekBar.setVisibility(View.VISIBLE);
            if (zoomBarThread == null) {
                zoomBarThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (System.currentTimeMillis() - zoomBarShownTime < 3000) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        zoomBarThread = null;
                        Handler handler = uiHandler;
                        if (!isFinishing() && handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A call that came before zoomBarThread was cleared started no
                                    // thread: keep the bar and start one for its deadline.
                                    if (System.currentTimeMillis() - zoomBarShownTime < 3000) {
                                        if (zoomBarThread == null) {
                                            // showZoomBarBriefly sets the shown time to now, so
                                            // the earlier time is put back to keep the original
                                            // deadline instead of extending it.
                                            long shownTime = zoomBarShownTime;
                                            showZoomBarBriefly();
                                            zoomBarShownTime = shownTime;
                                        }
                                        return;
                                    }
                                    zoomSeekBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                });
                zoomBarThread.start();
            }
        }
    }

    /**
     * Toasts must be shown from the main thread, so calls from other threads are posted to
     * uiHandler. After releaseViews, uiHandler is null and the notice is dropped.
     */
    private void notifyZoomNotSupported() {
        if (DeviceUtils.isMainThread()) {
            showZoomNotSupportedToast();
        } else if (!isFinishing()) {
            Handler handler = uiHandler;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showZoomNotSupportedToast();
                    }
                });
            }
        }
    }

    private void showZoomNotSupportedToast() {
        if (zoomToast != null) {
            zoomToast.cancel();
        }
        zoomToast = Toast.makeText(this, R.string.gw_zoom_not_support, Toast.LENGTH_SHORT);
        zoomToast.show();
    }

    /**
     * Same thread handling as notifyZoomNotSupported, and nothing happens when the layout has no
     * zoom bar.
     */
    private void syncZoomBarOnMainThread() {
        if (zoomSeekBar != null) {
            if (DeviceUtils.isMainThread()) {
                syncZoomBar();
            } else if (!isFinishing()) {
                Handler handler = uiHandler;
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            syncZoomBar();
                        }
                    });
                }
            }
        }
    }

    /**
     * Updates the maximum only when the camera reports a different one, sets the progress without
     * triggering the listener, and then shows the bar for its usual 3 s.
     */
    private void syncZoomBar() {
        if (zoomSeekBar != null) {
            if (cameraView.getMaxZoom() != zoomSeekBar.getMax()) {
                zoomSeekBar.setMax(cameraView.getMaxZoom());
            }

            zoomSeekBar.setOnSeekBarChangeListener(null);
            zoomSeekBar.setProgress(cameraView.getCurrentZoom());
            zoomSeekBar.setOnSeekBarChangeListener(zoomChangeListener);
            showZoomBarBriefly();
        }
    }

    /**
     * Applies zoom changes from the bar straight to the Camera parameters. A progress equal to the
     * current zoom is skipped, so a value that is already in place does not call setParameters
     * again.
     */
    private SeekBar.OnSeekBarChangeListener zoomChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (cameraView.isZoomSupported()) {
                showZoomBarBriefly();
                if (progress != cameraView.getCurrentZoom()) {
                    cameraView.setCurrentZoom(progress);
                    Camera.Parameters cp = cameraView.camera.getParameters();
                    cp.setZoom(progress);
                    cameraView.camera.setParameters(cp);
                }
            }
        }
    };

    private ImageView switchCameraIcon;
    private ImageView flashLightIcon;
    private ImageView btIcon;


    /**
     * Start of the 5 s window during which showAlertBarBriefly keeps the face mode bar visible.
     */
    private long faceTrackingShownTime;
    private Thread faceTrackingThread;

    /**
     * The width comes from heightPixels: half the gap between a 16:9 and a 4:3 (1.33) width at
     * that height, plus 1 dp. Example: height 1080 and density 3 give (1920 - 1436) / 2 + 3 = 245
     * px.
     */
    private void initAlertBarLayout() {
        alertBarLayout = (LinearLayout) findViewById(R.id.alertBarLinLay);
        ViewGroup.LayoutParams params = alertBarLayout.getLayoutParams();
        int screenWidth = displayMetrics.heightPixels;
        int topBarWidth = (int) (screenWidth * 1.33f);
        int horizontalMargin = (int) (1 * displayMetrics.density);
        int alertWidth = (screenWidth * 16 / 9 - topBarWidth) / 2 + horizontalMargin;
        params.width = alertWidth;
    }

    /**
     * Works like showZoomBarBriefly with a 5 s window, but the watcher also stops early once the
     * bar is hidden. When it times out, the bar is hidden and the face tracking icon loses its
     * selection unless a face mode is active.
     */
    private void showAlertBarBriefly() {
        if (alertBarLayout != null) {
            faceTrackingShownTime = System.currentTimeMillis();
            alertBarLayout.setVisibility(View.VISIBLE);
            if (faceTrackingThread == null) {
                faceTrackingThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (System.currentTimeMillis() - faceTrackingShownTime < 5000 && alertBarLayout != null && alertBarLayout.getVisibility() == View.VISIBLE) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        faceTrackingThread = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFinishing()) {
                                        if (alertBarLayout.getVisibility() == View.VISIBLE && System.currentTimeMillis() - faceTrackingShownTime < 5000) {
                                            if (faceTrackingThread == null) {
                                                // The shown time is put back after the restart so
                                                // the deadline stays 5 s after the original show.
                                                long shownTime = faceTrackingShownTime;
                                                showAlertBarBriefly();
                                                faceTrackingShownTime = shownTime;
                                            }
                                            return;
                                        }
                                        alertBarLayout.setVisibility(View.GONE);
                                        //沒有模式開啟時取消選取臉部追蹤圖示
                                        if (!faceTrackingController.isAnyFaceActive()) {
                                            faceTrackingIcon.setSelected(false);
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
                faceTrackingThread.start();
            }
        }
    }

    /**
     * Adds the face capture overlay above the content and then wires the two face views and the
     * controller in that order, because the GestureStateMachine constructor takes both views.
     * faceAreaRunnable runs 1500 ms later to resume tracking when a dock is already connected.
     */
    private void initFaceAreaView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.allproj_magicwand_facearea, null);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        lp.gravity = Gravity.CENTER;
        addContentView(v, lp);

        captureText = (TextView) v.findViewById(R.id.tv_facecapture);
        PrefUtils.applyTextStyle(captureText);
        captureImage = (ImageView) v.findViewById(R.id.iv_facecapture);
        // 邊界為螢幕長邊的0.08
        int max = displayMetrics.widthPixels > displayMetrics.heightPixels
                ? displayMetrics.widthPixels : displayMetrics.heightPixels;
        // Example: a long side of 1920 px gives a padding of 153 px on every edge.
        int bounds = (int) ((float) max * 0.08f);
        captureImage.setPadding(bounds, bounds, bounds, bounds);

        initFaceStickView();
        initSurfaceStickView();
        initFaceTrackingController();

        uiHandler.postDelayed(faceAreaRunnable, 1500);
    }

    /**
     * Wires the hardware face view to the camera, the dock manager and the capture text. The
     * capture image is left out when AppConfig hides it, and the frame layout depends on the
     * beauty setting. Every hardware face callback passes the current active-mode flag.
     */
    private void initFaceStickView() {
        stickFaceView = (StickFaceView) findViewById(R.id.stickFaceView);
        stickFaceView.setAcoustoOptical(acoustoOptical);
        stickFaceView.setCameraView(cameraView);
        stickFaceView.setBLEDevice(wandManager);
        stickFaceView.setCaptureTxt(captureText);
        if (AppConfig.getInstance().isHideCaptureImage()) {
            stickFaceView.setCaptureImg(null);
        } else {
            stickFaceView.setCaptureImg(captureImage);
        }
        stickFaceView.setOnFaceTrackingListener(new FaceTrackingListener() {
            @Override
            public void onTakePicAutoSingle() {
                GaTracker.getInstance().logTakePicAutoSingle(currentWand);
            }

            @Override
            public void onTakePicAutoDouble() {
                GaTracker.getInstance().logTakePicAutoDouble(currentWand);
            }

            @Override
            public void onTakePicAutoMulti() {
                GaTracker.getInstance().logTakePicAutoMulti(currentWand);
            }
        });
        if (Settings.isGraphLateBeauty()) {
            stickFaceView.setFaceFrameView(LayoutInflater.from(this).inflate(R.layout.gw_facetracking_frame_beauty, null));
        } else {
            stickFaceView.setFaceFrameView(LayoutInflater.from(this).inflate(R.layout.gw_facetracking_frame, null));
        }
        // switchToSurfaceFaceDetection clears this listener, and switchToHardwareFaceDetection
        // installs an identical one again.
        cameraView.setFaceDetectionAction(new CameraView.FaceDetectionListener() {
            @Override
            public void onFacesDetected(Camera.Face[] faces, Camera camera) {
                if (stickFaceView != null) {
                    stickFaceView.onFacesDetected(faces, camera, isFaceTrackingActive());
                }
            }
        });
    }

    private void initSurfaceStickView() {
        faceSurfaceView = (StickFaceSurfaceView) findViewById(R.id.sfv_stickFace);
        // Kept above other windows with a translucent format so that the drawn face frames appear
        // over the camera preview.
        faceSurfaceView.setZOrderOnTop(true);
        faceSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        faceSurfaceView.setCameraView(cameraView);
        faceSurfaceView.setBLEDevice(wandManager);
        faceSurfaceView.setCaptureTxt(captureText);
        if (AppConfig.getInstance().isHideCaptureImage()) {
            faceSurfaceView.setCaptureImg(null);
        } else {
            faceSurfaceView.setCaptureImg(captureImage);
        }
        faceSurfaceView.setAcoustoOptical(acoustoOptical);

        faceSurfaceView.setOnFaceTrackingListener(new FaceTrackingListener() {
            @Override
            public void onTakePicAutoSingle() {
                GaTracker.getInstance().logTakePicAutoSingle(currentWand);
            }

            @Override
            public void onTakePicAutoDouble() {
                GaTracker.getInstance().logTakePicAutoDouble(currentWand);
            }

            @Override
            public void onTakePicAutoMulti() {
                GaTracker.getInstance().logTakePicAutoMulti(currentWand);
            }
        });

        if (Settings.isGraphLateBeauty()) {
            faceSurfaceView.setFaceFrameView(LayoutInflater.from(this).inflate(R.layout.gw_swfacetracking_frame_beauty, null));
        } else {
            // The frame layout is looked up by name; if no id is found, no frame view is set on
            // the software view.
            int layoutId = WFApp.getInstance().getLayoutId("gw_swfacetracking_frame");
            if (layoutId > 0) {
                faceSurfaceView.setFaceFrameView(LayoutInflater.from(this).inflate(layoutId, null));
            }
        }

        cameraView.setSWFaceDetection(new CameraView.SwFaceListener() {
            @Override
            public void onSwFaceSizeChanged(int width, int height) {
                if (faceSurfaceView != null) {
                    faceSurfaceView.onSurfaceSizeChanged(width, height);
                }
            }

            @Override
            public void onSwFacesDetected(RectPair[] srcRectPairArray, Camera camera) {
                // Only the first rect of each pair reaches the view, together with whether the
                // front camera is active and whether a face mode is running.
                boolean front = cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT;
                Rect[] destRectArray = new Rect[srcRectPairArray.length];
                for (int i = 0; i < srcRectPairArray.length; i++) {
                    destRectArray[i] = srcRectPairArray[i].first;
                }
                if (faceSurfaceView != null) {
                    faceSurfaceView.updateFaces(destRectArray, front, isFaceTrackingActive());
                }
            }
        });

        cameraView.setSWFaceSurfaceSize(new CameraView.SwSurfaceSizeListener() {
            @Override
            public void onSurfaceSizeChanged(final int previewWidth, final int previewHeight) {
                // Resizes both the surface view and the camera view to the preview size and
                // centres them with negative offsets. Example: a 2160x1080 preview on a 1920x1080
                // display gives a left offset of -120 and a top offset of 0. Layout changes are
                // posted with runOnUiThread so they run on the main thread.
                final int width = previewWidth;
                final int height = previewHeight;

                runOnUiThread(new Runnable() {
                    public void run() {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) faceSurfaceView.getLayoutParams();
                        params.width = width;
                        params.height = height;
                        params.leftMargin = -(width - displayMetrics.widthPixels) / 2;
                        params.topMargin = -(height - displayMetrics.heightPixels) / 2;
                        faceSurfaceView.setLayoutParams(params);

                        AbsoluteLayout.LayoutParams cp = (AbsoluteLayout.LayoutParams) cameraView.getLayoutParams();
                        cp.width = width;
                        cp.height = height;
                        cp.x = -(width - displayMetrics.widthPixels) / 2;
                        cp.y = -(height - displayMetrics.heightPixels) / 2;
                        cameraView.setLayoutParams(cp);
                    }
                });
            }
        });
    }

    private StickFaceSurfaceView faceSurfaceView;

    private void resetCaptureModeIcons() {
        photoIcon.setSelected(true);
        videoModeIcon.setSelected(false);
        captureIcon.setImageResource(R.drawable.allproj_magicwand_take);
    }

    private TextView remoteCaptureText;


    /**
     * Held back by runWhenRotationReady until the orientation suits the dock. Controls are hidden
     * at once, recording and its timer start 500 ms later, and video face tracking starts after
     * 1000 ms. recordStartTime is only set at the 500 ms step.
     */
    final void startRecording() {
        runWhenRotationReady(new Runnable() {
            @Override
            public void run() {
                // Change UI
                captureIcon.setImageResource(R.drawable.allproj_magicwand_record_stop);
                // Try to hide all
                hideIfNotWeighted(photoIcon);
                hideIfNotWeighted(videoModeIcon);
                hideIfNotWeighted(photoThumbIcon);
                hideIfNotWeighted(leftLinearLayout);


                hideIfNotWeighted(btIcon);
                hideIfNotWeighted(volumeIcon);
                hideIfNotWeighted(timerIcon);
                hideIfNotWeighted(switchCameraIcon);
                hideIfNotWeighted(settingButton);
                hideIfNotWeighted(floatButton);
                hideIfNotWeighted(floatContainer);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        prepareVideoUi();
                        cameraView.startRecordWithProfile(1);
                        recordStartTime = System.currentTimeMillis();
                        recordFrontCamera = isFrontCamera();
                        // Any timer left from a previous recording is removed so only one loop
                        // ticks, and the first tick comes 1 s after the start.
                        mainHandler.removeCallbacks(videoTimerRunnable);
                        mainHandler.postDelayed(videoTimerRunnable, 1000);
                    }
                }, 500);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startFaceTrackingVideo();
                    }
                }, 1000);
            }
        });
    }

    // 有權重的View只隱藏內容，保留其佔位
    private void hideIfNotWeighted(View view) {
        // Views with a LinearLayout weight above 0 become INVISIBLE so that their siblings keep
        // their positions; all others, including views without LinearLayout params, become GONE.
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            view.setVisibility(params instanceof LinearLayout.LayoutParams
                    && ((LinearLayout.LayoutParams) params).weight > 0.0f ? View.INVISIBLE : View.GONE);
        }
    }

    /**
     * The clock text restarts at 00:00:00, and the face mode bar is closed while recording.
     */
    private void prepareVideoUi() {
        videoLay.setVisibility(View.VISIBLE);
        videoLay.setOrientation(displayRotation);
        videoText.setText("00:00:00");
        alertBarLayout.setVisibility(View.GONE);
    }

    private void initVideoLayout() {
        videoLay = (RotateLayout) findViewById(R.id.videoLay);
        videoIcon = (ImageView) findViewById(R.id.iv_videoIcon);
        videoText = (TextView) findViewById(R.id.tv_videoTxt);
        videoFaceSingle = (ImageView) findViewById(R.id.iv_video_face_single);
        videoFaceSingle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVideoFaceSingle();
                GaTracker.getInstance().logSwitchVideoFaceTracking(currentWand, v.isSelected());
            }
        });
    }

    /**
     * The selection state of the icon decides the direction, and both paths update that state
     * themselves.
     */
    private void toggleVideoFaceSingle() {
        if (videoFaceSingle != null) {
            if (videoFaceSingle.isSelected()) {
                stopFaceTrackingVideo();
            } else {
                startFaceTrackingVideo();
            }
        }
    }

    /**
     * Called by itself 1 s after recording starts, so recordings begin with video face tracking
     * on.
     */
    final void startFaceTrackingVideo() {
        faceTrackingController.enterSpecialMode();
        videoFaceSingle.setSelected(true);
    }

    /**
     * Clears face state and the controller's stack, deselects the icon and asks the dock manager
     * to refresh the dock. It also runs when recording stops through finishVideoUi.
     */
    final void stopFaceTrackingVideo() {
        resetFaceTracking();
        faceTrackingController.clearFaceState();
        faceTrackingController.clearStack();
        videoFaceSingle.setSelected(false);
        wandManager.refreshDock();
    }

    Long recordStartTime;
    private boolean recordFrontCamera;

    final void stopVideoRecording() {
        // Stop requests within 2000 ms of recordStartTime are ignored while the activity is in
        // the foreground, and the UI stays in recording state. recordStartTime is only set 500 ms
        // after startRecording.
        if (!isForeground() || System.currentTimeMillis() - recordStartTime > 2000) {
            // A live session is stopped through stopLiveMode instead of stopRecording; in both
            // cases onVideoSaved later receives the file.
            if (cameraView.isLiveSessionActive()) {
                cameraView.stopLiveMode();
            } else {
                cameraView.stopRecording();
            }
            finishVideoUi();

            // Restores the controls that startRecording hid; the flash icon was never hidden, so
            // it is left as it is.
            photoIcon.setVisibility(View.VISIBLE);
            videoModeIcon.setVisibility(View.VISIBLE);
            photoThumbIcon.setVisibility(View.VISIBLE);
            leftLinearLayout.setVisibility(View.VISIBLE);

            btIcon.setVisibility(View.VISIBLE);
            if (volumeIcon != null) {
                volumeIcon.setVisibility(View.VISIBLE);
            }
            timerIcon.setVisibility(View.VISIBLE);
            switchCameraIcon.setVisibility(View.VISIBLE);
            if (settingButton != null) {
                settingButton.setVisibility(View.VISIBLE);
            }
            if (floatButton != null) {
                floatButton.setVisibility(View.VISIBLE);
            }
            // Puts back the capture button image and icon selection for the current mode.
            updateCaptureModeUi();
        }
    }

    private void finishVideoUi() {
        mainHandler.removeCallbacks(videoTimerRunnable);
        videoLay.setVisibility(View.GONE);
        stopFaceTrackingVideo();
    }

    /**
     * Started 1 s after recording begins and posted again every second on mainHandler until
     * finishVideoUi removes it. Each tick also toggles the record icon, so it blinks at 1 s
     * intervals.
     */
    private Runnable videoTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // Elapsed milliseconds are formatted as a clock time in UTC, so the default time zone
            // does not shift it. Example: 65000 ms shows 00:01:05. Durations of 24 h or more wrap.
            Long now = System.currentTimeMillis() - recordStartTime;
            // Stored for onVideoSaved, which passes it to saveVideoFile and logs it in whole
            // seconds.
            videoElapsedMillis = now;
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String formatTime = formatter.format(new Date(now));
            // Update TextView
            videoText.setText(formatTime);
            if (videoIcon.getVisibility() == View.VISIBLE) {
                videoIcon.setVisibility(View.INVISIBLE);
            } else {
                videoIcon.setVisibility(View.VISIBLE);
            }
            mainHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Switches between 1 (photo) and 2 (video); other values become 1.
     */
    private void toggleCaptureMode() {
        if (captureMode == 1) {
            captureMode = 2;
        } else {
            captureMode = 1;
        }
        updateCaptureModeUi();
    }

    /**
     * Video mode hides the face tracking icon and its bar; going back to photo mode shows the icon
     * but does not reopen the bar.
     */
    private void updateCaptureModeUi() {
        if (captureMode == 1) {
            captureIcon.setImageResource(R.drawable.allproj_magicwand_take);
            faceTrackingIcon.setVisibility(View.VISIBLE);
            photoThumbIcon.setVisibility(View.VISIBLE);
            photoIcon.setSelected(true);
            videoModeIcon.setSelected(false);
        } else {
            captureIcon.setImageResource(R.drawable.allproj_magicwand_record);
            faceTrackingIcon.setVisibility(View.GONE);
            photoIcon.setSelected(false);
            videoModeIcon.setSelected(true);
            alertBarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A swipe up picks photo mode and a swipe down picks video mode, both ignored while recording.
     * A long press opens the face-frame overlay when AppConfig allows custom face tracking.
     */
    private void initGestureDetector() {
        //滑動=>轉換模式(拍照or錄影)
        FlingGestureListener gestureListener = new FlingGestureListener();
        gestureListener.setCallback(new FlingGestureListener.GestureCallback() {
            @Override
            public void onSwipeUp() {
                if (cameraView.recording) return;
                if (captureMode != 1) {
                    toggleCaptureMode();
                }
            }

            @Override
            public void onSwipeDown() {
                if (cameraView.recording) return;
                if (captureMode != 2) {
                    toggleCaptureMode();
                }
            }

            @Override
            public void onLongPressed(MotionEvent e) {
                if (AppConfig.getInstance().isStickFaceTrackingCustom() && !cameraView.recording) {
                    hideControlsForRotation();
                }
            }

            @Override
            public boolean onTouchDown(MotionEvent e) {
                return false;
            }
        });
        GestureDetector gestureDetector = new GestureDetector(gestureListener);
        GestureTouchListener onTouchListener = new GestureTouchListener(gestureDetector);
        cameraView.setOnTouchListener(onTouchListener);
    }

    /**
     * The overlay is optional. On confirm both face views recompute their target frame and redraw
     * before the controls come back; cancel only brings the controls back.
     */
    private void initFaceTrackingLayout() {
        RotateLayout view = (RotateLayout) findViewById(R.id.faceTrackingCustomLay);
        if (view != null) {
            faceTrackingCustomLayout = new RotateOverlayController(view, true);
            faceTrackingCustomLayout.setListener(new RotateOverlayController.ControlListener() {
                @Override
                public void onConfirm() {
                    if (stickFaceView != null) {
                        stickFaceView.updateTargetRect();
                        stickFaceView.postInvalidate();
                    }
                    if (faceSurfaceView != null) {
                        faceSurfaceView.updateFrameRect();
                        faceSurfaceView.postInvalidate();
                    }
                    showControlsAfterRotation();
                }

                @Override
                public void onCancel() {
                    showControlsAfterRotation();
                }
            });
        }
    }

    /**
     * Stops any face mode, turns the overlay to the current display rotation and disables the
     * controls instead of hiding them. volumeIcon and floatButton are not part of this list.
     */
    private void hideControlsForRotation() {
        if (faceTrackingCustomLayout != null) {

            if (isFaceTrackingActive()) {
                resetFaceTrackingUi();
            }

            faceTrackingCustomLayout.setOrientation(displayRotation);
            faceTrackingCustomLayout.show();

            setViewEnabled(switchCameraIcon, false);
            setViewEnabled(flashLightIcon, false);
            setViewEnabled(timerIcon, false);
            setViewEnabled(btIcon, false);
            setViewEnabled(faceTrackingIcon, false);
            setViewEnabled(captureIcon, false);
            setViewEnabled(photoIcon, false);
            setViewEnabled(videoModeIcon, false);
            setViewEnabled(settingButton, false);
            setViewEnabled(photoThumbIcon, false);
        }
    }

    /**
     * Also called from onPause, so an overlay open at pause is closed without onConfirm's frame
     * update.
     */
    final void showControlsAfterRotation() {
        if (faceTrackingCustomLayout != null) {
            faceTrackingCustomLayout.hide();
        }
        setViewEnabled(switchCameraIcon, true);
        setViewEnabled(flashLightIcon, true);
        setViewEnabled(timerIcon, true);
        setViewEnabled(btIcon, true);
        setViewEnabled(faceTrackingIcon, true);
        setViewEnabled(captureIcon, true);
        setViewEnabled(photoIcon, true);
        setViewEnabled(videoModeIcon, true);
        setViewEnabled(settingButton, true);
        setViewEnabled(photoThumbIcon, true);
    }

    //toggle camera rotation
    private int deviceOrientation = 0;
    private OrientationEventListener orientationListener = null;

    /**
     * Changes the stored orientation only when the raw angle is more than 60 degrees from it,
     * measured the short way round, and then rounds it to the nearest 90. Example from 0: a
     * reading of 50 is ignored, 350 is only 10 away, and 70 gives 90; from 0, 290 is 70 away and
     * rounds to 270.
     */
    private void updateOrientation(int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }

        int diff = Math.abs(orientation - deviceOrientation);
        int deltaAngle = diff > 180 ? 360 - diff : diff;
        if (deltaAngle > 60) {
            int roundedOrientation = (((orientation + 45) / 90) * 90) % 360;
            if (roundedOrientation != deviceOrientation) {
                deviceOrientation = roundedOrientation;
                updateUiRotation();
            }
        }
    }

    /**
     * uiRotation is the reverse of displayRotation and goes to View.setRotation, so icons stay
     * upright; dialogs and RotateLayouts take displayRotation.
     */
    private int uiRotation = 0;
    private int displayRotation = 0;

    /**
     * Inflates the four mode icons only when the bar is empty or lacks iv_single, so later calls
     * reuse them. The height is (height / 5 - 10 dp) * 4; for example 1080 px at density 3 gives
     * (216 - 30) * 4 = 744. Taps clear every selection, and the chosen icon is selected again by
     * onModeChanged.
     */
    private void showFaceModeMenu(View view) {
        if (alertBarLayout.getChildCount() == 0 || alertBarLayout.findViewById(R.id.iv_single) == null) {

            LayoutInflater inflater = LayoutInflater.from(this);
            View childView = inflater.inflate(R.layout.allproj_magicwand_smartpic, null);

            int realLayoutHeight = (int) ((displayMetrics.heightPixels / 5 - displayMetrics.density * 10.0f) * 4.0f);
            alertBarLayout.addView(childView, ViewGroup.LayoutParams.WRAP_CONTENT, realLayoutHeight);

            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearFaceModeSelection();
                    final int faceMode = v.getId();
                    runWhenRotationReady(new Runnable() {
                        @Override
                        public void run() {
                            if (faceTrackingController == null) return;
                            if (faceMode == R.id.iv_single) {//個人
                                faceTrackingController.onFace1Tap();
                                GaTracker.getInstance().logFaceTrackingSingle(currentWand);
                            } else if (faceMode == R.id.iv_double) {//雙人
                                faceTrackingController.onFace2Tap();
                                GaTracker.getInstance().logFaceTrackingDouble(currentWand);
                            } else if (faceMode == R.id.iv_multi) {//多人
                                faceTrackingController.onFace3Tap();
                                GaTracker.getInstance().logFaceTrackingMulti(currentWand);
                            } else if (faceMode == R.id.iv_movenotake) {//追蹤
                                faceTrackingController.onFace4Tap();
                                GaTracker.getInstance().logFaceTrackingMove(currentWand);
                            }
                        }
                    });
                }
            };

            findViewById(R.id.iv_single).setOnClickListener(onClick);
            findViewById(R.id.iv_double).setOnClickListener(onClick);
            findViewById(R.id.iv_multi).setOnClickListener(onClick);
            findViewById(R.id.iv_movenotake).setOnClickListener(onClick);

            // Rotated when created; later turns reach these icons through applyRotationToViews
            // only while the bar is visible and tagged.
            findViewById(R.id.iv_single).setRotation(uiRotation);
            findViewById(R.id.iv_double).setRotation(uiRotation);
            findViewById(R.id.iv_multi).setRotation(uiRotation);
            findViewById(R.id.iv_movenotake).setRotation(uiRotation);
        }
    }

    private void setViewEnabled(View v, boolean enabled) {
        if (v != null) {
            v.setEnabled(enabled);
        }
    }


    /**
     * Steps the camera zoom and then syncs the bar through syncZoomBarOnMainThread, which handles
     * callers off the main thread. The flag is passed through unchanged.
     */
    void zoomOutStep(boolean up) {
        if (cameraView.isZoomSupported()) {
            Log.i("leon", "zoomOut:" + up);
            cameraView.zoomOut(up);
            syncZoomBarOnMainThread();
        } else {
            notifyZoomNotSupported();
        }
    }

    /**
     * Mirror of zoomOutStep for the other direction, with the same thread handling and the same
     * notice when zoom is not supported.
     */
    void zoomInStep(boolean down) {
        if (cameraView.isZoomSupported()) {
            Log.i("leon", "zoomIn:" + down);
            cameraView.zoomIn(down);
            syncZoomBarOnMainThread();
        } else {
            notifyZoomNotSupported();
        }
    }

    /**
     * Pushes the new angles to every rotating view and dialog. It also retries a deferred
     * runWhenRotationReady action: if the new uiRotation now passes computeRotationForUi, the
     * action is posted and the tip dialog dismissed; if it still fails, the exception is caught
     * and the action stays pending.
     */
    private void applyRotationToViews() {
        if (remoteCaptureText != null) {
            remoteCaptureText.setRotation(uiRotation);
        }

        if (settingDialog != null) {
            settingDialog.setOrientation(displayRotation);
        }
        if (connectDialog != null) {
            connectDialog.setOrientation(displayRotation);
        }

        if (stickFaceView != null) {
            stickFaceView.setCurrentRotation(uiRotation);
        }
        if (faceSurfaceView != null) {
            faceSurfaceView.setCurrentRotation(uiRotation);
        }

        if (faceTrackingCustomLayout != null) {
            faceTrackingCustomLayout.setOrientation(displayRotation);
        }
        rotateViewById(R.id.iv_bt);
        rotateViewById(R.id.iv_volume);
        rotateViewById(R.id.iv_timer);
        rotateViewById(R.id.iv_switch_camera);
        rotateViewById(R.id.iv_flashLight);

        rotateViewById(R.id.iv_face_tracking);
        rotateViewById(R.id.iv_photo);
        rotateViewById(R.id.iv_camera_capture);
        rotateViewById(R.id.iv_video);
        rotateViewById(R.id.iv_photo_thumb);

        if (videoLay != null) {
            videoLay.setOrientation(displayRotation);
        }

        if (faceRotateDialog != null) {
            faceRotateDialog.setOrientation(displayRotation);
        }

        if (alertBarLayout.getTag() != null && alertBarLayout.getTag().equals("FaceTracking") && alertBarLayout.getVisibility() == View.VISIBLE) {
            rotateViewById(R.id.iv_single);
            rotateViewById(R.id.iv_double);
            rotateViewById(R.id.iv_multi);
            rotateViewById(R.id.iv_movenotake);
        }

        if (!rotateDialogPending) {
            if (pendingRotateAction != null) {
                try {
                    applyStartRotation(computeRotationForUi(uiRotation));
                    uiHandler.post(pendingRotateAction);
                    pendingRotateAction = null;

                    if (rotateDialog != null) {
                        rotateDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (deviceConnector != null) {
            deviceConnector.rotateIndicator(uiRotation);
        }
        if (rotateFeature != null) {
            rotateFeature.rotate(uiRotation);
        }
    }

    /**
     * With a connected dock, 0 and 180 send 1 through sendOp19 and 90 and 270 send 0. Other angles
     * and a missing or disconnected dock send nothing.
     */
    private void applyRotationToCamera(int uiRotation) {
        if (currentWand != null && currentWand.connected) {
            if (uiRotation == 0 || uiRotation == 180) {
                currentWand.sendOp19(1);
            } else if (uiRotation == 90 || uiRotation == 270) {
                currentWand.sendOp19(0);
            }
        }
    }

    private void rotateViewById(int resId) {
        View v = findViewById(resId);
        if (v != null) {
            v.setRotation(uiRotation);
        }
    }

    /**
     * toggleFlashLight cycles through the three modes in the order auto, on, off, and the same
     * values go to cameraView.setFlashLightMode.
     */
    private static final int MODE_FLASH_AUTO = 1;
    private static final int MODE_FLASH_ON = 2;
    private static final int MODE_FLASH_OFF = 3;
    private int flashMode = MODE_FLASH_AUTO;

    /**
     * The analytics log is debounced like the timer: each tap cancels the pending log, and only
     * the mode still set 2 s after the last tap is logged.
     */
    private void toggleFlashLight() {
        if (flashMode == MODE_FLASH_AUTO) {//自動 => 開啟
            flashMode = MODE_FLASH_ON;
        } else if (flashMode == MODE_FLASH_ON) {//開啟=>關閉
            flashMode = MODE_FLASH_OFF;
        } else if (flashMode == MODE_FLASH_OFF) {//關閉=>自動
            flashMode = MODE_FLASH_AUTO;
        }
        updateFlashIcon();
        cameraView.setFlashLightMode(flashMode);
        if (uiHandler != null) {
            if (flashRunnable != null) {
                uiHandler.removeCallbacks(flashRunnable);
                flashRunnable = null;
            }
            flashRunnable = new Runnable() {
                @Override
                public void run() {
                    GaTracker.getInstance().logFlashMode(currentWand, flashMode);
                }
            };
            uiHandler.postDelayed(flashRunnable, 2000);
        }
    }

    private Runnable flashRunnable;

    private void openPhotoGallery() {
        GaTracker.getInstance().logAlbum(currentWand);
        startActivity(IntentFactory.createPhotoIntent(this));
    }

    /**
     * Any value other than the three modes leaves the icon as it was.
     */
    private void updateFlashIcon() {
        if (flashMode == MODE_FLASH_AUTO) {
            flashLightIcon.setImageResource(R.drawable.allproj_magicwand_flash_auto);
        } else if (flashMode == MODE_FLASH_ON) {
            flashLightIcon.setImageResource(R.drawable.allproj_magicwand_flash_on);
        } else if (flashMode == MODE_FLASH_OFF) {
            flashLightIcon.setImageResource(R.drawable.allproj_magicwand_flash_off);
        }
    }

    /**
     * Only files whose names contain the prefix saveVideoFile writes are considered. The most
     * recently modified entry of each listing is taken, and the newer of photo and video wins,
     * with ties going to the photo. Falls back to the gallery drawable when nothing decodes.
     */
    private void loadLatestThumbnail() {
        // Missing folders, or a listFiles that returns null, count as no files, and the fallback
        // drawable is used.
        if (photoThumbIcon != null) {
            File picdir = new File(FileStorage.getCameraDir());
            File videodir = new File(FileStorage.getVideoDirForBrand());
            FilenameFilter nf = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.contains("fiebot_");
                }
            };

            File latestPic = null;
            if (picdir.exists()) {
                File[] picarr = picdir.listFiles(nf);
                if (picarr != null) {
                    for (File f : picarr) {
                        if (latestPic == null || f.lastModified() > latestPic.lastModified()) latestPic = f;
                    }
                }
            }

            File latestVideo = null;
            if (videodir.exists()) {
                File[] videoarr = videodir.listFiles(nf);
                if (videoarr != null) {
                    for (File f : videoarr) {
                        if (latestVideo == null || f.lastModified() > latestVideo.lastModified()) latestVideo = f;
                    }
                }
            }

            File latestFile = null;
            if (latestPic != null && latestVideo != null) {
                latestFile = latestPic.lastModified() >= latestVideo.lastModified() ? latestPic : latestVideo;
            } else {
                latestFile = latestPic != null ? latestPic : latestVideo != null ? latestVideo : null;
            }

            // Thumbnail
            Bitmap bm = null;
            if (latestFile != null && latestFile.isFile()) {
                // Decoded to fit a square the size of the right bar width.
                int limit = rightBarWidth;
                bm = imageLoader.loadBitmapWithOptions(latestFile, new com.nostra13.universalimageloader.core.assist.ImageSize(limit, limit));
            }

            if (bm == null) {
                photoThumbIcon.setImageResource(R.drawable.allproj_media_gallery);
            } else {
                photoThumbIcon.setImageBitmap(bm);
            }
        }
    }

    private void loadFlashMode() {
        flashMode = PrefUtils.getFlashMode(this);
        updateFlashIcon();
    }

    /**
     * Both bars get the same width, set in setupContent. Example: heightPixels 1080 gives (1920 -
     * 1436) / 2 = 242 px each.
     */
    private int leftBarWidth = 0;
    private int rightBarWidth = 0;

    /**
     * Hands the countdown to the controller. The start shows timerMode, not the argument; each
     * tick runs on the UI thread, fades the text and notifies the focus controller, and shows the
     * number only while it is above 0; the end plays the flash fade and hides the text.
     */
    private void startCountdownCapture(int countdown) {
        faceTrackingController.startDelayedAction(countdown, new GestureStateMachine.CountdownCallback() {
            @Override
            public void onCountdownStart() {
                remoteCaptureText.setText(String.valueOf(timerMode));
                remoteCaptureText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCountdownTick(final int remaining) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCountdownText(remoteCaptureText, remaining);
                        if (remaining > 0) {
                            remoteCaptureText.setText(String.valueOf(remaining));
                        }
                    }
                });
            }

            @Override
            public void onCountdownEnd() {
                logMessage("拍照");
                playFadeAnimation();
                remoteCaptureText.setText("");
                remoteCaptureText.setVisibility(View.GONE);
            }
        });
    }

    private void showCountdownText(TextView v, int timerSec) {
        AnimationHelper.playFadeScale(v);
        if (acoustoOptical != null) {
            acoustoOptical.startNotify(timerSec);
        }
    }

    /**
     * With the timer off the fade plays straight away. The argument is always 1, and the timer
     * delay itself reaches the controller through setDelay in updateTimerIcon.
     */
    final void takePhotoWithCountdown() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (timerMode == 0) {
                    playFadeAnimation();
                }
                startCountdownCapture(1);
            }
        });
    }

    final void showCaptureFade() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playFadeAnimation();
                // Plays the capture fade and asks the camera view for a single preview frame.
                cameraView.requestOneShotPreview();
            }
        });
    }

    private void playFadeAnimation() {
        ImageView fadeView = (ImageView) findViewById(R.id.fadeView);
        AnimationHelper.fadeOutAndHide(this, fadeView);
    }

    /**
     * Moves the recording into the brand video folder under the fiebot_ prefix, the current
     * milliseconds and the original extension, with mp4 when the path has no dot;
     * loadLatestThumbnail looks for that prefix. Example: rec.3gp becomes fiebot_<ms>.3gp. If the
     * rename fails, nothing else happens and the file stays where it was.
     */
    private void saveVideoFile(String videoPath, String thumbPath, long timestamp) {
        File file = new File(videoPath);
        if (file.isFile()) {
            String ext = "mp4";
            if (videoPath.lastIndexOf(".") > -1) {
                ext = videoPath.substring(videoPath.lastIndexOf(".") + 1);
            }
            String outputPath = FileStorage.getVideoDirForBrand() + File.separator + "fiebot_" + System.currentTimeMillis() + "." + ext;
            File outputFile = new File(outputPath);
            boolean ok = file.renameTo(outputFile);
            if (ok) {
                if (photoThumbIcon != null) {
                    // Decoded on the calling thread, and only setImageBitmap is posted to the UI
                    // thread. A recording stopped before its first frame has no thumbnail.
                    final Bitmap bm = thumbPath == null ? null : imageLoader.loadBitmapWithOptions(thumbPath,
                            new com.nostra13.universalimageloader.core.assist.ImageSize(photoThumbIcon.getWidth(), photoThumbIcon.getHeight()));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (photoThumbIcon != null && bm != null) {
                                photoThumbIcon.setImageBitmap(bm);
                            }
                        }
                    });
                    // Sets the new file's modified time from the timestamp argument. This runs
                    // only when the thumbnail icon exists.
                    PhotoUtils.updateModifiedTime(outputPath, timestamp);
                }
            }
        }
    }

    /**
     * Time of the last dock selection or auto-connect; both paths ignore a new action within
     * scanIntervalMillis of it.
     */
    private long lastDeviceActionTime;
    private long scanIntervalMillis = 1000L;

    private Runnable bleScanStopRunnable = new Runnable() {
        @Override
        public void run() {
            stopBleScan();
        }
    };

    /**
     * Runs 1.5 s after initFaceAreaView. With a dock connected it resumes capture in single-face
     * mode and opens the face mode menu if the icon is not selected yet.
     */
    private Runnable faceAreaRunnable = new Runnable() {
        @Override
        public void run() {
            if (wandManager.getDockConnection().connected) {
                resumeWandCapture();
                if (faceTrackingIcon != null && !faceTrackingIcon.isSelected()) {
                    toggleFaceTracking();
                }
            }
        }
    };


    private BluetoothAdapter bluetoothAdapter;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Guards the LE scan fields, which are changed both in startLeScanIfNeeded and in
     * stopLeScanAndClear.
     */
    private final Object bluetoothLock = new Object();


    /**
     * Posted 3500 ms after an LE scan starts, so each scan runs for a limited time.
     */
    private Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            if (bluetoothAdapter != null) {
                stopLeScanAndClear();
            }
        }
    };
    /**
     * rotationState is 0 with no dock, 1 for a dock and 2 for a dock DeviceCapabilities reports as
     * vertical. rotateDialogPending is set after the first start rotation is applied, so later
     * actions in the same state run without the orientation check.
     */
    private boolean rotateDialogPending = false;
    private int rotationState = 0;

    /**
     * Runs only while resumed and not finishing, only with restart true and only when no scan is
     * running, which a null adapter field means. onResume passes false, so only the disconnect
     * path in registerWandCallbacks starts this scan. The adapter is fetched only while the dock
     * is disconnected.
     */
    private void startLeScanIfNeeded(boolean restart) {
        if (isFinishing() || !isResumed()) {
            return;
        }
        synchronized (bluetoothLock) {
            if (bluetoothAdapter != null || !restart) {
                return;
            }

            if (wandManager.getDockConnection() != null && !wandManager.getDockConnection().connected) {
                BluetoothManager bm = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                if (bm != null) {
                    bluetoothAdapter = bm.getAdapter();
                }
            }

            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                if (leScanCallback == null) {
                    leScanCallback = new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                            if (wandManager == null) {
                                stopLeScanAndClear();
                                return;
                            }
                            // Ignores devices that do not match the chosen product and, through
                            // the shared 1000 ms debounce, bursts of results. The connection
                            // itself is posted to uiHandler 100 ms later.
                            if (wandManager != null && !wandManager.isDockConnected()) {
                                if (!DeviceCapabilities.isModelMatchForDevice(Main.this, DeviceSettings.getChoiceProduct(Main.this), device)) {
                                    return;
                                }
                                if (wandManager.getDockConnection() != null && !wandManager.getDockConnection().connected) {
                                    if (!isFinishing() && uiHandler != null && isResumed()) {
                                        if (System.currentTimeMillis() - lastDeviceActionTime <= scanIntervalMillis) {
                                            return;
                                        }
                                        lastDeviceActionTime = System.currentTimeMillis();
                                        uiHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The dock is checked again on the UI thread because
                                                // it may have connected during the 100 ms delay.
                                                if (wandManager != null && wandManager.getDockConnection() != null && !wandManager.getDockConnection().connected) {
                                                    UpdateMessage message = new UpdateMessage();
                                                    message.setMessage(device.getAddress());
                                                    message.setDetail(DockRemoteManager.getDeviceName(Main.this, device));
                                                    // Builds the same kind of message the device panel
                                                    // sends: address as message, device name as detail,
                                                    // and visibility from whether this address is the
                                                    // stored one.
                                                    message.setTitle("1");
                                                    message.setVisible(PrefUtils.isSelectDockAddress(Main.this, device.getAddress()));
                                                    if (!wandManager.initBluetooth()) {
                                                        return;
                                                    }
                                                    stopBleScan();
                                                    stopLeScanAndClear();
                                                    wandManager.connectDock(message, new DockRemoteManager.SelectListener() {
                                                        @Override
                                                        public void onSelected(boolean isSelected) {
                                                        }
                                                    });
                                                    if (deviceConnector != null) {
                                                        deviceConnector.setDockAddress(message.getMessage());
                                                        deviceConnector.notifyDataChanged();
                                                    }
                                                }
                                            }
                                        }, 100L);
                                    }
                                }
                            }
                        }
                    };
                    bluetoothAdapter.startLeScan(leScanCallback);
                } else {
                    // When a callback already exists no new scan starts, and the adapter field is
                    // cleared so the state reads as idle.
                    bluetoothAdapter = null;
                }
            }

            // Also reached with a disabled adapter, in which case stopScanRunnable just clears the
            // field 3.5 s later.
            if (bluetoothAdapter != null) {
                uiHandler.removeCallbacks(stopScanRunnable);
                uiHandler.postDelayed(stopScanRunnable, 3500L);
            }
        }
    }

    private void saveImageBytes(byte[] bytes, boolean notify) {
        // Each image is saved on its own new thread. Photos pass notify true and preview frames
        // pass false.
        new Thread(new SaveAndUploadTask(this, bytes, notify)).start();
    }

    // 連接的裝置需要特定方向時，先確認畫面方向再執行
    private void runWhenRotationReady(Runnable action) {
        // With no dock the action simply runs. A change of dock type resets the confirmed flag.
        // Until a start rotation is confirmed, the current uiRotation must pass
        // computeRotationForUi; if it does, the rotation is applied and the action posted,
        // otherwise the tip dialog is built once and the action waits in pendingRotateAction for
        // applyRotationToViews to retry.
        int state = 1;
        if (currentWand != null) {
            if (DeviceCapabilities.isStickVerticalInfo(currentWand)) {
                state = 2;
            }
        } else {
            state = 0;
        }
        if (state != 0) {
            if (state != rotationState) {
                rotateDialogPending = false;
                rotationState = state;
            }
            if (!rotateDialogPending) {
                try {
                    applyStartRotation(computeRotationForUi(uiRotation));
                    uiHandler.post(action);
                    return;
                } catch (Exception e) {
                    if (rotateDialog == null) {
                        rotateDialog = new RotateDialog(this, R.layout.custom_rotate_dialog);
                        rotateDialog.setOrientation(displayRotation);
                        rotateDialog.setContent(getString(R.string.FR), getString(R.string.gw_face_tracker_orientation_tip), null, null,
                                null, null);
                    }
                    pendingRotateAction = action;
                    return;
                }
            }
        }
        uiHandler.post(action);
    }

    private int computeRotationForUi(int rotation) throws Exception {
        // Adds the configured correction and keeps the angle in 0 to 359. State 1 accepts 0 and
        // 180 and state 2 accepts 90 and 270; anything else throws, which callers treat as the
        // wrong orientation. Example: rotation 0 with a correction of 90 gives 90, which only
        // state 2 accepts.
        int angle = (rotation + AppConfig.getInstance().getStickStartRotationCorrection() + 360) % 360;
        if (rotationState == 1) {
            if (angle == 0 || angle == 180) {
                return angle;
            }
        } else if (rotationState == 2 && (angle == 90 || angle == 270)) {
            return angle;
        }
        throw new Exception();
    }

    @Override
    public void onToggle(boolean isOn) {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys that KeyHandler claims are consumed here, so neither the default handling nor
        // onKeyDown sees them.
        if (KeyHandler.isHandledKey(event.getKeyCode())) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onReset() {
        // Clears only the stored exposure value.
        resetExposureValue();
    }

    @Override
    public void finish() {
        super.finish();
        // The activity is removed from ActivityStack here as well as in onDestroy.
        ActivityStack.getInstance().remove(this);
    }

    private DisplayMetrics displayMetrics;


    /**
     * The order matters. The camera view comes first because the bars and the zoom bar read it,
     * the dock manager and focus controller come before the face area because the face views take
     * both, and the timer comes last so its delay reaches the controller built in
     * initFaceAreaView.
     */
    private void initAllViews() {
        initCameraView();
        initLeftBar();
        initRightBar();
        initZoomBar();
        initAlertBarLayout();
        initFloatContainer();

        initRemoteCaptureText();
        initWand();
        initAcoustoOptical();
        initFaceAreaView();

        initVideoLayout();
        initFaceTrackingLayout();
        initConnectLayout();
        initSettingLayout();
        initGestureDetector();

        initTimerMode();
        initRotateDialog();
    }


    /**
     * Without camera permission, camera and audio are requested with code 1000, and
     * onRequestPermissionsResult opens the camera or finishes. With it, only audio is asked for
     * with code 1001, which has no handler. Content, storage folders, timer list, metrics, sounds
     * and bar widths are set up before initAllViews.
     */
    @Override
    protected void setupContent(Bundle savedInstanceState) {
        // 請求權限
        if (!PermissionUtil.hasPermission(this, Manifest.permission.CAMERA)) {
            PermissionUtil.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO
                    },
                    1000,
                    new PermissionUtil.PermissionCallback() {
                        @Override
                        public void onHasPermission() {
                        }
                    }
            );
        } else {
            PermissionUtil.requestPermission(this, Manifest.permission.RECORD_AUDIO, 1001);
        }
        setContentView(R.layout.allproj_magicwand_main);
        StoragePaths.initDefault(this);
        imageLoader = new ImageDisplayer();

        ActivityStack.getInstance().push(this);
        StoragePaths.initDirectories(this,
                FileStorage.getExternalStorageDir() + "/Fiedora",
                FileStorage.getVideoDirForBrand(),
                FileStorage.getVideoDir(false),
                FileStorage.getCameraDir(),
                FileStorage.getInternalFilesDir() + "ImageIcon",
                FileStorage.getInternalFilesDir() + "Capture",
                FileStorage.getCameraDir()
        );

        // Must be set before initAllViews, because initTimerMode reads it.
        timerSeconds = AppConfig.getInstance().getStickTimerSecList();
        displayMetrics = CameraHelper.getRealDisplayMetrics(this);

        soundManager = new SoundPlayer(this);
        soundManager.loadSound(SFX_SHUTTER, R.raw.camera_shutter_short);
        soundManager.loadSound(SFX_COUNTDOWN, R.raw.camera_countdown);

        float aspectRatio = 1.33f;
        int topBarWidth = (int) (displayMetrics.heightPixels * aspectRatio);
        // Example: heightPixels 1080 gives a 4:3 width of 1436 and a 16:9 width of 1920, so each
        // side bar is 242 px.
        leftBarWidth = (displayMetrics.heightPixels * 16 / 9 - topBarWidth) / 2;
        rightBarWidth = leftBarWidth;

        initAllViews();
        // Created here but enabled only in onResume and disabled in onPause. Each reading also
        // goes to the camera view as a raw angle.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                updateOrientation(orientation);
                cameraView.onOrientationChanged(orientation);
            }
        };
        DeviceInfo.collectDeviceInfo(this);
        PreferenceStore.clearStickMidpoint(this);
    }

    @Override
    public void onBackPressed() {
        // While recording, Back stops the recording instead of leaving, and stopVideoRecording can
        // still ignore it within 2 s of the start.
        if (cameraView.recording) {
            stopVideoRecording();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logMessage("onDestroy");
        ActivityStack.getInstance().remove(this);
        // Features are shut down before the views are released, since shutdownFeatures still uses
        // the dock manager and camera view.
        shutdownFeatures();
        releaseViews();
        resetExposureValue();
    }

    private void shutdownFeatures() {
        logMessage("所有功能關閉");

        if (wandManager != null) {
            wandManager.pauseDock();
        }
        if (cameraView != null) {
            cameraView.stopLocationUpdates();
        }
        // Swaps in an empty view so the camera layout is detached from the window.
        setContentView(new View(this));
    }

    /**
     * Only resets the stored exposure value to 0. Used by both onReset and onDestroy.
     */
    private void resetExposureValue() {
        PreferenceStore.setExposureValue(this, 0);
    }


    /**
     * Sets the main fields to null, including uiHandler, so callbacks that check uiHandler or
     * views for null do nothing after destruction.
     */
    private void releaseViews() {
        displayMetrics = null;
        cameraView = null;

        leftLinearLayout = null;
        btIcon = null;
        volumeIcon = null;
        timerIcon = null;
        switchCameraIcon = null;
        flashLightIcon = null;
        faceTrackingIcon = null;
        captureIcon = null;
        photoThumbIcon = null;

        rightLinearLayout = null;

        remoteCaptureText = null;
        uiHandler = null;

        stickFaceView = null;
        faceSurfaceView = null;
        faceRotateDialog = null;
        settingDialog = null;
        connectDialog = null;

        wandManager = null;
        currentWand = null;
        alertBarLayout = null;
        setContentView(new View(this));
        System.gc();
        System.runFinalization();
    }

    public void onToggleCleared() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 100 from the Setting activity opened by openSettings opens the face-frame
        // overlay.
        if (requestCode == 100 && resultCode == 100) {
            hideControlsForRotation();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera request is handled: permission granted opens the camera, and a refusal
        // closes the activity.
        if (requestCode == 1000) {
            if (PermissionUtil.hasPermission(this, Manifest.permission.CAMERA)) {
                cameraView.openCamera();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        // Screen brightness is restored, both scans and any recording are stopped, the dock
        // manager, controller and face UI are reset, the overlay is closed and orientation updates
        // stop.
        super.onPause();
        logMessage("onPause");

        //關閉螢幕調亮，回復原先螢幕狀態
        if (AppConfig.getInstance().isIncreaseScreenBrightness()) {
            restoreBrightnessSettings();
        }

        stopLeScanAndClear();
        stopBleScan();

        if (cameraView != null && cameraView.recording) {
            stopVideoRecording();
        }

        if (wandManager != null) {
            wandManager.stopAll();
        }

        if (faceTrackingController != null) {
            faceTrackingController.reset();
        }

        resetFaceTrackingUi();

        showControlsAfterRotation();

        orientationListener.disable();
    }

    /**
     * Clears face tracking state, the face mode menu and the icon
     * selection, then refreshes both views' tracking flags. It is called before opening panels,
     * switching camera and pausing.
     */
    public void resetFaceTrackingUi() {
        if (faceTrackingIcon != null) {
            faceTrackingIcon.setSelected(false);
        }
        resetFaceTracking();
        if (alertBarLayout != null) {
            alertBarLayout.removeAllViews();
            alertBarLayout.setVisibility(View.GONE);
            alertBarLayout.setTag(null);

        }
        if (stickFaceView != null) {
            stickFaceView.setTracking(isFaceTrackingActive());

        }
        if (faceSurfaceView != null) {
            faceSurfaceView.resetFaces(isFaceTrackingActive());
        }
    }

    /**
     * Without an orientation sensor the activity closes. updateUiRotation applies the current
     * rotation at once. startLeScanIfNeeded with false starts nothing.
     */
    @Override
    protected void onResume() {
        // Screen brightness is saved, which onPause restores.
        super.onResume();
        logMessage("onResume");

        //開啟螢幕調亮
        if (AppConfig.getInstance().isIncreaseScreenBrightness()) {
            saveBrightnessSettings();
        }

        Analytics.getInstance().trackScreen(this, gaScreenName());
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            DialogHelper.showToast(this, "Can't DetectOrientation", Toast.LENGTH_SHORT, uiRotation);
            finish();
        }
        updateUiRotation();

        // startBleScan does nothing unless the device panel is showing.
        startBleScan();
        startLeScanIfNeeded(false);
    }

    private String gaScreenName() {
        return getString(R.string.ga_stick);
    }

    @Override
    protected void onStart() {
        super.onStart();
        logMessage("onScanStart");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        logMessage("onRestart");
        // The thumbnail is reloaded and the dock callbacks are registered again each time the
        // activity comes back from being stopped.
        loadLatestThumbnail();
        refreshWandStatus();
    }

    @Override
    protected void onStop() {
        super.onStop();
        logMessage("onStop");
        if (uiHandler != null) {
            // Removes everything queued on uiHandler, including the BLE stop, faceAreaRunnable,
            // debounced logs, zoom polling and posted mode actions. mainHandler's recording timers
            // are left alone.
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        //全螢幕的狀態下，重新點選到activity時，保持原本的UI設定
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    /**
     * Face tracking is reset before switching, and the zoom bar is set up again for the new
     * camera.
     */
    final void restartCamera() {
        resetFaceTrackingUi();
        cameraView.switchCamera();
        refreshZoomBar();
    }

    final void refreshWandStatus() {
        // Returns early when there is no dock connection object. The bt icon shows the connected
        // state, and the listeners are registered again on every call.
        if (currentWand == null) return;

        if (currentWand.connected) {
            btIcon.setSelected(true);
        } else {
            btIcon.setSelected(false);
        }

        registerWandCallbacks();
    }

    final void resumeWandCapture() {
        // Switches to software detection first when AppConfig offers the face mode choice and the
        // stored stick choice is software; single-face mode then starts through the rotation gate.
        if (AppConfig.getInstance().isFaceModeChoice() && CameraView.isSwStickFaceTrackingChoice(this)) {
            switchToSurfaceFaceDetection();
        }
        runWhenRotationReady(new Runnable() {
            @Override
            public void run() {
                if (faceTrackingController != null) {
                    faceTrackingController.onFace1Tap();
                }
            }
        });
    }

    private void resetFaceTracking() {
        // Clears tracking in both views and the controller's face state, but not its stack;
        // stopFaceTrackingMode and stopFaceTrackingVideo clear that as well.
        if (stickFaceView != null) {
            stickFaceView.resetTracking();
        }
        if (faceSurfaceView != null) {
            faceSurfaceView.stopTracking();
        }
        if (faceTrackingController != null) {
            faceTrackingController.clearFaceState();
        }
        logMessage("faceReset");
    }

    private void stopFaceTrackingMode() {
        // The stop toast appears only when a mode was actually active.
        if (faceTrackingController.isAnyFaceActive()) {
            DialogHelper.showToast(this, getString(R.string.Stop) + getString(R.string.Face_Mode), Toast.LENGTH_SHORT, uiRotation);
        }
        if (faceTrackingController != null) {
            faceTrackingController.clearStack();
        }
        resetFaceTrackingUi();
    }

    private Runnable pendingRotateAction;

    private SoundPlayer soundManager;

    /**
     * Marks the start rotation as confirmed, so runWhenRotationReady skips its check until the
     * dock type changes, and gives the angle to both face views.
     */
    private void applyStartRotation(int angle) {
        rotateDialogPending = true;
        if (stickFaceView != null) {
            stickFaceView.setStartRotation(angle);
        }
        if (faceSurfaceView != null) {
            faceSurfaceView.setStartRotation(angle);
        }
    }

    private void initRotateDialog() {
        faceRotateDialog = new FaceRotateDialog(this, R.layout.allproj_magicwand_face_rotate_dialog);
    }

    /**
     * The tip hides itself after 1 s; its orientation is set after show so it matches the current
     * display rotation.
     */
    private void showRotateTip(String title, String content, int icon) {
        faceRotateDialog.show(title, content, icon);
        faceRotateDialog.setOrientation(displayRotation);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                faceRotateDialog.hide();
            }
        }, 1000);
    }

    /**
     * Builds the dock manager and caches its connection. refreshWandStatus registers the
     * listeners, and a dock that is already connected receives sendOp6.
     */
    private void initWand() {
        wandManager = new DockRemoteManager(this);
        currentWand = wandManager.getDockConnection();
        refreshWandStatus();
        if (currentWand != null && currentWand.connected) {
            logMessage("stick name:" + currentWand.getName());
            currentWand.sendOp6();
        }
    }

    /**
     * Commands from the dock go to a ControlCommandListener bound to this activity. Every status
     * change refreshes currentWand and, on the UI thread, drops the dock from the scanner's
     * results and clears the panel's selection. A disconnect also clears face tracking, the
     * pending rotation action and its dialog, and toasts when the panel is closed.
     */
    private void registerWandCallbacks() {
        wandManager.setDockDataListener(new ControlCommandListener(this));
        wandManager.setDockStatusListener(new BleClient.StatusListener() {
            @Override
            public void onStatus(int status) {
                currentWand = wandManager.getDockConnection();
                if (!isFinishing() && uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (bleScanner != null) {
                                bleScanner.removeDevice(wandManager.getDockConnection().getAddress());
                            }
                            if (deviceConnector != null) {
                                deviceConnector.setDockAddress(null);
                                deviceConnector.notifyDataChanged();
                                startBleScan();
                            }


                            if (currentWand != null && !currentWand.connected) {
                                if (btIcon != null) {
                                    btIcon.setSelected(false);
                                }
                                resetFaceTrackingUi();

                                if (pendingRotateAction != null) {
                                    pendingRotateAction = null;

                                }
                                if (rotateDialog != null) {
                                    rotateDialog.dismiss();
                                }

                                if (deviceConnector == null || !deviceConnector.isShowing()) {
                                    // Use our own toast
                                    DialogHelper.showToast(Main.this, getString(R.string.Timeout) + " " + getString(R.string.Wand_connection_failure), Toast.LENGTH_LONG, uiRotation);
                                }
                            }
                            // restart is true here, so an LE scan begins when the dock is
                            // disconnected and no scan is running.
                            startLeScanIfNeeded(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * A second call does nothing, because the adapter field is null after the first.
     */
    private void stopLeScanAndClear() {
        synchronized (bluetoothLock) {
            if (bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(leScanCallback);
                bluetoothAdapter = null;
                leScanCallback = null;
            }
        }
    }

    final boolean isFrontCamera() {
        // With the camera view already released, this returns false.
        return cameraView == null ? false : Camera.CameraInfo.CAMERA_FACING_FRONT == cameraView.getCameraId();
    }

    private void exitManualMode() {
        // Acts only while video face tracking is selected: it stops it and shows the manual mode
        // tip.
        if (videoFaceSingle != null && videoFaceSingle.isSelected()) {
            stopFaceTrackingVideo();
            showRotateTip(getString(R.string.Manual_Mode),
                    null,
                    R.drawable.allproj_menu_03_hover_selfie);
        }
    }

    private void initAcoustoOptical() {
        // Needs soundManager from setupContent and cameraView from initCameraView, and must run
        // before initFaceAreaView, which gives it to both face views.
        acoustoOptical = new FocusController(this, soundManager, cameraView);
    }

    /**
     * The controller drives the face mode UI through three callbacks: a reset shows the manual
     * mode tip, a closed mode deselects its icon, and a changed mode opens the menu, selects the
     * icon and shows a tip whose title says whether the mode is new or resumed.
     */
    private void initFaceTrackingController() {
        faceTrackingController = new GestureStateMachine(this, wandManager, cameraView, stickFaceView, faceSurfaceView);
        faceTrackingController.setModeCallback(new GestureStateMachine.ModeCallback() {
            @Override
            public void onReset() {
                //恢復手動模式
                showRotateTip(getString(R.string.Manual_Mode),
                        getString(R.string.Exit_manual_mode_by_taking_picture),
                        R.drawable.allproj_menu_03_hover_selfie);
            }

            @Override
            public void onModeClosed(int faceMode) {
                // Mode 700 matters only while recording, where it ends video face tracking; all
                // other modes clear tracking and deselect their icon.
                if (faceMode == 700) {
                    if (cameraView.recording) {
                        exitManualMode();
                    }
                } else {
                    resetFaceTracking();
                    setFaceModeSelected(faceMode, false);
                    // The main icon keeps its selection while the mode menu is open.
                    if (alertBarLayout == null || alertBarLayout.getVisibility() != View.VISIBLE) {
                        faceTrackingIcon.setSelected(false);
                    }
                }
            }

            @Override
            public void onModeChanged(int faceMode, int resume) {
                //切換手機螢幕圖示
                if (alertBarLayout.getVisibility() == View.GONE) {
                    showAlertBarBriefly();
                    showFaceModeMenu(faceTrackingIcon);
                    alertBarLayout.setTag("FaceTracking");
                }
                faceTrackingIcon.setSelected(true);

                //個人、雙人、多人、追蹤
                setFaceModeSelected(faceMode, true);

                // A resume value of -1 gives the plain title; any other value adds the Resume
                // prefix to the same tip.
                if (resume == -1) {
                    if (faceMode == 501) {
                        showRotateTip(getString(R.string.Single_Mode),
                                getString(R.string.Auto_tracking_single_face),
                                R.drawable.gw_face_tracking_single);
                    } else if (faceMode == 502) {
                        showRotateTip(getString(R.string.Couple_Mode),
                                getString(R.string.Auto_tracking_couple_face),
                                R.drawable.gw_face_tracking_double);
                    } else if (faceMode == 503) {
                        showRotateTip(getString(R.string.Auto_Mode),
                                getString(R.string.Auto_tracking_multiple_face),
                                R.drawable.gw_face_tracking_multi);
                    } else if (faceMode == 504) {
                        showRotateTip(getString(R.string.Tracking_Mode),
                                getString(R.string.Tracking_single_face_only),
                                R.drawable.gw_face_tracking_no_take);
                    }
                } else {//resume 還原
                    if (faceMode == 501) {
                        showRotateTip("(" + getString(R.string.Resume) + ")" + getString(R.string.Single_Mode),
                                getString(R.string.Auto_tracking_single_face),
                                R.drawable.gw_face_tracking_single);
                    } else if (faceMode == 502) {
                        showRotateTip("(" + getString(R.string.Resume) + ")" + getString(R.string.Couple_Mode),
                                getString(R.string.Auto_tracking_couple_face),
                                R.drawable.gw_face_tracking_double);
                    } else if (faceMode == 503) {
                        showRotateTip("(" + getString(R.string.Resume) + ")" + getString(R.string.Auto_Mode),
                                getString(R.string.Auto_tracking_multiple_face),
                                R.drawable.gw_face_tracking_multi);
                    } else if (faceMode == 504) {
                        showRotateTip("(" + getString(R.string.Resume) + ")" + getString(R.string.Tracking_Mode),
                                getString(R.string.Tracking_single_face_only),
                                R.drawable.gw_face_tracking_no_take);
                    }
                }

            }
        });
    }

    private void clearFaceModeSelection() {
        // Only the four mode icons are cleared; the main face tracking icon keeps its state.
        if (alertBarLayout == null) {
            return;
        }
        if (alertBarLayout.findViewById(R.id.iv_single) != null) {
            alertBarLayout.findViewById(R.id.iv_single).setSelected(false);
        }
        if (alertBarLayout.findViewById(R.id.iv_double) != null) {
            alertBarLayout.findViewById(R.id.iv_double).setSelected(false);
        }
        if (alertBarLayout.findViewById(R.id.iv_multi) != null) {
            alertBarLayout.findViewById(R.id.iv_multi).setSelected(false);
        }
        if (alertBarLayout.findViewById(R.id.iv_movenotake) != null) {
            alertBarLayout.findViewById(R.id.iv_movenotake).setSelected(false);
        }
    }

    private void setFaceModeSelected(int mode, boolean isSelect) {
        // Values other than 501 to 504 change nothing.
        switch (mode) {
            case 501: {//個人
                if (alertBarLayout.findViewById(R.id.iv_single) != null) {
                    alertBarLayout.findViewById(R.id.iv_single).setSelected(isSelect);
                }
            }
            break;
            case 502: {//雙人
                if (alertBarLayout.findViewById(R.id.iv_double) != null) {
                    alertBarLayout.findViewById(R.id.iv_double).setSelected(isSelect);
                }
            }
            break;

            case 503: {//多人
                if (alertBarLayout.findViewById(R.id.iv_multi) != null) {
                    alertBarLayout.findViewById(R.id.iv_multi).setSelected(isSelect);
                }
            }
            break;
            case 504: {//追蹤
                if (alertBarLayout.findViewById(R.id.iv_movenotake) != null) {
                    alertBarLayout.findViewById(R.id.iv_movenotake).setSelected(isSelect);
                }
            }
            break;
        }
    }

    final boolean isFaceTrackingActive() {
        // False until the controller exists, so callbacks that fire during setup see no active
        // mode.
        return faceTrackingController != null ? faceTrackingController.isAnyFaceActive() : false;
    }

    /********************
     * CameraInitial *
     *********************/

    private void initCameraView() {
        // Camera view
        cameraView = (CameraView) findViewById(R.id.cameraSurfaceView);
        // The camera view gets the shared sound player and two listeners: one for camera events
        // and saved media, and one that chooses the face detection path.
        cameraView.setSoundEffectManage(soundManager);
        cameraView.setCameraCallback(new CameraView.CameraListener() {
            @Override
            public void onCameraOpened(Camera camera) {
                // The front camera has its flash icon disabled and dimmed and then hidden, or kept
                // INVISIBLE when weighted; other cameras restore it fully.
                if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    flashLightIcon.setEnabled(false);
                    flashLightIcon.setAlpha(0.2f);
                    hideIfNotWeighted(flashLightIcon);
                } else {
                    flashLightIcon.setEnabled(true);
                    flashLightIcon.setAlpha(1f);
                    flashLightIcon.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onVideoSaved(String toPath, String thumbPath) {
                // The elapsed recording time is passed as the timestamp, and the log uses whole
                // seconds: 65000 ms gives 65.
                saveVideoFile(toPath, thumbPath, videoElapsedMillis);
                GaTracker.getInstance().logVideoSave(currentWand, recordFrontCamera, (int) (videoElapsedMillis / 1000));
            }

            @Override
            public void onPhotoTaken(byte[] imageBytes) {
                saveImageBytes(imageBytes, true /* shouldNotify */);
            }

            @Override
            public void onPreviewEncoded(byte[] imageBytes) {
                saveImageBytes(imageBytes, false /* shouldNotify */);
            }
        });

        cameraView.setFaceRecognitionCallback(new CameraView.FaceTrackingListener() {
            @Override
            public void onFaceTrackingChanged(boolean enabled) {
                // When software stick tracking is not chosen through AppConfig, hardware support
                // keeps or brings back the hardware view; without support a tip is shown unless
                // AppConfig starts software tracking by itself. Every other path ends in software
                // detection.
                if (!AppConfig.getInstance().isFaceModeChoice() || !CameraView.isSwStickFaceTrackingChoice(Main.this)) {
                    if (enabled) {
                        if (stickFaceView.getVisibility() == View.GONE) {// 切换到硬件人脸检测
                            switchToHardwareFaceDetection();
                        }
                        return;
                    }
                    if (!AppConfig.getInstance().isStartSWFaceTrackingAuto()) {
                        // 提示开启软件人脸检测
                        showFaceRecognitionTip();
                        return;
                    }
                }
                switchToSurfaceFaceDetection();
            }
        });
    }

    /**
     * Built once while a tip is pending. Confirming stores both software choices and switches at
     * once; either button sets the field back to null.
     */
    private void showFaceRecognitionTip() {
        if (settingDialog == null) {
            settingDialog = new RotateDialog(this, R.layout.custom_rotate_dialog);
            settingDialog.setOrientation(displayRotation);
            settingDialog.setContent(getString(R.string.FR),
                    getString(R.string.FR_notSupport),
                    getString(R.string.FR_change),
                    new Runnable() {
                        @Override
                        public void run() {
                            settingDialog = null;
                            CameraView.setSwFaceTrackingChoice(Main.this, true);
                            CameraView.setSwStickFaceTrackingChoice(Main.this, true);
                            switchToSurfaceFaceDetection();
                        }
                    }, getString(R.string.Cancel), new Runnable() {
                        @Override
                        public void run() {
                            settingDialog = null;
                        }
                    });
        }
    }

    /**
     * Switch to hardware face detection.
     */
    private void switchToHardwareFaceDetection() {
        cameraView.stopSwFaceTracking();
        faceSurfaceView.stopTracking();
        faceSurfaceView.setVisibility(View.GONE);
        stickFaceView.resetTracking();
        stickFaceView.setVisibility(View.VISIBLE);
        // Installs again the same hardware listener as initFaceStickView, because
        // switchToSurfaceFaceDetection removed it.
        cameraView.setFaceDetectionAction(new CameraView.FaceDetectionListener() {
            @Override
            public void onFacesDetected(Camera.Face[] faces, Camera camera) {
                if (stickFaceView != null) {
                    stickFaceView.onFacesDetected(faces, camera, isFaceTrackingActive());
                }
            }
        });
        if (faceTrackingController != null) {
            // The controller is given the hardware view and no surface view, so it drives only one
            // view.
            faceTrackingController.setStickFaceView(stickFaceView);
            faceTrackingController.setStickFaceSurfaceView(null);
        }
    }

    /**
     * Switch to software face detection drawn on the surface view.
     */
    private void switchToSurfaceFaceDetection() {
        cameraView.startSwFaceTracking();
        stickFaceView.resetTracking();
        stickFaceView.setVisibility(View.GONE);
        faceSurfaceView.stopTracking();
        faceSurfaceView.setVisibility(View.VISIBLE);
        // Removing the hardware listener stops hardware face results from reaching stickFaceView
        // while software detection runs.
        cameraView.setFaceDetectionAction(null);
        if (faceTrackingController != null) {
            faceTrackingController.setStickFaceView(null);
            faceTrackingController.setStickFaceSurfaceView(faceSurfaceView);
        }
    }

    /*
     * 計算旋轉的角度並重新計算控件顯示位置
     */
    public void updateUiRotation() {
        // Combines the snapped sensor angle with the display rotation and then applies the result
        // to the views and the dock.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int displayAngle = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                displayAngle = 0;
                break;
            case Surface.ROTATION_90:
                displayAngle = 90;
                break;
            case Surface.ROTATION_180:
                displayAngle = 180;
                break;
            case Surface.ROTATION_270:
                displayAngle = 270;
                break;
            default:
                break;
        }

        // Example: deviceOrientation 90 with Surface.ROTATION_0 gives displayRotation 90 and
        // uiRotation 270; 270 with ROTATION_90 gives 0 for both.
        displayRotation = (deviceOrientation + displayAngle) % 360;
        uiRotation = (360 - displayRotation) % 360;
        logMessage("ui_rotation:" + uiRotation);

        applyRotationToViews();
        applyRotationToCamera(uiRotation);
    }

    /**
     * Created when the activity is constructed, so it posts to that thread's looper. releaseViews
     * sets it to null, and the many null checks on it cover that case.
     */
    private Handler uiHandler = new Handler();

    private LinearLayout alertBarLayout;
    /**
     * Sound ids that setupContent loads into soundManager for the shutter and the countdown.
     */
    private static final int SFX_SHUTTER = 1;
    private static final int SFX_COUNTDOWN = 2;

    /**
     * Written by each videoTimerRunnable tick and read by onVideoSaved; it keeps the last
     * recording's value until the next one starts.
     */
    private long videoElapsedMillis;
}
