/*
 * Runs a Bluetooth LE scan for devices that match a target model name, and sorts the matches by
 * address into a primary map and a secondary map. start() checks platform support and reports the
 * result to the ScanListener through a Handler. When Bluetooth is enabled it then posts
 * startScanTask, which starts the LE scan and a background loop. onLeScan records each match with
 * a timestamp in lastSeen. Once per second the loop re-adds the connected dock and remote, drops
 * stale entries and posts both maps to the listener. stop() clears the scanning flag, which ends
 * the loop, and then stops the adapter scan.
 */
package com.torrodor.config;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import com.torrodor.application.BluetoothManager2;
import com.torrodor.dock.BleClient;
import com.torrodor.device3.DeviceCapabilities;
import com.torrodor.lib.PrefUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BleScanner implements BluetoothAdapter.LeScanCallback {
    /**
     * Devices matched by isModelMatchForDevice, keyed by address. It is a concurrent map because
     * the scan callback, the loop thread and the listener all touch it.
     */
    private Map<String, BluetoothDevice> primaryDevices = new ConcurrentHashMap<String, BluetoothDevice>();
    /**
     * Remote devices, keyed by address. They are recorded only for target names that
     * isFullFeatureModel accepts.
     */
    private Map<String, BluetoothDevice> secondaryDevices = new ConcurrentHashMap<String, BluetoothDevice>();
    /**
     * Holds the single name passed to the constructor. Every matching pass iterates over it.
     */
    private List<String> targetNames = new ArrayList<String>();

    private ScanListener listener;

    /**
     * startScanTask sets this true, and start() and stop() set it false. The loop runs while it is
     * true, and each posted update checks it again.
     */
    private boolean scanning = false;
    /**
     * Keeps startLeScan from being called twice. stop() resets it when it stops the adapter scan.
     */
    private boolean leScanStarted = false;
    private Handler handler;
    private Thread scanThread;
    private Activity activity;
    private BluetoothAdapter bluetoothAdapter;
    private Runnable startScanTask = new Runnable() {

        @Override
        public void run() {
            // Does nothing if a scan is already running. A new loop thread is created only after
            // the previous loop has ended and cleared scanThread.
            if (!scanning) {
                scanning = true;
                if (!leScanStarted) {
                    leScanStarted = true;
                    bluetoothAdapter.startLeScan(BleScanner.this);
                }
                if (scanThread == null) {
                    scanThread = new Thread(scanLoop);
                    scanThread.start();
                }
            }
        }

    };

    /**
     * Loop period in milliseconds. Entries older than three periods (3000 ms) expire.
     */
    private final static int CHECK_INTERVAL = 1000;
    /**
     * Maps each address to the time recordPrimary or recordSecondary last stored it. Expiry is
     * measured from this time.
     */
    private Map<String, Long> lastSeen = new ConcurrentHashMap<String, Long>();
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private Runnable scanLoop = new Runnable() {

        @Override
        public void run() {
            while (scanning) {
                try {
                    Thread.sleep(CHECK_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // stop() can set bluetoothAdapter to null from another thread, so this pass works
                // on a local copy.
                final BluetoothAdapter adapter = bluetoothAdapter;
                if (scanning && adapter != null && listener != null) {
                    // Keep the already connected dock in the list even when it no longer advertises
                    BleClient dockClient = BluetoothManager2.getInstance().getDockClient(activity);
                    if (dockClient != null && dockClient.connected) {
                        String address = PrefUtils.getSelectDockAddress(activity);
                        if (!TextUtils.isEmpty(address)) {
                            BluetoothDevice device = adapter.getRemoteDevice(address);
                            for (String name : targetNames) {
                                if (DeviceCapabilities.isModelMatchForDevice(activity, name, device)) {
                                    recordPrimary(address, device);
                                    break;
                                }
                            }
                        }
                    }

                    // Becomes true when any target name is a full-feature model. Only in that case
                    // is the connected remote kept in the secondary map.
                    boolean found = false;
                    for (String name : targetNames) {
                        found = DeviceCapabilities.isFullFeatureModel(name);
                        if (found) {
                            break;
                        }
                    }
                    if (found) {
                        BleClient remoteClient = BluetoothManager2.getInstance().getRemoteClient(activity);
                        if (remoteClient != null && remoteClient.connected) {
                            String address = PrefUtils.getSelectRemoteAddress(activity);
                            if (!TextUtils.isEmpty(address)) {
                                BluetoothDevice device = adapter.getRemoteDevice(address);
                                for (String name : targetNames) {
                                    if (DeviceCapabilities.isRemoteMatchForDevice(activity, name, device)) {
                                        recordSecondary(address, device);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Drop devices that have not been seen for three check intervals
                    if (lastSeen.size() > 0) {
                        // Removing through the entry iterator is supported by ConcurrentHashMap,
                        // so entries can expire while callbacks keep adding.
                        Iterator<Map.Entry<String, Long>> iter = lastSeen.entrySet().iterator();
                        long now = System.currentTimeMillis();
                        while (iter.hasNext()) {
                            Map.Entry<String, Long> entry = iter.next();
                            String key = entry.getKey();
                            // Example: an entry last seen at 10000 is checked at 13500, giving
                            // 3500 > 3000, so it leaves both maps and lastSeen. Checked at 12900
                            // it gives 2900 and stays.
                            long last = now - entry.getValue();
                            if (last > 3 * CHECK_INTERVAL) {
                                primaryDevices.remove(key);
                                secondaryDevices.remove(key);
                                iter.remove();
                            }
                        }
                    }

                    // A local copy is used because stop() sets handler to null.
                    final Handler postHandler = handler;
                    if (scanning && postHandler != null) {
                        postHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // Checked again on the handler thread, so an update posted just
                                // before stop() is not delivered afterwards.
                                if (scanning) {
                                    listener.onDevicesUpdated(primaryDevices, secondaryDevices);
                                }
                            }
                        });
                    }
                }
            }
            // Cleared when the loop ends, so startScanTask can create a new
            // thread on its next run.
            scanThread = null;
        }
    };

    public interface ScanListener {

        void onStatusChanged(boolean bleSupported, boolean adapterAvailable, boolean enabled);

        void onReady();

        void onDevicesUpdated(Map<String, BluetoothDevice> primary, Map<String, BluetoothDevice> secondary);
    }

    /**
     * The name becomes the only entry in targetNames.
     */
    public BleScanner(Activity activity, String name) {
        this.activity = activity;
        targetNames.add(name);
    }

    /**
     * Each sighting refreshes the timestamp, so expiry counts from the latest sighting.
     */
    private void recordPrimary(String address, BluetoothDevice device) {
        primaryDevices.put(address, device);
        lastSeen.put(address, System.currentTimeMillis());
    }

    private void recordSecondary(String address, BluetoothDevice device) {
        secondaryDevices.put(address, device);
        lastSeen.put(address, System.currentTimeMillis());
    }

    /**
     * Empties both maps and the timestamps together.
     */
    public void clearDevices() {
        primaryDevices.clear();
        secondaryDevices.clear();
        lastSeen.clear();
    }

    public void removeDevice(BluetoothDevice device) {
        removeDevice(device.getAddress());
    }

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    /**
     * Removes the address from both maps. A later sighting or the loop's dock and remote checks
     * can add it back.
     */
    public void removeDevice(String address) {
        primaryDevices.remove(address);
        secondaryDevices.remove(address);
    }

    /**
     * Static, so the five-second wait before rescanning applies across every instance.
     */
    private static long lastStopMillis;

    public void start() {
        // Resets the flag and throws away the old Handler with everything queued on it. This keeps
        // an earlier startScanTask or status post from running after a repeated start().
        scanning = false;
        if (handler != null) {
            handler.removeCallbacks(startScanTask);
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        handler = new Handler();
        handler.removeCallbacks(startScanTask);
        // There are four outcomes. No LE feature reports (false,false,false), no adapter reports
        // (true,false,false), a disabled adapter reports (true,true,false), and an enabled adapter
        // calls onReady and goes on to schedule the scan.
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (listener != null) {
                        listener.onStatusChanged(false, false, false);
                    }
                }
            });
            return;
        }

        // Initializes a Bluetooth adapter. For API level 18 and above, get a
        // reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            // not support
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (listener != null) {
                        listener.onStatusChanged(true, false, false);
                    }
                }
            });
            return;
        }

        // Scanning only starts when Bluetooth is enabled; otherwise the
        // listener is told about the current state.
        if (bluetoothAdapter.isEnabled()) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (listener != null) {
                        listener.onReady();
                    }
                }
            });
        } else {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (listener != null) {
                        listener.onStatusChanged(true, true, false);
                    }
                }
            });
            return;
        }

        // Wait at least five seconds after the last stop before scanning again
        if (!scanning) {
            // Example: a stop 2000 ms ago gives a delay of 3000. A stop 8000 ms ago gives -3000,
            // which is raised to 1. If stop has never run, lastStopMillis is 0 and the delay is
            // also 1.
            long delay = 5000 - System.currentTimeMillis() + lastStopMillis;
            if (delay <= 0) {
                delay = 1;
            }
            // Removes any pending startScanTask so that only one delayed start is queued.
            handler.removeCallbacks(startScanTask);
            handler.postDelayed(startScanTask, delay);
        }
    }

    public void stop() {
        // The flag is cleared first, so the loop exits and updates already posted are dropped.
        scanning = false;
        if (handler != null) {
            handler.removeCallbacks(startScanTask);
        }
        if (bluetoothAdapter != null) {
            // The stop time is recorded only when an adapter scan was held, because only then does
            // the next start() need to wait.
            lastStopMillis = System.currentTimeMillis();
            leScanStarted = false;
            bluetoothAdapter.stopLeScan(BleScanner.this);
            bluetoothAdapter = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

    }

    /**
     * Addresses seen without a matching model. An unnamed device on this list is skipped without
     * any matching, while a named one is always checked again.
     */
    private ArrayList<String> ignoredAddresses = new ArrayList<String>();

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        if (scanning && bluetoothDevice != null) {
            // Both conditions must hold: the device has no name and was already rejected. A device
            // that gains a name gets matched again.
            if (TextUtils.isEmpty(bluetoothDevice.getName())
                    && ignoredAddresses.contains(bluetoothDevice.getAddress())) {
                return;
            }
            boolean deviceFound = false;
            // For each name, a primary match is tried before a remote match. The first name that
            // matches ends the loop.
            for (String name : targetNames) {
                if (DeviceCapabilities.isModelMatchForDevice(activity, name, bluetoothDevice)) {
                    recordPrimary(bluetoothDevice.getAddress(), bluetoothDevice);
                    deviceFound = true;
                    break;
                } else if (DeviceCapabilities.isFullFeatureModel(name)
                        && DeviceCapabilities.isRemoteMatchForDevice(activity, name, bluetoothDevice)) {
                    recordSecondary(bluetoothDevice.getAddress(), bluetoothDevice);
                    deviceFound = true;
                    break;
                }
            }
            if (!deviceFound) {
                // Each address is added only once. A later match takes it off the list, so it is
                // checked normally again.
                if (!ignoredAddresses.contains(bluetoothDevice.getAddress())) {
                    ignoredAddresses.add(bluetoothDevice.getAddress());
                }
            } else {
                ignoredAddresses.remove(bluetoothDevice.getAddress());
            }
        }
    }

}
