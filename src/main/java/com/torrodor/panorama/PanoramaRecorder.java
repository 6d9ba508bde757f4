/*
 * Drives a dock-assisted panorama capture: configureForRotation chooses how many photos to take
 * and which dock commands to send, and start schedules setupAndStart. From then on the run
 * alternates dock moves and photos. shootNext sends a move, scheduleNext either sends another move
 * or queues a photo, and each saved frame calls shootNext again, so firstDone, shotCount and
 * thirdDone advance through three stages: moves before the photos, the photos, and moves after
 * them. Stitching starts on a background thread once the last frame is saved, and resetState
 * clears the run only after both capture and stitching have ended.
 */
package com.torrodor.panorama;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Handler;

import com.torrodor.camera.CameraView;
import com.torrodor.device2.DeviceInfo;
import com.torrodor.device3.DeviceCapabilities;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.device3.TimestampFormatter;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.lib.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;

public class PanoramaRecorder {

    private Activity activity;
    private Stitcher stitcher;
    private CameraView cameraView;
    private DockRemoteManager device;
    private TimestampFormatter sensorHelper;
    private RecorderDoneCallback doneCallback;
    /**
     * running gates shootNext, scheduleNext, cancel and stop. captureDone marks that the dock
     * sequence ended, so stitch completion can tell whether to reset. restoreCamera decides
     * whether the starting camera is switched back to.
     */
    private boolean running = false, restoreCamera = true, captureDone = false;
    private List<File> frameFiles = new ArrayList<File>();
    private Handler handler = new Handler();
    private File frameDir;
    /**
     * startDelay and nextDelay hold these defaults until updateDelays replaces them via
     * configureForRotation.
     */
    private int startCameraId, shotCount = 0, startDelay = 2000, nextDelay = 1500;
    public int targetShots = 11;
    /**
     * stitchState is 0 before stitching, 1 while it runs and 9 once it ends. Saved frames are
     * downscaled to stitchHeight, and both sizes are handed to each Stitcher.
     */
    private int stitchState = 0, stitchWidth = 640, stitchHeight = 480;
    /**
     * Counters and steps for the three stages: firstRepeat/firstDone count moves before the
     * photos, sent with secondPhase and secondStep; firstStep goes with firstPhase between photos;
     * thirdRepeat/thirdDone count moves after the last photo.
     */
    private int thirdStep = 5, firstRepeat = 3, thirdDone = 0, firstDone = 0, thirdRepeat = 3, firstStep = 5, secondStep = 5;
    private int orientation = 0;
    /**
     * Command bytes sent to the dock for each stage; flipPhase turns 33 into 35 and any other
     * value into 33.
     */
    private byte firstPhase = 33, secondPhase = 33, thirdPhase = 35;

    public interface RecorderDoneCallback {
        void onDone();
    }

    public PanoramaRecorder(Activity activity, CameraView view, DockRemoteManager device) {
        this.activity = activity;
        this.cameraView = view;
        this.device = device;
        this.sensorHelper = new TimestampFormatter();
        this.frameDir = new File(activity.getExternalCacheDir() + File.separator + "pano");
    }

    private byte flipPhase(byte phase) {
        return phase == 33 ? (byte)35 : (byte)33;
    }

    /**
     * A negative step sends the phase byte alone, so the -1 steps set by configureForRotation go
     * without an argument; zero or more is sent as the int argument.
     */
    private void sendPhase(byte phase, int yaw) {
        if (yaw > -1)
            device.getDockConnection().sendByteIntCommand(phase, yaw);
        else
            device.getDockConnection().sendByteCommand(phase);
    }

    private void log(final String msgs) {
        Logger.logDebug(msgs);
    }

    /**
     * Frames taller than stitchHeight are scaled uniformly and re-encoded as JPEG at quality 90;
     * shorter ones are written byte for byte. For example, a 1280x720 frame gets scale 480/720 and
     * is saved at about 853x480. Both bitmaps are recycled before returning.
     */
    private File saveFrame(byte[] data, final String imgpath) throws IOException {
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        File f = new File(imgpath);
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        if (h > this.stitchHeight) {
            Bitmap scaled;
            float scale = ((float) this.stitchHeight) / ((float) h);
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            scaled = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);

            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f))) {
                scaled.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                bos.flush();
            }
            scaled.recycle();
        } else {
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(data, 0, data.length);
                out.flush();
            }
        }
        bmp.recycle();
        return f;
    }

    private void setupAndStart(final Stitcher.StitchCallback callback) {
        this.firstDone = 0;
        this.thirdDone = 0;
        this.stitchState = 0;
        // The starting camera id is recorded before any switch, so restoreCameraSettings can
        // switch back afterwards.
        this.startCameraId = this.cameraView.getCameraId();
        boolean frontCamera = this.cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT;
        if (frontCamera) {
            this.cameraView.switchCamera();
        }
        // Devices whose manufacturer matches this literal are forced to 640x480. Others take the
        // first supported size in this list, with 640x480 as the final fallback.
        if (DeviceInfo.MANUFACTURER.equalsIgnoreCase("Asus")) {
            this.cameraView.setPictureSize(640, 480);
        } else {
            if (this.cameraView.isPictureSizeSupported(1280, 720)) {
                this.cameraView.setPictureSize(1280, 720);
            } else if (this.cameraView.isPictureSizeSupported(1280, 960)) {
                this.cameraView.setPictureSize(1280, 960);
            } else if (this.cameraView.isPictureSizeSupported(1280, 768)) {
                this.cameraView.setPictureSize(1280, 768);
            } else if (this.cameraView.isPictureSizeSupported(1024, 768)) {
                this.cameraView.setPictureSize(1024, 768);
            } else if (this.cameraView.isPictureSizeSupported(960, 720)) {
                this.cameraView.setPictureSize(960, 720);
            } else if (this.cameraView.isPictureSizeSupported(800, 600)) {
                this.cameraView.setPictureSize(800, 600);
            } else if (this.cameraView.isPictureSizeSupported(800, 480)) {
                this.cameraView.setPictureSize(800, 480);
            } else if (this.cameraView.isPictureSizeSupported(720, 480)) {
                this.cameraView.setPictureSize(720, 480);
            } else {
                this.cameraView.setPictureSize(640, 480);
            }
        }
        this.cameraView.stopFaceTracking();
        this.cameraView.resetZoom();
        this.cameraView.setFlashLightMode(3);
        // Frames from the previous run are deleted here, so the frame list starts empty before the
        // new Stitcher is created.
        this.clearFrames();
        this.stitcher = new Stitcher(activity, stitchWidth, stitchHeight);
        this.cameraView.setPanoramaActionMat(new CameraView.PanoramaListener() {
            @Override
            public void onPanoramaFrame(byte[] nv21) {
                if (!frameDir.exists()) {
                    frameDir.mkdir();
                }
                try {
                    // Files are named by the list size before the add, giving im0.jpg, im1.jpg and
                    // so on. A failed save adds nothing, so the next frame reuses the index, and
                    // shootNext still runs so the dock sequence continues.
                    File f = saveFrame(nv21, frameDir.getAbsolutePath() + File.separator + "im" + frameFiles.size() + ".jpg");
                    frameFiles.add(f);
                } catch (IOException ioErr) {
                    ioErr.printStackTrace();
                }
                shootNext();
            }
        });
        this.stitcher.setListener(new Stitcher.StitchCallback() {
            @Override
            public void onStart() {
                if (null != callback) {
                    callback.onStart();
                }
            }
            @Override
            public void onMat(Mat mat) {
                if (null != callback) {
                    callback.onMat(mat);
                }
            }
            @Override
            public void onBitmap(Bitmap bitmap) {
                if (null != callback) {
                    callback.onBitmap(bitmap);
                }
                // Camera settings are restored after either final stitch outcome, with or without
                // a bitmap.
                restoreCameraSettings();
            }
            @Override
            public void onDone(boolean singlePass) {
                if (null != callback) {
                    callback.onDone(singlePass);
                }
                restoreCameraSettings();
            }
        });
        log("\u5168\u666f\u958b\u59cb");
        // Only a run with no photos yet schedules the opening steps. AE/AWB lock at 1.5 s. With
        // pre-photo moves configured, the first move goes out at 0.5 s; otherwise the first photo
        // is taken and counted at 2 s, since no dock move precedes it.
        if (this.shotCount == 0) {
            this.prepareCapture();
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cameraView.lockAeAwb();
                }
            }, 1500L);
            if (this.firstRepeat > 0) {
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        togglePhases();
                        shootNext();
                    }
                }, 500L);
            } else {
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shotCount++;
                        togglePhases();
                        cameraView.takePanoramaPhoto();
                    }
                }, 2000L);
            }
        }
    }

    /**
     * Docks that DeviceCapabilities reports as gimbal docks get 100 ms for both delays; others
     * wait 2000 ms before setup and 800 ms before each photo.
     */
    private void updateDelays() {
        if (DeviceCapabilities.isGimbalFullDockInfo(device.getDockConnection())
                || DeviceCapabilities.isGimbalDockInfo(device.getDockConnection())) {
            this.startDelay = 100;
            this.nextDelay = 100;
        } else {
            this.startDelay = 2000;
            this.nextDelay = 800;
        }
    }

    /**
     * Flips all three phase bytes only while the camera reports front-facing; the flipped values
     * stay in the fields until configureForRotation assigns them again.
     */
    private void togglePhases() {
        if (this.cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            this.secondPhase = flipPhase(this.secondPhase);
            this.firstPhase = flipPhase(this.firstPhase);
            this.thirdPhase = flipPhase(this.thirdPhase);
        }
    }

    /**
     * Picks the next dock move from the stage counters. Example with firstRepeat 0, thirdRepeat 0
     * and targetShots 7: each of the first six saved frames sends firstPhase. The seventh frame
     * finds every stage exhausted, so it starts stitching and finishes capture. With thirdRepeat
     * 3, stitching begins at the first of the three trailing moves instead.
     */
    private void shootNext() {
        if (this.running) {
            byte phase;
            int step;
            if (this.firstDone < this.firstRepeat) {
                this.firstDone++;
                phase = this.secondPhase;
                step = this.secondStep;
            } else if (this.shotCount < this.targetShots) {
                phase = this.firstPhase;
                step = this.firstStep;
            } else if (this.thirdDone < this.thirdRepeat) {
                // At the first trailing move all targetShots frames are already saved; stitchState
                // keeps stitching from starting twice.
                if (this.thirdDone == 0 && this.stitchState == 0) {
                    this.startStitching();
                }
                this.thirdDone++;
                phase = this.thirdPhase;
                step = this.thirdStep;
            } else {
                // With no trailing moves, this is the first point reached after the last frame, so
                // stitching starts here.
                if (this.thirdRepeat == 0 && this.stitchState == 0) {
                    this.startStitching();
                }
                this.finishCapture();
                return;
            }
            sendPhase(phase, step);
        }
    }

    /**
     * The opening command goes only to a connected dock, and only when the gimbal choice is set in
     * DeviceSettings.
     */
    private void prepareCapture() {
        if (this.device.isDockConnected() && DeviceSettings.isChoiceGimbal(this.activity)) {
            this.device.getDockConnection().sendSimpleCommand();
        }
    }

    /**
     * Marks the dock sequence as over. If stitching has already ended (state 9) the run resets
     * now; otherwise the stitch thread's completion does it. A connected dock is refreshed and, 60
     * ms later, sent sendOp47Alt if it is still connected and the gimbal setting is on.
     */
    private void finishCapture() {
        this.captureDone = true;
        if (this.stitchState == 9) {
            this.resetState();
        }
        if (this.device.isDockConnected()) {
            this.device.refreshDock();
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (device.isDockConnected() && DeviceSettings.isChoiceGimbal(activity)) {
                        device.getDockConnection().sendOp47Alt();
                    }
                }
            }, 60L);
        }
    }

    private void startStitching() {
        // stitchState goes from 0 to 1 while stitching and to 9 when done. Listener callbacks run
        // on this new thread; resetState runs on the main thread once capture has also finished.
        stitchState = 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                PanoramaRecorder.this.stitcher.startStitch(PanoramaRecorder.this.frameFiles, false);
                // Posting back through the Handler keeps stitchState and captureDone on one thread
                // with finishCapture, so the two completion paths cannot both miss the reset.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stitchState = 9;
                        if (captureDone) {
                            resetState();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Camera state is restored in every case, but the camera is switched back only when
     * restoreCamera is set and the current camera differs from the one recorded at setup.
     */
    private void restoreCameraSettings() {
        this.cameraView.restoreCameraState();
        if (this.restoreCamera && this.startCameraId != this.cameraView.getCameraId()) {
            this.cameraView.switchCamera();
        }
    }

    /**
     * Drops every pending Handler post, including queued photos and delayed commands. doneCallback
     * fires only when shotCount differs from targetShots, for example after cancel midway; a run
     * that requested all its photos resets without it. stitchState is left as is until
     * setupAndStart clears it.
     */
    private void resetState() {
        this.handler.removeCallbacksAndMessages(null);
        if (this.shotCount != this.targetShots && this.doneCallback != null) {
            this.doneCallback.onDone();
        }
        this.running = false;
        this.captureDone = false;
        this.shotCount = 0;
        this.firstDone = 0;
        this.thirdDone = 0;
    }

    /**
     * Also called by setupAndStart, so a run's frames remain on disk until the next run starts or
     * this is called.
     */
    public void clearFrames() {
        for (File f : this.frameFiles) {
            if (f.isFile()) {
                f.delete();
            }
        }
        this.frameFiles.clear();
    }

    /**
     * Zeroes both repeat counts, then sets shots, phases and steps from the dock type, the
     * camera's current rotation and the argument. The named dock at version 16 or lower, and
     * gimbal docks, use step -1 so commands carry no argument; other docks get explicit steps. At
     * camera rotation 0, an argument other than 10, 20 or 40 leaves the other fields unchanged, as
     * does any camera rotation besides 0, 90 and 270. Example: another dock at rotation 0 with
     * argument 20 gives 15 photos at step 4 plus one trailing move.
     */
    public void configureForRotation(final int rotation) {
        this.orientation = rotation;
        this.firstRepeat = 0;
        this.thirdRepeat = 0;
        if (("FieBot-Dock".equals(this.device.getDockConnection().getName())
                && this.device.getDockVersion() <= 16)
                || DeviceCapabilities.isGimbalDockInfo(this.device.getDockConnection())) {
            if (this.cameraView.getCurrentRotation() == 0) {
                if (rotation == 10) {
                    this.targetShots = 5;
                    this.firstPhase = 33;
                    this.firstStep = -1;
                } else if (rotation == 20) {
                    this.targetShots = 12;
                    this.firstPhase = 33;
                    this.firstStep = -1;
                    this.thirdRepeat = 0;
                    this.thirdPhase = 33;
                    this.thirdStep = -1;
                } else if (rotation == 40) {
                    this.firstRepeat = 3;
                    this.secondPhase = 35;
                    this.secondStep = -1;
                    this.targetShots = 7;
                    this.firstPhase = 33;
                    this.firstStep = -1;
                    this.thirdRepeat = 3;
                    this.thirdPhase = 35;
                    this.thirdStep = -1;
                }
            } else if (this.cameraView.getCurrentRotation() == 90
                    || this.cameraView.getCurrentRotation() == 270) {
                this.targetShots = 7;
                this.firstPhase = 33;
                this.firstStep = -1;
                if (rotation == 40) {
                    this.firstRepeat = 3;
                    this.secondPhase = 35;
                    this.secondStep = -1;
                    this.thirdRepeat = 3;
                    this.thirdPhase = 35;
                    this.thirdStep = -1;
                }
            }
        } else if (this.cameraView.getCurrentRotation() == 0) {
            if (rotation == 10) {
                this.targetShots = 7;
                this.firstPhase = 33;
                this.firstStep = 5;
            } else if (rotation == 20) {
                this.targetShots = 15;
                this.firstPhase = 33;
                this.firstStep = 4;
                this.thirdRepeat = 1;
                this.thirdPhase = 33;
                this.thirdStep = 4;
            } else if (rotation == 40) {
                this.firstRepeat = 3;
                this.secondPhase = 35;
                this.secondStep = 5;
                this.targetShots = 7;
                this.firstPhase = 33;
                this.firstStep = 5;
                this.thirdRepeat = 3;
                this.thirdPhase = 35;
                this.thirdStep = 5;
            }
        } else if (this.cameraView.getCurrentRotation() == 90
                || this.cameraView.getCurrentRotation() == 270) {
            this.targetShots = 6;
            this.firstPhase = 33;
            this.firstStep = 4;
            if (rotation == 40) {
                this.firstRepeat = 2;
                this.secondPhase = 35;
                this.secondStep = 4;
                this.thirdRepeat = 3;
                this.thirdPhase = 35;
                this.thirdStep = 4;
            }
        }
        // Delays are recalculated last, so they follow the dock connection checked above.
        updateDelays();
    }

    /**
     * Sets running at once so that scheduleNext and shootNext accept work, then runs setupAndStart
     * after startDelay on the Handler.
     */
    public void start(final Stitcher.StitchCallback callback) {
        this.running = true;
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setupAndStart(callback);
            }
        }, startDelay);
    }

    public void setDoneCallback(RecorderDoneCallback cb) {
        this.doneCallback = cb;
    }

    public void setRestoreCamera(boolean restore) {
        this.restoreCamera = restore;
    }

    /**
     * Advances the run one step. Pending pre-photo or trailing moves go straight to shootNext, a
     * pending photo is counted and taken after nextDelay, and when every stage is done capture
     * finishes. shotCount rises when the photo is queued, not when its frame arrives.
     */
    public void scheduleNext() {
        if (this.running) {
            if (this.firstDone < this.firstRepeat) {
                this.shootNext();
            } else if (this.shotCount < this.targetShots) {
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shotCount++;
                        cameraView.takePanoramaPhoto();
                    }
                }, this.nextDelay);
            } else if (this.thirdDone < this.thirdRepeat) {
                this.shootNext();
            } else {
                this.finishCapture();
            }
        }
    }

    /**
     * Stitches whatever frames are currently saved, using a new Stitcher in full mode on its own
     * thread. This bypasses stitchState and resetState, and the caller's listener receives its
     * callbacks on that thread.
     */
    public void stitchNow(Stitcher.StitchCallback callback) {
        this.stitcher = new Stitcher(activity, stitchWidth, stitchHeight);
        this.stitcher.setListener(callback);
        new Thread(new Runnable() {
            @Override
            public void run() {
                stitcher.startStitch(frameFiles, true);
            }
        }).start();
    }

    /**
     * cancel restores camera state without switching back to the starting camera, whereas stop
     * does both; each does nothing unless running.
     */
    public void cancel() {
        if (this.running) {
            this.resetState();
            this.cameraView.restoreCameraState();
        }
    }

    public void stop() {
        if (this.running) {
            this.resetState();
            this.restoreCameraSettings();
        }
    }

    public boolean isRunning() {
        return this.running;
    }

    public int getOrientation() {
        return this.orientation;
    }

    /**
     * Sends sendOp13 only over a connected dock connection and returns whether it was sent;
     * isDeviceReady makes the same check without sending.
     */
    public boolean tryReset() {
        boolean success = false;
        if (this.device.getDockConnection() != null && this.device.getDockConnection().connected) {
            success = true;
            this.device.getDockConnection().sendOp13();
        }
        return success;
    }

    public boolean isDeviceReady() {
        return this.device.getDockConnection() != null && this.device.getDockConnection().connected;
    }

}
