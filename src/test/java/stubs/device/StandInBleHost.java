package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;

/**
 * Test helper: registers a {@link StandInBleDevice} with Robolectric's Bluetooth shadows (an LE-capable host with
 * Bluetooth on). The device gets a name
 * under its address, shows its advertisement to every LE scan every 500 ms of the main looper, and takes each GATT
 * link the app opens to it (the connection comes up on the main looper, as a real one comes later).
 */
public final class StandInBleHost {

    private StandInBleHost() {
    }

    public static StandInBleDevice register(String address, String name, boolean remote) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        final StandInBleDevice peer = new StandInBleDevice(name, remote);
        final Handler handler = new Handler(Looper.getMainLooper());
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            BluetoothGattService service = peer.newService();
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(characteristic);
            }
            shadow.setGattCallback(peer.attach(gatt, shadow.getGattCallback(), service));
            handler.post(() -> shadow.notifyConnection(address));
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    scan.onLeScan(device, -50, peer.scanRecord());
                }
                handler.postDelayed(this, 500);
            }
        }, 500);
        return peer;
    }

    /** The app's dock and remote links are process-wide: drops them, as deselecting a device does, before the next test. */
    public static void dropLinks() {
        com.torrodor.dock.DockRemoteManager manager = new com.torrodor.dock.DockRemoteManager(
                org.robolectric.Robolectric.buildActivity(android.app.Activity.class).get());
        for (com.torrodor.dock.BleClient client : new com.torrodor.dock.BleClient[]{manager.getDockConnection(), manager.getRemoteConnection()}) {
            client.disconnect();
            client.close();
        }
    }

    /**
     * Lets a connecting screen scan and link (the scanner reports from its own thread, the link and the dock's answers
     * run on the main looper) until it starts the next activity, at most {@code tries} half-seconds: that intent, or null.
     */
    public static android.content.Intent awaitStarted(android.app.Activity connect, int tries) throws InterruptedException {
        android.content.Intent started = null;
        for (int i = 0; i < tries && started == null; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            started = shadowOf(connect).getNextStartedActivity();
        }
        return started;
    }
}
