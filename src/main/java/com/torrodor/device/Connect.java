/*
 * An Android screen that finds a dock over BLE and, when the app config enables it, a remote as
 * well, connects to them, and then hands off to a device control activity. A BleScanner reports
 * the devices it finds, and its listener picks a saved or first device. Runnables posted on one
 * shared Handler then connect that device, arm a dock timeout and drive the animations. The
 * BleClient data and status listeners react to six-byte acknowledgement packets by opening a
 * PluginHost session, whose completion calls tryEnterDevice, which can also wait out a five-second
 * ad countdown before starting the next activity. viewState (waiting or connecting) and the
 * connection flags decide what updateViews shows; the BLE listeners are registered only once
 * location permission and location services are confirmed, while stop and new-intent events cancel
 * every pending callback.
 */
package com.torrodor.device;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrodor.application.BluetoothManager2;
import com.torrodor.dock.BleClient;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.dock.IspCommands;
import com.torrodor.config.AppConfig;
import com.torrodor.config.BleScanner;
import com.torrodor.device3.DeviceCapabilities;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.lib.BaseDeviceActivity;
import com.torrodor.lib.PrefUtils;
import com.torrodor.plugin.PluginHost;
import com.torrodor.ui.R;
import com.galnovio.common.permission.PermissionUtil;
import com.galnovio.wonderfie.activity.Analytics;
import com.galnovio.wonderfie.activity.VersionChecker;
import com.galnovio.wonderfie.util.ConfigManager;

import java.util.Arrays;
import java.util.Map;

/**
 * Overrides setupContent to build its UI; after that its state is driven by the shared handler,
 * the scanner listener and the BLE client listeners below.
 */
public class Connect extends BaseDeviceActivity{

    private TextView dockNameText;
    private TextView dockStatusText;
    private View viewConnect;
    private View viewDisconnect;
    private View viewConnectLater;
    private View viewDockStat;

    /**
     * Holds the "From" intent extra; when it is non-null the scan-list link can appear for
     * multiple devices, and back press leaves the connections open.
     */
    private String fromTask = null;
    /**
     * Product type from DeviceSettings.getChoiceProduct, read once in setupContent before the
     * views and the scanner are built, since both branch on it.
     */
    private String deviceType = null;

    /**
     * Candidates picked from scan results; the status listeners clear them when a connection is
     * not up, so the next scan update chooses again.
     */
    private BluetoothDevice dockDevice;
    private BluetoothDevice remoteDevice;
    private BleClient dockConnection;
    private BleClient remoteConnection;
    private PluginHost connectListener;
    /**
     * Single handler for every delayed task; releaseViews sets it to null, which is why the dock
     * status listener checks it before use.
     */
    private Handler handler = new Handler();
    private SharedPreferences prefs;
    private BleScanner scanner;
    /**
     * Set to 1 by the connect button, by refreshState when it starts a scan, and by onResume when
     * either link is up; only the disconnect button sets it back to 0, and only in layouts that
     * have a connect button.
     */
    private int viewState = 0; // 0: waiting, 1: connecting

    /**
     * Posted 100 ms after a dock is chosen; it connects only if the client exists, is not yet
     * connected, and the device still matches the model for deviceType. On connect it tags the
     * link "1", stores the name and address, and arms dockKeepAliveTask 6000 ms out, which the
     * acknowledgement packet or any dock status change cancels.
     */
    private Runnable dockConnectTask = new Runnable() {
        @Override
        public void run() {
            if (dockConnection != null && !dockConnection.connected && dockDevice != null) {
                BluetoothDevice tempDevice = dockDevice;
                if (DeviceCapabilities.isModelMatchForDevice(Connect.this, deviceType, tempDevice)) {
                    dockConnection.connect(tempDevice, "1");
                    dockConnection.setName(DockRemoteManager.getDeviceName(Connect.this, tempDevice));
                    animateDockImage();
                    PrefUtils.putPreference(Connect.this, "TorroDor", "Select_Dock_Address", tempDevice.getAddress(), false);
                    DockRemoteManager.saveNameForAddress(Connect.this, dockConnection.getName(), tempDevice.getAddress());
                    handler.removeCallbacks(dockKeepAliveTask);
                    handler.removeCallbacks(refreshTask);
                    handler.postDelayed(dockKeepAliveTask, 6000);
                }
            }
        }
    };
    /**
     * Runs 6000 ms after a dock connect attempt unless it is cancelled; it disconnects and closes
     * the dock client, then re-posts itself every 3000 ms until a status callback or the
     * acknowledgement handler removes it, or the activity is finishing.
     */
    private Runnable dockKeepAliveTask = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing() && dockConnection != null) {
                dockConnection.disconnect();
                dockConnection.close();
                handler.removeCallbacks(refreshTask);
                handler.postDelayed(dockKeepAliveTask, 3000);
            }
        }
    };
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshState(false);
        }
    };
    /**
     * Remote counterpart of dockConnectTask: it tags the link "2" and saves the remote's address
     * and name, but arms no timeout.
     */
    private Runnable remoteConnectTask = new Runnable() {
        @Override
        public void run() {
            if (remoteConnection != null && !remoteConnection.connected && remoteDevice != null) {
                BluetoothDevice tempDevice = remoteDevice;
                if (DeviceCapabilities.isRemoteMatchForDevice(Connect.this, deviceType, tempDevice)) {
                    remoteConnection.connect(tempDevice, "2");
                    remoteConnection.setName(DockRemoteManager.getDeviceName(Connect.this, tempDevice));
                    logMessage("connnect remote :" + tempDevice.getAddress());
                    animateRemoteImage();
                    PrefUtils.putPreference(Connect.this, "TorroDor", "Select_Remote_Address", tempDevice.getAddress(), false);
                    DockRemoteManager.saveNameForAddress(Connect.this, remoteConnection.getName(), tempDevice.getAddress());
                }
            }
        }
    };

    /**
     * Guards startSession so that the plugin session is opened only once, even when both the dock
     * and the remote acknowledgement call it.
     */
    private boolean sessionStarted = false;

    /**
     * When the plugin session ends, the flag is cleared so a later acknowledgement can reopen it,
     * the UI is redrawn, and entry to the device screen is tried.
     */
    private PluginHost.PluginDoneCallback sessionListener = new PluginHost.PluginDoneCallback() {
        @Override
        public void onDone() {
            sessionStarted = false;
            updateViews();
            tryEnterDevice();
        }
    };

    //------------------- generalize start logic -------------------

    private void startSession() {
        // The dock must be connected even when the remote's acknowledgement is what calls this;
        // scanning stops once the session opens.
        if (dockConnection.connected && !sessionStarted) {
            sessionStarted = true;
            scanner.stop();
            connectListener.open(dockConnection, sessionListener);
        }
    }

    private boolean isConnectionReady() {
        // With remote pairing enabled, readiness is decided by DeviceCapabilities.isPairCompatible
        // over both clients; otherwise a connected dock is enough.
        if (AppConfig.getInstance().isConnectRemote()) {
            return DeviceCapabilities.isPairCompatible(deviceType, dockConnection, remoteConnection);
        }
        return dockConnection != null && dockConnection.connected;
    }

    private void tryEnterDevice() {
        // While the ad wait is still running this does nothing; adCountdownTask keeps polling each
        // second and enters once both the wait and the readiness check pass.
        if (canEnterNow()) {
            if (isConnectionReady()) {
                // Entry is delayed 100 ms here, and enterDeviceActivity adds its own 50 ms before
                // it starts the next screen.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        enterDeviceActivity();
                    }
                }, 100);
            } else {
                scanner.start(); // 继续扫描等待
            }
        }
    }

    // -------------------- 权限 -------------------------

    private boolean locationRequested = false;

    /**
     * Request code 1000 matches requestLocationPermission. A grant takes the same path as a
     * permission that is already held, while denial and never-ask-again both show the settings
     * dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1000) {
            PermissionUtil.handlePermissionResult(this, Manifest.permission.ACCESS_FINE_LOCATION,
                    grantResults, new PermissionUtil.PermissionResultCallback() {
                        @Override
                        public void onGranted() {
                            // Kept true so that the onResume following the system dialog does not
                            // ask again.
                            locationRequested = true;
                            onLocationPermitted();
                        }

                        @Override
                        public void onDenied(String... deniedPermissions) {
                            showLocationPermissionDenied();
                        }

                        @Override
                        public void onNeverAskAgain(String... deniedPermissions) {
                            showLocationPermissionDenied();
                        }
                    });
        }
    }

    /**
     * The flag is set before asking, so the onResume that follows the permission dialog skips a
     * second request. If the permission is already held, the flag is reset to false, so every
     * later onResume runs this check and onLocationPermitted again.
     */
    private void requestLocationPermission() {
        locationRequested = true;
        PermissionUtil.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, 1000,
                new PermissionUtil.PermissionCallback() {
                    @Override
                    public void onHasPermission() {
                        locationRequested = false;
                        onLocationPermitted();
                    }
                });
    }

    /**
     * Not cancelable: the user either goes on toward settings or presses cancel, which finishes
     * the activity.
     */
    private void showLocationPermissionDenied() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.wf_perm_location_title);
        builder.setMessage(R.string.wf_perm_location_message);
        builder.setPositiveButton(R.string.wf_setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!PermissionUtil.hasPermission(Connect.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Still not granted, send the user to the settings
                    locationRequested = false;
                    // Clearing the flag lets onResume ask again after the user returns from the
                    // app settings.
                    PermissionUtil.openAppSettings(Connect.this);
                } else {
                    // Permission is granted
                    requestLocationPermission();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.wf_basic_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Connection listeners are registered only here, so no BLE data or status is handled until
     * both the permission and location services are confirmed. refreshState(false) then starts a
     * scan only in connecting state or when there is no connect button.
     */
    private void onLocationPermitted() {
        if (!isLocationEnabled(this)) {
            showLocationServicesDialog();
        } else {
            registerConnectionListeners();
            refreshState(false);
        }
    }

    /**
     * Runs from onDestroy: it drops the view, handler and plugin references and swaps the content
     * for an empty view, so callbacks that arrive afterwards must check for a null handler, as the
     * dock status listener does.
     */
    private void releaseViews() {
        dockImage = null;
        remoteImage = null;
        enterText = null;
        moreText = null;
        listText = null;
        handler = null;
        connectListener = null;
        setContentView(new View(this));
        System.gc();
        System.runFinalization();
    }

    private void cancelPendingCallbacks() {
        // Passing null removes every pending Runnable and message on the handler, including the
        // connect tasks, the dock timeout and the ad countdown.
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * Fades the view from transparent to opaque over 2000 ms after a 100 ms offset and repeats
     * without end. The view is disabled meanwhile, so taps are ignored until stopBlink enables it
     * again.
     */
    private void startBlink(View view) {
        if (view != null) {
            AnimationSet set = new AnimationSet(true);
            Animation animation = new AlphaAnimation(0, 1);
            animation.setDuration(2000);
            animation.setStartOffset(100);
            animation.setRepeatCount(Animation.INFINITE);
            set.addAnimation(animation);
            set.setFillBefore(false);
            set.setFillAfter(true);
            view.startAnimation(set);
            view.setEnabled(false);
        }
    }
    // The method that starts the connects
    private void refreshState(boolean isFromButton) {
        // Scanning restarts with a cleared device list when the user pressed connect, when the
        // layout has no connect button, or when the screen is already connecting; in waiting state
        // with a connect button only the views are redrawn. Example: with viewState 0 and a
        // connect button present, refreshState(false) starts no scan.
        if (isFromButton || viewConnect == null || viewState == 1) {
            viewState = 1;
            scanner.clearDevices();
            scanner.start();
        }
        updateViews();
    }

    /**
     * True when either the GPS or the network provider is enabled; with both off,
     * onLocationPermitted shows the location services dialog instead of registering listeners.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps_enabled || network_enabled;
    }

    // the method that stops the animation of the images
    private void stopBlink(View view) {
        if (view == null)
            return;
        view.clearAnimation();
        view.setEnabled(true);
    }
    // Initialize the scanner and register the listener
    private void initScanner() {
        // The previous scanner is stopped before it is replaced, so the old one does not keep
        // scanning.
        if (scanner != null) {
            scanner.stop();
        }
        scanner = new BleScanner(this, deviceType);
        scanner.setListener(new BleScanner.ScanListener() {
            @Override
            public void onStatusChanged(boolean bleSupported, boolean hasAdapter, boolean isEnabled) {
                // Missing BLE only shows a toast and stays on the screen, while a missing adapter
                // finishes the activity; a disabled adapter brings up the dialog that offers to
                // turn Bluetooth on.
                if (!bleSupported) {
                    Toast.makeText(Connect.this, "Device doesn't have BLE support!", Toast.LENGTH_LONG).show();
                } else if (!hasAdapter) {
                    Toast.makeText(Connect.this, "Device doesn't have Bluetooth support!", Toast.LENGTH_SHORT).show();
                    finish();
                } else if (!isEnabled) {
                    showEnableBluetoothDialog();
                }
            }

            @Override
            public void onDevicesUpdated(Map<String, BluetoothDevice> dockDevices, Map<String, BluetoothDevice> remoteDevices) {
                if (moreText != null) {
                    // The scan-list link appears only for a screen launched with the From extra
                    // and when more than one dock or more than one remote is in range.
                    moreText.setVisibility((fromTask != null && (dockDevices.size() > 1 || remoteDevices.size() > 1)) ? View.VISIBLE : View.GONE);
                }

                // A dock is considered only while its client exists and is not connected. The
                // saved dock address wins if it is among the results; otherwise the first non-null
                // device in map iteration order is taken.
                if (dockDevices.size() > 0 && dockConnection != null && !dockConnection.connected) {
                    if (dockDevice == null) {
                        String prefAddr = PrefUtils.getSelectDockAddress(Connect.this);
                        if (!TextUtils.isEmpty(prefAddr) && dockDevices.containsKey(prefAddr)) {
                            dockDevice = dockDevices.get(prefAddr);
                        } else {
                            for (Map.Entry<String, BluetoothDevice> entry : dockDevices.entrySet()) {
                                dockDevice = entry.getValue();
                                if (dockDevice != null) break;
                            }
                        }
                    }
                    // Returning here means one update connects at most one device, dock first; the
                    // remote branch runs on a later update once the dock branch is skipped because
                    // the dock is connected.
                    if (dockDevice != null) {
                        stopBlink(dockImage);
                        scanner.stop();
                        scheduleDockConnect();
                        return;
                    }
                }

                // Remotes are looked for only when AppConfig enables remote connection. The
                // preferred address is read from the TorroDor preferences under the same key name
                // that remoteConnectTask passes to PrefUtils.
                if (AppConfig.getInstance().isConnectRemote() && remoteDevices.size() > 0 && remoteConnection != null && !remoteConnection.connected) {
                    if (remoteDevice == null) {
                        String prefAddr = prefs.getString("Select_Remote_Address", null);
                        if (!TextUtils.isEmpty(prefAddr) && remoteDevices.containsKey(prefAddr)) {
                            remoteDevice = remoteDevices.get(prefAddr);
                        } else {
                            for (Map.Entry<String, BluetoothDevice> entry : remoteDevices.entrySet()) {
                                remoteDevice = entry.getValue();
                                if (remoteDevice != null) break;
                            }
                        }
                    }
                    if (remoteDevice != null) {
                        stopBlink(remoteImage);
                        scanner.stop();
                        scheduleRemoteConnect();
                    }
                }
            }

            @Override
            public void onReady() {
                updateViews();
            }
        });
    }

    // The initial settings of application
    private ImageView dockImage;
    private ImageView remoteImage;
    private TextView enterText;
    private TextView moreText;
    private TextView listText;

    /**
     * bindViews looks up every view by id, so this must run after setContentView has loaded the
     * layout.
     */
    private void initViews() {
        bindViews();
        bindAdView();
    }

    /**
     * Draws three dock states: the connected image, the waiting image with the connect button
     * shown (viewState 0), or the plain image blinking with the button hidden (viewState 1). In
     * each set the selfie-stick, fiebot and D1 checks come before the generic gimbal check, so a
     * type that passes several checks takes the first match.
     */
    private void updateViews() {
        // Update Dock status
        if (dockConnection != null && dockConnection.connected) {
            if (dockImage != null) {
                if(DeviceSettings.isSelfieStickDevice(deviceType)) {
                    dockImage.setImageResource(R.drawable.allproj_magicwand_device_connect);
                }else if(DeviceSettings.isFiebotDevice(deviceType)){
                    dockImage.setImageResource(R.drawable.allproj_device_dock_connect);
                }else if(DeviceSettings.isGimbalD1Device(deviceType)){
                    dockImage.setImageResource(R.drawable.allproj_device_gimbal_biaxial_connect);
                } else if (DeviceSettings.isGimbalDevice(deviceType)) {
                    dockImage.setImageResource(R.drawable.allproj_device_gimbal_connect);
                } else {
                    dockImage.setImageResource(R.drawable.allproj_device_genie_connect);
                }
            }
            stopBlink(dockImage);
            if (viewConnect != null) viewConnect.setVisibility(View.GONE);
            if (viewConnectLater != null) viewConnectLater.setVisibility(View.GONE);
            if (viewDisconnect != null) viewDisconnect.setVisibility(View.VISIBLE);
        } else {
            if (dockImage != null) {
                if (viewState == 0) {
                    if(DeviceSettings.isSelfieStickDevice(deviceType)) {
                        dockImage.setImageResource(R.drawable.allproj_magicwand_device_wait);
                    }else if(DeviceSettings.isFiebotDevice(deviceType)){
                        dockImage.setImageResource(R.drawable.allproj_device_dock_wait);
                    }else if(DeviceSettings.isGimbalD1Device(deviceType)){
                        dockImage.setImageResource(R.drawable.allproj_device_gimbal_biaxial_wait);
                    } else if (DeviceSettings.isGimbalDevice(deviceType)) {
                        dockImage.setImageResource(R.drawable.allproj_device_gimbal_wait);
                    } else {
                        dockImage.setImageResource(R.drawable.allproj_device_genie_wait);
                    }
                    stopBlink(dockImage);
                    if (viewConnect != null) viewConnect.setVisibility(View.VISIBLE);
                } else {
                    if(DeviceSettings.isSelfieStickDevice(deviceType)) {
                        dockImage.setImageResource(R.drawable.allproj_magicwand_device);
                    }else if(DeviceSettings.isFiebotDevice(deviceType)){
                        dockImage.setImageResource(R.drawable.allproj_device_dock);
                    }else if(DeviceSettings.isGimbalD1Device(deviceType)){
                        dockImage.setImageResource(R.drawable.allproj_device_gimbal_biaxial);
                    }  else if (DeviceSettings.isGimbalDevice(deviceType)) {
                        dockImage.setImageResource(R.drawable.allproj_device_gimbal);
                    } else {
                        dockImage.setImageResource(R.drawable.allproj_device_genie);
                    }
                    startBlink(dockImage);
                    if (viewConnect != null) viewConnect.setVisibility(View.GONE);
                }
            }
            // When the dock is not connected, the disconnect control is shown only while
            // connecting, so it cancels the attempt, and connect-later is offered only while
            // waiting.
            if (viewDisconnect != null)
                viewDisconnect.setVisibility(viewState == 0 ? View.GONE : View.VISIBLE);
            if (viewConnectLater != null)
                viewConnectLater.setVisibility(viewState == 0 ? View.VISIBLE : View.GONE);
        }

        // Update remote status
        if (remoteConnection != null && remoteConnection.connected) {
            if (remoteImage != null) remoteImage.setImageResource(R.drawable.allproj_device_remote_connect);
            stopBlink(remoteImage);
        } else {
            if (remoteImage != null) remoteImage.setImageResource(R.drawable.allproj_device_remote);
            // The remote image blinks only while connecting, and it stops blinking in waiting
            // state even when no remote is connected.
            if (viewState == 1) startBlink(remoteImage);
            else stopBlink(remoteImage);
        }

        updateStatusText();
        // When ads are on and the ad text exists, each call here posts another adCountdownTask run
        // one second later.
        updateAdCountdown();
    }

    private void scheduleDockConnect() {
        // The connect runs from the handler queue 100 ms later; dockConnectTask checks the
        // connection state again when it runs, so a second post for a dock that is already
        // connected does nothing.
        handler.postDelayed(dockConnectTask, 100);
    }

    private void scheduleRemoteConnect() {
        handler.postDelayed(remoteConnectTask, 100);
    }

    /**
     * Switches the dock image to the animation that matches deviceType and toggles it: it starts
     * if idle and stops if already running. The cast requires each chosen resource to be an
     * AnimationDrawable.
     */
    private void animateDockImage() {
        if (dockImage == null) return;
        if(DeviceSettings.isSelfieStickDevice(deviceType)){
            dockImage.setImageResource(R.drawable.allproj_magicwand_anim_device);
        }else if(DeviceSettings.isFiebotDevice(deviceType)){
            dockImage.setImageResource(R.drawable.allproj_anim_dock);
        }else if(DeviceSettings.isGimbalD1Device(deviceType)){
            dockImage.setImageResource(R.drawable.allproj_anim_gimbal_biaxial);
        }else if (DeviceSettings.isGimbalDevice(deviceType)) {
            dockImage.setImageResource(R.drawable.allproj_anim_gimbal);
        }else{
            dockImage.setImageResource(R.drawable.allproj_anim_genie);
        }

        AnimationDrawable anim = (AnimationDrawable) dockImage.getDrawable();
        if (anim.isRunning()) {
            anim.stop();
        } else {
            anim.start();
        }
    }

    /**
     * Same toggle for the single remote animation, run when a remote connect is issued.
     */
    private void animateRemoteImage() {
        if (remoteImage == null) return;
        remoteImage.setImageResource(R.drawable.allproj_anim_remote);
        AnimationDrawable anim = (AnimationDrawable) remoteImage.getDrawable();
        if (anim.isRunning()) {
            anim.stop();
        } else {
            anim.start();
        }
    }

    private void bindViews() {
        dockImage = findViewById(R.id.dockImg);
        remoteImage = findViewById(R.id.remoteImg);
        moreText = findViewById(R.id.moreTxt);
        enterText = findViewById(R.id.enterTxt);
        listText = findViewById(R.id.listTxt);
        viewConnect = findViewById(R.id.viewConnect);
        viewDisconnect = findViewById(R.id.viewDisconnect);
        viewConnectLater = findViewById(R.id.viewConnectLater);

        // Determines whether the remote connection UI is displayed according to the configuration
        if (DeviceCapabilities.isCompatibleModel(deviceType) && AppConfig.getInstance().isConnectRemote()) {
            setupDock();
        } else {
            hideRemoteImage();
        }

        if (moreText != null) moreText.setVisibility(View.GONE);
        if (enterText != null) enterText.setVisibility(View.VISIBLE);
        dockNameText = findViewById(R.id.gw_tv_dock_name);
        dockStatusText = findViewById(R.id.tvDockStat);
        viewDockStat = findViewById(R.id.viewDockStat);

        // The initial dock image uses the plain (connecting) set, picked in the same branch order
        // as updateViews.
        if (dockImage != null) {
            if(DeviceSettings.isSelfieStickDevice(deviceType)) {
                dockImage.setImageResource(R.drawable.allproj_magicwand_device);
            }else if(DeviceSettings.isFiebotDevice(deviceType)){
                dockImage.setImageResource(R.drawable.allproj_device_dock);
            }else if(DeviceSettings.isGimbalD1Device(deviceType)){
                dockImage.setImageResource(R.drawable.allproj_device_gimbal_biaxial);
            } else if (DeviceSettings.isGimbalDevice(deviceType)) {
                dockImage.setImageResource(R.drawable.allproj_device_gimbal);
            } else {
                dockImage.setImageResource(R.drawable.allproj_device_genie);
            }
        }
        updateStatusText();

        // One listener serves every control and dispatches on the view id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                // Tapping a connected dock enters the device screen; the connect task is still
                // scheduled, but it does nothing while the client stays connected.
                if (id == R.id.dockImg) {
                    // dock button pressed or image pressed
                    if (dockConnection.connected) {
                        enterDeviceActivity();
                    }
                    scheduleDockConnect();
                } else if (id == R.id.remoteImg) {
                    // remote button pressed or image pressed
                    if (remoteConnection.connected) {
                        enterDeviceActivity();
                    }
                    scheduleRemoteConnect();
                } else if (id == R.id.moreTxt) {
                    openScanList();
                } else if (id == R.id.enterTxt || id == R.id.viewConnectLater) {
                    enterDeviceActivity();
                } else if (id == R.id.listTxt) {
                    // When a list is pressed, all connections are released
                    disconnectAll();
                    setupRemote();
                } else if (id == R.id.viewConnect) {
                    // The connect button moves the screen to connecting state and forces a fresh
                    // scan from a cleared device list.
                    viewState = 1;
                    refreshState(true);
                } else if (id == R.id.viewDisconnect) {
                    // Only connected clients are disconnected, and they are not closed. In layouts
                    // without a connect button the state is left unchanged and scanning keeps
                    // running.
                    if (dockConnection != null && dockConnection.connected) {
                        dockConnection.disconnect();
                    }
                    if (remoteConnection != null && remoteConnection.connected) {
                        remoteConnection.disconnect();
                    }
                    if (viewConnect != null) {
                        viewState = 0;
                        scanner.stop();
                    }
                    updateViews();
                }
            }
        };

        // dockImg must be present in the layout, because its listener is set without a null check;
        // the other controls are optional.
        dockImage.setOnClickListener(listener);
        if (remoteImage != null) remoteImage.setOnClickListener(listener);
        if (moreText != null) moreText.setOnClickListener(listener);
        if (enterText != null) enterText.setOnClickListener(listener);
        if (listText != null) listText.setOnClickListener(listener);
        if (viewConnect != null) viewConnect.setOnClickListener(listener);
        if (viewDisconnect != null) viewDisconnect.setOnClickListener(listener);
        if (viewConnectLater != null) viewConnectLater.setOnClickListener(listener);
    }

    //广告等待时间（默认5秒）
    private TextView adWaitingText;
    /**
     * Time the ad countdown began; 0 means it has not started, and updateAdCountdown sets it on
     * its first call.
     */
    private long adStartTime;

    /**
     * The ad text is shown only when ads are enabled; a layout without it removes the ad wait,
     * because canEnterNow then returns true.
     */
    private void bindAdView() {
        adWaitingText = findViewById(R.id.tvAdWaiting);
        if (adWaitingText != null) {
            adWaitingText.setVisibility(AppConfig.getInstance().isAdOpen() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Example: with adStartTime set at t, entry is refused at t+4999 ms and allowed at t+5000 ms.
     * Before the first countdown call adStartTime is 0, so entry is refused.
     */
    private boolean canEnterNow() {
        if (!AppConfig.getInstance().isAdOpen() || adWaitingText == null) return true;
        return adStartTime > 0 && System.currentTimeMillis() - adStartTime >= 5000;
    }

    private void updateAdCountdown() {
        if (!AppConfig.getInstance().isAdOpen() || adWaitingText == null) return;
        if (adStartTime == 0) adStartTime = System.currentTimeMillis();
        long elapsed = System.currentTimeMillis() - adStartTime;
        // Example: 1200 ms elapsed gives sec 1, so the text ends in "(2)"; at 4000 ms sec is 4, 4
        // % 3 is 1, and the text ends in "...". Each of the three dot patterns is three characters
        // long.
        int sec = (int) (elapsed / 1000);
        StringBuilder sb = new StringBuilder(getString(R.string.gw_ad_connecting));
        if (sec < 3) {
            sb.append("(").append(3 - sec).append(")");
        } else {
            int dot = sec % 3;
            if (dot == 0) sb.append(".. ");
            else if (dot == 1) sb.append("...");
            else sb.append(".  ");
        }
        adWaitingText.setText(sb);
        handler.postDelayed(adCountdownTask, 1000);
    }

    /**
     * Runs each second while ads are on; it enters once the five-second wait has passed and the
     * connection is ready, and otherwise redraws the text and posts itself again.
     */
    private Runnable adCountdownTask = new Runnable() {
        @Override
        public void run() {
            if (canEnterNow() && isConnectionReady()) {
                enterDeviceActivity();
            } else {
                updateAdCountdown();
            }
        }
    };

    private void updateStatusText() {
        if (dockNameText != null) {
            // The name is shown only for a connected dock with a non-null name; otherwise the
            // field is cleared.
            dockNameText.setText(dockConnection != null && dockConnection.connected && dockConnection.getName() != null
                    ? dockConnection.getName() : "");
        }
        if (dockStatusText != null) {
            if (dockConnection != null && dockConnection.connected) {
                dockStatusText.setText(R.string.gw_connect_stat_connected);
                dockStatusText.setTextColor(getResources().getColor(R.color.gw_connect_stat_text_connected));
            } else if (viewConnect != null && viewState == 0) {
                dockStatusText.setText(R.string.gw_connect_stat_wait);
                dockStatusText.setTextColor(getResources().getColor(R.color.gw_connect_stat_text_wait));
            } else {
                dockStatusText.setText(R.string.gw_connect_stat_connecting);
                dockStatusText.setTextColor(getResources().getColor(R.color.gw_connect_stat_text_connecting));
            }
        }
        if (viewDockStat != null) {
            // && binds tighter than ||, so the status view is enabled when the dock is connected
            // or the screen is waiting.
            viewDockStat.setEnabled(dockConnection != null && dockConnection.connected || viewState == 0);
        }
    }

    //Release all connection
    private void disconnectAll() {
        //dock connection is released
        if (dockConnection != null) {
            dockConnection.disconnect();
            dockConnection.close();
        }
        //remote connection is released
        if (remoteConnection != null) {
            remoteConnection.disconnect();
            remoteConnection.close();
        }
    }

    private void setupDock() {
    }

    private void hideRemoteImage() {
        if (remoteImage != null) {
            remoteImage.setVisibility(View.GONE);
        }
    }

    private void setupRemote() {

    }

    // Turn to the scan connection list of the device
    private void openScanList() {
        // Request code 100 is matched in onActivityResult, where RESULT_OK enters the device
        // screen.
        Intent intent = new Intent(this, ScanList.class);
        startActivityForResult(intent, 100);
    }

    // Jump the real device control page
    private boolean paused;

    /**
     * Calls made while paused are ignored; the posted run itself checks only that the activity is
     * not finishing. "PlugInCamera" in any case opens the RTSP screen, supported models open the
     * main screen and others the stick screen. REORDER_TO_FRONT brings an existing instance
     * forward, the caller's Task extra is passed on, and this screen finishes with no transition.
     */
    private void enterDeviceActivity() {
        if (paused) return;
        stopBlink(dockImage);
        stopBlink(remoteImage);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    Intent intent;
                    if ("PlugInCamera".equalsIgnoreCase(deviceType)) {
                        intent = new Intent(Connect.this, AppConfig.getInstance().getRtspActivityClass(Connect.this));
                    } else if (DeviceCapabilities.isSupportedModel(deviceType)) {
                        intent = new Intent(Connect.this, AppConfig.getInstance().getMainActivityClass(Connect.this));
                    } else {
                        intent = new Intent(Connect.this, AppConfig.getInstance().getStickActivityClass(Connect.this));
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    String taskFrom = getIntent().getStringExtra("Task");
                    if (!TextUtils.isEmpty(taskFrom))
                        intent.putExtra("Task", taskFrom);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                }
            }
        }, 50);
    }



    private void initConnections() {
        // Both clients come from the BluetoothManager2 singleton rather than being built here.
        BluetoothManager2 bm = BluetoothManager2.getInstance();
        dockConnection = bm.getDockClient(this);
        remoteConnection = bm.getRemoteClient(this);
    }

    /**
     * Called from onLocationPermitted, which can run on several resumes; each call sets the
     * listeners again on the same clients.
     */
    private void registerConnectionListeners() {
        if (dockConnection != null) {
            dockConnection.setDockDataListener(new BleClient.DockDataListener() {
                @Override
                public void onDockData(final byte[] data) {
                    // Packet handling is posted to the UI thread, while every packet, whatever its
                    // length, is forwarded to the plugin host from the calling thread.
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (data != null && data.length > 0) {
                                    int len = data.length;
                                    // Only 6-byte packets are inspected. One that starts with
                                    // IspCommands.cmdOp3 is treated as the dock's acknowledgement,
                                    // and a packet whose first three bytes equal cmdOp5 is only
                                    // logged. Arrays.equals also compares lengths, so the second
                                    // branch matches only if cmdOp5 is three bytes long.
                                    if (len == 6) {//bytes
                                        byte[] header = Arrays.copyOf(data, 3);
                                        if (IspCommands.startsWith(data, IspCommands.cmdOp3)) {
                                            logMessage("DOCK_SERV_CONNECTED_ACK");
                                            if (dockConnection != null) {
                                                Analytics.getInstance().trackEventByRes(R.string.ga_gw_category_connect,
                                                        R.string.ga_gw_action_connect_dock, dockConnection.getName());
                                            }
                                            if (dockImage != null) {
                                                updateStatusText();
                                                if(DeviceSettings.isSelfieStickDevice(deviceType)){
                                                    dockImage.setImageResource(R.drawable.allproj_magicwand_device_connect);
                                                }else if(DeviceSettings.isFiebotDevice(deviceType)){
                                                    dockImage.setImageResource(R.drawable.allproj_device_dock_connect);
                                                }else if(DeviceSettings.isGimbalD1Device(deviceType)){
                                                    dockImage.setImageResource(R.drawable.allproj_device_gimbal_biaxial_connect);
                                                } else if (DeviceSettings.isGimbalDevice(deviceType)) {
                                                    dockImage.setImageResource(R.drawable.allproj_device_gimbal_connect);
                                                } else {
                                                    dockImage.setImageResource(R.drawable.allproj_device_genie_connect);
                                                }
                                            }
                                            // The acknowledgement cancels the dock timeout armed
                                            // by dockConnectTask before the plugin session opens.
                                            handler.removeCallbacks(dockKeepAliveTask);
                                            handler.removeCallbacks(refreshTask);
                                            startSession();

                                        } else if (Arrays.equals(header, IspCommands.cmdOp5)) {
                                            logMessage("DOCK_SERV_START_INIT_DONE");
                                        }
                                    }
                                }
                            }
                        });

                        //插件监听转发操作
                        connectListener.write(data);
                    }
                }
            });
            dockConnection.setStatusListener(new BleClient.StatusListener() {
                @Override
                public void onStatus(final int status) {
                    // Once releaseViews has run the handler is null and the status is dropped;
                    // otherwise any status change cancels the dock timeout.
                    if (handler == null) return;
                    handler.removeCallbacks(dockKeepAliveTask);
                    handler.removeCallbacks(refreshTask);
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //extended scanning logic
                                if (viewConnect == null || viewState == 1) scanner.start();
                                // A dock that is not connected is removed from the scanner's list
                                // and the choice is cleared, so the next scan update picks a
                                // device again.
                                if (dockConnection != null && !dockConnection.connected) {
                                    if (dockDevice != null) {
                                        scanner.removeDevice(dockDevice);
                                        dockDevice = null;
                                    }
                                    updateViews();
                                }
                            }
                        });
                        //插件监听转发操作
                        connectListener.sendCommand(status);
                    }
                }
            });
        }
        if (remoteConnection != null) {
            remoteConnection.setRemoteDataListener(new BleClient.RemoteDataListener() {
                @Override
                public void onRemoteData(final byte[] data) {
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (data != null && data.length > 0) {
                                    int len = data.length;
                                    if (len == 6) {//bytes
                                        // A 6-byte packet that starts with cmdOp52 is treated as
                                        // the remote's acknowledgement. It is logged with the same
                                        // category and action resources as the dock and also calls
                                        // startSession, which still needs the dock to be
                                        // connected.
                                        if (IspCommands.startsWith(data, IspCommands.cmdOp52)) {
                                            logMessage("REMO_SERV_CONNECTED_ACK");
                                            if (remoteConnection != null) {
                                                Analytics.getInstance().trackEventByRes(R.string.ga_gw_category_connect,
                                                        R.string.ga_gw_action_connect_dock, remoteConnection.getName());
                                            }
                                            if (remoteImage != null) {
                                                remoteImage.setImageResource(R.drawable.allproj_device_remote_connect);
                                            }
                                            startSession();
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            });
            // Mirrors the dock status listener, but it has no handler check, leaves the dock
            // timeout alone and forwards nothing to the plugin host.
            remoteConnection.setStatusListener(new BleClient.StatusListener() {
                @Override
                public void onStatus(final int status) {
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //extended scanning logic
                                if (viewConnect == null || viewState == 1) scanner.start();
                                if (remoteConnection != null && !remoteConnection.connected) {
                                    if (remoteDevice != null) {
                                        scanner.removeDevice(remoteDevice);
                                        remoteDevice = null;
                                    }
                                    updateViews();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    // When the phone's bluetooth is not turned on, ask the user to switch it on
    public void showEnableBluetoothDialog() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The adapter is enabled, a toast follows
                // at 1500 ms, and scanning is refreshed at 3500 ms to give the adapter time to
                // come up.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
                    adapter.enable();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Connect.this, getString(R.string.bluetoothStart), Toast.LENGTH_LONG).show();
                        }
                    }, 1500);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshState(false);
                        }
                    }, 3500);
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.BlueTooth));
        builder.setMessage(getString(R.string.BlueToothOPEN));
        builder.setPositiveButton(getString(R.string.OK), listener);
        builder.setCancelable(false);
        if (!isFinishing())
            builder.show();
    }


    @Override
    protected void setupContent(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so these calls come first;
        // fullscreen and keep-screen-on are set on this activity's window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //hold screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Set the Content View
        setContentView(R.layout.allproj_device_main);
        // Used only to read the saved remote address in the scan listener.
        prefs = getSharedPreferences("TorroDor", MODE_PRIVATE);
        fromTask = getIntent().getStringExtra("From");
        // deviceType must be known before initViews and initScanner, both of which branch on it.
        deviceType = DeviceSettings.getChoiceProduct(this);

        initViews();
        initConnections();
        //apply blecommand settings
        IspCommands.applyOverrides(ConfigManager.getInstance().getSection("Blecommand"));
        // The scanner is created after the command overrides are applied, and its listener relies
        // on the clients set up by initConnections.
        initScanner();

        // The version check runs only when VersionChecker enables it and the
        // Gw/connectCheckVersion config value is exactly "true".
        if (VersionChecker.getInstance().isVersionCheckOpen() && "true".equals(ConfigManager.getInstance().getConfig("Gw", "connectCheckVersion"))) {
            VersionChecker.getInstance().checkInBackground(this);
        }

        //开启插件
        connectListener = new PluginHost();
        // The data and status forwarding in the BLE listeners uses this host, so it must be set
        // before those listeners receive anything.
        connectListener.attach(this);
    }

    // The alert window prompts the user to turn on location services

    public void showLocationServicesDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.wf_service_location_title)
                .setMessage(R.string.wf_service_location_message)
                .setPositiveButton(R.string.wf_setting, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            intent.setAction(Settings.ACTION_SETTINGS);
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.wf_basic_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // paused is cleared here because this can run before onResume; otherwise
        // enterDeviceActivity would ignore the call.
        paused = false;
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            enterDeviceActivity();
        }
    }

    @Override
    public void onBackPressed() {
        // Connections are closed only for a screen that was not launched with the From extra;
        // otherwise they are left open. Finishing waits 50 ms, the same gap that
        // enterDeviceActivity uses.
        if (fromTask == null) {
            //release all connections
            disconnectAll();
        }
        stopBlink(dockImage);
        stopBlink(remoteImage);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    finish();
                }
            }
        }, 50);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        logMessage("onDestroy");
        // The references are released after super.onDestroy, so later callbacks see null views and
        // a null handler.
        releaseViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logMessage("onNewIntent");
        // A new intent drops every pending task, including the connect tasks, the dock timeout and
        // the ad countdown.
        cancelPendingCallbacks();
    }

    @Override
    protected void onPause() {
        // Set before anything else, so enterDeviceActivity calls are ignored from here on;
        // scanning stops while the screen is hidden.
        paused = true;
        super.onPause();
        logMessage("onPause");
        scanner.stop();
    }

    @Override
    protected void onResume() {
        paused = false;
        super.onResume();
        Analytics.getInstance().trackScreen(this, getString(R.string.ga_fiebot_connect));

        // An existing dock or remote link puts the screen in connecting state, so the status
        // listeners restart scans and the remote image blinks while it is not connected.
        if (dockConnection.connected || remoteConnection.connected) {
            viewState = 1;
        }
        //权限检查
        if (!locationRequested) requestLocationPermission();
    }

    @Override
    protected void onStop() {
        super.onStop();
        logMessage("onStop");
        // Every pending task is cancelled when the screen stops; scanning was already stopped in
        // onPause.
        cancelPendingCallbacks();
    }

}
