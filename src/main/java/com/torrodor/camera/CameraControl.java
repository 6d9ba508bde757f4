package com.torrodor.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.os.CountDownTimer;
import android.os.Handler;

import com.torrodor.dock.DockRemoteManager;
import com.torrodor.lib.Logger;
import com.torrodor.lib.PreferenceStore;

/**
 * The dock camera screen's shooting modes (integration.Main): face modes 501 single, 502 couple,
 * 503 group and 504 follow without shots drive FaceView / FaceSurfaceView.setMode 1-4; 600 is IR
 * remote tracking; 700 is manual control by the remote's arrow keys (70-75, 78 stop). It also runs
 * the photo countdown of the capture button and the remote.
 */
public class CameraControl {

    public interface ControlListener {
        /** A mode is about to replace oldMode (-1: none). */
        void onModeChanged(int oldMode);

        /** mode started: RESULT_OK, or RESULT_CANCELED when it was already on and is resumed. */
        void onModeResult(int mode, int resultCode);

        void onManualMode();
    }

    public interface CountdownListener {
        void onStart();

        void onTick(int seconds);

        void onEnd();
    }

    private static final int MODE_NONE = -1;
    private static final int MODE_IR = 600;
    private static final int MODE_MANUAL = 700;

    private final Activity activity;
    private final DockRemoteManager dock;
    private final CameraView cameraView;
    private FaceView faceView;
    private FaceSurfaceView faceSurfaceView;
    private ControlListener listener;
    private final Handler handler = new Handler();

    /** The face mode (501-504) in force, or MODE_NONE. */
    private int faceMode = MODE_NONE;
    /** IR remote tracking (600) runs; face views are idle meanwhile. */
    private boolean irMode;
    private boolean active;
    /** The mode the face views run in (1-4), or MODE_NONE. */
    private int viewMode = MODE_NONE;
    private CountDownTimer countDownTimer;
    private CountdownListener countdownListener;

    public CameraControl(Activity activity, DockRemoteManager dock, CameraView cameraView, FaceView faceView, FaceSurfaceView faceSurfaceView) {
        this.activity = activity;
        this.dock = dock;
        this.cameraView = cameraView;
        this.faceView = faceView;
        this.faceSurfaceView = faceSurfaceView;
        this.active = true;
    }

    public void setListener(ControlListener listener) {
        this.listener = listener;
    }

    /** The view that takes over (hardware or software detection) runs the current mode. */
    public void setFaceView(FaceView faceView) {
        this.faceView = faceView;
        setViewMode(viewMode);
    }

    public void setFaceSurfaceView(FaceSurfaceView faceSurfaceView) {
        this.faceSurfaceView = faceSurfaceView;
        setViewMode(viewMode);
    }

    private void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        if (faceView != null) {
            faceView.setMode(viewMode);
        }
        if (faceSurfaceView != null) {
            faceSurfaceView.setMode(viewMode);
        }
    }

    private static int viewModeOf(int mode) {
        return mode >= 501 && mode <= 504 ? mode - 500 : MODE_NONE;
    }

    /** Starts face mode 501-504; choosing the mode already on resumes it. */
    public void startFaceMode(int code) {
        if (code < 501 || code > 504) {
            return;
        }
        boolean resumed = faceMode == code && !irMode;
        if (listener != null) {
            listener.onModeChanged(irMode ? MODE_IR : faceMode);
        }
        if (irMode) {
            stopIr();
        }
        faceMode = code;
        setViewMode(viewModeOf(code));
        if (listener != null) {
            listener.onModeResult(code, resumed ? Activity.RESULT_CANCELED : Activity.RESULT_OK);
        }
    }

    /** IR remote tracking (600): the face views stop moving the dock while it runs. */
    public void enterIrMode() {
        resetCountdown();
        if (listener != null) {
            listener.onModeChanged(irMode ? MODE_IR : faceMode);
        }
        irMode = true;
        setViewMode(MODE_NONE);
        if (listener != null) {
            listener.onModeResult(MODE_IR, Activity.RESULT_OK);
        }
    }

    public void exitIrMode() {
        if (!irMode) {
            return;
        }
        stopIr();
        if (listener != null) {
            listener.onModeChanged(MODE_IR);
        }
        applyState();
    }

    private void stopIr() {
        irMode = false;
        if (dock.getRemoteConnection() != null && dock.getRemoteConnection().connected) {
            dock.getRemoteConnection().sendOp63();
        }
    }

    /** A remote arrow key (70-75, 78 stop) moves the dock by hand (mode 700). */
    public void setCaptureMode(int keyCode) {
        if (listener != null) {
            listener.onModeChanged(MODE_MANUAL);
            listener.onManualMode();
        }
        handleKey(keyCode);
    }

    /** Directions are swapped for the front camera, whose preview is mirrored. */
    private void handleKey(int keyCode) {
        if (dock.getDockConnection() == null) {
            return;
        }
        boolean front = cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT;
        switch (keyCode) {
            case 72:
                if (front) dock.getDockConnection().sendOp37Triple(1, 0, 2);
                else dock.getDockConnection().sendOp39Triple(1, 0, 2);
                break;
            case 73:
                if (front) dock.getDockConnection().sendOp39Triple(1, 0, 2);
                else dock.getDockConnection().sendOp37Triple(1, 0, 2);
                break;
            case 74:
                if (front) dock.getDockConnection().sendPlatformOp40(0, 2, 1);
                else dock.getDockConnection().sendPlatformOp38(0, 2, 1);
                break;
            case 75:
                if (front) dock.getDockConnection().sendPlatformOp38(0, 2, 1);
                else dock.getDockConnection().sendPlatformOp40(0, 2, 1);
                break;
            case 70:
                if (front) dock.getDockConnection().sendPlatformOp34(0, 2, 2);
                else dock.getDockConnection().sendPlatformOp36(0, 2, 2);
                break;
            case 71:
                if (front) dock.getDockConnection().sendPlatformOp36(0, 2, 2);
                else dock.getDockConnection().sendPlatformOp34(0, 2, 2);
                break;
            case 78:
                dock.getDockConnection().sendOp41();
                break;
            default:
                break;
        }
    }

    /** Video face tracking: the dock follows faces without taking photos (view mode 4). */
    public void enableFaceDetection() {
        setViewMode(4);
    }

    public void stopFaceDetection() {
        setViewMode(MODE_NONE);
    }

    public void resetTracking() {
        if (faceView != null) {
            faceView.resetTracking();
        }
        if (faceSurfaceView != null) {
            faceSurfaceView.reset();
        }
    }

    /** Follow mode for the gesture and object trackers (no shots). */
    public void startTracking() {
        setViewMode(4);
    }

    /** Ends the face mode in force. */
    public void stopTracking() {
        if (listener != null) {
            listener.onModeChanged(faceMode);
        }
        faceMode = MODE_NONE;
        irMode = false;
        setViewMode(MODE_NONE);
    }

    /** Clears the mode without telling the listener (before another feature takes the dock). */
    public void resetState() {
        faceMode = MODE_NONE;
        irMode = false;
        setViewMode(MODE_NONE);
    }

    /** Puts the face mode in force back on the views. */
    public void applyState() {
        setViewMode(irMode ? MODE_NONE : viewModeOf(faceMode));
    }

    /** Before video: no photo countdown may run into the recording. */
    public void prepareVideo() {
        resetCountdown();
    }

    public void reset() {
        resetCountdown();
        resetState();
    }

    /** Faces are tracked: the screen is resumed and the face views run a mode. */
    public boolean isActive() {
        return active && viewMode != MODE_NONE;
    }

    public void pause() {
        active = false;
        resetCountdown();
    }

    public void resume() {
        active = true;
    }

    public void restart() {
        resetCountdown();
    }

    public boolean isCountdownShowing() {
        return countDownTimer != null;
    }

    /**
     * Takes a photo after the remote countdown (PreferenceStore, 0-5 s); code is the command that
     * asked for it. A second call during the countdown shoots at once. Nothing happens while
     * recording.
     */
    public void startCountdown(int code, CountdownListener countdownListener) {
        if (cameraView.recording) {
            return;
        }
        Logger.logDebug("countdown for " + code);
        if (countDownTimer != null) {
            endCountdown();
            cameraView.takePhoto();
            return;
        }
        int seconds = PreferenceStore.getCountDownSecRemote(activity);
        if (seconds <= 0) {
            cameraView.takePhoto();
            return;
        }
        this.countdownListener = countdownListener;
        if (countdownListener != null) {
            countdownListener.onStart();
            countdownListener.onTick(seconds);
        }
        countDownTimer = new CountDownTimer(seconds * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int left = (int) Math.ceil(millisUntilFinished / 1000.0);
                if (CameraControl.this.countdownListener != null && left < seconds) {
                    CameraControl.this.countdownListener.onTick(left);
                }
            }

            @Override
            public void onFinish() {
                endCountdown();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cameraView.takePhoto();
                    }
                }, 250);
            }
        };
        countDownTimer.start();
    }

    private void endCountdown() {
        resetCountdown();
    }

    private void resetCountdown() {
        handler.removeCallbacksAndMessages(null);
        CountdownListener l = countdownListener;
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        countdownListener = null;
        if (l != null) {
            l.onEnd();
        }
    }
}
