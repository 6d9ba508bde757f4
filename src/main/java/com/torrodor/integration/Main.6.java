package com.torrodor.integration;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.torrodor.acoustooptical.FocusController;
import com.torrodor.camare.PreviewResizer;
import com.torrodor.camera.CameraControl;
import com.torrodor.camera.CameraView;
import com.torrodor.device3.DeviceCapabilities;
import com.torrodor.config.AppConfig;
import com.torrodor.config.BleScanner;
import com.torrodor.config.GaTracker;
import com.torrodor.device.DeviceListPanel;
import com.torrodor.dialog.DialogHelper2;
import com.torrodor.dialog.RotateDialog;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.gui.CommentAdapter;
import com.torrodor.gui.FloatingImageAnimator;
import com.torrodor.lib.CustomActivity;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.live.LiveComment;
import com.torrodor.live.LiveSession;
import com.torrodor.panorama.PanoramaRecorder;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.settings.ExposureController;
import com.torrodor.settings.SettingsPopup;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.ToggleListener;
import com.galnovio.wonderfie.imageprocess.ImageProcessor;
import com.galnovio.wonderfie.member.cache.LiveStore;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Main extends CustomActivity implements ToggleListener {
    private RelativeLayout bottomLayout;
    RelativeLayout recorderContainer;
    private FrameLayout layoutSetting;
    private FrameLayout previewPlaceholder;
    private RotateLayout rotateLayout;
    private ImageView leftIcon;
    private ImageView captureButton;
    ImageView centerIcon;
    private ImageDisplayer imageLoader;
    private boolean panelShown;
    ImageView bottomIcon;
    private View extraControl;
    private PreviewResizer previewResizer;
    private ViewGroup broadcastLiveContent;
    private View broadcastLiveLayout;
    private LiveSession liveController;
    private ImageView liveFaceTrackIcon;
    private ImageView helpIcon;
    private ImageView liveMirrorIcon;
    private RelativeLayout bottomBar2;
    DockRemoteManager bleDevice;
    CameraControl cameraController2;
    PanoramaRecorder panoramaController;
    private FocusController acoustoOpticalHelper;
    private TextView scanTextView;
    private Toast toast;
    int lastMode;
    private long deviceScanTime;
    private long lastTapTime;
    DeviceListPanel deviceManager;
    private BleScanner bleScanner;
    private int dockAction;
    private SettingsPopup settingsPopup;
    private ExposureController cameraModeHelper;
    private RelativeLayout bottomPanel2;
    private TextView liveStatusText;
    private TextView broadcastTimeText;
    private ElapsedTimeTicker timerTask;
    private ImageView flashIcon2;
    private ImageView exitButton;
    private ListView commentList;
    private CommentAdapter commentAdapter;
    private Handler uiHandler;
    private RelativeLayout betaLayout;
    private FloatingImageAnimator emojiView;
    private boolean cameraReady;
    private boolean betaEnabled;
    private boolean exposureLocked;
    private boolean cameraRestartPending;
    CameraView cameraView;
    private ListView pointList;
    private View addPointButton;
    int lastRequestCode;
    private long elapsedMillis;
    private ImageView thumbnailView;
    private ImageView betaButton;
    private View dividerView;
    private ViewGroup menuContainer;
    private ImageView videoButton;
    private View cropView;
    private View overlayView;
    private View maskView;
    private int thumbSize = 0;
    Handler mainHandler = new Handler();
    private int dialogOrientation = 0;
    View activeView = null;
    private RotateDialog bleDialog = null;
    private RotateDialog colorFilter = null;
    private RotateDialog effectDialog = null;
    boolean fullscreen = false;
    private List<LiveComment> liveItems = new ArrayList<>();
    private boolean bleConnectedFlag = false;
    /**
     * Stops the scan only when bluetoothAdapter exists.
     */
    private Runnable bleRestartTask = new Runnable() {
        @Override
        public void run() {
            if (bluetoothAdapter != null) {
                stopBluetoothScan();
            }
        }
    };
    private SparseArray<CameraPreset> previewRequestMap = new SparseArray<>();
    /**
     * hasInstance is checked first, so getDialog is reached only when a dialog exists.
     */
    private Runnable dismissDialogTask = new Runnable() {
        @Override
        public void run() {
            if (DialogHelper2.hasInstance() && DialogHelper2.getDialog().isShowing()) {
                DialogHelper2.getDialog().dismiss();
            }
        }
    };
    private boolean bleScanPending = false;
    private long minActionIntervalMs = 1000L;
    private Runnable connectionCheckTask = new Runnable() {
        @Override
        public void run() {
            runConnectionCheck();
        }
    };
    private boolean firstLaunch = true;
    private List<ClipEntry> moveItems;
    private long pausedDuration;
    private long pauseStartMillis;

    // A point picked for a move-fast video, with its preview snapshot.
    private class ClipEntry {
        String imagePath;
        int frameStart;
        int count;
    }

    /**
     * recorderContainer is shared by several panels, and its tag names the owner ("Beta", "Video"
     * or null). If it is hidden, it is cleared and opened as Beta. If it shows Beta or carries no
     * tag, it is hidden. If another panel owns it, Beta takes it over.
     */
    private void toggleBetaPanel() {
        if (recorderContainer.getVisibility() == View.GONE) {
            recorderContainer.removeAllViews();
            recorderContainer.setVisibility(View.VISIBLE);
            setupBetaPanel();
            setViewsVisible(new View[]{betaButton});
            recorderContainer.setTag("Beta");
        } else if (recorderContainer.getTag() == null || recorderContainer.getTag().equals("Beta")) {
            recorderContainer.setVisibility(View.GONE);
            recorderContainer.setTag(null);
        } else {
            recorderContainer.setVisibility(View.VISIBLE);
            setupBetaPanel();
            setViewsVisible(new View[]{betaButton});
            recorderContainer.setTag("Beta");
        }
        // The panorama is dismissed whichever branch ran.
        dismissPanorama();
    }

    /**
     * With more than one configured effect, the button toggles the Video panel. With one effect or
     * none, recording starts directly.
     */
    private void onEffectClick() {
        List<String> effects = AppConfig.getInstance().getVideoEffects();
        if (effects.size() > 1) {
            if (recorderContainer.getVisibility() != View.GONE && recorderContainer.getTag().equals("Video")) {
                recorderContainer.setVisibility(View.GONE);
                recorderContainer.setTag(null);
            } else {
                recorderContainer.setVisibility(View.VISIBLE);
                setupSmartVideoPanel();
                setViewsVisible(new View[]{videoButton});
                recorderContainer.setTag("Video");
            }
        } else {
            GaTracker.getInstance().logVideo(bleDevice.getDockConnection(), cameraView.getCameraId() == 1);
            String effect = "normal";
            // An empty effect list keeps "normal", which falls to the default case and recording
            // mode 1.
            if (effects.size() > 0) {
                effect = AppConfig.getInstance().getVideoEffects().get(0);
            }

            // Unrecognised effect names also reach the default case.
            switch (effect) {
                case "time-lapse":
                    if (AppConfig.getInstance().isPopChooseVideoSpeed()) {
                        showFastSpeedDialog();
                    } else {
                        // Without the speed dialog, speed 3 is both logged and passed as the
                        // recording mode.
                        GaTracker.getInstance().logVideoFast(bleDevice.getDockConnection(), 3);
                        startRecordingMode(3);
                    }
                    break;
                case "custom":
                    startCustomVideo();
                    break;
                case "live-custom":
                    startCustomLive();
                    break;
                default:
                    startRecordingMode(1);
            }
        }

        dismissPanorama();
    }

    private void bindSettingLayout() {
        layoutSetting = (FrameLayout) findViewById(R.id.settingLay);
    }

    /**
     * Maps the tapped view to a group: public is 0, private is 1, friend is 2. An unknown id (-1),
     * or the group already in use, only hides the picker.
     */
    private void changeLiveGroup(int groupId) {
        int group = -1;
        if (groupId == R.id.privateGroup) {
            group = 1;
        } else if (groupId == R.id.publicGroup) {
            group = 0;
        } else if (groupId == R.id.friendGroup) {
            group = 2;
        }

        if (group != -1 && group != liveController.getBitrate() && liveController != null) {
            WFApp.getInstance().showProgress(this, null, null, false, true);
            // group is reassigned above, so a single-assignment copy is needed for the anonymous
            // callback to capture it.
            int targetGroup = group;
            liveController.start5(targetGroup, new LiveSession.ConnectCallback() {
                @Override
                public void onConnected() {
                    WFApp.getInstance().dismissProgress();
                    liveController.setState(targetGroup);
                    updatePrivacyView();
                    broadcastLiveContent.setVisibility(View.GONE);
                }

                @Override
                public void onConnectError(int errorCode) {
                    // On failure only the progress dialog is dismissed. The group and the visible
                    // picker are left unchanged.
                    WFApp.getInstance().dismissProgress();
                }
            });
        } else {
            broadcastLiveContent.setVisibility(View.GONE);
        }

    }

    private void addVideoPoint(int x, int y) {
        final ClipEntry entry = new ClipEntry();
        entry.frameStart = x;
        entry.count = y;
        ClipEntry latest = null;
        if (moveItems.size() > 0) {
            latest = moveItems.get(moveItems.size() - 1);
        }

        // A new point is kept only if it differs from the last one by at least 8 in x or in y.
        // With the last point at (100, 100), (105, 107) is refused as too close, while (108, 100)
        // is kept. The first point is always kept.
        if (latest == null || Math.abs(latest.frameStart - entry.frameStart) >= 8
                || Math.abs(latest.count - entry.count) >= 8) {
            // The snapshot comes from the next preview frame, so the list update, the button state
            // and the progress dismissal all wait for that callback. The caller's progress dialog
            // stays up until a frame arrives.
            cameraView.getCamera().setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    if (pointList != null) {
                        Camera.Parameters parameters = camera.getParameters();
                        int format = parameters.getPreviewFormat();
                        // For any other preview format no snapshot is taken, but the entry is
                        // still added with a null imagePath.
                        if (format == ImageFormat.NV21 || format == ImageFormat.YUY2 || format == ImageFormat.NV16) {
                            int w = parameters.getPreviewSize().width;
                            int h = parameters.getPreviewSize().height;
                            YuvImage image = new YuvImage(data, format, w, h, null);
                            Rect rect = new Rect(0, 0, w, h);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            image.compressToJpeg(rect, 100, baos);
                            byte[] jpeg = baos.toByteArray();

                            try {
                                // If creating the temp file fails, the exception is swallowed and
                                // imagePath stays null. The point is still added below.
                                File tempFile = File.createTempFile("345", "", getExternalCacheDir());
                                String path = tempFile.getAbsolutePath();
                                cameraView.savePhotoCorrected(jpeg, path, -1, false);
                                entry.imagePath = path;
                            } catch (IOException ex) {
                            }
                        }
                    }

                    addListItem(entry);
                    // Once the configured maximum is reached, the add button is removed as a list
                    // footer so no further points can be picked. Below the maximum it is
                    // re-enabled for the next pick.
                    if (moveItems.size() >= AppConfig.getInstance().getVideoMoveFastPointMax()) {
                        pointList.removeFooterView(addPointButton);
                    } else {
                        addPointButton.setEnabled(true);
                    }

                    WFApp.getInstance().dismissProgress();
                }
            });
        } else {
            Toast.makeText(Main.this, R.string.gw_move_fast_video_point_too_close, Toast.LENGTH_SHORT).show();
            // The add button is re-enabled here as well, so both the accepted path and the refused
            // path leave it usable.
            addPointButton.setEnabled(true);
            WFApp.getInstance().dismissProgress();
        }

    }

    /**
     * Codes 501 to 504 select a mode icon. Any other value changes nothing.
     */
    private void setModeIconEnabled(int mode, boolean enabled) {
        int viewId;
        switch (mode) {
            case 501:
                viewId = R.id.iv_single;
                break;
            case 502:
                viewId = R.id.iv_double;
                break;
            case 503:
                viewId = R.id.iv_multi;
                break;
            case 504:
                viewId = R.id.iv_movenotake;
                break;
            default:
                return;
        }

        setViewSelectedById(viewId, enabled);
    }

    private void setPreviewBitmap(Bitmap bitmap) {
        if (thumbnailView != null) {
            thumbnailView.setImageBitmap(bitmap);
        }

    }

    /**
     * A null child is ignored. activeView is cleared whichever view was detached.
     */
    private void detachView(View child) {
        if (child != null) {
            ViewGroup parent = (ViewGroup) child.getParent();
            parent.removeView(child);
            activeView = null;
        }

    }

    /**
     * Action codes used here are 10, 20 and 40. In tracking mode, a successful tryReset ends the
     * method. In the other branch, every success path returns early. recorderContainer is hidden
     * only after a failure alert in the tracking branch or when the dock is disconnected.
     */
    private void handleDockAction(View activateView, int action) {
        setViewsVisible(new View[]{activateView});
        dockAction = action;
        panoramaController.configureForRotation(action);
        if (isTrackingEnabled()) {
            if (panoramaController.tryReset()) {
                return;
            }
            showFaceAlert(getString(R.string.Invalid), getString(R.string.Dock_connection_failure), -1);
            disableViews(new View[]{activateView});
        } else {
            // Models that do not need panorama init start the panorama directly, once the
            // controller reports the device is ready.
            if (!DeviceCapabilities.isPanoramaInitModel(bleDevice.getDockConnection().getModelName())) {
                if (panoramaController.isDeviceReady()) {
                    startPanorama();
                    return;
                }
                showFaceAlert(getString(R.string.Invalid), getString(R.string.Dock_connection_failure), -1);
                disableViews(new View[]{activateView});
                return;
            }
            if (bleDevice.getDockConnection().connected) {
                // With a connected dock, 10 and 40 send the forward panorama command and 20 sends
                // the reverse one. Any other code sends nothing.
                if (action != 10) {
                    if (action == 20) {
                        bleDevice.getDockConnection().sendPanoramaReverseCommand();
                        return;
                    }
                    if (action != 40) {
                        return;
                    }
                }
                bleDevice.getDockConnection().sendPanoramaCommand();
                return;
            }
            showFaceAlert(getString(R.string.Invalid), getString(R.string.Dock_connection_failure), -1);
            disableViews(new View[]{activateView});
        }

        recorderContainer.setVisibility(View.GONE);
    }


    private void setViewEnabled(View view, boolean flag) {
        if (view != null) {
            view.setEnabled(flag);
        }

    }

    /**
     * Only one network-error dialog is shown at a time, because colorFilter is non-null while it
     * is up. It is cleared on confirm so a later error can show again.
     */
    private void showNetworkError(String message) {
        if (colorFilter == null) {
            (colorFilter = new RotateDialog(this, R.layout.custom_rotate_dialog)).setOrientation(dialogOrientation);
            message = liveController.getNetworkErrorMessage(this);
            colorFilter.showMessage(getString(R.string.wf_basic_network_error), message, getString(R.string.wf_basic_confirm), new Runnable() {
                @Override
                public void run() {
                    colorFilter = null;
                    // An empty completion callback is installed before stopLive, so nothing reacts
                    // when the session finishes.
                    liveController.setCompleteCallback(new LiveSession.CompleteCallback() {
                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onCompleteError(int errorCode) {
                        }
                    });
                    stopLive();
                    // A broadcast shorter than 180000 ms (3 minutes) is sent back to state 0. A
                    // longer one keeps the state stopLive chose, which is 5 or 0.
                    if (elapsedMillis < 180000L) {
                        setUiState(0);
                    }
                }
            }, null, null);
        }
    }

    /**
     * Without zoom support only a toast is posted.
     */
    private void setCapturePaused(boolean paused) {
        if (cameraView.isZoomSupported()) {
            cameraView.zoomOut(paused);
            refreshZoomBar();
        } else {
            postZoomToast();
        }
    }

    /**
     * If saving fails while the camera is ready, a restart is flagged and another one-shot preview
     * is requested, so the thumbnail can be retried.
     */
    private void saveJpegToCache(byte[] jpegData) {
        try {
            File tempFile = File.createTempFile("345", ".jpg", getExternalCacheDir());
            String path = tempFile.getAbsolutePath();
            cameraView.savePhotoToFile(jpegData, path, -1, true, false);
            if (liveController != null) {
                liveController.setThumbnailPath(path);
            }
        } catch (Exception ex) {
            if (cameraReady) {
                cameraRestartPending = true;
                cameraView.requestOneShotPreview();
            }
        }

    }

    /**
     * The name is built from the current millisecond, so two saves within the same millisecond
     * target the same path.
     */
    private void saveFrameAndShow(byte[] frameData, boolean applyFilter) {
        String path = FileStorage.getCameraDir() + File.separator + "fiebot_" + System.currentTimeMillis() + ".jpg";
        cameraView.savePhotoToFile(frameData, path, -1, applyFilter, true);

        try {
            if (thumbnailView != null) {
                final Bitmap bitmap = imageLoader.loadBitmapWithOptions(path, new com.c.a.b.a.e(thumbSize, thumbSize));
                // The bitmap is decoded on the calling thread and handed to the UI thread only to
                // be set.
                runOnUiThread(() -> setThumbnail(bitmap));
            }

            ImageProcessor.getInstance().enqueue(path, DeviceUtils.getActivityScreenWidth(this), DeviceUtils.getActivityScreenHeight(this));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void disableIds(int... ids) {
        for (int id : ids) {
            setViewSelectedById(id, false);
        }

    }

    private void disableViews(View... views) {
        for (View view : views) {
            setViewSelected(view, false);
        }

    }

    /**
     * The area is inflated with attachToRoot false and then added by hand. It starts hidden.
     */
    private void initBroadcastArea() {
        broadcastLiveLayout = LayoutInflater.from(this)
                .inflate(R.layout.allproj_fiebot_main_broadcast_area, bottomLayout, false);
        bottomLayout.addView(broadcastLiveLayout);
        broadcastLiveLayout.setVisibility(View.GONE);
        bottomBar2 = (RelativeLayout) broadcastLiveLayout.findViewById(R.id.rlytBroadcastLiving);
        bottomPanel2 = (RelativeLayout) broadcastLiveLayout.findViewById(R.id.rlytBroadcastEnd);
        liveStatusText = (TextView) bottomBar2.findViewById(R.id.tvBroadcastState);
        broadcastTimeText = (TextView) bottomBar2.findViewById(R.id.tvBroadcastTime);
        flashIcon2 = (ImageView) bottomBar2.findViewById(R.id.ivVideoStart);
        exitButton = (ImageView) bottomBar2.findViewById(R.id.ivVideoStop);
        liveFaceTrackIcon = (ImageView) bottomBar2.findViewById(R.id.ivLiveFaceTrack);
        View switchCameraIcon = bottomBar2.findViewById(R.id.ivLiveSwitchCamera);
        helpIcon = (ImageView) bottomBar2.findViewById(R.id.ivLiveConnectBle);
        liveMirrorIcon = (ImageView) bottomBar2.findViewById(R.id.ivLiveMirror);
        commentList = (ListView) bottomBar2.findViewById(R.id.lvComment);
        commentAdapter = new CommentAdapter(this);
        commentList.setAdapter(commentAdapter);
        betaLayout = (RelativeLayout) bottomBar2.findViewById(R.id.rlytMoodComment);
        emojiView = new FloatingImageAnimator(this, betaLayout);
        View uploadButton = bottomPanel2.findViewById(R.id.btnPublish);
        View discardButton = bottomPanel2.findViewById(R.id.btnDelete);
        ViewGroup privacyButton = (ViewGroup) bottomPanel2.findViewById(R.id.btnPrivacy);
        broadcastLiveContent = (ViewGroup) bottomPanel2.findViewById(R.id.broadcastLivePrivacy);
        // Any touch on the privacy overlay is consumed and hides it, so it closes from anywhere on
        // its surface.
        broadcastLiveContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                broadcastLiveContent.setVisibility(View.GONE);
                return true;
            }
        });
        // One listener serves every button in the array below and dispatches on view id.
        setClickListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.ivVideoStart) {
                    startLiveConnecting();
                } else if (id == R.id.ivVideoStop) {
                    liveController.setCompleteCallback(new LiveSession.CompleteCallback() {
                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onCompleteError(int errorCode) {
                        }
                    });
                    stopLive();
                } else if (id == R.id.btnPublish) {
                    WFApp.getInstance().showProgress(Main.this, "", "", false, true);
                    liveController.publishLive(new LiveStore.AddLiveCallback() {
                        @Override
                        public void onSuccess() {
                            WFApp.getInstance().dismissProgress();
                            setUiState(0);
                            showLiveEndDialog(1);
                        }

                        @Override
                        public void onFailure() {
                            WFApp.getInstance().dismissProgress();
                            showFaceAlert(null, getString(R.string.wf_live_publish_failed), -1);
                        }
                    });
                } else if (id == R.id.btnDelete) {
                    WFApp.getInstance().showProgress(Main.this, "", "", false, true);
                    liveController.setActionCallback(new LiveSession.ActionCallback() {
                        @Override
                        public void onDone() {
                            WFApp.getInstance().dismissProgress();
                            setUiState(0);
                            showLiveEndDialog(0);
                        }

                        @Override
                        public void onFail(int errorCode) {
                            WFApp.getInstance().dismissProgress();
                            showFaceAlert(null, getString(R.string.wf_live_delete_failed), -1);
                        }
                    });
                } else if (id == R.id.ivLiveConnectBle) {
                    connectDevice();
                } else if (id == R.id.ivLiveFaceTrack) {
                    onFaceTrackClick();
                } else if (id == R.id.ivLiveSwitchCamera) {
                    pauseCameraViews();
                    onSwitchCamera(true);
                } else if (id == R.id.btnPrivacy) {
                    // The privacy picker opens only while recording.
                    if (liveController.isRecording()) {
                        showGroupPicker();
                        broadcastLiveContent.setVisibility(View.VISIBLE);
                    }
                } else if (id == R.id.publicGroup || id == R.id.privateGroup || id == R.id.friendGroup) {
                    changeLiveGroup(id);
                } else if (id == R.id.ivLiveMirror) {
                    toggleModeFlag();
                }
            }
        }, new View[]{flashIcon2, exitButton, discardButton, uploadButton, liveFaceTrackIcon, switchCameraIcon, helpIcon, privacyButton, liveMirrorIcon});
    }

    /**
     * The previous picker is removed first so the layouts do not stack. The layout resource comes
     * from liveController.getPort().
     */
    private void showGroupPicker() {
        broadcastLiveContent.removeAllViews();
        View privacyLayout = LayoutInflater.from(this).inflate(liveController.getPort(), broadcastLiveContent, false);
        broadcastLiveContent.addView(privacyLayout);
        View.OnClickListener groupClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int viewId = view.getId();
                if (viewId == R.id.publicGroup || viewId == R.id.privateGroup || viewId == R.id.friendGroup) {
                    changeLiveGroup(viewId);
                }

            }
        };
        privacyLayout.findViewById(R.id.publicGroup).setOnClickListener(groupClickListener);
        privacyLayout.findViewById(R.id.friendGroup).setOnClickListener(groupClickListener);
        privacyLayout.findViewById(R.id.privateGroup).setOnClickListener(groupClickListener);
        updateLiveShareSelection();
    }

    final void applyDefaultQuality() {
        applyModeSelection(240);
    }

    /**
     * A live session pauses through its own path. Plain recording pauses only on API 24 (N) and
     * later; below that an alert is shown and the method returns before pauseStartMillis is set.
     */
    final void pauseCapture() {
        if (cameraView.isLiveSessionActive()) {
            cameraView.pauseLiveRecord();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            showFaceAlert("系统版本太低，无法暂停", "", -1);
            return;
        } else {
            cameraView.pauseRecording();
        }
        pauseStartMillis = System.currentTimeMillis();
    }

    /**
     * pausedDuration grows only in the live branch, measured from the pauseStartMillis set in
     * pauseCapture. Below API 24 a plain recording is left as it is.
     */
    final void resumeCapture() {
        if (cameraView.isLiveSessionActive()) {
            cameraView.resumeLiveRecord();
            pausedDuration += System.currentTimeMillis() - pauseStartMillis;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cameraView.resumeRecording();
        }

    }

    /**
     * This only stops the timer and the record check and labels the broadcast as ended. The
     * camera, the tracking and the dock are left running, unlike in stopLive.
     */
    private void finishLiveEnd() {
        betaEnabled = false;
        exposureLocked = false;
        mainHandler.removeCallbacks(timerTask);
        cameraView.cancelRecordCheck();
        liveStatusText.setText(R.string.gw_live_end);
    }

    /**
     * This is the full teardown. Pending 101 and 102 messages are removed so they do not fire
     * after the stop. It ends in state 5 if liveController is enabled, otherwise in state 0.
     */
    private void stopLive() {
        betaEnabled = false;
        exposureLocked = false;
        cameraReady = false;
        liveItems.clear();
        uiHandler.removeMessages(102);
        uiHandler.removeMessages(101);
        stopTracking();
        mainHandler.removeCallbacks(timerTask);
        cameraView.stopLiveMode();
        cameraView.cancelRecordCheck();
        refreshStateUi();
        cameraModeHelper.reset();
        bleDevice.stopDockTask();
        setUiState(liveController.isEnabled() ? 5 : 0);
    }

    /**
     * Face tracking and object tracking are exclusive: starting face tracking stops object
     * tracking. The tap stops tracking if either face icon is selected. If the camera is not
     * active, the connect dialog is shown instead.
     */
    final void onFaceTrackClick() {
        if (centerIcon != null) {
            if (centerIcon.isSelected() || liveFaceTrackIcon != null && liveFaceTrackIcon.isSelected()) {
                stopTracking();
            } else if (!isCameraActive()) {
                showConnectDialog();
            } else {
                startFaceTracking();
                if (bottomIcon != null && bottomIcon.isSelected()) {
                    stopObjectTracking();
                }
            }

        }
    }

    final void startFaceTracking() {
        // Outside a live session, when the config requires an opt-in the user has not made, a tip
        // is shown instead of starting tracking.
        if (!cameraView.isLiveSessionActive() && AppConfig.getInstance().isVideoFaceTrackingChoice() && !PreferenceStore.isChoiceVideoFaceTracking(this)) {
            showFaceAlert(null, getString(R.string.gw_tip_open_video_face_tracking), -1);
        } else {
            cameraController2.enableFaceDetection();
            cameraModeHelper.reset();
            setViewsVisible(new View[]{centerIcon, liveFaceTrackIcon});
            bleDevice.stopRemoteSession();
            disableFaceRefresh();
        }
    }

    final void stopTracking() {
        cameraController2.stopFaceDetection();
        cameraController2.resetTracking();
        disableViews(new View[]{centerIcon, liveFaceTrackIcon});
        enableFaceRefresh();
        // The dock refresh runs 60 ms after detection stops. bleDevice is checked again when the
        // delayed task runs.
        cameraView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bleDevice != null) {
                    bleDevice.refreshDock();
                }
            }
        }, 60L);
    }

    /**
     * Starting object tracking first stops face tracking if its icon is selected.
     */
    private void toggleObjectTracking() {
        if (bottomIcon != null) {
            if (bottomIcon.isSelected()) {
                stopObjectTracking();
            } else {
                if (centerIcon.isSelected()) {
                    stopTracking();
                }

                startObjectTracking();
            }

        }
    }

    final void stopObjectTracking() {
        disableViews(new View[]{bottomIcon});
        exitObjectTrackMode();
    }

    private void startObjectTracking() {
        if (AppConfig.getInstance().isVideoFaceTrackingChoice() && !PreferenceStore.isChoiceVideoFaceTracking(this)) {
            showFaceAlert(null, getString(R.string.gw_tip_open_video_face_tracking), -1);
        } else {
            showFaceAlert(null, getString(R.string.gw_tip_open_video_object_tracking), -1);
            setViewsVisible(new View[]{bottomIcon});
            showObjectTrack(2);
        }
    }

    final void hideObjectTrackIcon() {
        disableViews(new View[]{bottomIcon});
        exitObjectTrackMode();
    }

    /**
     * Besides leaving object-track mode, this also deselects the iv_obj_track icon and
     * extraControl.
     */
    private void hideObjectTrackButton() {
        disableIds(new int[]{R.id.iv_obj_track});
        disableViews(new View[]{extraControl});
        exitObjectTrackMode();
    }
}
