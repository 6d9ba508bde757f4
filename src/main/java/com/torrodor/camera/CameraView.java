/*
 * Wraps an android.hardware.Camera on this SurfaceView. surfaceCreated opens it; configureCamera
 * picks preview size, picture quality, focus, exposure, flash and orientation before the preview
 * starts with this view as the frame callback. onPreviewFrame fans each NV21 frame out to the
 * recorder, object and gesture listeners, a pending panorama shot and software face detection;
 * that detection runs on its own HandlerThread and posts results to the main thread. Recording and
 * live streaming go through RecordEncoder, watched each second by a Timer. Nearly every method
 * returns early while camera is null.
 */
package com.torrodor.camera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.FaceDetector;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.StatFs;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.galnovio.media.record.MediaEncoder;
import com.galnovio.media.record.MediaProfile;
import com.galnovio.wonderfie.util.FileStorage;
import com.torrodor.camera.face.RectPair;
import com.torrodor.device3.SoundPlayer;
import com.torrodor.lib.Logger;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.recorder.RecordEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The camera preview (android.hardware.Camera on a SurfaceView) shared by the dock, stick and
 * shutter screens: opening and switching cameras, zoom, flash, photos, video recording and live
 * streaming through recorder.RecordEncoder, hardware and software face detection, and the preview
 * frame listeners of object tracking, gesture detection and panorama.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /** Camera frames are given to these as NV21 bytes. */
    public interface PreviewFrameListener {
        void onFrameProcessed(byte[] nv21, Camera camera);
    }

    public interface CameraListener {
        void onCameraOpened(Camera camera);

        void onVideoSaved(String filePath, String thumbPath);

        void onPhotoTaken(byte[] jpeg);

        void onPreviewEncoded(byte[] jpeg);
    }

    public interface RecordListener {
        void onRecordDurationReached();

        void onRecordFileSizeReached();
    }

    public interface FFmpegListener {
        void onRecordStopped();

        void onRecordError(MediaEncoder.ErrorCode code, String message);
    }

    /** Told whether the open camera has hardware face detection. */
    public interface FaceTrackingListener {
        void onFaceTrackingChanged(boolean enabled);
    }

    public interface FaceDetectionListener {
        void onFacesDetected(Camera.Face[] faces, Camera camera);
    }

    public interface ZoomListener {
        void onZoomChanged(int zoom);
    }

    /** Software face detection: rects are in the 640x480 analysis space. */
    public interface SwFaceListener {
        void onSwFaceSizeChanged(int width, int height);

        void onSwFacesDetected(RectPair[] faces, Camera camera);
    }

    public interface SwSurfaceSizeListener {
        void onSurfaceSizeChanged(int width, int height);
    }

    public interface PanoramaListener {
        /** The frame as a JPEG photo. */
        void onPanoramaFrame(byte[] jpeg);
    }

    /**
     * Shared-preferences file that holds the two software face tracking choices.
     */
    private static final String PREFS = "TorroDor";
    private static final String KEY_SW_FACE = "SW_Face_Tracking_Choice";
    private static final String KEY_SW_STICK_FACE = "SW_Stick_Face_Tracking_Choice";
    /** Software face detection works on frames scaled to this size. */
    private static final int SW_WIDTH = 640;
    private static final int SW_HEIGHT = 480;
    /**
     * Size of the FaceDetector result array, so at most five faces are reported per frame.
     */
    private static final int SW_MAX_FACES = 5;
    /** A recording stops when less than this is free on the storage. */
    private static final long MIN_FREE_BYTES = 50L * 1024 * 1024;
    /** A recording stops after this long. */
    private static final long MAX_RECORD_MS = 30L * 60 * 1000;

    /**
     * Null whenever no camera is open. openCamera, releaseCamera and switchCamera are the only
     * places that set it.
     */
    public Camera camera;
    /**
     * Volatile because other classes and threads read it; CameraControl skips its countdown while
     * it is true.
     */
    public volatile boolean recording;
    /** Set to hide the ISO row of the manual bar (ManualControl). */
    public boolean isoHidden;

    /**
     * Front by default; the constructor switches to back when the device has fewer than two
     * cameras. switchCamera steps it modulo the camera count.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private boolean surfaceReady;
    /**
     * Also false from takePhoto until the picture callback restarts the preview, so a second
     * takePhoto in that window returns early.
     */
    private boolean previewing;
    /**
     * Reset to 0 on every open. setCurrentZoom can change it without touching the camera.
     */
    private int currentZoom;
    /**
     * Always a multiple of 90 from 0 to 270, as rounded by onOrientationChanged.
     */
    private int deviceOrientation;
    /**
     * 3 maps to FLASH_MODE_OFF in setFlashLightMode. The value is kept across opens and reapplied
     * by configureCamera and restoreCameraState.
     */
    private int flashMode = 3;
    private String photoRatio = "";
    private boolean hwFaceDetecting;
    private boolean swFaceTracking;
    /**
     * Set on the main thread and cleared on the detector thread. While it is true, further frames
     * are dropped, so only one frame is ever queued for detection.
     */
    private volatile boolean swDetecting;
    /**
     * Consumed by the very next onPreviewFrame, which clears it before delivering the frame.
     */
    private boolean panoramaPending;
    /**
     * The picture size before the first setPictureSize since the last restore; null when nothing
     * is saved.
     */
    private Camera.Size savedPictureSize;

    private SoundPlayer soundPlayer;
    private LocationTracker locationTracker;
    private CameraListener cameraListener;
    private RecordListener recordListener;
    private FFmpegListener ffmpegListener;
    private LiveRecordListener liveRecordListener;
    private FaceTrackingListener faceTrackingListener;
    private FaceDetectionListener faceDetectionListener;
    private ZoomListener zoomListener;
    private SwFaceListener swFaceListener;
    private SwSurfaceSizeListener swSurfaceSizeListener;
    private PanoramaListener panoramaListener;
    private PreviewFrameListener frameListener;
    private PreviewFrameListener objectTrackListener;
    private PreviewFrameListener gestureListener;

    /**
     * Non-null only between a successful startEncoder and stopRecording.
     */
    private RecordEncoder encoder;
    private MediaProfile mediaProfile;
    /**
     * Holds a file path for recordings and the RTMP address for lives. switchCamera reuses it to
     * restart a live.
     */
    private String recordPath;
    private long recordStartMillis;
    private boolean recordingPaused;
    private boolean liveSession;
    private int frameCount;
    /**
     * Every frameStep-th frame reaches frameListener. It is 1 except in fast-motion recording, and
     * stopRecording resets it.
     */
    private int frameStep = 1;
    private Timer recordCheckTimer;
    /**
     * The preview size chosen at open; restorePreviewSize returns to it after a recording.
     */
    private Camera.Size normalPreviewSize;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while software face tracking runs; its looper belongs to the "sw face" thread.
     */
    private Handler detectHandler;

    /** Flash on for 300 ms (countdown beep at fast speed). */
    public Runnable flashModeRunnable = new Runnable() {
        @Override
        public void run() {
            // flashFor sleeps on the thread that runs this Runnable, about 2 × 300 ms = 600 ms
            // here.
            flashFor(300, 1);
        }
    };

    /** Two short flashes (countdown beep at normal and slow speeds). */
    public Runnable flashPulseRunnable = new Runnable() {
        @Override
        public void run() {
            // Two cycles of 100 ms on and 100 ms off block the running thread for about 400 ms.
            flashFor(100, 2);
        }
    };

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        // With a single camera only the back id is valid, whatever it faces.
        if (Camera.getNumberOfCameras() < 2) {
            cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        // Started in openCamera and stopped only by stopLocationUpdates. Saved photos take their
        // GPS tags from it.
        locationTracker = new LocationTracker(context, null);
    }

    // ---------------------------------------------------------------- preferences

    public static boolean isSwFaceTrackingChoice(Context context) {
        // False by default, meaning hardware detection unless software was chosen.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SW_FACE, false);
    }

    public static void setSwFaceTrackingChoice(Context context, boolean sw) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_SW_FACE, sw).apply();
    }

    public static boolean isSwStickFaceTrackingChoice(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SW_STICK_FACE, false);
    }

    public static void setSwStickFaceTrackingChoice(Context context, boolean sw) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_SW_STICK_FACE, sw).apply();
    }

    // ---------------------------------------------------------------- listeners

    public void setCameraCallback(CameraListener listener) {
        cameraListener = listener;
    }

    public void setRecordCallback(RecordListener listener) {
        recordListener = listener;
    }

    public void setFFmpegCallback(FFmpegListener listener) {
        ffmpegListener = listener;
    }

    public void setLiveRecordListener(LiveRecordListener listener) {
        liveRecordListener = listener;
    }

    public void setFaceRecognitionCallback(FaceTrackingListener listener) {
        faceTrackingListener = listener;
    }

    public void setFaceTrackingZoom(ZoomListener listener) {
        zoomListener = listener;
    }

    public void setSWFaceDetection(SwFaceListener listener) {
        swFaceListener = listener;
    }

    public void setSWFaceSurfaceSize(SwSurfaceSizeListener listener) {
        swSurfaceSizeListener = listener;
    }

    public void setPanoramaActionMat(PanoramaListener listener) {
        panoramaListener = listener;
    }

    public void setOnPreviewFrameListener(PreviewFrameListener listener) {
        frameListener = listener;
    }

    public void setOnPreviewFrameListenerForObjectTrack(PreviewFrameListener listener) {
        objectTrackListener = listener;
    }

    public void setGestureFrameListener(PreviewFrameListener listener) {
        gestureListener = listener;
    }

    public void setSoundEffectManage(SoundPlayer player) {
        soundPlayer = player;
    }

    /** Hardware face detection; null stops it. */
    public void setFaceDetectionAction(FaceDetectionListener listener) {
        // The field is read by the wrapper set in startHwFaceDetection, so delivery follows later
        // changes too.
        faceDetectionListener = listener;
        if (listener == null) {
            stopHwFaceDetection();
        } else {
            startHwFaceDetection();
        }
    }

    // ---------------------------------------------------------------- camera life cycle

    public Camera getCamera() {
        return camera;
    }

    public int getCameraId() {
        return cameraId;
    }

    public boolean isFrontCamera() {
        return cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /** Chooses the camera the next open uses. */
    public void setDefaultCameraFacingBack(boolean back) {
        // The choice applies only while no camera is open; otherwise call switchCamera. With one
        // camera the id is left as set by the constructor.
        if (camera == null && Camera.getNumberOfCameras() > 1) {
            cameraId = back ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
    }

    public void openCameraIfReady() {
        // Before the surface exists this does nothing; surfaceCreated opens the camera later
        // instead.
        if (surfaceReady) {
            openCamera();
        }
    }

    public void openCamera() {
        // Opening twice is a no-op, so switchCamera releases first.
        if (camera != null) {
            return;
        }
        try {
            // Camera.open throws RuntimeException when the camera is busy or missing. camera then
            // stays null and the rest of the setup is skipped.
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Logger.logDebug("openCamera failed: " + e);
            camera = null;
            return;
        }
        currentZoom = 0;
        configureCamera();
        startPreview();
        if (faceTrackingListener != null) {
            // Tells the listener whether this camera has hardware face detection (a maximum
            // detected face count above 0).
            faceTrackingListener.onFaceTrackingChanged(camera.getParameters().getMaxNumDetectedFaces() > 0);
        }
        if (faceDetectionListener != null) {
            // Hardware detection needs a running preview, which startPreview has just begun if the
            // surface was ready.
            startHwFaceDetection();
        }
        locationTracker.startReceiving();
        if (cameraListener != null) {
            cameraListener.onCameraOpened(camera);
        }
    }

    private void configureCamera() {
        Camera.Parameters params = camera.getParameters();
        // choosePreviewSize may return null; the camera's own preview size then stays and
        // normalPreviewSize is null.
        Camera.Size preview = choosePreviewSize(params.getSupportedPreviewSizes());
        if (preview != null) {
            params.setPreviewSize(preview.width, preview.height);
        }
        normalPreviewSize = preview;
        // NV21 is what nv21ToJpeg and every PreviewFrameListener assume.
        params.setPreviewFormat(ImageFormat.NV21);
        applyPictureQuality(params);
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        // The base parameters go in first. Exposure and flash then each read the parameters fresh
        // and write them again, so those calls see the new sizes.
        setParameters(params);
        setExposureCompensationIndex(PreferenceStore.getExposureValue(getContext()));
        setFlashLightMode(flashMode);
        // The display orientation depends on the current screen rotation and is set only here at
        // open.
        camera.setDisplayOrientation(displayOrientation());
        // Size listeners learn the new preview aspect on every open.
        notifySurfaceSize();
    }

    /** The largest preview size, up to 1920x1080, with the screen's aspect if there is one. */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        int[] screen = screenSize();
        // The long side over the short side, e.g. 1920x1080 gives 1.778. The max(1, …) keeps a
        // zero dimension from dividing by zero.
        float screenRatio = (float) Math.max(screen[0], screen[1]) / Math.max(1, Math.min(screen[0], screen[1]));
        Camera.Size best = null;
        Camera.Size bestAny = null;
        for (Camera.Size s : sizes) {
            // Sizes larger than 1920x1080 in either dimension are skipped entirely.
            if (s.width > 1920 || s.height > 1080) {
                continue;
            }
            if (bestAny == null || s.width * s.height > bestAny.width * bestAny.height) {
                bestAny = s;
            }
            float ratio = (float) s.width / s.height;
            // The aspect must be within 0.1 of the screen's; e.g. a 2.17 screen rejects 1920x1080
            // (1.778), so the largest size of any aspect is used instead.
            if (Math.abs(ratio - screenRatio) < 0.1f && (best == null || s.width * s.height > best.width * best.height)) {
                best = s;
            }
        }
        if (best != null) return best;
        // If every size exceeds the limit, the camera's first listed size is used.
        return bestAny != null ? bestAny : sizes.get(0);
    }

    private int[] screenSize() {
        android.util.DisplayMetrics dm = CameraHelper.getRealDisplayMetrics(getContext());
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    private int displayRotationDegrees() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager the screen counts as unrotated.
        int rotation = wm == null ? Surface.ROTATION_0 : wm.getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    private int displayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = displayRotationDegrees();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's preview is mirrored, so its sum is subtracted. E.g. sensor
            // orientation 270 and rotation 0 give (360 − 270) % 360 = 90. A back sensor at 90 with
            // rotation 90 gives 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /** The rotation a photo or video needs for the current device orientation. */
    private int outputRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front: sensor 270 with the device at 90 gives 180. Back: sensor 90 with the device
            // at 90 gives 180. This feeds setRotation for photos and setRotate for the encoder.
            return (info.orientation - deviceOrientation + 360) % 360;
        }
        return (info.orientation + deviceOrientation) % 360;
    }

    /** Reports the size the preview fills the screen with (preview aspect, at least the screen). */
    private void notifySurfaceSize() {
        if (camera == null) return;
        Camera.Size preview = camera.getParameters().getPreviewSize();
        if (preview == null) return;
        int[] screen = screenSize();
        int longSide = Math.max(screen[0], screen[1]);
        int shortSide = Math.min(screen[0], screen[1]);
        float ratio = (float) preview.width / preview.height;
        int w = longSide;
        int h = Math.round(w / ratio);
        // If fitting the long side leaves the short side uncovered, the short side sets the size
        // and the long side grows instead.
        if (h < shortSide) {
            h = shortSide;
            w = Math.round(h * ratio);
        }
        boolean landscape = screen[0] >= screen[1];
        final int width = landscape ? w : h;
        final int height = landscape ? h : w;
        if (swSurfaceSizeListener != null) {
            swSurfaceSizeListener.onSurfaceSizeChanged(width, height);
        }
        if (swFaceListener != null) {
            swFaceListener.onSwFaceSizeChanged(width, height);
        }
    }

    private void startPreview() {
        // Safe to call from both openCamera and the surface callbacks; it starts the preview only
        // once a camera and a surface both exist.
        if (camera == null || !surfaceReady || previewing) {
            return;
        }
        try {
            camera.setPreviewDisplay(getHolder());
            // Routes every frame to onPreviewFrame.
            camera.setPreviewCallback(this);
            camera.startPreview();
            previewing = true;
        } catch (IOException | RuntimeException e) {
            Logger.logDebug("startPreview failed: " + e);
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // Stopping detection first keeps hwFaceDetecting in step, so a later
            // startHwFaceDetection is not skipped.
            stopHwFaceDetection();
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    public void releaseCamera() {
        if (camera == null) {
            return;
        }
        // An active recording or live is stopped before its camera goes away. For a file this also
        // saves it and calls onVideoSaved.
        if (recording) {
            stopRecording();
        }
        stopPreview();
        camera.release();
        // Clearing the field lets openCamera open again.
        camera = null;
    }

    public void switchCamera() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Asked from another thread (the panorama's stitch thread switching back): the camera opens on the main
            // thread, whose looper the location updates need.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    switchCamera();
                }
            });
            return;
        }
        int count = Camera.getNumberOfCameras();
        if (count < 2) {
            return;
        }
        // Both values are read before releaseCamera, because stopping the recording there clears
        // liveSession and recordingPaused.
        String liveUrl = isLiveSessionActive() ? recordPath : null;
        boolean livePaused = recordingPaused;
        releaseCamera();
        // Steps to the next id, e.g. with two cameras 1 becomes 0 and 0 becomes 1.
        cameraId = (cameraId + 1) % count;
        openCamera();
        // A live goes on from the other camera to the same address; no new onStart, so the live bar keeps its state.
        if (liveUrl != null && camera != null && startEncoder(MediaProfile.getLiveMediaProfile(getContext()), liveUrl, 1)) {
            liveSession = true;
            if (livePaused) pauseRecording();
        }
    }

    public void stopLocationUpdates() {
        locationTracker.stopReceiving();
    }

    /** Takes the audio focus so that music from other apps pauses while the camera is used. */
    public void pauseAudio() {
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // A null listener means no focus-loss callbacks; AUDIOFOCUS_GAIN_TRANSIENT asks other
            // players to pause.
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    /** Device orientation in degrees (from an OrientationEventListener). */
    public void onOrientationChanged(int orientation) {
        // Negative values (orientation unknown, such as the device lying flat) are ignored.
        if (orientation < 0) {
            return;
        }
        // Rounds to the nearest quarter turn: 44 → 0, 45 → 90, 316 → 0 (360 % 360).
        int rounded = ((orientation + 45) / 90 * 90) % 360;
        if (rounded == deviceOrientation) {
            return;
        }
        deviceOrientation = rounded;
        // While recording the photo rotation is left alone. The encoder got its rotation when the
        // recording started.
        if (camera != null && !recording) {
            Camera.Parameters params = camera.getParameters();
            params.setRotation(outputRotation());
            setParameters(params);
        }
    }

    public int getCurrentRotation() {
        return deviceOrientation;
    }

    /**
     * A rejected parameter set is only logged, so callers cannot tell whether it applied.
     */
    private void setParameters(Camera.Parameters params) {
        try {
            camera.setParameters(params);
        } catch (RuntimeException e) {
            Logger.logDebug("setParameters failed: " + e);
        }
    }

    /**
     * Builds size levels from the open camera. Picture sizes split into high, middle and low go to
     * the preview, video and picture setters. Video sizes (preview sizes when the camera lists
     * none) split the same way go to the fallback setters.
     */
    public CameraParams getCameraParams() {
        CameraParams.Builder builder = new CameraParams.Builder(isFrontCamera());
        if (camera == null) {
            // Without a camera only the facing is known.
            return builder.build();
        }
        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> pictures = sortedSizes(params.getSupportedPictureSizes());
        List<Camera.Size> videos = sortedSizes(params.getSupportedVideoSizes() != null
                ? params.getSupportedVideoSizes() : params.getSupportedPreviewSizes());
        Camera.Size[] p = threeLevels(pictures);
        Camera.Size[] v = threeLevels(videos);
        if (p[0] != null) builder.setPreviewSize(p[0].width, p[0].height);
        if (p[1] != null) builder.setVideoSize(p[1].width, p[1].height);
        if (p[2] != null) builder.setPictureSize(p[2].width, p[2].height);
        if (v[0] != null) builder.setFallbackPreviewSize(v[0].width, v[0].height);
        if (v[1] != null) builder.setFallbackVideoSize(v[1].width, v[1].height);
        if (v[2] != null) builder.setFallbackPictureSize(v[2].width, v[2].height);
        // Face tracking on: four levels (highest first).
        int n = videos.size();
        if (n > 0) {
            builder.setVideoPreviewSize(videos.get(0).width, videos.get(0).height);
            // Quarters of the descending video list. E.g. with 7 sizes the indices are 0, 7/3 = 2,
            // 14/3 = 4 and 6.
            builder.setVideoRecordSize(videos.get(n / 3).width, videos.get(n / 3).height);
            builder.setVideoSnapshotSize(videos.get(2 * n / 3).width, videos.get(2 * n / 3).height);
            builder.setVideoPictureSize(videos.get(n - 1).width, videos.get(n - 1).height);
        }
        // Software face tracking: three levels up to 1280x720, which the detector keeps up with.
        List<Camera.Size> small = new ArrayList<Camera.Size>();
        for (Camera.Size s : videos) {
            // Keeps sizes up to 921,600 pixels (1280 × 720), whatever their shape.
            if (s.width * s.height <= 1280 * 720) small.add(s);
        }
        Camera.Size[] sw = threeLevels(small);
        if (sw[0] != null) builder.setSlowMotionPreviewSize(sw[0].width, sw[0].height);
        if (sw[1] != null) builder.setSlowMotionVideoSize(sw[1].width, sw[1].height);
        if (sw[2] != null) builder.setSlowMotionPictureSize(sw[2].width, sw[2].height);
        return builder.build();
    }

    private static List<Camera.Size> sortedSizes(List<Camera.Size> sizes) {
        // A copy is sorted, so the camera's own list is left as it was. A null list yields an
        // empty one.
        List<Camera.Size> list = sizes == null ? new ArrayList<Camera.Size>() : new ArrayList<Camera.Size>(sizes);
        Collections.sort(list, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size a, Camera.Size b) {
                // Descending by pixel count, so index 0 is the largest.
                return b.width * b.height - a.width * a.height;
            }
        });
        return list;
    }

    /** High, medium and low: the largest, the middle and the smallest of the sizes. */
    private static Camera.Size[] threeLevels(List<Camera.Size> sorted) {
        // E.g. 5 sizes give indices 0, 2 and 4. A single size fills all three levels with it, and
        // an empty list leaves all three null.
        Camera.Size[] levels = new Camera.Size[3];
        if (sorted.isEmpty()) return levels;
        levels[0] = sorted.get(0);
        levels[1] = sorted.get(sorted.size() / 2);
        levels[2] = sorted.get(sorted.size() - 1);
        return levels;
    }

    /** Applies the stored photo quality (0 high, 1 medium, 2 low) as the picture size. */
    public void applyPictureQuality() {
        if (camera == null) return;
        Camera.Parameters params = camera.getParameters();
        applyPictureQuality(params);
        setParameters(params);
    }

    private void applyPictureQuality(Camera.Parameters params) {
        // Front and back cameras keep separate quality preferences.
        int quality = isFrontCamera() ? PreferenceStore.getPictureQualityFront(getContext())
                : PreferenceStore.getPictureQuality(getContext());
        Camera.Size[] levels = threeLevels(sortedSizes(params.getSupportedPictureSizes()));
        // Out-of-range values are clamped, e.g. 5 becomes 2 (low) and −1 becomes 0 (high).
        Camera.Size size = levels[Math.max(0, Math.min(2, quality))];
        if (size != null) {
            params.setPictureSize(size.width, size.height);
        }
    }

    // ---------------------------------------------------------------- zoom

    public boolean isZoomSupported() {
        // Each call reads fresh parameters from the camera.
        return camera != null && camera.getParameters().isZoomSupported();
    }

    public int getMaxZoom() {
        return isZoomSupported() ? camera.getParameters().getMaxZoom() : 0;
    }

    public List<Integer> getZoomRatios() {
        if (!isZoomSupported()) {
            List<Integer> ratios = new ArrayList<Integer>();
            // Without zoom support the list is just 100, the camera's notation for 1.0x.
            ratios.add(100);
            return ratios;
        }
        return camera.getParameters().getZoomRatios();
    }

    public int getCurrentZoom() {
        return currentZoom;
    }

    /** Records the zoom the caller sets on the camera itself. */
    public void setCurrentZoom(int zoom) {
        // Only the field changes; no parameters are written and zoomListener is not told.
        currentZoom = zoom;
    }

    public void zoomTo(int zoom) {
        if (!isZoomSupported()) return;
        // Clamped to the camera's range, e.g. with a max of 60 a request of 65 sets 60 and −3 sets
        // 0.
        currentZoom = Math.max(0, Math.min(getMaxZoom(), zoom));
        Camera.Parameters params = camera.getParameters();
        params.setZoom(currentZoom);
        setParameters(params);
        if (zoomListener != null) {
            zoomListener.onZoomChanged(currentZoom);
        }
    }

    /** One step in; a big step (a tenth of the range) when fast. */
    public void zoomIn(boolean fast) {
        zoomTo(currentZoom + zoomStep(fast));
    }

    public void zoomOut(boolean fast) {
        zoomTo(currentZoom - zoomStep(fast));
    }

    private int zoomStep(boolean fast) {
        // E.g. a max zoom of 99 gives fast steps of 9; a max of 5 still steps by 1.
        return fast ? Math.max(1, getMaxZoom() / 10) : 1;
    }

    public void resetZoom() {
        zoomTo(0);
    }

    // ---------------------------------------------------------------- flash, focus, exposure

    /** 1 auto, 2 on, 3 off. */
    public void setFlashLightMode(int mode) {
        flashMode = mode;
        if (camera == null) return;
        Camera.Parameters params = camera.getParameters();
        List<String> modes = params.getSupportedFlashModes();
        // 1 → auto, 2 → on, any other value → off.
        String wanted = mode == 1 ? Camera.Parameters.FLASH_MODE_AUTO
                : mode == 2 ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;
        // An unsupported mode leaves the camera as it is, but flashMode still keeps the request
        // for the next open.
        if (modes != null && modes.contains(wanted)) {
            params.setFlashMode(wanted);
            setParameters(params);
        }
    }

    /** Turns the torch on for the given time, the given number of times (back camera only). */
    private void flashFor(long millis, int times) {
        // Read once so the loop keeps using the same camera object throughout.
        Camera cam = camera;
        if (cam == null || isFrontCamera()) return;
        try {
            for (int i = 0; i < times; i++) {
                Camera.Parameters params = cam.getParameters();
                List<String> modes = params.getSupportedFlashModes();
                // Cameras without a torch (and the front camera, checked above) skip the flash.
                if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) return;
                // Each cycle restores the flash mode that was set before it.
                String previous = params.getFlashMode();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                cam.setParameters(params);
                // Blocks the calling thread for each on and off period.
                Thread.sleep(millis);
                params.setFlashMode(previous);
                cam.setParameters(params);
                Thread.sleep(millis);
            }
        } catch (InterruptedException | RuntimeException e) {
            Logger.logDebug("flash failed: " + e);
        }
    }

    /** Sets the exposure compensation in EV (e.g. -2..2), as far as the camera allows. */
    public void setExposureCompensationIndex(int ev) {
        if (camera == null) return;
        Camera.Parameters params = camera.getParameters();
        float step = params.getExposureCompensationStep();
        // Converts EV to the camera's step index, e.g. step 0.5 and ev −2 give −4, step 1/3 and ev
        // 2 give 6. The index is then clamped to the camera's min and max.
        int index = step > 0 ? Math.round(ev / step) : 0;
        index = Math.max(params.getMinExposureCompensation(), Math.min(params.getMaxExposureCompensation(), index));
        params.setExposureCompensation(index);
        setParameters(params);
    }

    public void lockAeAwb() {
        setLocks(true);
    }

    public void unlockAeAwb() {
        setLocks(false);
    }

    private void setLocks(boolean lock) {
        if (camera == null) return;
        Camera.Parameters params = camera.getParameters();
        if (params.isAutoExposureLockSupported()) params.setAutoExposureLock(lock);
        if (params.isAutoWhiteBalanceLockSupported()) params.setAutoWhiteBalanceLock(lock);
        setParameters(params);
    }

    /** Focuses (and meters) on a point of this view. */
    public void focusAt(float x, float y) {
        if (camera == null || getWidth() == 0 || getHeight() == 0) return;
        Camera.Parameters params = camera.getParameters();
        // View coordinates to the camera's -1000..1000 area space.
        int cx = (int) (x / getWidth() * 2000 - 1000);
        int cy = (int) (y / getHeight() * 2000 - 1000);
        // A 200-wide square around the tap, clipped to the area range. E.g. a tap at the left edge
        // gives −1000..−900 horizontally.
        Rect area = new Rect(clampArea(cx - 100), clampArea(cy - 100), clampArea(cx + 100), clampArea(cy + 100));
        List<Camera.Area> areas = new ArrayList<Camera.Area>();
        areas.add(new Camera.Area(area, 1000));
        // Areas are set only where the camera supports them; otherwise the focus mode change and
        // autoFocus still apply.
        if (params.getMaxNumFocusAreas() > 0) params.setFocusAreas(areas);
        if (params.getMaxNumMeteringAreas() > 0) params.setMeteringAreas(areas);
        List<String> modes = params.getSupportedFocusModes();
        if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        setParameters(params);
        try {
            // No callback is given, so the result of the focus run is not reported.
            camera.autoFocus(null);
        } catch (RuntimeException e) {
            Logger.logDebug("autoFocus failed: " + e);
        }
    }

    private static int clampArea(int v) {
        return Math.max(-1000, Math.min(1000, v));
    }

    /** Leaves continuous focus for plain auto focus, so a tapped focus point stays. */
    public void disableContinuousFocus() {
        if (camera == null) return;
        Camera.Parameters params = camera.getParameters();
        List<String> modes = params.getSupportedFocusModes();
        if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            setParameters(params);
        }
    }

    // ---------------------------------------------------------------- photos

    /** Photo aspect ratio such as "1:1", "3:2", "4:3", "16:9"; empty or "default" keeps the sensor's. */
    public void setPhotoRatio(String ratio) {
        // Null is stored as "", which cropToRatio leaves uncropped.
        photoRatio = ratio == null ? "" : ratio;
    }

    public void takePhoto() {
        // Without a running preview takePicture is not attempted.
        if (camera == null || !previewing) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        // The rotation comes from the latest device orientation, so each shot is tagged for how
        // the device is held.
        params.setRotation(outputRotation());
        setParameters(params);
        // The shutter sound plays only when getShutterSound returns false.
        final boolean mute = PreferenceStore.getShutterSound(getContext());
        // The preview stops for the picture; the picture callback starts it again.
        previewing = false;
        try {
            camera.takePicture(new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    if (soundPlayer != null && !mute) {
                        soundPlayer.playSound(1);
                    }
                }
            }, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera cam) {
                    // Taking the picture ended the preview and its face detection.
                    previewing = false;
                    hwFaceDetecting = false;
                    startPreview();
                    if (faceDetectionListener != null) startHwFaceDetection();
                    if (cameraListener != null) {
                        // The listener gets the JPEG already cropped to photoRatio.
                        cameraListener.onPhotoTaken(cropToRatio(data));
                    }
                }
            });
        } catch (RuntimeException e) {
            Logger.logDebug("takePicture failed: " + e);
        }
    }

    private byte[] cropToRatio(byte[] jpeg) {
        // "16:9" splits into two parts; "default" gives one part, and the JPEG is returned
        // unchanged.
        String[] parts = photoRatio.split(":");
        if (jpeg == null || parts.length != 2) {
            return jpeg;
        }
        try {
            float a = Float.parseFloat(parts[0]);
            float b = Float.parseFloat(parts[1]);
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            if (bitmap == null || a <= 0 || b <= 0) return jpeg;
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Landscape images use long/short and portrait short/long, so "16:9" and "9:16" crop
            // the same. E.g. a landscape image gets 1.778 and a portrait one 0.5625.
            float wanted = w >= h ? Math.max(a, b) / Math.min(a, b) : Math.min(a, b) / Math.max(a, b);
            int cw = w;
            // E.g. 4000x3000 at 16:9 gives height round(4000/1.778) = 2250 and keeps the full
            // width, cropped 375 px from top and bottom.
            int ch = Math.round(w / wanted);
            // Too tall for the image, so the height sets the size instead. E.g. 1:1 on 4000x3000
            // gives 3000x3000 with 500 px cut from each side.
            if (ch > h) {
                ch = h;
                cw = Math.round(h * wanted);
            }
            Bitmap cropped = Bitmap.createBitmap(bitmap, (w - cw) / 2, (h - ch) / 2, cw, ch);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            cropped.compress(Bitmap.CompressFormat.JPEG, 95, out);
            return out.toByteArray();
        } catch (NumberFormatException e) {
            return jpeg;
        }
    }

    /** The next preview frame comes back as a JPEG through CameraListener.onPreviewEncoded. */
    public void requestOneShotPreview() {
        if (camera == null) return;
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                byte[] jpeg = nv21ToJpeg(data, cam, 90);
                // This view is put back as the regular preview callback, but only if cam is still
                // the open camera and was not released or switched meanwhile.
                if (cam == camera) {
                    cam.setPreviewCallback(CameraView.this);
                }
                if (jpeg != null && cameraListener != null) {
                    cameraListener.onPreviewEncoded(jpeg);
                }
            }
        });
    }

    /**
     * Uses the camera's current preview size, so data must match it. Any RuntimeException gives
     * null, which callers check.
     */
    private static byte[] nv21ToJpeg(byte[] data, Camera cam, int quality) {
        try {
            Camera.Size size = cam.getParameters().getPreviewSize();
            YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, size.width, size.height), quality, out);
            return out.toByteArray();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void savePhoto(byte[] jpeg, String path, int rotation) {
        // Always corrected and always added to the gallery.
        savePhotoToFile(jpeg, path, rotation, true, true);
    }

    public void savePhotoCorrected(byte[] jpeg, String path, int rotation, boolean addToGallery) {
        savePhotoToFile(jpeg, path, rotation, true, addToGallery);
    }

    /**
     * Writes a JPEG to path. With correct, it is turned by rotation degrees (-1: none) and mirrored
     * for the front camera; GPS EXIF tags follow; with addToGallery the media store learns of it.
     */
    public void savePhotoToFile(byte[] jpeg, String path, int rotation, boolean correct, boolean addToGallery) {
        if (jpeg == null || path == null) return;
        byte[] out = jpeg;
        // Decoding is skipped when there is nothing to change: rotation ≤ 0 (e.g. −1) on the back
        // camera writes the bytes as given.
        if (correct && (rotation > 0 || isFrontCamera())) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            if (bitmap != null) {
                Matrix matrix = new Matrix();
                if (rotation > 0) matrix.postRotate(rotation);
                // The mirror is applied after the rotation, so it flips the already-turned image
                // left to right.
                if (isFrontCamera()) matrix.postScale(-1, 1);
                Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                turned.compress(Bitmap.CompressFormat.JPEG, 95, stream);
                out = stream.toByteArray();
            }
        }
        File file = new File(path);
        // Missing folders are created first.
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(out);
        } catch (IOException e) {
            Logger.logDebug("savePhoto failed: " + e);
            // On a write failure the EXIF and gallery steps are skipped.
            return;
        }
        // GPS tags come from the tracker started at openCamera.
        ExifHelper.writeGpsExif(locationTracker, path);
        if (addToGallery) {
            MediaUtils.scanAndInsert(getContext(), new String[]{path}, true);
        }
    }

    // ---------------------------------------------------------------- panorama

    public boolean isPictureSizeSupported(int width, int height) {
        if (camera == null) return false;
        for (Camera.Size s : camera.getParameters().getSupportedPictureSizes()) {
            if (s.width == width && s.height == height) return true;
        }
        return false;
    }

    /** Sets the picture size; restoreCameraState puts the previous one back. */
    public void setPictureSize(int width, int height) {
        if (camera == null) return;
        Camera.Parameters params = camera.getParameters();
        // Only the first call saves, so several calls before restoreCameraState still restore the
        // original size.
        if (savedPictureSize == null) savedPictureSize = params.getPictureSize();
        params.setPictureSize(width, height);
        setParameters(params);
    }

    /** The next preview frame goes to the PanoramaListener, encoded as a JPEG. */
    public void takePanoramaPhoto() {
        // The flag is picked up by the next onPreviewFrame, which needs a panoramaListener set.
        panoramaPending = true;
    }

    public void restoreCameraState() {
        // Cleared first so a shot still pending is dropped even if no camera is open.
        panoramaPending = false;
        if (camera == null) return;
        Camera.Parameters params = camera.getParameters();
        if (savedPictureSize != null) {
            params.setPictureSize(savedPictureSize.width, savedPictureSize.height);
            savedPictureSize = null;
        }
        setParameters(params);
        // Restoring also unlocks AE/AWB, reapplies flashMode and restarts hardware detection when
        // a listener is set.
        unlockAeAwb();
        setFlashLightMode(flashMode);
        if (faceDetectionListener != null) startHwFaceDetection();
    }

    // ---------------------------------------------------------------- face detection

    private void startHwFaceDetection() {
        // Needs an open camera and a running preview; a second start while detecting is skipped.
        if (camera == null || !previewing || hwFaceDetecting) return;
        // Cameras reporting no detectable faces never start.
        if (camera.getParameters().getMaxNumDetectedFaces() <= 0) return;
        try {
            camera.setFaceDetectionListener(new Camera.FaceDetectionListener() {
                @Override
                public void onFaceDetection(Camera.Face[] faces, Camera cam) {
                    if (faceDetectionListener != null) {
                        faceDetectionListener.onFacesDetected(faces, cam);
                    }
                }
            });
            camera.startFaceDetection();
            // Set only when startFaceDetection did not throw.
            hwFaceDetecting = true;
        } catch (RuntimeException e) {
            Logger.logDebug("startFaceDetection failed: " + e);
        }
    }

    private void stopHwFaceDetection() {
        if (camera == null || !hwFaceDetecting) return;
        try {
            camera.stopFaceDetection();
        } catch (RuntimeException e) {
            Logger.logDebug("stopFaceDetection failed: " + e);
        }
        // Cleared even when stopping threw, so the next start is tried again.
        hwFaceDetecting = false;
    }

    /** Stops both hardware and software face detection. */
    public void stopFaceTracking() {
        stopHwFaceDetection();
        stopSwFaceTracking();
    }

    public void startSwFaceTracking() {
        // A second start while tracking keeps the existing thread.
        if (swFaceTracking) return;
        swFaceTracking = true;
        // Each start creates a new thread; stopSwFaceTracking ends its looper.
        HandlerThread thread = new HandlerThread("sw face");
        thread.start();
        detectHandler = new Handler(thread.getLooper());
        // Listeners get the surface size at once, in the space they map the 640x480 rects to.
        notifySurfaceSize();
    }

    public void stopSwFaceTracking() {
        swFaceTracking = false;
        if (detectHandler != null) {
            // quitSafely lets a detection already queued finish. Its result is then dropped by the
            // swFaceTracking check on the main thread.
            detectHandler.getLooper().quitSafely();
            detectHandler = null;
        }
    }

    private void detectSwFaces(final byte[] data, final Camera cam) {
        // A local copy, because stopSwFaceTracking may clear the field at any time.
        final Handler handler = detectHandler;
        // One detection at a time: frames that arrive while swDetecting is true are skipped.
        if (handler == null || swDetecting) return;
        swDetecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                final RectPair[] faces = findFaces(data, cam);
                // Cleared before posting so the next frame can start while the result waits on the
                // main thread.
                swDetecting = false;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Results arriving after tracking stopped or the listener was removed are
                        // dropped.
                        if (swFaceTracking && swFaceListener != null) {
                            swFaceListener.onSwFacesDetected(faces, cam);
                        }
                    }
                });
            }
        });
    }

    /** android.media.FaceDetector on the frame scaled to 640x480; empty when none is found. */
    private static RectPair[] findFaces(byte[] data, Camera cam) {
        // NV21 is turned into a JPEG and decoded to RGB_565, the bitmap format FaceDetector works
        // on.
        byte[] jpeg = nv21ToJpeg(data, cam, 80);
        if (jpeg == null) return new RectPair[0];
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        if (frame == null) return new RectPair[0];
        // Stretched to 640x480 whatever the preview aspect, so the rects are in that space, not
        // preview pixels.
        Bitmap scaled = Bitmap.createScaledBitmap(frame, SW_WIDTH, SW_HEIGHT, true);
        if (scaled.getConfig() != Bitmap.Config.RGB_565) {
            scaled = scaled.copy(Bitmap.Config.RGB_565, false);
        }
        FaceDetector.Face[] found = new FaceDetector.Face[SW_MAX_FACES];
        int count = new FaceDetector(SW_WIDTH, SW_HEIGHT, SW_MAX_FACES).findFaces(scaled, found);
        if (count <= 0) return new RectPair[0];
        RectPair[] faces = new RectPair[count];
        PointF mid = new PointF();
        for (int i = 0; i < count; i++) {
            found[i].getMidPoint(mid);
            float eyes = found[i].eyesDistance();
            RectPair pair = new RectPair();
            // A box from the eyes' midpoint: one eye distance left, right and up, and 1.4 down.
            // E.g. midpoint (320, 240) with eyes 40 gives (280, 200, 360, 296).
            pair.first.set((int) (mid.x - eyes), (int) (mid.y - eyes), (int) (mid.x + eyes), (int) (mid.y + eyes * 1.4f));
            // Both rects of the pair start out equal.
            pair.second.set(pair.first);
            faces[i] = pair;
        }
        return faces;
    }

    // ---------------------------------------------------------------- preview frames

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Counts every frame; startEncoder resets it so the step counting starts with the
        // recording.
        frameCount++;
        PreviewFrameListener recorder = frameListener;
        // E.g. frameStep 4 passes frames 4, 8, 12 and so on, giving fast motion; with 1 every
        // frame goes.
        if (recorder != null && frameCount % frameStep == 0) {
            recorder.onFrameProcessed(data, cam);
        }
        if (objectTrackListener != null) {
            objectTrackListener.onFrameProcessed(data, cam);
        }
        if (gestureListener != null) {
            gestureListener.onFrameProcessed(data, cam);
        }
        if (panoramaPending && panoramaListener != null) {
            // Cleared before delivery so exactly one frame goes out. The JPEG may be null if
            // encoding fails.
            panoramaPending = false;
            panoramaListener.onPanoramaFrame(nv21ToJpeg(data, cam, 90));
        }
        if (swFaceTracking && swFaceListener != null) {
            detectSwFaces(data, cam);
        }
    }

    // ---------------------------------------------------------------- recording and live

    /** Chooses the video profile from the stored video quality and the camera's sizes. */
    public void selectMediaProfile() {
        if (camera == null) return;
        List<MediaProfile> profiles = MediaProfile.getSupportedMediaProfiles(getContext(),
                camera.getParameters().getSupportedPreviewSizes());
        // If no profile fits the preview sizes, the short profile is used.
        if (profiles.isEmpty()) {
            mediaProfile = MediaProfile.getShortMediaProfile();
            return;
        }
        int quality = isFrontCamera() ? PreferenceStore.getVideoQualityFront(getContext())
                : PreferenceStore.getVideoQuality(getContext());
        // Profiles run from smallest to largest. With four or more, quality -1 (Highest) is the
        // largest and 0..2 the next ones; otherwise 0 is the largest.
        int top = profiles.size() >= 4 ? profiles.size() - 2 : profiles.size() - 1;
        // E.g. 5 profiles give top 3: quality −1 → index 4, 0 → 3, 2 → 1. With 3 profiles top is
        // 2: 0 → 2, 2 → 0, and −1 → 3 is clamped to 2.
        int index = top - quality;
        mediaProfile = profiles.get(Math.max(0, Math.min(profiles.size() - 1, index)));
    }

    public MediaProfile getCurrentMediaProfile() {
        if (mediaProfile == null) {
            // Chosen lazily on first use.
            selectMediaProfile();
        }
        if (mediaProfile == null) {
            // Still null when no camera is open, so the live profile is used.
            mediaProfile = MediaProfile.getLiveMediaProfile(getContext());
        }
        return mediaProfile;
    }

    /** Puts back the preview size used before a recording changed it. */
    public void restorePreviewSize() {
        // Skipped while recording, since the encoder works at the current size.
        if (camera == null || normalPreviewSize == null || recording) return;
        Camera.Size current = camera.getParameters().getPreviewSize();
        if (current.width == normalPreviewSize.width && current.height == normalPreviewSize.height) return;
        // The size can only change with the preview stopped; detection and size listeners are
        // restored afterwards.
        stopPreview();
        Camera.Parameters params = camera.getParameters();
        params.setPreviewSize(normalPreviewSize.width, normalPreviewSize.height);
        setParameters(params);
        startPreview();
        notifySurfaceSize();
        if (faceDetectionListener != null) startHwFaceDetection();
    }

    private void usePreviewSize(int width, int height) {
        Camera.Size current = camera.getParameters().getPreviewSize();
        if (current.width == width && current.height == height) return;
        boolean supported = false;
        for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
            // The size must be in the camera's list; otherwise the preview stays as is and the
            // encoder still gets the profile's size.
            supported |= size.width == width && size.height == height;
        }
        if (!supported) return;
        stopPreview();
        Camera.Parameters params = camera.getParameters();
        params.setPreviewSize(width, height);
        setParameters(params);
        startPreview();
        notifySurfaceSize();
        if (faceDetectionListener != null) startHwFaceDetection();
    }

    /** Records with sound at normal speed. */
    public void startRecording() {
        startRecordWithProfile(1);
    }

    /**
     * Mode 1 records with sound; a higher mode records every mode-th frame without sound (fast
     * motion). The file goes to the camera folder; CameraListener.onVideoSaved follows the stop.
     */
    public void startRecordWithProfile(int mode) {
        if (recording || camera == null) return;
        // A new file each time, named by the current milliseconds, in the camera folder.
        recordPath = FileStorage.getCameraDir() + File.separator + "fiebot_" + System.currentTimeMillis() + ".mp4";
        // Modes 0 and below become 1.
        frameStep = Math.max(1, mode);
        // The encoder gets 1 for sound and 0 for silent fast motion. Only files get the time and
        // storage watch.
        if (startEncoder(getCurrentMediaProfile(), recordPath, mode == 1 ? 1 : 0)) {
            liveSession = false;
            startRecordCheck();
        }
    }

    /** Streams to an RTMP address with the live profile; LiveRecordListener reports its state. */
    public void startLiveMode(String rtmpUrl) {
        if (recording || camera == null || rtmpUrl == null) return;
        // The address is kept so switchCamera can restart the live on the other camera.
        recordPath = rtmpUrl;
        frameStep = 1;
        if (startEncoder(MediaProfile.getLiveMediaProfile(getContext()), rtmpUrl, 1)) {
            liveSession = true;
            // onStart fires only here, not when switchCamera restarts the encoder.
            if (liveRecordListener != null) {
                liveRecordListener.onStart();
            }
        }
    }

    private boolean startEncoder(MediaProfile profile, String path, int mode) {
        // The preview moves to the profile's size first; the size is put back if the encoder does
        // not start.
        usePreviewSize(profile.getWidth(), profile.getHeight());
        RecordEncoder newEncoder;
        try {
            newEncoder = new RecordEncoder(getContext());
        } catch (LinkageError e) {
            Logger.logDebug("video encoder unavailable: " + e);
            if (ffmpegListener != null) ffmpegListener.onRecordError(MediaEncoder.ErrorCode.ERROR_UNKONWN, e.toString());
            return false;
        }
        newEncoder.setCameraView(this);
        newEncoder.setProfile(profile);
        newEncoder.setRotate(outputRotation());
        newEncoder.setOutputPath(path);
        newEncoder.setOnRecordListener(new MediaEncoder.OnRecordListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(final MediaEncoder.ErrorCode errorCode, final String message) {
                // Errors arrive off the main thread. During a live they become a network outage;
                // otherwise they go to the FFmpeg listener.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (liveSession && liveRecordListener != null) {
                            liveRecordListener.onNetworkOutage(message);
                        } else if (ffmpegListener != null) {
                            ffmpegListener.onRecordError(errorCode, message);
                        }
                    }
                });
            }

            @Override
            public void onAbnormal(final MediaEncoder.AbnormalCode abnormalCode) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Abnormal states are reported only during a live.
                        if (liveSession && liveRecordListener != null) {
                            liveRecordListener.onNetworkInstability(abnormalCode.name());
                        }
                    }
                });
            }

            @Override
            public void onComplete() {
            }
        });
        frameCount = 0;
        if (!newEncoder.startRecord(mode)) {
            restorePreviewSize();
            return false;
        }
        // State changes only after the encoder has started, so a failed start leaves recording
        // false.
        encoder = newEncoder;
        recording = true;
        recordingPaused = false;
        recordStartMillis = System.currentTimeMillis();
        return true;
    }

    public void stopRecording() {
        if (!recording || encoder == null) return;
        // The watch timer stops first so it cannot report a limit for a recording that is ending.
        cancelRecordCheck();
        encoder.stopRecord();
        encoder = null;
        recording = false;
        recordingPaused = false;
        // Back to every frame once recording stops.
        frameStep = 1;
        // A live ends here: no gallery scan and no onVideoSaved.
        if (liveSession) {
            liveSession = false;
            return;
        }
        MediaUtils.scanAndInsert(getContext(), new String[]{recordPath}, false);
        if (cameraListener != null) {
            // The thumbnail path is read from a static field of RecordEncoder.
            cameraListener.onVideoSaved(recordPath, RecordEncoder.firstFramePath);
        }
    }

    public void stopLiveMode() {
        if (liveSession) {
            stopRecording();
        }
    }

    public boolean isLiveSessionActive() {
        // True only while a live is actually being encoded.
        return liveSession && recording;
    }

    public void pauseRecording() {
        // Pausing twice or pausing without an encoder does nothing; resumeRecording follows the
        // same rule.
        if (recording && encoder != null && !recordingPaused) {
            encoder.pauseRecord();
            recordingPaused = true;
        }
    }

    public void resumeRecording() {
        if (recording && encoder != null && recordingPaused) {
            encoder.resumeRecord();
            recordingPaused = false;
        }
    }

    public void pauseLiveRecord() {
        if (liveSession) pauseRecording();
    }

    public void resumeLiveRecord() {
        if (liveSession) resumeRecording();
    }

    public boolean isRecordingPaused() {
        return recordingPaused;
    }

    /** Seconds the storage still holds at the current profile's rate. */
    public int getFFmpegLeftTime() {
        MediaProfile profile = getCurrentMediaProfile();
        // About 0.15 bits a pixel a frame for video plus 128 kbit/s audio.
        long bytesPerSecond = (long) (profile.getWidth() * profile.getHeight() * profile.getRate() * 0.15 / 8) + 16000;
        // The max keeps a zero rate from dividing by zero.
        return (int) (freeBytes() / Math.max(1, bytesPerSecond));
    }

    private long freeBytes() {
        try {
            return new StatFs(FileStorage.getCameraDir()).getAvailableBytes();
        } catch (RuntimeException e) {
            // A failed query counts as no free space, which the record check treats as full.
            return 0;
        }
    }

    /** Watches a recording every second for the time and storage limits. */
    private void startRecordCheck() {
        cancelRecordCheck();
        recordCheckTimer = new Timer();
        recordCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's thread, first after one second and then every second.
                final boolean timeUp = System.currentTimeMillis() - recordStartMillis > MAX_RECORD_MS;
                final boolean full = freeBytes() < MIN_FREE_BYTES;
                if (!timeUp && !full) return;
                // Fires once: the timer is cancelled before reporting.
                cancelRecordCheck();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (recordListener == null) return;
                        // When both limits hit at once, storage is reported. The recording itself
                        // is not stopped here; the listener has to do it.
                        if (full) {
                            recordListener.onRecordFileSizeReached();
                        } else {
                            recordListener.onRecordDurationReached();
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * Synchronized because both the main thread and the timer thread call it.
     */
    public synchronized void cancelRecordCheck() {
        if (recordCheckTimer != null) {
            recordCheckTimer.cancel();
            recordCheckTimer = null;
        }
    }

    // ---------------------------------------------------------------- surface

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // Opens only when no camera is open and the context is an Activity that is not finishing.
        // Otherwise an existing camera just resumes its preview.
        if (camera == null && getContext() instanceof Activity && !((Activity) getContext()).isFinishing()) {
            openCamera();
        } else {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Restarts a preview that did not start earlier; a running preview is left alone.
        if (camera != null && !previewing) {
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // The camera, including any recording, is released whenever the surface goes away.
        releaseCamera();
    }
}
