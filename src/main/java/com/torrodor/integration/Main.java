package com.torrodor.integration;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.torrodor.dock.BleClient;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.dock.FirmwareUpdater;
import com.torrodor.camare.ObjectTrackView;
import com.torrodor.camare.PreviewResizer;
import com.torrodor.camera.CameraControl;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.FaceSurfaceView;
import com.torrodor.camera.FaceView;
import com.torrodor.config.AppConfig;
import com.torrodor.config.BleScanner;
import com.torrodor.config.TextFormatter;
import com.torrodor.device.DeviceListPanel;
import com.torrodor.device3.DeviceCapabilities;
import com.torrodor.device3.SoundPlayer;
import com.torrodor.dialog.AlertHelper;
import com.torrodor.dialog.DialogFactory;
import com.torrodor.dialog.DialogHelper;
import com.torrodor.dialog.DialogHelper2;
import com.torrodor.dialog.RotateDialog;
import com.torrodor.gui.MenuPanel;
import com.torrodor.gui.ModeSelector;
import com.torrodor.gui.PanoramaActivity;
import com.torrodor.gui.TipPanel;
import com.torrodor.lib.CustomActivity;
import com.torrodor.live.LiveComment;
import com.torrodor.live.LiveController;
import com.torrodor.media.MediaManager;
import com.torrodor.movefast.MoveFastAnalyzer;
import com.torrodor.panorama.PanoramaRecorder;
import com.torrodor.panorama.Stitcher;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.settings.CameraModeTracker;
import com.torrodor.settings.SettingsDialog;
import com.torrodor.settings.SettingsMenu;
import com.torrodor.settings.SettingsPanel;
import com.torrodor.settings.SettingsStore;
import com.torrodor.settings.SettingsView;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.ToggleListener;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.view.VerticalSeekBar;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.opencv.core.Mat;

public class Main extends CustomActivity implements ToggleListener {

    private class ElapsedTimeTicker implements Runnable {

        TextView timeLabel;
        String format;
        int delayMs;

        ElapsedTimeTicker(TextView label, String format, int delayMs) {
            timeLabel = label;
            this.format = format;
            this.delayMs = delayMs;
        }

        @Override
        public void run() {
            long delay = 1000L;
            // While the recording is paused, the elapsed value and the live start time are left
            // untouched and the check repeats every second. Once recording runs, the check repeats
            // every delayMs instead.
            if (cameraView != null && cameraView.recording && cameraView.isRecordingPaused()) {
                setViewVisibility(flashIcon, View.VISIBLE);
            } else {
                // Time spent paused is subtracted, so the label and the live controller only count
                // recorded time.
                elapsedMillis = System.currentTimeMillis() - startTimeMillis - pausedDuration;
                String elapsedTimeText = TextFormatter.formatDuration(elapsedMillis, false);
                // The live controller is given whole seconds, truncated. For example, 2999 ms
                // becomes 2.
                liveController.setStartTime(elapsedMillis / 1000L);
                timeLabel.setText(elapsedTimeText);
                delay = delayMs;
            }
            // Always reposts, so this ticker only stops when it is removed from mainHandler.
            mainHandler.postDelayed(this, delay);
        }
    }

    private static class ItemViewHolder {
        ImageView icon;
        TextView label;
    }

    private class MoveItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return moveItems.size();
        }

        @Override
        public Object getItem(int position) {
            return moveItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ClipEntry item = (ClipEntry) getItem(position);
            ItemViewHolder holder;
            // New row views get a holder with their child views looked up once. Recycled views
            // reuse the holder kept in their tag.
            if (convertView == null) {
                holder = new ItemViewHolder();
                View itemView = LayoutInflater.from(Main.this).inflate(R.layout.gw_prepare_move_fast_item, parent, false);
                holder.label = (TextView) itemView.findViewById(R.id.tv_num);
                holder.icon = (ImageView) itemView.findViewById(R.id.iv_thumb);
                itemView.setTag(holder);
                convertView = itemView;
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            // Item labels are numbered from 1, while positions start at 0.
            holder.label.setText(String.valueOf(position + 1));
            imageLoader.displayImage(item.imagePath, holder.icon);
            return convertView;
        }
    }

    private class ClipEntry {
        String imagePath;
        int frameStart;
        int count;
    }

    private static class CameraPreset {
        int width;
        int height;
    }

    /**
     * Read once when the class loads, so later config changes are not seen here.
     */
    private static final String galleryUiKey = ConfigManager.getInstance().getConfig("GalleryUi", "ui");
    private RelativeLayout overlayLayout;
    private RelativeLayout overlayLayout2;
    private VerticalSeekBar zoomSeekBar;
    RelativeLayout bottomLayout;
    private FrameLayout overlayFrame;
    private FrameLayout connectLayout;
    private RotateLayout faceTrackingLayout;
    private RotateLayout rotateLayout;
    private RotateLayout rightLayout;
    private ImageView videoButton;
    private ImageView flashIcon;
    private ImageView cameraButton;
    private ImageView bigButton;
    ImageView centerIcon;
    private ImageView bleButton;
    private LinearLayout bottomBar;
    private TextView elapsedTimeText;
    private TextView totalTimeText;
    private TextView countdownText;
    private long startTimeMillis;
    private long ffmpegLeftTime;
    private int captureMode;
    private boolean cameraReady;
    TextView bleStatusTip;
    private FaceView faceView;
    private ImageView captureIconView;
    private ObjectTrackView objectTrackView;
    private FaceSurfaceView faceSurfaceView;
    private ImageDisplayer imageLoader;
    private boolean faceTrackingEnabled;
    ImageView thumbnailView;
    private TextView captureTextView;
    private View hintBarView;
    private View modePanel;
    private View bottomControl;
    private View extraControl;
    private View cropView;
    private PreviewResizer cameraController;
    private SettingsPanel settingsPanel;
    private ImageView effectButton;
    private ViewGroup menuContainer;
    private View bottomPanel2;
    private LiveController liveController;
    private ImageView liveFaceTrackIcon;
    private ImageView liveMirrorIcon;
    private ImageView exitButton;
    private RelativeLayout liveLayout;
    DockRemoteManager bleDevice;
    CameraControl cameraController2;
    private ProgressDialog progressDialog;
    PanoramaRecorder panoramaController;
    private SoundPlayer cameraMonitor;
    private DialogHelper dialogHelper;
    private AlertHelper alertHelper;
    long lastTimestamp;
    private MediaManager mediaManager;
    private TextView countTextView;
    private DisplayMetrics displayMetrics;
    private Toast toast2;
    int selectedIndex;
    private long lastClickTime;
    private long lastClickTime2;
    DeviceListPanel deviceManager;
    private BleScanner bleScanner;
    private int dockAction;
    private SettingsMenu settingsMenu;
    private SettingsStore settingsStore;
    private SettingsView settingsView;
    private CameraModeTracker cameraModeTracker;
    private TipPanel tipPanel;
    private long lastTapTime;
    private Thread workerThread;
    private RelativeLayout commentLayout;
    private TextView liveStatusText;
    private TextView broadcastTimeText;
    private ElapsedTimeTicker elapsedTimeTicker;
    private ImageView broadcastLiveButton;
    private ImageView liveShareButton;
    private ListView commentList;
    private MenuPanel menuPanel;
    private Handler heightHandler;
    private RelativeLayout bottomPanel;
    private ModeSelector modeSelector;
    private boolean isBottomMenuVisible;
    private boolean frontModeFlag;
    private boolean exposureLocked;
    private boolean audioEnabled;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    CameraView cameraView;
    private Runnable backTask1;
    private PopupWindow fastPopup;
    private PopupWindow fastConfirmPopup;
    private ListView pointList;
    private View addPointButton;
    private MoveItemAdapter moveItemAdapter;
    boolean moveFastStarted;
    boolean capturing;
    private boolean isRecordingVideoMode;
    private boolean isRecordingLiveVideoMode;
    int pendingFrom;
    int lastMode;
    private TextView hintBarTextView;
    Runnable hideTask;
    MoveFastAnalyzer moveFastAnalyzer;
    int dockPoint;
    int dockPosition;
    private long elapsedMillis;
    private SettingsDialog settingsDialog;
    private int cameraIndex;
    private ViewGroup leftBar;
    private ImageView flashButton;
    private ImageView frontButton;
    private ImageView flashButton2;
    private ImageView backButton;
    private ImageView exposureIcon;
    private ImageView ratioIcon;
    private View dividerView;
    private ViewGroup cameraContainer;
    private ImageView modeButton;
    ImageView shutterButton;
    private ImageView helpIcon;
    private ImageView focusIcon;
    private ImageView leftIcon;
    private View recordLayout;
    private ImageView recordIconView;
    private View effectHintView;
    private View soundView;
    private View soundRemoveIcon;
    private View boundView;
    private RotateLayout flashRotate;
    private RotateLayout centerRotateLayout;
    private int currentMode = 0;
    Handler mainHandler = new Handler();
    private int displayMode = 1;
    Handler delayHandler = new Handler();
    private int baseRotation = 0;
    private OrientationEventListener orientationListener = null;
    private int orientation = 0;
    private int dialogOrientation = 0;
    private View activeView = null;
    View popupAnchor = null;
    RotateDialog connectDialog = null;
    private RotateDialog confirmDialog = null;
    private RotateDialog colorFilter = null;
    private RotateDialog beautyFilter = null;
    private RotateDialog effectPanel6 = null;
    private RotateDialog effectPanel7 = null;
    private RotateDialog extraDialog = null;
    boolean busy = false;
    private int menuState = 0;
    Toast toast = null;
    boolean fullscreen = false;
    /**
     * A daemon timer, so its thread does not keep the process alive.
     */
    Timer pollTimer = new Timer(true);
    private List<LiveComment> liveItems = new ArrayList<>();
    private boolean isNightModel = false;
    private boolean lastMicState = false;
    private boolean autoStartDone = false;
    private boolean destroyedFlag = false;
    // Starts a recording when the dock is connected
    private Runnable autoRecordTask = new Runnable() {
        @Override
        public void run() {
            if (bleDevice.getDockConnection().connected) {
                onCameraAction(501);
            }
        }
    };
    boolean recording = false;
    boolean isChanging = false;
    private final Object lock = new Object();
    private Runnable bleRestartTask = new Runnable() {
        @Override
        public void run() {
            // This is only a quick pre-check. stopBluetoothScan checks again under the lock.
            if (bluetoothAdapter != null) {
                stopBluetoothScan();
            }
        }
    };
    private SparseArray<CameraPreset> moveItemArray = new SparseArray<>();

    private Stitcher.StitchCallback stitchListener = new Stitcher.StitchCallback() {
        @Override
        public void onStart() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is not created once the activity is finishing.
                    if (!isFinishing()) {
                        progressDialog = DialogFactory.createProgressDialog(Main.this, TextFormatter.getPanoramaTitle(Main.this, dockAction),
                                getString(R.string.Stitching) + getString(R.string.Please_wait_a_minute), orientation);
                        progressDialog.show();
                        refreshStateUi();
                    }
                }
            });
        }

        @Override
        public void onBitmap(final Bitmap bitmap) {
            logMessage("complete");
            if (!Main.this.isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The mode tracker is resumed on both success and failure before the result is
                    // shown.
                    cameraModeTracker.resume();
                    if (bitmap != null) {
                        showAndSavePhoto(bitmap);
                        showFaceAlert(getString(R.string.Success), getString(R.string.Stitch_done), -1);
                    } else {
                        showFaceAlert(getString(R.string.Failure), getString(R.string.Stitch_fail), -1);
                    }
                    if (!Main.this.isFinishing()) {
                        refreshStateUi();
                    }
                }
            });
        }

        @Override
        public void onMat(Mat mat) {
        }

        @Override
        public void onDone(final boolean fatalError) {
            logMessage("fail");
            if (!Main.this.isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cameraModeTracker.resume();
                }
            });
            // A fatal error only reports the failure. Any other failure offers a retry that
            // stitches again with this same listener, so the user can retry as many times as
            // stitching keeps failing.
            runOnUiThread(fatalError ? new Runnable() {
                @Override
                public void run() {
                    showFaceAlert(getString(R.string.Failure), getString(R.string.Stitch_fail), -1);
                }
            } : new Runnable() {
                @Override
                public void run() {
                    beautyFilter = new RotateDialog(Main.this, R.layout.custom_rotate_dialog);
                    beautyFilter.setOrientation(dialogOrientation);
                    beautyFilter.showChoice(TextFormatter.getPanoramaTitle(Main.this, dockAction),
                            getString(R.string.Stitch_fail_retry),
                            getString(android.R.string.yes),
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog reference is cleared on either answer, so
                                    // beautyFilter never points at a closed dialog.
                                    beautyFilter = null;
                                    // The controller may have been cleared while the dialog was
                                    // open.
                                    if (Main.this.panoramaController != null) {
                                        Main.this.panoramaController.stitchNow(stitchListener);
                                    }
                                }
                            },
                            getString(android.R.string.no), new Runnable() {
                                @Override
                                public void run() {
                                    beautyFilter = null;
                                }
                            });
                }
            });
        }
    };

    private Runnable dismissDialogTask = new Runnable() {
        @Override
        public void run() {
            if (DialogHelper2.hasDialog() && DialogHelper2.getDialog().isShowing()) {
                DialogHelper2.getDialog().dismiss();
            }
        }
    };

    private boolean bleConnectedFlag = false;
    private long retryDelay = 1000L;
    private Runnable backTask = new Runnable() {
        @Override
        public void run() {
            refreshMirrorView();
        }
    };
    private boolean autoFocus = true;
    private Runnable autoFocusTask = new Runnable() {
        @Override
        public void run() {
            if (bleDevice != null) {
                BleClient bleClient = bleDevice.getDockConnection();
                // Commands are only sent to a connected dock whose name marks it as an IR control
                // model. Nothing is sent otherwise.
                if (bleClient != null && bleClient.connected && DeviceCapabilities.isIrControlModel(bleClient.getName())) {
                    if (autoFocus) {
                        bleClient.sendCommandL();
                    } else {
                        bleClient.sendCommandK();
                    }
                }
            }
        }
    };
    private SeekBar.OnSeekBarChangeListener zoomListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // If zoom is unsupported, slider moves are ignored and the seek bar is not shown.
            if (cameraView.isZoomSupported()) {
                showSeekBarTemporarily();
                int target = zoomToProgress(progress);
                // Camera parameters are only written when the target differs from the current
                // zoom. This also makes a repeated progress value a no-op.
                if (target != cameraView.getCurrentZoom()) {
                    cameraView.setCurrentZoom(target);
                    Camera.Parameters cp = cameraView.camera.getParameters();
                    cp.setZoom(target);
                    cameraView.camera.setParameters(cp);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    private boolean flashOn = false;
    private boolean isAutoFocusOn = false;
    private Runnable refreshTask = () -> runDelayedUpdate();
    private Runnable clearTask = new Runnable() {
        @Override
        public void run() {
            // Runs only while a hide task is pending. It cancels that task, resets the move-fast
            // and capture flags, and re-enables adding points.
            if (hideTask != null) {
                mainHandler.removeCallbacks(hideTask);
                moveFastStarted = false;
                capturing = false;
                hideTask = null;
                addPointButton.setEnabled(true);
                WFApp.getInstance().dismissProgress();
            }
        }
    };
    private List<ClipEntry> moveItems = new ArrayList<>();
    /**
     * Total paused time. The timers subtract it from the time since startTimeMillis.
     */
    private long pausedDuration = 0L;
    private long pauseStartMillis = 0L;
    // Updates the recording time and remaining time, blinking the record icon once per second
    private Runnable elapsedTimer = new Runnable() {
        @Override
        public void run() {
            long delay = 1000L;
            int visibility = View.VISIBLE;
            // Nothing is recomputed while recording is paused, so the timer labels freeze at their
            // last values and the record icon stays visible. The task still reposts itself every
            // second so it picks up again on resume.
            if (!(cameraView != null && cameraView.recording && cameraView.isRecordingPaused())) {
                long elapsed = System.currentTimeMillis() - startTimeMillis - pausedDuration;
                // The blink parity is taken from real elapsed time before any division by
                // captureMode. The icon is visible on odd seconds and hidden on even ones, so it
                // toggles once per wall-clock second in every mode.
                boolean odd = elapsed / 1000L % 2L == 1L;
                boolean showTenths = true;
                long left;
                if (cameraView.isLiveSessionActive()) {
                    // The remaining live time is refreshed from the camera view only once the
                    // cached value has been used up. Between refreshes it counts down locally
                    // against the same elapsed value.
                    if (ffmpegLeftTime - elapsed <= 0L) {
                        ffmpegLeftTime = cameraView.getFFmpegLeftTime();
                    }
                    left = ffmpegLeftTime - elapsed;
                } else {
                    left = 0L;
                }
                // When captureMode is above 1, the shown time is the real time divided by
                // captureMode, ticking every 100 ms with tenths. For example, with captureMode 4,
                // 8000 ms of real recording shows as 2000 ms. At 1 or below, whole seconds are
                // shown once per second.
                if (captureMode > 1) {
                    elapsed /= (long) captureMode;
                    delay = 100L;
                } else {
                    showTenths = false;
                }
                elapsedMillis = elapsed;
                String et = TextFormatter.formatDuration(elapsed, showTenths);
                // A negative remaining time is shown as zero. Outside a live session it is always
                // zero.
                String tot = TextFormatter.formatDuration(left >= 0L ? left : 0L, false);
                elapsedTimeText.setText(et);
                totalTimeText.setText(tot);
                if (!odd) {
                    visibility = View.INVISIBLE;
                }
            }
            setViewVisibility(flashIcon, visibility);
            // This reposts itself with no stop condition, so it keeps running until it is removed
            // from mainHandler.
            mainHandler.postDelayed(this, delay);
        }
    };

    private void registerListeners() {
        // Both command handlers and both status listeners are attached to the same bleDevice.
        bleDevice.setDockCommandListener(new DockCommandHandler(this));
        bleDevice.setRemoteCommandListener(new CommandHandler(this));
        bleDevice.addDockStatusListener(new BleClient.StatusListener() {
            @Override
            public void onStatus(int status) {
                if (!isFinishing() && delayHandler != null) {
                    // Status callbacks are handled through delayHandler, and are dropped once the
                    // activity is finishing.
                    delayHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (bleScanner != null) {
                                // The dropped device is removed from the scan results and the dock
                                // address is cleared. A fresh scan then starts so the device can
                                // be found again.
                                bleScanner.removeDevice(bleDevice.getDockConnection().getAddress());
                            }
                            if (deviceManager != null) {
                                deviceManager.setDockAddress(null);
                                deviceManager.notifyDataChanged();
                                startBleScan(true);
                            }
                            // When the dock is no longer connected, any panorama is cancelled.
                            // Tracking is stopped if a recording is running, unless a move-fast
                            // analysis owns it.
                            if (!isCameraActive()) {
                                dismissPanorama();
                                if (cameraView != null && cameraView.recording && moveFastAnalyzer == null) {
                                    centerIcon.setSelected(false);
                                    stopTracking();
                                }
                                // The connect dialog is not stacked on top of an open device list.
                                if (deviceManager == null || !deviceManager.isShowing()) {
                                    showConnectDialog();
                                }
                            }
                            updateFaceButtons();
                            onFlagChanged(true);
                        }
                    });
                }
            }
        });
        bleDevice.setRemoteStatusListener(new BleClient.StatusListener() {
            @Override
            public void onStatus(int status) {
                if (!isFinishing() && delayHandler != null) {
                    delayHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The dropped remote is removed from the scan results and a new scan
                            // starts.
                            if (bleScanner != null) {
                                bleScanner.removeDevice(bleDevice.getRemoteConnection().getAddress());
                            }
                            if (deviceManager != null) {
                                deviceManager.setDockAddress(null);
                                deviceManager.notifyDataChanged();
                                startBleScan(true);
                            }
                            onFlagChanged(true);
                        }
                    });
                }
            }
        });
    }

    private void unregisterListeners() {
        bleDevice.setDockCommandListener(null);
        bleDevice.setRemoteCommandListener(null);
        bleDevice.addDockStatusListener(null);
        bleDevice.setRemoteStatusListener(null);
    }

    private void stopBluetoothScan() {
        // Clearing the adapter and callback under the lock makes a second call a no-op. It also
        // prevents stopLeScan from running twice when this is called from several threads.
        synchronized (lock) {
            if (bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(leScanCallback);
                bluetoothAdapter = null;
                leScanCallback = null;
            }
        }
    }

    private void postZoomToast() {
        // On the main thread the toast is shown at once. Otherwise it is posted, and it is skipped
        // when the activity is finishing.
        if (DeviceUtils.isMainThread()) {
            showZoomToast();
        } else if (!isFinishing() && delayHandler != null) {
            delayHandler.post(new Runnable() {
                @Override
                public void run() {
                    showZoomToast();
                }
            });
        }
    }

    private void showZoomToast() {
        // The previous toast is cancelled, so repeated zoom attempts do not queue several toasts.
        if (toast2 != null) {
            toast2.cancel();
        }
        toast2 = Toast.makeText(this, R.string.gw_zoom_not_support, Toast.LENGTH_SHORT);
        toast2.show();
    }

    private void refreshZoomBar() {
        if (zoomSeekBar != null) {
            // Updates the seek bar on the main thread. Calls from other threads are posted, and
            // are dropped while the activity is finishing.
            if (DeviceUtils.isMainThread()) {
                syncZoomBar();
            } else if (!isFinishing() && delayHandler != null) {
                delayHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        syncZoomBar();
                    }
                });
            }
        }
    }

    private void syncZoomBar() {
        if (zoomSeekBar != null) {
            // The listener is detached while the progress is set from code. Otherwise
            // onProgressChanged would run and write the zoom back to the camera.
            zoomSeekBar.setOnSeekBarChangeListener(null);
            zoomSeekBar.setProgress(getZoomProgress());
            zoomSeekBar.setOnSeekBarChangeListener(zoomListener);
            showSeekBarTemporarily();
        }
    }

    final void onPanoramaCaptured() {
        String title = TextFormatter.getPanoramaTitle(this, dockAction);
        String message = TextFormatter.getPanoramaMessage(this, dockAction,
                DeviceCapabilities.getCapability(bleDevice.getDockConnection()), usePanoramaOption());
        bleDevice.onPanoramaDone();
        showFaceAlert(title, message, -1);
        if (AppConfig.getInstance().isPanoramaActivityEnabled()) {
            // The switch happens 1600 ms after the result alert is shown.
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The camera is released before the panorama activity starts, leaving it free
                    // for that screen.
                    cameraView.releaseCamera();
                    Intent intent = new Intent(Main.this, PanoramaActivity.class);
                    intent.putExtra("mode", panoramaController.getMode());
                    // 131072 is Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, so an existing panorama
                    // activity is brought forward rather than stacked again.
                    intent.setFlags(131072);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            }, 1600L);
        } else {
            // Without the panorama activity, stitching runs here. Its progress and result arrive
            // through stitchListener.
            cameraModeTracker.resume();
            panoramaController.stitch(stitchListener);
        }
    }

    final FirmwareUpdater.Listener createFirmwareUpdateListener() {
        return new FirmwareUpdater.Listener() {
            private ProgressDialog dialog;

            private void dismissDialog() {
                if (!isFinishing()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }

            @Override
            public void onError() {
                dismissDialog();
                showAlert(getString(R.string.ispErrorTitle), getString(R.string.ispErrorMsg));
            }

            @Override
            public void onStart(int max) {
                // Any dialog left from an earlier run is closed before a new one is created, so
                // only one progress dialog is ever shown.
                dismissDialog();
                dialog = new ProgressDialog(Main.this);
                dialog.setTitle(getString(R.string.ispDockTitleBarDialog));
                dialog.setMessage(getString(R.string.ispMsgBarDialog));
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setProgress(0);
                // max is the total passed in by the updater. onProgress adds steps toward it.
                dialog.setMax(max);
                // The dialog cannot be dismissed by the user while the update runs. Only success
                // or error closes it.
                dialog.setCancelable(false);
                dialog.show();
            }

            @Override
            public void onSuccess() {
                dismissDialog();
                showAlert(getString(R.string.ispAlertTitle), getString(R.string.ispUpdateSuccess));
            }

            @Override
            public void onProgress(int step) {
                // Progress reported before onStart is ignored.
                if (dialog != null) {
                    dialog.incrementProgressBy(step);
                }
            }
        };
    }

    private boolean isCameraActive() {
        // True only when a dock connection exists and reports connected. A null connection counts
        // as not connected.
        return bleDevice.getDockConnection() != null && bleDevice.getDockConnection().connected;
    }
}
