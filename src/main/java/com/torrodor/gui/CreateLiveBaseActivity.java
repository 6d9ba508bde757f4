/*
 * Base for live-stream setup screens. It reads LiveCameraParams from the launching intent, locks
 * the window to portrait, and keeps a camera preview and a rotatable UI in step with how the
 * device is physically held. An OrientationEventListener snaps readings to multiples of 90. From
 * these, updateRotation derives uiRotation for the rotating layout and dialog and cameraRotation
 * for toasts, then schedules a mirror refresh that flips the preview view by scaling. While the
 * screen is resumed and the dock is not connected, a BLE scan runs and connects to the first
 * device matching the chosen product; subclasses supply initLiveAction and canSwitchCamera, which
 * run on every resume.
 */
package com.torrodor.gui;

import android.bluetooth.BluetoothDevice;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.torrodor.camera.CameraParams;
import com.torrodor.config.BleScanner;
import com.torrodor.device3.DeviceCapabilities;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.dialog.RotateDialog;
import com.torrodor.dialog.DialogHelper2;
import com.torrodor.dock.BleClient;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.lib.PrefUtils;
import com.torrodor.live.LiveCameraParams;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;

import java.util.Map;

public abstract class CreateLiveBaseActivity extends MemberLoginBaseActivity {

    /**
     * Last snapped device orientation in degrees: 0 at start and afterwards always 0, 90, 180 or
     * 270.
     */
    protected int deviceOrientation = 0;
    protected int cameraRotation = 0;
    protected int uiRotation = 0;
    protected CameraView cameraView;
    protected CameraParams cameraParams;
    protected LiveCameraParams liveParams;
    protected Handler handler;
    private OrientationEventListener orientationListener;
    protected RotateDialog dialog;
    private RotateLayout rotateLayout;
    protected RelativeLayout rootLayout;
    private DockRemoteManager dockManager;
    private BleScanner deviceScanner;
    /**
     * True only between onResume and onPause; the scan, the dock callback and the mirror choice
     * all read it.
     */
    private boolean resumed = false;

    protected abstract void initLiveAction();

    @Override
    protected int getLayoutResId() {
        return R.layout.gw_create_live;
    }

    @Override
    protected String getPageName() {
        return null;
    }

    @Override
    protected void onBeforeCreate(Bundle bundle) {
        super.onBeforeCreate(bundle);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * The toast dialog is oriented with cameraRotation and dismissed through the handler after
     * time milliseconds, if it is still showing then.
     */
    protected void showToast(String str, String msg, int picid, int time) {
        DialogHelper2.init(this);
        DialogHelper2.show(this, str, msg, picid);
        DialogHelper2.setOrientation(cameraRotation);
        handler.postDelayed(new Runnable() {
            public void run() {
                if (DialogHelper2.hasDialog()) {
                    if (DialogHelper2.getDialog().isShowing()) {
                        DialogHelper2.getDialog().dismiss();
                    }
                }
            }
        }, time);
    }

    protected void showDialog(String str, String msg, String button1, Runnable trigger1, String button2, Runnable trigger2) {
        // One RotateDialog is reused across calls and reset before new content is set.
        if (dialog == null) {
            dialog = new RotateDialog(this, R.layout.custom_rotate_dialog);
        } else {
            dialog.reset();
        }
        dialog.setOrientation(uiRotation);
        dialog.setContent(str, msg, button1, trigger1, button2, trigger2);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // The intent must carry LiveCameraParams under its canonical class name, the key
        // buildArguments uses, or the next line fails.
        liveParams = getIntent().getParcelableExtra(LiveCameraParams.class.getCanonicalName());
        cameraParams = liveParams.getCameraParams();

        // Created here, on the UI thread, so it is bound to the main looper. It must exist before
        // initDockManager, because the dock listener posts to it.
        handler = new Handler();

        initDockManager();

        // Finds the camera view, then the rotate and root layouts; rootLayout must exist before a
        // subclass's initLiveAction adds views to it.
        disablePermanentMenuKey();

        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int i) {
                if (i == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }
                // only react once the device has turned more than 60 degrees, then snap to a multiple of 90
                int diff = Math.abs(i - deviceOrientation);
                // Takes the shorter way round the circle, so a reading of 350 against 0 counts as
                // 10.
                diff = diff > 180 ? 360 - diff : diff;
                if (diff > 60) {
                    // Example: from 0, a reading of 70 differs by 70 and gives (70+45)/90*90=90.
                    // From 180, a reading of 320 differs by 140 and gives 365/90*90=360, which the
                    // modulo turns into 0.
                    int rotation = (i + 45) / 90 * 90;
                    rotation = rotation % 360;
                    if (rotation != deviceOrientation) {
                        deviceOrientation = rotation;
                        updateRotation();
                    }
                }
            }
        };
    }

    /**
     * Adds the display rotation to the device orientation. Example: device at 90 and display at 0
     * give uiRotation 90 and cameraRotation 270.
     */
    private void updateRotation() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // Screens that return false keep both rotations at their last values, but the mirror
        // refresh below is still scheduled.
        if (canSwitchCamera()) {
            uiRotation = (deviceOrientation + degrees) % 360;
            cameraRotation = (360 - uiRotation) % 360;
            applyRotation();
        }

        scheduleRefresh();
    }

    private void applyRotation() {
        if (rotateLayout != null) {
            rotateLayout.setOrientation(uiRotation);
        }
        if (dialog != null) {
            dialog.setOrientation(uiRotation);
        }
        if (DialogHelper2.hasDialog()) {
            DialogHelper2.setOrientation(cameraRotation);
        }
    }

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshMirrorView();
        }
    };

    /**
     * Removing the pending task first collapses a burst of rotation changes into a single refresh
     * 50 ms after the last one. Before onInitViews the handler is null and nothing is scheduled.
     */
    private void scheduleRefresh() {
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 50);
        }
    }

    private boolean isMirrored() {
        // While resumed the mirror flag comes from isAutoFocus, otherwise from isStabilization.
        return resumed ? liveParams.isAutoFocus() : liveParams.isStabilization();
    }

    private void refreshMirrorView() {
        // True when deviceOrientation is 0 or 180.
        boolean isLandscape = deviceOrientation % 180 == 0;
        boolean isMirrored = isMirrored();
        Log.e("refreshMirrorView", "r:" + deviceOrientation + " x:" + isLandscape + " m:" + isMirrored);
        applyMirror(cameraView, isLandscape, isMirrored);
    }

    private void applyMirror(View view, boolean isLandscape, boolean isMirrored) {
        if (view == null) {
            return;
        }
        // Both scales are reset to 1 first so a flip from an earlier orientation does not linger.
        // Then only X is flipped at 0 or 180 and only Y at 90 or 270; for example, mirrored at 90
        // gives scaleY -1.
        float r = 1;
        view.setScaleX(r);
        view.setScaleY(r);
        if (isLandscape) {
            view.setScaleX(isMirrored ? -r : r);
        } else {
            view.setScaleY(isMirrored ? -r : r);
        }
    }

    private void initDockManager() {
        dockManager = new DockRemoteManager(this);
        dockManager.addDockStatusListener(new BleClient.StatusListener() {
            @Override
            public void onStatus(final int status) {
                // The status reaction runs on the handler's thread, and a lost connection restarts
                // scanning only while resumed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!dockManager.getDockConnection().connected && resumed) {
                            startDeviceScan();
                        }
                    }
                });
            }
        });
    }

    private void startDeviceScan() {
        if (isFinishing() || !resumed) {
            return;
        }
        // Any running scanner is stopped first so only one scan is active.
        if (deviceScanner != null) {
            deviceScanner.stop();
        }
        deviceScanner = new BleScanner(this, DeviceSettings.getChoiceProduct(this));
        deviceScanner.setListener(new BleScanner.ScanListener() {
            // Time of the last connect attempt by this listener; 0 lets the first match connect at
            // once.
            private long last = 0;

            @Override
            public void onReady() {
            }

            @Override
            public void onDevicesUpdated(Map<String, BluetoothDevice> map1, Map<String, BluetoothDevice> map2) {
                // While disconnected, tries map1 entries in order and stops at the first connect;
                // the second map is not used. Once connected, the next update stops the scanner.
                if (dockManager.getDockConnection() != null && !dockManager.getDockConnection().connected) {
                    if (isFinishing() || !resumed) {
                        return;
                    }
                    for (Map.Entry<String, BluetoothDevice> entry : map1.entrySet()) {
                        if (isFinishing() || !resumed) {
                            return;
                        }
                        if (tryConnectDevice(last, entry.getValue())) {
                            last = System.currentTimeMillis();
                            break;
                        }
                    }

                    return;
                }
                if (deviceScanner != null) {
                    deviceScanner.stop();
                }
            }

            @Override
            public void onStatusChanged(boolean isPrepared, boolean isForeground, boolean isScanning) {

            }
        });
        deviceScanner.start();
    }

    /**
     * Connects only to a device whose model matches the chosen product, and only if more than 1000
     * ms have passed since the last attempt. It then records the connection name and stores the
     * address in preferences and in the name-for-address mapping; returning true ends the caller's
     * loop.
     */
    private boolean tryConnectDevice(long intervalTime, BluetoothDevice bluetoothDevice) {
        if (DeviceCapabilities.isModelMatchForDevice(
                this, DeviceSettings.getChoiceProduct(this), bluetoothDevice)) {

            if (System.currentTimeMillis() - intervalTime > 1000) {
                dockManager.getDockConnection().connect(bluetoothDevice, "1");
                dockManager.getDockConnection().setName(DockRemoteManager.getDeviceName(this, bluetoothDevice));
                PrefUtils.putPreference(this, "TorroDor", "Select_Dock_Address", bluetoothDevice.getAddress(), false);
                DockRemoteManager.saveNameForAddress(this, dockManager.getDockConnection().getName(), bluetoothDevice.getAddress());
                return true;
            }
        }

        return false;
    }

    /**
     * Packs the parameters under the same key onInitViews reads them from.
     */
    public static Bundle buildArguments(LiveCameraParams liveCameraParams) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(LiveCameraParams.class.getCanonicalName(), liveCameraParams);
        return bundle;
    }

    protected abstract boolean canSwitchCamera();

    private void releaseItems() {
        rotateLayout = findViewById(R.id.rotateLayoutOuter);
        rootLayout = rotateLayout.findViewById(R.id.rlOuter);
    }

    private void releaseItemsAsync() {
        cameraView = findViewById(R.id.cameraSurfaceView);
        // Without camera parameters the preview is stopped, the view is removed from its parent
        // and cameraView becomes null, which the null checks elsewhere handle. Otherwise the front
        // flag is taken from isVideoMode.
        if (cameraParams != null) {
            cameraView.setIsFront(cameraParams.isVideoMode());
        } else {
            cameraView.stopCamera();
            ((ViewGroup) cameraView.getParent()).removeView(cameraView);
            cameraView = null;
        }
    }

    /**
     * Stops the camera before finishing, with no transition animation; back press and the subclass
     * close button both use it.
     */
    protected void registerActionReceiver() {
        if (cameraView != null) {
            cameraView.stopCamera();
        }
        finish();
        overridePendingTransition(0, 0);
    }

    protected void disablePermanentMenuKey() {
        releaseItemsAsync();
        releaseItems();
    }

    @Override
    public void onBackPressed() {
        registerActionReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing resumed makes pending scan and dock callbacks return without connecting; the
        // scanner is then stopped and dropped.
        resumed = false;
        orientationListener.disable();
        DialogHelper2.dismiss();

        if (deviceScanner != null) {
            deviceScanner.stop();
            deviceScanner = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Must be set before startDeviceScan, which returns while resumed is false.
        resumed = true;
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }

        if (!dockManager.getDockConnection().connected) {
            startDeviceScan();
        }

        // Order: rotation and the live action first, then an immediate mirror refresh with the new
        // resumed state. The preview comes last and starts only if its texture and permission are
        // ready.
        updateRotation();

        initLiveAction();

        refreshMirrorView();

        if (cameraView != null) {
            cameraView.startPreviewIfReady();
        }
    }
}
