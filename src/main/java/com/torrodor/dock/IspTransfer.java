/*
 * Sends an asset file to the device over a BleClient in 20-byte packets, one packet per
 * acknowledgement. start launches a worker thread that wakes every 100 ms. While ready is set, the
 * worker reads the next chunk, records the expected six-byte reply in ackTemplate, clears ready
 * and writes. handleResponse, fed the device's replies, sets ready again on a matching reply and
 * stops once every byte has gone. It reports an error on any other six-byte reply. The listener
 * and the preference keys from setMessages are read during the transfer.
 */
package com.torrodor.dock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;

import com.torrodor.lib.Logger;
import com.torrodor.lib.PrefUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class IspTransfer {
    private Activity activity;
    private BleClient sink;
    /**
     * Holds the size of the latest chunk only, not a running total, and onProgress receives this
     * per-packet count.
     */
    private int lastReadCount = 0;
    private int bytesTransferred = 0;
    /**
     * Volatile because handleResponse runs on the caller's thread while the worker polls this
     * flag.
     */
    private volatile boolean ready = false;
    private int totalLength;
    private InputStream inputStream;
    private byte[] buffer;
    private int packetCounter = 0;
    /**
     * Bytes 3 and 5 are rewritten for each packet with the packet counter and the checksum. A
     * reply must equal all six bytes to count as an acknowledgement.
     */
    private byte[] ackTemplate = {5, -81, -111, 0, 0, 0};
    private String statusMessage;
    private String errorMessage;
    private Listener listener;
    private Thread worker;
    public IspTransfer(Activity activity, BleClient client, String fileName) {
        this.activity = activity;
        sink = client;
        AssetManager assets = activity.getAssets();
        try {
            inputStream = assets.open(fileName);
            // If the asset cannot be opened, inputStream stays null and start reports onError
            // instead of sending.
            totalLength = inputStream.available();
            log("totalIspFileLen:" + this.totalLength);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void log(String message) {
        Logger.logDebug(message);
    }

    /**
     * XORs every byte, so trailing zero padding leaves the result unchanged; {1, 2, 3} gives
     * 1^2=3, then 3^3=0. The byte is sign-extended on return, and the caller narrows it back. An
     * empty array throws at buffer[0].
     */
    private int checksum(byte[] buffer) {
        int len = buffer.length;
        byte result = buffer[0];
        for (int i = 1; i < len; i++) {
            result ^= buffer[i];
        }
        return result;
    }

    /**
     * Interrupting the worker makes its sleep throw InterruptedException, which ends the loop and
     * closes the stream in its finally block.
     */
    private void stop() {
        ready = false;
        // if the worker is not null, then close it
        if (worker != null && !worker.isInterrupted()) {
            worker.interrupt();
            worker = null;
        }

    }

    private void registerBatteryReceiver() {
        //BatteryLevel
        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering on the first delivery makes this log only once. A level of 45 on a
                // scale of 50 prints 90%, and missing extras print -1.
                context.unregisterReceiver(this);
                int rawlevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                int level = -1;
                if (rawlevel >= 0 && scale > 0) {
                    level = rawlevel * 100 / scale;
                }
                log("Battery Level Remaining: " + level + "%");
            }
        };
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        activity.registerReceiver(br, batteryFilter);
    }

    public void complete() {
        if (listener != null)
            listener.onComplete();
    }

    public void setListener(Listener v) {
        listener = v;
    }

    public void setMessages(String status, String error) {
        this.statusMessage = status;
        this.errorMessage = error;
    }

    public interface Listener {
        void onStart(int count);

        void onProgress(int sent);

        void onComplete();

        void onError();
    }

    /**
     * Replies of any length other than six, including null, are ignored.
     */
    public void handleResponse(byte[] value) {
        int length = 0;
        if (value != null && value.length > 0) {
            length = value.length;
        }
        if (length == 6) {
            if (Arrays.equals(value, ackTemplate)) {
                // After the final ack ready stays false and the worker is interrupted to end its
                // loop.
                if (bytesTransferred == totalLength) {
                    log("結束");
                    stop();
                    PrefUtils.putPreference(activity, "TorroDor", statusMessage, false, false);

                } else {
                    ready = true;
                    if (listener != null) listener.onProgress(lastReadCount);
                }
            } else {
                log("更新錯誤");
                stop();
                PrefUtils.putPreference(activity, "TorroDor", statusMessage, true, false);
                PrefUtils.putPreference(activity, "TorroDor", errorMessage, "", false);
                if (listener != null) {
                    listener.onError();
                }
            }
        }
    }

    public void start() {
        if (inputStream == null) {
            if (listener != null) listener.onError();
            return;
        }
        if (listener != null)
            listener.onStart(totalLength);
        ready = true;
        registerBatteryReceiver();
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The <= test keeps the loop polling after the last chunk, and the loop ends
                    // when stop interrupts the sleep.
                    while (bytesTransferred <= totalLength) {
                        Thread.sleep(100);
                        if (!ready)
                            continue;
                        // A fresh 20-byte buffer on each pass means the length check below always
                        // holds and a short last read is padded with zeros.
                        buffer = new byte[20];
                        try {
                            int xor = 0;

                            lastReadCount = inputStream.read(buffer, 0, 20); // read file and keep counter of the last read so we send the correct number of bytes remaining
                            bytesTransferred = bytesTransferred + lastReadCount;
                            if (buffer.length > 0 && buffer.length == 20) {
                                xor = checksum(buffer);
                                log("xorValue:" + String.format("%02X", (byte) xor));
                            }
                            // After the packet with counter 255, packetCounter is 256, so the next
                            // test (257 > 256) resets it to 0 before it is stored. The stored
                            // counter therefore runs 0 to 255 and then starts again.
                            if (packetCounter + 1 > 256) {
                                packetCounter = 0;
                                ackTemplate[3] = (byte) packetCounter;
                            } else {
                                ackTemplate[3] = (byte) (packetCounter);
                            }

                            packetCounter++;
                            ackTemplate[5] = (byte) xor;

                            // Cleared after ackTemplate is updated and before the write. A reply
                            // to this packet is then compared with its own counter and checksum,
                            // and the next packet waits for it.
                            ready = false;
                            sink.writeBytesPrefix(buffer, lastReadCount);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (InterruptedException e) {
                    log("Exception:" + e);
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        worker.start();
    }
}
