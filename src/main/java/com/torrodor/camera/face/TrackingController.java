/*
 * A handler that drives a timed dock sequence as a message-based state machine. startTrackTimer
 * counts down on a Timer thread, sets tracking and posts message 1, which sends a start command
 * chosen by camera facing. That leads into a loop: message 2 performs one step, 4 sends a platform
 * command, and 3 decides whether to step again. After four steps, message 5 increments toggleCount
 * and restarts the loop. Delayed commands run through the separate handler field, while
 * transitions are messages to this handler, so stopping has to clear both queues.
 */
package com.torrodor.camera.face;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.torrodor.camera.CameraView;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.lib.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class TrackingController extends Handler {

    private TrackingListener listener;
    private Timer timer;
    private int stepCount = 0;
    private int toggleCount = 0;
    private CameraView cameraView;
    private DockRemoteManager dock;
    /**
     * Separate queue for the delayed runnables. It is bound to the looper of the thread that
     * constructs the controller.
     */
    private Handler handler = new Handler();
    /**
     * Set only by the countdown and cleared by message 0. Messages 1 to 5 all check it, so
     * clearing it stops any further steps.
     */
    private boolean tracking = false;

    public interface TrackingListener {
        void onStateChanged(boolean isCalibrated);
        void onPauseChanged(boolean pause);
    }

    private void log(String msg) {
        Logger.logDebug(msg);
    }

    private synchronized void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void startTrackTimer() {
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            // Runs at 0 ms and then every 1000 ms, so the tenth run, about nine seconds after the
            // start, brings count to 0.
            int count = 10;
            @Override
            public void run() {
                log("timer倒數:" + count);
                if (--count == 0) {
                    // This runs on the timer thread, and tracking is set only when a listener is
                    // present; without one, message 1 returns early.
                    if (listener != null) {
                        listener.onPauseChanged(true);
                        tracking = true;
                    }
                    sendMessage(obtainMessage(1));
                    cancelTimer();
                }
            }
        }, 0, 1000);
    }

    public void setDock(DockRemoteManager dock) {
        this.dock = dock;
    }

    public void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    public void setListener(TrackingListener listener){
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 0) {
            // Stop is ignored unless tracking is set or the countdown is still pending.
            if (tracking || timer != null) {
                tracking = false;
                stepCount = 0;
                toggleCount = 0;
                if (dock.getDockConnection() != null) {
                    dock.getDockConnection().sendOp41();
                }
                if (listener != null) {
                    listener.onStateChanged(false);
                    listener.onPauseChanged(false);
                }
                cancelTimer();
                // Both queues are cleared so that no delayed command or pending state message
                // continues the loop after the stop.
                handler.removeCallbacksAndMessages(null);
                removeCallbacksAndMessages(null);
                log("停止自動追蹤");
            }
        } else if (msg.what == 1) {
            // The counters reset before the tracking check, so even an ignored start clears them.
            stepCount = 0;
            toggleCount = 0;
            if (!tracking || dock.getDockConnection() == null || !dock.getDockConnection().connected) {
                return;
            }
            log("開始");
            if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                dock.getDockConnection().sendFourByteCommand((byte) 0x25, 0, 2, 2);
            } else {
                dock.getDockConnection().sendFourByteCommand((byte) 0x27, 0, 2, 2);
            }
            // One second after the start command, sendOp41 is sent and the first step message
            // follows.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dock.getDockConnection().sendOp41();
                    sendMessage(obtainMessage(2));
                }
            }, 1000);
        } else if (msg.what == 2) {
            if (tracking && dock.getDockConnection() != null && dock.getDockConnection().connected) {
                log("轉動");
                // stepCount counts the steps in the current pass, and message 3 compares it with
                // 4.
                stepCount++;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dock.getDockConnection().sendFourByteCommand((byte) 0x25, 1, 0, 2);
                    }
                }, 100);
                // The 8400 ms delay is measured from when message 2 is handled, so it includes the
                // 100 ms before the step command. With the two 1000 ms delays of messages 4 and 3,
                // each step takes about 10.4 s.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dock.getDockConnection().sendOp41();
                        sendMessage(obtainMessage(4));
                    }
                }, 8400);
            }
        } else if (msg.what == 3) {
            if (!tracking) {
                return;
            }
            log("msg.what == 3");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Example: the first message 2 makes stepCount 1, so steps repeat until the
                    // fourth message 2 makes it 4, and this check then posts message 5 instead.
                    if (stepCount < 4) {
                        sendMessage(obtainMessage(2));
                    } else {
                        sendMessage(obtainMessage(5));
                    }
                }
            }, 1000);
        } else if (msg.what == 4) {
            if (!tracking || dock.getDockConnection() == null || !dock.getDockConnection().connected) {
                return;
            }
            log("msg.what == 4");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The parity of toggleCount picks Op34 or Op36, and the back camera makes the
                    // opposite choice from the front. Since message 5 increments toggleCount,
                    // successive passes alternate between the two.
                    boolean odd = toggleCount % 2 != 0;
                    if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        if (odd) {
                            dock.getDockConnection().sendPlatformOp36(0, 2, 2);
                        } else {
                            dock.getDockConnection().sendPlatformOp34(0, 2, 2);
                        }
                    } else {
                        if (odd) {
                            dock.getDockConnection().sendPlatformOp34(0, 2, 2);
                        } else {
                            dock.getDockConnection().sendPlatformOp36(0, 2, 2);
                        }
                    }
                    sendMessage(obtainMessage(3));
                }
            }, 1000);
        } else if (msg.what == 5) {
            if (!tracking || dock.getDockConnection() == null) {
                return;
            }
            log("msg.what == 5");
            log("暫停");
            // Resetting stepCount and incrementing toggleCount starts the next four-step pass with
            // the other platform command.
            stepCount = 0;
            toggleCount++;
            dock.getDockConnection().sendOp41();
            sendMessage(obtainMessage(2));
        }
    }

}
