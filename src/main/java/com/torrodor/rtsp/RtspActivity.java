/*
 * Shows a stream, whose address is read from config, in a WlMedia texture view and can rebroadcast
 * it to Facebook or YouTube. recordTask copies each frame from the view, stretches it to 800x600,
 * converts it to NV21 and feeds it to a RecordController started with the session's stream name.
 * Alongside that it manages a BLE dock and remote through DockRemoteManager: a selectable device
 * panel, a short auto-connect scan, and listeners that react to numeric commands and status
 * changes. The integer viewState (0 to 5) is stored by setViewState and turned into view
 * visibility by updateViewState. Orientation sensor readings, snapped to quarter turns, rotate
 * layouts, icons and dialogs instead of the activity. setupContent builds everything through
 * initViews, onResume binds callbacks and starts scans, and onPause unbinds them and ends a
 * running broadcast.
 */
package com.torrodor.rtsp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torrodor.dock.BleClient;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.dock.IspTransfer;
import com.torrodor.dock.UpdateMessage;
import com.torrodor.camare.TrackerManager;
import com.torrodor.camera.CameraHelper;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.LiveRecordListener;
import com.torrodor.config.AppConfig;
import com.torrodor.config.BleScanner;
import com.torrodor.config.GaTracker;
import com.torrodor.config.IntentFactory;
import com.torrodor.config.KeyHandler;
import com.torrodor.config.TextFormatter;
import com.torrodor.device.DeviceListPanel;
import com.torrodor.device2.DeviceInfo;
import com.torrodor.device3.DeviceCapabilities;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.device3.StoragePaths;
import com.torrodor.dialog.DialogHelper;
import com.torrodor.dialog.DialogHelper2;
import com.torrodor.dialog.RotateDialog;
import com.torrodor.gui.BroadcastLiveActivity;
import com.torrodor.gui.CommentAdapter;
import com.torrodor.gui.CreateYtLiveActivity;
import com.torrodor.gui.FloatingImageAnimator;
import com.torrodor.gui.ListDialog;
import com.torrodor.lib.CustomActivity;
import com.torrodor.lib.PackageChecker;
import com.torrodor.lib.PrefUtils;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.live.LiveActionFb;
import com.torrodor.live.LiveActionYt;
import com.torrodor.live.LiveComment;
import com.torrodor.live.LiveItem;
import com.torrodor.live.LiveSession;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.ui.R;
import com.galnovio.common.permission.PermissionUtil;
import com.galnovio.media.record.MediaEncoder;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.ActivityStack;
import com.galnovio.wonderfie.activity.Analytics;
import com.galnovio.wonderfie.gui.ToggleListener;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.cache.LiveStore;
import com.galnovio.wonderfie.member.live.MyLiveActivity;
import com.galnovio.wonderfie.photo.object.AlbumItem;
import com.galnovio.wonderfie.photo.object.AlbumRepository;
import com.galnovio.wonderfie.photo.object.ImageItem;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfiedock.model.DockManager;
import com.ywl5320.wlmedia.WlMedia;
import com.ywl5320.wlmedia.enums.WlCodecType;
import com.ywl5320.wlmedia.enums.WlMute;
import com.ywl5320.wlmedia.enums.WlPlayModel;
import com.ywl5320.wlmedia.enums.WlSampleRate;
import com.ywl5320.wlmedia.listener.WlOnCompleteListener;
import com.ywl5320.wlmedia.listener.WlOnErrorListener;
import com.ywl5320.wlmedia.listener.WlOnLoadListener;
import com.ywl5320.wlmedia.listener.WlOnPauseListener;
import com.ywl5320.wlmedia.listener.WlOnPcmDataListener;
import com.ywl5320.wlmedia.listener.WlOnPreparedListener;
import com.ywl5320.wlmedia.listener.WlOnVideoViewListener;
import com.ywl5320.wlmedia.surface.WlTextureView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * Mutable state lives in the fields below and is used from the main thread. The exceptions are
 * recordTask and the recorder start in startLive, which run on threads of their own and read
 * streamRecorder, videoView and liveController from there.
 */
public class RtspActivity extends CustomActivity implements ToggleListener {
    {
        new Timer(true);
    }

    /**
     * Pixel width given to both side panels and used as the square decode size of the gallery
     * thumbnail. It is computed once in setupContent from the real display height, before
     * initViews reads it.
     */
    private int panelWidth =0; // 左側與右側板的寬度
    /**
     * Created at construction, so it posts to the main looper. It runs timeTicker, the 500 ms
     * start delay in startLive and the 1 s delay after a live setup returns. onStop clears
     * everything queued on it, and releaseReferences sets it to null.
     */
    private Handler mainHandler = new Handler(); // 主執行緒 Handler

    private DisplayMetrics displayMetrics; // 螢幕尺寸與密度資訊
    private OrientationEventListener orientationListener = null; // 裝置方向感應器
    /**
     * Last sensor reading snapped to 0, 90, 180 or 270. onOrientationChange replaces it only after
     * the sensor moves more than 60 degrees away from it.
     */
    private int baseRotation = 0; // 裝置方向角度
    /**
     * Computed as (360 - layoutRotation) % 360 and applied to single icons, the device panel
     * indicator and DialogHelper dialogs; for a layoutRotation of 90 it is 270.
     */
    private int displayRotation = 0; // 介面旋轉角度
    /**
     * Screen rotation plus baseRotation, modulo 360. It is applied to the RotateLayouts and the
     * RotateDialogs.
     */
    private int layoutRotation = 0; // 佈局旋轉角度

    /**
     * Runs toasts, notice dismissal, the BLE and panel scan stop timers and the auto-connect
     * posts. It is also handed to each session returned by the setup screens through setHandler.
     * Status listeners check it for null because releaseReferences clears it.
     */
    private Handler delayHandler = new Handler(); // 延遲執行的 Handler
    private ImageDisplayer imageLoader; // 圖片載入器

    private ImageView photoThumb; // 縮圖
    private View photoGalleryView; // 相簿入口
    private ImageView switchCameraIcon; // 切換相機圖示

    private RotateLayout outerRotateLayout; // 外層旋轉佈局
    private RelativeLayout outerLayout; // 外層容器

    private ViewGroup leftPanel; // 左側面板
    private ViewGroup rightPanel; // 右側面板

    private DialogHelper dialogHelper; // 彈窗輔助類別
    /**
     * registerReceivers re-rotates each of these dialogs while it is not null. connectDialog is
     * set back to null by its own buttons, so showNotConnectedDialog builds at most one at a time.
     */
    private RotateDialog connectDialog = null; // 連線彈窗
    private RotateDialog secondDialog = null; // 第二彈窗
    private RotateDialog thirdDialog = null; // 第三彈窗
    private RotateDialog networkDialog = null; // 網路錯誤彈窗
    private RotateDialog storageDialog = null; // 儲存空間彈窗

    /**
     * Built in initConnections during setupContent. Most methods dereference it without a null
     * check, so they rely on it existing until releaseReferences clears it in onDestroy.
     */
    private DockRemoteManager connectionManager; // 裝置連線管理


    private ImageView bleConnectIcon; // 藍牙連線圖示
    /**
     * Set true by remote command 60 and false by command 61. stopFaceTracking asks the manager to
     * stop the remote session only while this is true.
     */
    private boolean faceTrackingOn = false; // 人臉追蹤狀態

    private RotateLayout videoRotateLayout; // 錄影佈局
    private ImageView videoIcon; // 錄影圖示
    private ImageView videoCancelIcon; // 取消錄影圖示
    private ImageView videoStartIcon; // 開始錄影圖示
    private ImageView videoStopIcon; // 停止錄影圖示
    private TextView videoText; // 錄影文字顯示
    private FrameLayout connectLayout; // 連線佈局

    private ImageView broadcastLiveIcon; // 廣播直播圖示

    private View broadcastArea; // 廣播區域
    private RelativeLayout livingLayout; // 直播佈局
    private RelativeLayout endLayout; // 結束佈局
    private TextView stateText; // 狀態文字
    private TextView timeText; // 時間文字
    private ImageView startIcon; // 開始圖示
    private ImageView stopIcon; // 停止圖示
    private ImageView faceTrackIcon; // 人臉追蹤圖示
    private ImageView bleIcon; // 藍牙圖示
    private ListView commentList; // 留言清單
    private CommentAdapter commentAdapter; // 留言配接器
    private FloatingImageAnimator moodCommentView; // 情緒留言動畫
    private RelativeLayout moodCommentLayout; // 情緒留言佈局
    private Handler messageHandler; // 訊息 Handler
    private ListDialog liveEndDialog; // 直播結束彈窗
    private ViewGroup privacyContainer; // 隱私設定容器

    /**
     * Created in initPlayer. Its active flag keeps recordTask looping and decides what
     * onBackPressed, onPause and the recorder listeners do.
     */
    private RecordController streamRecorder; // 串流錄影控制器

    /**
     * Holds 0 to 5 and is written only through setViewState. State 0 shows the side panels, states
     * 1 to 3 show the video area in different forms, state 4 shows the live broadcast controls and
     * state 5 shows the broadcast end screen.
     */
    private int viewState; // 目前介面狀態

    /**
     * onViewCreated overwrites this with the config value before the player gets a source, so the
     * initial value is not what plays once the surface exists.
     */
    private String defaultStreamUrl = "rtsp://192.168.10.97:8554/mjpeg/1"; // 預設串流網址

    private LiveSession liveController; // 直播連線控制

    /**
     * Throttle stamp for dock connect attempts, shared by panel taps and the scan callback. An
     * attempt goes ahead only when more than requestInterval ms have passed since the last one;
     * with the 1000 ms default, a second tap 400 ms after the first is ignored.
     */
    private long lastBleConnectTime; // 上次藍牙連線時間
    /**
     * Same throttle for remote attempts. It is kept separate, so a dock attempt never delays a
     * remote one.
     */
    private long lastBleConnectTime2; // 上次藍牙第二連線時間
    private long requestInterval = 1000; // 請求間隔毫秒

    /**
     * Guards bluetoothAdapter and leScanCallback, which scanBle, stopLeScan and the delayed
     * bleStopTask all touch.
     */
    private final Object lock = new Object(); // 執行緒同步鎖
    /**
     * Non-null only while an LE scan started by scanBle may be running. stopLeScan resets it, and
     * scanBle starts a new scan only when it is null.
     */
    private BluetoothAdapter bluetoothAdapter; // 藍牙轉接器
    /**
     * Posted 3.5 s after scanBle starts or extends a scan, so an auto-connect scan that finds
     * nothing stops by itself.
     */
    private Runnable bleStopTask = new Runnable() {
        @Override
        public void run() {
            if (bluetoothAdapter != null) {
                stopLeScan();
            }

        }
    };
    /**
     * Created lazily by scanDevices the first time the device panel is showing, then reused. It
     * feeds the panel's device list, not the auto-connect scan.
     */
    private BleScanner bleScanner; // 藍牙掃描器
    /**
     * Created once by connectDevice when the in-app connect panel is enabled, then reused on later
     * opens.
     */
    private DeviceListPanel dockController; // 裝置清單面板
    /**
     * Posted 3.5 s after scanDevices starts the panel scan, and ends that scan through
     * stopScanning. Each new scan removes the pending copy first, so only the latest start counts.
     */
    private Runnable scanRestartTask = new Runnable() {
        @Override
        public void run() {
            stopScanning();
        }
    };
    /**
     * Closes the DialogHelper2 notice if one is showing. showNotice removes and reposts this task,
     * so only the newest notice's delay applies.
     */
    private Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            if (DialogHelper2.hasDialog() && DialogHelper2.getDialog().isShowing()) {
                DialogHelper2.getDialog().dismiss();
            }
        }
    };
    private BluetoothAdapter.LeScanCallback leScanCallback; // 藍牙掃描回呼

    /**
     * Set in onLiveConnected. timeTicker and stopRecording measure elapsed time from it, less
     * pauseOffset. Before any connection it is 0, which makes the two-second guard in
     * stopRecording pass at once.
     */
    private long liveStartTime; // 直播開始時間
    /**
     * Subtracted in every elapsed-time calculation; onLiveConnected resets it to 0.
     */
    private long pauseOffset = 0; // 暫停位移時間
    /**
     * Stamped when sendOp6 goes out in initConnections. Dock command 260 writes the time since
     * then to the device file.
     */
    private long dockStartTime; // 裝置啟動時間
    /**
     * Self-reposting runnable that updates timeText. A new one is made on each connect, and it
     * stops only when removed from mainHandler.
     */
    private ElapsedTimeTicker timeTicker; // 直播計時任務
    /**
     * Latest elapsed broadcast time in ms, written by timeTicker. showNetworkError uses it to
     * choose between the end screen and the main screen.
     */
    private long elapsedTime; // 已經過時間
    /**
     * Reaction queue handed to liveController.setItems and drained by message 102. Every access
     * here synchronizes on the list itself.
     */
    private List<LiveComment> liveComments = new ArrayList(); // 直播留言清單
    /**
     * Becomes true in onLiveConnected. During restarts it chooses between the
     * reconnecting/connected labels and the connecting label.
     */
    private boolean liveConnected; // 直播連線狀態
    /**
     * True from startLive until stopLive or showLiveEnd. Together with liveRequested it gates the
     * comment and reaction loops and the abort and error handlers.
     */
    private boolean liveActive; // 直播進行狀態
    /**
     * True from startLive until stopLive. It decides whether back and pause stop a broadcast or
     * only cancel a recording.
     */
    private boolean liveRequested; // 是否請求過直播
    /**
     * Created in initPlayer. onPause, onResume and onDestroy call it without a null check.
     */
    private WlMedia player;
    /**
     * Texture view the stream renders into. Its getBitmap supplies the frames for recordTask and
     * for the broadcast thumbnail.
     */
    private WlTextureView videoView;
    /**
     * Runs on its own thread, started after streamRecorder.startRecording returns, and loops
     * without a pause while the recorder exists and is active. Each pass copies the current frame,
     * stretches it to 800x600 and converts it to 720000 bytes of NV21 for feedFrame: 480000 luma
     * bytes plus 240000 chroma bytes.
     */
    private Runnable recordTask = new Runnable() {
        @Override
        public void run() {
            while (streamRecorder != null && streamRecorder.active) {
                Bitmap bitmap = videoView.getBitmap();
                if (bitmap != null) {
                    // scaleBitmap ignores aspect ratio, so a 1280x720 frame is scaled by 0.625
                    // horizontally and about 0.833 vertically.
                    Bitmap scaled = scaleBitmap(bitmap, 800, 600);
                    if (scaled != null) {
                        int width = scaled.getWidth();
                        int height = scaled.getHeight();
                        // bitmapToYuv recycles scaled itself; the frame copied from the view is
                        // recycled just below.
                        byte[] yuv = bitmapToYuv(scaled, width, height);
                        streamRecorder.feedFrame(yuv);
                    }
                    bitmap.recycle();
                }
            }
        }
    };

    /**
     * onActivityResult matches request code 101, reads a LiveActionFb from the result and starts
     * the broadcast. Transition animations are turned off for the launch.
     */
    private void openFacebookLive() {
        Intent intent = new Intent(this, BroadcastLiveActivity.class);
        startActivityForResult(intent, 101);
        overridePendingTransition(0, 0);
    }


    /**
     * Same as openFacebookLive, but uses request code 102 and expects a LiveActionYt result.
     */
    private void openYoutubeLive() {
        Intent intent = new Intent(this, CreateYtLiveActivity.class);
        startActivityForResult(intent, 102);
        overridePendingTransition(0,0);
    }

    /**
     * Clears the selected state of the three menu icons; setViewSelected null-checks each one.
     */
    private void hideMenuIcons() {
        setViewSelected(bleConnectIcon, false);
        setViewSelected(switchCameraIcon, false);
        setViewSelected(broadcastLiveIcon, false);
    }

    /**
     * 繫結旋轉佈局
     */
    private void bindRotateLayout() {
        // outerLayout is looked up inside the rotate layout and later parents the end dialog and
        // the broadcast area. That is why initViews calls this before initLiveEndDialog and
        // initBroadcastArea.
        outerRotateLayout = (RotateLayout) findViewById(R.id.rotateLayoutOuter);
        outerLayout = (RelativeLayout) outerRotateLayout.findViewById(R.id.rlOuter);
    }

    /**
     * 連線佈局
     */
    private void bindConnectLayout() {
        // Container that DeviceListPanel draws into. It is bound during setup, before any
        // connectDevice call can happen.
        connectLayout = (FrameLayout) findViewById(R.id.connectLay);
    }

    /**
     * 連線裝置
     */
    private void connectDevice() {
        // With the connect pop-up option on, the device list appears in place inside
        // connectLayout. Otherwise the connect screen class from DockManager is launched with
        // From=Main.
        if (AppConfig.getInstance().isConnectPop()) {
            if (dockController == null) {
                dockController = new DeviceListPanel(this, connectLayout, connectionManager);
                dockController.setListener(new DeviceListPanel.DeviceListener() {
                    // Each tap is throttled by lastBleConnectTime. While a dock is connected, a
                    // tap reconnects only when isSelectDockAddress returns false for the tapped
                    // address. Both scans stop before connecting; the panel marks the address at
                    // once and redraws again when the connect call reports back.
                    public void onDockSelected(UpdateMessage msg) {
                        // 驅動器裝置被選中，建立連線
                        if (System.currentTimeMillis() - lastBleConnectTime > requestInterval) {
                            lastBleConnectTime = System.currentTimeMillis();
                            if (connectionManager.initBluetooth()
                                    && (!connectionManager.isDockConnected() || !PrefUtils.isSelectDockAddress(RtspActivity.this, msg.getMessage()))) {
                                stopLeScan();
                                stopScanning();
                                connectionManager.connectDock(msg, new DockRemoteManager.SelectListener() {
                                    public void onSelected(boolean isSucceed) {
                                        if (dockController != null) {
                                            dockController.notifyDataChanged();
                                        }
                                    }
                                });
                                dockController.setDockAddress(msg.getMessage());
                                dockController.notifyDataChanged();
                            }
                        }
                    }

                    // Mirror of onDockSelected for the remote, with its own throttle stamp and the
                    // remote address checks.
                    public void onRemoteSelected(UpdateMessage msg) {
                        if (System.currentTimeMillis() - lastBleConnectTime2 > requestInterval) {
                            lastBleConnectTime2 = System.currentTimeMillis();
                            if (connectionManager.initBluetooth()
                                    && (!connectionManager.isRemoteConnected() || !PrefUtils.isSelectRemoteAddress(RtspActivity.this, msg.getMessage()))) {
                                stopLeScan();

                                stopScanning();

                                connectionManager.connectRemote(msg, new DockRemoteManager.SelectListener() {
                                    public void onSelected(boolean isSucceed) {
                                        if (dockController != null) {
                                            dockController.notifyDataChanged();
                                        }
                                    }
                                });
                                dockController.setRemoteAddress(msg.getMessage());
                                dockController.notifyDataChanged();
                            }
                        }

                    }

                    // A refresh forces a new panel scan, and dismissing the panel ends it.
                    public void onRefresh() {
                        scanDevices(true);
                    }

                    public void onDismiss() {
                        stopScanning();
                    }
                });
            }

            // scanDevices does nothing unless the panel is showing, so show must come first. The
            // indicator is rotated here because the panel may have been created before the latest
            // rotation.
            dockController.show();
            dockController.rotateIndicator(displayRotation);
            scanDevices(true);
        } else {
            startActivity(new Intent(this, DockManager.getInstance().getConnectClass()).putExtra("From", "Main"));
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Stops only the panel scanner, not the auto-connect LE scan that stopLeScan ends. The panel
     * then shows its empty state if nothing was found.
     */
    private void stopScanning() {
        if (bleScanner != null) {
            bleScanner.stop();
        }

        if (dockController != null) {
            dockController.updateEmptyView();
        }

    }

    /**
     * 顯示藍牙未開啟提示對話框
     */
    private void showBluetoothDialog() {
        // The positive button enables Bluetooth directly, shows a toast after 1.5 s and forces a
        // panel scan 3.5 s after the enable request. The dialog cannot be cancelled and is skipped
        // while the activity is finishing.
        DialogInterface.OnClickListener caller = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
                    bluetoothAdapter.enable();

                    delayHandler.postDelayed(new Runnable() {
                        public void run() {
                            Toast.makeText(RtspActivity.this, getString(R.string.bluetoothStart), Toast.LENGTH_LONG).show();
                        }
                    }, 1500);

                    delayHandler.postDelayed(new Runnable() {
                        public void run() {
                            scanDevices(true);
                        }
                    }, 3500);
                }
            }
        };
        AlertDialog.Builder builds = new AlertDialog.Builder(this);
        builds.setTitle(getString(R.string.BlueTooth));
        builds.setMessage(getString(R.string.BlueToothOPEN));
        builds.setPositiveButton(getString(R.string.OK), caller);
        builds.setCancelable(false);
        if (!isFinishing()) {
            builds.show();
        }

    }

    /**
     * 初始化結束對話框
     */
    private void initLiveEndDialog() {
        // Parented to outerLayout and reused by showEndDialog, which resets it before each use.
        liveEndDialog = new ListDialog(this, outerLayout);
    }

    /**
     * 初始化訊息 Handler 與情緒符號
     */
    private void initHandlerAndEmoji() {
        // Drives two self-rescheduling loops that act only while liveRequested and liveActive are
        // both true. A message that arrives after either flag clears is dropped without being
        // reposted, which ends its loop. Message 101 fetches the comment list; message 102 floats
        // one queued reaction.
        messageHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (liveRequested && liveActive) {
                    switch(msg.what) {
                        // The next 101 is scheduled from the list callback: 5 s after a list
                        // arrives, or 15 s after an error code. A fetch is therefore repeated only
                        // after the previous one answers. The queued reactions are then passed to
                        // the session.
                        case 101:
                            // 直播中取得留言列表
                            if (liveController != null && commentAdapter != null) {
                                liveController.setListCallback(new LiveSession.ListCallback() {
                                    public void onList(List<LiveItem> items) {
                                        commentAdapter.setItems(items);
                                        messageHandler.sendEmptyMessageDelayed(101, 5000L);
                                    }

                                    public void onCode(int code) {
                                        messageHandler.sendEmptyMessageDelayed(101, 15000L);
                                    }
                                });
                            }

                            if (liveController != null) {
                                // 更新直播項目
                                liveController.setItems(liveComments);
                            }
                            break;
                        // Takes the oldest reaction every 1.5 s. The item is removed even when its
                        // content is null, so the queue still advances.
                        case 102:
                            synchronized(liveComments) {
                                if (liveComments.size() != 0) {
                                    String emoji = liveComments.get(0).getContent();
                                    if (emoji != null) {
                                        // 顯示情緒符號動畫
                                        moodCommentView.floatImage(emoji);
                                    }

                                    liveComments.remove(0);
                                }
                            }

                            messageHandler.sendEmptyMessageDelayed(102, 1500);
                    }

                }
            }
        };
        // Keys must match the reaction strings returned by LiveComment.getContent.
        HashMap<String, Drawable> icons = new HashMap();
        // moodCommentView exists only after initBroadcastArea, so initViews calls this method
        // after it.
        icons.put("LIKE", getResources().getDrawable(R.drawable.fb_emot_like));
        icons.put("LOVE", getResources().getDrawable(R.drawable.fb_emot_bigheart));
        icons.put("HAHA", getResources().getDrawable(R.drawable.fb_emot_ha));
        icons.put("ANGRY", getResources().getDrawable(R.drawable.fb_emot_angry));
        icons.put("WOW", getResources().getDrawable(R.drawable.fb_emot_wa));
        icons.put("SAD", getResources().getDrawable(R.drawable.fb_emot_wu));
        moodCommentView.setDrawables(icons);
        // Icons float at 40 dp square, converted to pixels for this screen's density.
        moodCommentView.setImageSize(AppUtils.dpToPixels(this, 40.0F), AppUtils.dpToPixels(this, 40.0F));
    }

    /**
     * Logs the album visit with the current dock connection before opening the photo screen.
     */
    private void openPhotoGallery() {
        GaTracker.getInstance().logAlbum(this.connectionManager.getDockConnection());
        startActivity(IntentFactory.createPhotoIntent(this));
        overridePendingTransition(0, 0);
    }

    /**
     * 將最新縮圖設定到預覽圖示
     */
    private void loadThumbnail() {
        // Shows the first image of the first album from AlbumRepository.getAlbums(true), decoded
        // at about panelWidth square. With no album, no image, a missing file or a failed decode,
        // the stock gallery drawable is shown instead. It runs during setup, onResume and
        // onRestart.
        if (photoThumb != null) {
            List<AlbumItem> items = AlbumRepository.getAlbums(true);
            File imgFile = null;
            if (items.size() > 0) {
                List<ImageItem> list = items.get(0).getImages();
                if (list.size() > 0) {
                    ImageItem item = list.get(0);
                    imgFile = new File(item.getPath());
                }
            }

            Bitmap thumbnail = null;
            if (imgFile != null && imgFile.isFile()) {
                thumbnail = imageLoader.loadBitmapWithOptions(imgFile, new com.nostra13.universalimageloader.core.assist.ImageSize(panelWidth,panelWidth));
            }

            if (thumbnail == null) {
                photoThumb.setImageResource(R.drawable.allproj_media_gallery);
            } else {
                photoThumb.setImageBitmap(thumbnail);
            }

        }
    }

    /**
     * 繫結影片相關視圖與點擊事件
     */
    private void bindVideoViews() {
        // Cancel returns to state 0, and the start button has no action. Stop chooses code 408
        // when AppConfig's stop video mode is 1, otherwise 240. stopRecording then moves to state
        // 1 for 408 and to state 0 for any other code.
        videoRotateLayout = (RotateLayout) findViewById(R.id.videoLay);
        videoIcon = (ImageView) findViewById(R.id.iv_videoIcon);
        videoText = (TextView) findViewById(R.id.tv_videoTxt);
        videoCancelIcon = (ImageView) findViewById(R.id.iv_videoCancel);
        videoCancelIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setViewState(0);
            }
        });
        videoStartIcon = (ImageView) findViewById(R.id.iv_videoStart);
        videoStartIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        videoStopIcon = (ImageView) findViewById(R.id.iv_videoStop);
        videoStopIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int type;
                if (AppConfig.getInstance().getStopVideoMode() == 1) {
                    type = 408;
                } else {
                    type = 240;
                }

                // The stop is unforced, so a tap within two seconds of liveStartTime (less
                // pauseOffset) is ignored.
                stopRecordingWithCode(type);
            }
        });
    }

    /**
     * 初始化廣播區域
     */
    private void initBroadcastArea() {
        // Inflated without attaching and then added by hand. It stays gone until updateViewState
        // shows it in states 4 and 5.
        broadcastArea = LayoutInflater.from(this).inflate(R.layout.allproj_fiebot_main_broadcast_area, outerLayout, false);
        outerLayout.addView(broadcastArea);
        broadcastArea.setVisibility(View.GONE);
        livingLayout = (RelativeLayout) broadcastArea.findViewById(R.id.rlytBroadcastLiving);
        endLayout = (RelativeLayout) broadcastArea.findViewById(R.id.rlytBroadcastEnd);
        stateText = (TextView) livingLayout.findViewById(R.id.tvBroadcastState);
        timeText = (TextView) livingLayout.findViewById(R.id.tvBroadcastTime);
        startIcon = (ImageView) livingLayout.findViewById(R.id.ivVideoStart);
        stopIcon = (ImageView) livingLayout.findViewById(R.id.ivVideoStop);
        faceTrackIcon = (ImageView) livingLayout.findViewById(R.id.ivLiveFaceTrack);
        View switchview = livingLayout.findViewById(R.id.ivLiveSwitchCamera);
        bleIcon = (ImageView) livingLayout.findViewById(R.id.ivLiveConnectBle);
        commentList = (ListView) livingLayout.findViewById(R.id.lvComment);
        commentAdapter = new CommentAdapter(this);
        commentList.setAdapter(commentAdapter);
        moodCommentLayout = (RelativeLayout) livingLayout.findViewById(R.id.rlytMoodComment);
        moodCommentView = new FloatingImageAnimator(this, moodCommentLayout);
        View publishButton = endLayout.findViewById(R.id.btnPublish);
        View deleteButton = this.endLayout.findViewById(R.id.btnDelete);
        ViewGroup privacyLayout = (ViewGroup) this.endLayout.findViewById(R.id.btnPrivacy);
        privacyContainer = (ViewGroup)this.endLayout.findViewById(R.id.broadcastLivePrivacy);
        // Any touch on the picker container hides the container and is consumed, so the views
        // underneath never receive it.
        privacyContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                v.performClick();
                privacyContainer.setVisibility(View.GONE);
                return true;
            }
        });

        // One listener serves all broadcast controls and dispatches on the clicked view's id.
        View.OnClickListener caller = new View.OnClickListener() {
            public void onClick(View v) {
                int viewId = v.getId();
                if (viewId == R.id.ivVideoStart) {
                    // 按下開始直播
                    startLive();
                } else if (viewId == R.id.ivVideoStop) {
                    // 按下停止直播
                    liveController.setCompleteCallback(new LiveSession.CompleteCallback() {
                        // The stop button installs a completion callback that does nothing,
                        // replacing the session's previous one, then calls stopLive.
                        public void onComplete() {
                        }

                        public void onCompleteError(int code) {
                        }
                    });
                    stopLive();
                } else if (viewId == R.id.btnPublish) {

                    // 按下發佈直播
                    WFApp.getInstance().showProgress(RtspActivity.this, "", "", false, true);
                    // Publishing shows a progress indicator. On success it returns to state 0 and
                    // opens the end dialog in its publish form (operate 1); on failure it shows a
                    // notice and leaves the end screen up.
                    liveController.saveToStore(new LiveStore.AddLiveCallback() {
                        public void onSuccess() {
                            WFApp.getInstance().dismissProgress();
                            setViewState(0);
                            showEndDialog(1);
                        }

                        public void onFailure() {
                            WFApp.getInstance().dismissProgress();
                            showNoticeDialog((String)null, getString(R.string.wf_live_publish_failed), -1);
                        }
                    });
                } else if (viewId == R.id.btnDelete) {
                    // 按下刪除直播錄影
                    WFApp.getInstance().showProgress(RtspActivity.this, "", "", false, true);
                    // On onDone the screen returns to state 0 and the end dialog opens in its
                    // delete form (operate 0). onFail leaves the end screen up with a notice.
                    liveController.setActionCallback(new LiveSession.ActionCallback() {
                        public void onDone() {
                            WFApp.getInstance().dismissProgress();
                            setViewState(0);
                            showEndDialog(0);
                        }

                        public void onFail(int code) {
                            WFApp.getInstance().dismissProgress();
                            showNoticeDialog((String)null, getString(R.string.wf_live_delete_failed), -1);
                        }
                    });
                } else if (viewId == R.id.ivLiveConnectBle) {
                    // 連線藍牙
                    connectDevice();
                } else if (viewId == R.id.btnPrivacy) {
                    // The privacy picker opens only while liveController.isRecording() is true;
                    // otherwise the tap does nothing.
                    if(liveController.isRecording()){
                        // 顯示隱私設定挑選器
                        showPrivacyPicker();
                        privacyContainer.setVisibility(View.VISIBLE);
                    }

                } else if (viewId == R.id.publicGroup || viewId == R.id.privateGroup
                        || viewId == R.id.friendGroup) {
                    // 選擇隱私群組
                    onPrivacyGroupSelected(viewId);
                }

            }
        };
        this.startIcon.setOnClickListener(caller);
        this.stopIcon.setOnClickListener(caller);
        deleteButton.setOnClickListener(caller);
        publishButton.setOnClickListener(caller);
        this.faceTrackIcon.setOnClickListener(caller);
        switchview.setOnClickListener(caller);
        bleIcon.setOnClickListener(caller);
        privacyLayout.setOnClickListener(caller);

    }

    /**
     * Clears the container first so reopening does not stack pickers. The layout id comes from
     * liveController.getPrivacyLayoutId().
     */
    private void showPrivacyPicker() {

        privacyContainer.removeAllViews();
        // The layout comes from the session, so the picker is rebuilt from getPrivacyLayoutId on
        // every open.
        View itemView = LayoutInflater.from(this).inflate(liveController.getPrivacyLayoutId(), privacyContainer, false);
        privacyContainer.addView(itemView);

        // Item taps go through onPrivacyGroupSelected, which contacts the session only when the
        // chosen type differs from the current one. updatePrivacySelection then ticks the current
        // type.
        View.OnClickListener itemCaller = new View.OnClickListener() {
            public void onClick(View v) {
                int viewId = v.getId();
                if (viewId == R.id.publicGroup || viewId == R.id.privateGroup
                        || viewId == R.id.friendGroup) {
                    onPrivacyGroupSelected(viewId);
                }
            }
        };
        itemView.findViewById(R.id.publicGroup).setOnClickListener(itemCaller);
        itemView.findViewById(R.id.friendGroup).setOnClickListener(itemCaller);
        itemView.findViewById(R.id.privateGroup).setOnClickListener(itemCaller);
        updatePrivacySelection();
    }

    /**
     * Uses code 240, so a successful stop returns to state 0; the two-second guard in
     * stopRecording still applies.
     */
    private void cancelLiveRecording() {
        stopRecordingWithCode(240);
    }

    /**
     * Switches the live screen to its end text after a network outage by clearing the flags and
     * stopping the clock and the recorder timer. liveRequested stays set and the recorder is not
     * released here; the network error dialog's stopLive does that later.
     */
    private void showLiveEnd() {
        liveActive = false;
        liveConnected = false;
        mainHandler.removeCallbacks(this.timeTicker);
        streamRecorder.cancelTimer();
        stateText.setText(R.string.gw_live_end);
    }

    /**
     * Clearing liveRequested makes any queued 101 or 102 message drop itself, and removeMessages
     * discards those still pending. The recorder is released and the dock task stopped before
     * switching to the end screen, state 5.
     */
    private void stopLive() {
        liveConnected = false;
        liveRequested = false;
        synchronized (liveComments) {
            liveComments.clear();
        }
        messageHandler.removeMessages(102);
        messageHandler.removeMessages(101);
        mainHandler.removeCallbacks(timeTicker);
        this.liveActive = false;
        streamRecorder.release();
        connectionManager.stopDockTask();
        setViewState(5);
    }

    /**
     * The broadcast views exist only when broadcast live is enabled, so they are reset only under
     * that option. Every state starts with the side panels and the video area hidden and menu
     * selection cleared, so a value not listed in the switch leaves them hidden.
     */
    private void updateViewState() {


        if(AppConfig.getInstance().isEnableBroadcastLive()) {
            broadcastArea.setVisibility(View.GONE);
            endLayout.setVisibility(View.GONE);
            privacyContainer.setVisibility(View.GONE);
            photoThumb.setVisibility(View.VISIBLE);
            broadcastLiveIcon.setVisibility(View.VISIBLE);
            bleConnectIcon.setVisibility(View.VISIBLE);
        }


        leftPanel.setVisibility(View.GONE);
        rightPanel.setVisibility(View.GONE);
        videoRotateLayout.setVisibility(View.GONE);
        hideMenuIcons();
        switch (viewState) {
            case 0:
                leftPanel.setVisibility(View.VISIBLE);
                rightPanel.setVisibility(View.VISIBLE);
                break;
            case 1:
                videoRotateLayout.setVisibility(View.VISIBLE);
                // Skipped when AppConfig turns off video area rotation; applyOrientation follows
                // the same rule.
                if (!AppConfig.getInstance().isNoVideoAreaRotation()) {
                    videoRotateLayout.setOrientation(layoutRotation);
                }
                videoCancelIcon.setVisibility(View.VISIBLE);
                videoStartIcon.setVisibility(View.VISIBLE);

                setVisibilityById(R.id.videoPrepareFrame, View.VISIBLE);
                setViewVisibility(this.videoIcon, View.GONE);
                videoText.setVisibility(View.GONE);
                videoStopIcon.setVisibility(View.GONE);
                break;
            case 2:
                videoRotateLayout.setVisibility(View.VISIBLE);
                if (!AppConfig.getInstance().isNoVideoAreaRotation()) {
                    videoRotateLayout.setOrientation(layoutRotation);
                }
                videoCancelIcon.setVisibility(View.GONE);
                videoStartIcon.setVisibility(View.GONE);

                setVisibilityById(R.id.videoPrepareFrame, View.GONE);
                this.setViewVisibility(this.videoIcon, View.GONE);
                videoText.setVisibility(View.GONE);
                videoStopIcon.setVisibility(View.GONE);
                setViewSelected(switchCameraIcon, false);
                break;
            case 3:
                videoRotateLayout.setVisibility(View.VISIBLE);
                if (!AppConfig.getInstance().isNoVideoAreaRotation()) {
                    videoRotateLayout.setOrientation(layoutRotation);
                }
                videoCancelIcon.setVisibility(View.GONE);
                videoStartIcon.setVisibility(View.GONE);

                setVisibilityById(R.id.videoPrepareFrame, View.GONE);
                setViewVisibility(videoIcon, View.VISIBLE);
                videoText.setVisibility(View.VISIBLE);
                videoStopIcon.setVisibility(View.VISIBLE);
                break;
            case 4:
                broadcastArea.setVisibility(View.VISIBLE);
                broadcastLiveIcon.setVisibility(View.GONE);
                endLayout.setVisibility(View.GONE);
                livingLayout.setVisibility(View.VISIBLE);
                startIcon.setVisibility(View.VISIBLE);
                stopIcon.setVisibility(View.GONE);
                bleConnectIcon.setVisibility(View.GONE);
                break;
            case 5:
                broadcastArea.setVisibility(View.VISIBLE);
                leftPanel.setVisibility(View.GONE);
                endLayout.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the delete button's space in the end layout
                // when the session is not seekable.
                if (liveController != null && liveController.isSeekable()) {
                    setVisibilityInView(R.id.btnDelete, View.VISIBLE, endLayout);
                } else {
                    setVisibilityInView(R.id.btnDelete, View.INVISIBLE, endLayout);
                }

                livingLayout.setVisibility(View.GONE);
                updatePrivacyView();
                break;
        }
    }

    /**
     * Sets the flags that open the comment and reaction loops, shows the connecting text with a
     * zero clock, and stops both scans. After 500 ms it drops any old ticker and, on a new thread,
     * starts the recorder with the session's stream name and then recordTask, so frame feeding
     * begins only after startRecording returns. The dock is triggered a second time when
     * isUsbDevice() is true; otherwise startDockTask runs.
     */
    private void startLive() {
        stopIcon.setVisibility(View.VISIBLE);
        liveActive = true;
        liveConnected = false;
        liveRequested = true;
        connectionManager.triggerDock();
        stateText.setText(R.string.gw_live_connecting);
        timeText.setText("00:00:00");
        stopLeScan();
        stopScanning();

        this.mainHandler.postDelayed(new Runnable() {
            public void run() {
                if (timeTicker != null) {
                    mainHandler.removeCallbacks(timeTicker);
                    timeTicker = null;
                }

                new Thread(new Runnable() {
                    public void run() {
                        streamRecorder.startRecording(liveController.getStreamName());
                        new Thread(recordTask).start();
                    }
                }).start();
                if (isUsbDevice()) {
                    connectionManager.triggerDock();
                    videoStopIcon.setTag(Integer.valueOf(1));
                } else {
                    videoStopIcon.setTag(Integer.valueOf(2));
                    connectionManager.startDockTask();
                }

            }
        }, 500);

    }

    /**
     * Reached from the FailureCallback's onAbort, installed in the recorder's onStart. It starts
     * the clock from now, empties the comment list, posts a fresh ticker and saves a thumbnail. It
     * then sends the first 101 and 102 messages that begin the comment and reaction loops.
     */
    private void onLiveConnected() {
        liveConnected = true;
        stateText.setText(R.string.gw_live_connected);
        timeTicker = new ElapsedTimeTicker(this.timeText, "HH:mm:ss", 1000);
        liveStartTime = System.currentTimeMillis();
        pauseOffset = 0L;
        if (commentAdapter != null) {
            commentAdapter.setItems((List)null);
        }

        mainHandler.post(timeTicker);
        // While the session is not finished, the current frame is encoded as JPEG and saved to a
        // temporary path ending in .jpg in the external cache. That path becomes the broadcast
        // thumbnail that saveToStore uploads.
        Bitmap bitmap = videoView.getBitmap();
        if (!liveController.isFinished() && bitmap != null) {

            try {
                // File.createTempFile adds a generated part to the name and creates an empty file,
                // so each connect gets its own path before saveFile writes the JPEG bytes to it.
                File file = File.createTempFile("345",".jpg", getExternalCacheDir());
                String filename=file.getAbsolutePath();
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                byte[] byteArray=jpeg.toByteArray();
                streamRecorder.saveFile(byteArray,filename,-1,true,false);
                liveController.setThumbnailPath(filename);
                // Recycled only after compress and saveFile have used it. If createTempFile
                // throws, the stack trace is printed and no thumbnail path is set.
                bitmap.recycle();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        messageHandler.sendEmptyMessage(101);
        messageHandler.sendEmptyMessage(102);


    }

    /**
     * 停止人臉追蹤
     */
    private void stopFaceTracking() {
        // Also stops the clock, because it removes timeTicker from mainHandler. The remote session
        // is stopped only while faceTrackingOn is true.
        mainHandler.removeCallbacks(this.timeTicker);
        if (faceTrackingOn) {
            connectionManager.stopRemoteSession();
        }
    }

    /**
     * 銷毀時的清理工作
     */
    private void onDestroyCleanup() {
        // Pauses and then closes every connection, stops tracking, and swaps in an empty View so
        // the inflated layout is detached.
        logMessage("\ufffd?\u6709\u529f\u80fd\u95dc\ufffd?");
        if (connectionManager != null) {
            connectionManager.pauseAll();
            connectionManager.closeAll();
        }

        stopFaceTracking();
        setContentView(new View(this));
    }

    /**
     * 恢復相機曝光
     */
    private void restoreExposure() {
        // Writes exposure value 0 back to preferences; onProductApp and onDestroy call this.
        logMessage("恢復相機EV值為0");
        PreferenceStore.setExposureValue(this, 0);
    }

    /**
     * 釋放所有視圖引用
     */
    private void releaseReferences() {
        // Drops references so the views and helpers can be collected. Callbacks that still run
        // afterwards must null-check these fields, as the status listeners do with delayHandler.
        // The gc and runFinalization calls only ask the runtime to collect.
        displayMetrics = null;
        streamRecorder = null;
        leftPanel = null;
        photoThumb = null;
        rightPanel = null;
        bleConnectIcon = null;
        switchCameraIcon = null;
        videoRotateLayout = null;
        videoIcon = null;
        videoStopIcon = null;
        videoText = null;
        mainHandler = null;
        connectionManager = null;
        delayHandler = null;
        dialogHelper = null;
        connectDialog = null;
        secondDialog = null;
        thirdDialog = null;
        networkDialog = null;
        storageDialog = null;
        setContentView(new View(this));
        System.gc();
        System.runFinalization();
    }


    /**
     * Bitmap縮放
     */
    public static Bitmap scaleBitmap(Bitmap source, int width, int height) {
        // Each scale factor is target size over source size for its axis, so the result is exactly
        // width by height whatever the source ratio. For 1280x720 to 800x600 the factors are 0.625
        // and about 0.833. Filtering is on.
        int originWidth = source.getWidth();
        int originHeight = source.getHeight();
        Matrix matrix = new Matrix();
        float scaleX = (float) width / originWidth;
        float scaleY = (float) height / originHeight;
        matrix.postScale(scaleX, scaleY);
        Bitmap scaled = Bitmap.createBitmap(source, 0, 0, originWidth, originHeight, matrix, true);
        return scaled;
    }


    /**
     * findViewById may return null, which rotateView tolerates; the other small helpers below
     * null-check the same way.
     */
    private void rotateViewById(int viewId, int degree) {
        rotateView(findViewById(viewId), degree);
    }

    private void setVisibilityInView(int viewId, int visibleType, View parent) {
        View view = parent.findViewById(viewId);
        setViewVisibility(view, visibleType);
    }

    private void setSelectedById(int viewId, boolean selected) {
        View view = findViewById(viewId);
        setViewSelected(view, selected);
    }


    private void rotateView(View view, int degree) {
        if (view != null) {
            view.setRotation(degree);
        }

    }

    private void setViewSelected(View view, boolean selected) {
        if (view != null) {
            view.setSelected(selected);
        }

    }



    /**
     * 顯示錯誤對話框
     */
    private void showErrorDialog(String title, String message) {
        // The only button either exits the whole app, when the PackageChecker check passes, or
        // finishes this screen. The ISP error path and the ISP success path both use this dialog,
        // so either result ends the screen.
        DialogInterface.OnClickListener caller = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (PackageChecker.isKnownTorrodorApp(RtspActivity.this)) {
                        exitApp();
                    } else {
                        finish();
                    }
                }
            }
        };
        AlertDialog.Builder builds = new AlertDialog.Builder(this);
        builds.setTitle(title);
        builds.setMessage(message);
        builds.setPositiveButton(getString(R.string.OK), caller);
        builds.setCancelable(false);
        if (!isFinishing()) {
            builds.show();
        }

    }

    /**
     * Notices shown through here close themselves after 1 s.
     */
    private void showNoticeDialog(String title, String notice, int duration) {
        showNotice(title, notice, duration, 1000);
    }

    /**
     * Rotates the notice to displayRotation and restarts dismissTask, so a second notice within
     * the delay resets the countdown.
     */
    private void showNotice(String title, String notice, int duration, int delayMs) {
        DialogHelper2.init(this);
        DialogHelper2.show(this, title, notice, duration);
        DialogHelper2.setOrientation(displayRotation);
        delayHandler.removeCallbacks(dismissTask);
        delayHandler.postDelayed(dismissTask, (long)delayMs);
    }

    /**
     * Built only when no network dialog is pending. Confirm clears the reference, installs a no-op
     * completion callback and calls stopLive, which opens the end screen. If less than 180000 ms
     * were broadcast, it then returns straight to state 0: a 2 minute broadcast ends on the main
     * screen, a 5 minute one stays on the end screen.
     */
    private void showNetworkError(String type) {
        if (networkDialog == null) {
            networkDialog = new RotateDialog(this, R.layout.custom_rotate_dialog);
            networkDialog.setOrientation(layoutRotation);
            String message = getString(R.string.gw_live_netwrokUnavailable);

            networkDialog.setContent( getString(R.string.wf_basic_network_error),
                    message, getString(R.string.wf_basic_confirm), new Runnable() {
                        public void run() {
                            networkDialog = null;
                            liveController.setCompleteCallback(new LiveSession.CompleteCallback() {
                                public void onComplete() {
                                }

                                public void onCompleteError(int code) {
                                }
                            });
                            stopLive();
                            if (elapsedTime < 180000L) {
                                setViewState(0);
                            }

                        }
                    }, (String)null, (Runnable)null);
        }
    }

    /**
     * Reposts itself on mainHandler after every run until it is removed from the handler.
     */
    private class ElapsedTimeTicker implements Runnable {
        TextView timeView;
        String timeFormat;
        int intervalMs;

        ElapsedTimeTicker(TextView timeview, String timeformat, int plusMs) {
            timeView = timeview;

            timeFormat = timeformat;

            intervalMs = plusMs;
        }

        public void run() {
            long delayed;
            // While the recorder is busy it shows the video icon and retries after 1 s without
            // moving the clock. Otherwise it computes elapsed time; for 125400 ms it shows the
            // formatted duration and passes 125 whole seconds to liveController.setStartTime.
            if (streamRecorder != null && streamRecorder.active && streamRecorder.isBusy()) {
                setViewVisibility(videoIcon, View.VISIBLE);
                delayed = 1000L;
                mainHandler.postDelayed(this, delayed);
            } else {
                delayed = (long)intervalMs;
                elapsedTime = System.currentTimeMillis() - liveStartTime - pauseOffset;
                String formatTime = TextFormatter.formatDuration(elapsedTime, false);
                liveController.setStartTime(elapsedTime / 1000L);
                timeView.setText(formatTime);
                mainHandler.postDelayed(this, delayed);
            }

        }
    }

    private void setVisibilityById(int viewId, int visibleType) {
        View view = findViewById(viewId);
        setViewVisibility(view, visibleType);
    }

    /**
     * Called by the ISP dialogs' positive buttons. Remote command 90 passes true, so the remote
     * stream starts; dock commands 220 and 230 pass false, so the dock session starts.
     */
    private void setFaceTracking(boolean enable) {
        if (enable) {
            connectionManager.startRemoteStream();
        } else {
            connectionManager.startDockSession();
        }
    }

    /**
     * Ignored within the first two seconds unless forced. With liveStartTime 10000, pauseOffset 0
     * and now 11500, the difference is 1500 and nothing happens. Code 408 leads to state 1, and
     * every other code to state 0.
     */
    private void stopRecording(int type, boolean force) {
        if (System.currentTimeMillis() - liveStartTime - pauseOffset > 2000L || force) {
            streamRecorder.release();
            connectionManager.stopDockTask();
            if (type == 408) {
                setViewState(1);
            } else {
                setViewState(0);
            }

            stopFaceTracking();
        }
    }

    private void setViewVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }

    }

    /**
     * 將 Bitmap 轉為 NV21 格式的位元組陣列，並回收該 Bitmap
     */
    private byte[] bitmapToYuv(Bitmap bitmap, int width, int height) {
        // For 800x600, frameSize is 480000 and the buffer is 720000 bytes: a full luma plane plus
        // half as many bytes of interleaved chroma. The input bitmap is recycled here, so callers
        // must not use it afterwards.
        int frameSize = width * height;
        int[] argb = new int[frameSize];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[frameSize * 3 / 2];
        convertToYuv(yuv, argb, width, height);
        bitmap.recycle();
        return yuv;
    }

    /**
     * 套用介面旋轉角度
     */
    private void applyOrientation() {

        // The rotate layouts take layoutRotation; single icons, DialogHelper, the notice and the
        // device panel indicator take displayRotation. Views that findViewById cannot find are
        // skipped.
        if (outerRotateLayout != null) {
            outerRotateLayout.setOrientation(layoutRotation);
        }

        if (videoRotateLayout != null && !AppConfig.getInstance().isNoVideoAreaRotation()) {
            videoRotateLayout.setOrientation(layoutRotation);
        }

        if (dialogHelper != null) {
            dialogHelper.setOrientation(displayRotation);
        }

        rotateViewById(R.id.iv_switch_camera, displayRotation);
        rotateViewById(R.id.iv_flashLight, displayRotation);
        rotateView(photoThumb, displayRotation);
        rotateView(photoGalleryView, displayRotation);

        rotateViewById(R.id.iv_connect_ble, displayRotation);

        rotateViewById(R.id.iv_camera, displayRotation);
        rotateViewById(R.id.iv_fun, displayRotation);
        rotateViewById(R.id.iv_camera_capture, displayRotation);
        rotateViewById(R.id.iv_video, displayRotation);
        rotateViewById(R.id.iv_setting, displayRotation);
        rotateViewById(R.id.iv_app, displayRotation);
        rotateViewById(R.id.iv_photoRatio, displayRotation);
        rotateViewById(R.id.ivBetaOption, displayRotation);
        rotateViewById(R.id.ivBroadcastLive, displayRotation);

        if (DialogHelper2.hasDialog()) {
            DialogHelper2.setOrientation(displayRotation);
        }

        if (dockController != null) {
            dockController.rotateIndicator(displayRotation);
        }

    }

    /**
     * 方向變化回呼依據方向感應器更新角度
     */
    private void onOrientationChange(int degree) {
        // -1 is OrientationEventListener.ORIENTATION_UNKNOWN and is ignored. The distance to
        // baseRotation is folded into 0 to 180, and only a move of more than 60 degrees is snapped
        // to the nearest quarter turn. With baseRotation 0, a reading of 340 is 20 away and
        // ignored, while 290 is 70 away and snaps to (335 / 90) * 90 = 270. A changed value makes
        // registerReceivers recompute all rotations.
        if (degree == -1) {
            return;
        }
        int diff = Math.abs(degree - baseRotation);
        if (diff > 180) {
            diff = 360 - diff;
        }

        if (diff > 60) {
            degree = (((degree + 45) / 90) * 90) % 360;
            if (degree != baseRotation) {
                baseRotation = degree;
                registerReceivers();
            }
        }
    }

    /**
     * Delegates to DeviceCapabilities.isBiaxialDockDevice with the current manager. startLive uses
     * it to choose between a second triggerDock and startDockTask.
     */
    private boolean isUsbDevice() {
        return DeviceCapabilities.isBiaxialDockDevice(connectionManager);
    }

    /**
     * 依平台開啟直播設定頁面
     */
    private void openPlatform(String platform) {
        // Any platform string other than these two does nothing.
        switch (platform) {
            case "facebook":
                openFacebookLive();
                break;
            case "youtube":
                openYoutubeLive();
                break;
        }
    }

    /**
     * getPrivacyCode is read as the privacy type: 0 public, 1 private, 2 friends. This is the same
     * mapping onPrivacyGroupSelected writes. Any other value leaves the icon and text unchanged.
     */
    private void updatePrivacyView() {
        // When the session is not recording, the owner's name and avatar (loaded from its URL over
        // a grey placeholder) replace the privacy type.
        ViewGroup privacyLayout = (ViewGroup) broadcastArea.findViewById(R.id.btnPrivacy);
        ImageView privacyImage = (ImageView) privacyLayout.findViewById(R.id.ivPrivacy);
        TextView privacyTxt = (TextView) privacyLayout.findViewById(R.id.tvPrivacy);
        if (liveController != null) {
            int resId;
            if (liveController.isRecording()) {
                switch (liveController.getPrivacyCode()) {
                    case 0:
                        privacyImage.setImageResource(R.drawable.gw_live_share_all);
                        resId = R.string.gw_live_share_all;
                        break;
                    case 1:
                        privacyImage.setImageResource(R.drawable.gw_live_share_user);
                        resId = R.string.gw_live_share_private;
                        break;
                    case 2:
                        privacyImage.setImageResource(R.drawable.gw_live_share_friend);
                        resId = R.string.gw_live_share_friend;
                        break;
                    default:
                        return;
                }

                privacyTxt.setText(resId);
            } else {
                String imageUrl = liveController.getOwnerImageUrl();
                // 先以灰色佔位，再載入圖片
                privacyImage.setImageDrawable(new ColorDrawable(Color.parseColor("#e7e7e7")));
                if (!TextUtils.isEmpty(imageUrl)) {
                    ImageLoader.getInstance().displayImage(imageUrl, privacyImage);
                }
                privacyTxt.setText(liveController.getOwnerName());
            }


        }
    }

    /**
     * 顯示直播結束對話框
     */
    private void showEndDialog(int operate) {
        // operate 0 gives the delete message, and any other value gives the publish message. reset
        // clears the previous options before the four below are added.
        int message = operate == 0 ? R.string.gw_live_end_tip_delete : R.string.gw_live_end_tip_publish;
        liveEndDialog.reset();
        liveEndDialog.setTitle(getString(R.string.gw_live_end_title));
        liveEndDialog.setMessage(getString(message));

        ArrayList<ListDialog.OptionItem> opts = new ArrayList();
        opts.add(new ListDialog.OptionItem("records", getString(R.string.gw_live_end_records)));
        opts.add(new ListDialog.OptionItem("start", getString(R.string.gw_live_end_start)));
        opts.add(new ListDialog.OptionItem("home", getString(R.string.gw_live_end_home)));
        opts.add(new ListDialog.OptionItem("close", getString(R.string.gw_live_end_close)));
        liveEndDialog.setItems(opts);
        liveEndDialog.setItemLayoutId(R.layout.gw_dialog_item_live_end);
        liveEndDialog.setItemListener(new ListDialog.OnItemClickListener() {
            public void onItemClick(View view, String option) {
                // Every option hides the dialog afterwards. start reopens the setup screen
                // matching the session mode (0 for Facebook, 1 for YouTube), home goes through
                // onBackPressed, and close only hides.
                if ("records".equals(option)) {
                    startActivity(new Intent(RtspActivity.this, MyLiveActivity.class));
                } else if ("start".equals(option)) {
                    if (liveController.getMode() == 0) {
                        openFacebookLive();
                    } else if (liveController.getMode() == 1) {
                        openYoutubeLive();
                    }
                } else if ("home".equals(option)) {
                    onBackPressed();
                }

                liveEndDialog.hide();
            }
        });
        liveEndDialog.show();

    }

    /**
     * which -1 is DialogInterface.BUTTON_POSITIVE. Cancel shares the listener and does nothing,
     * and the dialog cannot be dismissed any other way.
     */
    private void showIspUpdateDialog(final boolean isBis) {
        DialogInterface.OnClickListener clickListner = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == -1) {
                    setFaceTracking(isBis);
                }
            }
        };
        AlertDialog.Builder builds = new AlertDialog.Builder(this);
        builds.setTitle(getString(R.string.ispAlertTitle));
        builds.setMessage(getString(R.string.ispMsgBarDialog));
        builds.setPositiveButton(getString(R.string.ispUpdate), clickListner);
        builds.setNegativeButton(getString(R.string.Cancel), clickListner);
        builds.setCancelable(false);
        if (!isFinishing()) {
            builds.show();
        }

    }

    private void stopRecordingWithCode(int code) {
        stopRecording(code, false);
    }

    /**
     * Same as showIspUpdateDialog but with a restart message and no Cancel button, so the update
     * action is the only way out.
     */
    private void showRestartDialog(final boolean isBis) {
        DialogInterface.OnClickListener clickListner = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == -1) {
                    setFaceTracking(isBis);
                }
            }
        };
        AlertDialog.Builder builds = new AlertDialog.Builder(this);
        builds.setTitle(getString(R.string.ispAlertTitle));
        builds.setMessage(getString(R.string.ispRestartMsg));
        builds.setPositiveButton(getString(R.string.ispUpdate), clickListner);
        builds.setCancelable(false);
        if (!isFinishing()) {
            builds.show();
        }

    }

    /**
     * All three ticks are cleared first, so an unknown privacy code leaves none ticked. The
     * mapping is 0 public, 1 private and 2 friends, as in onPrivacyGroupSelected.
     */
    private void updatePrivacySelection() {
        setSelectedById(R.id.ivPublicSelect, false);
        setSelectedById(R.id.ivFriendSelect, false);
        setSelectedById(R.id.ivPrivateSelect, false);
        int type = liveController.getPrivacyCode();
        int viewId;
        switch (type) {
            case 0:
                viewId =  R.id.ivPublicSelect;
                break;
            case 1:
                viewId = R.id.ivPrivateSelect;
                break;
            case 2:
                viewId =  R.id.ivFriendSelect;
                break;
            default:
                return;
        }

        setSelectedById(viewId, true);
    }

    /**
     * Acts only while the device panel is showing. The scanner is built once for the product
     * chosen in DeviceSettings. Its status callback shows a toast when BLE is missing, shows a
     * toast and finishes when there is no Bluetooth adapter, and asks to enable Bluetooth when it
     * is off. Found docks and remotes go straight to the panel.
     */
    private void scanDevices(boolean forceScan) {
        if (dockController != null && dockController.isShowing()) {
            if (bleScanner == null) {
                this.bleScanner = new BleScanner(this, DeviceSettings.getChoiceProduct(this));
                bleScanner.setListener(new BleScanner.ScanListener() {
                    public void onReady() {
                    }

                    public void onStatusChanged(boolean isBluetoothSupported, boolean isAdapterFound, boolean isEnabled) {
                        if (!isBluetoothSupported) {
                            Toast.makeText(RtspActivity.this, "Device doesn't have BLE support!", Toast.LENGTH_LONG).show();
                        } else if (!isAdapterFound) {
                            Toast.makeText(RtspActivity.this, "Device doesn't have Bluetooth support!", Toast.LENGTH_SHORT).show();
                            finish();
                        } else if (!isEnabled) {
                            showBluetoothDialog();
                        }
                    }

                    public void onDevicesUpdated(Map<String, BluetoothDevice> docks, Map<String, BluetoothDevice> remotes) {

                        int dksize=docks.size();
                        int rmsize=remotes.size();
                        Logger.debug(getClass(), "ScanResult docks:"+dksize+" remote:"+rmsize);
                        if (dockController != null) {
                            dockController.updateDevices(docks, remotes);
                        }

                    }
                });
            }
            // 強制掃描或非直播中才掃描
            if (forceScan || !liveActive) {
                // Starts when forced or when no broadcast is active, so the unforced call from
                // onResume never scans during a broadcast. scanRestartTask ends the scan 3.5 s
                // later.
                bleScanner.start();
                if (dockController != null) {
                    dockController.startRefreshing();
                }
                delayHandler.removeCallbacks(scanRestartTask);
                delayHandler.postDelayed(scanRestartTask, 3500);
            }
        }

    }

    /**
     * Sets a translucent navigation bar from API 19 on and asks for RECORD_AUDIO with request code
     * 1001. It then inflates the layout, registers this screen in ActivityStack and prepares the
     * storage folders. Display metrics are read before initViews because panelWidth feeds the
     * panel widths and the thumbnail size.
     */
    @Override
    protected void setupContent(Bundle arg0) {
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        PermissionUtil.requestPermission(this, Manifest.permission.RECORD_AUDIO, 1001);
        setContentView(R.layout.gw_rtsp_main);
        imageLoader = new ImageDisplayer();
        ActivityStack.getInstance().push(this);
        StoragePaths.initDirectories(this, FileStorage.getExternalStorageDir() + "/Fiedora",
                FileStorage.getVideoDirForBrand(), FileStorage.getVideoDir(false),
                FileStorage.getCameraDir(), FileStorage.getInternalFilesDir() + "ImageIcon",
                FileStorage.getInternalFilesDir() + "Capture", FileStorage.getCameraDir());

        displayMetrics = CameraHelper.getRealDisplayMetrics(this);

        // For a 1080 px high display with density 3: 1080 * 16 / 9 = 1920 and (int)(1080 * 1.33) =
        // 1436. Half of the 484 difference is 242, and adding 3 gives a panelWidth of 245.
        int height = this.displayMetrics.heightPixels;

        // 左右面板寬度：16:9 與 4:3 畫面寬度差的一半
        panelWidth = (height * 16 / 9 - (int) (height * 1.33F)) / 2 + (int) (displayMetrics.density * 1.0F);

        this.initViews();

        // Created here but enabled only in onResume and disabled in onPause, so readings arrive
        // only while the screen is in front.
        this.orientationListener = new OrientationEventListener(this) {
            public void onOrientationChanged(int orientation) {
                RtspActivity.this.onOrientationChange(orientation);
            }
        };

        DeviceInfo.collectDeviceInfo(this);
    }

    /**
     * In the code here it only clears the menu icon selection; onPause calls it.
     */
    public void setMaxBrightness() {
        hideMenuIcons();
    }

    @Override
    public void onToggle(boolean isChecked) {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int kc=event.getKeyCode();
        //攔截
        if (KeyHandler.isHandledKey(kc)) {
            // Keys that KeyHandler claims are consumed here and never reach the default dispatch.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onProductApp() {
        // Releases an active recorder and resets exposure to 0.
        if (streamRecorder!=null&&streamRecorder.active) {
            streamRecorder.release();
        }
        restoreExposure();
    }

    @Override
    public void finish() {
        // Also removes this screen from ActivityStack; onDestroy removes it again.
        super.finish();
        ActivityStack.getInstance().remove(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // After a successful Facebook (101) or YouTube (102) setup, the returned session replaces
        // liveController and receives delayHandler. One second later the broadcast controls (state
        // 4) appear and startLive runs. A cancelled setup breaks out to state 0, and other request
        // codes return without changing anything.
        switch (requestCode) {
            case 101:
                if (resultCode == RESULT_OK) {
                    WFApp.getInstance().showProgress(this,"","", false, true);
                    liveController = (LiveActionFb) data.getParcelableExtra(LiveActionFb.class.getCanonicalName());
                    liveController.setHandler(delayHandler);
                    String rtmfurl=liveController.getStreamName();
                    Logger.debug(RtspActivity.class, "rtmpUrl:"+rtmfurl);
                    String streamurl=liveController.getStreamUrl();
                    Logger.debug(RtspActivity.class, "liveUrl:"+streamurl);
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setViewState(4);
                            startLive();
                        }
                    }, 1000);
                    return;
                }
                break;
            case 102:
                if (resultCode == RESULT_OK) {
                    WFApp.getInstance().showProgress(this, "", "", false, true);
                    liveController = (LiveActionYt) data.getParcelableExtra(LiveActionYt.class.getCanonicalName());
                    liveController.setHandler(delayHandler);
                    String streamurl=liveController.getStreamUrl();
                    Logger.debug(RtspActivity.class, "liveUrl:"+streamurl);
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setViewState(4);
                            startLive();
                        }
                    }, 1000);
                    return;
                }
                break;
            default:
                return;
        }
        setViewState(0);
    }

    @Override
    public void onBackPressed() {
        // During an active recording, back stops the broadcast if one was requested and otherwise
        // cancels the recording. On the end screen (state 5), a visible privacy picker is closed
        // first; otherwise case 5 falls through into case 1 and returns to state 0. Any other
        // state finishes the screen.
        if (this.streamRecorder != null && this.streamRecorder.active) {
            if (liveRequested) {
                stopLive();
            } else {
                cancelLiveRecording();
            }

        } else {
            switch(viewState) {
                case 5:
                    if (privacyContainer.getVisibility() != View.GONE) {
                        setViewVisibility(privacyContainer, View.GONE);
                        return;
                    }
                case 1:
                    setViewState(0);
                    break;
                default:
                    finish();
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logMessage("Destroy");
        ActivityStack.getInstance().remove(this);
        // The player is stopped and its surface released first. releaseReferences then nulls the
        // handlers and the manager, so nothing after it may use them; restoreExposure only needs
        // the context.
        player.stop();
        player.onSurfaceDestroy();
        onDestroyCleanup();
        releaseReferences();
        restoreExposure();
    }

    @Override
    protected void onPause() {
        super.onPause();
        logMessage("Pause");

        // Unbinds all four manager listeners and stops both scans. It also ends a requested
        // broadcast whose recorder is active, which moves to the end screen, then stops all
        // connections and turns the sensor off. onResume rebinds and restarts what is needed.
        player.pause();

        if (AppConfig.getInstance().isIncreaseScreenBrightness()) {
            restoreBrightnessSettings();
        }

        unregisterCallbacks();
        stopLeScan();
        stopScanning();
        if (streamRecorder != null && streamRecorder.active && liveRequested) {
            stopLive();
        }

        if (connectionManager != null) {
            connectionManager.stopAll();
        }

        setMaxBrightness();
        orientationListener.disable();
        DialogHelper2.dismiss();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Refreshes the thumbnail when the screen comes back from another one.
        loadThumbnail();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-creates what onPause removed. It disconnects the remote, runs an unforced panel scan,
        // and enables the orientation sensor, finishing if the device cannot report orientation.
        // It then recomputes rotations, refreshes the BLE icon, rebinds the manager listeners and
        // starts an unforced auto-connect scan.
        player.resume();
        if (AppConfig.getInstance().isIncreaseScreenBrightness()) {
            saveBrightnessSettings();
        }

        String tag = getAnalyticsTag();
        if (tag != null) {
            Analytics.getInstance().trackScreen(this, tag);
        }

        if (connectionManager != null) {
            connectionManager.disconnectRemote();
        }

        scanDevices(false);
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            DialogHelper.showToast(this, "Can't DetectOrientation", 0, displayRotation);
            finish();
        }
        loadThumbnail();

        registerReceivers();
        updateBleIcon();
        bindDockCallbacks();
        scanBle(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        logMessage("Stop");
        // Clearing both handlers cancels the ticker, the scan stop timers, notice dismissal and
        // any pending auto-connect posts.
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages((Object)null);
        }

        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages((Object)null);
        }

        if (connectionManager != null) {
            connectionManager.cancelPendingTasks();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on every focus change, not only once at start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 沉浸式全螢幕
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }

    /**
     * 依據螢幕方向與裝置方向更新介面旋轉角度
     */
    public void registerReceivers() {
        // Surface rotation values 1, 2 and 3 map to 90, 180 and 270 degrees. With the screen at 0
        // and baseRotation 90, layoutRotation is 90 and displayRotation is 270; with the screen at
        // 90 and baseRotation 270, both become 0. The dock connection receives displayRotation
        // through setModel.
        int rotation = this.getWindowManager().getDefaultDisplay().getRotation();

        switch (rotation) {
            case 1:
                rotation = 90;
                break;
            case 2:
                rotation = 180;
                break;
            case 3:
                rotation = 270;
                break;
            default:
                rotation = 0;
                break;

        }
        rotation += baseRotation;
        rotation = rotation % 360;
        layoutRotation = rotation;
        this.displayRotation = (360 - rotation) % 360;
        logMessage("ui_rotation:" + displayRotation);
        if (connectDialog != null) {
            connectDialog.setOrientation(layoutRotation);
        }

        if (secondDialog != null) {
            secondDialog.setOrientation(layoutRotation);
        }

        if (thirdDialog != null) {
            thirdDialog.setOrientation(layoutRotation);
        }

        if (networkDialog != null) {
            networkDialog.setOrientation(layoutRotation);
        }

        if (storageDialog != null) {
            storageDialog.setOrientation(layoutRotation);
        }

        connectionManager.getDockConnection().setModel(displayRotation);
        applyOrientation();

    }

    @Override
    public void onReset() {
    }

    /**
     * 設定並更新檢視狀態
     */
    public void setViewState(int viewState) {
        // The only writer of viewState; every call re-renders the whole screen.
        this.viewState = viewState;
        updateViewState();
    }

    /**
     * 註冊回調
     */
    private void registerCallbacks() {
        // Called from initConnections right after the manager is built. onResume calls
        // bindDockCallbacks again after onPause has cleared the listeners.
        bindDockCallbacks();

    }

    /**
     * 綁定藍牙裝置指令與狀態回調
     */
    private void bindDockCallbacks() {
        // Commands are handled only while videoView exists, and acceptPacket returns false for
        // every packet. Dock command 220 opens the update dialog and 230 the restart dialog, both
        // passing false; 240 starts the dock ISP transfer with a progress listener; 260 writes the
        // time since dockStartTime to the device file; 300 only logs. Command 301 refreshes the
        // BLE icon, forces an auto-connect scan, closes the not-connected dialog, and clears the
        // panel's dock address before a panel rescan.
        connectionManager.setDockCommandListener(new DockRemoteManager.CommandListener() {
            @Override
            public boolean acceptPacket(byte[] pkg) {
                return false;
            }

            public void onCommand(int command, final byte[] data) {
                if (videoView != null) {
                    switch (command) {
                        case 220:
                            showIspUpdateDialog(false);
                            break;
                        case 230:
                            showRestartDialog(false);
                            break;
                        case 240:
                            connectionManager.startDockIsp(createProgressListener());
                            break;
                        case 260:
                            DeviceInfo.writeDeviceFile("BLE Command Transmission:" + (System.currentTimeMillis() - dockStartTime) + "ms\n");
                            break;
                        case 300:
                            logMessage("DOCK_START_INIT_DONE");
                            break;
                        case 301:
                            updateBleIcon();
                            scanBle(true);
                            if (connectDialog != null) {
                                connectDialog.dismiss();
                                connectDialog = null;
                            }

                            if (dockController != null) {
                                dockController.setDockAddress((String) null);
                                dockController.notifyDataChanged();
                                scanDevices(true);
                            }
                            break;

                    }
                }

            }
        });
        // Remote commands 60 and 61 set faceTrackingOn and log the change, and 70 to 77 only log
        // arrow clicks and long clicks. Command 90 opens the update dialog passing true. Command
        // 100 forces an auto-connect scan and clears the panel's remote address, and 101 starts
        // the remote ISP transfer.
        this.connectionManager.setRemoteCommandListener(new DockRemoteManager.CommandListener() {
            @Override
            public boolean acceptPacket(byte[] pkg) {
                return false;
            }

            public void onCommand(int command, final byte[] data) {
                if (videoView != null) {
                    switch (command) {
                        case 60:
                            faceTrackingOn = true;
                            GaTracker.getInstance().logRemoteIr(connectionManager.getDockConnection(), true);
                            break;
                        case 61:
                            faceTrackingOn = false;
                            GaTracker.getInstance().logRemoteIr(connectionManager.getDockConnection(), false);
                            break;
                        case 70:
                            GaTracker.getInstance().logRemoteArrowClickUp(connectionManager.getDockConnection());
                            break;
                        case 71:
                            GaTracker.getInstance().logRemoteArrowClickDown(connectionManager.getDockConnection());
                            break;
                        case 72:
                            GaTracker.getInstance().logRemoteArrowClickLeft(connectionManager.getDockConnection());
                            break;
                        case 73:
                            GaTracker.getInstance().logRemoteArrowClickRight(connectionManager.getDockConnection());
                            break;
                        case 74:
                            GaTracker.getInstance().logRemoteArrowLongClickUp(connectionManager.getDockConnection());
                            break;
                        case 75:
                            GaTracker.getInstance().logRemoteArrowLongClickDown(connectionManager.getDockConnection());
                            break;
                        case 76:
                            GaTracker.getInstance().logRemoteArrowLongClickLeft(connectionManager.getDockConnection());
                            break;
                        case 77:
                            GaTracker.getInstance().logRemoteArrowLongClickRight(connectionManager.getDockConnection());
                            break;
                        case 90:
                            showIspUpdateDialog(true);
                            break;
                        case 100:
                            scanBle(true);
                            if (dockController != null) {
                                dockController.setRemoteAddress((String) null);
                                dockController.notifyDataChanged();
                                scanDevices(true);
                            }
                            break;
                        case 101:
                            connectionManager.startRemoteIsp(createProgressListener());
                            break;

                    }
                }

            }
        });
        // The status value is not read; the work is posted to delayHandler. The dock is dropped
        // from the scanner list and the panel. showNotConnectedDialog is called when the dock is
        // down and the panel is closed. The icon is refreshed and an auto-connect scan is forced.
        connectionManager.addDockStatusListener(new BleClient.StatusListener() {
            @Override
            public void onStatus(int status) {
                if (!isFinishing() && delayHandler != null) {
                    delayHandler.post(new Runnable() {
                        public void run() {
                            if (bleScanner != null) {
                                bleScanner.removeDevice(connectionManager.getDockConnection().getAddress());
                            }

                            if (dockController != null) {
                                dockController.setDockAddress((String)null);
                                dockController.notifyDataChanged();
                                scanDevices(true);
                            }

                            if (!isDockConnected() && (dockController == null || !dockController.isShowing())) {
                                showNotConnectedDialog();
                            }

                            updateBleIcon();
                            scanBle(true);
                        }
                    });
                }
            }
        });
        // Same handling for the remote, without the not-connected dialog or the icon refresh.
        connectionManager.setRemoteStatusListener(new BleClient.StatusListener() {
            @Override
            public void onStatus(int status) {
                if (!isFinishing() && delayHandler != null) {
                    delayHandler.post(new Runnable() {
                        public void run() {
                            if (bleScanner != null) {
                                bleScanner.removeDevice(connectionManager.getRemoteConnection().getAddress());
                            }

                            if (dockController != null) {
                                dockController.setRemoteAddress((String)null);
                                dockController.notifyDataChanged();
                                scanDevices(true);
                            }
                            scanBle(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * 註銷已註冊的回呼
     */
    private void unregisterCallbacks() {
        // Passes null for all four listeners bound in bindDockCallbacks. onPause calls this, and
        // onResume binds them again.
        connectionManager.setDockCommandListener((DockRemoteManager.CommandListener) null);
        connectionManager.setRemoteCommandListener((DockRemoteManager.CommandListener) null);
        connectionManager.addDockStatusListener((BleClient.StatusListener) null);
        connectionManager.setRemoteStatusListener((BleClient.StatusListener) null);
    }

    /**
     * 停止BLE掃描
     */
    private void stopLeScan() {
        // Stops the scan with the same callback object it started with, then clears both, so the
        // next scanBle fetches the adapter again and builds a new callback.
        synchronized (lock) {
            if (bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(leScanCallback);
                bluetoothAdapter = null;
                leScanCallback = null;
            }

        }
    }

    /**
     * Each call makes a listener with its own ProgressDialog. onStart closes any previous dialog
     * and opens a horizontal bar (style 1) with the given max. onProgress adds each value to the
     * bar, so values are treated as increments. onComplete and onError close the dialog and open
     * showErrorDialog, whose button ends the screen.
     */
    private IspTransfer.Listener createProgressListener() {
        return new IspTransfer.Listener() {
            private ProgressDialog progressDialog;

            private void dismissProgress() {
                if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            }

            public void onError() {
                this.dismissProgress();
                showErrorDialog(getString(R.string.ispErrorTitle), getString(R.string.ispErrorMsg));
            }

            public void onStart(int max) {
                this.dismissProgress();
                this.progressDialog = new ProgressDialog(RtspActivity.this);
                this.progressDialog.setTitle(getString(R.string.ispDockTitleBarDialog));
                this.progressDialog.setMessage(getString(R.string.ispMsgBarDialog));
                this.progressDialog.setProgressStyle(1);
                this.progressDialog.setProgress(0);
                this.progressDialog.setMax(max);
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
            }

            public void onComplete() {
                this.dismissProgress();
                showErrorDialog(getString(R.string.ispAlertTitle), getString(R.string.ispUpdateSuccess));
            }

            public void onProgress(int progress) {
                if (this.progressDialog != null) {
                    this.progressDialog.incrementProgressBy(progress);
                }

            }
        };
    }


    private boolean isDockConnected() {
        // Returns false when there is no dock connection object.
        return connectionManager.getDockConnection() != null && connectionManager.getDockConnection().connected;
    }

    /**
     * 顯示裝置未連線的對話框
     */
    private void showNotConnectedDialog() {
        // Connect runs connectDevice; both buttons clear connectDialog, so a later status change
        // can build the dialog again.
        if (connectDialog == null) {
            connectDialog = new RotateDialog(this, R.layout.custom_rotate_dialog);
            connectDialog.setOrientation(layoutRotation);
            connectDialog.setContent( getString(R.string.Non_connected),
                    getString(R.string.faceTracking_StartError), getString(R.string.Connect),
                    new Runnable() {
                        public void run() {
                            connectDevice();
                            connectDialog = null;
                        }
                    }, getString(R.string.Cancel), new Runnable() {
                        public void run() {
                            connectDialog = null;
                        }
                    });
        }

    }

    private void initPlayer() {
        // The view gets a 4:3 width for the display height, 1440 px for a 1080 px height. The
        // source is set in onViewCreated and playback starts from onPrepared, so nothing plays
        // before the surface exists.
        videoView = (WlTextureView) findViewById(R.id.wlsurfaceview);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        videoView.getLayoutParams().width = dm.heightPixels * 4 / 3;
        player = new WlMedia();
        player.setPlayModel(WlPlayModel.PLAYMODEL_AUDIO_VIDEO);
        player.setCodecType(WlCodecType.CODEC_MEDIACODEC);
        player.setMute(WlMute.MUTE_CENTER);
        player.setVolume(80);
        player.setPitch(1.0f);
        player.setSpeed(1.0f);
        player.setTimeOut(30);
        player.setShowPcm(true);
        player.setSampleRate(WlSampleRate.SAMPLE_RATE_44100);
        videoView.setWlMedia(player);

        player.setOnPreparedListener(new WlOnPreparedListener() {
            @Override
            public void onPrepared() {
                player.start();
            }
        });

        player.setOnLoadListener(new WlOnLoadListener() {
            @Override
            public void onLoad(boolean load) {
            }
        });

        player.setOnErrorListener(new WlOnErrorListener() {
            @Override
            public void onError(int code, String msg) {
            }
        });

        player.setOnCompleteListener(new WlOnCompleteListener() {
            @Override
            public void onComplete() {
            }
        });

        player.setOnPauseListener(new WlOnPauseListener() {
            @Override
            public void onPause(boolean pause) {

            }
        });

        player.setOnPcmDataListener(new WlOnPcmDataListener() {
            @Override
            public void onPcmInfo(int bit, int channel, int sample) {

            }

            @Override
            public void onPcmData(int bit, int channel, int sample, ByteBuffer bytebuffer) {
            }
        });

        videoView.setOnVideoViewListener(new WlOnVideoViewListener() {
            @Override
            public void onViewCreated(Surface surface) {
                // The plug-in camera's stream address comes from config.ini [Rtsp] streamUrl.
                defaultStreamUrl = ConfigManager.getInstance().getConfig("Rtsp", "streamUrl");
                player.setSource(defaultStreamUrl);
                player.prepared();
            }

            @Override
            public void onViewChanged(int w, int h) {

            }
        });
        // Created here and used by startLive, recordTask and the lifecycle methods. Its callbacks
        // below use whichever liveController is current when they fire.
        streamRecorder = new RecordController(this);
        streamRecorder.setRecordCallback(new LiveRecordListener() {
            private boolean reconnecting = false;

            // Installs the session's failure callback. While a broadcast is active, onFailure
            // shows progress as the message plus a percent (3 of 4 gives 75%). onAbort closes the
            // progress and marks the broadcast connected; onAbortCode stops a requested active
            // broadcast and returns to state 0.
            public void onStart() {
                Logger.debug(getClass(), "live:OnStart");
                liveController.setFailureCallback(new LiveSession.FailureCallback() {
                    public void onFailure(int total, int progress, String message) {
                        if (liveActive) {
                            String content = message + (int) ((double) progress * 100.0D / (double) total) + "%";
                            WFApp.getInstance().showProgress(RtspActivity.this, (String) null, content, displayRotation,  false, true);
                        }
                    }

                    public void onAbort() {
                        WFApp.getInstance().dismissProgress();
                        onLiveConnected();
                    }

                    public void onAbortCode(int code) {
                        WFApp.getInstance().dismissProgress();
                        if (RtspActivity.this.liveRequested && RtspActivity.this.liveActive) {
                            RtspActivity.this.stopLive();
                            setViewState(0);
                        }
                    }
                });
            }

            // The label reads reconnecting if the broadcast had connected and connecting
            // otherwise. The reconnecting flag allows only one status callback to be registered
            // until it reports; a true result ends the broadcast through stopOnError.
            public void onReStarting() {
                Logger.debug(getClass(), "live:OnReStarting");
                stateText.setText(liveConnected ? R.string.gw_live_reconnecting : R.string.gw_live_connecting);
                if (!reconnecting) {
                    reconnecting = true;
                    liveController.setStatusCallback(new LiveSession.StatusCallback() {
                        public void onResult(boolean result) {
                            reconnecting = false;
                            if (result) {
                                stopOnError((String)null);
                            }

                        }

                        public void onStatus(int code) {
                            reconnecting = false;
                        }
                    });
                }

            }

            public void onReStart() {
                Logger.debug(getClass(), "live:OnReStart");
                stateText.setText(liveConnected ? R.string.gw_live_connected : R.string.gw_live_connecting);
            }

            // An outage ends the broadcast through stopOnError; instability only shows a notice
            // for 2 s.
            public void onNetworkOutage(String message) {
                stopOnError(message);
                Logger.debug(getClass(), "live:OnNetworkOutage:" + message);
            }

            public void onNetworkInstability(String message) {
                Logger.debug(getClass(), "live:OnNetworkInstability:" + message);
                String content = getString(R.string.gw_live_networkAbnormal);
                showNotice("", content, -1, 2000);
            }

            // Acts only for a requested, active broadcast: the live screen switches to its end
            // text and the network error dialog is set up.
            void stopOnError(String message) {
                if (RtspActivity.this.liveRequested && RtspActivity.this.liveActive) {
                    WFApp.getInstance().dismissProgress();
                    RtspActivity.this.showLiveEnd();
                    RtspActivity.this.showNetworkError(message);
                }
            }
        });
        // Reaching the duration or size limit forces a stop with code 240 (state 0) unless the
        // screen is in state 4. The size case first shows a 3 s storage notice.
        streamRecorder.setPreviewListener(new CameraView.RecordListener() {
            public void onRecordDurationReached() {
                if (streamRecorder != null && streamRecorder.active && viewState != 4) {
                    stopRecording(240, true);
                }

            }

            public void onRecordFileSizeReached() {
                if (streamRecorder != null && streamRecorder.active && viewState != 4) {
                    showNotice((String)null, getString(R.string.gw_not_enough_storage_space), -1, 3000);
                    stopRecording(240, true);
                }
            }
        });
        // Same rule as the limit listener: a stopped recorder or an encoder error forces a stop
        // with code 240 unless the screen is in state 4.
        streamRecorder.setErrorListener(new CameraView.FFmpegListener() {
            public void onRecordStopped() {
                if (streamRecorder != null && streamRecorder.active && viewState != 4) {
                    showNotice((String)null, getString(R.string.gw_not_enough_storage_space), -1, 3000);
                    stopRecording(240, true);
                }

            }

            public void onRecordError(MediaEncoder.ErrorCode errorCode, String message) {
                if (streamRecorder != null && streamRecorder.active && viewState != 4) {
                    stopRecording(240, true);
                }

            }
        });
    }

    private void initLeftPanel() {
        leftPanel = (ViewGroup) findViewById(R.id.leftLinLay);
        // Width comes from panelWidth, the same value used for the right panel.
        ViewGroup.LayoutParams params = leftPanel.getLayoutParams();
        params.width = panelWidth;

    }

    private void initRightPanel() {
        rightPanel = (ViewGroup) findViewById(R.id.rightLinLay);
        ViewGroup.LayoutParams params = rightPanel.getLayoutParams();
        params.width = panelWidth;
    }

    /**
     * 初始化底部操作按鈕與事件
     */
    private void initBottomButtons() {

        // The settings icon is reused as the Facebook live button and the broadcast icon as the
        // YouTube one. The camera, effect, switch, flash, video and beta buttons are hidden.
        photoThumb = (ImageView) findViewById(R.id.iv_photo_thumb);
        photoGalleryView = findViewById(R.id.viewPhotoGallery);
        bleConnectIcon = (ImageView) findViewById(R.id.iv_connect_ble);

        ImageView settingIcon = (ImageView) findViewById(R.id.iv_setting);
        settingIcon.setImageResource(R.drawable.allproj_fblive_new);
        this.setVisibilityById(R.id.ivBetaOption, View.GONE);

        this.setVisibilityById(R.id.iv_camera, View.GONE);
        this.setVisibilityById(R.id.iv_fun, View.GONE);
        this.setVisibilityById(R.id.iv_switch_camera, View.GONE);

        setVisibilityById(R.id.iv_flashLight, View.GONE);

        setVisibilityById(R.id.iv_video, View.GONE);

        broadcastLiveIcon = (ImageView) findViewById(R.id.ivBroadcastLive);
        broadcastLiveIcon.setImageResource(R.drawable.allproj_selector_live_menu_yt);



        loadThumbnail();
        // Gallery items open the album. Any other tap first clears menu selection and stops
        // TrackerManager, then opens the chosen live platform or the connect flow.
        View.OnClickListener caller = new View.OnClickListener() {
            public void onClick(View v) {
                int viewId = v.getId();
                if (viewId == R.id.iv_photo_thumb || viewId == R.id.viewPhotoGallery) {
                    openPhotoGallery();
                } else {
                    hideMenuIcons();
                    TrackerManager.getInstance().stop();
                    if (viewId == R.id.iv_setting) {
                        // 開啟 Facebook 直播
                        openPlatform("facebook");
                    } else if (viewId == R.id.iv_connect_ble) {
                        // 連接裝置
                        connectDevice();
                    } else if (viewId == R.id.ivBroadcastLive) {
                        openPlatform("youtube");
                    }

                }

            }
        };
        if (bleConnectIcon != null) {
            bleConnectIcon.setOnClickListener(caller);
        }

        if (photoThumb != null) {
            photoThumb.setOnClickListener(caller);
        }


        if (photoGalleryView != null) {
            photoGalleryView.setOnClickListener(caller);
        }

        if (broadcastLiveIcon != null) {
            broadcastLiveIcon.setOnClickListener(caller);
        }

        settingIcon.setOnClickListener(caller);

    }


    private void updateBleIcon() {

        // Both BLE icons reflect only the dock connection. bleIcon is null unless broadcast live
        // is enabled, hence the early returns.
        if ((connectionManager.getDockConnection() != null && connectionManager.getDockConnection().connected)) {
            if (bleConnectIcon != null) {
                bleConnectIcon.setImageResource(R.drawable.allproj_selector_fiebot_menu01);
            }

            if (bleIcon == null) {
                return;
            }

            bleIcon.setImageResource(R.drawable.allproj_selector_fiebot_menu01);

        } else {
            if (bleConnectIcon != null) {
                bleConnectIcon.setImageResource(R.drawable.allproj_selector_fiebot_menu01_off);
            }

            if (bleIcon == null) {
                return;
            }

            bleIcon.setImageResource(R.drawable.allproj_selector_fiebot_menu01_off);
        }
    }

    private void scanBle(boolean force) {
        // Runs only while resumed and not finishing. Inside the lock, a new scan starts only when
        // none is running, the call is forced or no broadcast is active, and something needs
        // connecting: a dock that is not connected, or, for a compatible product, a remote that is
        // not connected. A disabled adapter leaves bluetoothAdapter null, so nothing starts.
        if (!isFinishing() && isResumed()) {  // Only re-enable BLE if we're resumed and not finishing
            synchronized (lock) {
                if (bluetoothAdapter == null && (force || !liveActive)) {  // Scan if forced or not live
                    boolean noConnect = (connectionManager.getDockConnection() != null && !connectionManager.getDockConnection().connected) || (DeviceCapabilities.isCompatibleModel(DeviceSettings.getChoiceProduct(this)) &&
                            connectionManager.getRemoteConnection() != null &&
                            !connectionManager.getRemoteConnection().connected);
                    if (noConnect) {
                        bluetoothAdapter = ((BluetoothManager)getSystemService(BLUETOOTH_SERVICE)).getAdapter();
                    }
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        if (leScanCallback == null) {
                            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                                // Each result is checked against the chosen product. A matching
                                // dock or remote is connected 100 ms later, after rechecking that
                                // the screen is resumed and the target is still unconnected,
                                // throttled by the same stamps as panel taps. When nothing is left
                                // to connect, the scan stops itself.
                                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                                    final boolean isCompatible = DeviceCapabilities.isCompatibleModel(DeviceSettings.getChoiceProduct(RtspActivity.this));
                                    if (connectionManager != null && (!connectionManager.isDockConnected() || isCompatible && !connectionManager.isRemoteConnected())) {
                                        if (DeviceCapabilities.isModelMatchForDevice(RtspActivity.this, DeviceSettings.getChoiceProduct(RtspActivity.this), device)) {
                                            if (connectionManager.getDockConnection() != null && !connectionManager.getDockConnection().connected && !isFinishing() && delayHandler != null && isResumed() && System.currentTimeMillis() - lastBleConnectTime > requestInterval) {
                                                lastBleConnectTime = System.currentTimeMillis();
                                                delayHandler.postDelayed(new Runnable() {
                                                    public void run() {
                                                        if (!isFinishing() && isResumed() && connectionManager != null && connectionManager.getDockConnection() != null && !connectionManager.getDockConnection().connected) {
                                                            UpdateMessage msg = new UpdateMessage();
                                                            msg.setMessage(device.getAddress());
                                                            msg.setDetail(DockRemoteManager.getDeviceName(RtspActivity.this, device));
                                                            msg.setTitle("1");
                                                            msg.setVisible(PrefUtils.isSelectDockAddress(RtspActivity.this, device.getAddress()));
                                                            //Ble連線
                                                            if (connectionManager.initBluetooth()) {
                                                                stopScanning();
                                                                stopLeScan();
                                                                connectionManager.connectDock(msg, new DockRemoteManager.SelectListener() {
                                                                    public void onSelected(boolean isSucceed) {
                                                                    }
                                                                });

                                                                if (dockController != null) {
                                                                    dockController.setDockAddress(msg.getMessage());
                                                                    dockController.notifyDataChanged();
                                                                }
                                                            }
                                                        }

                                                    }
                                                }, 100);
                                            }
                                        }
                                        else if (DeviceCapabilities.isRemoteMatchForDevice(RtspActivity.this, DeviceSettings.getChoiceProduct(RtspActivity.this), device) && isCompatible && connectionManager.getRemoteConnection() != null && !connectionManager.getRemoteConnection().connected && System.currentTimeMillis() - lastBleConnectTime2 > requestInterval) {
                                            lastBleConnectTime2 = System.currentTimeMillis();
                                            if (!isFinishing() && delayHandler != null && isResumed()) {
                                                delayHandler.postDelayed(new Runnable() {
                                                    public void run() {
                                                        if (!isFinishing() && isResumed() && connectionManager != null && connectionManager.getRemoteConnection() != null && !connectionManager.getRemoteConnection().connected) {
                                                            UpdateMessage msg = new UpdateMessage();
                                                            msg.setMessage(device.getAddress());
                                                            msg.setDetail(DockRemoteManager.getDeviceName(RtspActivity.this, device));
                                                            msg.setTitle("2");
                                                            msg.setVisible(PrefUtils.isSelectRemoteAddress(RtspActivity.this, device.getAddress()));
                                                            if (connectionManager.initBluetooth()) {
                                                                stopScanning();
                                                                stopLeScan();
                                                                connectionManager.connectRemote(msg, new DockRemoteManager.SelectListener() {
                                                                    public void onSelected(boolean isSucceed) {
                                                                    }
                                                                });
                                                                if (dockController != null) {
                                                                    dockController.setRemoteAddress(msg.getMessage());
                                                                    dockController.notifyDataChanged();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }, 100);
                                            }
                                        }

                                    } else {
                                        stopLeScan();
                                    }

                                }
                            };
                        }
                        bluetoothAdapter.startLeScan(leScanCallback);
                    } else {
                        bluetoothAdapter = null;
                    }
                }

                // Also runs when a scan was already going, so each call gives the scan a fresh 3.5
                // s window.
                if (bluetoothAdapter != null) {
                    delayHandler.removeCallbacks(bleStopTask);
                    delayHandler.postDelayed(bleStopTask, 3500); // 3.5s 仍在掃描就關閉
                }
            }
        }
    }


    /**
     * Integer BT.601 conversion from ARGB into NV21, ignoring alpha: a full Y plane, then V and U
     * bytes interleaved for each 2x2 block, taken from the pixel at an even row and even index.
     * White (255, 255, 255) gives Y 235 and U, V 128. The index test matches even columns only
     * while width is even, as it is for the 800 px frames recordTask passes.
     */
    private void convertToYuv(byte[] yuv, int[] argb, int width, int height) {
        int frameSize = width * height;

        int yIndex = 0;
        int uvIndex = frameSize;

        int r, g, b, y, u, v;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {

                r = (argb[index] & 0xff0000) >> 16;
                g = (argb[index] & 0xff00) >> 8;
                b = (argb[index] & 0xff) >> 0;

                // well known RGB to YUV algorithm
                y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;

                // NV21 has a plane of Y and interleaved planes of VU each sampled by a factor of 2
                // meaning for every 4 Y pixels there are 1 V and 1 U. Note the sampling is every other
                // pixel AND every other scanline.
                yuv[yIndex++] = (byte) ((y < 0) ? 0 : ((y > 255) ? 255 : y));
                if (j % 2 == 0 && index % 2 == 0) {
                    yuv[uvIndex++] = (byte) ((v < 0) ? 0 : ((v > 255) ? 255 : v));
                    yuv[uvIndex++] = (byte) ((u < 0) ? 0 : ((u > 255) ? 255 : u));
                }

                index++;
            }
        }
    }

    /**
     * 取得 Analytics 追蹤標籤
     */
    private String getAnalyticsTag() {
        // Screen name that onResume sends to Analytics.trackScreen.
        return getString(R.string.ga_fiebot);
    }

    /**
     * 處理隱私群組選擇
     *
     */
    private void onPrivacyGroupSelected(int viewId) {
        // Maps the tapped group to a privacy code: 1 private, 0 public, 2 friends. A new code is
        // sent to the session while a progress indicator shows. On success the code is stored and
        // the view and picker are updated; on error only the progress closes and the picker stays
        // open. Choosing the current code just closes the picker.
        int privateType = -1;
        if (viewId == R.id.privateGroup) {
            privateType = 1;
        } else if (viewId == R.id.publicGroup) {
            privateType = 0;
        } else if (viewId == R.id.friendGroup) {
            privateType = 2;
        }

        if (privateType != -1 && privateType != liveController.getPrivacyCode() && liveController != null) {
            final int selectedGroup = privateType;
            WFApp.getInstance().showProgress(this, (String)null, (String)null, false, true);
            liveController.connect(privateType, new LiveSession.ConnectCallback() {
                public void onConnected() {
                    WFApp.getInstance().dismissProgress();
                    liveController.setState(selectedGroup);
                    updatePrivacyView();
                    privacyContainer.setVisibility(View.GONE);
                }

                public void onConnectError(int code) {
                    WFApp.getInstance().dismissProgress();
                }
            });
        } else {
            privacyContainer.setVisibility(View.GONE);
        }

    }

    private void initViews() {
        // Order matters: the player and streamRecorder come first, the panels need panelWidth, and
        // outerLayout must exist before the end dialog and broadcast area. The connection manager
        // is built last of the common parts. The broadcast views and the comment handler are added
        // only when broadcast live is enabled.
        initPlayer();
        initLeftPanel();
        initRightPanel();
        initBottomButtons();
        this.bindRotateLayout();
        initLiveEndDialog();
        bindVideoViews();
        bindConnectLayout();
        initConnections();

        if (AppConfig.getInstance().isEnableBroadcastLive()) {
            initBroadcastArea();
            initHandlerAndEmoji();
        }
    }

    /**
     * 初始化遠端管理與連線回呼
     */
    private void initConnections() {
        // If the dock is already connected, sendOp6 goes out at once and dockStartTime is stamped
        // for command 260's timing. A connected remote gets sendOp54Alt.
        connectionManager = new DockRemoteManager(this);
        registerCallbacks();
        if (connectionManager.getDockConnection().connected) {
            connectionManager.getDockConnection().sendOp6();
            dockStartTime = System.currentTimeMillis();
        }

        if (connectionManager.getRemoteConnection().connected) {
            connectionManager.getRemoteConnection().sendOp54Alt();
        }

    }
}
