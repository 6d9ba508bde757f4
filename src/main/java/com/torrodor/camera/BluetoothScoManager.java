/*
 * Turns Bluetooth SCO audio on and off for the camera through one shared instance from
 * getInstance(), whose init() must run first because every path uses the stored Context and
 * AudioManager. startSco() requires a bonded hands-free or headset device and the user preference.
 * It then registers a BlueScoOpenReceiver for SCO state updates and either starts SCO directly or,
 * on one OPPO model, requests the headset profile proxy so that profileListener restarts SCO and
 * begins voice recognition. stopSco() undoes this, and a separate BluetoothReceiver for adapter
 * and headset events has its own register and unregister pair.
 */
package com.torrodor.camera;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.torrodor.device2.DeviceInfo;
import com.torrodor.lib.GlobalFlags;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.receiver.BlueScoOpenReceiver;
import com.torrodor.receiver.BluetoothReceiver;

import java.util.List;

public class BluetoothScoManager {
    private Context context;
    private AudioManager audioManager = null;
    private CameraView cameraView;
    private BluetoothReceiver bluetoothReceiver;
    private BlueScoOpenReceiver scoReceiver;

    public static BluetoothScoManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        /**
         * Created once, when getInstance() first loads the holder class; it has no Context until
         * init() is called.
         */
        static BluetoothScoManager INSTANCE = new BluetoothScoManager();
    }

    private BluetoothHeadset headset; // 接口代理对象 用于连接成功后返回代理对象
    private BluetoothDevice device;
    BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        // 服务连接
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.e("BtHeadset", "onServiceConnected:" + profile);
            if (profile == BluetoothProfile.HEADSET) {
                // Closes any earlier, different proxy before replacing it, so at most one headset
                // proxy is held open; the same proxy delivered again is kept.
                if (headset != null && headset != proxy) {
                    BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headset);
                }
                headset = (BluetoothHeadset) proxy;
                // 注意，这里只是关闭SCO数据通道，而没有关闭Service连接
                if (audioManager.isBluetoothScoOn()) {
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                }
                // Whether or not SCO was on, it ends up switched on and started here; the stop
                // above makes an already open link restart rather than stay as it was.
                audioManager.setBluetoothScoOn(true); // 蓝牙传输
                audioManager.startBluetoothSco();
                List<BluetoothDevice> list = headset.getConnectedDevices();// 得到已连接的蓝牙设备对象
                // Voice recognition goes only to the first connected device; with none connected
                // nothing starts, and device keeps whatever it held before, possibly null.
                if (list.size() > 0) {
                    device = list.get(0); // 得到远程的蓝牙设备
                    Log.e("BtHeadset", "" + headset.startVoiceRecognition(device));
                }
            }
        }

        // 服务断开
        @Override
        public void onServiceDisconnected(int profile) {
            Log.e("BtHeadset", "onServiceDisconnected:" + profile);
            if (profile == BluetoothProfile.HEADSET) {
                if (headset != null) {
                    // Uses the device recorded by the last connect that found one.
                    headset.stopVoiceRecognition(device);
                }
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                headset = null;
            }
        }
    };

    /**
     * This only requests the proxy; the result arrives later through profileListener, so SCO is
     * not yet on when this method returns.
     */
    private void connectHeadsetProfile() {
        BluetoothManager bluetoothManager =(BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter =bluetoothManager .getAdapter();
        // 要连接到蓝牙耳机Service服务
        adapter.getProfileProxy(this.context, profileListener, BluetoothProfile.HEADSET);
    }

    public void init(Context context, CameraView cameraView) {
        // Must run before startSco(), stopSco() or the receiver methods, which all dereference
        // context or audioManager.
        audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        this.context = context;
        this.cameraView = cameraView;
    }

    public boolean isOppoCph1707() {
        // The comparison ignores case; a match sends startSco() down the profile-proxy path.
        return Build.MANUFACTURER.equalsIgnoreCase("OPPO") && DeviceInfo.MODEL.equalsIgnoreCase("CPH1707");
    }

    /**
     * Returns false without registering anything when no headset is found or the preference is
     * off. Each successful call registers a new SCO receiver in place of the last one.
     */
    public boolean startSco() {
        // Check if we have BT available
        if (!hasBondedHeadset() ||
                !PreferenceStore.isBluetoothHeadset(context)) {
            return false;
        }

        //Register a broadcast receiver to indicate us how is our connection opening
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // The field is overwritten next, so without this the older receiver would stay registered
        // with no reference left to remove it.
        unregisterScoReceiver();
        scoReceiver = new BlueScoOpenReceiver(audioManager, cameraView);
        context.registerReceiver(scoReceiver, filter);

        // On this model the audio mode is set to in-communication, and SCO starts inside
        // profileListener once the headset proxy connects; other devices start SCO immediately.
        if(isOppoCph1707()){
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            connectHeadsetProfile();
        } else {
            if (audioManager != null) {
                try {
                    audioManager.startBluetoothSco();
                    audioManager.setBluetoothScoOn(true);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }

        // True means SCO was requested, not that it is connected; the outcome is delivered to
        // scoReceiver, which was given cameraView.
        return true;
    }

    private void unregisterScoReceiver() {
        // The receiver unregisters itself once SCO connects, so unregisterReceiver may throw here.
        // That case is logged and ignored.
        if (scoReceiver != null) {
            try {
                context.unregisterReceiver(scoReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            scoReceiver = null;
        }
    }

    public void stopSco() {
        unregisterScoReceiver();
        // When the AudioManager does not report SCO on, only the receiver is removed and the
        // microphone mute flag is left untouched.
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            audioManager.stopBluetoothSco();
            audioManager.stopBluetoothSco();
            audioManager.stopBluetoothSco();
            audioManager.stopBluetoothSco();
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setMicrophoneMute(false);
        }
    }

    public boolean hasBondedHeadset() {
        // This stays false without checking any device unless GlobalFlags.loggingEnabled is set;
        // otherwise the scan stops at the first bonded device whose class is hands-free or
        // wearable headset.
        boolean headsetExist = false;
        if (GlobalFlags.loggingEnabled) {
            for (BluetoothDevice bondedDevice : BluetoothAdapter.getDefaultAdapter()
                    .getBondedDevices()) {
                headsetExist = bondedDevice.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
                        || bondedDevice.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET;

                if (headsetExist) break;
            }
        }

        return headsetExist;
    }

    public void registerBluetoothReceiver() {
        // Each call builds a new receiver and replaces the field, so unregisterBluetoothReceiver()
        // only reaches the most recent one.
        bluetoothReceiver = new BluetoothReceiver(audioManager, this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);//发现设备
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);//蓝牙配对状态
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);//可被发现状态变化时广播
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);//适配器状态变化时广播
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        context.registerReceiver(bluetoothReceiver, filter);
    }

    public void unregisterBluetoothReceiver() {
        try {
            // Failures, such as the receiver not being registered, are printed and ignored, and
            // the field is not cleared.
            context.unregisterReceiver(bluetoothReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
