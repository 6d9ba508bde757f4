/*
 * Runs hand detection on camera preview frames off the UI thread and starts a countdown overlay
 * when a hand is seen. FrameListener converts each NV21 frame to BGR in a shared Mat under lock
 * and notifies. DetectLoop copies the frame out under the same lock, runs the detector, hands the
 * rectangles to the gesture view and posts a CountdownOverlay at most once per 5 seconds. init and
 * setGestureView must come before start, which replaces worker, lock and detector; stop only flags
 * the worker, which releases the detector as it exits.
 */
package com.torrodor.camare;

import android.content.Context;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import com.torrodor.acoustooptical.FocusController;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.CountdownOverlay;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

public class TrackerManager {
    public class FrameListener implements CameraView.PreviewFrameListener {

        Context context;

        FrameListener(Context context) {
            this.context=context;
        }

        @Override
        public void onFrameProcessed(byte[] data, Camera camera) {
            synchronized (lock) {
                if (camera != null && detector != null) {
                    previewHeight = camera.getParameters().getPreviewSize().height;
                    previewWidth = camera.getParameters().getPreviewSize().width;
                    // Called per frame; HandDetector rebuilds only when the preview size changes.
                    detector.init(context, previewWidth, previewHeight,40);
                    // NV21 holds a full Y plane followed by interleaved V/U at half height, hence
                    // 1.5 × height rows: 640×480 gives a 720-row, 640-column single-channel Mat of
                    // 460800 bytes.
                    Mat nv21Mat = new Mat(previewHeight + previewHeight / 2, previewWidth, CvType.CV_8UC1);
                    // Each frame overwrites the shared Mat. The worker always copies the latest one.
                    if (frame == null) {
                        frame = new Mat();
                    }
                    nv21Mat.put(0, 0, data);
                    Imgproc.cvtColor(nv21Mat, frame, Imgproc.COLOR_YUV2BGR_NV21);
                    nv21Mat.release();

                    if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        // Flip code 1 mirrors front-camera frames left to right.
                        Core.flip(frame, frame, 1);
                    }

                    lock.notify();
                }
            }
        }
    }

    static {
        com.galnovio.common.loader.LibraryLoader.loadLibrary("HvSob");
        com.galnovio.common.loader.LibraryLoader.loadLibrary("HvTracker");

        org.opencv.android.OpenCVLoader.initDebug();
    }

    private static class InstanceHolder {
        public static TrackerManager INSTANCE = new TrackerManager();
    }

    private CountdownOverlay overlay;
    /**
     * True for 5 s after a countdown is posted; set on the worker thread, cleared on the UI
     * thread.
     */
    private boolean cooldown;
    private FocusController resultListener;
    private TextView hintView;
    private boolean running;
    private CameraView.PreviewFrameListener frameListener;
    private ObjectDetector detector;
    private GestureRecognitionView gestureView;
    private Context context;
    private CameraView cameraView;
    private Mat frame;
    /**
     * Null until start; each start replaces it after the old worker has been joined.
     */
    private Object lock;
    private int previewHeight;
    private int previewWidth;
    private volatile boolean stopped;
    private Thread workThread;


    private TrackerManager() {
        this.running = false;
        this.cooldown = false;
        this.stopped = false;

    }

    public static TrackerManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Rects are in converted-frame pixels, so the preview size and camera id are passed along with
     * them.
     */
    private void updateFaces(Rect[] faces) {
        if (gestureView != null && faces != null) {
            gestureView.setCameraId(cameraView.getCameraId());
            gestureView.setPreviewSize(previewWidth, previewHeight);
            gestureView.setFaces(faces);
        }
    }

    private void resetCooldown() {
        cameraView.postDelayed(new Runnable() {
            @Override
            public void run() {
                cooldown = false;
            }
        }, 5000);
    }

    /**
     * processFrame runs on the worker, so the overlay is built and started on the UI thread via
     * post.
     */
    private void startHint() {
        cameraView.post(new Runnable() {
            @Override
            public void run() {
                overlay = new CountdownOverlay(context, hintView, resultListener, cameraView);
                overlay.start();
            }
        });
    }

    public void init(Context context, CameraView view, TextView hintView, FocusController listener) {

        this.context=context;
        this.cameraView = view;
        this.hintView = hintView;
        this.resultListener = listener;
    }

    public void setGestureView(GestureRecognitionView view) {
        gestureView = view;
    }

    public void processFrame(Mat frame) {
        MatOfRect faces = new MatOfRect();
        detector.detect(frame, faces);
        Rect[] rects = faces.toArray();
        faces.release();
        updateFaces(rects);

        // The gesture view gets rects every frame; a countdown also needs a hand, a hint view, a
        // listener and no cooldown.
        if (rects.length == 0 || hintView == null || resultListener == null || cooldown) {
            return;
        }

        startHint();
        cooldown = true;
        resetCooldown();
    }

    private class DetectLoop implements Runnable {


        @Override
        public void run() {
            Mat current = new Mat();
            do {
                synchronized (lock) {
                    // Waits only until the first frame; after that each pass copies whatever frame
                    // is latest without waiting for a new one.
                    while (frame == null && !stopped) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (!stopped) {
                        // Copying under lock lets the listener overwrite frame while processFrame
                        // works on current.
                        frame.copyTo(current);
                    }
                }
                if(!stopped){
                    processFrame(current);
                }

            } while (!stopped);
            // 停止后释放检测器
            // Released under lock once the loop ends, however it ended. After this, the
            // listener's null check skips init and detect.
            synchronized (lock) {
                if (detector != null) {
                    detector.release();
                    detector = null;
                }
            }
            current.release();
        }
    }

    /**
     * Needs cameraView from init and a detector from start. One FrameListener is kept across
     * starts, so it keeps the context it was first created with.
     */
    public void attachListener() {
        if (cameraView == null || detector == null) {
            return;
        }

        if (frameListener == null) {
            frameListener = new FrameListener(context);
        }

        cameraView.setGestureFrameListener(frameListener);
    }

    public void start() {
        if (cameraView == null || gestureView == null) {
            return;
        }

        // Joins the old worker before lock and detector are replaced, so that thread releases only
        // the old detector.
        stopWorker();
        lock = new Object();
        detector = new HandDetector();
        attachListener();
        running = true;
        gestureView.setVisibility(View.VISIBLE);

        stopped = false;

        workThread = new Thread(new TrackerManager.DetectLoop());
        workThread.start();


    }

    private void stopWorker() {
        // workThread exists only after start has set lock, so lock is non-null here.
        if (workThread == null) {
            return;
        }
        stopped = true;
        synchronized (lock) {
            lock.notifyAll();
        }
        try {
            workThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        workThread = null;
    }

    /**
     * Does not join: the worker finishes its current pass and releases the detector, and the next
     * start joins it.
     */
    public void stop() {
        running = false;
        stopped = true;
        if (gestureView != null) {
            gestureView.setVisibility(View.GONE);
        }
    }

    public boolean isRunning() {
        return running;
    }
}
