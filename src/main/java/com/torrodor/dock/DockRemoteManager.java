/*
 * Manages the Bluetooth LE links to a dock and a remote. It scans for nearby devices and sorts
 * them into lists, connects to or toggles off the one the user picks and saves its address,
 * reconnects after a link drops, and turns the six-byte packets each device sends into integer
 * codes for a CommandListener. startScan starts the LE scan and a polling thread; every 250 ms
 * that thread rebuilds dList and rList on the UI thread. A status of 0 starts a chain of Runnables
 * on mainHandler: scan for 500 ms, stop, then connectTask compares the saved addresses with the
 * scan result and posts connect, notify or restart tasks. initBluetooth must run before any scan
 * or connect call, because it creates the adapter and the scan list those calls use.
 */
package com.torrodor.dock;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import com.torrodor.application.BluetoothManager2;
import com.torrodor.device3.DeviceCapabilities;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.device2.DeviceInfo;
import com.torrodor.lib.Logger;
import com.torrodor.lib.PrefUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DockRemoteManager {
    public static boolean isConnected;
    /**
     * Shared by every instance: each initBluetooth call sets it from the FEATURE_BLUETOOTH_LE
     * check, and isBluetoothReady reads it.
     */
    public static boolean bleSupported;
    public static final String[] dockDeviceNames = { "FieBot-Dock", "FieBot-Dock2L", "FieBot-Dock2", "FieBot-DockL1", "FieBot-DockL1-CN", "Genie-Dock",
            "GenieIR-Dock", "Genie-Dock3", "Genie-AFu2", "A-Fu", "Gimbal-Dock", "Gimbal-Dock2",
            "AFI", "SwiftCam-Live", "RK-S8", "SP-G6", "wewow",
            "sunfly", "SUNFLY", "AFI-V3", "PinChuang", "GIMBAL_22",
            "Gimbal-D1", "Genie-Dock2", "X Selfie-Dock", "Picbot-Dock", "Picbot-Dock-BLE", " Picbot-Dock-BLE", "FM360-Dock", "S-photo-S", "SP-G7", "Stick-Robot",
            "WONEW BR17-BLE", "Wonew BR17-BLE", "BR7-BLE", "Selfie_Stick_BLE", "Stick-RobotS", "i-Smile_BLE", "Smart SelfieStick", "ZMO-GIMBAL" };
    public static final String[] remoteDeviceNames = {"FieBot-Rmt", "FieBot-Rmt2", "Genie-Rmt", "Gimbal-Remote", "Gimbal-Dock"};
    /**
     * Set to 1 or 2 by the two limit-entry packets and back to 0 by the leave packet, and only in
     * the setDockCommandListener table.
     */
    public int dockLimitState = 0; // 垂直極限狀態

    private Activity activity;
    private SharedPreferences prefs;
    /**
     * Cached on first use by getNamePrefs and shared by all instances and by the static name
     * helpers.
     */
    private static SharedPreferences namePrefs;
    private Handler handler;
    /**
     * Each startDockIsp or startRemoteIsp call creates a fresh one. The packet tables feed it
     * responses and call complete once the matching finish packet arrives.
     */
    private IspTransfer dockFirmwareUpdater, remoteFirmwareUpdater;
    /**
     * The two dock callbacks receive codes from two different dock tables. remoteCommandCallback
     * also receives code 91 from the dock table.
     */
    private CommandListener dockCommandCallback, remoteCommandCallback, dockCallback;
    /**
     * Upper-case two-digit hex of byte 3 of the last version reply, such as "FD". Null until a
     * reply arrives, which keeps canUpdateDock and needsDockUpdate false.
     */
    public String dockFid, remoteFid;
    /**
     * Byte 4 of the version reply read as an unsigned value, so from 0 to 255. Stays 0 until a
     * reply arrives.
     */
    public int dockVersion = 0, remoteVersion = 0;
    /**
     * Byte 5 of the dock level packet as an unsigned value. It is stored only while
     * needsDockUpdate holds.
     */
    private int dockLevel = 0;
    /**
     * The same byte that the Fid strings hold, kept raw so it can be passed to
     * sendIspWriteVersion.
     */
    public byte dockFidRaw, remoteFidRaw;
    /**
     * The two Op18 sub-packets set it true or false, but only while canUpdateDock holds. Read
     * through isDockFlagSet.
     */
    private boolean dockStatusFlag = false;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Devices seen in the current scan, unique by address. Null until initBluetooth runs, and
     * replaced by an empty list on every initBluetooth call.
     */
    private ArrayList<BluetoothDevice> scannedDevices;
    /**
     * Rebuilt in place on every polling tick, so a listener holding these references always sees
     * the newest rows.
     */
    public List<UpdateMessage> dList, rList;
    /**
     * startScan sets each one to the saved address of a device that is connected at that moment,
     * and leaves it empty otherwise. createDeviceItem uses them to mark that row visible.
     */
    private String dockAddress = "", remoteAddress = "";
    /**
     * scanning also keeps startScan's polling thread alive. dock_found and remote_found are
     * results of connectTask that the two connect tasks read later.
     */
    private boolean scanning, dock_found = false, remote_found = false;
    /**
     * connectTask fills these from the saved addresses, and the two connect tasks that run after
     * it use them.
     */
    private BluetoothDevice dockDevice = null, remoteDevice = null;
    private BleClient dockConnection, remoteConnection;
    private ScanListener scanListener;
    /**
     * Receives the progress of the reconnect chain. Every use of it sits behind a null check.
     */
    private ConnectionListener stateListener;

    public DockRemoteManager(Activity activity) {
        this.activity = activity;

        // The saved dock and remote addresses and the ISP flags live in
        // this file.
        this.prefs = activity.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
        this.handler = new Handler();
        dList = new ArrayList<>();
        rList = new ArrayList<>();

        // Both BLE clients come from the BluetoothManager2 singleton. The adapter and the scan
        // list stay null until initBluetooth runs.
        BluetoothManager2 blm2 = BluetoothManager2.getInstance();
        dockConnection = blm2.getDockClient(this.activity);
        remoteConnection = blm2.getRemoteClient(this.activity);
    }

    /**
     * Opens the "bleNameAddress" store on the first call, using whatever context is passed, and
     * returns that cached instance on every later call.
     */
    public static SharedPreferences getNamePrefs(Context context) {
        if (namePrefs == null)
            namePrefs = context.getSharedPreferences("bleNameAddress", Context.MODE_PRIVATE);
        return namePrefs;
    }

    /**
     * Builds one list row: the title holds the type ("1" for dock, "2" for remote), the message
     * the address and the detail the display name. A type "1" row is made visible when its address
     * equals dockAddress; any other type when it equals remoteAddress. An empty marked address
     * marks nothing. Example: with remoteAddress equal to the device's address and type "2", the
     * row comes back visible.
     */
    private UpdateMessage createDeviceItem(BluetoothDevice device, String type) {
        UpdateMessage item = new UpdateMessage();
        item.setTitle(type);
        item.setMessage(device.getAddress());
        item.setDetail(getDeviceName(this.activity, device));
        if ("1".equals(type)) {
            if ((this.dockAddress.length() > 0) && (this.dockAddress.equals(device.getAddress())))
                item.setVisible(true);
        } else if ((this.remoteAddress.length() > 0) && (this.remoteAddress.equals(device.getAddress())))
            item.setVisible(true);
        return item;
    }

    /**
     * Uses the name the device reports. When that is null or empty, it falls back to the name
     * saved for the address; that lookup returns an empty string when nothing was saved.
     */
    public static String getDeviceName(Context context, BluetoothDevice device) {
        String name = device.getName();
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return getNameByAddress(context, device.getAddress());
    }

    public static String getNameByAddress(Context context, String address) {
        SharedPreferences prefs = getNamePrefs(context);
        return prefs.getString(address, "");
    }

    /**
     * commit writes synchronously on the calling thread and its boolean result is ignored. A later
     * save for the same address overwrites the name.
     */
    public static void saveNameForAddress(Context context, String name, String address) {
        SharedPreferences prefs = getNamePrefs(context);
        prefs.edit().putString(address, name).commit();
    }

    /**
     * Wraps the given listener. On state 0 it first disconnects and closes the dock client, then
     * recreates the adapter and an empty scan list through initBluetooth, then posts startScanTask
     * to begin the reconnect chain, and only then passes the state on. Any other state is passed
     * straight through. A null listener still installs the wrapper.
     */
    public void setDockStatusListener(final BleClient.StatusListener listener) {
        if (dockConnection != null)
            dockConnection.setStatusListener(new BleClient.StatusListener() {
                @Override
                public void onStatus(int state) {
                    if (state == 0) {
                        pauseDock();
                        // The link dropped: the reconnect chain looks for the saved devices again.
                        initBluetooth();
                        mainHandler.post(startScanTask);
                    }
                    if (listener != null) {
                        listener.onStatus(state);
                    }
                }
            });
    }

    /**
     * Type "1" marks the dock link. The key names the preference that holds the dock's saved
     * address.
     */
    public void connectDock(UpdateMessage item, SelectListener listener) {
        selectDevice(item, listener, dockConnection, "Select_Dock_Address", "1");
    }

    public void connectRemote(UpdateMessage item, SelectListener listener) {
        selectDevice(item, listener, remoteConnection, "Select_Remote_Address", "2");
    }

    // Toggles the selected device: disconnects it if it is the connected one, otherwise connects to it
    private void selectDevice(UpdateMessage item, final SelectListener listener, final BleClient client, final String key, final String deviceType) {
        final String address = item.getMessage();
        boolean connect;
        // Traced cases. Saved address equals the tapped one and the link is up: disconnect, clear
        // the key, onSelected(false). Equal but the link is down: reconnect without saving again.
        // Saved address differs and the link is up: disconnect, clear the key, then after 100 ms
        // connect to the new address and save it. Differs with the link down, or nothing saved:
        // connect and save at once.
        String savedAddress = this.prefs.getString(key, "");
        if (savedAddress.length() > 0) {
            if (address.equals(savedAddress)) {
                if (client.connected) {
                    // The client is disconnected and closed before the key is emptied, so the next
                    // reconnect chain finds no saved address for this slot.
                    client.setName("");
                    client.disconnect();
                    client.close();
                    PrefUtils.putPreference(this.activity, "TorroDor", key, "", false);
                    notifyResult(listener, false);
                    return;
                }
                connect = false;
            } else {
                if (client.connected) {
                    client.setName("");
                    client.disconnect();
                    client.close();
                    PrefUtils.putPreference(this.activity, "TorroDor", key, "", false);
                    // The new connect runs 100 ms later on handler. The listener hears nothing
                    // until then, when connectDevice notifies it.
                    this.handler.postDelayed(new Runnable() {
                        public void run() {
                            DockRemoteManager.this.connectDevice(address, listener, true, key, client, deviceType);
                        }
                    }, 100);
                    return;
                }
                connect = true;
            }
        } else connect = true;
        connectDevice(address, listener, connect, key, client, deviceType);
    }

    private void notifyResult(SelectListener listener, boolean connect) {
        if (listener != null) {
            listener.onSelected(connect);
        }
    }

    private void logMessage(String msg) {
        Logger.logDebug(msg);
    }

    /**
     * Stops any running scan first, then starts the connect. It reports true to the listener as
     * soon as connect has been called, without waiting for the link to come up. It needs
     * bluetoothAdapter, so initBluetooth must have run. A known device name is passed to the
     * client, and the address is saved under key only when save is true.
     */
    private void connectDevice(String address, SelectListener listener, boolean save, String key, BleClient client, String type) {
        stopScan();
        BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);
        client.connect(device, type);
        String name = getDeviceName(this.activity, device);
        if ((device != null) && (!TextUtils.isEmpty(name))) {
            client.setName(name);
        }
        if (save) {
            PrefUtils.putPreference(this.activity, "TorroDor", key, address, false);
        }
        notifyResult(listener, true);
    }

    /**
     * Installs the full dock packet table on the dock client. setDockDataListener installs a
     * different table through the same BleClient setter. A null listener is ignored and leaves the
     * earlier callback in place.
     */
    public void setDockCommandListener(final CommandListener listener) {
        if (listener == null)
            return;
        dockCommandCallback = listener;

        dockConnection.setDockDataListener(new BleClient.DockDataListener() {
            // Packets are dropped when the activity is gone or finishing. Otherwise decoding is
            // posted to the UI thread.
            public void onDockData(final byte[] data) {
                if (data == null)
                    return;
                if ((activity == null) || (activity.isFinishing()))
                    return;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The callback can claim any packet first. A true from acceptPacket stops
                        // all decoding below, whatever the packet's length.
                        if (DockRemoteManager.this.dockCommandCallback != null) {
                            if (DockRemoteManager.this.dockCommandCallback.acceptPacket(data)) {
                                return;
                            }
                        }
                        // Only six-byte packets are decoded. header is a copy of the first three
                        // bytes and is used where a match must ignore the payload bytes.
                        if (!((data != null) && (data.length == 6))) {
                            return;
                        }
                        byte[] header = Arrays.copyOf(data, 3);
                        // The chain is first-match. When several constants would match one packet,
                        // the earliest branch wins, so reordering branches can change the code a
                        // packet yields.
                        if (IspCommands.startsWith(data, IspCommands.cmdOp3)) {
                            logMessage("dock初始化完成");
                            // Code 301 is sent only while the dock link is up.
                            if (dockConnection != null && dockConnection.connected)
                                DockRemoteManager.this.dockCommandCallback.onCommand(301, data);
                        } else if (IspCommands.startsWith(header, IspCommands.cmdOp5)) {
                            logMessage("DOCK_SERV_START_INIT_DONE");
                            // Code 300 waits 1 s and is dropped unless the dock and the remote
                            // clients both exist and are connected at that moment. The sendOp6
                            // request below goes out at once, before the delay ends.
                            mainHandler.postDelayed(new Runnable() {
                                public void run() {
                                    if (DockRemoteManager.this.dockConnection == null
                                            || !DockRemoteManager.this.dockConnection.connected
                                            || DockRemoteManager.this.remoteConnection == null
                                            || !DockRemoteManager.this.remoteConnection.connected)
                                        return;
                                    DockRemoteManager.this.dockCommandCallback.onCommand(300, data);
                                }
                            }, 1000);
                            logMessage("版本查詢");
                            DockRemoteManager.this.dockConnection.sendOp6();
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp11)) {
                            logMessage("DOCK_SERV_ISP_START_ACK");
                            // The ISP flag is kept per dock address, under the key
                            // "dockISPisUpdate" plus the saved address. The dock finish packet
                            // clears it, and it gates code 250.
                            String savedAddress = DockRemoteManager.this.prefs.getString("Select_Dock_Address", "");
                            PrefUtils.putPreference(activity, "TorroDor", "dockISPisUpdate" + savedAddress, true, false);
                            DockRemoteManager.this.dockCommandCallback.onCommand(240, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp14)) {
                            logMessage("DOCK_SERV_TILT_CORRECTION_DONE");
                            DockRemoteManager.this.dockCommandCallback.onCommand(200, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp42)) {
                            DockRemoteManager.this.dockCommandCallback.onCommand(210, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp46)) {
                            logMessage("DOCK_SERVER_IR_DONE");
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp49)) {
                            logMessage("進入上垂直極限");
                            DockRemoteManager.this.dockLimitState = 1;
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp49Alt)) {
                            logMessage("進入下垂直極限");
                            DockRemoteManager.this.dockLimitState = 2;
                        } else if (IspCommands.startsWith(header, IspCommands.cmdOp50)) {
                            logMessage("離開垂直極限");
                            DockRemoteManager.this.dockLimitState = 0;
                        } else if (IspCommands.startsWith(header, IspCommands.cmdOp7)) {
                            logMessage("------------------------get dock ver-----------------------------");
                            DockRemoteManager.this.dockCommandCallback.onCommand(260, data);
                            // Version reply: byte 3 is kept raw and as two hex digits, and byte 4
                            // becomes an unsigned version. Example: bytes 0xFD and 0x23 give
                            // dockFid "FD" and dockVersion 35. %02X prints a byte as its unsigned
                            // value, and parseInt reads "23" in base 16.
                            DockRemoteManager.this.dockFidRaw = data[3];
                            DockRemoteManager.this.dockFid = String.format("%02X", data[3]);
                            String ver = String.format("%02X", data[4]);
                            DockRemoteManager.this.dockVersion = Integer.parseInt(ver, 16);
                            logMessage("16(Hex):" + ver + "  10(Dec)=" + dockVersion);
                            logMessage("FID_Dock:" + dockFid);
                            logMessage("D_Ver:" + dockVersion);
                            String readdevice = "FID_Dock:" + dockFid + "\n";
                            readdevice = readdevice + "D_Ver:" + dockVersion + "\n";
                            DeviceInfo.writeDeviceFile(readdevice);
                            logMessage("-----------------------------------------------------------------");

                            // Three separate checks follow, all on the values just stored. Example
                            // with FID "FD": version 15 sends 220. Version 32 passes
                            // needsDockUpdate, so sendOp44 goes out, but it fails canUpdateDock
                            // (below 35) and the method returns. Version 48 does all of that and
                            // also queues sendOp18.
                            if ((dockFid.equals("FD")) && (dockVersion >= 0) && (dockVersion < 16))
                                DockRemoteManager.this.dockCommandCallback.onCommand(220, data);
                            if (needsDockUpdate()) {
                                DockRemoteManager.this.dockConnection.sendOp44();
                            }
                            if (!canUpdateDock())
                                return;
                            // The delayed sendOp18 checks canUpdateDock again, because a newer
                            // version packet may have changed dockFid or dockVersion during the 1
                            // s wait.
                            mainHandler.postDelayed(new Runnable() {
                                public void run() {
                                    if (!DockRemoteManager.this.canUpdateDock())
                                        return;
                                    DockRemoteManager.this.dockConnection.sendOp18();
                                }
                            }, 1000);
                        } else if (IspCommands.startsWith(header, IspCommands.cmdOp45)) {
                            // dockLevel changes only while needsDockUpdate holds, but code 267
                            // goes out either way. The level is byte 5 as an unsigned value; for
                            // example, 0x0A gives 10.
                            if (needsDockUpdate())
                            DockRemoteManager.this.dockLevel = Integer.parseInt(String.format("%02X", data[5]), 16);
                            DockRemoteManager.this.dockCommandCallback.onCommand(267, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp18Sub2Pair)) {
                            // The flag moves only while canUpdateDock holds. Codes 268 and 269 go
                            // out regardless.
                            if (canUpdateDock())
                            DockRemoteManager.this.dockStatusFlag = true;
                            DockRemoteManager.this.dockCommandCallback.onCommand(268, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp18Sub2Zero)) {
                            if (canUpdateDock())
                            DockRemoteManager.this.dockStatusFlag = false;
                            DockRemoteManager.this.dockCommandCallback.onCommand(269, data);
                        } else if (Arrays.equals(header, IspCommands.cmdOpNeg111)) {
                            // ISP response: handed to the dock updater if one was started, and
                            // reported as 250 only while the per-address dock ISP flag is set.
                            if (DockRemoteManager.this.dockFirmwareUpdater != null) {
                                DockRemoteManager.this.dockFirmwareUpdater.handleResponse(data);
                            }
                            String savedAddress = DockRemoteManager.this.prefs.getString("Select_Dock_Address", "");
                            boolean isUpdate = DockRemoteManager.this.prefs.getBoolean("dockISPisUpdate" + savedAddress, false);
                            if (isUpdate)
                                DockRemoteManager.this.dockCommandCallback.onCommand(250, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOpNeg98Sub1)) {
                            // The remote's ISP finish arrives on the dock link. It clears the
                            // remote's flag, writes version 0 with the remote's raw FID through
                            // the remote client, and completes the remote updater 1.5 s later on
                            // handler.
                            logMessage("Remote ISP update finish");
                            String savedAddress = DockRemoteManager.this.prefs.getString("Select_Remote_Address", "");
                            PrefUtils.putPreference(activity, "TorroDor", "remoteISPisUpdate" + savedAddress, false, false);
                            DockRemoteManager.this.remoteConnection.sendIspWriteVersion(DockRemoteManager.this.remoteFidRaw, 0);
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (DockRemoteManager.this.remoteFirmwareUpdater != null) {
                                        DockRemoteManager.this.remoteFirmwareUpdater.complete();
                                    }
                                }
                            }, 1500);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOpNeg112Sub1)) {
                            logMessage("Remote ISP REQ");
                            // This request is reported to the remote callback as code 91, not to
                            // the dock callback.
                            DockRemoteManager.this.remoteCommandCallback.onCommand(91, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOpNeg98)) {
                            // Dock finish: the same steps as the remote finish above, applied to
                            // the dock's flag, client and updater.
                            logMessage("Dock ISP update finish");
                            String savedAddress = DockRemoteManager.this.prefs.getString("Select_Dock_Address", "");
                            PrefUtils.putPreference(activity, "TorroDor", "dockISPisUpdate" + savedAddress, false, false);
                            DockRemoteManager.this.dockConnection.sendIspWriteVersion(DockRemoteManager.this.dockFidRaw, 0);
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (DockRemoteManager.this.dockFirmwareUpdater != null) {
                                        DockRemoteManager.this.dockFirmwareUpdater.complete();
                                    }
                                }
                            }, 1500);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOpNeg112)) {
                            logMessage("Dock ISP REQ");
                            DockRemoteManager.this.dockCommandCallback.onCommand(230, data);
                        } else if (Arrays.equals(header, IspCommands.cmdOpNeg95)) {
                            DockRemoteManager.this.dockCommandCallback.onCommand(1000, data);
                        } else if (Arrays.equals(header, IspCommands.cmdOpNeg93)) {
                            DockRemoteManager.this.dockCommandCallback.onCommand(1010, data);
                        } else if (Arrays.equals(header, IspCommands.cmdOpNeg91)) {
                            DockRemoteManager.this.dockCommandCallback.onCommand(1020, data);
                        } else if (Arrays.equals(header, IspCommands.cmdOpNeg90)) {
                            // Byte 3 picks the code: 0 gives 1030, and any other value gives 1035.
                            if (data[3] == 0)
                                DockRemoteManager.this.dockCommandCallback.onCommand(1030, data);
                            else
                                DockRemoteManager.this.dockCommandCallback.onCommand(1035, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOpNeg80)) {
                            DockRemoteManager.this.dockCommandCallback.onCommand(1040, data);
                        } else if (Arrays.equals(header, IspCommands.cmdOp95)) {
                            // Byte 3, printed as two hex digits, selects codes 271 to 278 for
                            // values 0 to 7. For example, 0x05 prints as "05" and gives 276. Any
                            // other value yields no code.
                            String com = String.format("%02X", data[3]);
                            if (com.equals("00"))
                                DockRemoteManager.this.dockCommandCallback.onCommand(271, data);
                            else if (com.equals("01"))
                                DockRemoteManager.this.dockCommandCallback.onCommand(272, data);
                            else if (com.equals("02"))
                                DockRemoteManager.this.dockCommandCallback.onCommand(273, data);
                            else if (com.equals("03"))
                                DockRemoteManager.this.dockCommandCallback.onCommand(274, data);
                            else if (com.equals("04"))
                                DockRemoteManager.this.dockCommandCallback.onCommand(275, data);
                            else if (com.equals("05"))
                                DockRemoteManager.this.dockCommandCallback.onCommand(276, data);
                            else if (com.equals("06"))
                                DockRemoteManager.this.dockCommandCallback.onCommand(277, data);
                            else if (com.equals("07")) {
                                DockRemoteManager.this.dockCommandCallback.onCommand(278, data);
                            }
                        } else if (Arrays.equals(header, IspCommands.cmdOp105)) {
                            DockRemoteManager.this.dockCommandCallback.onCommand(261, data);
                        } else if (Arrays.equals(header, IspCommands.cmdOp106)) {
                            DockRemoteManager.this.dockCommandCallback.onCommand(262, data);
                        } else if (Arrays.equals(header, IspCommands.cmdOp107)) {
                            DockRemoteManager.this.dockCommandCallback.onCommand(263, data);
                        } else if (Arrays.equals(header, IspCommands.cmdOp108)) {
                            DockRemoteManager.this.dockCommandCallback.onCommand(264, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOpNeg48)) {
                            DockRemoteManager.this.dockCommandCallback.onCommand(900, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp83)) {
                            DockRemoteManager.this.dockCommandCallback.onCommand(400, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp84Sub0)) {
                            DockRemoteManager.this.dockCommandCallback.onCommand(401, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp84Sub1)) {
                            DockRemoteManager.this.dockCommandCallback.onCommand(402, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp85)) {
                            DockRemoteManager.this.dockCommandCallback.onCommand(405, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp86)) {
                            DockRemoteManager.this.dockCommandCallback.onCommand(403, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp89)) {
                            DockRemoteManager.this.dockCommandCallback.onCommand(406, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp90)) {
                            DockRemoteManager.this.dockCommandCallback.onCommand(404, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp91)) {
                            DockRemoteManager.this.dockCommandCallback.onCommand(407, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp43)) {
                            DockRemoteManager.this.dockCommandCallback.onCommand(408, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp94)) {
                            DockRemoteManager.this.dockCommandCallback.onCommand(410, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp26Sub1)) {
                            // The Sub1 variants of Op26 and Op27 are tested before the plain
                            // constants, so they are checked first.
                            DockRemoteManager.this.dockCommandCallback.onCommand(105, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp26)) {
                            DockRemoteManager.this.dockCommandCallback.onCommand(104, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp27Sub1)) {
                            DockRemoteManager.this.dockCommandCallback.onCommand(266, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp27)) {
                            DockRemoteManager.this.dockCommandCallback.onCommand(265, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOpNeg18Sub1Alt)) {
                            DockRemoteManager.this.dockCommandCallback.onCommand(310, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOpNeg18Sub2Alt)) {
                            DockRemoteManager.this.dockCommandCallback.onCommand(311, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOpNeg18Sub3Alt)) {
                            DockRemoteManager.this.dockCommandCallback.onCommand(312, data);
                        }
                    }
                });
            }
        });
    }

    /**
     * Installs a smaller dock table that reports 800-series codes to dockCallback. Unlike
     * setDockCommandListener, it does not check both links before the delayed 801 and runs no
     * update checks after the version reply. It matches cmdOp95 with the startsWith test instead
     * of an exact header compare, and handles only 00 and 01.
     */
    public void setDockDataListener(final CommandListener callback) {
        if (callback == null) {
            return;
        }
        dockCallback = callback;
        dockConnection.setDockDataListener(new BleClient.DockDataListener() {
            @Override
            public void onDockData(byte[] packet) {
                if (packet == null) return;
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dockCallback != null && dockCallback.acceptPacket(packet)) {
                            return;
                        }
                        if (packet == null || packet.length != 6) {
                            return;
                        }
                        byte[] header = Arrays.copyOf(packet, 3);
                        if (IspCommands.startsWith(packet, IspCommands.cmdOp3)) {
                            logMessage("wand初始化完成");

                            if (dockConnection != null && dockConnection.connected) {
                                dockCallback.onCommand(800, packet);
                            }
                        } else if (IspCommands.startsWith(header, IspCommands.cmdOp5)) {
                            logMessage("DOCK_SERV_START_INIT_DONE");
                            // 801 is sent after 1 s, whatever the link state is then. sendOp6 goes
                            // out at once.
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dockCallback.onCommand(801, packet);
                                }
                            }, 1000);
                            logMessage("版本查詢");
                            dockConnection.sendOp6();
                        } else if (IspCommands.startsWith(packet, IspCommands.cmdOp42)) {
                            dockCallback.onCommand(802, packet);
                        } else if (IspCommands.startsWith(header, IspCommands.cmdOp7)) {
                            logMessage("------------------------get dock ver-----------------------------");
                            dockCallback.onCommand(803, packet);
                            // Stores the FID and version the same way the other dock table does,
                            // so canUpdateDock and needsDockUpdate see them, but nothing here acts
                            // on them.
                            dockFidRaw = packet[3];
                            dockFid = String.format("%02X", packet[3]);
                            String ver = String.format("%02X", packet[4]);
                            dockVersion = Integer.parseInt(ver, 16);
                            logMessage("16(Hex):" + ver + "  10(Dec)=" + dockVersion);
                            logMessage("FID_Dock:" + dockFid);
                            logMessage("D_Ver:" + dockVersion);
                            String readdevice = "FID_Dock:" + dockFid + "\n";
                            readdevice += "D_Ver:" + dockVersion + "\n";
                            DeviceInfo.writeDeviceFile(readdevice);
                            logMessage("-----------------------------------------------------------------");
                        } else if (IspCommands.startsWith(packet, IspCommands.cmdOp83)) {
                            dockCallback.onCommand(804, packet);
                        } else if (IspCommands.startsWith(packet, IspCommands.cmdOp84Sub0)) {
                            dockCallback.onCommand(805, packet);
                        } else if (IspCommands.startsWith(packet, IspCommands.cmdOp85)) {
                            dockCallback.onCommand(808, packet);
                        } else if (IspCommands.startsWith(packet, IspCommands.cmdOp86)) {
                            dockCallback.onCommand(806, packet);
                        } else if (IspCommands.startsWith(packet, IspCommands.cmdOp89)) {
                            dockCallback.onCommand(809, packet);
                        } else if (IspCommands.startsWith(packet, IspCommands.cmdOp90)) {
                            dockCallback.onCommand(807, packet);
                        } else if (IspCommands.startsWith(packet, IspCommands.cmdOp91)) {
                            dockCallback.onCommand(810, packet);
                        } else if (IspCommands.startsWith(packet, IspCommands.cmdOp43)) {
                            dockCallback.onCommand(811, packet);
                        } else if (IspCommands.startsWith(header, IspCommands.cmdOp95)) {
                            String com = String.format("%02X", packet[3]);
                            if (com.equals("00")) {
                                dockCallback.onCommand(812, packet);
                            } else if (com.equals("01")) {
                                dockCallback.onCommand(813, packet);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts or stops only the LE scan and reports the new state; it does not start a polling
     * thread. A false value also ends any polling thread started by startScan, because that thread
     * loops on scanning. It needs bluetoothAdapter from initBluetooth.
     */
    public void setScanning(final boolean switched) {
        if (switched) {
            scanning = true;
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        if (this.scanListener != null)
            this.scanListener.onScanToggled(scanning);
    }

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        // Each result is posted to the UI thread, so additions to scannedDevices run on the same
        // thread as the list rebuild in startScan. A repeated address is ignored, and the first
        // BluetoothDevice seen for it is kept.
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (isInScanList(device))
                        return;
                    scannedDevices.add(device);
                }
            });
        }
    };

    /**
     * Linear search by address: a list of n devices costs n string compares for each scan result.
     */
    private boolean isInScanList(BluetoothDevice device) {
        int totalDevices = this.scannedDevices.size();
        String address = device.getAddress();
        for (int i = 0; i < totalDevices; i++) {
            if (address.equals(this.scannedDevices.get(i).getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same linear address search over the rows. It compares each row's message, which
     * createDeviceItem fills with the address.
     */
    private boolean containsDevice(List<UpdateMessage> updateList, BluetoothDevice device) {
        int totalDevices = updateList.size();
        String address = device.getAddress();
        for (int i = 0; i < totalDevices; i++) {
            if (address.equals(updateList.get(i).getMessage())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the remote's simple command when its link is up. The link itself stays open.
     */
    public void disconnectRemote() {
        if ((this.remoteConnection != null) && (this.remoteConnection.connected))
            this.remoteConnection.sendSimpleCommand();
    }

    /**
     * Removes only the seven named chain Runnables from mainHandler. Anonymous delayed tasks
     * posted by the packet tables, and anything queued on handler, still run.
     */
    public void cancelPendingTasks() {
        mainHandler.removeCallbacks(startScanTask);
        mainHandler.removeCallbacks(stopScanTask);
        mainHandler.removeCallbacks(connectTask);
        mainHandler.removeCallbacks(remoteConnectTask);
        mainHandler.removeCallbacks(dockConnectTask);
        mainHandler.removeCallbacks(finishTask);
        mainHandler.removeCallbacks(notifyStateTask);
    }

    /**
     * Clears both row lists and both marked addresses. It then seeds scannedDevices with each
     * saved device that is connected right now, so those devices are listed without waiting for
     * the scan to report them. initBluetooth must have run, since scannedDevices and
     * bluetoothAdapter are used directly.
     */
    public void startScan(final ScanListener listener) {
        this.scanListener = listener;
        this.scannedDevices.clear();
        this.dList.clear();
        this.rList.clear();
        this.dockAddress = "";
        this.remoteAddress = "";

        if ((this.prefs.getString("Select_Dock_Address", "").length() > 0) && (this.dockConnection.connected)) {
            String address = this.prefs.getString("Select_Dock_Address", "");
            logMessage("list dock address:" + address);
            BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);
            this.scannedDevices.add(device);
            this.dockAddress = address;
        }
        if ((this.prefs.getString("Select_Remote_Address", "").length() > 0) && (this.remoteConnection.connected)) {
            String address = this.prefs.getString("Select_Remote_Address", "");
            logMessage("list remote address:" + address);
            BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);
            this.scannedDevices.add(device);
            this.remoteAddress = address;
        }

        // Set before the thread starts, because the thread's loop exits as soon as it reads false.
        this.scanning = true;
        if (listener != null) {
            listener.onScanToggled(true);
        }
        this.bluetoothAdapter.startLeScan(this.leScanCallback);

        // Every 250 ms the thread posts a full rebuild to the UI thread, which clears both lists
        // and refills them from scannedDevices. A name accepted by DeviceSettings.isKnownDevice
        // goes to dList as type "1"; otherwise a name accepted by isExtraDevice goes to rList as
        // type "2". Nameless devices are skipped. The loop ends only when scanning turns false; an
        // interrupt is printed and the loop continues.
        Thread scanThread = new Thread(new Runnable() {
            public void run() {
                while (DockRemoteManager.this.scanning) {
                    if (DockRemoteManager.this.activity != null)
                        DockRemoteManager.this.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                dList.clear();
                                rList.clear();

                                for (int i = 0; i < scannedDevices.size(); i++) {
                                    BluetoothDevice device = scannedDevices.get(i);
                                    String name = getDeviceName(DockRemoteManager.this.activity, device);
                                    if (!TextUtils.isEmpty(name)) {
                                        if ((DeviceSettings.isKnownDevice(DockRemoteManager.this.activity, name)) && (!containsDevice(dList, device)))
                                            dList.add(dList.size(), DockRemoteManager.this.createDeviceItem(device, "1"));
                                        else if ((DeviceSettings.isExtraDevice(DockRemoteManager.this.activity, name)) && (!containsDevice(DockRemoteManager.this.rList, device)))
                                            DockRemoteManager.this.rList.add(DockRemoteManager.this.rList.size(), DockRemoteManager.this.createDeviceItem(device, "2"));
                                    }
                                }

                                // The same two list objects are passed on every tick.
                                if (listener != null)
                                    listener.onDevicesUpdated(dList, rList);
                            }
                        });
                    try {
                        Thread.sleep(250L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        scanThread.start();
    }

    /**
     * Although declared here, it is initialized with the other field initializers before the
     * constructor body, so it is bound to the constructing thread's looper.
     */
    private Handler mainHandler = new Handler();
    /**
     * First link of the reconnect chain. It reports onFinished, starts the LE scan and hands over
     * to stopScanTask after 500 ms. Timeline after a drop: scan at 0 ms, stop at 500 ms,
     * connectTask at 1000 ms.
     */
    private Runnable startScanTask = new Runnable() {
        public void run() {
            if (DockRemoteManager.this.stateListener != null) {
                DockRemoteManager.this.stateListener.onFinished();
            }
            setScanning(true);
            DockRemoteManager.this.mainHandler.postDelayed(DockRemoteManager.this.stopScanTask, 500L);
        }
    };

    private Runnable stopScanTask = new Runnable() {
        public void run() {
            setScanning(false);
            // Stopping here also ends any polling thread left over from startScan.
            DockRemoteManager.this.mainHandler.postDelayed(DockRemoteManager.this.connectTask, 500L);
        }
    };

    // Decides which saved devices to reconnect from the saved addresses and the scan result
    private Runnable connectTask = new Runnable() {
        // Reset to false at the start of every run before the address checks.
        private boolean dockInvalid = false, remoteInvalid = false;

        public void run() {
            DockRemoteManager.this.dock_found = false;
            DockRemoteManager.this.remote_found = false;
            dockInvalid = false;
            remoteInvalid = false;

            String dock_add = DockRemoteManager.this.prefs.getString("Select_Dock_Address", "");
            String remote_add = DockRemoteManager.this.prefs.getString("Select_Remote_Address", "");
            // Both addresses are read fresh from the preferences on every run, so a change made
            // through selectDevice applies from the next cycle.
            BluetoothAdapter adapter = DockRemoteManager.this.getAdapter();
            // A malformed saved address makes getRemoteDevice throw. The flag records that; the
            // dock field is cleared and the remote field keeps its earlier value.
            try {
                DockRemoteManager.this.dockDevice = adapter.getRemoteDevice(dock_add);
            } catch (IllegalArgumentException e1) {
                DockRemoteManager.this.logMessage("dock error:" + e1);
                DockRemoteManager.this.dockDevice = null;
                dockInvalid = true;
            }

            try {
                DockRemoteManager.this.remoteDevice = adapter.getRemoteDevice(remote_add);
            } catch (IllegalArgumentException e2) {
                DockRemoteManager.this.logMessage("remote error:" + e2);
                remoteInvalid = true;
            }

            // A saved device counts as found only when its address is in this cycle's scan list.
            // In a chain started by a status listener, initBluetooth emptied that list before the
            // 500 ms scan.
            ArrayList<BluetoothDevice> ble_list = DockRemoteManager.this.getScannedDevices();
            if (ble_list.size() > 0)
            {
                for (int currentdev = 0; currentdev < ble_list.size(); currentdev++)
                {
                    BluetoothDevice d = ble_list.get(currentdev);
                    if ((DockRemoteManager.this.dockDevice != null) && (d.getAddress().equals(DockRemoteManager.this.dockDevice.getAddress())))
                        DockRemoteManager.this.dock_found = true;
                    if ((DockRemoteManager.this.remoteDevice != null) && (d.getAddress().equals(DockRemoteManager.this.remoteDevice.getAddress())))
                        DockRemoteManager.this.remote_found = true;
                }

                // Both saved. Both unreadable: notify, then restart via finishTask after 500 ms.
                // Only the dock unreadable: remote task at 500 ms, notify at 1000 ms. Only the
                // remote unreadable: dock task at 500 ms. Both readable: remote task at 500 ms,
                // dock task at 1500 ms.
                if ((dock_add.length() > 0) && (remote_add.length() > 0))
                {
                    if ((dockInvalid) && (remoteInvalid))
                    {
                        DockRemoteManager.this.mainHandler.post(DockRemoteManager.this.notifyStateTask);
                        DockRemoteManager.this.mainHandler.postDelayed(DockRemoteManager.this.finishTask, 500L);
                    }
                    else if ((dockInvalid) && (!remoteInvalid))
                    {
                        DockRemoteManager.this.mainHandler.postDelayed(DockRemoteManager.this.remoteConnectTask, 500L);
                        DockRemoteManager.this.mainHandler.postDelayed(DockRemoteManager.this.notifyStateTask, 1000L);
                    }
                    else if ((!dockInvalid) && (remoteInvalid))
                    {
                        DockRemoteManager.this.mainHandler.postDelayed(DockRemoteManager.this.dockConnectTask, 500L);
                    }
                    else if ((!dockInvalid) && (!remoteInvalid))
                    {
                        DockRemoteManager.this.mainHandler.postDelayed(DockRemoteManager.this.remoteConnectTask, 500L);
                        DockRemoteManager.this.mainHandler.postDelayed(DockRemoteManager.this.dockConnectTask, 1500L);
                    }
                }
                else if ((dock_add.length() > 0) && (remote_add.length() == 0))
                {
                    // Dock only. An unreadable address is reported as not found and the scan
                    // restarts; otherwise the dock task runs at 500 ms and reports by itself if
                    // the dock was not seen.
                    if (dockInvalid) {
                        DockRemoteManager.this.reportDockNotFound(DockRemoteManager.this.stateListener, DockRemoteManager.this.scanListener);
                    } else {
                        DockRemoteManager.this.mainHandler.postDelayed(DockRemoteManager.this.dockConnectTask, 500L);
                    }
                }
                else if ((dock_add.length() == 0) && (remote_add.length() > 0))
                {
                    // Remote only. After the remote task at 500 ms, the dock task also runs at
                    // 1000 ms and goes through its own found check.
                    if (remoteInvalid)
                    {
                        DockRemoteManager.this.reportRemoteNotFound(DockRemoteManager.this.stateListener, DockRemoteManager.this.scanListener);
                    }
                    else
                    {
                        DockRemoteManager.this.mainHandler.post(DockRemoteManager.this.notifyStateTask);
                        DockRemoteManager.this.mainHandler.postDelayed(DockRemoteManager.this.remoteConnectTask, 500L);
                        DockRemoteManager.this.mainHandler.postDelayed(DockRemoteManager.this.dockConnectTask, 1000L);
                    }
                }
            }
            else
            {
                // An empty scan list notifies at once and restarts the scan after 500 ms. With a
                // non-empty list and neither address saved, no branch above matches, nothing is
                // posted, and the chain ends.
                DockRemoteManager.this.mainHandler.post(DockRemoteManager.this.notifyStateTask);
                DockRemoteManager.this.mainHandler.postDelayed(DockRemoteManager.this.finishTask, 500L);
            }
        }
    };

    /**
     * Notifies now, reports onResult(true), and restarts the scan through finishTask after 1 s.
     */
    private void reportDockNotFound(ConnectionListener stateListener, ScanListener scanListener) {
        mainHandler.post(notifyStateTask);
        if (stateListener != null) {
            stateListener.onResult(true);
        }
        mainHandler.postDelayed(finishTask, 1000L);
    }

    /**
     * Same steps as reportDockNotFound, but it reports through onRetryResult(true).
     */
    private void reportRemoteNotFound(ConnectionListener stateListener, ScanListener scanListener) {
        mainHandler.post(notifyStateTask);
        if (stateListener != null) {
            stateListener.onRetryResult(true);
        }
        mainHandler.postDelayed(finishTask, 1000L);
    }

    /**
     * Last link of the chain. It tells the scan listener the list is reset, then startScan clears
     * the lists and starts a new scan with the stored listener.
     */
    private Runnable finishTask = new Runnable() {
        public void run() {
            if (DockRemoteManager.this.scanListener != null)
                DockRemoteManager.this.scanListener.onScanReset();
            DockRemoteManager.this.startScan(DockRemoteManager.this.scanListener);
        }
    };

    /**
     * Connects the remote only if connectTask saw it in the scan and its link is down. Otherwise
     * it does nothing and reports nothing.
     */
    private Runnable remoteConnectTask = new Runnable() {
        public void run() {
            if ((DockRemoteManager.this.remote_found) &&
                    (!DockRemoteManager.this.remoteConnection.connected)) {
                DockRemoteManager.this.remoteConnection.connect(DockRemoteManager.this.remoteDevice, "2");
            }
        }
    };

    /**
     * Found and link down: starts the connect, reports onResult(false) now, and onRetry through
     * notifyStateTask 2.25 s later. Found and already up: does nothing. Not found: sends the
     * not-found report, and the scan restarts after 1 s.
     */
    private Runnable dockConnectTask = new Runnable() {
        public void run() {
            if (DockRemoteManager.this.dock_found) {
                if (!DockRemoteManager.this.dockConnection.connected) {
                    DockRemoteManager.this.dockConnection.connect(DockRemoteManager.this.dockDevice, "1");
                    DockRemoteManager.this.mainHandler.postDelayed(DockRemoteManager.this.notifyStateTask, 2250L);
                    if (DockRemoteManager.this.stateListener != null)
                        DockRemoteManager.this.stateListener.onResult(false);
                }
            } else {
                reportDockNotFound(DockRemoteManager.this.stateListener, DockRemoteManager.this.scanListener);
            }
        }
    };

    /**
     * Only reports onRetry. connectTask, the dock connect task and both not-found reports post it.
     */
    private Runnable notifyStateTask = new Runnable() {
        public void run() {
            if (DockRemoteManager.this.stateListener != null)
                DockRemoteManager.this.stateListener.onRetry();
        }
    };

    /**
     * Each call replaces the remote updater with a new transfer of the named firmware file. Its
     * responses come from the remote table, and its completion comes from the dock table's
     * remote-finish branch.
     */
    public void startRemoteIsp(IspTransfer.Listener listener) {
        remoteFirmwareUpdater = new IspTransfer(activity, remoteConnection, "PTR360R.bin");
        remoteFirmwareUpdater.setMessages("remoteISPError", "Select_Remote_Address");
        remoteFirmwareUpdater.setListener(listener);
        remoteFirmwareUpdater.start();
    }

    /**
     * The dock counterpart: both its responses and its completion come from the
     * setDockCommandListener table.
     */
    public void startDockIsp(IspTransfer.Listener listener) {
        dockFirmwareUpdater = new IspTransfer(activity, dockConnection, "PTR360D.bin");
        dockFirmwareUpdater.setMessages("dockISPError", "Select_Dock_Address");
        dockFirmwareUpdater.setListener(listener);
        dockFirmwareUpdater.start();
    }

    /**
     * Decodes six-byte remote packets on the UI thread. Unlike the dock tables it never calls
     * acceptPacket, so every six-byte packet goes through this chain. A null listener is ignored.
     */
    public void setRemoteCommandListener(final CommandListener listener) {
        if (listener == null)
            return;
        remoteCommandCallback = listener;
        remoteConnection.setRemoteDataListener(new BleClient.RemoteDataListener() {
            public void onRemoteData(final byte[] data) {
                if ((activity == null) || (activity.isFinishing()))
                    return;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (!((data != null) && (data.length > 0))) {
                            return;
                        }
                        if (!(data.length == 6)) {
                            return;
                        }
                        byte[] header = Arrays.copyOf(data, 3);

                        // Remote init: sends the simple command back, reports 92 at once, 100
                        // after 1 s on mainHandler, and 92 again after 3 s on handler together
                        // with the sendOp54 request.
                        if (IspCommands.startsWith(data, IspCommands.cmdOp52)) {
                            logMessage("remote初始化完成");
                            remoteConnection.sendSimpleCommand();
                            remoteCommandCallback.onCommand(92, data);
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    remoteCommandCallback.onCommand(92, data);
                                    logMessage("取得版本");
                                    remoteConnection.sendOp54();
                                }
                            }, 3000);
                            mainHandler.postDelayed(new Runnable() {
                                public void run() {
                                    remoteCommandCallback.onCommand(100, data);
                                }
                            }, 1000L);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp59Sub1)) {
                            logMessage("REMO_SERV_ISP_START_ACK");
                            String savedAddress = prefs.getString("Select_Remote_Address", "");
                            // Sets the per-address remote ISP flag that gates code 102 below. The
                            // dock table's remote-finish branch clears it.
                            PrefUtils.putPreference(activity, "TorroDor", "remoteISPisUpdate" + savedAddress, true, false);
                            remoteCommandCallback.onCommand(101, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp67)) {
                            logMessage("搖控單步向上");
                            remoteCommandCallback.onCommand(70, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp68)) {
                            logMessage("搖控單步向下");
                            remoteCommandCallback.onCommand(71, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp69)) {
                            logMessage("搖控單步向左");
                            remoteCommandCallback.onCommand(72, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp70)) {
                            logMessage("搖控單步向右");
                            remoteCommandCallback.onCommand(73, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp71)) {
                            logMessage("搖控持續向上");
                            remoteCommandCallback.onCommand(74, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp72)) {
                            logMessage("搖控持續向下");
                            remoteCommandCallback.onCommand(75, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp73)) {
                            logMessage("搖控持續向左");
                            remoteCommandCallback.onCommand(76, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp74)) {
                            logMessage("搖控持續向右");
                            remoteCommandCallback.onCommand(77, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp75)) {
                            logMessage("搖控停止");
                            remoteCommandCallback.onCommand(78, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp83)) {
                            logMessage("搖控拍照");
                            remoteCommandCallback.onCommand(10, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp84Sub0)) {
                            logMessage("搖控錄影");
                            remoteCommandCallback.onCommand(20, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp85)) {
                            logMessage("搖控單一縮小");
                            remoteCommandCallback.onCommand(40, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp86)) {
                            logMessage("搖控單一放大");
                            remoteCommandCallback.onCommand(30, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp89)) {
                            logMessage("搖控連續縮小");
                            remoteCommandCallback.onCommand(41, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp90)) {
                            logMessage("搖控連續放大");
                            remoteCommandCallback.onCommand(31, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp91)) {
                            logMessage("搖控縮放停止");
                            remoteCommandCallback.onCommand(50, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp87)) {
                            logMessage("IR(紅外線模式開啟)");
                            remoteCommandCallback.onCommand(60, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp88)) {
                            logMessage("IR(紅外線模式關閉)");
                            remoteCommandCallback.onCommand(61, data);
                        } else if (IspCommands.startsWith(header, IspCommands.cmdOp55)) {
                            logMessage("------------------------get remote ver---------------------------");
                            // Decoded the same way as the dock version reply. Code 90 fires for
                            // FID "FD" with a version below 176: 0xAF gives 175 and fires, 0xB0
                            // gives 176 and does not.
                            remoteFidRaw = data[3];
                            remoteFid = String.format("%02X", data[3]);
                            String ver = String.format("%02X", data[4]);
                            remoteVersion = Integer.parseInt(ver, 16);
                            logMessage("16(Hex):" + ver + "  10(Dec)=" + remoteVersion);
                            logMessage("FID_Remo:" + remoteFid);
                            logMessage("R_Ver:" + remoteVersion);
                            if ((remoteFid.equals("FD")) && (remoteVersion >= 0) && (remoteVersion < 176))
                                remoteCommandCallback.onCommand(90, data);
                            logMessage("-----------------------------------------------------------------");
                        } else if (Arrays.equals(header, IspCommands.cmdOpNeg111)) {
                            if (remoteFirmwareUpdater != null) {
                                remoteFirmwareUpdater.handleResponse(data);
                            }
                            String savedAddress = prefs.getString("Select_Remote_Address", "");
                            boolean ispIsUpdate = prefs.getBoolean("remoteISPisUpdate" + savedAddress, false);
                            if (ispIsUpdate)
                                remoteCommandCallback.onCommand(102, data);
                        } else if (Arrays.equals(header, IspCommands.cmdOp93)) {
                            // Byte 5 is relayed unchanged to the dock through sendOp31Command when
                            // the dock is connected. No callback code is produced.
                            String modeHex = String.format("%02X", data[5]);
                            logMessage("gimbalChangeMode:" + modeHex);
                            if ((dockConnection != null) && (dockConnection.connected))
                                dockConnection.sendOp31Command(data[5]);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp26Sub1)) {
                            remoteCommandCallback.onCommand(105, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp26)) {
                            remoteCommandCallback.onCommand(104, data);
                        } else if (IspCommands.startsWith(data, IspCommands.cmdOp27)) {
                            remoteCommandCallback.onCommand(265, data);
                        }
                    }
                });
            }
        });
    }

    /**
     * True only after a version reply with FID "FD" and version 35 or higher, and only while
     * DeviceCapabilities.isGimbalDockInfo is false for the dock client. needsDockUpdate uses the
     * same test with 20, so every dock that passes this test also passes that one.
     */
    public boolean canUpdateDock() {
        return ("FD".equals(dockFid)) && (dockVersion >= 35) && (!DeviceCapabilities.isGimbalDockInfo(dockConnection));
    }

    public boolean isDockFlagSet() {
        return dockStatusFlag;
    }

    public int getDockVersion() {
        return dockVersion;
    }

    public int getDockLevel() {
        return dockLevel;
    }

    /**
     * Sets the static bleSupported flag. When LE is supported, it fetches the adapter and replaces
     * scannedDevices with an empty list, dropping earlier results. Without LE support the adapter
     * and list keep their previous values, which are null on a first call. The adapter can still
     * be null on a device without Bluetooth, which isBluetoothReady checks.
     */
    public boolean initBluetooth() {
        bleSupported = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        if (bleSupported) {
            this.bluetoothManager = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE));
            this.bluetoothAdapter = this.bluetoothManager.getAdapter();

            this.scannedDevices = new ArrayList<>();
        }

        return bleSupported;
    }

    /**
     * True only when LE is supported and an adapter was obtained.
     */
    public boolean isBluetoothReady() {
        return bleSupported ? this.bluetoothAdapter != null : false;
    }

    public boolean isDockConnected() {
        if (dockConnection != null) {
            return dockConnection.connected;
        }
        return false;
    }

    public boolean isRemoteConnected() {
        if (remoteConnection != null) {
            return remoteConnection.connected;
        }
        return false;
    }

    public void setDockReadyCallback(BleClient.ReadyCallback listener) {
        if (dockConnection != null) {
            dockConnection.setReadyCallback(listener);
        }
    }

    public BleClient getDockConnection() {
        return dockConnection;
    }

    public void setRemoteReadyCallback(BleClient.ReadyCallback listener) {
        if (remoteConnection != null) {
            remoteConnection.setReadyCallback(listener);
        }
    }

    public BleClient getRemoteConnection() {
        return remoteConnection;
    }

    /**
     * Same wrapping as setDockStatusListener, for the remote: state 0 disconnects and closes the
     * remote client, then starts the reconnect chain.
     */
    public void setRemoteStatusListener(final BleClient.StatusListener listener) {
        if (remoteConnection != null)
            remoteConnection.setStatusListener(new BleClient.StatusListener() {
                @Override
                public void onStatus(int state) {
                    if (state == 0) {
                        pauseRemote();
                        initBluetooth();
                        mainHandler.post(startScanTask);
                    }
                    if (listener != null) {
                        listener.onStatus(state);
                    }
                }
            });
    }

    /**
     * Installs the same wrapper on the dock client as setDockStatusListener does.
     */
    public void addDockStatusListener(final BleClient.StatusListener listener) {
        if (dockConnection != null)
            dockConnection.setStatusListener(new BleClient.StatusListener() {
                @Override
                public void onStatus(int state) {
                    if (state == 0) {
                        pauseDock();
                        initBluetooth();
                        mainHandler.post(startScanTask);
                    }
                    if (listener != null) {
                        listener.onStatus(state);
                    }
                }
            });
    }

    /**
     * Null until initBluetooth has run on a device with LE support.
     */
    public BluetoothAdapter getAdapter() {
        return bluetoothAdapter == null ? null : bluetoothAdapter;
    }

    public ArrayList<BluetoothDevice> getScannedDevices() {
        return scannedDevices;
    }

    /**
     * Does nothing without an adapter. Clearing scanning also ends startScan's polling thread
     * after its current tick.
     */
    public void stopScan() {
        if (this.bluetoothAdapter == null) {
            return;
        }
        this.scanning = false;
        if (this.scanListener != null) {
            this.scanListener.onScanToggled(false);
        }
        this.bluetoothAdapter.stopLeScan(this.leScanCallback);
    }

    /**
     * Stops scanning, sends sendOp23 then sendOp24 to a connected dock, and sendOp62 to a
     * connected remote. The links stay open.
     */
    public void stopAll() {
        stopScan();
        if ((dockConnection != null) && (dockConnection.connected)) {
            dockConnection.sendOp23();
            dockConnection.sendOp24();
        }
        if ((remoteConnection != null) && (remoteConnection.connected)) {
            stopRemoteSession();
        }
    }

    /**
     * Closes both clients without disconnecting first. pauseAll only disconnects, and pauseDock
     * and pauseRemote do both, disconnect then close.
     */
    public void closeAll() {
        if (dockConnection != null) {
            dockConnection.close();
        }
        if (remoteConnection != null) {
            remoteConnection.close();
        }
    }

    public void pauseAll() {
        if (dockConnection != null) {
            dockConnection.disconnect();
        }
        if (remoteConnection != null) {
            remoteConnection.disconnect();
        }
    }

    public void pauseDock() {
        if (dockConnection != null) {
            dockConnection.disconnect();
            dockConnection.close();
        }
    }

    public void pauseRemote() {
        if (remoteConnection != null) {
            remoteConnection.disconnect();
            remoteConnection.close();
        }
    }

    /**
     * Sends only over a live link. The start, stop and trigger methods below send whenever the
     * client exists, connected or not.
     */
    public void refreshDock() {
        if ((dockConnection != null) && (dockConnection.connected)) {
            dockConnection.sendOp24();
        }
    }

    public void startDockSession() {
        if (dockConnection != null) {
            dockConnection.sendOp10();
        }
    }

    public void startDockTask() {
        if (dockConnection != null) {
            dockConnection.sendOp22();
        }
    }

    public void stopDockTask() {
        if (dockConnection != null) {
            dockConnection.sendOp23();
        }
    }

    public void startRemoteStream() {
        if (remoteConnection != null) {
            remoteConnection.sendOp58();
        }
    }

    public void triggerDock() {
        if (dockConnection != null) {
            dockConnection.sendOp61();
        }
    }

    /**
     * Sent 2 s after a video countdown when auto face tracking is set: switches the dock's
     * tracking on.
     */
    public void enableAutoTracking() {
        if ((dockConnection != null) && (dockConnection.connected)) {
            dockConnection.sendToggleCommand(true);
        }
    }

    /**
     * Acknowledges the dock's capture key (dock code 400).
     */
    public void notifyCaptureKey() {
        if ((dockConnection != null) && (dockConnection.connected)) {
            dockConnection.sendSimpleCommand();
        }
    }

    public void stopRemoteSession() {
        if (remoteConnection != null) {
            remoteConnection.sendOp62();
        }
    }

    /**
     * The same test as canUpdateDock with a threshold of 20. It gates sendOp44 after the version
     * reply and the dockLevel update.
     */
    public boolean needsDockUpdate() {
        return ("FD".equals(dockFid)) && (dockVersion >= 20) && (!DeviceCapabilities.isGimbalDockInfo(dockConnection));
    }

    /**
     * onScanToggled follows setScanning, startScan (true) and stopScan (false). onDevicesUpdated
     * fires on every 250 ms tick. onScanReset fires from finishTask just before the scan restarts.
     */
    public interface ScanListener {
        void onScanReset();

        void onDevicesUpdated(List<UpdateMessage> dockDevices, List<UpdateMessage> remoteDevices);

        void onScanToggled(boolean running);
    }

    /**
     * Called from the reconnect chain only: onFinished when it starts, onResult(false) when a dock
     * connect begins, onResult(true) or onRetryResult(true) when a saved dock or remote is not
     * found or unreadable, and onRetry from notifyStateTask.
     */
    public interface ConnectionListener {
        void onFinished();

        void onResult(boolean notFound);

        void onRetry();

        void onRetryResult(boolean notFound);
    }

    /**
     * Receives true once a connect has been started, and false after a toggle-off disconnect.
     */
    public interface SelectListener {
        void onSelected(boolean toggled);
    }

    /**
     * Both dock tables ask acceptPacket first, and a true return ends decoding of that packet.
     * onCommand receives the code and the raw packet, which is six bytes on every path that
     * reaches it.
     */
    public interface CommandListener {
        void onCommand(int command, byte[] packet);

        boolean acceptPacket(byte[] packet);
    }

}
