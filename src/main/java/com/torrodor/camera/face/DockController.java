/*
 * A handler that waits through a short countdown, then checks dock.dockLimitState against the
 * active camera facing. If they match, it sends a platform command and calls
 * onPauseChanged(false), followed by onPauseChanged(true) 2500 ms later. startDockTimer runs a
 * java.util.Timer on a background thread that posts message 1 to this handler. Message 0 cancels
 * the timer, clears the queue and reports onStateChanged(false). setDock and setCameraView must be
 * called before message 1 is handled, because both fields are dereferenced without a null check.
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

public class DockController extends Handler {

    private DockListener listener;
    private CameraView cameraView;
    private DockRemoteManager dock;
    private Timer timer;

    public interface DockListener {
        void onStateChanged(boolean isCalibrated);
        void onPauseChanged(boolean pause);
    }

    private void log(String msg) {
        Logger.logDebug(msg);
    }

    /**
     * Synchronized because it is called both from the timer thread inside the task and from the
     * handler thread on message 0.
     */
    private synchronized void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void startDockTimer() {
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            // The task runs immediately and then every 1000 ms. count reaches 0 on the second run,
            // so message 1 is posted about one second after the start.
            int count = 2;
            @Override
            public void run() {
                log("dockTimer倒數:" + count);
                if (--count == 0) {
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

    public void setListener(DockListener listener){
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 0) {
            cancelTimer();
            // Clearing the queue also drops any pending onPauseChanged(true) callback posted by an
            // earlier message 1.
            removeCallbacksAndMessages(null);
            if (listener != null) {
                listener.onStateChanged(false);
            }
        } else if (msg.what == 1) {
            // With no connection or a disconnected link, handling ends before the delayed callback
            // is posted.
            if (dock.getDockConnection() == null || !dock.getDockConnection().connected) {
                return;
            }
            if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT && dock.dockLimitState == 2) {
                log("前鏡頭 下極限 抬頭");
                if (listener != null) {
                    listener.onPauseChanged(false);
                }
                dock.getDockConnection().sendPlatformOp40(0, 2,1);
            } else if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK && dock.dockLimitState == 1) {
                log("後鏡頭 上極限 抬頭");
                if (listener != null) {
                    listener.onPauseChanged(false);
                }
                dock.getDockConnection().sendPlatformOp38(0, 2,1);
            }
            // Posted whether or not either limit branch matched, so every connected message 1 is
            // followed by onPauseChanged(true) after 2500 ms.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPauseChanged(true);
                    }
                }
            }, 2500);
        }
    }

}
