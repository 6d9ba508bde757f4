/* Stand-in for the gimbal dock and its remote (Bluetooth LE devices, not rebuilt). It is the device end of the GATT link
   com.torrodor.dock.BleClient opens: service ffe0 with the write characteristic ffe1 and the notify characteristic ffe2,
   frames 05 AF op a b c. It answers the frames the app waits for: start (2 -> 3, then the start-up done report 5, after
   which the app asks the version) and remote start (51 -> 52), versions
   (6 -> 7, 54 -> 55), battery level (44 -> 45), status flag (18 -> 18 02 flag), pan/tilt feedback (97/98 -> 105/106,
   capture pulse 48 -> 105 + 106), pan/tilt to a heading (99/100, turning at 60 degrees a second -> 107/108 on
   arrival), tilt correction (13 -> 14), follow moves (37-40: turning each axis with steps at 5 degrees a second a
   speed step) and timed moves (101-104: turning at a/b degrees a second), each until the axis's next move, the halt
   41 or the refresh 24, kept for getMoves(), no answer; panorama steps (33/35 -> 42) and their acks, the shutter and
   preset keys a user presses (05 AF 53, 05 AF 5E), and
   the firmware update: ISP start (10 -> 11,
   58 -> 59 01), every packet acked 05 AF 91 <counter> 00 <xor>, and after the last packet (a short one, or none for a
   second) the finish 05 AF 9E 00 (dock) / 9E 01 (remote, relayed through the dock it is paired with). During the update
   a 6-byte 05 AF frame is still taken as a command, anything else as a firmware packet.
   Only android APIs are used; the host (the tests' helper) hands it each new GATT link through attach() and shows its
   advertisement (scanRecord()) to the scanners. */
package stubs.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class StandInBleDevice {
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long ISP_IDLE_MS = 1000;
    /** Degrees a second it turns at to a heading it is sent to (99/100). */
    private static final double TURN_SPEED = 60;
    /** Degrees a second a follow move (37-40) turns at for each step of its speed value. */
    private static final double FOLLOW_SPEED = 5;

    private final String name;
    private final boolean remote;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private StandInBleDevice pairedDock;
    private Link link;

    private final int firmwareId = 0xFD;
    private int firmwareVersion = 0xB0;
    private final int level = 100;
    private boolean statusFlag;
    private int pan;
    private int tilt;
    /** The move of each axis (0 pan, 1 tilt): degrees a second, since when (wall clock, ms), and how many so far. */
    private final double[] speed = new double[2];
    private final long[] since = new long[2];
    private final int[] moveCount = new int[2];
    private boolean inIsp;
    private int ispPackets;
    private Timer ispTimer;
    private final List<int[]> moves = new ArrayList<>();

    public StandInBleDevice(String name, boolean remote) {
        this.name = name;
        this.remote = remote;
    }

    public String getName() {
        return name;
    }

    /** The firmware version it reports (current: 0xB0); a test sets an old one to see the update offered. */
    public void setFirmwareVersion(int version) {
        firmwareVersion = version;
    }

    /** The user turns the dock by hand (or with its joystick) to the given pan and tilt. */
    public synchronized void turnTo(int pan, int tilt) {
        turn(0, 0);
        turn(1, 0);
        this.pan = pan;
        this.tilt = tilt;
    }

    /** Where it points now (pan, tilt in degrees), as a user reads it off the dock. */
    public synchronized int[] getHeading() {
        return new int[]{heading(0), heading(1)};
    }

    /** Where an axis (0 pan, 1 tilt) points now, with its move's turn so far. */
    private synchronized int heading(int axis) {
        double turned = speed[axis] * (System.currentTimeMillis() - since[axis]) / 1000;
        return (int) ((Math.round((axis == 0 ? pan : tilt) + turned) % 360 + 360) % 360);
    }

    /** An axis stops where its move has got to, then turns on from there at that speed (degrees a second). */
    private synchronized void turn(int axis, double degreesPerSecond) {
        if (axis == 0) pan = heading(0);
        else tilt = heading(1);
        speed[axis] = degreesPerSecond;
        since[axis] = System.currentTimeMillis();
        moveCount[axis]++;
    }

    /** An axis turns the shorter way to the heading and, once there, reports it (107/108), unless another move came first. */
    private synchronized void moveTo(final int axis, final int degrees) {
        int diff = ((degrees - heading(axis)) % 360 + 540) % 360 - 180;
        turn(axis, diff < 0 ? -TURN_SPEED : TURN_SPEED);
        final int move = moveCount[axis];
        final Timer arrival = new Timer(true);
        arrival.schedule(new TimerTask() {
            @Override
            public void run() {
                arrival.cancel();
                synchronized (StandInBleDevice.this) {
                    if (moveCount[axis] != move) return;
                    turn(axis, 0);
                    if (axis == 0) pan = degrees;
                    else tilt = degrees;
                }
                reply(107 + axis, degrees >> 8 & 0xff, degrees & 0xff, 0);
            }
        }, Math.round(Math.abs(diff) * 1000 / TURN_SPEED));
    }

    /** The user presses the shutter key on the device: it sends its key frame (05 AF 53). */
    public void pressShutterKey() {
        reply(83, 0, 0, 0);
    }

    /** The user presses a preset key on the device to save (or recall) preset index: it sends 05 AF 5E index 0 (1). */
    public void pressPresetKey(int index, boolean recall) {
        reply(94, index, recall ? 1 : 0, 0);
    }

    /** A remote reports the end of its firmware update through the dock it is paired with. */
    public void setPairedDock(StandInBleDevice dock) {
        pairedDock = dock;
    }

    /** The advertisement: its complete local name and the 16-bit service ffe0. */
    public byte[] scanRecord() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[nameBytes.length + 6];
        record[0] = (byte) (nameBytes.length + 1);
        record[1] = 0x09;
        System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
        int at = nameBytes.length + 2;
        record[at] = 3;
        record[at + 1] = 0x03;
        record[at + 2] = (byte) 0xE0;
        record[at + 3] = (byte) 0xFF;
        return record;
    }

    /** The GATT service a new link discovers. */
    public BluetoothGattService newService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        return service;
    }

    /**
     * Takes a new link: returns the callback the host's GATT calls, which passes every event on to the app's callback
     * and answers the app's writes.
     */
    public BluetoothGattCallback attach(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattService service) {
        link = new Link(gatt, app, service.getCharacteristic(NOTIFY));
        return link;
    }

    private void reply(int op, int a, int b, int c) {
        final Link target = link;
        if (target == null) return;
        final byte[] frame = {5, (byte) 0xAF, (byte) op, (byte) a, (byte) b, (byte) c};
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (target == link) target.notifyApp(frame);
            }
        });
    }

    private void onFrame(byte[] data) {
        boolean command = data.length == 6 && data[0] == 5 && data[1] == (byte) 0xAF;
        if (inIsp && !command) {
            onIspPacket(data);
            return;
        }
        if (!command) return;
        int op = data[2];
        int a = data[3] & 0xff;
        int b = data[4] & 0xff;
        int c = data[5] & 0xff;
        switch (op) {
            case 2:
                // The start is acknowledged; once started, the dock reports its start-up done.
                reply(3, 0, 0, 0);
                reply(5, 0, 0, 0);
                break;
            case 51: reply(52, 0, 0, 0); break;
            case 6: reply(7, firmwareId, firmwareVersion, 0); break;
            case 54: reply(55, firmwareId, firmwareVersion, 0); break;
            case 44: if (a == 0) reply(45, 0, 0, level); break;
            case 18:
                if (a == 0 && b == 0) reply(18, 2, statusFlag ? 1 : 0, 0);
                else if (a == 1) statusFlag = b != 0;
                break;
            case 97: reportHeading(0); break;
            case 98: reportHeading(1); break;
            case 13:
                // The tilt correction (the biaxial dock's reset): it levels the phone and reports it done.
                tilt = 0;
                reply(14, 0, 0, 0);
                break;
            case 48:
                // The capture key pulse (48, then 47): the dock reports where it points, pan then tilt.
                reportHeading(0);
                reportHeading(1);
                break;
            case 99: moveTo(0, a << 8 | b); break;
            case 100: moveTo(1, a << 8 | b); break;
            case 101: case 102: case 103: case 104:
                // A timed move (PositionSequencer): pan one way or the other (101/102), tilt (103/104), a degrees in
                // b seconds (or their nearest ratio when either is over 255): it turns at that speed until the
                // axis's next move or the halt.
                synchronized (moves) {
                    moves.add(new int[]{op, a, b, c});
                }
                turn(op < 103 ? 0 : 1, b == 0 ? 0 : (op % 2 == 1 ? a : -a) / (double) b);
                break;
            case 41: case 24:
                // The halt, and the refresh the trackers send once their target is in place (DockRemoteManager.refreshDock).
                turn(0, 0);
                turn(1, 0);
                break;
            case 37: case 38: case 39: case 40:
                // A follow move: direction code, horizontal and vertical steps, speed. The pan turns one way on 37/40 and
                // the other on 38/39, the tilt one way on 39/40 and the other on 37/38; an axis without steps stops. Each
                // turns at its speed until the axis's next move or the halt.
                synchronized (moves) {
                    moves.add(new int[]{op, a, b, c});
                }
                turn(0, a == 0 ? 0 : (op == 37 || op == 40 ? c : -c) * FOLLOW_SPEED);
                turn(1, b == 0 ? 0 : (op >= 39 ? c : -c) * FOLLOW_SPEED);
                break;
            case 33: case 35:
                // A panorama step: turns by the step (c) one way or the other, then reports it is done.
                if (a != 0x0A) break;
                pan = (pan + (op == 33 ? c : -c) + 360) % 360;
                reply(42, 0, 0, 0);
                break;
            case -18: reply(-18, a, b, c); break;
            case 10:
                if (!remote) startIsp(11, 0);
                break;
            case 58:
                if (remote) startIsp(59, 1);
                break;
            default:
                break;
        }
    }

    /** Reports where an axis (0 pan, 1 tilt) points: 105 or 106, degrees high byte, low byte. */
    private void reportHeading(int axis) {
        int degrees = heading(axis);
        reply(105 + axis, degrees >> 8 & 0xff, degrees & 0xff, 0);
    }

    /**
     * The follow moves (op 37-40: code, horizontal steps, vertical steps, speed) and timed moves (op 101-104: code,
     * degrees, seconds, 0) received so far, oldest first.
     */
    public List<int[]> getMoves() {
        synchronized (moves) {
            return new ArrayList<>(moves);
        }
    }

    /** The device goes out of reach: its link goes down and the app hears of it as from the phone's stack. */
    public void dropLink() {
        if (link != null) link.gatt.disconnect();
    }

    private void startIsp(int ack, int a) {
        inIsp = true;
        ispPackets = 0;
        reply(ack, a, 0, 0);
    }

    private void onIspPacket(byte[] packet) {
        int xor = 0;
        for (byte value : packet) xor ^= value;
        reply(0x91, ispPackets & 0xff, 0, xor & 0xff);
        ispPackets++;
        if (ispTimer != null) ispTimer.cancel();
        if (packet.length < 20) {
            finishIsp();
            return;
        }
        ispTimer = new Timer(true);
        ispTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (inIsp) finishIsp();
                    }
                });
            }
        }, ISP_IDLE_MS);
    }

    private void finishIsp() {
        inIsp = false;
        StandInBleDevice reporter = remote && pairedDock != null ? pairedDock : this;
        reporter.reply(0x9E, remote ? 1 : 0, 0, 0);
    }

    /** One GATT link: the host's events go on to the app, the app's writes come to the device. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notify;

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.gatt = gatt;
            this.app = app;
            this.notify = notify;
        }

        void notifyApp(byte[] frame) {
            notify.setValue(frame);
            app.onCharacteristicChanged(gatt, notify);
        }

        /** Like a real stack, the app hears of a connection change later, not inside its own call. */
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            if (newState != BluetoothProfile.STATE_CONNECTED && link == this) {
                link = null;
                inIsp = false;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    app.onConnectionStateChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            if (WRITE.equals(characteristic.getUuid()) && value != null) onFrame(value.clone());
            app.onCharacteristicWrite(gatt, characteristic, status);
        }
    }
}
