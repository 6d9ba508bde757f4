/*
 * Runs the camera screen for a dock or gimbal: it shows the preview, records plain and speeded
 * video, streams live, takes photos and panoramas, and drives face and object tracking while the
 * dock follows. setupContent builds everything through initViews, and its order matters because
 * initCamera creates bleDevice before the face, tracking and panorama helpers are handed that
 * object. Two handlers created on the main thread carry the timers, retries and delayed steps;
 * onStop clears both, and releaseViews later nulls them. Screen modes move through setUiState, and
 * updateControlsForMode then shows the matching bars: 0 idle, 1 prepared, 2 starting, 3 recording,
 * 4 live, 5 live ended. The side panels all share alertBarLayout, and its tag names the panel that
 * owns it. Connection changes come in through registerListeners, and face, panorama, live and
 * move-fast results come back through listeners set on the helper objects.
 */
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
import com.torrodor.dock.IspTransfer;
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
import com.torrodor.dialog.DialogFactory;
import com.torrodor.dialog.DialogHelper;
import com.torrodor.dialog.DialogHelper2;
import com.torrodor.dialog.RotateDialog;
import com.torrodor.gui.PanoramaActivity;
import com.torrodor.lib.CustomActivity;
import com.torrodor.live.LiveComment;
import com.torrodor.live.LiveSession;
import com.torrodor.gimbal.PositionSequencer;
import com.torrodor.panorama.PanoramaRecorder;
import com.torrodor.panorama.Stitcher;
import com.torrodor.rotate.ui.RotateLayout;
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
import android.view.Gravity;
import com.torrodor.acoustooptical.FocusController;
import com.torrodor.camare.GestureRecognitionView;
import com.torrodor.camare.TrackerManager;
import com.torrodor.camera.LiveRecordListener;
import com.torrodor.camera.face.FaceTrackingListener;
import com.torrodor.config.GaTracker;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.gui.ListDialog;
import com.torrodor.lib.PrefUtils;
import com.torrodor.settings.CameraSettingsBuilder;
import com.torrodor.settings.ExposureController;
import com.torrodor.settings.SettingsPopup;
import com.galnovio.media.record.MediaEncoder;
import com.galnovio.wonderfie.activity.Settings;
import com.galnovio.wonderfie.log.Logger;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.widget.AbsoluteLayout;
import com.torrodor.animation.AnimationHelper;
import com.torrodor.camera.face.RectPair;
import com.torrodor.dialog.LoadingDialog;
import com.torrodor.lib.PackageChecker;
import com.torrodor.rotate.ui.Orientable;
import com.galnovio.wonderfie.photo.PhotoUtils;
import com.galnovio.wonderfie.util.FileStorage;
import java.io.File;
import java.io.FilenameFilter;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.MotionEvent;
import com.torrodor.dock.UpdateMessage;
import com.torrodor.camera.BluetoothScoManager;
import com.torrodor.config.IntentFactory;
import com.torrodor.gimbal.GimbalPose;
import com.torrodor.gui.CommentAdapter;
import com.torrodor.gui.FloatingImageAnimator;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.live.LiveItem;
import com.torrodor.settings.ManualControl;
import com.torrodor.settings.ManualPrefs;
import com.torrodor.settings.RatioPanel;
import com.torrodor.settings.SettingItem;
import com.torrodor.settings.SettingsCallback;
import com.galnovio.wonderfie.util.AppUtils;
import java.util.HashMap;
import com.torrodor.camera.CameraParams;
import com.torrodor.gui.BroadcastLiveActivity;
import com.torrodor.gui.CreateCustomLiveActivity;
import com.torrodor.gui.CreateLiveBaseActivity;
import com.torrodor.gui.CreateRestreamLiveActivity;
import com.torrodor.gui.CreateYtLiveActivity;
import com.torrodor.live.LiveCameraParams;
import com.galnovio.wonderfiedock.model.DockManager;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.os.Build;
import com.galnovio.wonderfie.imageprocess.ImageProcessor;
import com.galnovio.wonderfie.member.cache.LiveStore;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import com.torrodor.adapter.SpeedAdapter;
import com.torrodor.adapter.TimeAdapter;
import android.text.Html;
import java.util.Map;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.galnovio.wonderfie.member.live.MyLiveActivity;
import android.Manifest;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;
import com.torrodor.camera.CameraHelper;
import com.torrodor.config.KeyHandler;
import com.torrodor.device2.DeviceInfo;
import com.torrodor.live.LiveActionCustom;
import com.torrodor.live.LiveActionFb;
import com.torrodor.live.LiveActionRestream;
import com.torrodor.live.LiveActionYt;
import com.torrodor.device3.StoragePaths;
import com.torrodor.settings.RotateOverlayController;
import com.galnovio.common.permission.PermissionUtil;
import com.galnovio.wonderfie.activity.ActivityStack;
import com.galnovio.wonderfie.activity.Analytics;

/**
 * Main camera screen. It covers preview, recording, live streaming to the chosen service, dock
 * orientation over BLE, and face and object tracking.
 * <p>
 * Camera screen activity. It wires the on-screen buttons, the one overlay panel that several menus
 * share, the live broadcast launchers and dock/remote connection through bleDevice.
 * <p>
 * Camera activity that wires software face tracking, the tracking-mode callbacks, panorama
 * recording and the placement of alert bubbles next to the side bars.
 * <p>
 * Camera activity that builds the beta, panorama and smart-video panels. It also drives the
 * multi-point move-fast video flow, which has a prepare popup, a confirm popup and an end dialog.
 */
public class Main extends CustomActivity implements ToggleListener {

    /**
     * Live broadcast clock that posts itself again on mainHandler, so it keeps running until
     * something removes it: finishLiveEnd, stopLive, startLiveTimer, showFeatureDisabled, or the
     * removeCallbacksAndMessages in onStop. While the recording is paused it only makes flashIcon
     * visible and checks again one second later. Otherwise it writes the elapsed time into the
     * label and tells liveController the whole seconds, then waits delayMs before the next tick.
     * startLiveTimer builds it with a 1000 ms delay, so the label changes once a second.
     */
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
            if (cameraView != null && cameraView.recording && cameraView.isRecordingPaused()) {
                setViewVisibility(flashIcon, View.VISIBLE);
            } else {
                // Paused time is taken out of the elapsed value. For example, with startTimeMillis
                // 10 000, the clock at 75 000 and pausedDuration 5 000, the result is 60 000 ms.
                // That is shown as one minute, and setStartTime receives 60, because elapsedMillis
                // / 1000 uses integer division.
                elapsedMillis = System.currentTimeMillis() - startTimeMillis - pausedDuration;
                String elapsedTimeText = TextFormatter.formatDuration(elapsedMillis, false);
                liveController.setStartTime(elapsedMillis / 1000L);
                timeLabel.setText(elapsedTimeText);
                delay = delayMs;
            }
            // Re-posted on every run whether the session is paused or not, so only an explicit
            // removeCallbacks on mainHandler stops the clock.
            mainHandler.postDelayed(this, delay);
        }
    }

    /**
     * Holds the two views of a point row. It is stored in the row's tag, so a recycled row does
     * not repeat its findViewById lookups.
     */
    private static class ItemViewHolder {
        ImageView icon;
        TextView label;
    }

    /**
     * List adapter over the shared moveItems list for the move-fast point popup. Item ids are just
     * positions. New points are added through addListItem, which calls notifyDataSetChanged here
     * so the list redraws.
     */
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
            // A row is inflated only when no recycled view is given; otherwise its holder is read
            // back from the tag set below.
            ClipEntry item = (ClipEntry) getItem(position);
            ItemViewHolder holder;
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
            // Labels count from 1, so the first point shows "1". The thumbnail comes from the
            // point's saved preview frame, and imagePath stays null when that frame could not be
            // converted or saved.
            holder.label.setText(String.valueOf(position + 1));
            imageLoader.displayImage(item.imagePath, holder.icon);
            return convertView;
        }
    }

    /**
     * One move-fast waypoint. pan and tilt are the dock position read when the point was added,
     * and imagePath is the JPEG of the preview frame grabbed at that position, used as the row
     * thumbnail.
     */
    private class ClipEntry {
        String imagePath;
        int pan;
        int tilt;
    }

    /**
     * Preset slot used by savePreset and loadPreset. Despite the field names, width stores the
     * camera id and height stores the zoom level, not a size.
     */
    private static class CameraPreset {
        int width;
        int height;
    }

    /**
     * Read once when the class loads. Only the value "PicBot" changes behaviour: it highlights the
     * chosen mode in the video panel, swaps the mode icons, and makes a video choice reset face
     * tracking and close the face panel.
     */
    private static final String galleryUiKey = ConfigManager.getInstance().getConfig("GalleryUi", "ui");
    private RelativeLayout overlayLayout;
    RelativeLayout alertBarLayout;
    private VerticalSeekBar zoomSeekBar;
    RelativeLayout bottomLayout;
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
    TextView countdownText;
    /**
     * Start time of the running recording or live timer. Every elapsed time in this class is the
     * current time minus this value minus pausedDuration.
     */
    private long startTimeMillis;
    /**
     * Remaining recording time in milliseconds, taken from cameraView.getFFmpegLeftTime() in
     * seconds and multiplied by 1000. elapsedTimer subtracts the elapsed time from it to get the
     * value it shows.
     */
    private long ffmpegLeftTime;
    /**
     * Speed factor of the running recording: 1 for normal video, 3 and up for time-lapse.
     * elapsedTimer divides the real elapsed time by it, and onVideoSaved uses it to pick the
     * analytics event.
     */
    private int captureMode;
    /**
     * True from startLiveConnecting until stopLive, so it marks a live broadcast in progress. Back
     * and pause use it to choose stopLive over stopping a plain recording, and the live error
     * handlers act only while it and betaEnabled are both set.
     */
    private boolean cameraReady;
    TextView bleStatusTip;
    private FaceView faceView;
    private ImageView captureIconView;
    private ObjectTrackView objectTrackView;
    private FaceSurfaceView faceSurfaceView;
    private ImageDisplayer imageLoader;
    /**
     * Copied from AppConfig.isRotateAlertLinLay. When true, a side panel is rotated as a whole and
     * placed again by attachAlertView after each rotation. When false, only the panel's icons are
     * rotated one by one.
     */
    private boolean faceTrackingEnabled;
    ImageView thumbnailView;
    private TextView captureTextView;
    private View hintBarView;
    private View videoNormalButton;
    private View modePanel;
    private View bottomControl;
    private View extraControl;
    private View cropView;
    private PreviewResizer cameraController;
    private ImageView effectButton;
    private ViewGroup menuContainer;
    View manualButton;
    private RelativeLayout broadcastEndLayout;
    private LiveSession liveController;
    private ImageView liveFaceTrackIcon;
    private ImageView liveMirrorIcon;
    private ImageView exitButton;
    private RelativeLayout liveLayout;
    /**
     * Manager for the dock and remote BLE connections, created in initCamera. Most handlers read
     * getDockConnection() from it without a null check, so it must exist before the face, tracking
     * and panorama helpers are set up. releaseViews nulls it.
     */
    DockRemoteManager bleDevice;
    CameraControl cameraControl;
    private ProgressDialog progressDialog;
    PanoramaRecorder panoramaController;
    private SoundPlayer cameraMonitor;
    private DialogHelper dialogHelper;
    long lastTimestamp;
    private TextView countTextView;
    private DisplayMetrics displayMetrics;
    private Toast zoomToast;
    /**
     * Field with no reads or writes in this class.
     */
    int selectedIndex;
    private long lastClickTime;
    private long lastClickTime2;
    DeviceListPanel deviceManager;
    private BleScanner bleScanner;
    /**
     * Panorama action code of the latest request: 10, 20 or 40. TextFormatter uses it to choose
     * the panorama title and hint.
     */
    private int dockAction;
    /**
     * Time of the last dock connect attempt. Both the background scan and the device list check
     * it, so they ignore a second dock connect within minActionIntervalMs of the first.
     */
    private long lastTapTime;
    /**
     * The thread that hides the zoom bar after it has been idle, or null when none runs. Reads and
     * writes happen under syncLock, so at most one such thread exists.
     */
    private Thread workerThread;
    private RelativeLayout commentLayout;
    private TextView liveStatusText;
    private TextView broadcastTimeText;
    private ElapsedTimeTicker elapsedTimeTicker;
    private ImageView broadcastLiveButton;
    private ImageView liveShareButton;
    private ListView commentList;
    private Handler heightHandler;
    private RelativeLayout bottomPanel;
    /**
     * Field with no reads or writes in this class.
     */
    private boolean isBottomMenuVisible;
    /**
     * Mirror setting of the front camera. The back camera has its own flag, backMirrored, so each
     * camera keeps its own choice across switches.
     */
    private boolean frontMirrored;
    /**
     * During a live, set by startLiveTimer once the stream reports it is up, and cleared by
     * finishLiveEnd and stopLive. The reconnect callbacks read it to choose the label:
     * reconnecting after a stream that had connected, connecting before that.
     */
    private boolean exposureLocked;
    /**
     * Set to whether the front camera was in use when the recording started. onVideoSaved passes
     * it to the normal-video save event.
     */
    private boolean audioEnabled;
    /**
     * Non-null only while a background LE scan runs. It is read and written under lock, together
     * with leScanCallback, so startBleScan and stopBluetoothScan cannot interleave on the scan.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    CameraView cameraView;
    private Runnable backTask1;
    private PopupWindow fastPopup;
    private PopupWindow fastConfirmPopup;
    private ListView pointList;
    private View addPointButton;
    private MoveItemAdapter moveItemAdapter;
    /**
     * True from an add-point tap until the point is added or the request times out. Together with
     * awaitingTilt it marks that a dock pan and tilt reply is awaited.
     */
    boolean awaitingPan;
    boolean awaitingTilt;
    private boolean isRecordingVideoMode;
    private boolean isRecordingLiveVideoMode;
    int pointPan;
    int pointTilt;
    private TextView hintBarTextView;
    /**
     * Pending step that adds a move-fast point from pointPan and pointTilt. It is non-null only
     * while an add-point request is outstanding; the step itself, clearTask and resetMoveFastState
     * all null it.
     */
    Runnable hideTask;
    /**
     * Non-null while a move-fast gimbal sequence runs. Back, the dock status handler,
     * stopOrRestartRecording and the long press all check it to take the move-fast path or to
     * refuse other actions.
     */
    PositionSequencer moveFastAnalyzer;
    int dockPoint;
    int dockPosition;
    /**
     * Last recording or live time shown, in milliseconds. It is divided by the speed factor for
     * time-lapse. onVideoSaved passes it to PhotoUtils.updateModifiedTime and to analytics, and
     * showNetworkError compares it with 180 000.
     */
    private long elapsedMillis;
    private int cameraIndex;
    private ViewGroup leftBar;
    private ImageView flashButton;
    private ImageView frontButton;
    private ImageView flashLightButton;
    private ImageView backButton;
    private ImageView exposureIcon;
    private ImageView ratioIcon;
    private View dividerView;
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
    /**
     * Last video type picked in the video panel: 1 normal, 2 time-lapse, 3 move, 4 live custom.
     * The PicBot UI highlights that entry when the panel is built again.
     */
    private int currentMode = 0;
    /**
     * Handler for recording and live timers and the move-fast steps. Because the activity is
     * created on the main thread, its posts run there. releaseViews sets it to null.
     */
    Handler mainHandler = new Handler();
    private int displayMode = 1;
    /**
     * Handler for delayed UI work, retries and scan timeouts, also on the main thread. Many paths
     * check it for null before posting, because releaseViews clears it on destroy.
     */
    Handler delayHandler = new Handler();
    /**
     * Device rotation snapped to 0, 90, 180 or 270 by snapBaseRotation. updateUiRotation adds the
     * display rotation to it to get the UI angles.
     */
    private int baseRotation = 0;
    private OrientationEventListener orientationListener = null;
    /**
     * Angle used to rotate views: always (360 - dialogOrientation) % 360. For example,
     * dialogOrientation 90 gives 270.
     */
    private int orientation = 0;
    /**
     * Sum of baseRotation and the display rotation, modulo 360. Rotating dialogs and layouts take
     * this angle, while single views take its inverse in orientation.
     */
    private int dialogOrientation = 0;
    View activeView = null;
    View popupAnchor = null;
    RotateDialog connectDialog = null;
    private RotateDialog confirmDialog = null;
    private RotateDialog colorFilter = null;
    private RotateDialog beautyFilter = null;
    private RotateDialog effectPanel6 = null;
    private RotateDialog facebookNotSupportDialog = null;
    private RotateDialog extraDialog = null;
    boolean busy = false;
    private int menuState = 0;
    Toast toast = null;
    boolean fullscreen = false;
    /**
     * Daemon timer, so it does not keep the process alive. onDestroy cancels it.
     */
    Timer pollTimer = new Timer(true);
    /**
     * Queue of live reactions waiting to float up over the preview. Each 102 message takes one
     * item. stopLive clears the queue, and every access is synchronized on the list itself.
     */
    private List<LiveComment> liveItems = new ArrayList<>();
    private boolean isNightModel = false;
    private boolean lastMicState = false;
    private boolean autoStartDone = false;
    private boolean backMirrored = false;
    // Starts a recording when the dock is connected
    private Runnable autoRecordTask = new Runnable() {
        @Override
        public void run() {
            // onCameraAction treats 501 as the single face mode, so this starts single face
            // tracking. It does nothing while the dock is not connected. setMaxBrightness posts it
            // 1.5 s after permissions are granted.
            if (bleDevice.getDockConnection().connected) {
                onCameraAction(501);
            }
        }
    };
    boolean recording = false;
    boolean isChanging = false;
    private final Object lock = new Object();
    /**
     * Posted 3.5 s after each background scan call and stops that scan. A scan therefore lasts 3.5
     * s from the latest startBleScan call unless it is started again.
     */
    private Runnable bleRestartTask = new Runnable() {
        @Override
        public void run() {
            if (bluetoothAdapter != null) {
                stopBluetoothScan();
            }
        }
    };
    /**
     * Preset slots keyed by the index a dock command gives, filled by savePreset and read by
     * loadPreset.
     */
    private SparseArray<CameraPreset> moveItemArray = new SparseArray<>();

    /**
     * Callbacks from the old-style panorama stitcher. Each one that touches views does its work
     * inside runOnUiThread.
     */
    private Stitcher.StitchCallback stitchListener = new Stitcher.StitchCallback() {
        @Override
        public void onStart() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        // The progress dialog's title follows dockAction, so a 360 stitch and a
                        // 180 stitch show different titles. The dialog opens only while the
                        // activity is still running.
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
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is closed on the UI thread, after onStart's post has shown it.
                    if (!Main.this.isFinishing()) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    // startPanorama hid the exposure controls before capture, so they are resumed
                    // here whether the stitch produced a bitmap or not.
                    exposureController.resume();
                    if (bitmap != null) {
                        // A stitched bitmap is shown on the gallery button and saved as a new
                        // "fiebot_" JPEG; a null bitmap gives a failure alert.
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
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!Main.this.isFinishing()) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    exposureController.resume();
                }
            });
            // Two posts in order: the first closes the progress dialog and resumes exposure. The
            // second either shows a plain failure alert when fatalError is true, or a retry dialog
            // whose yes button runs stitchNow again with this same listener.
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
                    beautyFilter.setContent(TextFormatter.getPanoramaTitle(Main.this, dockAction),
                            getString(R.string.Stitch_fail_retry),
                            getString(android.R.string.yes),
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Both buttons null beautyFilter, so updateUiRotation stops
                                    // rotating a dialog that has closed.
                                    beautyFilter = null;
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

    /**
     * Closes the shared DialogHelper2 dialog if it is showing. showTimedDialog removes and posts
     * this task again, so only the newest timed message's delay counts.
     */
    private Runnable dismissDialogTask = new Runnable() {
        @Override
        public void run() {
            if (DialogHelper2.hasDialog() && DialogHelper2.getDialog().isShowing()) {
                DialogHelper2.getDialog().dismiss();
            }
        }
    };

    /**
     * Dock connection state copied by updateFaceButtons. startFacebookLive reads it to decide
     * whether it may open the broadcast screen.
     */
    private boolean bleConnectedFlag = false;
    private long retryDelay = 1000L;
    private Runnable backTask = new Runnable() {
        @Override
        public void run() {
            refreshMirrorView();
        }
    };
    private boolean autoFocus = true;
    /**
     * Sends one of two dock opcodes, and only to a connected dock whose name marks an IR-control
     * model: sendOp48 when autoFocus is true, sendOp47 when it is false. enableFaceRefresh and
     * disableFaceRefresh both set the flag and post this task 60 ms later.
     */
    private Runnable autoFocusTask = new Runnable() {
        @Override
        public void run() {
            if (bleDevice != null) {
                BleClient bleClient = bleDevice.getDockConnection();
                if (bleClient != null && bleClient.connected && DeviceCapabilities.isIrControlModel(bleClient.getName())) {
                    if (autoFocus) {
                        bleClient.sendOp48();
                    } else {
                        bleClient.sendOp47();
                    }
                }
            }
        }
    };
    /**
     * Applies seek bar moves to the camera zoom. It converts bar progress in the range 0 to getMax
     * into a zoom step in the range 0 to getMaxZoom, then shows the bar for another three seconds.
     */
    private SeekBar.OnSeekBarChangeListener zoomListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (cameraView.isZoomSupported()) {
                showSeekBarTemporarily();
                // The camera parameters are written only when the rounded step differs from the
                // current zoom, so small bar moves that land on the same step change nothing.
                int target = zoomToProgress(progress);
                if (target != cameraView.getCurrentZoom()) {
                    cameraView.setCurrentZoom(target);
                    // The parameters are read, changed and written back as one set, which is how
                    // Camera.Parameters is meant to be used.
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
    /**
     * Set by the confirm button of the move-fast confirm popup just before it dismisses, so the
     * dismiss listener knows not to reopen the prepare popup. That listener clears it again.
     */
    private boolean flashOn = false;
    /**
     * Set by readLiveTask for a "LiveRestream" launch task. onCameraOpened consumes it and starts
     * that live once the camera is open.
     */
    private boolean isAutoFocusOn = false;
    /**
     * Posted by scheduleRefresh 300 ms after a rotation, and removed in showFeatureDisabled.
     */
    private Runnable refreshTask = () -> runDelayedUpdate();
    private Runnable clearTask = new Runnable() {
        @Override
        public void run() {
            // Runs only while a hide task is pending. It cancels that task, resets the pan and
            // tilt reply flags, and re-enables adding points.
            if (hideTask != null) {
                // This is the 5 s timeout of an add-point request, posted by the add button. It
                // removes the pending add step so a reply arriving later cannot add a point.
                mainHandler.removeCallbacks(hideTask);
                awaitingPan = false;
                awaitingTilt = false;
                hideTask = null;
                addPointButton.setEnabled(true);
                // Closes the progress that the add-point tap opened, because no point will be
                // added for this request.
                WFApp.getInstance().dismissProgress();
            }
        }
    };
    private List<ClipEntry> moveItems = new ArrayList<>();
    /**
     * Total milliseconds spent paused in the current recording or live. Each start resets it to 0,
     * and each resumeCapture adds the length of that pause.
     */
    private long pausedDuration = 0L;
    /**
     * Time the latest pause began, set by pauseCapture and read by resumeCapture.
     */
    private long pauseStartMillis = 0L;
    // Updates the recording time and remaining time, blinking the record icon once per second
    private Runnable elapsedTimer = new Runnable() {
        @Override
        public void run() {
            long delay = 1000L;
            int visibility = View.VISIBLE;
            if (!(cameraView != null && cameraView.recording && cameraView.isRecordingPaused())) {
                // Paused time is left out here too, so the shown time stops while paused.
                long elapsed = System.currentTimeMillis() - startTimeMillis - pausedDuration;
                // odd is true in every other whole second. The record icon shows in those seconds
                // and hides in the rest, so it blinks with a two-second period.
                boolean odd = elapsed / 1000L % 2L == 1L;
                boolean showTenths = true;
                long left;
                if (cameraView.isLiveSessionActive()) {
                    // In a live session, once the remaining estimate has run out, ffmpegLeftTime
                    // is loaded again from the camera's current estimate and the subtraction is
                    // repeated with it.
                    if (ffmpegLeftTime - elapsed <= 0L) {
                        ffmpegLeftTime = cameraView.getFFmpegLeftTime() * 1000L;
                    }
                    left = ffmpegLeftTime - elapsed;
                } else {
                    left = ffmpegLeftTime - elapsed;
                }
                if (captureMode > 1) {
                    // For a time-lapse at factor 3 and 9 000 ms of real time, the shown elapsed
                    // time is 3 000 ms, the tick drops to 100 ms and tenths are shown. The
                    // remaining time was computed before the division, so it still counts real
                    // time.
                    elapsed /= (long) captureMode;
                    delay = 100L;
                } else {
                    showTenths = false;
                }
                // elapsedMillis keeps the divided value, so a saved time-lapse reports its
                // playback length, not its recording length.
                elapsedMillis = elapsed;
                String et = TextFormatter.formatDuration(elapsed, showTenths);
                // A negative remaining time is shown as zero.
                String tot = TextFormatter.formatDuration(left >= 0L ? left : 0L, false);
                elapsedTimeText.setText(et);
                totalTimeText.setText(tot);
                if (!odd) {
                    visibility = View.INVISIBLE;
                }
            }
            // While paused, the icon stays visible, the labels keep their last values, and the
            // timer checks again every second.
            setViewVisibility(flashIcon, visibility);
            mainHandler.postDelayed(this, delay);
        }
    };

    /**
     * Connects dock commands, remote commands and connection changes to this screen. It runs from
     * initCamera through refreshLayout and again in every onResume, and onPause undoes it through
     * unregisterListeners.
     */
    private void registerListeners() {
        bleDevice.setDockCommandListener(new DockCommandHandler(this));
        bleDevice.setRemoteCommandListener(new CommandHandler(this));
        bleDevice.addDockStatusListener(new BleClient.StatusListener() {
            @Override
            public void onStatus(int status) {
                // The status handlers post their work to delayHandler, so it runs on the main
                // thread. Nothing is posted once the activity is finishing or delayHandler has
                // been cleared.
                if (!isFinishing() && delayHandler != null) {
                    delayHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (bleScanner != null) {
                                // The changed dock is dropped from the device list scan and its
                                // address cleared, then a forced background scan starts looking
                                // for a dock again.
                                bleScanner.removeDevice(bleDevice.getDockConnection().getAddress());
                            }
                            if (deviceManager != null) {
                                deviceManager.setDockAddress(null);
                                deviceManager.notifyDataChanged();
                                startBleScan(true);
                            }
                            // With the dock no longer connected, any running panorama is
                            // cancelled. A normal recording loses its face tracking, but a
                            // move-fast sequence keeps running. The connect dialog opens unless
                            // the device list panel is already showing.
                            if (!isCameraActive()) {
                                dismissPanorama();
                                if (cameraView != null && cameraView.recording && moveFastAnalyzer == null) {
                                    centerIcon.setSelected(false);
                                    stopTracking();
                                }
                                if (deviceManager == null || !deviceManager.isShowing()) {
                                    showConnectDialog();
                                }
                            }
                            updateFaceButtons();
                            onToggle(true);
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
                            if (bleScanner != null) {
                                // Same steps for the remote: drop it from the list, clear its
                                // address and force a new background scan.
                                bleScanner.removeDevice(bleDevice.getRemoteConnection().getAddress());
                            }
                            if (deviceManager != null) {
                                deviceManager.setRemoteAddress(null);
                                deviceManager.notifyDataChanged();
                                startBleScan(true);
                            }
                            onToggle(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Clears the handlers set by registerListeners, so no dock or remote events reach the screen
     * while it is paused.
     */
    private void unregisterListeners() {
        bleDevice.setDockCommandListener(null);
        bleDevice.setRemoteCommandListener(null);
        bleDevice.addDockStatusListener(null);
        bleDevice.setRemoteStatusListener(null);
    }

    /**
     * Stops the background LE scan and drops both the adapter and the callback under lock, so the
     * next startBleScan builds them again. It does nothing when no scan runs.
     */
    private void stopBluetoothScan() {
        synchronized (lock) {
            if (bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(leScanCallback);
                bluetoothAdapter = null;
                leScanCallback = null;
            }
        }
    }

    /**
     * Usable from any thread. Off the main thread the toast is posted to delayHandler, and nothing
     * happens once the activity is finishing or the handler is gone.
     */
    private void postZoomToast() {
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

    /**
     * The previous zoom toast is cancelled first, so repeated zoom requests on a camera without
     * zoom show one toast instead of a queue of them.
     */
    private void showZoomToast() {
        if (zoomToast != null) {
            zoomToast.cancel();
        }
        zoomToast = Toast.makeText(this, R.string.gw_zoom_not_support, Toast.LENGTH_SHORT);
        zoomToast.show();
    }

    /**
     * Usable from any thread, like postZoomToast. It does nothing before the zoom bar exists.
     */
    private void refreshZoomBar() {
        if (zoomSeekBar != null) {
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
            // The listener is detached while the progress is set, so this programmatic change is
            // not written back to the camera as a user move.
            zoomSeekBar.setOnSeekBarChangeListener(null);
            zoomSeekBar.setProgress(getZoomProgress());
            zoomSeekBar.setOnSeekBarChangeListener(zoomListener);
            showSeekBarTemporarily();
        }
    }

    /**
     * Shows the panorama hint for dockAction, then either opens PanoramaActivity with the new
     * panorama flow, or stitches the captured frames here through stitchListener. The hint text
     * depends on whether the dock is a gimbal and whether a FieBot product is chosen.
     */
    final void onPanoramaCaptured() {
        String title = TextFormatter.getPanoramaTitle(this, dockAction);
        String message = TextFormatter.getPanoramaHint(this, dockAction,
                DeviceCapabilities.isGimbalDockInfo(bleDevice.getDockConnection()), usePanoramaOption());
        bleDevice.refreshDock();
        showFaceAlert(title, message, -1);
        if (AppConfig.getInstance().isNewPanorama()) {
            // The switch happens 1600 ms after the mode's alert is shown.
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cameraView.releaseCamera();
                    Intent intent = new Intent(Main.this, PanoramaActivity.class);
                    intent.putExtra("mode", panoramaController.getOrientation());
                    // An existing panorama activity is brought forward rather than stacked
                    // again.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            }, 1600L);
        } else {
            // Old flow: the exposure controls come back and stitching starts at once, with
            // progress and the result reported through stitchListener.
            exposureController.resume();
            panoramaController.stitchNow(stitchListener);
        }
    }

    /**
     * Listener for a dock firmware transfer. onStart opens a horizontal progress dialog with max
     * steps, onProgress adds each step to it, and onError or onComplete close it and show the
     * result in an alert. An earlier dialog is always closed before a new one opens.
     */
    final IspTransfer.Listener createFirmwareUpdateListener() {
        return new IspTransfer.Listener() {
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
                dismissDialog();
                // The progress dialog cannot be cancelled by the user, so it stays until the
                // transfer reports an error or completion.
                dialog = new ProgressDialog(Main.this);
                dialog.setTitle(getString(R.string.ispDockTitleBarDialog));
                dialog.setMessage(getString(R.string.ispMsgBarDialog));
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setProgress(0);
                dialog.setMax(max);
                dialog.setCancelable(false);
                dialog.show();
            }

            @Override
            public void onComplete() {
                dismissDialog();
                showAlert(getString(R.string.ispAlertTitle), getString(R.string.ispUpdateSuccess));
            }

            @Override
            public void onProgress(int step) {
                if (dialog != null) {
                    // Progress reported before onStart finds no dialog and is dropped.
                    dialog.incrementProgressBy(step);
                }
            }
        };
    }

    /**
     * True only when a dock connection object exists and reports connected. Many actions call it
     * to decide between acting and showing the connect dialog.
     */
    private boolean isCameraActive() {
        return bleDevice.getDockConnection() != null && bleDevice.getDockConnection().connected;
    }
    private ExposureController exposureController;
    private DialogHelper closerTipDialog;
    private CameraSettingsBuilder settingsBuilder;

    private int cameraFacing = 1;
    private FocusController acoustoOpticalHelper;
    /**
     * Current screen state. Only setUiState changes it, and setUiState then calls
     * updateControlsForMode so the visible controls follow the new state.
     */
    int uiState;

    private RotateDialog bleDialog = null;// the time for recording
    /**
     * Last face mode reported by the tracking control, from 501 to 504. Tapping the face button
     * runs it again, and onPause saves it into cameraIndex so onResume can restore it.
     */
    int lastRequestCode;
    private ListDialog listDialog;
    /**
     * True while a live stream runs: set in startLiveConnecting and cleared in finishLiveEnd and
     * stopLive. It also makes non-forced background and device list scans do nothing.
     */
    private boolean betaEnabled;

    /**
     * The orientation warning overlay, or null when none is shown. removeViewFromParent clears it
     * whenever it removes a view.
     */
    private View pendingView = null;
    /**
     * Set by readLiveTask from the launch intent's "Task" extra. The camera-open callback consumes
     * it and starts that live type.
     */
    private boolean liveFacebookTask = false;
    /**
     * Set by readLiveTask for a "LiveYouTube" launch task. The camera-open callback clears it and
     * calls startYoutubeLive.
     */
    private boolean inMoveFast = false;
    /**
     * Set when saving a live thumbnail fails. The next encoded preview frame is then saved as the
     * thumbnail instead of being kept as a photo.
     */
    private boolean cameraRestartPending;

    private ImageView menuButton;
    private ImageView albumButton;
    private ImageView switchCameraButton;
    private ImageView settingsButton;
    private ImageView recordButton;
    private TextView hintText;
    private TextView zoomText;
    private ImageView photoModeIcon;
    private ImageView videoModeIcon;
    private ImageView timelapseModeIcon;
    private ImageView liveModeIcon;
    private ViewGroup container;
    private View maskView;
    private ImageDisplayer imageDisplayer;
    private SettingsPopup cameraSettingsPopup;


    private void showFacebookNotSupportDialog() {
        // The notice dialog is built once and reused, keeping the orientation it had at creation.
        // startFacebookLive shows it when the dock is not connected.
        if(facebookNotSupportDialog == null){
            facebookNotSupportDialog= new RotateDialog(Main.this, R.layout.gw_rotate_facebook_not_support_dialog);
            facebookNotSupportDialog.setOrientation(dialogOrientation);
        }
        facebookNotSupportDialog.setContent("公告：Facebook官方停止第三方軟體的人臉連線。請改用紅外線硬體追蹤。",
                "FB自2019年9月4日修改政策，停止第三方軟體的人臉連線。屆時拍朵拉APP內的「人臉追蹤支援FB直播」功能將暫停使用，請自拍機器人使用者改以紅外線硬體追蹤替代。如有更進一步消息我們將第一時間公告！",
                "我知道了", null, null, null);
    }

    private void showConnectDialog() {
        // Only one connect dialog exists at a time: while connectDialog is non-null, later calls
        // do nothing. Both buttons set it back to null, and the connect button first opens the
        // device connection flow.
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

    /**
     * Connects the camera view's callbacks: live streaming events, camera open, photo and video
     * saves, zoom changes, recording limits, encoder errors and the face detection mode. initViews
     * runs it first, because almost every later init step reads cameraView.
     */
    private void initCameraView() {
        cameraView = (CameraView) findViewById(R.id.cameraSurfaceView);
        // Gimbal products start on the back camera when the config asks for it; all other products
        // keep the view's default.
        cameraView.setDefaultCameraFacingBack(
                DeviceSettings.isChoiceGimbal(this) &&
                        AppConfig.getInstance().isGimbalDefaultCameraFacingBack());
        cameraView.setSoundEffectManage(cameraMonitor);
        // The headset SCO manager records through this camera view; its receiver follows the
        // headset connection (BluetoothReceiver).
        BluetoothScoManager.getInstance().init(this, cameraView);
        BluetoothScoManager.getInstance().registerBluetoothReceiver();
        cameraView.setLiveRecordListener(new LiveRecordListener() {
            // Makes sure only one status callback is installed for each reconnect attempt. Either
            // answer of that callback clears it again.
            private boolean reconnecting = false;

            @Override
            public void onStart() {
                Logger.debug(LiveRecordLog.class, "live:OnStart");
                // The session reports back through this callback. onAbort closes the progress and
                // starts the live timer. onAbortCode ends the live while one is running. onFailure
                // shows a progress message with a percentage while the stream is up.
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
                    public void onFailure(int total, int progress, String message) {
                        if (betaEnabled) {
                            // The percentage is progress out of total, so total = 200 and progress = 50 appends "50%".
                            // The double division does not throw when total is 0: the cast then gives
                            // Integer.MAX_VALUE for a positive progress and 0 when progress is also 0.
                            String msg = message + (int) (progress * 100.0 / total) + "%";
                            WFApp.getInstance().showProgress(Main.this, null, msg, orientation, false, true);
                        }
                    }
                });
            }

            @Override
            public void onNetworkOutage(String code) {
                // A network outage ends the running live and shows the network error dialog, with
                // the outage code passed along.
                handleLiveError(code);
                Logger.debug(LiveRecordLog.class, "live:OnNetworkOutage:" + code);
            }

            @Override
            public void onReStarting() {
                Logger.debug(LiveRecordLog.class, "live:OnReStarting");
                // The label reads reconnecting when the stream had connected before, and
                // connecting when it had not.
                liveStatusText.setText(exposureLocked ? R.string.gw_live_reconnecting : R.string.gw_live_connecting);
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
                            // A true result ends the live through handleLiveError with no code; a
                            // false result only allows the next reconnect to install a new
                            // callback.
                            if (b) {
                                handleLiveError(null);
                            }
                        }
                    });
                }
            }

            @Override
            public void onNetworkInstability(String msg) {
                Logger.debug(LiveRecordLog.class, "live:OnNetworkInstability:" + msg);
                // Network instability shows the session's own warning text for 2 s, without
                // stopping the live.
                String text = liveController.getNetworkAbnormalLabel(Main.this);
                showTimedDialog("", text, -1, 2000);
            }

            @Override
            public void onReStart() {
                Logger.debug(LiveRecordLog.class, "live:OnReStart");
                // After a restart the label shows the session's connected text if the stream had
                // connected before, and connecting otherwise.
                liveStatusText.setText(exposureLocked ? liveController.getConnectedLabel(Main.this) : getString(R.string.gw_live_connecting));
            }

            // ends the running live stream and reports the error
            void handleLiveError(final String str) {
                // Acts only while a live is in progress, so an error that arrives after stopLive
                // is ignored. It closes the progress, ends the live, and then shows the error
                // dialog.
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
                    // The flash button is updated after this callback returns, on delayHandler, so
                    // the new camera id is already set when it is read.
                    delayHandler.post(() -> updateFlashButton());

                    // At most one launch-intent live task runs per camera open, checked in the
                    // order shown. Each flag is cleared before its live starts, so a later open
                    // does not start it again.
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
                    // The preview mirror follows the camera now open. The zoom bar is then set up
                    // without being shown, once the camera reports its zoom range.
                    refreshMirrorView();
                    // The zoom bar is set up once the camera reports its zoom range.
                    setupZoomSeekBar(false);
                }
            }

            // the flash is not available on the front camera
            private void updateFlashButton() {
                // The in-screen settings popup is dropped, so the next open builds it again with
                // the new camera's parameters.
                if (cameraSettingsPopup != null) {
                    cameraSettingsPopup = null;
                }
                // On the front camera the flash button is disabled and dimmed to half opacity, and
                // the flash panel closes if it is the panel showing. The back camera enables the
                // button at full opacity.
                if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    flashLightButton.setEnabled(false);
                    if (alertBarLayout.getTag() != null && alertBarLayout.getTag().equals("FlashLight") && alertBarLayout.getVisibility() == View.VISIBLE) {
                        alertBarLayout.removeAllViews();
                        alertBarLayout.setVisibility(View.GONE);
                    }
                    flashLightButton.setAlpha(0.5f);
                } else {
                    flashLightButton.setEnabled(true);
                    flashLightButton.setAlpha(1.0f);
                }
                // The manual panel is shown or hidden to match the switch again, and the exposure
                // controls come back for the new camera.
                applyOnState();
                exposureController.resume();
            }

            @Override
            public void onVideoSaved(String filePath, String thumbPath) {
                // The saved file is moved into the brand video folder and given elapsedMillis as
                // its modified time. Analytics separate normal video (captureMode 1) from speeded
                // video, which also reports the factor.
                importMediaFile(filePath, thumbPath, elapsedMillis);
                if (captureMode == 1) {
                    GaTracker.getInstance().logVideoSave(bleDevice.getDockConnection(),
                            audioEnabled, (int) (elapsedMillis / 1000));
                } else {
                    GaTracker.getInstance().logVideoFastSave(bleDevice.getDockConnection(),
                            captureMode, (int) (elapsedMillis / 1000));
                }
                bleDevice.stopDockTask();
            }

            @Override
            public void onPhotoTaken(byte[] data) {
                // Photos are saved on a new thread with the filter flag false, then the dock task
                // stops.
                processDataAsyncFlag(data, false);

                bleDevice.stopDockTask();
            }

            @Override
            public void onPreviewEncoded(byte[] data) {
                // After a failed thumbnail save, the next encoded frame is used as the live
                // thumbnail. Otherwise the frame is a photo: it gets the white flash and is saved
                // with the filter flag true.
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
                // A zoom change is passed to both face views as their capture target scale, so
                // their frames follow the zoom.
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
                if (cameraView != null && cameraView.recording) {
                    // Duration, file size and encoder limits all stop the recording with mode 240
                    // and forceStop true, which returns the screen to idle. State 4, the live, is
                    // left alone.
                    if (uiState != 4) {
                        stopOrRestartRecording(240, true);
                    }
                }
            }

            @Override
            public void onRecordFileSizeReached() {
                if (cameraView != null && cameraView.recording) {
                    if (uiState != 4) {
                        // The storage message shows for 3 s before the recording stops.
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
                    if (uiState != 4) {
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
                    if (uiState != 4) {
                        stopOrRestartRecording(240, true);
                    }
                }
            }
        });
        cameraView.setFaceRecognitionCallback(new CameraView.FaceTrackingListener(){
                @Override
                public void onFaceTrackingChanged(boolean enabled) {
                    // When the config offers a face mode choice and software tracking is chosen,
                    // software tracking is used whatever the camera reports.
                    if (AppConfig.getInstance().isFaceModeChoice() && CameraView.isSwFaceTrackingChoice(Main.this)) {
                        showObjectTrackingMode();
                        return;
                    }
                    // enabled means the camera supports its own face detection. The camera-based
                    // view is shown if it is hidden.
                    if (enabled) {
                        if (faceView.getVisibility() == View.GONE) {
                            showFaceViewMode();
                        }
                    } else {
                        // Without camera face detection the user is asked to switch to software
                        // tracking, unless the config switches to it automatically.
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
        // Only one such dialog exists at a time. The change button stores both software tracking
        // choices and switches to the software view, and both buttons clear confirmDialog.
        if (confirmDialog == null) {
            confirmDialog = new RotateDialog(this, R.layout.custom_rotate_dialog);
            confirmDialog.setOrientation(dialogOrientation);
            confirmDialog.setContent(getString(R.string.FR),
                    getString(R.string.FR_notSupport),
                    getString(R.string.FR_change), new Runnable() {
                        @Override
                        public void run() {
                            confirmDialog = null;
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
        // The camera's own face callbacks are removed, so only the software tracker feeds the
        // tracking control.
        cameraView.setFaceDetectionAction(null);
        if (cameraControl != null) {
            cameraControl.setFaceView((FaceView) null);
            cameraControl.setFaceSurfaceView(faceSurfaceView);
        }
    }

    /** Switches from the software face tracking view back to the camera's face detection. */
    private void showFaceViewMode() {
        cameraView.stopSwFaceTracking();
        faceSurfaceView.reset();
        faceSurfaceView.setVisibility(View.GONE);
        faceView.resetTracking();
        faceView.setVisibility(View.VISIBLE);
        // Installs the same detection listener as initFaceView. The camera-ready flag decides
        // whether detected faces drive the dock.
        cameraView.setFaceDetectionAction(new CameraView.FaceDetectionListener() {
            @Override
            public void onFacesDetected(Camera.Face[] faces, Camera camera) {
                if (null != faceView) {
                    faceView.onFacesDetected(faces, camera, isCameraReady());
                }
            }
        });
        if (cameraControl != null) {
            cameraControl.setFaceView(faceView);
            cameraControl.setFaceSurfaceView((FaceSurfaceView) null);
        }
    }

    private void initFaceArea() {
        // The face area overlay is added on top of the whole content, then the face views,
        // tracking control and panorama recorder are built in this order. setupTrackingMode needs
        // both face views, and setupPanorama needs cameraView and bleDevice.
        View fiebotContentView = LayoutInflater.from(this).inflate(R.layout.allproj_fiebot_facearea, null);
        // MATCH_PARENT, so the face area overlay covers the whole content area.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        param.gravity = Gravity.CENTER;
        addContentView(fiebotContentView, param);
        // The "move closer" tip is built once with the orientation at that time. updateRotation
        // and the face views later show, hide and rotate it.
        closerTipDialog = DialogHelper.make(this, getString(R.string.Closer), 0, orientation);

        captureTextView = fiebotContentView.findViewById(R.id.tv_capture);
        PrefUtils.applyTextStyle(captureTextView);
        captureIconView = fiebotContentView.findViewById(R.id.iv_capture);

        // padding is 8% of the longer screen side
        int padding = 0;
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        padding = (int) (0.08f * (screenWidth > screenHeight ? screenWidth : screenHeight));
        // On a 1920 × 1080 screen the padding is 0.08 × 1920 = 153.6, truncated to 153 px on every
        // side of the capture icon.
        captureIconView.setPadding(padding, padding, padding, padding);
        initFaceView();
        setupFaceTracking();
        setupTrackingMode();
        setupPanorama();
    }

    /**************************** Camera track mode ********************************************** */
    private void initObjectTrackView() {
        objectTrackView = findViewById(R.id.objectview);
        // The object track view shares the camera, the dock manager, the countdown text and the
        // light helper with the face views.
        objectTrackView.setCameraView(cameraView);
        objectTrackView.setBLEDevice(bleDevice);
        // The view counts as biaxial if either the gimbal dock info or the product id says so.
        // This dereferences bleDevice.getDockConnection(), so the dock manager must be set up first.
        objectTrackView.setBiaxial(DeviceCapabilities.isGimbalFullDockInfo(bleDevice.getDockConnection()) || DeviceCapabilities.isBiaxialDock(bleDevice.getDockConnection().getName()) );
        countTextView = findViewById(R.id.all_tv_capture);
        PrefUtils.applyTextStyle(countTextView);
        objectTrackView.setCountDownTv(countTextView);
        objectTrackView.setCountTextView(countTextView);
        objectTrackView.setAcoustoOptical(acoustoOpticalHelper);
        // The beta gesture shot (TrackerManager.start) needs the camera, countdown text and gesture view.
        TrackerManager.getInstance().init(this, cameraView, countdownText, acoustoOpticalHelper);
        TrackerManager.getInstance().setGestureView((GestureRecognitionView) findViewById(R.id.gestureView));
        extraControl = findViewById(R.id.view_photo_object_tracking);
        if (extraControl!= null) {
            // This option toggles photo object tracking. All panels, selections and face tracking
            // are cleared first, along with the gesture shot. Then tracking stops if the option
            // was selected and starts if it was not.
            extraControl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isSelected = v.isSelected();
                    alertBarLayout.removeAllViews();
                    deselectControls();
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
        // Sets up the camera-based face view: capture text and icon, analytics for auto shots, the
        // frame layout chosen by the beauty setting, the face detection listener and the too-far
        // tip.
        faceView = findViewById(R.id.faceview);
        faceView.setCameraView(cameraView);
        faceView.setBLEDevice(bleDevice);
        faceView.setCaptureTxt(captureTextView);

        // The config can hide the capture image, and the view then gets null instead of the icon.
        if (AppConfig.getInstance().isHideCaptureImage()) {
            faceView.setCaptureImg(null);
        } else {
            faceView.setCaptureImg(captureIconView);
        }

        faceView.setAcoustoOptical(acoustoOpticalHelper);
        faceView.setOnFaceTrackingListener(new FaceTrackingListener() {
            @Override
            public void onTakePicAutoSingle() {
                GaTracker.getInstance().logTakePicAutoSingle(bleDevice.getDockConnection());
            }

            @Override
            public void onTakePicAutoDouble() {
                GaTracker.getInstance().logTakePicAutoDouble(bleDevice.getDockConnection());
            }

            @Override
            public void onTakePicAutoMulti() {
                GaTracker.getInstance().logTakePicAutoMulti(bleDevice.getDockConnection());
            }
        });
        // The beauty setting picks between two frame layouts for the face box.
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
                // The tip dialog shows while faces are too far away and is cancelled once they
                // come close enough.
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

                // The tracking error dialog shows only while the dock is connected, because
                // without a dock there is no tracking to fail.
                if (!isCameraActive()) {
                    return;
                }else{
                    showFaceTrackingError();
                }
            }

            @Override
            public void onToastHide() {
                dismissFaceTrackingError();
            }
        });
    }
    private long lastTickMillis;
    private int elapsedSeconds;
    private boolean isRecording;
    private LoadingDialog faceTrackingErrorDialog;
    private RotateLayout tipRotateLayout;
    private RotateLayout alertRotateLayout;
    private ImageView modeIconView;
    private ImageView timerButton;
    ImageView focusIndicator;

    private void setupFaceTracking() {
        // Sets up the software face view. Its surface sits above the preview with a translucent
        // format, so the boxes it draws appear over the camera image.
        faceSurfaceView = (FaceSurfaceView) findViewById(R.id.sfv_face);
        faceSurfaceView.setZOrderOnTop(true);
        faceSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        faceSurfaceView.setCameraView(cameraView);
        faceSurfaceView.setBLEDevice(bleDevice);
        faceSurfaceView.setCaptureTxt(captureTextView);
        boolean isHideCaptureImage = AppConfig.getInstance().isHideCaptureImage();
        if (isHideCaptureImage) {
            faceSurfaceView.setCaptureImg(null);
        } else {
            faceSurfaceView.setCaptureImg(captureIconView);
        }

        faceSurfaceView.setAcoustoOptical(acoustoOpticalHelper);
        // GA
        faceSurfaceView.setOnFaceTrackingListener(new FaceTrackingListener() {
            @Override
            public void onTakePicAutoSingle() {
                GaTracker.getInstance().logTakePicAutoSingle(bleDevice.getDockConnection());
            }

            @Override
            public void onTakePicAutoDouble() {
                GaTracker.getInstance().logTakePicAutoDouble(bleDevice.getDockConnection());
            }

            @Override
            public void onTakePicAutoMulti() {
                GaTracker.getInstance().logTakePicAutoMulti(bleDevice.getDockConnection());
            }
        });

        if (Settings.isGraphLateBeauty()) {
            View view = LayoutInflater.from(this).inflate(R.layout.gw_swfacetracking_frame_beauty, null);
            faceSurfaceView.setFaceFrameView(view);
        } else {
            int resId = WFApp.getInstance().getLayoutId("gw_swfacetracking_frame");
            // The normal frame layout is looked up by name, and no frame view is set when the app
            // has no layout of that name.
            if (resId > 0) {
                View view = LayoutInflater.from(this).inflate(resId, null);
                faceSurfaceView.setFaceFrameView(view);
            }
        }

        cameraView.setSWFaceDetection(new CameraView.SwFaceListener() {
            @Override
            public void onSwFaceSizeChanged(int maxFaces, int faces) {
                if (faceSurfaceView != null) {
                    faceSurfaceView.updateScale(maxFaces, faces);
                }
            }

            @Override
            public void onSwFacesDetected(RectPair[] rectsAndWeights, Camera camera) {
                Rect[] faces = null;
                int cameraId = cameraView.getCameraId();
                // Camera id 1 is taken as the front camera, as in isFrontCamera.
                boolean isFrontCamera = 1 == cameraId;
                // Only the face rectangles are kept from each pair. A null result passes null on
                // instead of an empty array.
                if (rectsAndWeights != null) {
                    faces = new Rect[rectsAndWeights.length];
                    for (int i = 0; i < rectsAndWeights.length; i++) {
                        faces[i] = rectsAndWeights[i].first;
                    }
                }
                if (faceSurfaceView != null) {
                    faceSurfaceView.onFacesDetected(faces, isFrontCamera, isCameraReady());
                }
            }
        });
        cameraView.setSWFaceSurfaceSize(new CameraView.SwSurfaceSizeListener() {
            // The software tracker reports its surface size. The face surface and the preview are
            // then given that size and centred on the screen, so boxes line up with the image.
            @Override
            public void onSurfaceSizeChanged(final int w, final int h) {
                Main.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // faceSurfaceView
                        RelativeLayout.LayoutParams param2 = (RelativeLayout.LayoutParams) faceSurfaceView.getLayoutParams();
                        param2.width = w;
                        param2.height = h;
                        // Negative margins centre an oversized surface. A surface 2400 px wide on
                        // a 1920 px screen gets leftMargin -(2400 - 1920) / 2 = -240, so 240 px
                        // hang off each side.
                        param2.leftMargin = -(param2.width - displayMetrics.widthPixels) / 2;
                        param2.topMargin = -(param2.height - displayMetrics.heightPixels) / 2;
                        faceSurfaceView.setLayoutParams(param2);

                        // cameraView
                        AbsoluteLayout.LayoutParams param = (AbsoluteLayout.LayoutParams) cameraView.getLayoutParams();
                        param.width = w;
                        param.height = h;
                        param.x = -(param.width - displayMetrics.widthPixels) / 2;
                        param.y = -(param.height - displayMetrics.heightPixels) / 2;
                        cameraView.setLayoutParams(param);
                    }
                });
            }
        });

        faceSurfaceView.setCloserTip(new FaceSurfaceView.DistanceListener() {
            @Override
            public void onTooFar() {
                closerTipDialog.show();
            }

            @Override
            public void onCloseEnough() {
                closerTipDialog.cancel();
            }
        });
    }

    private void pauseFaceTracking() {
        // Asks both face views to recompute their scale. onResume calls it, and so does the
        // settings popup's pause request.
        if (faceView != null) {
            faceView.updateScaleRatio();
        }
        if (faceSurfaceView != null) {
            faceSurfaceView.updateFrameScale();
        }
    }

    private void resumeFaceTracking() {
        // Asks the camera face view to update its accept zone and the software view its track
        // rectangle, on the settings popup's resume request.
        if (faceView != null) {
            faceView.updateAcceptZone();
        }
        if (faceSurfaceView != null) {
            faceSurfaceView.updateTrackRect();
        }
    }

    final boolean isFrontCamera() {
        // False before the camera view exists. Camera id 1 counts as front.
        if (cameraView == null) return false;
        return 1 == cameraView.getCameraId();
    }

    private void setupTrackingMode() {
        // Creates the control that runs the face modes and reacts to its reports. A mode change
        // clears tracking. A result shows the mode's alert and panel, then sets the IR dock's
        // opcode through face refresh.
        cameraControl = new CameraControl(this, bleDevice, cameraView, faceView, faceSurfaceView);
        cameraControl.setListener(new CameraControl.ControlListener() {

            @Override
            public void onModeChanged(int oldMode) {
                // Leaving mode 700 keeps tracking as it is. Any other old mode resets tracking and
                // unhighlights its icon.
                if (oldMode != 700) {
                    resetFaceTracking();
                    setModeIconEnabled(oldMode, false);
                }
            }

            @Override
            public void onModeResult(int calledMode, int resultCode) {
                exposureController.resume();

                // 600 is the IR mode. It does not open the face panel, is not stored as
                // lastRequestCode, and gets its alert even without the dock connected.
                if (calledMode != 600) {
                    if (alertBarLayout.getVisibility() == View.GONE) {
                        alertBarLayout.setVisibility(View.VISIBLE);
                        showSmartPicPanel();
                        cameraButton.setSelected(true);
                        alertBarLayout.setTag("FaceTracking");
                    }
                    setModeIconEnabled(calledMode, true);
                    lastRequestCode = calledMode;
                }
                if (!isCameraActive() && calledMode != 600) {
                    showConnectDialog();
                } else {
                    // RESULT_OK gives the plain mode alert. Any other result gives the same alert
                    // with "Resume" in brackets before the title.
                    if (resultCode == RESULT_OK) {
                        switch (calledMode) {
                            case 501:
                                showFaceAlert(getString(R.string.Single_Mode), getString(R.string.Auto_tracking_single_face), R.drawable.gw_face_tracking_single);
                                break;
                            case 502:
                                showFaceAlert(getString(R.string.Couple_Mode), getString(R.string.Auto_tracking_couple_face), R.drawable.gw_face_tracking_double);
                                break;
                            case 503:
                                showFaceAlert(getString(R.string.Auto_Mode), getString(R.string.Auto_tracking_multiple_face), R.drawable.gw_face_tracking_multi);
                                break;
                            case 600:
                                showFaceAlert(getString(R.string.IR_Mode), getString(R.string.Auto_tracking_remotes_IR), R.drawable.gw_face_tracking_ir);
                                break;
                            case 504:
                                // The gesture shot uses mode 504 as well, so the tracking alert is
                                // skipped while it runs.
                                if (!TrackerManager.getInstance().isRunning()) {
                                    showFaceAlert(getString(R.string.Tracking_Mode), getString(R.string.Tracking_single_face_only), R.drawable.gw_face_tracking_no_take);
                                }
                                break;
                        }
                    } else {
                        switch (calledMode) {
                            case 501:
                                showFaceAlert("(" + getString(R.string.Resume) +")" + getString(R.string.Single_Mode), getString(R.string.Auto_tracking_single_face), R.drawable.gw_face_tracking_single);
                                break;
                            case 502:
                                showFaceAlert("(" + getString(R.string.Resume) + ")" + getString(R.string.Couple_Mode), getString(R.string.Auto_tracking_couple_face), R.drawable.gw_face_tracking_double);
                                break;
                            case 503:
                                showFaceAlert("(" + getString(R.string.Resume) + ")" + getString(R.string.Auto_Mode), getString(R.string.Auto_tracking_multiple_face), R.drawable.gw_face_tracking_multi);
                                break;
                            case 600:
                                showFaceAlert("(" + getString(R.string.Resume) + ")" + getString(R.string.IR_Mode), getString(R.string.Auto_tracking_remotes_IR), R.drawable.gw_face_tracking_ir);
                                break;
                            case 504:
                                showFaceAlert("(" + getString(R.string.Resume) + ")" + getString(R.string.Tracking_Mode), getString(R.string.Tracking_single_face_only), R.drawable.gw_face_tracking_no_take);
                                break;
                        }
                    }
                    // Face modes 501 to 504 switch the IR dock to sendOp47 through
                    // disableFaceRefresh. Every other mode, 600 included, sends sendOp48.
                    if (calledMode == 501
                            || calledMode == 502
                            || calledMode == 503
                            || calledMode == 504) {
                        disableFaceRefresh();
                    } else {
                        enableFaceRefresh();
                    }
                }
            }

            @Override
            public void onManualMode() {
                showFaceAlert(getString(R.string.Manual_Mode), getString(R.string.Exit_manual_mode_by_taking_picture), R.drawable.allproj_menu_03_hover_selfie);
            }
        });
    }

    private void setupPanorama() {
        // Creates the panorama recorder. Gimbals may restore the camera facing after a panorama,
        // per config. Its done callback reports an interrupted panorama on the main thread.
        panoramaController = new PanoramaRecorder(this, cameraView, bleDevice);
        if (DeviceSettings.isChoiceGimbal(this)) {
            panoramaController.setRestoreCamera(AppConfig.getInstance().isGimbalPanoramaRecoverCameraFacing());
        }
        panoramaController.setDoneCallback(new PanoramaRecorder.RecorderDoneCallback() {
            @Override
            public void onDone() {
                if (!isFinishing() && delayHandler != null) {
                    delayHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showFaceAlert(getString(R.string.Stop), getString(R.string.Interrupt_Panorama), -1);
                        }
                    });
                }
            }
        });
    }

    private void showFaceTrackingError() {
        // Gimbal products can switch this dialog off through config. The dialog is built once,
        // kept until dismissFaceTrackingError, and displayed again on each error.
        if (DeviceSettings.isChoiceGimbal(this) && ! AppConfig.getInstance().isGimbalShowFaceTrackingErrorToast()) {
            return;
        }

        LoadingDialog dialog = faceTrackingErrorDialog;
        if (dialog == null) {
            dialog = new LoadingDialog(this, getString(R.string.faceTracking_Error), dialogOrientation);
            faceTrackingErrorDialog = dialog;
        }
        dialog.display();
    }

    private void rotateViewById(int viewId, int rotation) {
        View view = findViewById(viewId);
        setViewRotation(view, rotation);
    }

    private void setVisibilityInView(int viewId, int visibility, View parent) {
        View view = parent.findViewById(viewId);
        setViewVisibility(view, visibility);
    }

    private void setViewSelectedById(int viewId, boolean selected) {
        View view = findViewById(viewId);
        setViewSelected(view, selected);
    }

    private void showAndSavePhoto(Bitmap bitmap) {
        // Shows the stitched panorama on the gallery button and saves it as a JPEG named from the
        // current time. The save runs on the calling thread.
        String fileName = FileStorage.getCameraDir() + File.separator + "fiebot_" + System.currentTimeMillis() + ".jpg";

        if (thumbnailView != null) {
            thumbnailView.setImageBitmap(bitmap);
            thumbnailView.setVisibility(View.VISIBLE);
        }

        PhotoUtils.saveBitmapAsJpeg(bitmap, fileName, "");
    }

    private void setClickListeners(View.OnClickListener listener, View... views) {
        // Null views are skipped, so optional buttons that were not found in the layout can be
        // passed without checks.
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
    }

    private void removeViewFromParent(View view) {
        // Clears pendingView whichever view is passed. The view must have a parent, since the cast
        // parent is used without a null check.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.removeView(view);
            pendingView = null;
        }
    }

    private void setViewRotation(View view, int rotation) {
        if (view != null) {
            view.setRotation(rotation);
        }
    }

    private void attachAlertView(View view, View alertView) {
        // Places a side panel next to the button that opened it. Its vertical centre matches the
        // button's centre, and it sits right of the left bar or left of the right menu, with an
        // arrow indicator between. With faceTrackingEnabled the panel is rotated and, at 90 and
        // 270, shifted; otherwise it is clamped inside the right menu's height.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) alertView.getLayoutParams();

        // The panel is measured at its set width, so its height fits the content.
        alertView.measure(params.width, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.height = alertView.getMeasuredHeight();

        View indicatorView;
        // top starts as the button's vertical centre inside its own parent; the loop below adds
        // each parent's offset.
        int top = (view.getTop() + view.getBottom()) / 2;

        int left = 0, right = 0;

        if (view.getParent() == leftBar) {
            left = leftBar.getWidth();
        } else if (view.getParent() == menuContainer) {
            right = menuContainer.getWidth();
        } else {
            // Walk up to the child of the left bar or the menu container, adding the offsets
            ViewGroup parent = (ViewGroup) view.getParent();
            while (parent.getParent() != leftBar && parent.getParent() != menuContainer) {
                top += parent.getTop();
                parent = (ViewGroup) parent.getParent();
            }
            top += parent.getTop();
            // When the button's group is one of several children of the bar, the panel goes beside
            // the whole bar. When the group is the bar's only child, the offset comes from the
            // group's own edge instead.
            if (((ViewGroup) parent.getParent()).getChildCount() > 1) {
                if (parent.getParent() == leftBar) {
                    left = leftBar.getWidth();
                } else if (parent.getParent() == menuContainer) {
                    right = menuContainer.getWidth();
                }
            } else if (parent.getParent() == leftBar) {
                left += parent.getRight();
            } else if (parent.getParent() == menuContainer) {
                right = menuContainer.getWidth() - parent.getLeft();
            }
        }
        params.leftMargin = left;
        params.rightMargin = right;
        // The panel is centred on the button: a 200 px tall panel for a button centred at 500 gets
        // topMargin 400.
        params.topMargin = top - params.height / 2;
        alertBarLayout.addView(alertView);
        if (params.leftMargin > 0) {
            indicatorView = LayoutInflater.from(this).inflate(R.layout.gw_alert_bar_indicator_left, alertBarLayout, false);
        } else {
            indicatorView = LayoutInflater.from(this).inflate(R.layout.gw_alert_bar_indicator_right, alertBarLayout, false);
        }
        params = (RelativeLayout.LayoutParams) indicatorView.getLayoutParams();
        if (params.height <= 0 && params.width <= 0) {
            // Not load image
        } else {
            // The indicator shares the panel's top centre and margins. The panel then moves
            // outward by the indicator's width, so the arrow sits between the button and the
            // panel.
            params.topMargin = top - params.height / 2;
            params.leftMargin = ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).leftMargin;
            params.rightMargin = ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).rightMargin;
            if (((RelativeLayout.LayoutParams) alertView.getLayoutParams()).leftMargin > 0) {
                ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).leftMargin += params.width;
            } else {
                ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).rightMargin += params.width;
            }
            alertBarLayout.addView(indicatorView);
        }

        if (faceTrackingEnabled) {
            // At 90 and 270 the panel is drawn turned a quarter, so its horizontal margin grows by
            // half of height minus width. A 300 × 100 panel moves out by (100 - 300) / 2 = -100,
            // which is 100 px back toward the bar.
            if (orientation == 90 || orientation == 270) {
                if (((RelativeLayout.LayoutParams) alertView.getLayoutParams()).leftMargin > 0) {
                    ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).leftMargin += (((RelativeLayout.LayoutParams) alertView.getLayoutParams()).height
                            - ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).width) / 2;
                } else {
                    ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).rightMargin += (((RelativeLayout.LayoutParams) alertView.getLayoutParams()).height
                            - ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).width) / 2;
                }
            } else if (((RelativeLayout.LayoutParams) alertView.getLayoutParams()).topMargin < 0) {
                ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).topMargin = 0;
            } else if (((RelativeLayout.LayoutParams) alertView.getLayoutParams()).topMargin + ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).height > menuContainer.getBottom()) {
                ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).topMargin = menuContainer.getBottom()
                        - ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).height;
            }
            // The panel itself is rotated by orientation, so all its icons turn together.
            setViewRotation(alertView, orientation);
        } else if (((RelativeLayout.LayoutParams) alertView.getLayoutParams()).topMargin < 0) {
            ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).topMargin = 0;
        } else if (((RelativeLayout.LayoutParams) alertView.getLayoutParams()).topMargin + ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).height > menuContainer.getBottom()) {
            ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).topMargin = menuContainer.getBottom()
                    - ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).height;
        }
    }

    private void setViewSelected(View view, boolean selected) {
        if (view != null) {
            view.setSelected(selected);
        }
    }

    private void flipView(View view, boolean flipX, boolean flipY) {
        // Both scales are reset first, then one axis may be mirrored: X when flipX is true, Y
        // otherwise. flipY decides whether that axis is mirrored at all.
        if (view == null) {
            return;
        }
        view.setScaleX(1.0F);
        view.setScaleY(1.0F);
        if (flipX) {
            view.setScaleX(flipY ? -1.0F : 1.0F);
        } else {
            view.setScaleY(flipY ? -1.0F : 1.0F);
        }
    }

    private void showTipText(TextView textView, int duration) {
        // Animates the countdown text and, when the light helper exists, starts its timed signal
        // for the given duration.
        AnimationHelper.playFadeScale(textView);
        if (acoustoOpticalHelper != null) {
            acoustoOpticalHelper.startTimedNotify(duration);
        }
    }

    private void addListItem(ClipEntry entry) {
        moveItems.add(entry);
        if (pointList != null) {
            moveItemAdapter.notifyDataSetChanged();
            // The selection moves past the last item, so the newest point and the add button stay
            // in view.
            pointList.setSelection(moveItems.size());
        }
    }

    private void setRotateLayoutOrientation(Orientable view, int rotation) {
        if (view != null) {
            view.setOrientation(rotation);
        }
    }

    private void showExitDialog(String title, String msg) {
        // The positive button exits the whole app when the package is one of the known apps, and
        // otherwise closes only this screen. The dialog cannot be cancelled.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (PackageChecker.isKnownTorrodorApp(Main.this)) {
                        exitApp();
                    } else {
                        finish();
                    }
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.OK), listener);
        builder.setCancelable(false);
        if (!isFinishing()) {
            builder.show();
        }
    }

    void showFaceAlert(String title, String msg, int icon) {
        // A timed alert that closes after one second.
        showTimedDialog(title, msg, icon, 1000);
    }
    private int thumbSize = 0;

    private View bottomRatioBar;
    private View blurView;
    private RelativeLayout broadcastLivingLayout;
    ImageView bottomIcon;
    private ManualControl dockController;
    private View fastVideoButton;
    ImageView uiCameraIcon;
    private ImageView faceIcon;
    private RatioPanel ratioPanel;
    private Handler uiHandler;
    private CommentAdapter commentAdapter;
    private long deviceScanTime;
    /**
     * Minimum spacing between connect attempts, one second. Dock and remote attempts keep separate
     * timestamps.
     */
    private long minActionIntervalMs = 1000;
    private FloatingImageAnimator emojiView;

    private void showTimedDialog(final String title, final String message,
                                 final int style, final int delayMs) {
        DialogHelper2.init(this);
        DialogHelper2.show(this, title, message, style);
        DialogHelper2.setOrientation(orientation);
        delayHandler.removeCallbacks(dismissDialogTask);
        delayHandler.postDelayed(dismissDialogTask, delayMs);
    }

    private void importMediaFile(final String inputFilePath, final String thumbnailUri, final long lastModifiedTime) {
        // Moves a finished recording into the brand video folder under a new "fiebot_" name, and
        // passes the third argument to PhotoUtils.updateModifiedTime. A path that is not a file is
        // ignored.
        File inputFile = new File(inputFilePath);
        if (inputFile.isFile()) {
            // A recording stopped before its first frame has no thumbnail.
            if (thumbnailView != null && thumbnailUri != null) {
                // The thumbnail bitmap is decoded on the calling thread at thumbSize square, and
                // only set on the gallery button on the UI thread.
                final android.graphics.Bitmap bitmap = imageLoader.loadBitmapWithOptions(thumbnailUri,
                        new com.nostra13.universalimageloader.core.assist.ImageSize(thumbSize, thumbSize));
                runOnUiThread(() -> Main.this.setPreviewBitmap(bitmap));
            }
            String extension;
            // "clip.v1.mp4" gives "mp4", the part after the last dot. A path with no dot gets
            // "mp4".
            if (inputFilePath.lastIndexOf(".") > -1) {
                extension = inputFilePath.substring(inputFilePath.lastIndexOf(".") + 1);
            } else {
                extension = "mp4";
            }
            String outputPath = FileStorage.getVideoDirForBrand() +
                    File.separator + "fiebot_" + System.currentTimeMillis() + "." + extension;
            inputFile.renameTo(new File(outputPath));
            PhotoUtils.updateModifiedTime(outputPath, lastModifiedTime);
        }
    }

    private void startBatchTransfer(final List<ClipEntry> clips,
                                    final int captureMode, final int seconds) {
        final int clipCount = clips.size();
        // Each call builds a new sequencer. Its ResultCallback is told the speed factor and the
        // point count.
        moveFastAnalyzer = new PositionSequencer(
                bleDevice);
        moveFastAnalyzer.setListener(new ResultCallback(this, captureMode,
                clipCount));
        List<GimbalPose> list = new ArrayList<GimbalPose>();
        // the total time is spread evenly over the moves after the first one
        int interval = clipCount == 1 ? seconds : seconds / (clipCount - 1);
        // Integer division can round down to zero. For example, 2 seconds over 5 clips gives 2 /
        // 4 = 0, so the interval is raised to 1 to keep every later move at a positive duration.
        if (interval == 0) {
            interval = 1;
        }
        int num = 0;
        for (ClipEntry clipEntry : clips) {
            GimbalPose move = new GimbalPose();
            // Pan and tilt come from the clip's pan and tilt. The clip's label is not used here.
            move.setPan(clipEntry.pan);
            move.setTilt(clipEntry.tilt);
            if (num == 0) {
                move.setTime(0);
            } else {
                move.setTime(interval);
            }
            list.add(move);
            num++;
        }
        // The first pose has time 0, so the gimbal starts at the first point. For 3 points over
        // 300 s, each later move gets 300 / 2 = 150 s.
        moveFastAnalyzer.startSequence(list, seconds);
    }

    void startBleScan(boolean forceRestart) {
        // Background LE scan that connects to the chosen dock or remote as soon as it is seen. It
        // starts only in the foreground, only when no scan runs, and only when forced or no live
        // runs. Each call that leaves a scan running moves its automatic stop to 3.5 s later.
        if (isFinishing() || !isForeground()) {
            return;
        }
        synchronized (lock) {
            if (bluetoothAdapter == null && (forceRestart || !betaEnabled)) {
                // The adapter is fetched only when there is something to connect: the dock is not
                // connected, or a compatible product's remote is not connected.
                if ((bleDevice.getDockConnection() != null && !bleDevice.getDockConnection().connected)
                        || (DeviceCapabilities.isCompatibleModel(DeviceSettings.getChoiceProduct(this))
                        && bleDevice.getRemoteConnection() != null
                        && !bleDevice.getRemoteConnection().connected)) {
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    bluetoothAdapter = bluetoothManager.getAdapter();
                }
                // A missing or disabled adapter leaves bluetoothAdapter null, so no scan runs and
                // no stop is scheduled.
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter = null;
                } else {
                    // The scan callback is built once and reused by later scans, until
                    // stopBluetoothScan clears it.
                    if (leScanCallback == null) {
                        leScanCallback = new BluetoothAdapter.LeScanCallback() {
                            @Override
                            public void onLeScan(final BluetoothDevice device, int rssi, byte[] data) {
                                boolean allowRemote = DeviceCapabilities.isCompatibleModel(
                                        DeviceSettings.getChoiceProduct(Main.this));
                                // Once the dock is connected, and the remote as well where remotes
                                // are allowed, the scan stops itself at the next result.
                                if (bleDevice == null
                                        || bleDevice.isDockConnected()
                                        && (!allowRemote || bleDevice.isRemoteConnected())) {
                                    stopBluetoothScan();
                                    return;
                                }
                                if (DeviceCapabilities.isModelMatchForDevice(Main.this,
                                        DeviceSettings.getChoiceProduct(Main.this), device)) {
                                    if (bleDevice.getDockConnection() == null
                                            || bleDevice.getDockConnection().connected) {
                                        return;
                                    }
                                    if (isFinishing() || delayHandler == null || !isForeground()) {
                                        return;
                                    }
                                    // Scans report the same device many times, so a match within
                                    // one second of the last dock attempt is dropped. lastTapTime
                                    // is shared with the device list's dock taps.
                                    if (System.currentTimeMillis() - lastTapTime <= minActionIntervalMs) {
                                        return;
                                    }
                                    lastTapTime = System.currentTimeMillis();
                                    // The connect runs 100 ms later on delayHandler, and first
                                    // checks again that the screen is in front and the dock is
                                    // still disconnected.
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
                                            // The dock message carries the address, a display
                                            // name, the title "1" and whether this address is the
                                            // one stored as selected.
                                            dock.setTitle("1");
                                            dock.setVisible(PrefUtils.isSelectDockAddress(
                                                    Main.this, device.getAddress()));
                                            // When Bluetooth cannot be initialised, nothing
                                            // connects and the scan keeps running.
                                            if (!bleDevice.initBluetooth()) {
                                                return;
                                            }
                                            // Both the list scan and the background scan stop
                                            // before the connect starts.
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
                                    // Remote matches follow the same one-second rule, with their
                                    // own timestamp deviceScanTime, and the same 100 ms delayed
                                    // check.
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
                                            remote.setVisible(PrefUtils.isSelectRemoteAddress(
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
            // Every call with a scan running moves the stop to 3.5 s from now, so the scan lasts
            // 3.5 s after the latest call.
            if (bluetoothAdapter != null) {
                delayHandler.removeCallbacks(bleRestartTask);
                delayHandler.postDelayed(bleRestartTask, 3500);
            }
        }
    }

    private void processDataAsync(final byte[] jpegData) {
        // Saves a live thumbnail on a new thread. Null data is ignored.
        if (jpegData == null) {
            return;
        }
        new Thread(() -> Main.this.saveJpegToCache(jpegData)).start();
    }

    private void processDataAsyncFlag(final byte[] jpegData, final boolean heapOptimize) {
        // Saves a photo on a new thread. heapOptimize is passed to saveFrameAndShow as its filter
        // flag.
        new Thread(() -> Main.this.saveFrameAndShow(jpegData, heapOptimize)).start();
    }

    private void setViewsSelectedById(int... viewIds) {
        for (int id : viewIds) {
            setViewSelectedById(id, true);
        }
    }

    private void setViewsSelected(View... views) {
        for (View view : views) {
            setViewSelected(view, true);
        }
    }

    private List<SettingItem> createSettingItems() {
        // Builds the settings popup rows. The callback routes each change to the camera, the face
        // views or the headset audio. It needs settingsBuilder, so setupCameraControls creates
        // that first.
        RelativeLayout container = (RelativeLayout) layoutSetting.findViewById(R.id.rl_rotate);
        return settingsBuilder.buildSettingItems(this, container, new SettingsCallback() {
            @Override
            public void onPhotoQualityChanged() {
                cameraView.applyPictureQuality();
            }

            public void onAutoGainChanged() {
            }

            @Override
            public void onExposureChanged() {
                // The stored exposure index goes to the camera, then the focus view is laid out
                // again.
                int value = PreferenceStore.getExposureValue(Main.this);
                cameraView.setExposureCompensationIndex(value);
                exposureController.layoutFocusView();
            }

            public void onNoiseSuppressorChanged() {
            }

            @Override
            public void onMuteChanged() {
            }

            @Override
            public void onFaceModeChanged() {
                // Switching the face mode setting moves between the software view and the
                // camera-based view at once.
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

            public void onCustomFaceChanged() {
            }

            @Override
            public void onHoldingChanged() {
            }

            @Override
            public void onCustomFaceSettingClick() {
                // Custom face frame: the popup closes and the target position editor opens.
                cameraSettingsPopup.hide();
                resetTrackingLayout();
            }

            public void onOffSelected() {
                // These two callbacks link the popup to the manual panel and the face views.
                applyOffState();
            }

            public void onPauseRequested() {
                pauseFaceTracking();
            }

            public void onResumeRequested() {
                resumeFaceTracking();
            }

            public void onPictureQualityChanged() {
            }

            @Override
            public void onBluetoothHeadsetChanged() {
                // The headset setting starts or stops SCO audio at once.
                if (PreferenceStore.isBluetoothHeadset(Main.this)) {
                    BluetoothScoManager.getInstance().startSco();
                } else {
                    BluetoothScoManager.getInstance().stopSco();
                }
            }

            public void onTimerChanged() {
            }
        });
    }

    private void setupCameraControls() {
        // The config decides between an in-screen popup and a settings screen opened with request
        // code 100. While the popup shows, the manual panel is hidden through applyOffState, and
        // it returns through applyOnState when the popup hides.
        if (AppConfig.getInstance().isSettingPop()) {
            if (cameraSettingsPopup != null) {
                cameraSettingsPopup.setItems(createSettingItems());
            } else {
                // settingsBuilder must exist before createSettingItems runs, so it is built on the
                // first popup only. Later openings reuse both objects and only refresh the items.
                settingsBuilder = new CameraSettingsBuilder(cameraView.getCameraParams(), bleDevice);
                cameraSettingsPopup = new SettingsPopup(this, layoutSetting, createSettingItems());
            }
            cameraSettingsPopup.setListener(new SettingsPopup.PopupListener() {
                @Override
                public void onShow() {
                    applyOffState();
                }

                @Override
                public void onHide() {
                    applyOnState();
                }
            });
            cameraSettingsPopup.show();
            // The popup is rotated to the current orientation each time it opens.
            cameraSettingsPopup.rotate(orientation);
        } else {
            Intent intent;
            // Gimbals and custom-view configs use the config-built settings intent, and other
            // products the plain one.
            if (DeviceSettings.isChoiceGimbal(this) || AppConfig.getInstance().isCustomSettingView()) {
                intent = IntentFactory.createSettingIntentFromConfig(this, cameraView.getCameraParams());
            } else {
                intent = IntentFactory.createSettingIntent(this, cameraView.getCameraParams());
            }
            startActivityForResult(intent, 100);
            overridePendingTransition(0, 0);
        }
    }

    final void refreshControlsIfShown() {
        // Rebuilds the popup rows only while it is showing, so a closed popup is not touched.
        if (cameraSettingsPopup != null && cameraSettingsPopup.isShowing()) {
            cameraSettingsPopup.setItems(createSettingItems());
            cameraSettingsPopup.rebuildItems();
        }
    }

    final void resetFaceTracking() {
        // Stops every tracking view. The tracking control is reset only when no recording runs, so
        // a recording keeps its face mode. It ends by switching the IR dock back through
        // enableFaceRefresh.
        if (faceView != null) {
            faceView.resetTracking();
        }
        if (faceSurfaceView != null) {
            faceSurfaceView.reset();
        }
        if (cameraControl != null && !cameraView.recording) {
            cameraControl.reset();
        }
        if (objectTrackView != null) {
            objectTrackView.stopTracking();
        }
        enableFaceRefresh();
        logMessage("faceReset");
    }

    private void enableFaceRefresh() {
        // enableFaceRefresh and disableFaceRefresh share one pending task, so when both run within
        // 60 ms only the flag of the later call is sent.
        autoFocus = true;
        delayHandler.removeCallbacks(autoFocusTask);
        delayHandler.postDelayed(autoFocusTask, 60);
    }

    private void disableFaceRefresh() {
        autoFocus = false;
        delayHandler.removeCallbacks(autoFocusTask);
        delayHandler.postDelayed(autoFocusTask, 60);
    }

    final boolean isCameraReady() {
        // Whether the tracking control is active. False before setupTrackingMode.
        if (cameraControl != null) {
            return cameraControl.isActive();
        }
        return false;
    }

    private void findAlertBar() {
        alertBarLayout = (RelativeLayout) findViewById(R.id.alertBarLinLay);
    }

    private void setupOverlayControl() {
        // The manual control panel exists only when the config enables it. When it disables
        // itself, the manual button's selection is updated.
        if (AppConfig.getInstance().isManualEnable()) {
            dockController = new ManualControl(this, overlayLayout, cameraView);
            dockController.setListener(new ManualControl.ManualListener() {
                @Override
                public void onManualOpened() {
                }

                @Override
                public void onManualClosed() {
                }

                @Override
                public void onManualDisabled() {
                    updateSelectedState();
                }
            });
        }
    }

    private void setupGestureListener() {
        // Touch handling over the preview. A tap closes an open side panel, a two-finger scroll
        // shows or hides the side controls, taps are swallowed during a live, and a long press
        // opens the face target editor.
        exposureController = new ExposureController(this, cameraView);
        exposureController.setListener(new ExposureController.TouchListener() {
            @Override
            public boolean onDown2(MotionEvent ev) {
                if (alertBarLayout != null && alertBarLayout.getVisibility() == View.VISIBLE) {
                    alertBarLayout.setVisibility(View.GONE);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onScroll2(MotionEvent ev1, MotionEvent ev2, float distanceX, float distanceY) {
                if (!AppConfig.getInstance().isCanHideControl()) {
                    return false;
                }
                // Only while idle and with two or more fingers. The scroll is read in screen
                // coordinates and mapped by dialogOrientation, so "up" follows the way the device
                // is held: at 90 a negative X distance counts as up.
                if (uiState == 0 && ev2.getPointerCount() > 1) {
                    boolean scrollUp;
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
                // Single taps are consumed while broadcastLivingLayout is visible.
                if (broadcastLivingLayout != null && broadcastLivingLayout.getVisibility() == View.VISIBLE) {
                    return true;
                }
                return false;
            }

            @Override
            public boolean onLongPress2(MotionEvent ev) {
                if (AppConfig.getInstance().isFiebotFaceTrackingCustom()) {
                    // The editor is refused during a recording, a running panorama or a move-fast
                    // sequence.
                    if (cameraView.recording
                            || (panoramaController != null && panoramaController.isRunning())
                            || moveFastAnalyzer != null) {
                        return false;
                    }
                    exposureController.hide();
                    resetTrackingLayout();
                    return true;
                }
                return false;
            }
        });
        exposureController.attachView();
    }

    private void showControls() {
        // The manual button follows the side bars only when the manual panel is enabled in config.
        setViewVisibility(leftBar, View.VISIBLE);
        setViewVisibility(menuContainer, View.VISIBLE);
        if (AppConfig.getInstance().isManualEnable()) {
            setViewVisibility(manualButton, View.VISIBLE);
        }
        setViewVisibility(hintBarView, View.VISIBLE);
    }

    private void hideControls() {
        setViewVisibility(leftBar, View.GONE);
        setViewVisibility(menuContainer, View.GONE);
        if (AppConfig.getInstance().isManualEnable()) {
            setViewVisibility(manualButton, View.GONE);
        }
        setViewVisibility(hintBarView, View.GONE);
    }

    private void initListDialog() {
        // One list dialog is shared by the speed picker and the live end dialog. Each user resets
        // it before filling it.
        listDialog = new ListDialog(this, bottomLayout);
    }

    private void setupTrackingController() {
        // With photo scaling enabled, the four ratio bars mask the preview to the chosen ratio and
        // the ratio panel changes that ratio. It starts at "default".
        if (AppConfig.getInstance().isEnablePhotoScale()) {
            initRatioBars();
            cameraController = new PreviewResizer(this);
            cameraController.setViews(cropView, bottomRatioBar, blurView, boundView);
            cameraController.setCameraView(cameraView);
            cameraController.setRatio("default");
            ratioPanel = new RatioPanel(this, overlayLayout);
            ratioPanel.setPreviewResizer(cameraController);
            ratioPanel.attach();
        }
    }

    private void setupMessageHandler() {
        // Polls live comments (101) and reactions (102) while a live runs. A message that arrives
        // outside a live is dropped and not sent again, which ends that poll until startLiveTimer
        // sends new ones.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (cameraReady && betaEnabled) {
                    switch (msg.what) {
                        // refresh the live comments
                        case 101:
                            if (liveController != null && commentAdapter != null) {
                                // The next 101 is sent only from the list callback's answer, 20 s
                                // later, so at most one comment poll is waiting at a time.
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
                            // One reaction per message, taken from the head of the queue. The lock
                            // is the same one stopLive holds while clearing the queue.
                            synchronized (liveItems) {
                                if (liveItems.size() != 0) {
                                    String emotionType = liveItems.get(0).getContent();
                                    if (emotionType != null) {
                                        emojiView.floatImage(emotionType);
                                    }
                                    liveItems.remove(0);
                                }
                            }
                            uiHandler.sendEmptyMessageDelayed(102, 20000);
                            break;
                    }
                }
            }
        };
        // Reaction names from the session map to these drawables.
        HashMap<String, Drawable> mappings = new HashMap<String, Drawable>();
        mappings.put("LIKE", getResources().getDrawable(R.drawable.fb_emot_like));
        mappings.put("LOVE", getResources().getDrawable(R.drawable.fb_emot_bigheart));
        mappings.put("HAHA", getResources().getDrawable(R.drawable.fb_emot_ha));
        mappings.put("ANGRY", getResources().getDrawable(R.drawable.fb_emot_angry));
        mappings.put("WOW", getResources().getDrawable(R.drawable.fb_emot_wa));
        mappings.put("SAD", getResources().getDrawable(R.drawable.fb_emot_wu));
        emojiView.setDrawables(mappings);
        // Floating reaction icons are 40 dp square.
        emojiView.setImageSize(
                AppUtils.dpToPixels(this, 40.0F),
                AppUtils.dpToPixels(this, 40.0F));
    }

    void toggleLayoutMode() {
        // Flips the stored manual switch, then shows or hides the manual panel to match.
        boolean enabled = !ManualPrefs.isSwitchEnabled(this);
        ManualPrefs.setSwitchEnabled(this, enabled);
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
        if (manualButton != null) {
            manualButton.setSelected(ManualPrefs.isSwitchEnabled(this));
        }
    }

    /**
     * Shows the manual panel when the switch is on and hides it when off, then updates the manual
     * button.
     */
    private void applyOnState() {
        if (dockController != null) {
            if (ManualPrefs.isSwitchEnabled(this)) {
                dockController.show();
            } else {
                dockController.hide();
            }
        }
        refreshStateUi();
    }

    /**
     * Hides the manual panel, and also closes manual mode when the switch is off.
     */
    private void applyOffState() {
        refreshStateUi();
        if (dockController != null) {
            if (!ManualPrefs.isSwitchEnabled(this)) {
                dockController.closeManual();
            }
            dockController.hide();
        }
    }

    private int getZoomProgress() {
        // Maps camera zoom to bar progress. Zoom 15 of a maximum 30 on a bar of 100 gives 50. With
        // a maximum of 0, a current zoom of 0 gives 0/0 = NaN, which the int cast turns into 0.
        return (int) (zoomSeekBar.getMax() * (double) cameraView.getCurrentZoom() / cameraView.getMaxZoom());
    }

    private void initZoomSeekBar() {
        zoomSeekBar = (VerticalSeekBar) findViewById(R.id.sb_zoom);
        // The zoom starts at step 0, then the bar is aligned with it once the camera reports a
        // maximum.
        cameraView.setCurrentZoom(0);
        setupZoomSeekBar(false);
    }
	/**
	 * Time of the last zoom bar show. It is volatile because the hide thread reads it, and it is
	 * written under syncLock.
	 */
	private volatile long frameTime;
	private ImageView flashIcon2;
	private ImageView switchCameraView;

	// Shows the zoom bar and hides it again once it has been left alone for three seconds
	private void showSeekBarTemporarily() {
		if (!AppConfig.getInstance().isNotShowZoomSeekBar()) {
			if (zoomSeekBar != null && cameraView.isZoomSupported()) {
				synchronized (syncLock) {
				frameTime = System.currentTimeMillis();
				zoomSeekBar.setVisibility(View.VISIBLE);
				// At most one hide thread runs. A call while it runs only moves frameTime forward,
				// which delays the hide.
				if (workerThread == null) {
					workerThread = new Thread(new Runnable() {
						public void run() {
							while (true) {
								synchronized (syncLock) {
									if ((System.currentTimeMillis() - frameTime) >= 3000) {
										// Cleared together with the final deadline check, so a
										// call that arrives after the loop has ended starts a
										// fresh thread instead of being lost.
										workerThread = null;
										break;
									}
								}
								try {
									// The deadline is checked once a second, so the bar hides
									// between three and four seconds after the last use.
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							if (!isFinishing()) {
								delayHandler.post(new Runnable() {
									public void run() {
										// Checked again on the main thread, in case the bar was
										// used between the loop ending and this post running.
										if ((System.currentTimeMillis() - frameTime) >= 3000) {
											zoomSeekBar.setVisibility(View.GONE);
										}
									}
								});
							}
						}
					});
					workerThread.start();
				}
				}
			}
		}
	}

	final void pauseCameraViews() {
		// Switches to the other camera. The exposure controls are hidden and both face views lose
		// their faces, because the old camera's results no longer apply.
		exposureController.hide();
		if (cameraView != null) {
			cameraView.switchCamera();
		}
		if (faceView != null) {
			faceView.clearFaceState();
		}
		if (faceSurfaceView != null) {
			faceSurfaceView.clearFaces();
		}
	}

	// The mirror setting is kept separately for the front and the back camera
	private boolean isMirrored() {
		return isFrontCamera() ? frontMirrored : backMirrored;
	}

	private void toggleMirror() {
		// Flips only the flag of the camera in use, logs it, and updates the buttons and preview
		// flip.
		if (isFrontCamera()) {
			frontMirrored = !frontMirrored;
		} else {
			backMirrored = !backMirrored;
		}
		GaTracker.getInstance().logMirrorCamera(bleDevice.getDockConnection(), isFrontCamera(), isMirrored());
		refreshMirrorView();
	}

	private void dismissFaceTrackingError() {
		if (faceTrackingErrorDialog != null) {
			faceTrackingErrorDialog.dismiss();
			faceTrackingErrorDialog = null;
		}
	}

	private void initRemoteCaptureText() {
		countdownText = (TextView) findViewById(R.id.remoteCaptureTxt);
		PrefUtils.applyTextStyle(countdownText);
	}

	private void initLeftLayout() {
		leftBar = (ViewGroup) findViewById(R.id.leftLinLay);
		// Both side bars are thumbSize wide, the same inset initCenterLayout gives the centre
		// area.
		leftBar.getLayoutParams().width = thumbSize;
	}

	private void initRightLayout() {
		menuContainer = (ViewGroup) findViewById(R.id.rightLinLay);
		menuContainer.getLayoutParams().width = thumbSize;
	}

	private void initRatioBars() {
		cropView = findViewById(R.id.ratio_topbar);
		bottomRatioBar = findViewById(R.id.ratio_bottombar);
		blurView = findViewById(R.id.ratio_leftbar);
		boundView = findViewById(R.id.ratio_rightbar);
	}

	private void initButtons() {
		// Finds the main buttons and sends every tap through one listener. The beta and live
		// buttons are looked up only when configured; otherwise they stay null, and
		// setClickListeners skips them.
		switchCameraView = (ImageView) this.findViewById(R.id.iv_switch_camera);
		flashLightButton = (ImageView) this.findViewById(R.id.iv_flashLight);
		thumbnailView = (ImageView) this.findViewById(R.id.iv_photo_thumb);
		dividerView = this.findViewById(R.id.viewPhotoGallery);
		bleButton = (ImageView) this.findViewById(R.id.iv_connect_ble);
		cameraButton = (ImageView) this.findViewById(R.id.iv_camera);
		bigButton = (ImageView) this.findViewById(R.id.iv_camera_capture);
		frontButton = (ImageView) this.findViewById(R.id.ivMirror);
		focusIcon = (ImageView) this.findViewById(R.id.iv_fun);
		videoButton = (ImageView) this.findViewById(R.id.iv_video);
		effectButton = (ImageView) this.findViewById(R.id.iv_setting);
		this.manualButton = this.findViewById(R.id.viewManual);
		View appView = this.findViewById(R.id.iv_app);
		faceIcon = (ImageView) this.findViewById(R.id.iv_photoRatio);

		AppConfig config = AppConfig.getInstance();
		if (config.isBetaOptionOpen()) {
			backButton = (ImageView) this.findViewById(R.id.ivBetaOption);
			this.setViewVisibility(backButton, View.VISIBLE);
		} else {
			this.setViewVisibilityById(R.id.ivBetaOption, View.GONE);
		}

		List<String> liveList = config.getLiveTypes();
		// The live button shows only when live is enabled and at least one live type is
		// configured.
		if (!config.isEnableBroadcastLive() || liveList.size() <= 0) {
			this.setViewVisibilityById(R.id.flBroadcastLive, View.GONE);
		} else {
			broadcastLiveButton = (ImageView) this.findViewById(R.id.ivBroadcastLive);
		}

		View funView = this.focusIcon;
		// When the fun button sits inside its own group, that group is what gets shown or hidden.
		if (this.focusIcon.getParent() != menuContainer && this.focusIcon.getParent() != leftBar) {
			funView = ((ViewGroup) this.focusIcon.getParent());
		}

		setViewVisibility(funView, (config.isFunEnabled(this)) ? View.VISIBLE : View.GONE);

		loadFlashMode();
		loadGalleryThumbnail();

		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View view) {
				// Every tap on these buttons cancels a running panorama first.
				dismissPanorama();
				int id = view.getId();
				if (id == R.id.iv_switch_camera) {
					// Switching camera force-stops any recording, then logs whether the camera
					// that was in use before the switch was the front one.
					pauseCameraViews();
					stopRecording(true);
					GaTracker.getInstance().logSwitchCamera(bleDevice.getDockConnection(), cameraView.getCameraId() == 1);
				} else if (id == R.id.iv_flashLight) {
					toggleFlashLight();
				} else if (id == R.id.iv_photo_thumb || id == R.id.viewPhotoGallery) {
					openSettings();
				} else if (id == R.id.iv_camera_capture) {
					// The capture button starts a 10 s countdown.
					startCountdown(10);
					GaTracker.getInstance().logTakePic(bleDevice.getDockConnection(), cameraView.getCameraId() == 1);
				} else {
					// For the panel buttons, the open panel, all selections, all tracking and the
					// gesture shot are cleared before the chosen action runs.
					alertBarLayout.removeAllViews();
					deselectControls();
					resetFaceTracking();
					TrackerManager.getInstance().stop();
					if (id == R.id.iv_camera) {
						toggleFaceTracking();
						// When face tracking is opened, the last face mode runs again.
						if (cameraButton.isSelected()) {
							onCameraAction(lastRequestCode);
						}
						GaTracker.getInstance().logSwitchFaceTracking(bleDevice.getDockConnection(), cameraButton.isSelected());
					} else if (id == R.id.iv_fun) {
						toggleFunPanel();
					} else if (id == R.id.iv_video) {
						onEffectClick();
					} else if (id == R.id.iv_connect_ble) {
						connectDevice();
					} else if (id == R.id.iv_setting) {
						setupCameraControls();
					} else if (id == R.id.viewManual) {
						toggleLayoutMode();
						// The ratio panel closes when the manual panel is toggled (iv_photoRatio does the reverse).
						if (ratioPanel != null) {
							ratioPanel.hide();
							faceIcon.setSelected(false);
						}
					} else if (id == R.id.iv_app) {
						openOtherApp();
					} else if (id == R.id.iv_photoRatio) {
						if (AppConfig.getInstance().isEnablePhotoScale()) {
							faceIcon.setSelected(!faceIcon.isSelected());
							ratioPanel.toggle();
							applyOffState();
							setViewSelected(manualButton, false);
						}
					} else if (id == R.id.ivBetaOption) {
						toggleBetaPanel();
						GaTracker.getInstance().logBetaOption(bleDevice.getDockConnection());
					} else if (id == R.id.ivBroadcastLive) {
						toggleLiveMenu();
					} else if (id == R.id.ivMirror) {
						toggleMirror();
					}
				}
			}
		};
		setClickListeners(clickListener, new View[] { bleButton, cameraButton, bigButton, focusIcon, videoButton,
				effectButton, switchCameraView, flashLightButton, thumbnailView, dividerView, frontButton, appView, faceIcon,
				backButton, broadcastLiveButton });
		if (manualButton != null) {
			if (AppConfig.getInstance().isManualEnable()) {
				manualButton.setVisibility(View.VISIBLE);
				manualButton.setOnClickListener(clickListener);
			} else {
				manualButton.setVisibility(View.GONE);
			}
		}
	}

	private void toggleLiveMenu() {
		List<String> liveList = AppConfig.getInstance().getLiveTypes();
		// With no live types configured, the custom live starts directly.
		if (liveList.size() == 0) {
			startCustomLive();
		} else {
			// alertBarLayout is shared by several menus, and its tag names the one showing. It
			// opens the live menu when the panel is hidden or holds another menu. Otherwise it
			// closes the panel, and that includes a visible panel with no tag.
			if ((alertBarLayout.getVisibility() == View.GONE)
					|| (((alertBarLayout.getTag() != null) && !alertBarLayout.getTag().equals("Live")))) {
				alertBarLayout.setVisibility(View.VISIBLE);
				initLiveMenu();
				broadcastLiveButton.setSelected(true);
				alertBarLayout.setTag("Live");
			} else {
				alertBarLayout.setVisibility(View.GONE);
				alertBarLayout.setTag(null);
			}
		}
	}

	private void initLiveMenu() {
		// Builds the live type panel next to the live button, showing only the configured types.
		View container = LayoutInflater.from(this).inflate(R.layout.allproj_fiebot_smartlive, alertBarLayout, false);
		List<String> liveList = AppConfig.getInstance().getLiveTypes();

		setVisibilityInView(R.id.iv_live_fb, liveList.contains("facebook") ? View.VISIBLE : View.GONE, container);
		setVisibilityInView(R.id.iv_live_yt, liveList.contains("youtube") ? View.VISIBLE : View.GONE, container);
		setVisibilityInView(R.id.iv_live_custom, liveList.contains("custom") ? View.VISIBLE : View.GONE, container);
		setVisibilityInView(R.id.iv_live_restream, liveList.contains("restream") ? View.VISIBLE : View.GONE, container);

		attachAlertView(broadcastLiveButton, container);
		View.OnClickListener liveClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				int id = view.getId();
				if (id == R.id.iv_live_fb) {
					startFacebookLive();
				} else if (id == R.id.iv_live_yt) {
					startYoutubeLive();
				} else if (id == R.id.iv_live_custom) {
					startCustomLive();
				} else if (id == R.id.iv_live_restream) {
					startRestreamLive();
				}
			}
		};

		// The buttons are looked up in the activity after attachAlertView has added the panel, so
		// the new panel's ids are found.
		findViewById(R.id.iv_live_fb).setOnClickListener(liveClickListener);
		findViewById(R.id.iv_live_yt).setOnClickListener(liveClickListener);
		findViewById(R.id.iv_live_custom).setOnClickListener(liveClickListener);
		findViewById(R.id.iv_live_restream).setOnClickListener(liveClickListener);

		// Without whole-panel rotation, each icon is rotated on its own.
		if (!faceTrackingEnabled) {
			rotateViewById(R.id.iv_live_fb, orientation);
			rotateViewById(R.id.iv_live_yt, orientation);
			rotateViewById(R.id.iv_live_custom, orientation);
			rotateViewById(R.id.iv_live_restream, orientation);
		}
	}

	private void startFacebookLive() {
		// Needs the dock connected, recorded in bleConnectedFlag; otherwise only the notice dialog
		// shows. The camera is released before the broadcast screen opens with request 101 and the
		// camera parameters.
		if (!bleConnectedFlag) {
			showFacebookNotSupportDialog();
		} else {
			if (cameraView != null) {
				cameraView.releaseCamera();
			}
			Intent intent = new Intent(Main.this, BroadcastLiveActivity.class);
			intent.putExtra(CameraParams.class.getCanonicalName(), cameraView.getCameraParams());
			startActivityForResult(intent, 101);
			overridePendingTransition(0, 0);
		}
	}

	private void startYoutubeLive() {
		// Request 102. frontMirrored is passed as setAutoFocus and backMirrored as
		// setStabilization.
		if (cameraView != null) {
			cameraView.releaseCamera();
		}
		Intent intent = new Intent(Main.this, CreateYtLiveActivity.class);
		intent.putExtras(CreateLiveBaseActivity.buildArguments(new LiveCameraParams(cameraView.getCameraParams())
				.setAutoFocus(frontMirrored).setStabilization(backMirrored)));
		startActivityForResult(intent, 102);
		overridePendingTransition(0, 0);
	}

	private void startCustomLive() {
		// Request 103, with the same camera arguments as the other live screens.
		if (cameraView != null) {
			cameraView.releaseCamera();
		}
		Intent intent = new Intent(Main.this, CreateCustomLiveActivity.class);
		intent.putExtras(CreateLiveBaseActivity.buildArguments(new LiveCameraParams(cameraView.getCameraParams())
				.setAutoFocus(frontMirrored).setStabilization(backMirrored)));
		startActivityForResult(intent, 103);
		overridePendingTransition(0, 0);
	}

	private void startRestreamLive() {
		// Request 104, with the same camera arguments as the other live screens.
		if (cameraView != null) {
			cameraView.releaseCamera();
		}
		Intent intent = new Intent(Main.this, CreateRestreamLiveActivity.class);
		intent.putExtras(CreateLiveBaseActivity.buildArguments(new LiveCameraParams(cameraView.getCameraParams())
				.setAutoFocus(frontMirrored).setStabilization(backMirrored)));
		startActivityForResult(intent, 104);
		overridePendingTransition(0, 0);
	}

	final void deselectControls() {
		// Unselects every button that opens a side panel. Null buttons are skipped.
		deselectViews(new View[] { bleButton, cameraButton, focusIcon, videoButton, effectButton, backButton,
				broadcastLiveButton, extraControl });
	}

	private void initCenterLayout() {
		centerRotateLayout = (RotateLayout) this.findViewById(R.id.rotateLayoutCenter);
		RelativeLayout.LayoutParams cparams = (RelativeLayout.LayoutParams) centerRotateLayout.getLayoutParams();
		// The centre area is inset by thumbSize on both sides, so it sits between the two side
		// bars.
		cparams.setMargins(thumbSize, 0, thumbSize, 0);
		overlayLayout = (RelativeLayout) centerRotateLayout.findViewById(R.id.rlCenter);
	}

	private void initOuterLayout() {
		flashRotate = (RotateLayout) this.findViewById(R.id.rotateLayoutOuter);
		bottomLayout = (RelativeLayout) flashRotate.findViewById(R.id.rlOuter);
	}

	final void updateFaceButtons() {
		// Brings the connect icons and the biaxial flags in line with the dock. A disconnected
		// dock also cancels any running panorama.
		bleConnectedFlag = isCameraActive();
		if ((bleDevice.getDockConnection() == null) || !bleDevice.getDockConnection().connected) {
			if (bleButton != null) {
				bleButton.setImageResource(R.drawable.allproj_selector_fiebot_menu01_off);
			}
			if (helpIcon != null) {
				helpIcon.setImageResource(R.drawable.allproj_selector_fiebot_menu01_off);
			}
			dismissPanorama();
		} else {
			if (bleButton != null) {
				bleButton.setImageResource(R.drawable.allproj_selector_fiebot_menu01);
			}
			if (helpIcon != null) {
				helpIcon.setImageResource(R.drawable.allproj_selector_fiebot_menu01);
			}
			if (faceView != null) {
				faceView.setBiaxial(isTrackingEnabled());
			}
			if (faceSurfaceView != null) {
				faceSurfaceView.setBiaxial(isTrackingEnabled());
			}
			if (objectTrackView != null) {
				objectTrackView.setBiaxial(isTrackingEnabled());
			}
		}
	}

	private void initConnectLayout() {
		connectLayout = (FrameLayout) this.findViewById(R.id.connectLay);
	}

	private void connectDevice() {
		// Either shows the in-screen device list with a foreground scan, or releases the camera
		// and opens the connect screen.
		if (AppConfig.getInstance().isConnectPop()) {
			if (deviceManager == null) {
				deviceManager = new DeviceListPanel(this, connectLayout, bleDevice);
				deviceManager.setListener(new DeviceListPanel.DeviceListener() {

					@Override
					public void onRemoteSelected(UpdateMessage message) {
						// Remote taps within one second of the last remote attempt are ignored. A
						// connect also needs Bluetooth ready, and either no remote connected or a
						// different address from the stored one.
						if ((System.currentTimeMillis() - deviceScanTime) > minActionIntervalMs) {
							deviceScanTime = System.currentTimeMillis();
							if (bleDevice.initBluetooth() && (!bleDevice.isRemoteConnected()
									|| !PrefUtils.isSelectRemoteAddress(Main.this, message.getMessage()))) {
								stopBluetoothScan();
								stopDeviceScan();
								bleDevice.connectRemote(message, new DockRemoteManager.SelectListener() {
									@Override
									public void onSelected(boolean success) {
										if (deviceManager != null) {
											deviceManager.notifyDataChanged();
										}
									}
								});
								deviceManager.setRemoteAddress(message.getMessage());
								deviceManager.notifyDataChanged();
							}
						}
					}

					@Override
					public void onDockSelected(UpdateMessage message) {
						// Dock taps follow the same rule, sharing lastTapTime with the background
						// scan.
						if ((System.currentTimeMillis() - lastTapTime) > minActionIntervalMs) {
							lastTapTime = System.currentTimeMillis();
							if (bleDevice.initBluetooth() && (!bleDevice.isDockConnected()
									|| !PrefUtils.isSelectDockAddress(Main.this, message.getMessage()))) {
								stopBluetoothScan();
								stopDeviceScan();
								bleDevice.connectDock(message, new DockRemoteManager.SelectListener() {
									@Override
									public void onSelected(boolean success) {
										if (deviceManager != null) {
											deviceManager.notifyDataChanged();
										}
									}
								});
								deviceManager.setDockAddress(message.getMessage());
								deviceManager.notifyDataChanged();
							}
						}
					}

					@Override
					public void onRefresh() {
						startBleScan(true);
					}

					@Override
					public void onDismiss() {
						stopDeviceScan();
					}
				});
			}
			deviceManager.show();
			deviceManager.rotateIndicator(orientation);
			// The list scan is forced, so it runs even during a live.
			startDeviceListScan(true);
		} else {
			cameraView.releaseCamera();
			Intent intent = new Intent(Main.this, DockManager.getInstance().getConnectClass());
			intent.putExtra("From", "Main");
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}

	private void stopDeviceScan() {
		// Stops the list scan and lets the panel show its empty state.
		if (bleScanner != null) {
			bleScanner.stop();
		}
		if (deviceManager != null) {
			deviceManager.updateEmptyView();
		}
	}

	private void showBluetoothDialog() {
		// OK switches Bluetooth on, shows a toast 1.5 s later and retries the background scan 3.5
		// s later. The dialog cannot be cancelled.
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					BluetoothAdapter adapter = manager.getAdapter();
					adapter.enable();
					delayHandler.postDelayed(new Runnable() {
						public void run() {
							Toast.makeText(Main.this, getString(R.string.bluetoothStart), Toast.LENGTH_LONG).show();
						}
					}, 1500);
					delayHandler.postDelayed(new Runnable() {
						public void run() {
							startBleScan(true);
						}
					}, 3500);
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.BlueTooth));
		builder.setMessage(getString(R.string.BlueToothOPEN));
		builder.setPositiveButton(getString(R.string.OK), onClickListener);
		builder.setCancelable(false);
		if (!isFinishing()) {
			builder.show();
		}
	}

	final void dismissPanorama() {
		// Cancels a running panorama. The exposure controls come back unless the activity is
		// finishing.
		if (panoramaController != null && panoramaController.isRunning()) {
			panoramaController.cancel();
			if (!isFinishing()) {
				exposureController.resume();
			}
		}
	}

	final void toggleFaceTracking() {
		// Follows the same tag scheme as the other panels. Closing the face panel also stops
		// tracking in the tracking control, while a visible panel with no tag just hides.
		if (alertBarLayout.getVisibility() == View.GONE) {
			alertBarLayout.setVisibility(View.VISIBLE);
			showSmartPicPanel();
			cameraButton.setSelected(true);
			alertBarLayout.setTag("FaceTracking");
		} else {
			if (alertBarLayout.getTag() == null) {
				alertBarLayout.setVisibility(View.GONE);
				alertBarLayout.setTag(null);
			} else if (alertBarLayout.getTag().equals("FaceTracking")) {
				alertBarLayout.setVisibility(View.GONE);
				alertBarLayout.setTag(null);
				if (cameraControl != null) {
					cameraControl.stopTracking();
				}
			} else {
				alertBarLayout.setVisibility(View.VISIBLE);
				showSmartPicPanel();
				cameraButton.setSelected(true);
				alertBarLayout.setTag("FaceTracking");
			}
		}
		dismissPanorama();
	}

	private void toggleFunPanel() {
		// Same tag scheme with "Fun" for the panorama panel.
		if (alertBarLayout.getVisibility() == View.GONE) {
			alertBarLayout.setVisibility(View.VISIBLE);
			setupSmartFunPanel();
			focusIcon.setSelected(true);
			alertBarLayout.setTag("Fun");
		} else {
			if (alertBarLayout.getTag() == null) {
				alertBarLayout.setVisibility(View.GONE);
				alertBarLayout.setTag(null);
			} else if (alertBarLayout.getTag().equals("Fun")) {
				alertBarLayout.setVisibility(View.GONE);
				alertBarLayout.setTag(null);
			} else {
				alertBarLayout.setVisibility(View.VISIBLE);
				setupSmartFunPanel();
				focusIcon.setSelected(true);
				alertBarLayout.setTag("Fun");
			}
		}
		dismissPanorama();
	}
    private FrameLayout layoutSetting;
    private FrameLayout previewPlaceholder;
    private ImageView captureButton;
    private boolean panelShown;
    private PreviewResizer previewResizer;
    private ViewGroup broadcastLiveContent;
    private View broadcastLiveLayout;
    private TextView scanTextView;
    private SettingsPopup settingsPopup;
    private RelativeLayout betaLayout;
    private View overlayView;
    private RotateDialog effectDialog = null;
    private SparseArray<CameraPreset> previewRequestMap = new SparseArray<>();
    private boolean bleScanPending = false;
    private Runnable connectionCheckTask = new Runnable() {
        @Override
        public void run() {
            // Restarts the background scan when neither device is connected.
            runConnectionCheck();
        }
    };
    private boolean firstLaunch = true;

    /**
     * alertBarLayout is shared by several panels, and its tag names the owner ("Beta", "Video"
     * or null). If it is hidden, it is cleared and opened as Beta. If it shows Beta or carries no
     * tag, it is hidden. If another panel owns it, Beta takes it over.
     */
    private void toggleBetaPanel() {
        if (alertBarLayout.getVisibility() == View.GONE) {
            alertBarLayout.removeAllViews();
            alertBarLayout.setVisibility(View.VISIBLE);
            setupBetaPanel();
            setViewsSelected(new View[]{backButton});
            alertBarLayout.setTag("Beta");
        } else if (alertBarLayout.getTag() == null || alertBarLayout.getTag().equals("Beta")) {
            alertBarLayout.setVisibility(View.GONE);
            alertBarLayout.setTag(null);
        } else {
            alertBarLayout.setVisibility(View.VISIBLE);
            setupBetaPanel();
            setViewsSelected(new View[]{backButton});
            alertBarLayout.setTag("Beta");
        }
        dismissPanorama();
    }

    private void onEffectClick() {
        // With more than one video type, the video panel toggles. With one type that type starts
        // directly, and with none normal video starts.
        List<String> effects = AppConfig.getInstance().getVideoTypes();
        if (effects.size() > 1) {
            if (alertBarLayout.getVisibility() != View.GONE && alertBarLayout.getTag().equals("Video")) {
                alertBarLayout.setVisibility(View.GONE);
                alertBarLayout.setTag(null);
            } else {
                alertBarLayout.setVisibility(View.VISIBLE);
                setupSmartVideoPanel();
                setViewsSelected(new View[]{videoButton});
                alertBarLayout.setTag("Video");
            }
        } else {
            GaTracker.getInstance().logVideo(bleDevice.getDockConnection(), cameraView.getCameraId() == 1);
            String effect = "normal";
            if (effects.size() > 0) {
                effect = AppConfig.getInstance().getVideoTypes().get(0);
            }

            switch (effect) {
                // Time-lapse starts at speed 3 unless the config pops the speed list.
                case "time-lapse":
                    if (AppConfig.getInstance().isPopChooseVideoSpeed()) {
                        showFastSpeedDialog();
                    } else {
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

    private void changeLiveGroup(int groupId) {
        // Maps the tapped group to a privacy code: private 1, public 0, friends 2. The session is
        // asked to change only when the code differs. The picker closes on success or when nothing
        // changes, and stays open after an error.
        int group = -1;
        if (groupId == R.id.privateGroup) {
            group = 1;
        } else if (groupId == R.id.publicGroup) {
            group = 0;
        } else if (groupId == R.id.friendGroup) {
            group = 2;
        }

        if (group != -1 && liveController != null && group != liveController.getPrivacyCode()) {
            WFApp.getInstance().showProgress(this, null, null, false, true);
            int targetGroup = group;
            liveController.connect(targetGroup, new LiveSession.ConnectCallback() {
                @Override
                public void onConnected() {
                    WFApp.getInstance().dismissProgress();
                    liveController.setState(targetGroup);
                    updatePrivacyView();
                    broadcastLiveContent.setVisibility(View.GONE);
                }

                @Override
                public void onConnectError(int errorCode) {
                    WFApp.getInstance().dismissProgress();
                }
            });
        } else {
            broadcastLiveContent.setVisibility(View.GONE);
        }

    }

    private void addVideoPoint(int x, int y) {
        // Adds a move-fast point only when it is at least 8 units from the last point in pan or
        // tilt. Last (100, 40) and new (105, 46) is too close, while (108, 40) is accepted. An
        // accepted point grabs one preview frame as its thumbnail.
        final ClipEntry entry = new ClipEntry();
        entry.pan = x;
        entry.tilt = y;
        ClipEntry latest = null;
        if (moveItems.size() > 0) {
            latest = moveItems.get(moveItems.size() - 1);
        }

        if (latest == null || Math.abs(latest.pan - entry.pan) >= 8
                || Math.abs(latest.tilt - entry.tilt) >= 8) {
            cameraView.getCamera().setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // The one-shot took the camera view's own preview callback: it gets it back.
                    camera.setPreviewCallback(cameraView);
                    // Conversion happens only while the point list exists.
                    if (pointList != null) {
                        Camera.Parameters parameters = camera.getParameters();
                        int format = parameters.getPreviewFormat();
                        // Only YUV formats that YuvImage can compress are converted. Other formats
                        // leave the point without a thumbnail.
                        if (format == ImageFormat.NV21 || format == ImageFormat.YUY2 || format == ImageFormat.NV16) {
                            int w = parameters.getPreviewSize().width;
                            int h = parameters.getPreviewSize().height;
                            YuvImage image = new YuvImage(data, format, w, h, null);
                            Rect rect = new Rect(0, 0, w, h);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // The whole frame is compressed at quality 100.
                            image.compressToJpeg(rect, 100, baos);
                            byte[] jpeg = baos.toByteArray();

                            try {
                                File tempFile = File.createTempFile("345", "", getExternalCacheDir());
                                String path = tempFile.getAbsolutePath();
                                cameraView.savePhotoCorrected(jpeg, path, -1, false);
                                entry.imagePath = path;
                            } catch (IOException ex) {
                            }
                        }
                    }

                    addListItem(entry);
                    // At the configured maximum, the add button is removed from the list footer;
                    // otherwise it is enabled again.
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
            addPointButton.setEnabled(true);
            WFApp.getInstance().dismissProgress();
        }

    }

    private void setModeIconEnabled(int mode, boolean enabled) {
        // Highlights the panel icon for face modes 501 to 504. Any other code changes nothing.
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

    void detachView(View child) {
        // Clears activeView whichever view is passed. The view must have a parent.
        if (child != null) {
            ViewGroup parent = (ViewGroup) child.getParent();
            parent.removeView(child);
            activeView = null;
        }

    }

    /**
     * Action codes used here are 10, 20 and 40. In tracking mode, a successful tryReset ends the
     * method. In the other branch, every success path returns early. alertBarLayout is hidden
     * only after a failure alert in the tracking branch or when the dock is disconnected.
     */
    private void handleDockAction(View activateView, int action) {
        // Codes are 10 (180), 20 (360) and 40 (centred 180). The recorder is configured for the
        // code first, then the biaxial and single-axis docks take different start paths.
        setViewsSelected(new View[]{activateView});
        dockAction = action;
        panoramaController.configureForRotation(action);
        if (isTrackingEnabled()) {
            if (panoramaController.tryReset()) {
                return;
            }
            showFaceAlert(getString(R.string.Invalid), getString(R.string.Dock_connection_failure), -1);
            deselectViews(new View[]{activateView});
        } else {
            // Docks whose model does not need a panorama init start the capture at once when the
            // recorder is ready.
            if (!DeviceCapabilities.isPanoramaInitModel(bleDevice.getDockConnection().getName())) {
                if (panoramaController.isDeviceReady()) {
                    startPanorama();
                    return;
                }
                showFaceAlert(getString(R.string.Invalid), getString(R.string.Dock_connection_failure), -1);
                deselectViews(new View[]{activateView});
                return;
            }
            if (bleDevice.getDockConnection().connected) {
                // Docks that need an init get sendOpNeg18Sub1 for 10 and 40 or sendOpNeg18Sub2 for
                // 20. Other codes send nothing.
                if (action != 10) {
                    if (action == 20) {
                        bleDevice.getDockConnection().sendOpNeg18Sub2();
                        return;
                    }
                    if (action != 40) {
                        return;
                    }
                }
                bleDevice.getDockConnection().sendOpNeg18Sub1();
                return;
            }
            showFaceAlert(getString(R.string.Invalid), getString(R.string.Dock_connection_failure), -1);
            deselectViews(new View[]{activateView});
        }

        alertBarLayout.setVisibility(View.GONE);
    }


    private void setViewEnabled(View view, boolean flag) {
        if (view != null) {
            view.setEnabled(flag);
        }

    }

    private void showNetworkError(String message) {
        // Only one error dialog at a time, and the message passed in is replaced with the
        // session's own label. Confirm stops the live; a live shorter than 3 minutes (180 000 ms)
        // then goes back to idle, while a longer one keeps the state stopLive chose.
        if (colorFilter == null) {
            (colorFilter = new RotateDialog(this, R.layout.custom_rotate_dialog)).setOrientation(dialogOrientation);
            message = liveController.getNetworkUnavailableLabel(this);
            colorFilter.setContent(getString(R.string.wf_basic_network_error), message, getString(R.string.wf_basic_confirm), new Runnable() {
                @Override
                public void run() {
                    colorFilter = null;
                    liveController.setCompleteCallback(new LiveSession.CompleteCallback() {
                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onCompleteError(int errorCode) {
                        }
                    });
                    stopLive();
                    if (elapsedMillis < 180000L) {
                        setUiState(0);
                    }
                }
            }, null, null);
        }
    }

    void setCapturePaused(boolean paused) {
        // Zooms out through cameraView.zoomOut and aligns the bar. Cameras without zoom get the
        // toast.
        if (cameraView.isZoomSupported()) {
            cameraView.zoomOut(paused);
            refreshZoomBar();
        } else {
            postZoomToast();
        }
    }

    private void saveJpegToCache(byte[] jpegData) {
        // Saves a live thumbnail to a new temp file in the external cache and hands its path to
        // the session. If that fails during a live, one more preview frame is requested, and
        // onPreviewEncoded sends it back here.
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

    private void saveFrameAndShow(byte[] frameData, boolean applyFilter) {
        // Saves a photo under a "fiebot_" name, shows it on the gallery button and queues it for
        // ImageProcessor at screen size. It runs on a worker thread, and the thumbnail is set
        // through runOnUiThread.
        String path = FileStorage.getCameraDir() + File.separator + "fiebot_" + System.currentTimeMillis() + ".jpg";
        cameraView.savePhotoToFile(frameData, path, -1, applyFilter, true);

        try {
            if (thumbnailView != null) {
                final Bitmap bitmap = imageLoader.loadBitmapWithOptions(path, new com.nostra13.universalimageloader.core.assist.ImageSize(thumbSize, thumbSize));
                runOnUiThread(() -> setThumbnail(bitmap));
            }

            ImageProcessor.getInstance().enqueue(path, DeviceUtils.getActivityScreenWidth(this), DeviceUtils.getActivityScreenHeight(this));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void deselectViewsById(int... ids) {
        for (int id : ids) {
            setViewSelectedById(id, false);
        }

    }

    private void deselectViews(View... views) {
        for (View view : views) {
            setViewSelected(view, false);
        }

    }

    private void initBroadcastArea() {
        // Adds the live bar to the outer layout, hidden until a live state. It has a running part
        // (state 4) and an end part (state 5) with publish, delete and privacy, and one listener
        // handles every button in both.
        broadcastLiveLayout = LayoutInflater.from(this)
                .inflate(R.layout.allproj_fiebot_main_broadcast_area, bottomLayout, false);
        bottomLayout.addView(broadcastLiveLayout);
        broadcastLiveLayout.setVisibility(View.GONE);
        broadcastLivingLayout = (RelativeLayout) broadcastLiveLayout.findViewById(R.id.rlytBroadcastLiving);
        broadcastEndLayout = (RelativeLayout) broadcastLiveLayout.findViewById(R.id.rlytBroadcastEnd);
        liveStatusText = (TextView) broadcastLivingLayout.findViewById(R.id.tvBroadcastState);
        broadcastTimeText = (TextView) broadcastLivingLayout.findViewById(R.id.tvBroadcastTime);
        flashIcon2 = (ImageView) broadcastLivingLayout.findViewById(R.id.ivVideoStart);
        exitButton = (ImageView) broadcastLivingLayout.findViewById(R.id.ivVideoStop);
        liveFaceTrackIcon = (ImageView) broadcastLivingLayout.findViewById(R.id.ivLiveFaceTrack);
        View switchCameraIcon = broadcastLivingLayout.findViewById(R.id.ivLiveSwitchCamera);
        helpIcon = (ImageView) broadcastLivingLayout.findViewById(R.id.ivLiveConnectBle);
        liveMirrorIcon = (ImageView) broadcastLivingLayout.findViewById(R.id.ivLiveMirror);
        commentList = (ListView) broadcastLivingLayout.findViewById(R.id.lvComment);
        commentAdapter = new CommentAdapter(this);
        commentList.setAdapter(commentAdapter);
        betaLayout = (RelativeLayout) broadcastLivingLayout.findViewById(R.id.rlytMoodComment);
        emojiView = new FloatingImageAnimator(this, betaLayout);
        View uploadButton = broadcastEndLayout.findViewById(R.id.btnPublish);
        View discardButton = broadcastEndLayout.findViewById(R.id.btnDelete);
        ViewGroup privacyButton = (ViewGroup) broadcastEndLayout.findViewById(R.id.btnPrivacy);
        broadcastLiveContent = (ViewGroup) broadcastEndLayout.findViewById(R.id.broadcastLivePrivacy);
        // Any touch on the privacy picker's backdrop closes it.
        broadcastLiveContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                broadcastLiveContent.setVisibility(View.GONE);
                return true;
            }
        });
        setClickListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.ivVideoStart) {
                    // This button connects the stream again with the current session.
                    startLiveConnecting();
                } else if (id == R.id.ivVideoStop) {
                    // Stop installs an empty completion callback before stopping the live.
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
                    // Publish and delete both return to idle on success and open the end dialog,
                    // with 1 for published and 0 for deleted. Failures keep the end panel and show
                    // an alert.
                    liveController.saveToStore(new LiveStore.AddLiveCallback() {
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
                    // Privacy can change only while the session reports recording.
                    if (liveController.isRecording()) {
                        showGroupPicker();
                        broadcastLiveContent.setVisibility(View.VISIBLE);
                    }
                } else if (id == R.id.publicGroup || id == R.id.privateGroup || id == R.id.friendGroup) {
                    changeLiveGroup(id);
                } else if (id == R.id.ivLiveMirror) {
                    toggleMirror();
                }
            }
        }, new View[]{flashIcon2, exitButton, discardButton, uploadButton, liveFaceTrackIcon, switchCameraIcon, helpIcon, privacyButton, liveMirrorIcon});
    }

    /**
     * The previous picker is removed first so the layouts do not stack. The layout resource comes
     * from liveController.getPrivacyLayoutId().
     */
    private void showGroupPicker() {
        broadcastLiveContent.removeAllViews();
        // The picker layout comes from the session, so each live type may use its own.
        View privacyLayout = LayoutInflater.from(this).inflate(liveController.getPrivacyLayoutId(), broadcastLiveContent, false);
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
        // Stops a recording with mode 240, not forced, which returns the screen to idle.
        applyModeSelection(240);
    }

    final void pauseCapture() {
        // Pauses a live or a plain recording and notes when the pause began. Pausing a plain
        // recording needs API 24; older systems get an alert and no pause time is noted.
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
     * pausedDuration grows by the time since the pauseStartMillis set in pauseCapture. Below API
     * 24 a plain recording is left as it is.
     */
    final void resumeCapture() {
        if (cameraView.isLiveSessionActive()) {
            cameraView.resumeLiveRecord();
            pausedDuration += System.currentTimeMillis() - pauseStartMillis;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cameraView.resumeRecording();
            pausedDuration += System.currentTimeMillis() - pauseStartMillis;
        }

    }

    private void finishLiveEnd() {
        // Ends the live after a network error: the timer stops and the label reads ended. The
        // stream is stopped later, by the error dialog's confirm through stopLive.
        betaEnabled = false;
        exposureLocked = false;
        mainHandler.removeCallbacks(elapsedTimeTicker);
        cameraView.cancelRecordCheck();
        liveStatusText.setText(R.string.gw_live_end);
    }

    private void stopLive() {
        // Full live stop. It clears the flags and the reaction queue, stops both polls, tracking,
        // the timer and the stream, then shows the end panel (5) when the session is enabled,
        // otherwise idle.
        betaEnabled = false;
        exposureLocked = false;
        cameraReady = false;
        synchronized (liveItems) {
            liveItems.clear();
        }
        uiHandler.removeMessages(102);
        uiHandler.removeMessages(101);
        stopTracking();
        mainHandler.removeCallbacks(elapsedTimeTicker);
        cameraView.stopLiveMode();
        cameraView.cancelRecordCheck();
        refreshStateUi();
        exposureController.hide();
        bleDevice.stopDockTask();
        setUiState(liveController.isEnabled() ? 5 : 0);
    }

    final void onFaceTrackClick() {
        // Toggles video face tracking. It stops when either face icon is selected. Otherwise it
        // needs the dock connected, starts face tracking, and stops object tracking if that was
        // on.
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
        // Outside a live, when the config offers video face tracking and the user has not chosen
        // it, only a tip shows.
        if (!cameraView.isLiveSessionActive() && AppConfig.getInstance().isVideoFaceTrackingChoice() && !PreferenceStore.isChoiceVideoFaceTracking(this)) {
            showFaceAlert(null, getString(R.string.gw_tip_open_video_face_tracking), -1);
        } else {
            cameraControl.enableFaceDetection();
            exposureController.hide();
            setViewsSelected(new View[]{centerIcon, liveFaceTrackIcon});
            // Starting face tracking also stops the remote session and switches the IR dock
            // through disableFaceRefresh.
            bleDevice.stopRemoteSession();
            disableFaceRefresh();
        }
    }

    final void stopTracking() {
        // Stops detection, resets tracking, unselects both face icons and switches the IR dock
        // back.
        cameraControl.stopFaceDetection();
        cameraControl.resetTracking();
        deselectViews(new View[]{centerIcon, liveFaceTrackIcon});
        enableFaceRefresh();
        // refreshDock runs 60 ms later through the camera view.
        cameraView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bleDevice != null) {
                    bleDevice.refreshDock();
                }
            }
        }, 60L);
    }

    private void toggleObjectTracking() {
        // Toggles object tracking during video; face tracking is stopped first when it is on.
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
        deselectViews(new View[]{bottomIcon});
        exitObjectTrackMode();
    }

    private void startObjectTracking() {
        // Object tracking during video uses mode 2, after the same config and user choice check as
        // face tracking.
        if (AppConfig.getInstance().isVideoFaceTrackingChoice() && !PreferenceStore.isChoiceVideoFaceTracking(this)) {
            showFaceAlert(null, getString(R.string.gw_tip_open_video_face_tracking), -1);
        } else {
            showFaceAlert(null, getString(R.string.gw_tip_open_video_object_tracking), -1);
            setViewsSelected(new View[]{bottomIcon});
            showObjectTrack(2);
        }
    }

    final void hideObjectTrackIcon() {
        // Unselects the video object icon and stops object tracking.
        deselectViews(new View[]{bottomIcon});
        exitObjectTrackMode();
    }

    private void hideObjectTrackButton() {
        // Unselects both object tracking options and stops object tracking.
        deselectViewsById(new int[]{R.id.iv_obj_track});
        deselectViews(new View[]{extraControl});
        exitObjectTrackMode();
    }
    private TextView mediaProfileText;
    private RotateDialog endDialog = null;

    /**
     * Fires action 501 only while the dock device is connected. getDockConnection() must be non-null when
     * this runs.
     */

    boolean gridEnabled = false;

    /**
     * Guards frameTime and workerThread for the zoom bar hide thread.
     */
    private final Object syncLock = new Object();

    private void setupBetaPanel() {
        // Beta panel: a gesture shot toggle and two object tracking modes. Every tap first resets
        // the tracking control's state.
        int betaLayoutId = R.layout.allproj_fiebot_beta;

        View betaRoot = LayoutInflater.from(this).inflate(betaLayoutId, alertBarLayout, false);
        attachAlertView(backButton, betaRoot);

        ImageView gestureButton = (ImageView) findViewById(R.id.ivBetaGesture);
        ImageView objectTrackIcon1 = (ImageView) findViewById(R.id.ivBetaObjTrackMode1);
        ImageView objectTrackIcon2 = (ImageView) findViewById(R.id.ivBetaObjTrackMode2);

        View.OnClickListener betaClickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                int clickId = v.getId();
                cameraControl.resetState();

                if (clickId == R.id.ivBetaGesture) {
                    if (v.isSelected()) {
                        v.setSelected(false);
                    } else {
                        v.setSelected(true);
                    }

                    hideObjectTrackButton();

                    // Whether TrackerManager is running decides between starting and stopping; the
                    // button's selection does not.
                    if(!TrackerManager.getInstance().isRunning()) {
                        GaTracker.getInstance().logGesture(bleDevice.getDockConnection(), true);
                        showFaceAlert("", getString(R.string.GestureBeta), R.drawable.allproj_v_hover);

                        TrackerManager.getInstance().start();

                        cameraControl.startTracking();

                    } else {
                        GaTracker.getInstance().logGesture(bleDevice.getDockConnection(), false);
                        TrackerManager.getInstance().stop();
                    }
                } else if (clickId == R.id.ivBetaObjTrackMode2) {
                    showFaceAlert(null, getString(R.string.ObjectTrackBeta), R.drawable.allproj_object_hover);
                    // This option uses preview mode 100, and the other object option uses 101.
                    beginLivePreview(100);
                }
                else if (clickId == R.id.ivBetaObjTrackMode1) {
                    showFaceAlert(null, getString(R.string.ObjectTrackBeta), R.drawable.allproj_object2_hover);
                    beginLivePreview(101);
                }
            }
        };

        gestureButton.setOnClickListener(betaClickListener);
        objectTrackIcon1.setOnClickListener(betaClickListener);
        objectTrackIcon2.setOnClickListener(betaClickListener);
    }

    private void setupSmartFunPanel() {
        // Panorama panel: 180 (10), 360 (20) and centred 180 (40). Gimbals get their own layout.
        // Every tap cancels a running panorama first.
        int smartLayoutId = DeviceSettings.isChoiceGimbal(this) ? R.layout.allproj_fiebot_smartfun_gimbal : R.layout.allproj_fiebot_smartfun;

        View smartRoot = LayoutInflater.from(this).inflate(smartLayoutId, alertBarLayout, false);
        attachAlertView(focusIcon, smartRoot);

        View.OnClickListener panoClickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                int actionId = v.getId();
                dismissPanorama();

                if (actionId == R.id.iv_smart_pano180) {
                    updatePanoramaButtons(10);
                    GaTracker.getInstance().logPanorama180(bleDevice.getDockConnection());
                } else if (actionId == R.id.iv_smart_pano360) {
                    updatePanoramaButtons(20);
                    GaTracker.getInstance().logPanorama360(bleDevice.getDockConnection());
                } else if (actionId == R.id.iv_smart_party) {
                    // Party mode has no panorama action
                } else if (actionId == R.id.iv_smart_pano180_center) {
                    updatePanoramaButtons(40);
                    GaTracker.getInstance().logPanorama180Center(bleDevice.getDockConnection());
                }
            }
        };
        findViewById(R.id.iv_smart_pano180).setOnClickListener(panoClickListener);
        findViewById(R.id.iv_smart_pano180_center).setOnClickListener(panoClickListener);
        findViewById(R.id.iv_smart_pano360).setOnClickListener(panoClickListener);
        findViewById(R.id.iv_smart_party).setOnClickListener(panoClickListener);
        if (!faceTrackingEnabled) {
            rotateViewById(R.id.iv_smart_pano180, orientation);
            rotateViewById(R.id.iv_smart_pano180_center, orientation);
            rotateViewById(R.id.iv_smart_pano360, orientation);
            rotateViewById(R.id.iv_smart_party, orientation);
        }
    }

    private void setupSmartVideoPanel() {
        // Video panel showing only the configured types; the move type also needs
        // canUseMoveCustom. In the PicBot UI the chosen type is highlighted, and each choice
        // resets face tracking and closes the face panel.
        View smartRoot = LayoutInflater.from(this).inflate(
                R.layout.allproj_fiebot_smartvideo_full,
                alertBarLayout, false);

        List<String> supportedSmartVideoTypes = AppConfig.getInstance().getVideoTypes();
        setVisibilityInView(R.id.iv_smart_video_normal, supportedSmartVideoTypes.contains("normal") ? View.VISIBLE : View.GONE, smartRoot);
        setVisibilityInView(R.id.iv_smart_video_fast, supportedSmartVideoTypes.contains("time-lapse") ? View.VISIBLE : View.GONE, smartRoot);
        setVisibilityInView(R.id.iv_smart_video_move, supportedSmartVideoTypes.contains("custom") && canUseMoveCustom() ? View.VISIBLE : View.GONE, smartRoot);
        setVisibilityInView(R.id.iv_smart_video_live_custom, supportedSmartVideoTypes.contains("live-custom") ? View.VISIBLE : View.GONE, smartRoot);

        attachAlertView(videoButton, smartRoot);

        View.OnClickListener videoClickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                int actionId = v.getId();
                if (actionId == R.id.iv_smart_video_normal) {
                    currentMode = 1;
                    GaTracker.getInstance().logVideo(bleDevice.getDockConnection(), cameraView.getCameraId() == 1);
                    startRecordingMode(1);
                } else if (actionId == R.id.iv_smart_video_fast) {
                    currentMode = 2;
                    if (AppConfig.getInstance().isPopChooseVideoSpeed()) {
                        showFastSpeedDialog();
                    } else {
                        GaTracker.getInstance().logVideoFast(bleDevice.getDockConnection(), 3);
                        startRecordingMode(3);
                    }
                } else if (actionId == R.id.iv_smart_video_move) {
                    currentMode = 3;
                    if (canUseMoveCustom()) {
                        startMoveFastMode();
                    } else {
                        // Without move support, the move choice falls back to a click on the
                        // time-lapse button.
                        if (fastVideoButton != null)
                            fastVideoButton.performClick();
                    }
                } else if (actionId == R.id.iv_smart_video_live_custom) {
                    currentMode = 4;
                    startCustomLive();
                }
                if (galleryUiKey.equals("PicBot")) {
                    updateModeIcons(665);
                    cameraControl.applyState();
                    resetFaceTracking();
                    hideSmartPicOptions();
                }
            }
        };
        videoNormalButton = smartRoot.findViewById(R.id.iv_smart_video_normal);
        videoNormalButton.setOnClickListener(videoClickListener);
        fastVideoButton = smartRoot.findViewById(R.id.iv_smart_video_fast);
        fastVideoButton.setOnClickListener(videoClickListener);
        modePanel = smartRoot.findViewById(R.id.iv_smart_video_move);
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
                setViewsSelected(videoNormalButton);
            } else if (currentMode == 2) {
                setViewsSelected(fastVideoButton);
            } else if (currentMode == 3) {
                setViewsSelected(modePanel);
            } else if (currentMode == 4) {
                setViewsSelected(bottomControl);
            }
        }
    }

    private void showFastSpeedDialog() {
        // listDialog is shared, so earlier title, message, items and listener are cleared first.
        listDialog.reset();
        listDialog.setTitle(getString(R.string.gw_video_fast));
        listDialog.setMessage(getString(R.string.gw_video_fast_speed_up));
        ArrayList<ListDialog.OptionItem> items = new ArrayList<>();
        // Speeds offered are 3 to 120. Item keys are the numbers as strings and are parsed back on
        // tap.
        int[] speedOptions = {3, 5, 10, 15, 30, 60, 120};
        for (int speed : speedOptions) {
            items.add(new ListDialog.OptionItem(String.valueOf(speed), getString(R.string.gw_video_fast_speed, speed)));
        }
        listDialog.setItems(items);
        listDialog.setItemListener(new ListDialog.OnItemClickListener() {
            @Override
            public void onItemClick(View view, String item) {
                int speed = Integer.valueOf(item);
                GaTracker.getInstance().logVideoFast(bleDevice.getDockConnection(), speed);
                startRecordingMode(speed);
                listDialog.hide();
            }
        });
        listDialog.show();
    }

    private boolean canUseMoveCustom() {
        // Move-fast needs a full gimbal chosen, connected, with a dock that supports it in config.
        // A first saved model with the name checked here rules it out.
        DockManager dManager = DockManager.getInstance();
        if ("M4 Lite".equals(dManager.getDockItem(dManager.getMyModels().get(0)).getName())) {
            return false;
        }
        return DeviceSettings.isChoiceFullGimbal(this) && DeviceCapabilities.isGimbalFullDockInfo(bleDevice.getDockConnection()) &&
                bleDevice.getDockConnection().connected && AppConfig.getInstance().isSupportMoveFastDock(bleDevice.getDockConnection().getName());
    }
    private ImageView extraIcon;
    private View extraPanel;
    private View topPanel;

    private void startMoveFastMode() {
        // Sends sendOp62 to a connected dock, selects the camera's media profile, hides the side
        // bars and panels, then opens the point collection popup.
        if (bleDevice.getDockConnection() != null && bleDevice.getDockConnection().connected) {
            bleDevice.getDockConnection().sendOp62();
        }
        if (cameraView != null) {
            cameraView.selectMediaProfile();
        }
        makeViewsGone(leftBar, menuContainer, alertBarLayout, extraControl);
        deselectViews(videoButton);
        if (fastPopup != null && fastPopup.isShowing()) {
            fastPopup.dismiss();
        }

        showMoveFastPopup();
    }
    private boolean cameraLocked;

    private void showMoveFastPopup() {
        // Built lazily and kept until resetMoveFastState nulls it. The size is match-parent, and
        // true makes the popup focusable.
        if (fastPopup == null) {
            View prepareLayout = getLayoutInflater().inflate(R.layout.gw_prepare_move_fast, null, false);
            fastPopup = new PopupWindow(prepareLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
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
                    fastConfirmPopup = null;
                    fastPopup.dismiss();
                    fastPopup = null;
                }
            });
            prepareLayout.findViewById(R.id.tv_next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At least two points are needed. cameraLocked tells the prepare popup's
                    // dismiss listener not to reset, since the confirm popup comes next.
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
            moveItems.clear();
            moveItemAdapter = new MoveItemAdapter();
            pointList.setAdapter(moveItemAdapter);

            addPointButton = LayoutInflater.from(this).inflate(R.layout.gw_prepare_move_fast_add, pointList, false);
            addPointButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addPointButton.setEnabled(false);
                    // Both flags wait for the dock's pan and tilt reply.
                    awaitingPan = true;
                    awaitingTilt = true;

                    // The posted runnable nulls itself first so a later reset does not try to
                    // remove it. It also cancels the 5-second clearTask before adding the point
                    // from pointPan and pointTilt.
                    hideTask = new Runnable() {
                        @Override
                        public void run() {
                            hideTask = null;
                            mainHandler.removeCallbacks(clearTask);

                            addVideoPoint(pointPan, pointTilt);
                        }
                    };
                    // The dock gets sendOp48Alt now and sendOp47Alt 60 ms later.
                    bleDevice.getDockConnection().sendOp48Alt();
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bleDevice.getDockConnection().sendOp47Alt();
                        }
                    }, 60L);

                    WFApp.getInstance().showProgress(Main.this, null, null, false, true);
                    // Without a reply within 5 s, clearTask cancels the request.
                    mainHandler.postDelayed(clearTask, 5 * 1000L);
                }
            });
            pointList.addFooterView(addPointButton);

            fastPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Closing without going on to confirm resets move-fast and restores the
                    // preview size.
                    if (!cameraLocked) {
                        resetMoveFastState();
                        if (cameraView != null)
                            cameraView.restorePreviewSize();
                    }
                    cameraLocked = false;
                }
            });
        }
        // With match-parent size, the popup covers the root view either way.
        fastPopup.showAtLocation((View) findViewById(R.id.rl_root), Gravity.RIGHT, 0, 0);
    }
    private TextView durationText;

    private void showMoveFastConfirm() {
        // Chooses a speed (default 60) and a total time (default 300 s) and shows the resulting
        // video length. Confirm starts the sequence, and back returns to the points.
        if (fastConfirmPopup == null) {
            View confirmLayout = getLayoutInflater().inflate(R.layout.gw_prepare_move_fast_confirm, null, false);
            fastConfirmPopup = new PopupWindow(confirmLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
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

            // Speed options 120, 60, 30, 15 and 5; time options 30 s to 1800 s.
            final SpeedAdapter speedAdapter = new SpeedAdapter(this, new int[] {120, 60, 30, 15, 5}, 60);
            final TimeAdapter timeAdapter = new TimeAdapter(this, new int[] {30, 60, 180, 300, 600, 1800}, 300);
            speedGridView.setAdapter(speedAdapter);
            timeGridView.setAdapter(timeAdapter);

            speedGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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
            updateRecordingTime(speedAdapter.getSelectedValue(), timeAdapter.getSelectedValue());

            confirmLayout.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // flashOn stops the dismiss listener from reopening the prepare popup.
                    flashOn = true;
                    startBatchTransfer(moveItems, speedAdapter.getSelectedValue(), timeAdapter.getSelectedValue());
                    fastConfirmPopup.dismiss();
                }
            });
            fastConfirmPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (!flashOn) {
                        showMoveFastPopup();
                    }
                    flashOn = false;
                }
            });
        }
        fastConfirmPopup.showAtLocation((View) findViewById(R.id.rl_root), Gravity.RIGHT, 0, 0);
    }

    final void showMoveFastEndDialog() {
        // Only one end dialog at a time, and none when both texts are empty.
        if (endDialog == null) {
            String title = getString(R.string.gw_move_fast_video_end_title);
            String message = getString(R.string.gw_move_fast_video_end_message);
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(message))
                return;
            endDialog = new RotateDialog(this, R.layout.custom_rotate_dialog);
            endDialog.setOrientation(dialogOrientation);
            endDialog.setContent(title, message, getString(R.string.wf_basic_confirm), new Runnable() {
                @Override
                public void run() {
                    endDialog = null;
                }
            }, null, null);
        }
    }

    private void setupVideoPrepareUi() {
        // Switches to the recording bar at 00:00:00, with the remaining time and the profile name.
        setViewVisibilityById(R.id.videoPrepareFrame, View.GONE);
        makeViewsGone(leftIcon, captureButton, centerIcon, flashButton, bottomIcon);
        makeViewsVisible(rotateLayout, bottomBar);
        if (!AppConfig.getInstance().isNoVideoAreaRotation())
            setViewRotation(rotateLayout, dialogOrientation);
        elapsedTimeText.setText("00:00:00");
        ffmpegLeftTime = cameraView.getFFmpegLeftTime() * 1000L;
        totalTimeText.setText(TextFormatter.formatDuration(ffmpegLeftTime, false));
        CameraView mcv = cameraView;
        if (mcv != null) {
            mediaProfileText.setText(mcv.getCurrentMediaProfile().getName());
        }
    }
    private void resetMoveFastState() {
        // Drops every move-fast popup, list and pending request, stops the sequence and shows the
        // side bars again. A connected dock gets sendOp47Alt 60 ms later.
        mainHandler.removeCallbacks(elapsedTimer);

        rotateLayout.setVisibility(View.GONE);
        makeViewsVisible(leftBar, menuContainer, extraControl);

        fastPopup = null;
        fastConfirmPopup = null;
        pointList = null;
        addPointButton = null;
        moveItemAdapter = null;
        awaitingPan = false;
        awaitingTilt = false;
        cameraLocked = false;
        flashOn = false;
        durationText = null;

        if (hideTask != null) {
            mainHandler.removeCallbacks(hideTask);
            hideTask = null;
        }

        if (moveFastAnalyzer != null) {
            moveFastAnalyzer.stop();
            moveFastAnalyzer = null;
        }

        bleDevice.refreshDock();
        if (bleDevice.getDockConnection() != null && bleDevice.getDockConnection().connected) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bleDevice.getDockConnection().sendOp47Alt();
                }
            }, 60L);
        }
    }

    final void dismissMoveFastPopups() {
        if (fastPopup != null && fastPopup.isShowing()) {
            // The listener is removed before dismiss, so the reset runs only once, here.
            fastPopup.setOnDismissListener(null);
            fastPopup.dismiss();
            if (cameraView != null)
                cameraView.restorePreviewSize();
        }
        fastConfirmPopup = null;
        resetMoveFastState();
    }
	private ImageView videoStopButton;
	private Runnable closeRunnable;

	/**
	 * Stops the device list scan 3.5 s after it started.
	 */
	private Runnable hideScanRunnable = new Runnable() {
		@Override
		public void run() {
			stopDeviceScan();
		}
	};

	private void initVideoControls() {
		// Finds the recording bar and its tracking buttons. The mirror button toggles the mirror,
		// and every other button goes to onControlClick.
		rotateLayout = findViewById( R.id.videoLay );
		flashIcon = findViewById( R.id.iv_videoIcon );
		elapsedTimeText = findViewById( R.id.tv_videoTxt );
		findViewById( R.id.view_videoDivider );
		totalTimeText = findViewById( R.id.tv_videoFreeTime );
		mediaProfileText = findViewById( R.id.tv_videoResolution );
		leftIcon = findViewById( R.id.iv_videoCancel );
		captureButton = findViewById( R.id.iv_videoStart );
		videoStopButton = findViewById( R.id.iv_videoStop );
		rightLayout = findViewById( R.id.videoTrackingLay );
		centerIcon = findViewById( R.id.iv_video_face_single );
		bottomIcon = findViewById( R.id.iv_video_object_tracking );
		flashButton = findViewById( R.id.iv_video_mirror );
		View.OnClickListener listener = this::onControlClick;

		if ( flashButton != null ) {
			flashButton.setOnClickListener( this::onBottomBarTap );
		}

		setClickListeners( listener, leftIcon, leftIcon, captureButton, videoStopButton, centerIcon, bottomIcon );
	}

	private void showOrientationWarning( final int orientation ) {
		// Full-screen warning for a rotation that is not supported. At 270 a not-recommended title
		// shows and a tap removes it. At 90 and 180 it says not supported and stays until a
		// supported rotation removes it.
		pendingView = LayoutInflater.from( this ).inflate( R.layout.allproj_fiebot_screen_lock, null );
		TextView title = pendingView.findViewById( R.id.title );
		TextView message = pendingView.findViewById( R.id.message );
		if ( orientation == 270 ) {
			title.setText( getString( R.string.noRecommand ) );
		}
		else if ( orientation == 90 || orientation == 180 ) {
			title.setText( getString( R.string.noSupport ) );
			message.setText( getString( R.string.noRecommandMsg ) );
		}
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		addContentView( pendingView, layoutParams );
		View content = pendingView.findViewById( R.id.contentLinLay );
		setViewRotation( content, orientation );
		pendingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (orientation == 270) {
					removeViewFromParent(v);
				}
			}
		} );

		pendingView.setTag( orientation );
	}

	// Shows the duration as hh:mm:ss; a zero duration is shown as one second.
	private void updateRecordingTime( int mode, int elapsedMillis ) {
		if ( durationText != null ) {
			// mode is the speed and the second value the total seconds: 300 s at speed 60 gives 5
			// s, shown as 00:00:05. 30 s at 120 gives 0, which is shown as 00:00:01.
			int seconds = elapsedMillis / mode;
			int hours = seconds / 3600;
			int minutes = ( seconds / 60 ) % 60;
			int sec = seconds % 60;

			StringBuilder sb = new StringBuilder();
			sb.append( "<font color=\"#00B1F6\">" );
			if ( hours < 10 )
				sb.append( 0 );
			sb.append( hours ).append( ":" );
			if ( minutes < 10 )
				sb.append( 0 );
			sb.append( minutes ).append( ":" );
			if ( sec < 10 ) {
				sb.append( 0 );
			}
			if ( hours == 0 && minutes == 0 && sec == 0 ) {
				sb.append( 1 );
			}
			else {
				sb.append( sec );
			}
			sb.append( "</font>" );
			durationText.setText( Html.fromHtml( getString( R.string.gw_move_fast_video_duration_title, sb.toString() ) ) );
		}

	}

	private void stopOrRestartRecording( int mode, boolean forceStop ) {
		// During move-fast it stops through stopRecording. Otherwise a stop within the first 2 s
		// of recorded time is ignored unless forced. Mode 408 returns to the prepared state 1, and
		// every other mode to idle.
		if ( moveFastAnalyzer != null ) {
			stopRecording( forceStop );
		}
		else if ( ( System.currentTimeMillis() - startTimeMillis - pausedDuration ) > 2000 || forceStop ) {
			if ( cameraView.isLiveSessionActive() ) {
				cameraView.stopLiveMode();
			}
			else {
				cameraView.stopRecording();
			}
			exposureController.resume();
			refreshStateUi();
			bleDevice.stopDockTask();
			setUiState( ( mode == 408 ) ? 1 : 0 );
			stopLiveAndCleanup();
		}
	}

	private void setThumbnail( Bitmap image ) {
		// Same as setPreviewBitmap, but also makes the gallery button visible.
		if ( thumbnailView != null ) {
			thumbnailView.setImageBitmap( image );
			thumbnailView.setVisibility( View.VISIBLE );
		}
	}

	private void onBottomBarTap( View view ) {
		toggleMirror();
	}

	private void setViewVisibility( View view, int value ) {
		if ( view != null ) {
			view.setVisibility( value );
		}
	}

	private void enableViews( View... views ) {
		for ( View view : views ) {
			setViewEnabled( view, true );
		}
	}

	private void restoreExposure() {
		// Resets the stored exposure index to 0.
		int defaultValue = 0;
		logMessage( "恢復相機EV值為" + defaultValue );
		com.torrodor.lib.PreferenceStore.setExposureValue( this, defaultValue );
	}

	private void releaseViews() {
		// On destroy: drops the view and helper references and swaps in an empty content view.
		// Both handlers are null afterwards, so later posts must check for null.
		displayMetrics = null;
		cameraView = null;
		leftBar = null;
		switchCameraView = null;
		flashLightButton = null;
		frontButton = null;
		thumbnailView = null;
		menuContainer = null;
		bleButton = null;
		cameraButton = null;
		focusIcon = null;
		videoButton = null;
		effectButton = null;

		alertBarLayout = null;
		rotateLayout = null;
		bottomBar = null;
		flashIcon = null;
		videoStopButton = null;
		elapsedTimeText = null;
		totalTimeText = null;
		rightLayout = null;
		centerIcon = null;
		flashButton = null;
		mainHandler = null;
		countdownText = null;
		faceView = null;
		faceSurfaceView = null;
		bleDevice = null;
		delayHandler = null;
		cameraControl = null;
		progressDialog = null;
		panoramaController = null;
		pendingView = null;
		closerTipDialog = null;
		connectDialog = null;
		confirmDialog = null;
		bleDialog = null;
		colorFilter = null;
		facebookNotSupportDialog = null;
		beautyFilter = null;
		acoustoOpticalHelper = null;
		cameraMonitor = null;
		setContentView( new View( this ) );

		System.gc();
		System.runFinalization();
	}

	private String getAnalyticsId() {
		return getString( R.string.ga_fiebot );
	}

	private void showInfraredLock( final int orientation ) {
		// Full-screen overlay that swallows taps. Its content is rotated, and it is tagged with
		// its orientation.
		activeView = LayoutInflater.from( this ).inflate( R.layout.allproj_fiebot_screen_lock_infrared, null );
		activeView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
			}
		} );

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		addContentView( activeView, layoutParams );
		View content = activeView.findViewById( R.id.contentLinLay );
		setViewRotation( content, orientation );
		activeView.setTag( orientation );
	}

	private void setViewVisibilityById( int viewId, int value ) {
		setViewVisibility( findViewById( viewId ), value );
	}

	private void onControlClick( View view ) {
		// Recording bar buttons. Cancel goes back to idle and stops video tracking. Stop uses mode
		// 408, back to prepared, in the PicBot UI or when configured, and 240 otherwise.
		int id = view.getId();

		if ( id == R.id.iv_videoCancel ) {
			setUiState( 0 );
			if ( bottomIcon != null && bottomIcon.isSelected() ) {
				stopObjectTracking();
			}
			if ( centerIcon != null && centerIcon.isSelected() ) {
				stopTracking();
			}

		}
		else if ( id == R.id.iv_videoStart ) {
			startRecordingIfIdle( pendingMode );
		}
		else if ( id == R.id.iv_videoStop ) {
			applyModeSelection( galleryUiKey.equals( "PicBot" ) || com.torrodor.config.AppConfig.getInstance().getStopVideoMode() == 1 ? 408 : 240 );
		}
		else if ( id == R.id.iv_video_face_single ) {
			onFaceTrackClick();
			com.torrodor.config.GaTracker.getInstance().logSwitchVideoFaceTracking( bleDevice.getDockConnection(), view.isSelected() );
		}
		else if ( id == R.id.iv_video_object_tracking ) {
			toggleObjectTracking();
			com.torrodor.config.GaTracker.getInstance().logSwitchVideoFaceTracking( bleDevice.getDockConnection(), view.isSelected() );
		}
	}

	void switchRecording( boolean check ) {
		// Zooms in through cameraView.zoomIn and aligns the bar. Cameras without zoom get the
		// toast.
		if ( cameraView.isZoomSupported() ) {
			cameraView.zoomIn( check );
			refreshZoomBar();
		}
		else {
			postZoomToast();
		}
	}

	private void disableViews( View... views ) {
		for ( View view : views ) {
			setViewEnabled( view, false );
		}
	}

	// Snaps to the nearest right angle once the device has turned more than 60 degrees.
	private void snapBaseRotation( int angle ) {
		// An unknown angle is skipped, so baseRotation never moves on it.
		if ( angle == OrientationEventListener.ORIENTATION_UNKNOWN )
			return;
		// Starting from base 0, an angle of 350 is 10 degrees away and ignored. 290 is 70 away, so
		// it snaps to (290 + 45) / 90 × 90 = 270.
		int delta = Math.abs( angle - baseRotation );
		delta = Math.min( delta, 360 - delta );
		if ( delta <= 60 )
			return;

		// Adding 45 rounds to the nearest right angle, and the modulo turns 360 into 0: 330 + 45 =
		// 375, which gives 360 and then 0.
		int next = ( ( angle + 45 ) / 90 * 90 ) % 360;
		if ( next != baseRotation ) {
			baseRotation = next;
			updateUiRotation();
		}
	}

	private void setRecordingEnabled( boolean check ) {
		// true starts the remote stream, false the dock session. Both firmware dialogs call it
		// from their positive button.
		if ( check ) {
			bleDevice.startRemoteStream();
		}
		else {
			bleDevice.startDockSession();
		}
	}

	private void makeViewsVisible( View... views ) {
		for ( View view : views ) {
			setViewVisibility( view, View.VISIBLE );
		}
	}

	void savePreset( int index ) {
		// Docks below version 34 only get a notice. Otherwise the slot stores the camera id and
		// the zoom.
		String message;
		if ( bleDevice.getDockVersion() < 34 ) {
			message = getString( R.string.gw_preset_tip_disabled );
		}
		else if ( cameraView == null ) {
			return;
		}
		else {
			CameraPreset mPreset = new CameraPreset();
			mPreset.width = cameraView.getCameraId();
			mPreset.height = cameraView.getCurrentZoom();
			moveItemArray.put( index, mPreset );
			message = getString( R.string.gw_preset_set, index );
		}
		showFaceAlert( message, null, -1 );
	}

	void showIspUpdateDialog( final boolean check ) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialogInterface, int i ) {
				// Button -1 is DialogInterface.BUTTON_POSITIVE, so Cancel does nothing.
				if ( i == -1 ) {
					setRecordingEnabled( check );
				}
			}
		};
		AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
		mDialog.setTitle( getString( R.string.ispAlertTitle ) );
		mDialog.setMessage( getString( R.string.ispMsgBarDialog ) );
		mDialog.setPositiveButton( getString( R.string.ispUpdate ), listener );
		mDialog.setNegativeButton( getString( R.string.Cancel ), listener );
		mDialog.setCancelable( false );
		if ( !isFinishing() ) {
			mDialog.show();
		}
	}

	private void makeViewsGone( View... views ) {
		for ( View view : views ) {
			setViewVisibility( view, View.GONE );
		}
	}

	void loadPreset( int index ) {
		// Switching camera during a plain recording is refused with a tip. Otherwise the camera
		// switches if needed and the zoom moves to the saved step. Empty slots do nothing.
		String message;
		if ( bleDevice.getDockVersion() < 34 ) {
			message = getString( R.string.gw_preset_tip_disabled );
		}
		else {
			CameraPreset preset = moveItemArray.get( index );
			if ( preset == null )
				return;
			if ( cameraView == null )
				return;

			if ( cameraView.getCameraId() != preset.width ) {
				if ( cameraView.recording && !cameraReady ) {
					message = getString( R.string.gw_preset_tip_video_switch );
					showFaceAlert( message, null, -1 );
					return;
				}
				pauseCameraViews();
			}
			cameraView.zoomTo( preset.height );
			message = getString( R.string.gw_preset_go, index );
		}
		showFaceAlert( message, null, -1 );
	}

	void showIspRestartDialog( final boolean check ) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialogInterface, int i ) {
				if ( i == -1 ) {
					setRecordingEnabled( check );
				}
			}
		};
		AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
		mDialog.setTitle( getString( R.string.ispAlertTitle ) );
		mDialog.setMessage( getString( R.string.ispRestartMsg ) );
		mDialog.setPositiveButton( getString( R.string.ispUpdate ), listener );
		mDialog.setCancelable( false );
		if ( !isFinishing() ) {
			mDialog.show();
		}
	}

	void setCameraMode( int mode ) {
		// With video face tracking on, this only stops it and shows manual mode. Otherwise the
		// capture mode is set.
		if ( centerIcon != null && centerIcon.isSelected() ) {
			stopTracking();
			showFaceAlert( getString( R.string.Manual_Mode ), null, R.drawable.allproj_menu_03_hover_selfie );
		}
		else {
			cameraControl.setCaptureMode( mode );
		}
	}

	void startDeviceListScan( boolean force ) {
		// Foreground scan for the device list, only while the list is showing, and the scanner is
		// built once. Non-forced calls do nothing during a live, and every scan is stopped after
		// 3.5 s.
		if ( deviceManager == null || !deviceManager.isShowing() )
			return;

		if ( bleScanner == null ) {
			bleScanner = new BleScanner( this, DeviceSettings.getChoiceProduct( this ) );
			bleScanner.setListener( new BleScanner.ScanListener() {
				@Override
				public void onReady() {
				}

				@Override
				public void onDevicesUpdated(Map<String, BluetoothDevice> docks, Map<String, BluetoothDevice> remotes) {
					int dc = docks.size();
					int rc = remotes.size();
					Logger.debug(getClass(), "ScanResult docks:" + dc + " remote:" + rc);

					if (deviceManager != null) {
						deviceManager.updateDevices(docks, remotes);
					}
				}

				@Override
				public void onStatusChanged(boolean hasBle, boolean enabled, boolean ready) {
					if (!hasBle) {
						Toast.makeText(Main.this, "Device doesn't have BLE support!", Toast.LENGTH_LONG).show();
					}
					else if (!enabled) {
						Toast.makeText(Main.this, "Device doesn't have Bluetooth support!", Toast.LENGTH_SHORT).show();
						// Without Bluetooth support the screen closes.
						finish();
					}
					else if (!ready) {
						showBluetoothDialog();
					}
				}
			} );
		}

		if ( !force && betaEnabled ) {
			return;
		}

		bleScanner.start();
		if ( deviceManager != null ) {
			deviceManager.startRefreshing();
		}
		delayHandler.removeCallbacks( hideScanRunnable );
		delayHandler.postDelayed( hideScanRunnable, 3500L );
	}

	void stopObjectTracking( int mode ) {
		// Stops video object tracking and shows manual mode, only while it is on.
		if ( bottomIcon != null && bottomIcon.isSelected() ) {
			stopObjectTracking();
			showFaceAlert( getString( R.string.Manual_Mode ), null, R.drawable.allproj_menu_03_hover_selfie );
		}
	}

	private void setupZoomSeekBar( final boolean show ) {
		// Aligns the zoom bar with the camera. Cameras without zoom hide the bar.
		if ( zoomSeekBar == null )
			return;

		if ( cameraView.isZoomSupported() ) {
			delayHandler.postDelayed( new Runnable() {
				private int retry = 50;

				@Override
				public void run() {
					// Waits up to 50 × 100 ms = 5 s for the camera to report a nonzero max zoom,
					// by posting itself again, then carries on with whatever value it has.
					if ( cameraView.getMaxZoom() == 0 && retry-- > 0 ) {
						delayHandler.postDelayed( this, 100L );
						return;
					}
					zoomSeekBar.setOnSeekBarChangeListener( null );
					zoomSeekBar.setProgress( getZoomProgress() );
					zoomSeekBar.setOnSeekBarChangeListener( zoomListener );
					if ( show ) {
						showSeekBarTemporarily();
					}
				}
			}, 100L );
		}
		else {
			zoomSeekBar.setVisibility( View.GONE );
		}
	}

	void startCountdown( final int time ) {
		// Triggers the dock, then counts down through the tracking control. Ticks are posted with
		// runOnUiThread, and a tick of 0 animates without changing the text.
		bleDevice.triggerDock();
		cameraControl.startCountdown( time, new CameraControl.CountdownListener() {
			@Override
			public void onStart() {
				countdownText.setVisibility( View.VISIBLE );
			}

			@Override
			public void onTick( final int tick ) {
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						showTipText( countdownText, tick );
						if ( tick > 0 ) {
							countdownText.setText( "" + tick );
						}
					}
				} );
			}

			@Override
			public void onEnd() {
				countdownText.setText( "" );
				countdownText.setVisibility( View.GONE );
			}
		} );
	}

	void stopRecording( boolean forceStop ) {
		// Same 2 s rule as stopOrRestartRecording, but it also refreshes the dock and resets
		// move-fast state, and it leaves uiState unchanged.
		if ( ( System.currentTimeMillis() - startTimeMillis - pausedDuration ) > 2000 || forceStop ) {
			if ( cameraView.isLiveSessionActive() ) {
				cameraView.stopLiveMode();
			}
			else {
				cameraView.stopRecording();
			}
			exposureController.resume();
			refreshStateUi();
			bleDevice.stopDockTask();
			bleDevice.refreshDock();
			resetMoveFastState();
		}
	}

	final void onCameraAction( int code ) {
		// 501 to 504 start a face mode and 505 starts object tracking. Other codes, such as 0 from
		// onResume with the face panel closed, do nothing.
		if ( cameraControl == null ) {
			return;
		}
		else if ( code == 501 ) {
			cameraControl.startFaceMode( code );
		}
		else if ( code == 502 ) {
			cameraControl.startFaceMode( code );
		}
		else if ( code == 503 ) {
			cameraControl.startFaceMode( code );
		}
		else if ( code == 504 ) {
			cameraControl.startFaceMode( code );
		}
		else if ( code == 505 ) {
			enterObjectTrackMode();
		}
	}

	final void resetMode(int mode) {
		// Clears the panels, selections and tracking, then runs the panorama request for mode.
		alertBarLayout.removeAllViews();
		deselectControls();
		resetFaceTracking();
		updatePanoramaButtons(mode);
	}

	private void readLiveTask() {
		// Maps the launch task to one of three flags; the camera-open callback consumes that flag.
		String task = getIntent().getStringExtra( "Task" );
		if ( "LiveFacebook".equalsIgnoreCase( task ) ) {
			liveFacebookTask = true;
		}
		else if ( "LiveYouTube".equalsIgnoreCase( task ) ) {
			inMoveFast = true;
		}
		else if ( "LiveRestream".equalsIgnoreCase( task ) ) {
			isAutoFocusOn = true;
		}
		// autoStartDone then stops setMaxBrightness from posting the automatic face mode.
		autoStartDone = liveFacebookTask || inMoveFast || isAutoFocusOn;
	}

	private void updatePanoramaButtons( int mode ) {
		// Clears the panorama icons. The new panorama refuses 90 and 270, and 360 is refused there
		// in every case. Tapping the mode already running only cancels it; another mode cancels it
		// and starts the new one.
		deselectViews(
				findViewById( R.id.iv_smart_pano180 ),
				findViewById( R.id.iv_smart_pano180_center ),
				findViewById( R.id.iv_smart_pano360 )
		);

		if ( com.torrodor.config.AppConfig.getInstance().isNewPanorama() && ( orientation == 90 || orientation == 270 ) ) {
			showFaceAlert( getString( R.string.Invalid ), getString( R.string.noRecommand ), -1 );
			return;
		}

		View view;
		if ( mode == 10 ) {
			if ( panoramaController.isRunning() ) {
				dismissPanorama();
				if ( panoramaController.getOrientation() == mode ) {
					return;
				}
			}
			view = findViewById( R.id.iv_smart_pano180 );
			handleDockAction( view, mode );
			return;
		}

		if ( mode == 20 ) {
			if ( orientation == 90 || orientation == 270 ) {
				showFaceAlert( getString( R.string.Invalid ), getString( R.string.noRecommand ), -1 );
				return;
			}
			if ( panoramaController.isRunning() ) {
				dismissPanorama();
				if ( panoramaController.getOrientation() == mode ) {
					return;
				}
			}
			view = findViewById( R.id.iv_smart_pano360 );
			handleDockAction( view, mode );
			return;
		}
		if ( mode == 40 ) {
			if ( panoramaController.isRunning() ) {
				dismissPanorama();
				if ( panoramaController.getOrientation() == mode ) {
					return;
				}
			}
			view = findViewById( R.id.iv_smart_pano180_center );
			handleDockAction( view, mode );
		}
	}

	private int zoomToProgress( int progress ) {
		// Bar progress to zoom step: 50 of 100 with a maximum zoom of 30 gives 15.
		double max = (double) zoomSeekBar.getMax();
		return (int) ( ( double ) progress * cameraView.getMaxZoom() / max );
	}
    private ImageView toggleIcon;
    private TextView infoText;
    private long lastActionTime;
    private long lastCheckTime;
    private Handler taskHandler;
    /**
     * Speed chosen before the prepared state; the start button records with it.
     */
    int pendingMode;
    private RotateOverlayController faceTargetController;
    private ImageView sideIcon;
    private View topBar;
    private View leftPanel;
    private View rightPanel;
    private View centerPanel;
    boolean actionPending = false;
    boolean handled = false;

    private void applyStartupMode() {
        // A default mode of 1 starts normal video at launch.
        if (AppConfig.getInstance().getDefMode() == 1) {
            startRecordingMode(1);
            currentMode = 1;
            updateModeIcons(665);
        }
    }

    private void updateRotation() {
        // Pushes the new orientation to every rotating view, then re-attaches or rotates the open
        // panel, keeping its selected option.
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
        if (faceTargetController != null) {
            faceTargetController.setOrientation(dialogOrientation);
        }

        setRotateLayoutOrientation((Orientable) centerRotateLayout, dialogOrientation);
        setRotateLayoutOrientation((Orientable) flashRotate, dialogOrientation);

        if (!AppConfig.getInstance().isNoVideoAreaRotation()) {
            setRotateLayoutOrientation((Orientable) rotateLayout, dialogOrientation);
        }

        setRotateLayoutOrientation((Orientable) rightLayout, dialogOrientation);

        if (exposureController != null) {
            exposureController.setRotation(orientation);
        }

        setViewRotation(countdownText, orientation);

        if (closerTipDialog != null) closerTipDialog.setOrientation(orientation);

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


        Object obj_tag = alertBarLayout.getTag();
        if ( obj_tag != null && alertBarLayout.getVisibility() == View.VISIBLE) {

            // Record

            if (obj_tag.equals("Video")) {
                if (faceTrackingEnabled) {
                    View v1 = alertBarLayout.getChildAt(0);
                    alertBarLayout.removeAllViews();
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
                    int tmp2 = -1;

                    // The selected option is noted by index before re-attaching and set again
                    // afterwards.
                    final View v1 = alertBarLayout.getChildAt(0);
                    if ( !findViewById(R.id.iv_single).isSelected() )
                    {
                        if ( findViewById(R.id.iv_double).isSelected() ) tmp2 = 1;
                        else if ( findViewById(R.id.iv_multi).isSelected() ) tmp2 = 2;
                        else if ( findViewById(R.id.iv_movenotake).isSelected() ) tmp2 = 3;
                        else if ( obj_track != null && obj_track.isSelected() ) tmp2 = 4;
                    }
                    else tmp2 = 0;

                    alertBarLayout.removeAllViews();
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
                    int tmp2 = -1;
                    View v1 = alertBarLayout.getChildAt(0);

                    if ( !findViewById(R.id.iv_flash_auto).isSelected() )
                    {
                        if ( findViewById(R.id.iv_flash_on).isSelected() ) tmp2 = 1;
                        else if ( findViewById(R.id.iv_flash_off).isSelected() ) tmp2 = 2;
                    }
                    else tmp2 = 0;

                    alertBarLayout.removeAllViews();
                    attachAlertView(flashLightButton, v1);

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
                    View v1 = alertBarLayout.getChildAt(0);
                    alertBarLayout.removeAllViews();
                    attachAlertView(focusIcon, v1);
                }
                else
                {
                    rotateViewById(R.id.iv_smart_pano180, orientation);
                    rotateViewById(R.id.iv_smart_pano180_center, orientation);
                    rotateViewById(R.id.iv_smart_pano360, orientation);
                    rotateViewById(R.id.iv_smart_party, orientation);
                }

                // A rotation while a panorama runs stops it and clears its icons.
                if (panoramaController.isRunning()) {
                    deselectViewsById(new int[]{R.id.iv_smart_pano180,
                            R.id.iv_smart_pano180_center,
                            R.id.iv_smart_pano360});
                    panoramaController.stop();
                }
            }
            else if (obj_tag.equals("Beta")) {

                if (faceTrackingEnabled) {
                    View v1 = alertBarLayout.getChildAt(0);
                    alertBarLayout.removeAllViews();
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
                    View v1 = alertBarLayout.getChildAt(0);
                    alertBarLayout.removeAllViews();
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

        // The shared dialog, device list and settings popup follow the rotation too.
        if (DialogHelper2.isShowing()) {
            DialogHelper2.setOrientation(orientation);
        }
        if (deviceManager != null) {
            deviceManager.rotateIndicator(orientation);
        }
        if (cameraSettingsPopup != null) {
            cameraSettingsPopup.rotate(orientation);
        }

    }

    /**
     * Begin capturing with a given mode.
     * @param mode capture mode
     */
    final void beginCapture(int mode) {
        // Same start steps as the delayed start, without the 500 ms wait, and with stop button tag
        // 1.
        setupVideoPrepareUi();

        cameraView.startRecordWithProfile(mode);
        refreshStateUi();

        exposureController.resume();

        audioEnabled = isFrontCamera();
        startTimeMillis = System.currentTimeMillis();

        pausedDuration = 0;

        captureMode = mode;
        mainHandler.removeCallbacks(elapsedTimer);
        mainHandler.postDelayed(elapsedTimer, 1000);

        bleDevice.triggerDock();

        videoStopButton.setTag(Integer.valueOf(1));
    }

    private void updatePrivacyView() {
        // Before recording, the privacy button shows the owner's picture and name. While recording
        // it shows the privacy icon and label for code 0, 1 or 2.
        View rootView = broadcastLiveLayout;
        ViewGroup privacyGroup = (ViewGroup) rootView
                .findViewById(R.id.btnPrivacy);
        ImageView icon = (ImageView) privacyGroup
                .findViewById(R.id.ivPrivacy);
        TextView textView = (TextView) privacyGroup
                .findViewById(R.id.tvPrivacy);
        if (null == liveController) {
            return;
        }
        if (!liveController.isRecording()) {
            String url = liveController.getOwnerImageUrl();
            // A grey placeholder is set first, so an empty URL leaves the grey drawable instead
            // of a stale image.
            icon.setImageDrawable(new ColorDrawable(
                    Color.parseColor("#e7e7e7")));
            if (!TextUtils.isEmpty(url)) {
                ImageLoader.getInstance().displayImage(url, icon);
            }
            textView.setText(liveController.getOwnerName());
        } else {
            int privacyCode = liveController.getPrivacyCode();
            int nameId = -1;
            switch (privacyCode) {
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
        // status 0 (deleted) or 1 (published) picks the tip. "start" launches the same live type
        // again by session mode 0 to 3, "home" goes back, and "close" only hides.
        int tips = R.string.gw_live_end_tip_publish;
        if (status == 0) {
            tips = R.string.gw_live_end_tip_delete;
        }
        listDialog.reset();
        listDialog.setTitle(getString(R.string.gw_live_end_title));
        listDialog.setMessage(getString(tips));

        ArrayList<ListDialog.OptionItem> values = new ArrayList<ListDialog.OptionItem>();
        values.add(new ListDialog.OptionItem("records",
                getString(R.string.gw_live_end_records)));
        values.add(new ListDialog.OptionItem("start",
                getString(R.string.gw_live_end_start)));
        values.add(new ListDialog.OptionItem("home",
                getString(R.string.gw_live_end_home)));
        values.add(new ListDialog.OptionItem("close",
                getString(R.string.gw_live_end_close)));
        listDialog.setItems(values);
        listDialog.setItemLayoutId(R.layout.gw_dialog_item_live_end);
        listDialog.setItemListener(new ListDialog.OnItemClickListener() {
            @Override
            public void onItemClick(View view, String name) {
                if ("records".equals(name)) {
                    Intent intent = new Intent(Main.this,
                            MyLiveActivity.class);
                    startActivity(intent);
                } else if ("start".equals(name)) {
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
                listDialog.hide();
            }
        });
        listDialog.show();
    }

    private void updateLiveShareSelection() {
        // Marks the privacy option that matches the session's code; unknown codes leave all three
        // unmarked.
        setViewSelectedById(R.id.ivPublicSelect, false);
        setViewSelectedById(R.id.ivFriendSelect, false);
        setViewSelectedById(R.id.ivPrivateSelect, false);
        int privacyCode = liveController.getPrivacyCode();
        int id = -1;
        switch (privacyCode) {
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
        // Stops the recording without forcing. Mode 408 returns to prepared, and any other mode to
        // idle.
        stopOrRestartRecording(newMode, false);
    }

    private void refreshSharePanel() {
        // removeViewFromParent clears pendingView, so the warning is always built again for the
        // current orientation.
        removeViewFromParent(pendingView);

        if (pendingView == null) {
            showOrientationWarning(orientation);
        }
        if (pendingView != null) {
            setViewRotation(pendingView.findViewById(R.id.contentLinLay),
                    orientation);
        }
    }

    private void beginLivePreview(int mode) {
        // Beta object tracking: logs it, clears the other object options, goes to the prepared
        // state and starts photo tracking with mode.
        GaTracker.getInstance().logObjectTrack(bleDevice.getDockConnection(), true);
        hideObjectTrackButton();
        setUiState(1);
        setViewsSelected(new View[]{bottomIcon});
        showObjectTrackAlt(mode);
    }

    final void refreshInfraredLock() {
        // Rotates the infrared overlay, or builds it if none is shown.
        View view = activeView;
        if (view != null) {
            setViewRotation(view.findViewById(R.id.contentLinLay), orientation);
        } else {
            showInfraredLock(orientation);
        }
    }

    private void showObjectTrack(int mode) {
        // Video object tracking; the IR dock is switched through disableFaceRefresh.
        objectTrackView.setVisibility(View.VISIBLE);
        objectTrackView.startTracking(mode);
        exposureController.resume();
        disableFaceRefresh();
    }

    final void showInfraredOutOfRange() {
        // Changes the infrared overlay's title if the overlay exists.
        View view = activeView;
        if (view != null) {
            TextView title = (TextView) view.findViewById(R.id.title);
            if (title != null) {
                title.setText(getResources().getString(R.string.infrared_out_of_range));
            }
        }
    }

    private void showObjectTrackAlt(int mode) {
        // Photo object tracking; the IR dock is switched through disableFaceRefresh.
        objectTrackView.setVisibility(View.VISIBLE);
        objectTrackView.startPhotoTracking(mode);
        exposureController.resume();
        disableFaceRefresh();
    }

    final void showInfraredDebugStart() {
        View view = activeView;
        if (view != null) {
            TextView title = (TextView) view.findViewById(R.id.title);
            if (title != null) {
                title.setText(getResources().getString(R.string.infrared_debug_start));
            }
        }
    }

    // Depending on the connected device type, some modes only switch the UI state instead of recording
    final void startRecordingMode(int mode) {
        pendingMode = mode;
        // FieBot and non-gimbal docks can be configured to stop in the prepared state 1 first,
        // separately for normal (1) and speeded modes. Otherwise recording starts at once.
        if (DeviceSettings.isChoiceFiebot(this)
                && (mode == 1 && AppConfig.getInstance().isFiebotPrepareVideo()
                        || mode != 1 && AppConfig.getInstance().isFiebotPrepareVideoFast())
                || !DeviceSettings.isChoiceGimbal(this) && !DeviceSettings.isChoiceFiebot(this)
                && (mode == 1 && AppConfig.getInstance().isGimbalPrepareVideo()
                        || mode != 1 && AppConfig.getInstance().isGimbalPrepareVideoFast())) {
            setUiState(1);
        } else {
            startRecordingIfIdle(pendingMode);
        }
    }

    private void initViews() {
        // Order matters: the camera view comes first, then buttons and layouts, then initCamera
        // creates bleDevice before the face area and object track view use it.
        initCameraView();
        initLeftLayout();
        initRightLayout();
        initButtons();
        initCenterLayout();
        initOuterLayout();
        initZoomSeekBar();
        setupOverlayControl();
        setupGestureListener();
        initListDialog();
        findAlertBar();
        initRemoteCaptureText();
        initLeScanCallback();
        initFaceTrackingLayout();
        initConnectLayout();
        bindSettingLayout();
        initCamera();
        initFaceTracker();
        initFaceArea();
        initVideoControls();
        initObjectTrackView();
        setupTrackingController();
        if (AppConfig.getInstance().isEnableBroadcastLive()) {
            initBroadcastArea();
            setupMessageHandler();
        }
        if (AppConfig.getInstance().isMirrorOpen()) {
            makeViewsVisible(flashButton, toggleIcon);
        } else {
            makeViewsGone(flashButton, toggleIcon);
        }
    }

    final void startRecordingIfIdle(int mode) {
        int state = uiState;
        // Ignored while a start or a recording is already under way.
        if (state != 2 && state != 3) {
            startRecordingWithTimer(mode);
        }
    }

    private void initFaceTracker() {
        // Built after initCamera and before the face views, which take this helper.
        acoustoOpticalHelper = new FocusController(this,
                cameraMonitor, cameraView);
    }

    private void startRecordingWithTimer(final int mode) {
        // State 2 for 500 ms, then state 3 and the recording. Normal video with face tracking
        // offered, manual off and no shutter sound uses startRecording, and everything else uses
        // the mode's profile.
        bleDevice.triggerDock();
        setUiState(2);

        ffmpegLeftTime = cameraView.getFFmpegLeftTime() * 1000L;

        elapsedTimeText.setText("00:00:00");
        totalTimeText.setText(TextFormatter
                .formatDuration(ffmpegLeftTime, false));
        mediaProfileText.setText(cameraView
                .getCurrentMediaProfile().getName());
        final int delay = 500;

        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                setUiState(3);
                if (mode == 1 && AppConfig.getInstance().isVideoFaceTrackingChoice()
                        && !ManualPrefs.isSwitchEnabled(Main.this)
                        && !PreferenceStore.getShutterSound(Main.this)) {
                    cameraView.startRecording();
                } else {
                    cameraView.startRecordWithProfile(mode);
                }
                refreshStateUi();

                exposureController.resume();

                audioEnabled = isFrontCamera();
                startTimeMillis = System.currentTimeMillis();

                pausedDuration = 0;

                captureMode = mode;
                mainHandler.removeCallbacks(elapsedTimer);
                mainHandler.postDelayed(elapsedTimer, 1000);
                // A biaxial dock is only triggered, while other docks start a dock task. The stop
                // button's tag records which path was taken: 1 or 2.
                if (isTrackingEnabled()) {
                    bleDevice.triggerDock();
                    videoStopButton.setTag(Integer.valueOf(1));
                } else {
                    videoStopButton.setTag(Integer.valueOf(2));
                    bleDevice.startDockTask();
                }

                // Automatic face tracking starts 500 ms later when enabled and no object tracking
                // runs. The setting is read again at that point.
                if ((!AppConfig.getInstance().isVideoFaceTrackingChoice() || ManualPrefs.isSwitchEnabled(Main.this))
                        && !objectTrackView.isTracking()
                        && mainHandler != null
                        && PreferenceStore.isVideoTrackingAuto(Main.this)) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if ( PreferenceStore.isVideoTrackingAuto(Main.this) ) startFaceTracking();
                        }
                    }, 500);
                }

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
        // Both drawables must exist, otherwise the icons stay as they are.
        if (iid != 0 && vid != 0) {
            cameraButton.setImageResource(iid);
            videoButton.setImageResource(vid);
        }
    }

    private boolean isTrackingEnabled(){
        // Whether the connected dock is biaxial.
        return DeviceCapabilities.isBiaxialDockDevice(bleDevice);
    }

    private void initCamera() {
        // Creates the BLE manager and registers its listeners. An already connected dock gets
        // sendOp6 and an already connected remote gets sendOp54.
        bleDevice = new DockRemoteManager(this);
        refreshLayout();
        if (bleDevice.getDockConnection().connected) {
            bleDevice.getDockConnection().sendOp6();
            this.lastTimestamp = System.currentTimeMillis();
        }
        if (bleDevice.getRemoteConnection().connected) {
            bleDevice.getRemoteConnection().sendOp54();
        }
    }
    private View topRatioBar;
    private ManualControl manualControl;
    private Runnable delayedTask;

    private void refreshLayout() {
        registerListeners();
    }

    public void setUiState(final int mode) {
        // Leaving the prepared state 1 for idle restores the preview size.
        int lastMode = uiState;
        if (lastMode != mode && lastMode == 1 && mode == 0) {
            if (Main.this.cameraView != null) Main.this.cameraView.restorePreviewSize();
        }
        uiState = mode;
        updateControlsForMode();
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        // Adds the translucent navigation flag on API levels above 18.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        readLiveTask();
        // Without camera permission, camera and audio are requested with code 1000; otherwise only
        // audio, with code 1001. onRequestPermissionsResult handles both.
        if (!PermissionUtil.hasPermission(this, Manifest.permission.CAMERA)) {
            String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
            PermissionUtil.requestPermissions(this, permissions, 1000, new PermissionUtil.PermissionCallback() {

                @Override
                public void onHasPermission() {
                    setMaxBrightness();
                }
            });
        } else {
            PermissionUtil.requestPermission(this, Manifest.permission.RECORD_AUDIO, 1001, new PermissionUtil.PermissionCallback() {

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
        // thumbSize is half the gap between a 16:9 width and a 1.33 width at screen height, plus 1
        // dp. For height 1080 and density 3: (1920 - 1436) / 2 + 3 = 245 px.
        thumbSize = (displayMetrics.heightPixels * 16 / 9 - (int) (displayMetrics.heightPixels * 1.33f)) / 2 + (int) (displayMetrics.density * 1f);
        // Device info is collected before the views, whose text style reads the manufacturer.
        DeviceInfo.collectDeviceInfo(this);
        initViews();
        // Each sensor angle may snap the UI rotation and is also passed to the camera view.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                snapBaseRotation(orientation);
                cameraView.onOrientationChanged(orientation);
            }
        };
        if (toast == null) toast = Toast.makeText(this, getString(R.string.infrared_debug_close), Toast.LENGTH_LONG);
        PreferenceStore.choiceFaceTrackingDefault = AppConfig.getInstance().isVideoFaceTrackingDefault();
        PreferenceStore.clearMidpoint(this);
        applyStartupMode();
    }

    public void setMaxBrightness() {
        // Posts the automatic face mode 1.5 s later when configured and no live task was
        // requested.
        if (!autoStartDone && AppConfig.getInstance().isFiebotAutoStartFaceTracking()) {
            delayHandler.postDelayed(autoRecordTask, 1500);
        }
    }

    public void updateUiRotation() {
        // Combines the snapped device rotation with the display rotation into dialogOrientation,
        // and orientation is its inverse: base 90 with display 0 gives 90 and 270. The dock is
        // then told the model for the orientation; 90 and 180 work only on certain docks, and
        // otherwise the warning shows.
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
        dialogOrientation = (baseRotation + rotation) % 360;
        orientation = (360 - dialogOrientation) % 360;
        logMessage("ui_rotation:" + orientation);
        setRotateLayoutOrientation(connectDialog, dialogOrientation);
        setRotateLayoutOrientation(effectPanel6, dialogOrientation);
        setRotateLayoutOrientation(confirmDialog, dialogOrientation);
        setRotateLayoutOrientation(bleDialog, dialogOrientation);
        setRotateLayoutOrientation(beautyFilter, dialogOrientation);
        setRotateLayoutOrientation(colorFilter, dialogOrientation);
        setRotateLayoutOrientation(facebookNotSupportDialog, dialogOrientation);
        scheduleRefresh();
        if (orientation == 270) {
            updateRotation();
            bleDevice.getDockConnection().setModel(270);
        } else if (orientation == 180) {
            // 180 is allowed with an opposite-gimbal config or the named dock, and 90 only with
            // that dock.
            if (!AppConfig.getInstance().isOppositeGimbal() && !"FieBot-DockL1".equalsIgnoreCase(bleDevice.getDockConnection().getName())) {
                refreshSharePanel();
                return;
            }
            bleDevice.getDockConnection().setModel(180);
            updateRotation();
        } else if (orientation == 90) {
            if (!"FieBot-DockL1".equalsIgnoreCase(bleDevice.getDockConnection().getName())) {
                refreshSharePanel();
                return;
            }
            bleDevice.getDockConnection().setModel(90);
            updateRotation();
        } else if (orientation == 0) {
            bleDevice.getDockConnection().setModel(0);
            updateRotation();
        } else {
            return;
        }
        // A supported orientation removes any warning overlay.
        removeViewFromParent(pendingView);
    }

    @Override
    public void onToggle(boolean mHasFaces) {
    }

    @Override
    public void onReset() {
    }

    public void resetViews() {
        alertBarLayout.removeAllViews();
        resetFaceTracking();
        deselectControls();
        alertBarLayout.setVisibility(View.GONE);
        alertBarLayout.setTag(null);
        dismissPanorama();
        if (faceView != null) faceView.setTrackingEnabled(isCameraReady());
        if (faceSurfaceView != null) faceSurfaceView.resetTracking(isCameraReady());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys that KeyHandler recognises are consumed here and never reach the views.
        return KeyHandler.isHandledKey(event.getKeyCode()) ? true : super.dispatchKeyEvent(event);
    }

    @Override
    public void onProductApp() {
        // An active recording or live session is stopped before exposure is restored.
        // exposureController is resumed only in that case.
        if (cameraView != null && cameraView.recording) {
            if (!cameraView.isLiveSessionActive()) {
                cameraView.stopRecording();
            } else {
                cameraView.stopLiveMode();
            }
            exposureController.resume();
        }
        restoreExposure();
    }

    public void openOtherApp() {
        // Opens the configured app by scheme or by class when installed, or its URL otherwise.
        // Nothing happens without a package name, and launch errors are only printed.
        String packageStr = ConfigManager.getInstance().getConfig("OtherApp", "AppPackage");
        String urlStr = ConfigManager.getInstance().getConfig("OtherApp", "AppUrl");
        String schemeStr = ConfigManager.getInstance().getConfig("OtherApp", "AppScheme");
        String activityStr = ConfigManager.getInstance().getConfig("OtherApp", "Activity");
        if (TextUtils.isEmpty(packageStr)) return;
        Intent videoPlayerIntent = new Intent();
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
        try {
            startActivity(videoPlayerIntent);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
        ActivityStack.getInstance().remove(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 100 is the settings screen, where result 100 opens the face target editor. 101 to 104
        // return the chosen live session, which starts 1 s later in state 4. A cancel returns to
        // idle.
        switch (requestCode) {

            case 100: // 脸部追踪返回结果码
                if (resultCode == 100) {
                    resetTrackingLayout();
                }
                break;
            case 101: // facebook
                if (resultCode == RESULT_OK) {
                    WFApp.getInstance().showProgress(this, "", "", false, true);
                    // The session comes back as a parcelable extra named after its class, and gets
                    // delayHandler for its callbacks.
                    liveController = (LiveActionFb) data.getParcelableExtra(LiveActionFb.class.getCanonicalName());
                    liveController.setHandler(delayHandler);
                    String rtmpUrl = liveController.getStreamName();
                    Logger.debug(Main.class, "rtmpUrl:" + rtmpUrl);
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
        // Checked in this order: stop a recording or live, leave move-fast, leave the prepared
        // state, handle the end panel, and otherwise close.
        if (cameraView.recording) {
            if (cameraReady) {
                stopLive();
            } else {
                applyDefaultQuality();
            }
        } else if (moveFastAnalyzer != null) {
            resetMoveFastState();
        } else if (uiState == 1) {
            setUiState(0);
            if (bottomIcon != null && bottomIcon.isSelected()) stopObjectTracking();
            if (centerIcon != null && centerIcon.isSelected()) stopTracking();
        } else if (uiState == 5) {
            // In mode 5 the first back press hides leftBar, and the second leaves the
            // mode.
            if (leftBar.getVisibility() != View.GONE) {
                setViewVisibility(leftBar, View.GONE);
            } else {
                setUiState(0);
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the pending tasks and the SCO receiver, releases the views and resets the stored
        // exposure.
        super.onDestroy();
        logMessage("Destroy");
        ActivityStack.getInstance().remove(this);
        showFeatureDisabled();
        pollTimer.cancel();
        BluetoothScoManager.getInstance().unregisterBluetoothReceiver();
        releaseViews();
        restoreExposure();
    }

    @Override
    protected void onPause() {
        // Stops the scans and dock activity, remembers the face mode to restore, stops any
        // recording or live, and resets every panel.
        super.onPause();
        logMessage("Pause");
        if (AppConfig.getInstance().isIncreaseScreenBrightness()) restoreBrightnessSettings();
        unregisterListeners();
        stopBluetoothScan();
        stopDeviceScan();
        // 0 when the face panel is closed, so onResume then runs no face mode.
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
        exposureController.hide();
        if (cameraControl != null) cameraControl.pause();
        if (bleDevice != null) bleDevice.stopAll();
        resetViews();
        orientationListener.disable();
        DialogHelper2.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Camera refused on the first request closes the screen; granted opens the camera. Both
        // codes then reach setMaxBrightness.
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
        if (cameraControl != null) cameraControl.restart();
        loadGalleryThumbnail();
    }

    @Override
    protected void onResume() {
        // Restores the listeners, rotation and remembered face mode, and starts the scans. A
        // device without orientation detection closes the screen.
        super.onResume();
        if (AppConfig.getInstance().isIncreaseScreenBrightness()) saveBrightnessSettings();
        String analyticsId = getAnalyticsId();
        if (analyticsId != null) Analytics.getInstance().trackScreen(this, analyticsId);
        if (cameraControl != null) cameraControl.resume();
        if (bleDevice != null) bleDevice.disconnectRemote();
        startDeviceListScan(false);
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            DialogHelper.showToast(this, "Can't DetectOrientation", 0, this.orientation);
            finish();
        }
        loadGalleryThumbnail();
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
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View
                    .SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View
                    .SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    // ---- members the pieces call but none of them held, written from their callers and the
    // twins in stick/Main and rtsp/RtspActivity ----

    private static final int FLASH_MODE_AUTO = 1;
    /**
     * Flash modes in the form stored in preferences and passed to the camera view.
     */
    private static final int FLASH_MODE_ON = 2;
    private static final int FLASH_MODE_OFF = 3;
    private int flashMode = FLASH_MODE_AUTO;

    /**
     * Photo object tracking, from the object-track option or action 505.
     */
    final void enterObjectTrackMode() {
        GaTracker.getInstance().logObjectTrack(bleDevice.getDockConnection(), false);
        setViewSelected(extraControl, true);
        showObjectTrackAlt(1);
    }

    /**
     * Stops object tracking, hides its view and switches the IR dock back.
     */
    final void exitObjectTrackMode() {
        if (objectTrackView != null) {
            objectTrackView.stopTracking();
            objectTrackView.setVisibility(View.GONE);
        }
        enableFaceRefresh();
    }

    /**
     * Closes the face tracking options panel (PicBot gallery UI).
     */
    private void hideSmartPicOptions() {
        alertBarLayout.removeAllViews();
        alertBarLayout.setVisibility(View.GONE);
        alertBarLayout.setTag(null);
        setViewSelected(cameraButton, false);
    }

    /**
     * Clears the selected face tracking option in the panel.
     */
    final void stopSmartPicMode() {
        deselectViewsById(R.id.iv_single, R.id.iv_double, R.id.iv_multi, R.id.iv_movenotake, R.id.iv_obj_track);
    }

    /**
     * Shows the face tracking options (single, couple, group, move without taking, object) next to
     * the face button; each option runs its camera action.
     */
    private void showSmartPicPanel() {
        alertBarLayout.removeAllViews();
        View panel = LayoutInflater.from(this).inflate(R.layout.allproj_fiebot_smartpic, alertBarLayout, false);
        attachAlertView(cameraButton, panel);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                stopSmartPicMode();
                if (id == R.id.iv_obj_track) {
                    exitObjectTrackMode();
                    enterObjectTrackMode();
                    v.setSelected(true);
                    return;
                }
                exitObjectTrackMode();
                // Any other option falls back to single mode, 501.
                int code = id == R.id.iv_double ? 502 : id == R.id.iv_multi ? 503 : id == R.id.iv_movenotake ? 504 : 501;
                onCameraAction(code);
            }
        };
        setClickListeners(listener, panel.findViewById(R.id.iv_single), panel.findViewById(R.id.iv_double),
                panel.findViewById(R.id.iv_multi), panel.findViewById(R.id.iv_movenotake), panel.findViewById(R.id.iv_obj_track));
        // The object option shows only when object tracking is enabled in config.
        setViewVisibility(panel.findViewById(R.id.iv_obj_track), AppConfig.getInstance().isObjectTrackingEnable() ? View.VISIBLE : View.GONE);
        setModeIconEnabled(lastRequestCode, true);
    }

    /**
     * Looks up the face target-position editor; confirming recomputes the frame on both face
     * views. Without the editor in the layout nothing is set up.
     */
    private void initFaceTrackingLayout() {
        RotateLayout view = (RotateLayout) findViewById(R.id.faceTrackingCustomLay);
        if (view != null) {
            faceTargetController = new RotateOverlayController(view, false);
            faceTargetController.setListener(new RotateOverlayController.ControlListener() {
                @Override
                public void onConfirm() {
                    if (faceView != null) {
                        faceView.updateLayout();
                        faceView.postInvalidate();
                    }
                    if (faceSurfaceView != null) {
                        faceSurfaceView.updateFrame();
                        faceSurfaceView.postInvalidate();
                    }
                    hideTrackingOverlay();
                }

                @Override
                public void onCancel() {
                    hideTrackingOverlay();
                }
            });
        }
    }

    /**
     * Opens the face target-position editor and disables the main controls until it closes.
     */
    private void resetTrackingLayout() {
        if (faceTargetController != null) {
            faceTargetController.setOrientation(dialogOrientation);
            faceTargetController.show();
            setControlsEnabled(false);
        }
    }

    /**
     * Closes the face target-position editor and enables the main controls again.
     */
    final void hideTrackingOverlay() {
        if (faceTargetController != null) {
            faceTargetController.hide();
        }
        setControlsEnabled(true);
    }

    /**
     * Enables or disables every main button together. Null buttons are skipped.
     */
    private void setControlsEnabled(boolean enabled) {
        for (View view : new View[]{switchCameraView, flashLightButton, thumbnailView, dividerView, bleButton, cameraButton,
                bigButton, frontButton, focusIcon, videoButton, effectButton, faceIcon, manualButton, backButton,
                broadcastLiveButton}) {
            setViewEnabled(view, enabled);
        }
    }

    /**
     * The scan callback itself is built on the first background scan (startBleScan); the scan
     * starts with no adapter and no callback.
     */
    private void initLeScanCallback() {
        synchronized (lock) {
            bluetoothAdapter = null;
            leScanCallback = null;
        }
    }

    private void loadFlashMode() {
        // Reads the stored flash mode and applies it to the camera when the view exists.
        flashMode = PrefUtils.getFlashMode(this);
        if (cameraView != null) {
            cameraView.setFlashLightMode(flashMode);
        }
    }

    /**
     * Opens or closes the flash panel (auto, on, off) under the flash button.
     */
    private void toggleFlashLight() {
        if (alertBarLayout.getVisibility() != View.GONE && "FlashLight".equals(alertBarLayout.getTag())) {
            alertBarLayout.removeAllViews();
            alertBarLayout.setVisibility(View.GONE);
            alertBarLayout.setTag(null);
            setViewSelected(flashLightButton, false);
            return;
        }
        alertBarLayout.removeAllViews();
        alertBarLayout.setVisibility(View.VISIBLE);
        alertBarLayout.setTag("FlashLight");
        setViewSelected(flashLightButton, true);
        View panel = LayoutInflater.from(this).inflate(R.layout.allproj_fiebot_flash, alertBarLayout, false);
        attachAlertView(flashLightButton, panel);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                flashMode = id == R.id.iv_flash_on ? FLASH_MODE_ON : id == R.id.iv_flash_off ? FLASH_MODE_OFF : FLASH_MODE_AUTO;
                PrefUtils.putPreference(Main.this, "TorroDor", "Flash_Mode", flashMode, false);
                cameraView.setFlashLightMode(flashMode);
                GaTracker.getInstance().logFlashMode(bleDevice.getDockConnection(), flashMode);
                // Calling toggleFlashLight again closes the panel, because the tag is FlashLight.
                toggleFlashLight();
            }
        };
        setClickListeners(listener, panel.findViewById(R.id.iv_flash_auto), panel.findViewById(R.id.iv_flash_on), panel.findViewById(R.id.iv_flash_off));
        setViewSelectedById(flashMode == FLASH_MODE_ON ? R.id.iv_flash_on : flashMode == FLASH_MODE_OFF ? R.id.iv_flash_off : R.id.iv_flash_auto, true);
    }

    /**
     * Shows the newest "fiebot_" photo or video of the app's folders on the gallery button.
     */
    private void loadGalleryThumbnail() {
        if (thumbnailView == null) {
            return;
        }
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.contains("fiebot_");
            }
        };
        File latestFile = null;
        for (String dirPath : new String[]{FileStorage.getCameraDir(), FileStorage.getVideoDirForBrand()}) {
            File[] files = new File(dirPath).listFiles(filter);
            if (files != null) {
                for (File file : files) {
                    // The newest file across both folders wins, by last modified time.
                    if (latestFile == null || file.lastModified() > latestFile.lastModified()) {
                        latestFile = file;
                    }
                }
            }
        }
        Bitmap bitmap = null;
        if (latestFile != null && latestFile.isFile()) {
            // 96 px is used when thumbSize is not set yet.
            int size = thumbSize > 0 ? thumbSize : 96;
            bitmap = imageLoader.loadBitmapWithOptions(latestFile,
                    new com.nostra13.universalimageloader.core.assist.ImageSize(size, size));
        }
        if (bitmap == null) {
            thumbnailView.setImageResource(R.drawable.allproj_media_gallery);
        } else {
            thumbnailView.setImageBitmap(bitmap);
        }
    }

    /**
     * The gallery button opens the photo screen.
     */
    private void openSettings() {
        GaTracker.getInstance().logAlbum(bleDevice.getDockConnection());
        startActivity(IntentFactory.createPhotoIntent(this));
        overridePendingTransition(0, 0);
    }

    /**
     * After the camera switched: the zoom starts at 0 again when asked, and the mirror and flash
     * state of the camera now in use are shown.
     */
    final void onSwitchCamera(boolean resetZoom) {
        if (resetZoom && cameraView != null) {
            cameraView.setCurrentZoom(0);
            refreshZoomBar();
        }
        refreshMirrorView();
        loadFlashMode();
    }

    /**
     * Shows the mirror setting of the camera in use on every mirror button and on the preview,
     * which is flipped left to right with the device at 0 or 180 degrees, else top to bottom (as
     * the live setup flips its preview).
     */
    private void refreshMirrorView() {
        boolean mirror = isMirrored();
        setViewSelected(frontButton, mirror);
        setViewSelected(flashButton, mirror);
        setViewSelected(liveMirrorIcon, mirror);
        flipView(cameraView, baseRotation % 180 == 0, mirror);
    }

    /**
     * With neither the dock nor the remote connected, a background scan is started again.
     */
    private void runConnectionCheck() {
        if (bleDevice != null && !isCameraActive() && !bleDevice.getRemoteConnection().connected) {
            startBleScan(true);
        }
    }

    /**
     * Brings the views that follow the screen rotation up to date once it has settled.
     */
    private void runDelayedUpdate() {
        refreshStateUi();
        refreshControlsIfShown();
    }

    private void scheduleRefresh() {
        // Several rotations within 300 ms run the refresh only once.
        delayHandler.removeCallbacks(refreshTask);
        delayHandler.postDelayed(refreshTask, 300);
    }

    private void showAlert(String title, String message) {
        // Plain alert with an OK button, skipped when finishing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.OK), null);
        if (!isFinishing()) {
            builder.show();
        }
    }

    /**
     * A short white flash over the preview when a photo is taken.
     */
    private void showFadeAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final View flash = new View(Main.this);
                flash.setBackgroundColor(Color.WHITE);
                addContentView(flash, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                AlphaAnimation fade = new AlphaAnimation(0.8f, 0f);
                fade.setDuration(300);
                fade.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        detachFlash(flash);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                flash.startAnimation(fade);
            }
        });
    }

    private void detachFlash(final View flash) {
        // Removal is posted, so it runs after the animation callback has returned.
        delayHandler.post(new Runnable() {
            @Override
            public void run() {
                if (flash.getParent() != null) {
                    ((ViewGroup) flash.getParent()).removeView(flash);
                }
            }
        });
    }

    /**
     * On destroy: the scans, timers and pending tasks of this screen stop.
     */
    private void showFeatureDisabled() {
        delayHandler.removeCallbacks(connectionCheckTask);
        delayHandler.removeCallbacks(refreshTask);
        delayHandler.removeCallbacks(bleRestartTask);
        delayHandler.removeCallbacks(dismissDialogTask);
        mainHandler.removeCallbacks(elapsedTimer);
        if (elapsedTimeTicker != null) {
            mainHandler.removeCallbacks(elapsedTimeTicker);
        }
        if (uiHandler != null) {
            uiHandler.removeMessages(101);
            uiHandler.removeMessages(102);
        }
    }

    /**
     * The "custom" video type: the move-fast gimbal video.
     */
    private void startCustomVideo() {
        startMoveFastMode();
    }

    /**
     * Starts the live stream chosen on a platform screen: the camera streams to the session's
     * RTMP address and the live bar shows "connecting" until the first packet is sent.
     */
    final void startLiveConnecting() {
        cameraReady = true;
        betaEnabled = true;
        exposureLocked = false;
        bleDevice.triggerDock();
        if (liveStatusText != null) {
            liveStatusText.setText(R.string.gw_live_connecting);
        }
        if (broadcastTimeText != null) {
            broadcastTimeText.setText("00:00:00");
        }
        stopBluetoothScan();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 500 ms any old ticker is dropped and the stream restarts on the session's
                // stream name.
                if (elapsedTimeTicker != null) {
                    mainHandler.removeCallbacks(elapsedTimeTicker);
                    elapsedTimeTicker = null;
                }
                cameraView.stopLiveMode();
                cameraView.startLiveMode(liveController.getStreamName());
                bleDevice.startDockTask();
            }
        }, 500);
    }

    /**
     * The stream is up: the live timer starts from zero, the comment list is cleared, and the
     * comment (101) and reaction (102) polls begin.
     */
    private void startLiveTimer() {
        exposureLocked = true;
        if (liveStatusText != null) {
            liveStatusText.setText(liveController.getConnectedLabel(this));
        }
        if (elapsedTimeTicker != null) {
            mainHandler.removeCallbacks(elapsedTimeTicker);
        }
        elapsedTimeTicker = new ElapsedTimeTicker(broadcastTimeText, "HH:mm:ss", 1000);
        startTimeMillis = System.currentTimeMillis();
        pausedDuration = 0L;
        if (commentAdapter != null) {
            commentAdapter.setItems(null);
        }
        mainHandler.post(elapsedTimeTicker);
        if (uiHandler != null) {
            uiHandler.removeMessages(101);
            uiHandler.removeMessages(102);
            uiHandler.sendEmptyMessage(101);
            uiHandler.sendEmptyMessage(102);
        }
    }

    /**
     * Starts the panorama capture set up by handleDockAction (from there, or from DockCommandHandler when a
     * dock that prepares for it answers); the frames are stitched through
     * stitchListener. With the new panorama, onPanoramaCaptured opens its own screen instead.
     */
    void startPanorama() {
        if (AppConfig.getInstance().isNewPanorama()) {
            onPanoramaCaptured();
            return;
        }
        exposureController.hide();
        panoramaController.start(stitchListener);
    }

    /**
     * After a recording stops: the timer and the video tracking of that recording stop.
     */
    private void stopLiveAndCleanup() {
        // Stops the recording timer, then any face or object tracking that is still on.
        mainHandler.removeCallbacks(elapsedTimer);
        if (centerIcon != null && centerIcon.isSelected()) {
            stopTracking();
        }
        if (bottomIcon != null && bottomIcon.isSelected()) {
            stopObjectTracking();
        }
    }

    /**
     * Shows the controls of UI state uiState: 0 idle, 1 video prepared, 2 starting,
     * 3 recording, 4 live, 5 live ended.
     */
    private void updateControlsForMode() {
        int mode = uiState;
        boolean video = mode == 1 || mode == 2 || mode == 3;
        boolean live = mode == 4 || mode == 5;
        // The side bars stay on the end panel (state 5), where the first back press hides the
        // left one.
        setViewVisibility(leftBar, video || mode == 4 ? View.GONE : View.VISIBLE);
        // Both side bars hide during video and live, and stay on the end panel.
        setViewVisibility(menuContainer, video || mode == 4 ? View.GONE : View.VISIBLE);
        setViewVisibility(rotateLayout, video ? View.VISIBLE : View.GONE);
        // A live has its own bar with Face and Mirror (broadcast area): the recording bar shows only in a recording.
        setViewVisibility(rightLayout, mode == 3 ? View.VISIBLE : View.GONE);
        setViewVisibility(leftIcon, mode == 1 ? View.VISIBLE : View.GONE);
        setViewVisibility(captureButton, mode == 1 ? View.VISIBLE : View.GONE);
        setViewVisibility(videoStopButton, mode == 3 ? View.VISIBLE : View.GONE);
        setViewVisibility(broadcastLiveLayout, live ? View.VISIBLE : View.GONE);
        setViewVisibility(broadcastLivingLayout, mode == 4 ? View.VISIBLE : View.GONE);
        setViewVisibility(broadcastEndLayout, mode == 5 ? View.VISIBLE : View.GONE);
        if (mode == 5) {
            updatePrivacyView();
        }
    }

    /**
     * Whether the panorama hint is the FieBot dock's.
     */
    private boolean usePanoramaOption() {
        return DeviceSettings.isChoiceFiebot(this);
    }
}
