package com.torrodor.integration;

import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.torrodor.acoustooptical.FocusController;
import com.torrodor.camare.ObjectTrackView;
import com.torrodor.camare.TrackerManager;
import com.torrodor.camera.CameraControl;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.FaceSurfaceView;
import com.torrodor.camera.FaceView;
import com.torrodor.camera.LiveRecordListener;
import com.torrodor.camera.face.FaceTrackingListener;
import com.torrodor.config.AppConfig;
import com.torrodor.config.GaTracker;
import com.torrodor.device3.DeviceCapabilities;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.device3.SoundPlayer;
import com.torrodor.dialog.DialogHelper;
import com.torrodor.dialog.RotateDialog;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.gui.ListDialog;
import com.torrodor.lib.CustomActivity;
import com.torrodor.lib.PrefUtils;
import com.torrodor.live.LiveSession;
import com.torrodor.settings.CameraSettingsBuilder;
import com.torrodor.settings.ExposureController;
import com.torrodor.settings.SettingsPopup;
import com.torrodor.ui.R;
import com.galnovio.media.record.MediaEncoder;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.Settings;
import com.galnovio.wonderfie.gui.ToggleListener;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.ImageDisplayer;

public class Main extends CustomActivity implements ToggleListener {

    CameraView cameraView;
    private FaceView faceView;
    private FaceSurfaceView faceSurfaceView;
    private ObjectTrackView objectTrackView;
    private ExposureController cameraModeHelper;
    private LiveSession liveController;
    private DialogHelper closerTipDialog;
    private CameraSettingsBuilder exposureHelper;

    private boolean cameraReady = false;

    /**
     * The value 1 equals Camera.CameraInfo.CAMERA_FACING_FRONT.
     */
    private int cameraFacing = 1;
    private FocusController acoustoOpticalHelper;
    int currentMode2;
    private ImageView flashButton2;

    private RotateDialog bleDialog = null;

    RelativeLayout overlayLayout2;

    DockRemoteManager bleDevice;
    private RotateDialog confirmDialog = null;

    private long elapsedMillis;// the time for recording
    int lastRequestCode;
    private int captureMode;
    TextView countdownText;

    /**
     * Both handlers bind to the looper of the thread that constructs the activity.
     */
    Handler delayHandler = new Handler();
    Handler mainHandler = new Handler();
    private ListDialog guiHelper;
    private OrientationEventListener orientationListener = null;
    CameraControl cameraController2;
    private boolean audioEnabled;
    private int orientation = 0;
    private boolean betaEnabled;
    ImageView centerIcon;
    private int dialogOrientation = 0;

    private DisplayMetrics displayMetrics;

    private View pendingView = null;
    View activeView = null;
    RotateDialog connectDialog = null;
    private RotateDialog effectPanel7 = null;

    private boolean exposureLocked;
    private boolean liveFacebookTask = false;
    private boolean inMoveFast = false;
    private boolean cameraRestartPending;
    private boolean isAutoFocusOn = false;
    private boolean bleConnectedFlag = false;

    private ImageView menuButton;
    private ImageView albumButton;
    private ImageView switchCameraButton;
    private ImageView settingsButton;
    private ImageView recordButton;
    private LinearLayout bottomBar;
    private TextView hintText;
    private TextView zoomText;
    private ImageView photoModeIcon;
    private ImageView videoModeIcon;
    private ImageView timelapseModeIcon;
    private ImageView liveModeIcon;
    private ViewGroup container;
    private View maskView;
    private ImageView captureIconView;
    private ImageDisplayer imageDisplayer;
    private TextView countTextView;
    private View extraControl;
    private ImageView thumbnailView;
    private SoundPlayer cameraMonitor;
    private TextView captureTextView;
    private SettingsPopup bleManager;
    private TextView liveStatusText;

    private static class CameraPreset {
        int width, height;
    }


    private void showFacebookNotSupportDialog() {
        // The dialog is built once and keeps the orientation it had at creation; its content is
        // set again on every call.
        if(effectPanel7 == null){
            effectPanel7= new RotateDialog(Main.this, R.layout.gw_rotate_facebook_not_support_dialog);
            effectPanel7.setOrientation(dialogOrientation);
        }
        effectPanel7.setContent("公告：Facebook官方停止第三方軟體的人臉連線。請改用紅外線硬體追蹤。",
                "FB自2019年9月4日修改政策，停止第三方軟體的人臉連線。屆時拍朵拉APP內的「人臉追蹤支援FB直播」功能將暫停使用，請自拍機器人使用者改以紅外線硬體追蹤替代。如有更進一步消息我們將第一時間公告！",
                "我知道了", null, null, null);
    }

    private void showConnectDialog() {
        // The dialog is built only when none exists; both buttons clear the reference, so a later
        // call builds a new one.
        if (connectDialog == null) {
            connectDialog = new RotateDialog(this, R.layout.custom_rotate_dialog);
            connectDialog.setOrientation(dialogOrientation);
            connectDialog.setContent(getString(R.string.Non_connected),
                    getString(R.string.faceTracking_StartError),
                    getString(R.string.Connect), new Runnable() {
                        @Override
                        public void run() {
                                connectDevice();
                            connectDialog = null;
                        }
                    }, getString(R.string.Cancel), new Runnable() {
                        @Override
                        public void run() {
                            connectDialog = null;
                        }
                    });
        }
    }

    private void initCameraView() {
        cameraView = (CameraView) findViewById(R.id.cameraSurfaceView);
        // The back camera is the default only when a gimbal is chosen and the configuration asks
        // for it.
        cameraView.setDefaultCameraFacingBack(
                DeviceSettings.isChoiceGimbal(this) &&
                        AppConfig.getInstance().isGimbalDefaultCameraFacingBack());
        cameraView.setSoundEffectManage(cameraMonitor);
        cameraView.setLiveRecordListener(new LiveRecordListener() {
            private boolean reconnecting = false;

            @Override
            public void onStart() {
                Logger.debug(LiveRecordLog.class, "live:OnStart");
                liveController.setFailureCallback(new LiveSession.FailureCallback() {
                    @Override
                    public void onAbort() {
                        WFApp.getInstance().dismissProgress();
                        startLiveTimer();
                    }

                    @Override
                    public void onAbortCode(int code) {
                        WFApp.getInstance().dismissProgress();
                        if (cameraReady && betaEnabled) {
                            stopLive();
                            setUiState(0);
                        }
                    }

                    @Override
                    public void onFailure(int i, int i1, String s) {
                        if (betaEnabled) {
                            // The percentage is i1 out of i, so i = 200 and i1 = 50 appends "50%".
                            // The double division does not throw when i is 0: the cast then gives
                            // Integer.MAX_VALUE for a positive i1 and 0 when i1 is also 0.
                            String msg = s + (int) (i1 * 100.0 / i) + "%";
                            WFApp.getInstance().showProgress(Main.this, null, msg, orientation, false, true);
                        }
                    }
                });
            }

            @Override
            public void onNetworkOutage(String code) {
                handleLiveError(code);
                Logger.debug(LiveRecordLog.class, "live:OnNetworkOutage:" + code);
            }

            @Override
            public void onReStarting() {
                Logger.debug(LiveRecordLog.class, "live:OnReStarting");
                // Whether the text reads reconnecting or connecting depends on exposureLocked.
                liveStatusText.setText(exposureLocked ? R.string.gw_live_reconnecting : R.string.gw_live_connecting);
                // The status callback is installed once per reconnect cycle. The flag is cleared
                // by onStatus or onResult, so repeated restarts before either arrives do not
                // install it again.
                if (!reconnecting) {
                    reconnecting = true;
                    liveController.setStatusCallback(new LiveSession.StatusCallback() {
                        @Override
                        public void onStatus(int i) {
                            reconnecting = false;
                        }

                        @Override
                        public void onResult(boolean b) {
                            reconnecting = false;
                            if (b) {
                                // A successful reconnect result still ends the stream through
                                // handleLiveError, with a null code.
                                handleLiveError(null);
                            }
                        }
                    });
                }
            }

            @Override
            public void onNetworkInstability(String msg) {
                Logger.debug(LiveRecordLog.class, "live:OnNetworkInstability:" + msg);
                String text = liveController.getNetworkAbnormalLabel(Main.this);
                showTimedDialog("", text, -1, 2000);
            }

            @Override
            public void onReStart() {
                Logger.debug(LiveRecordLog.class, "live:OnReStart");
                liveStatusText.setText(exposureLocked ? liveController.getConnectedLabel(Main.this) : getString(R.string.gw_live_connecting));
            }

            // ends the running live stream and reports the error
            void handleLiveError(final String str) {
                if (cameraReady && betaEnabled) {
                    WFApp.getInstance().dismissProgress();
                    finishLiveEnd();
                    showNetworkError(str);
                }
            }
        });
        cameraView.setCameraCallback(new CameraView.CameraListener() {

            @Override
            public void onCameraOpened(Camera camera) {
                if (!isFinishing()) {
                    delayHandler.post(() -> updateFlashButton());

                    // Only the first pending live request that is set is consumed on each camera
                    // open. Each flag is cleared before its start call, so a later reopen does not
                    // start the same stream twice. Any other flags stay set for a later open.
                    if (liveFacebookTask) {
                        liveFacebookTask = false; // 移除状态变量
                        startFacebookLive();
                    } else if (inMoveFast) {
                        inMoveFast = false; // 移除状态变量
                        startYoutubeLive();
                    } else if (isAutoFocusOn) {
                        isAutoFocusOn = false; // 移除状态变量
                        startRestreamLive();
                    }
                    refreshMirrorView();
                }
            }

            // the flash is not available on the front camera
            private void updateFlashButton() {
                if (bleManager != null) {
                    bleManager = null;
                }
                // The front camera has no flash. The button is disabled and dimmed to half alpha,
                // and an open overlay tagged "FlashLight" is emptied and hidden.
                if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    flashButton2.setEnabled(false);
                    if (overlayLayout2.getTag() != null && overlayLayout2.getTag().equals("FlashLight") && overlayLayout2.getVisibility() == View.VISIBLE) {
                        overlayLayout2.removeAllViews();
                        overlayLayout2.setVisibility(View.GONE);
                    }
                    flashButton2.setAlpha(0.5f);
                } else {
                    flashButton2.setEnabled(true);
                    flashButton2.setAlpha(1.0f);
                }
                applyOnState();
                cameraModeHelper.resume();
            }

            @Override
            public void onVideoSaved(String filePath, String thumbPath) {
                importMediaFile(filePath, thumbPath, elapsedMillis);
                // Mode 1 logs a normal save with the audio flag; every other mode logs a fast save
                // with its mode number. The duration is whole seconds, truncated, so 61500 ms logs
                // 61.
                if (captureMode == 1) {
                    GaTracker.getInstance().logVideoSave(bleDevice.getBleDevice(),
                            audioEnabled, (int) (elapsedMillis / 1000));
                } else {
                    GaTracker.getInstance().logVideoFastSave(bleDevice.getBleDevice(),
                            captureMode, (int) (elapsedMillis / 1000));
                }
                bleDevice.stopDockTask();
            }

            @Override
            public void onPhotoTaken(byte[] data) {
                processDataAsyncFlag(data, false);

                bleDevice.stopDockTask();
            }

            @Override
            public void onPreviewEncoded(byte[] data) {
                // A pending restart is a one-shot. The next encoded preview goes to
                // processDataAsync without the fade, and every later preview takes the normal
                // path.
                if (cameraRestartPending) {
                    cameraRestartPending = false;
                    processDataAsync(data);
                } else {
                    showFadeAnimation();
                    processDataAsyncFlag(data, true);
                }
            }
        });
        cameraView.setFaceTrackingZoom(new CameraView.ZoomListener() {
            @Override
            public void onZoomChanged(int i) {
                // Either view may be absent. Both receive the camera's current zoom rather than
                // the callback value.
                if (null != faceView){
                    faceView.setCaptureTargetScale(cameraView.getCurrentZoom());
                }
                if (null != faceSurfaceView){
                    faceSurfaceView.setCaptureTargetScale(cameraView.getCurrentZoom());
                }

            }
        });
        cameraView.setRecordCallback(new CameraView.RecordListener() {
            @Override
            public void onRecordDurationReached() {
                // Recording limit and encoder callbacks act only while recording and never in mode
                // 4. The storage-full message is shown for the file-size limit and for an encoder
                // stop, but not for the duration limit or an encoder error.
                if (cameraView != null && cameraView.recording) {
                    if (currentMode2 != 4) {
                        stopOrRestartRecording(240, true);
                    }
                }
            }

            @Override
            public void onRecordFileSizeReached() {
                if (cameraView != null && cameraView.recording) {
                    if (currentMode2 != 4) {
                        showTimedDialog(null,
                                getString(R.string.gw_not_enough_storage_space),
                                -1, 3000);
                        stopOrRestartRecording(240, true);
                    }
                }
            }
        });
        cameraView.setFFmpegCallback(new CameraView.FFmpegListener() {
            @Override
            public void onRecordStopped() {
                if (cameraView != null && cameraView.recording) {
                    if (currentMode2 != 4) {
                        showTimedDialog(null,
                                getString(R.string.gw_not_enough_storage_space),
                                -1, 3000);
                        stopOrRestartRecording(240, true);
                    }
                }
            }
            @Override
            public void onRecordError(MediaEncoder.ErrorCode code, String message){
                if (cameraView != null && cameraView.recording) {
                    if (currentMode2 != 4) {
                        stopOrRestartRecording(240, true);
                    }
                }
            }
        });
        cameraView.setFaceRecognitionCallback(new CameraView.FaceTrackingListener(){
                @Override
                public void onFaceTrackingChanged(boolean enabled) {
                    // When software tracking is chosen in face mode, it wins regardless of the
                    // enabled value.
                    if (AppConfig.getInstance().isFaceModeChoice() && CameraView.isSwFaceTrackingChoice(Main.this)) {
                        showObjectTrackingMode();
                        return;
                    }
                    if (enabled) {
                        if (faceView.getVisibility() == View.GONE) {
                            showFaceViewMode();
                        }
                    } else {
                        // Losing hardware face detection either asks the user or switches to
                        // software tracking directly, depending on the auto-start setting.
                        if (!AppConfig.getInstance().isStartSWFaceTrackingAuto()) {
                            showFaceRecognitionDialog();
                        } else {
                            showObjectTrackingMode();
                        }
                    }
                }
            });


    }

    private void showFaceRecognitionDialog() {
        if (confirmDialog == null) {
            confirmDialog = new RotateDialog(this, R.layout.custom_rotate_dialog);
            confirmDialog.setOrientation(dialogOrientation);
            confirmDialog.setContent(getString(R.string.FR),
                    getString(R.string.FR_notSupport),
                    getString(R.string.FR_change), new Runnable() {
                        @Override
                        public void run() {
                            // The reference is cleared in both buttons so the next call builds a
                            // fresh dialog. While it is non-null, further calls do nothing.
                            confirmDialog = null;
                            // Choosing the change stores both software tracking choices before
                            // switching, so the choice persists beyond this dialog.
                            CameraView.setSwFaceTrackingChoice(Main.this,true);
                            CameraView.setSwStickFaceTrackingChoice(Main.this, true);
                            showObjectTrackingMode();
                        }
                    }, getString(R.string.Cancel), new Runnable() {
                        @Override
                        public void run() {
                            confirmDialog = null;
                        }
                    });

        }
    }

    /** Switches from the camera's face detection to the software face tracking view. */
    private void showObjectTrackingMode() {
        cameraView.startSwFaceTracking();
        faceView.resetTracking();
        faceView.setVisibility(View.GONE);
        faceSurfaceView.reset();
        faceSurfaceView.setVisibility(View.VISIBLE);
        // The hardware detection callback is removed so faceView stops receiving faces while the
        // surface view tracks.
        cameraView.setFaceDetectionAction(null);
        if (cameraController2 != null) {
            // The null is cast to select the FaceView overload. Exactly one of the two views is
            // attached to the controller at a time.
            cameraController2.setFaceView((FaceView) null);
            cameraController2.setFaceSurfaceView(faceSurfaceView);
        }
    }

    /** Switches from the software face tracking view back to the camera's face detection. */
    private void showFaceViewMode() {
        cameraView.stopSwFaceTracking();
        faceSurfaceView.reset();
        faceSurfaceView.setVisibility(View.GONE);
        faceView.resetTracking();
        faceView.setVisibility(View.VISIBLE);
        // This reinstalls the same detection callback that initFaceView sets, because
        // showObjectTrackingMode removes it.
        cameraView.setFaceDetectionAction(new CameraView.FaceDetectionListener() {
            @Override
            public void onFacesDetected(Camera.Face[] faces, Camera camera) {
                if (null != faceView) {
                    // The camera's readiness is read afresh for every detection callback.
                    faceView.onFacesDetected(faces, camera, isCameraReady());
                }
            }
        });
        if (cameraController2 != null) {
            cameraController2.setFaceView(faceView);
            cameraController2.setFaceSurfaceView((FaceSurfaceView) null);
        }
    }

    private void initFaceArea() {
        View fiebotContentView = LayoutInflater.from(this).inflate(R.layout.allproj_fiebot_facearea, null);
        // -1 is MATCH_PARENT, so the face area overlay covers the whole content area.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(-1, -1);
        param.gravity = Gravity.CENTER;
        addContentView(fiebotContentView, param);
        closerTipDialog = DialogHelper.make(this, getString(R.string.Closer), 0, orientation);

        // The capture text and icon must be found before initFaceView, which hands them to
        // faceView.
        captureTextView = fiebotContentView.findViewById(R.id.tv_capture);
        PrefUtils.applyTextStyle(captureTextView);
        captureIconView = fiebotContentView.findViewById(R.id.iv_capture);

        // padding is 8% of the longer screen side
        int padding = 0;
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        // The padding is 8% of the longer screen side in pixels. For 1080 x 2340 that is 0.08 *
        // 2340 = 187.2, truncated to 187.
        padding = (int) (0.08f * (screenWidth > screenHeight ? screenWidth : screenHeight));
        captureIconView.setPadding(padding, padding, padding, padding);
        initFaceView();
        setupFaceTracking();
        setupTrackingMode();
        setupPanorama();
    }

    /**************************** Camera track mode ********************************************** */
    private void initObjectTrackView() {
        objectTrackView = findViewById(R.id.objectview);
        objectTrackView.setmCameraView(cameraView);
        objectTrackView.setBLEDevice(bleDevice);
        // The view counts as biaxial if either the gimbal dock info or the product id says so.
        // This dereferences bleDevice.getBleDevice(), so the dock manager must be set up first.
        objectTrackView.setBiaxial(DeviceCapabilities.isGimbalFullDockInfo(bleDevice.getBleDevice()) || DeviceCapabilities.isBiaxialDock(bleDevice.getBleDevice().getProductId()) );
        countTextView = findViewById(R.id.all_tv_capture);
        PrefUtils.applyTextStyle(countTextView);
        objectTrackView.setCountDownTv(countTextView);
        // The same TextView serves as both the countdown and the count display.
        objectTrackView.setCountTextView(countTextView);
        objectTrackView.setAcoustoOptical(acoustoOpticalHelper);
        extraControl = findViewById(R.id.view_photo_object_tracking);
        if (extraControl!= null) {
            extraControl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selected state is read first because it decides the branch after the
                    // overlay, controls, face tracking and tracker have all been reset.
                    boolean isSelected = v.isSelected();
                    overlayLayout2.removeAllViews();
                    hideControls2();
                    resetFaceTracking();
                    TrackerManager.getInstance().stop();
                    if (isSelected) {
                        hideObjectTrackButton();
                    } else {
                        enterObjectTrackMode();
                    }
                }
            });
        }
    }

    private void initFaceView() {
        faceView = findViewById(R.id.faceview);
        faceView.setCameraView(cameraView);
        faceView.setBLEDevice(bleDevice);
        faceView.setCaptureTxt(captureTextView);

        // When the capture image is hidden, null is passed so faceView gets no capture image.
        if (AppConfig.getInstance().isCaptureImgHidden()) {
            faceView.setCaptureImg(null);
        } else {
            faceView.setCaptureImg(captureIconView);
        }

        faceView.setAcoustoOptical(acoustoOpticalHelper);
        faceView.setOnFaceTrackingListener(new FaceTrackingListener() {
            @Override
            public void onAutoCaptureSingle() {
                GaTracker.getInstance().logTakePicAutoSingle(bleDevice.getBleDevice());
            }

            @Override
            public void onAutoCaptureDouble() {
                GaTracker.getInstance().logTakePicAutoDouble(bleDevice.getBleDevice());
            }

            @Override
            public void onAutoCaptureMulti() {
                GaTracker.getInstance().logTakePicAutoMulti(bleDevice.getBleDevice());
            }
        });
        // The face frame layout follows the beauty setting when the view is set up.
        faceView.setFaceFrameView( Settings.isGraphLateBeauty()?LayoutInflater.from(this).inflate(R.layout.gw_facetracking_frame_beauty,null):LayoutInflater.from(this).inflate(R.layout.gw_facetracking_frame,null));
        cameraView.setFaceDetectionAction(new CameraView.FaceDetectionListener() {
            @Override
            public void onFacesDetected(Camera.Face[] faces, Camera camera) {
                if (null != faceView) {
                    faceView.onFacesDetected(faces, camera, isCameraReady());
                }
            }
        });
        faceView.setCloserTip(new FaceView.CloserTipListener() {
            @Override
            public void onTooFar() {
                // The closer tip is shown while the subject is too far and cancelled when near.
                // closerTipDialog must exist before face callbacks arrive.
                closerTipDialog.show();
            }

            @Override
            public void onNear() {
                closerTipDialog.cancel();
            }
        });
        faceView.setFaceTrackingToast(new FaceView.FaceTrackingToastListener() {
            @Override
            public void onToastShow() {

                // The tracking error is shown only while the camera is active; hiding the toast
                // always releases the capture task.
                if (!isCameraActive()) {
                    return;
                }else{
                    showFaceTrackingError();
                }
            }

            @Override
            public void onToastHide() {
                releaseCaptureTask();
            }
        });
    }

}
