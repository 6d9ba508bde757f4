package com.torrodor.stick;

import android.os.Handler;
import android.os.Looper;

import com.torrodor.dock.DockRemoteManager;

/**
 * Turns the BLE wand's decoded codes (DockRemoteManager.setDockDataListener, 800-813) into actions
 * on the stick camera screen: 800 wand ready, 801 wand started, 804 capture key, 805 video key,
 * 806/807 zoom in (one step / held: repeated until 810), 808/809 zoom out, 810 zoom key released,
 * 812 face tracking key, 813 switch camera key. Version (803), step (802) and 811 need nothing here.
 */
class ControlCommandListener implements DockRemoteManager.CommandListener {
    /** Time between zoom steps while a zoom key is held. */
    private static final long ZOOM_REPEAT_MS = 150;

    private final Main main;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean zoomingIn;

    private final Runnable zoomRepeat = new Runnable() {
        @Override
        public void run() {
            if (main.isFinishing() || main.cameraView == null) {
                return;
            }
            if (zoomingIn) {
                main.zoomInStep(true);
            } else {
                main.zoomOutStep(true);
            }
            handler.postDelayed(this, ZOOM_REPEAT_MS);
        }
    };

    ControlCommandListener(Main main) {
        this.main = main;
    }

    @Override
    public boolean acceptPacket(byte[] packet) {
        return false;
    }

    @Override
    public void onCommand(int command, byte[] packet) {
        if (main.isFinishing() || main.cameraView == null) {
            return;
        }
        switch (command) {
            case 800:
                main.refreshWandStatus();
                break;
            case 801:
                main.resumeWandCapture();
                break;
            case 804:
                // In video mode the capture key starts or stops the video; while recording in photo
                // mode it grabs a still from the preview instead.
                if (main.captureMode == 2) {
                    toggleVideo();
                } else if (main.cameraView.recording) {
                    main.showCaptureFade();
                } else {
                    main.takePhotoWithCountdown();
                }
                break;
            case 805:
                toggleVideo();
                break;
            case 806:
                main.zoomInStep(false);
                break;
            case 807:
                startZoom(true);
                break;
            case 808:
                main.zoomOutStep(false);
                break;
            case 809:
                startZoom(false);
                break;
            case 810:
                handler.removeCallbacks(zoomRepeat);
                break;
            case 812:
                main.toggleFaceTracking();
                break;
            case 813:
                // Switching cameras is refused while recording.
                if (!main.cameraView.recording) {
                    main.restartCamera();
                }
                break;
            default:
                break;
        }
    }

    private void startZoom(boolean in) {
        handler.removeCallbacks(zoomRepeat);
        zoomingIn = in;
        zoomRepeat.run();
    }

    private void toggleVideo() {
        if (main.cameraView.recording) {
            main.stopVideoRecording();
        } else {
            main.startRecording();
        }
    }
}
