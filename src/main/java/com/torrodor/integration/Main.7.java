package com.torrodor.integration;

import android.bluetooth.BluetoothAdapter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.torrodor.adapter.SpeedAdapter;
import com.torrodor.adapter.TimeAdapter;
import com.torrodor.camare.TrackerManager;
import com.torrodor.camera.CameraView;
import com.torrodor.config.AppConfig;
import com.torrodor.config.GaTracker;
import com.torrodor.config.TextFormatter;
import com.torrodor.device3.DeviceCapabilities;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.dialog.RotateDialog;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.gui.ListDialog;
import com.torrodor.lib.CustomActivity;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.settings.SettingsPopup;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.ToggleListener;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfiedock.model.DockManager;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera activity that builds the beta, panorama and smart-video panels. It also drives the
 * multi-point move-fast video flow, which has a prepare popup, a confirm popup and an end dialog.
 */
public class Main extends CustomActivity implements ToggleListener {

    private static final String galleryUiKey = ConfigManager.getInstance().getConfig("GalleryUi", "ui");

    // -- UI references ----------------------------------------------------------
    private RelativeLayout overlayLayout;
    RelativeLayout overlayLayout2;
    private RotateLayout rotateLayout;
    private ImageView leftIcon;
    private ImageView captureButton;
    ImageView centerIcon;
    private ImageView flashButton;
    private LinearLayout bottomBar;
    private TextView elapsedTimeText;
    private TextView totalTimeText;
    private TextView mediaProfileText;
    private long ffmpegLeftTime;
    private ImageDisplayer imageLoader;
    private boolean faceTrackingEnabled;
    ImageView bottomIcon;

    private View hintBarView;
    private View fastVideoButton;
    private View modePanel;
    private View bottomControl;
    private View extraControl;
    // -- Controller instances ---------------------------------------------------
    DockRemoteManager bleDevice;
    com.torrodor.camera.CameraControl cameraController2;
    com.torrodor.panorama.PanoramaRecorder panoramaController;
    private SettingsPopup bleManager;
    private ListDialog guiHelper;
    private RelativeLayout betaLayout;
    private boolean betaEnabled;
    private boolean exposureLocked;
    private boolean cameraRestartPending;
    private BluetoothAdapter bluetoothAdapter;
    CameraView cameraView;
    Handler mainHandler = new Handler();

    private int orientation = 0;
    private int dialogOrientation = 0;
    private ImageView effectButton;

    private View bottomPanel2;
    private RotateDialog endDialog = null;

    private int currentMode = 0;

    private boolean liveFacebookTask = false;

    private boolean inMoveFast = false;

    private View cropView;

    private boolean isAutoFocusOn = false;

    /**
     * Fires action 501 only while the dock device is connected. getDevice() must be non-null when
     * this runs.
     */
    private Runnable autoStartRunnable = new Runnable() {
        @Override
        public void run() {
            if (bleDevice.getDevice().connected) {
                onCameraAction(501);
            }
        }
    };

    boolean gridEnabled = false;
    boolean recording = false;

    private final Object syncLock = new Object();

    private void setupBetaPanel() {
        int betaLayoutId = R.layout.allproj_fiebot_beta;

        View betaRoot = LayoutInflater.from(this).inflate(betaLayoutId, overlayLayout2, false);
        attachAlertView(backButton, betaRoot);

        // Looked up on the activity, so attachAlertView must already have placed betaRoot in the
        // view hierarchy. Moving this above the attach would return null.
        ImageView gestureButton = (ImageView) findViewById(R.id.ivBetaGesture);
        ImageView objectTrackIcon1 = (ImageView) findViewById(R.id.ivBetaObjTrackMode1);
        ImageView objectTrackIcon2 = (ImageView) findViewById(R.id.ivBetaObjTrackMode2);

        View.OnClickListener betaClickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                int clickId = v.getId();
                // Runs for every beta button before the per-button action.
                cameraController2.resetState();

                if (clickId == R.id.ivBetaGesture) {
                    if (v.isSelected()) {
                        v.setSelected(false);
                    } else {
                        v.setSelected(true);
                    }

                    hideObjectTrackButton();

                    // Start or stop is chosen from the tracker's running state, not from the
                    // button's selected flag.
                    if(!TrackerManager.getInstance().isRunning()) {
                        GaTracker.getInstance().logGesture(bleDevice.getDevice(), true);
                        showFaceAlert(Main.this, "", getString(R.string.GestureBeta), R.drawable.allproj_v_hover);

                        TrackerManager.getInstance().start();

                        cameraController2.startTracking();

                    } else {
                        GaTracker.getInstance().logGesture(bleDevice.getDevice(), false);
                        TrackerManager.getInstance().stop();
                    }
                } else if (clickId == R.id.ivBetaObjTrackMode2) {
                    showFaceAlert(Main.this, null, getString(R.string.ObjectTrackBeta), R.drawable.allproj_object_hover);
                    beginLivePreview(100);
                }
                else if (clickId == R.id.ivBetaObjTrackMode1) {
                    showFaceAlert(Main.this, null, getString(R.string.ObjectTrackBeta), R.drawable.allproj_object2_hover);
                    beginLivePreview(101);
                }
            }
        };

        gestureButton.setOnClickListener(betaClickListener);
        objectTrackIcon1.setOnClickListener(betaClickListener);
        objectTrackIcon2.setOnClickListener(betaClickListener);
    }

    private void setupSmartFunPanel() {
        // Gimbal and non-gimbal layouts must both contain the four button ids wired below.
        int smartLayoutId = DeviceSettings.isChoiceGimbal(this) ? R.layout.allproj_fiebot_smartfun_gimbal : R.layout.allproj_fiebot_smartfun;

        View smartRoot = LayoutInflater.from(this).inflate(smartLayoutId, overlayLayout2, false);
        attachAlertView(focusIcon, smartRoot);

        View.OnClickListener panoClickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                int actionId = v.getId();
                // Runs for every button, including party, which has no panorama action of its own.
                dismissPanorama();

                if (actionId == R.id.iv_smart_pano180) {
                    updatePanoramaButtons(10);
                    GaTracker.getInstance().logPanorama180(bleDevice.getDevice());
                } else if (actionId == R.id.iv_smart_pano360) {
                    updatePanoramaButtons(20);
                    GaTracker.getInstance().logPanorama360(bleDevice.getDevice());
                } else if (actionId == R.id.iv_smart_party) {
                    // Party mode has no panorama action
                } else if (actionId == R.id.iv_smart_pano180_center) {
                    updatePanoramaButtons(40);
                    GaTracker.getInstance().logPanorama180Center(bleDevice.getDevice());
                }
            }
        };
        findViewById(R.id.iv_smart_pano180).setOnClickListener(panoClickListener);
        findViewById(R.id.iv_smart_pano180_center).setOnClickListener(panoClickListener);
        findViewById(R.id.iv_smart_pano360).setOnClickListener(panoClickListener);
        findViewById(R.id.iv_smart_party).setOnClickListener(panoClickListener);
        // Rotation is applied only when face tracking is off.
        if (!faceTrackingEnabled) {
            rotateViewById(R.id.iv_smart_pano180, orientation);
            rotateViewById(R.id.iv_smart_pano180_center, orientation);
            rotateViewById(R.id.iv_smart_pano360, orientation);
            rotateViewById(R.id.iv_smart_party, orientation);
        }
    }

    private void setupSmartVideoPanel() {
        View smartRoot = LayoutInflater.from(this).inflate(
                R.layout.allproj_fiebot_smartvideo_full,
                overlayLayout2, false);

        // Buttons are shown only for video types listed in the config. The move button also needs
        // canUseMoveCustom(). Lookups go through smartRoot because it is not attached yet.
        List<String> supportedSmartVideoTypes = AppConfig.getInstance().getVideoTypes();
        rotateChildViewById(R.id.iv_smart_video_normal, supportedSmartVideoTypes.contains("normal") ? View.VISIBLE : View.GONE, smartRoot);
        rotateChildViewById(R.id.iv_smart_video_fast, supportedSmartVideoTypes.contains("time-lapse") ? View.VISIBLE : View.GONE, smartRoot);
        rotateChildViewById(R.id.iv_smart_video_move, supportedSmartVideoTypes.contains("custom") && canUseMoveCustom() ? View.VISIBLE : View.GONE, smartRoot);
        rotateChildViewById(R.id.iv_smart_video_live_custom, supportedSmartVideoTypes.contains("live-custom") ? View.VISIBLE : View.GONE, smartRoot);

        // After this attach, the activity-level rotateViewById calls below can find the buttons.
        attachAlertView(videoButton, smartRoot);

        View.OnClickListener videoClickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                int actionId = v.getId();
                if (actionId == R.id.iv_smart_video_normal) {
                    // currentMode outlives the panel. With the PicBot UI it decides which button
                    // is re-shown when the panel is rebuilt. While it is still 0, none is.
                    currentMode = 1;
                    GaTracker.getInstance().logVideo(bleDevice.getDevice(), cameraView.getCameraId() == 1);
                    startRecordingMode(1);
                } else if (actionId == R.id.iv_smart_video_fast) {
                    currentMode = 2;
                    // Without the chooser, fast video always records at speed 3.
                    if (AppConfig.getInstance().isPopChooseVideoSpeed()) {
                        showFastSpeedDialog();
                    } else {
                        GaTracker.getInstance().logVideoFast(bleDevice.getDevice(), 3);
                        startRecordingMode(3);
                    }
                } else if (actionId == R.id.iv_smart_video_move) {
                    currentMode = 3;
                    // Rechecked at click time because the dock may have disconnected since the
                    // panel was built. performClick runs the listener synchronously, so
                    // currentMode ends up as 2.
                    if (canUseMoveCustom()) {
                        startMoveFastMode();
                    } else {
                        if (fastVideoButton != null)
                            fastVideoButton.performClick();
                    }
                } else if (actionId == R.id.iv_smart_video_live_custom) {
                    currentMode = 4;
                    startCustomLive();
                }
                // galleryUiKey is read once at class load, with "ui" as the default when the
                // config lacks the key.
                if (galleryUiKey.equals("PicBot")) {
                    updateModeIcons(665);
                    cameraController2.applyState();
                    resetFaceTracking();
                    hideSmartPicOptions();
                }
            }
        };
        hintBarView = smartRoot.findViewById(R.id.iv_smart_video_normal);
        hintBarView.setOnClickListener(videoClickListener);
        fastVideoButton = smartRoot.findViewById(R.id.iv_smart_video_fast);
        fastVideoButton.setOnClickListener(videoClickListener);
        modePanel = smartRoot.findViewById(R.id.iv_smart_video_move);
        // May be null when the inflated layout lacks this view; the listener is then skipped.
        if (modePanel != null)
            modePanel.setOnClickListener(videoClickListener);
        bottomControl = smartRoot.findViewById(R.id.iv_smart_video_live_custom);
        if (bottomControl != null)
            bottomControl.setOnClickListener(videoClickListener);
        if (!faceTrackingEnabled) {
            rotateViewById(R.id.iv_smart_video_normal, orientation);
            rotateViewById(R.id.iv_smart_video_fast, orientation);
            rotateViewById(R.id.iv_smart_video_move, orientation);
            rotateViewById(R.id.iv_smart_video_live_custom, orientation);
        }

        if (galleryUiKey.equals("PicBot")) {
            if (currentMode == 1) {
                setViewsVisible(hintBarView);
            } else if (currentMode == 2) {
                setViewsVisible(fastVideoButton);
            } else if (currentMode == 3) {
                setViewsVisible(modePanel);
            } else if (currentMode == 4) {
                setViewsVisible(bottomControl);
            }
        }
    }

    private void showFastSpeedDialog() {
        // guiHelper is shared, so earlier title, message, items and listener are cleared first.
        guiHelper.reset();
        guiHelper.setTitle(getString(R.string.gw_video_fast));
        guiHelper.setMessage(getString(R.string.gw_video_fast_speed_up));
        ArrayList<ListDialog.OptionItem> items = new ArrayList<>();
        int[] speedOptions = {3, 5, 10, 15, 30, 60, 120};
        for (int speed : speedOptions) {
            items.add(new ListDialog.OptionItem(String.valueOf(speed), getString(R.string.gw_video_fast_speed, speed)));
        }
        guiHelper.setItems(items);
        guiHelper.setItemListener(new ListDialog.OnItemClickListener() {
            @Override
            public void onItemClick(View view, String item) {
                // Item keys are the numeric speed strings built above, so parsing back to an int
                // cannot fail for these items.
                int speed = Integer.valueOf(item);
                GaTracker.getInstance().logVideoFast(bleDevice.getDevice(), speed);
                startRecordingMode(speed);
                guiHelper.hide();
            }
        });
        guiHelper.show();
    }

    private boolean canUseMoveCustom() {
        DockManager dManager = DockManager.getInstance();
        // Only the first registered model is checked. An empty model list throws here. The model
        // named in the literal is excluded before any capability check.
        if ("M4 Lite".equals(dManager.getDockItem((String) dManager.getMyModels().get(0)).getName())) {
            return false;
        }
        // All four conditions must hold, which includes the dock being connected right now.
        return DeviceSettings.isChoiceFullGimbal(this) && DeviceCapabilities.isGimbalFullDockInfo(bleDevice.getDevice()) &&
                bleDevice.getDevice().connected && AppConfig.getInstance().isSupportMoveFastDock(bleDevice.getDevice().getModel());
    }

    // Move-fast video

    Runnable hideTask;
    com.torrodor.gimbal.PositionSequencer moveFastAnalyzer;
    private ViewGroup leftBar;
    private ImageView faceIcon;
    private ImageView backButton;
    private ViewGroup menuContainer;
    private ImageView focusIcon;
    private ImageView videoButton;
    private ImageView extraIcon;
    private View extraPanel;
    private View topPanel;

    private void startMoveFastMode() {
        // Any running device session is stopped before the move-fast setup starts.
        if (bleDevice.getDevice() != null && bleDevice.getDevice().connected) {
            bleDevice.getDevice().stopSession();
        }
        if (cameraView != null) {
            cameraView.selectMediaProfile();
        }
        // resetMoveFastState makes leftBar, menuContainer and extraControl visible again.
        makeViewsGone(leftBar, menuContainer, overlayLayout2, extraControl);
        disableViews(videoButton);
        if (fastPopup != null && fastPopup.isShowing()) {
            fastPopup.dismiss();
        }

        showMoveFastPopup();
    }

    private PopupWindow fastPopup;
    private ListView pointList;
    private View addPointButton;
    private PrepareListAdapter prepareAdapter;
    private List<ClipEntry> moveItems;
    boolean moveFastStarted;
    boolean capturing;
    private boolean cameraLocked;
    int pendingFrom;
    int lastMode;
    private Runnable clearTask;

    private void showMoveFastPopup() {
        // Built lazily and kept until resetMoveFastState nulls it. -1 by -1 is match-parent, and
        // true makes the popup focusable.
        if (fastPopup == null) {
            View prepareLayout = getLayoutInflater().inflate(R.layout.gw_prepare_move_fast, null, false);
            fastPopup = new PopupWindow(prepareLayout, -1, -1, true);
            // A background drawable lets the popup handle the back key and outside touches on
            // older platform versions.
            fastPopup.setBackgroundDrawable(new BitmapDrawable());
            fastPopup.setAnimationStyle(R.style.AnimationFade);
            fastPopup.setOutsideTouchable(false);
            fastPopup.setFocusable(true);

            // Swallow clicks on the popup background
            prepareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {}
            });

            prepareLayout.setFocusable(true);
            prepareLayout.setFocusableInTouchMode(true);

            prepareLayout.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nulling the confirm popup makes it rebuild on the next pass. The dismiss
                    // below triggers the listener, which resets state because cameraLocked is
                    // false.
                    fastConfirmPopup = null;
                    fastPopup.dismiss();
                    fastPopup = null;
                }
            });
            prepareLayout.findViewById(R.id.tv_next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At least two points are required. cameraLocked is set before the dismiss so
                    // the prepare popup's dismiss listener keeps the move-fast state and preview
                    // size for the confirm step. The listener then clears the flag.
                    if (moveItems.size() > 1) {
                        cameraLocked = true;
                        showMoveFastConfirm();
                        fastPopup.dismiss();
                    } else {
                        Toast.makeText(Main.this, R.string.gw_move_fast_video_point_less_2, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            pointList = (ListView) prepareLayout.findViewById(R.id.lv_prepare);
            // A freshly built popup starts with no points.
            moveItems.clear();
            prepareAdapter = new PrepareListAdapter();
            pointList.setAdapter(prepareAdapter);

            addPointButton = LayoutInflater.from(this).inflate(R.layout.gw_prepare_move_fast_add, pointList, false);
            addPointButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled while a capture is pending, so a second tap cannot start an
                    // overlapping capture.
                    addPointButton.setEnabled(false);
                    moveFastStarted = true;
                    capturing = true;

                    // The posted runnable nulls itself first so a later reset does not try to
                    // remove it. It also cancels the 5-second clearTask before adding the point
                    // from pendingFrom and lastMode.
                    hideTask = new Runnable() {
                        @Override
                        public void run() {
                            hideTask = null;
                            mainHandler.removeCallbacks(clearTask);

                            addVideoPoint(pendingFrom, lastMode);
                        }
                    };
                    // The device capture is a short pulse: stopCapture follows 60 ms after
                    // startCapture.
                    bleDevice.getDevice().startCapture();
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bleDevice.getDevice().stopCapture();
                        }
                    }, 60L);

                    WFApp.getInstance().showProgress(Main.this, null, null, false, true);
                    // clearTask fires after 5000 ms unless hideTask cancels it first.
                    mainHandler.postDelayed(clearTask, 5 * 1000L);
                }
            });
            pointList.addFooterView(addPointButton);

            fastPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Reset only runs when the user left the flow. Moving on to the confirm step
                    // sets cameraLocked, which keeps the collected points and camera state.
                    if (!cameraLocked) {
                        resetMoveFastState();
                        if (cameraView != null)
                            cameraView.restorePreviewSize();
                    }
                    cameraLocked = false;
                }
            });
        }
        // 5 is Gravity.RIGHT. With match-parent size, the popup covers the root view either way.
        fastPopup.showAtLocation(findViewById(R.id.rl_root), 5, 0, 0);
    }

    private PopupWindow fastConfirmPopup;
    private TextView durationText;
    private boolean flashOn;

    private void showMoveFastConfirm() {
        if (fastConfirmPopup == null) {
            View confirmLayout = getLayoutInflater().inflate(R.layout.gw_prepare_move_fast_confirm, null, false);
            fastConfirmPopup = new PopupWindow(confirmLayout, -1, -1, true);
            fastConfirmPopup.setBackgroundDrawable(new BitmapDrawable());
            fastConfirmPopup.setAnimationStyle(R.style.AnimationFade);
            fastConfirmPopup.setOutsideTouchable(false);
            fastConfirmPopup.setFocusable(true);

            // Swallow clicks on the popup background
            confirmLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {}
            });

            confirmLayout.setFocusable(true);
            confirmLayout.setFocusableInTouchMode(true);

            confirmLayout.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMoveFastPopup();
                    fastConfirmPopup.dismiss();
                }
            });

            GridView speedGridView = (GridView) confirmLayout.findViewById(R.id.gv_speed);
            GridView timeGridView = (GridView) confirmLayout.findViewById(R.id.gv_time);

            final SpeedAdapter speedAdapter = new SpeedAdapter(this, new int[] {120, 60, 30, 15, 5}, 60);
            final TimeAdapter timeAdapter = new TimeAdapter(this, new int[] {30, 60, 180, 300, 600, 1800}, 300);
            speedGridView.setAdapter(speedAdapter);
            timeGridView.setAdapter(timeAdapter);

            speedGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Either grid change recomputes the tip from the current speed and time pair.
                    speedAdapter.setSelectedValue(((Integer) speedAdapter.getItem(position)).intValue());
                    speedAdapter.notifyDataSetChanged();
                    updateRecordingTime(speedAdapter.getSelectedValue(), timeAdapter.getSelectedValue());
                }
            });
            timeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    timeAdapter.setSelectedValue(((Integer) timeAdapter.getItem(position)).intValue());
                    timeAdapter.notifyDataSetChanged();
                    updateRecordingTime(speedAdapter.getSelectedValue(), timeAdapter.getSelectedValue());
                }
            });

            durationText = (TextView) confirmLayout.findViewById(R.id.tv_time_tip);
            // Fills the tip once for the initial selections, before any grid click.
            updateRecordingTime(speedAdapter.getSelectedValue(), timeAdapter.getSelectedValue());

            confirmLayout.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // flashOn acts as a "confirmed" flag. It is set before dismissing so the
                    // confirm popup's dismiss listener does not reopen the prepare popup. The
                    // listener clears it again.
                    flashOn = true;
                    startBatchTransfer(moveItems, speedAdapter.getSelectedValue(), timeAdapter.getSelectedValue());
                    fastConfirmPopup.dismiss();
                }
            });
            fastConfirmPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Any dismissal other than confirm (back key or the back icon) returns to the
                    // prepare popup.
                    if (!flashOn) {
                        showMoveFastPopup();
                    }
                    flashOn = false;
                }
            });
        }
        fastConfirmPopup.showAtLocation(findViewById(R.id.rl_root), 5, 0, 0);
    }

    final void showMoveFastEndDialog() {
        // Only one end dialog exists at a time. Its confirm action clears the field so a later
        // call can show it again. Nothing is shown when both title and message are empty.
        if (endDialog == null) {
            String title = getString(R.string.gw_move_fast_video_end_title);
            String message = getString(R.string.gw_move_fast_video_end_message);
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(message))
                return;
            endDialog = new RotateDialog(this, R.layout.custom_rotate_dialog);
            // Orientation must be set before showing so the dialog opens rotated.
            endDialog.setOrientation(dialogOrientation);
            endDialog.showDialog(title, message, getString(R.string.wf_basic_confirm), new Runnable() {
                @Override
                public void run() {
                    endDialog = null;
                }
            }, null, null);
        }
    }

    private void setupVideoPrepareUi() {
        setViewVisibilityById(R.id.videoPrepareFrame, View.GONE);
        makeViewsGone(leftIcon, captureButton, centerIcon, flashButton, bottomIcon);
        makeViewsVisible(rotateLayout, bottomBar);
        // Rotation is skipped when the config turns off video-area rotation.
        if (!AppConfig.getInstance().isNoVideoAreaRotation())
            setViewRotation(rotateLayout, dialogOrientation);
        elapsedTimeText.setText("00:00:00");
        // The value is multiplied by 1000, so a return of 90 becomes 90000 before formatting.
        ffmpegLeftTime = cameraView.getFFmpegLeftTime() * 1000L;
        totalTimeText.setText(TextFormatter.formatDuration(ffmpegLeftTime, false));
        CameraView mcv = cameraView;
        if (mcv != null) {
            mediaProfileText.setText(mcv.getCurrentMediaProfile().getName());
        }
    }

    private Runnable elapsedTimer;
    private void resetMoveFastState() {
        mainHandler.removeCallbacks(elapsedTimer);

        rotateLayout.setVisibility(View.GONE);
        makeViewsVisible(leftBar, menuContainer, extraControl);

        // The popups are only dropped here, not dismissed. Dropping them forces the next entry
        // into the flow to rebuild both popups and their adapters.
        fastPopup = null;
        fastConfirmPopup = null;
        pointList = null;
        addPointButton = null;
        prepareAdapter = null;
        moveFastStarted = false;
        capturing = false;
        cameraLocked = false;
        flashOn = false;
        durationText = null;

        // A pending point-add callback is cancelled so it cannot fire after the flow has ended.
        if (hideTask != null) {
            mainHandler.removeCallbacks(hideTask);
            hideTask = null;
        }

        if (moveFastAnalyzer != null) {
            moveFastAnalyzer.stop();
            moveFastAnalyzer = null;
        }

        // The dock is refreshed first. Capture is restored 60 ms later, and only if the device is
        // connected at reset time.
        bleDevice.refreshDock();
        if (bleDevice.getDevice() != null && bleDevice.getDevice().connected) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bleDevice.getDevice().restoreCapture();
                }
            }, 60L);
        }
    }

    /**
     * Detaches the dismiss listener first so the reset runs exactly once, here, rather than also
     * from the listener. For the same reason the preview size is restored here.
     */
    final void dismissMoveFastPopups() {
        if (fastPopup != null && fastPopup.isShowing()) {
            fastPopup.setOnDismissListener(null);
            fastPopup.dismiss();
            if (cameraView != null)
                cameraView.restorePreviewSize();
        }
        fastConfirmPopup = null;
        resetMoveFastState();
    }

    // -- Inner Classes ----------------------------------------------------------

    private static class ItemViewHolder {
        ImageView icon; TextView label;
    }

    /**
     * Backs the point list with moveItems. Callers must notify the adapter after changing the
     * list. The add button is a list footer, not an adapter item.
     */
    private class PrepareListAdapter extends BaseAdapter {
        @Override public int getCount() { return moveItems.size(); }

        @Override public Object getItem(int position) { return moveItems.get(position); }

        @Override public long getItemId(int position) { return position; }

        /**
         * Reuses recycled rows through the holder stored in the row tag.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            ClipEntry item = (ClipEntry) getItem(position);
            ItemViewHolder holder;
            if (convertView == null) {
                holder = new ItemViewHolder();
                View row = LayoutInflater.from(Main.this).inflate(R.layout.gw_prepare_move_fast_item, parent, false);
                holder.label = (TextView) row.findViewById(R.id.tv_num);
                holder.icon = (ImageView) row.findViewById(R.id.iv_thumb);
                row.setTag(holder);
                convertView = row;
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            // Rows are numbered from 1. The first point shows "1".
            holder.label.setText(String.valueOf(position + 1));
            imageLoader.displayImage(item.imagePath, holder.icon);
            return convertView;
        }
    }

    private class ClipEntry {
        String imagePath; int frameStart; int count;
    }
}
