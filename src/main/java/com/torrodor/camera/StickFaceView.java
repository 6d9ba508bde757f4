/*
 * Draws detected camera faces over the preview and turns their positions into movement commands
 * for a connected dock and into an automatic, timed photo capture. Face batches arrive through
 * onFacesDetected, which stores them and invalidates. onDraw then maps each face from camera space
 * to view pixels, sorts the faces widest first and hands control to a handler chosen by
 * trackingMode. Each handler compares the tracked rect with targetRect: an offset past the
 * threshold sends a direction command through applyAction, and an aligned face stops the dock and
 * may start the capture countdown. The collaborators are injected through setters; cameraView and
 * captureText are dereferenced without null checks, so they must be set before tracking with faces
 * begins.
 */
package com.torrodor.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodor.acoustooptical.FocusController;
import com.torrodor.animation.AnimationHelper;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.camera.face.DirectionCalculator;
import com.torrodor.camera.face.DisplayGeometry;
import com.torrodor.camera.face.FaceTrackingListener;
import com.torrodor.camera.face.FocusRects;
import com.torrodor.camera.face.PaintFactory;
import com.torrodor.device2.DeviceInfo;
import com.torrodor.lib.FpsCounter;
import com.torrodor.lib.Logger;
import com.torrodor.lib.PreferenceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StickFaceView extends View {
    /**
     * Carries only the no-face toast runnables; clearNoFaceRunnable empties it completely, which
     * also drops a pending noFaceRunnable.
     */
    private Handler faceHandler = new Handler();
    private CameraView cameraView;
    private Camera.Face[] faces;
    private Paint paint;
    private RectF faceRect;
    private RectF targetRect;
    private RectF trackRect;
    private Matrix matrix;
    /**
     * onDraw does tracking work only while isTracking is true, and only draws and moves the dock
     * when haveFace is also true.
     */
    private boolean haveFace, isTracking = false;

    /**
     * trackingMode selects the onDraw handler, and -1 matches no case. frameLeft and frameRight
     * are the long-side pixel bounds of the 4:3 area inside a 16:9 frame. missCount counts
     * two-face frames that are apart or off target.
     */
    private int trackingMode = -1, missCount = 0, frameLeft, frameRight, shortSide, longSide;

    /**
     * Only spacingY feeds a threshold, through classifyY; spacingX is logged but not read
     * elsewhere.
     */
    private int spacingX, spacingY;

    /**
     * tipShowing is true from showCaptureTip until the photo is taken or hideCaptureTip runs, and
     * every countdown step rechecks it. readyToCapture is set by a nonzero movement command and
     * cleared after a photo. noFaceDelayed marks a no-face spell whose toast is armed or shown.
     */
    private boolean closeEnough = false, tipShowing = false, readyToCapture = false, noFaceDelayed;
    private int timerSeconds = 0;
    private Handler uiHandler = new Handler();

    private ImageView captureImg;
    private TextView captureText;
    private FocusController acoustoOptical;
    private DisplayMetrics displayMetrics;
    private CountDownTimer countDownTimer;
    private FaceTrackingListener faceTrackingListener;
    /**
     * currentRotation follows the device and feeds the geometry. startRotation decides how offsets
     * map to axes and which target rect FocusRects builds.
     */
    private int currentRotation = 0, startRotation = 0;
    private CloserTip closerTip;
    /**
     * Ticked once per drawn frame that has faces and reset when faces or tracking stop. A rate
     * under 10 fps widens the target margin and enables the looser test in isSpecialCase.
     */
    private FpsCounter motionSensor = new FpsCounter();
    private DisplayGeometry geometry;
    private FaceTrackingToast faceTrackingToast;
    private DockRemoteManager bleDevice;

    /**
     * Remembered centre of the tracked face in view pixels; lastFaceTime of 0 means no face is
     * remembered, so pickTrackedFace falls back to the largest face.
     */
    private int lastFaceX, lastFaceY;
    private long lastFaceTime;

    /**
     * Rebuilt on every drawn frame from faces and then sorted by descending width, so index 0 is
     * the widest face; it stays null until the first frame with faces.
     */
    private ArrayList<Camera.Face> sortedFaces;

    /**
     * Posted 5 s after the first empty batch of a no-face spell; modes 11 to 13 never show the
     * toast.
     */
    private Runnable noFaceRunnable = new Runnable() {
        @Override
        public void run() {
            if (trackingMode != 11 && trackingMode != 12 &&
                    trackingMode != 13) {
                showToast();
            }
        }
    };

    /**
     * Clearing noFaceDelayed lets the next empty batch arm the 5 s toast again.
     */
    private Runnable clearNoFaceRunnable = new Runnable() {
        @Override
        public void run() {
            noFaceDelayed = false;
            hideToast();
            faceHandler.removeCallbacksAndMessages(null);
        }
    };

    /**
     * Posted by showCaptureTip after a delay; it starts a 100 ms CountDownTimer whose ticks and
     * finish both stop as soon as tipShowing turns false.
     */
    private Runnable countdownRunnable = new Runnable() {
        private int lastCount;

        @Override
        public void run() {
            // Reset on every run so a restarted countdown does not keep the previous run's last
            // digit.
            lastCount = timerSeconds;
            // Total length is timerSeconds × 1050 ms, for example 3 s gives 3150 ms. lastCount
            // starts at timerSeconds, so the first tick (3.15 rounds to 3) shows nothing. Later
            // ticks show 3, 2, 1 as the rounded value drops to 2, 1, 0. A zero timer gives a zero
            // duration, so no digit is shown before the capture.
            // The extra stays under half a second.
            int dur = (timerSeconds * 1000) + Math.min(timerSeconds * 50, 450);

            // Kept in a field so hideCaptureTip can cancel a running countdown.
            countDownTimer = new CountDownTimer(dur, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (tipShowing) {
                        float millis = (float) millisUntilFinished / 1000;
                        if (Math.round(millis) != lastCount) {
                            lastCount = Math.round(millis);
                            showCountdown(captureText, lastCount + 1);
                            captureText.setText((lastCount + 1) + "");
                        }
                    } else {
                        cancel();
                    }
                }

                @Override
                public void onFinish() {
                    if (tipShowing) {
                        // The photo is taken 250 ms after the countdown ends, and tipShowing is
                        // checked again so a tip hidden in that gap cancels the capture.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (tipShowing) {
                                    cameraView.takePhoto();
                                    if(faceTrackingListener != null) {
                                        // Only modes 1 to 3 report to the listener; any other mode
                                        // takes the photo silently.
                                        if (trackingMode == 1)
                                            faceTrackingListener.onTakePicAutoSingle();
                                        else if (trackingMode == 2)
                                            faceTrackingListener.onTakePicAutoDouble();
                                        else if (trackingMode == 3)
                                            faceTrackingListener.onTakePicAutoMulti();
                                    }

                                    // Clearing readyToCapture means the next countdown outside a
                                    // complete mode-3 group needs a fresh movement command first.
                                    readyToCapture = false;
                                    hideCaptureTip();
                                }
                            }
                        }, 250);
                    }
                }
            }.start();
        }
    };

    /**
     * Last command sent: -1 means none since resetTracking, 0 means stopped. A direction is sent
     * once when it changes rather than on every frame.
     */
    private byte lastAction = -1;


    public StickFaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScreen(context);
    }

    private void initScreen(Context context) {
        displayMetrics = CameraHelper.getRealDisplayMetrics(context);

        // Sides are taken independently of orientation, so later geometry does not depend on how
        // the device was held at creation.
        if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
            shortSide = displayMetrics.widthPixels;
            longSide = displayMetrics.heightPixels;
        } else {
            shortSide = displayMetrics.heightPixels;
            longSide = displayMetrics.widthPixels;
        }

        // init variables
        haveFace = false;
        paint = PaintFactory.createPaint(Color.RED, 10);
        faceRect = new RectF();
        targetRect = new RectF();
        trackRect = new RectF();

        // For a 1080×2340 screen, spacingX is 2340 / 9 = 260 and spacingY is 1080 / 5 = 216.
        spacingX = longSide / 9;
        spacingY = shortSide / 5;

        log("spacingX:" + spacingX + " spacingY:" + spacingY);

        // geometry must exist before updateRotation, which sets its rotation and builds targetRect
        // from it.
        geometry = new DisplayGeometry(displayMetrics, currentRotation);
        updateRotation(currentRotation);

        // Difference between a 16:9 and a 4:3 frame on the long side
        int frameWidth = (int) (shortSide * 16 / 9 - shortSide * 1.33F);
        // For shortSide 1080: 17280 / 9 = 1920 in integer maths, minus 1436.4 gives 483 after
        // truncation, so frameLeft is 241 and frameRight for a 2340 long side is 2099.
        frameLeft = frameWidth / 2;
        frameRight = longSide - frameLeft;
    }

    /**
     * The command is dropped unless a dock connection exists and is connected; applyAction still
     * records it in lastAction, so the same direction is not sent again until the command changes
     * or stopBle resets it.
     */
    private void sendCommand(byte command, int x, int y, int z) {
        if (bleDevice != null && bleDevice.getDockConnection() != null) {
            if (bleDevice.getDockConnection().connected) {
                bleDevice.getDockConnection().sendFourByteCommand(command, x, y, z);
            }
        }
    }

    /**
     * Each visible digit both animates the label and passes the digit to the focus controller,
     * when one is set.
     */
    private void showCountdown(TextView textView, int count) {
        AnimationHelper.playFadeScale(textView);

        if (acoustoOptical != null) {
            acoustoOptical.startNotify(count);
        }
    }

    /**
     * Always stops the dock first. In mode 3 with the limit preference on, a tip waits until
     * enough faces are present. With the preference off, enough faces start the tip at once, and
     * fewer faces fall back to the readyToCapture rule used by the other modes.
     */
    private void scheduleTip() {
        stopBle();
        boolean doMultiTip = PreferenceStore.isFaceTrackingMultiLimitTake(getContext());

        if (trackingMode == 3 && (doMultiTip || hasEnoughFaces())) {
            if (!tipShowing && ((!doMultiTip) || hasEnoughFaces())) {
                showCaptureTip();
            }
        } else {
            if (!tipShowing && readyToCapture) {
                showCaptureTip();
            }
        }
    }


    /**
     * Removing the pending runnable first keeps repeated calls from stacking countdowns. A
     * complete mode-3 group waits 2.5 s before counting, and every other case waits 1 s.
     */
    private void showCaptureTip() {
        tipShowing = true;
        captureText.setVisibility(View.VISIBLE);

        uiHandler.removeCallbacks(countdownRunnable);
        if (trackingMode == 3 && hasEnoughFaces()) {
            uiHandler.postDelayed(countdownRunnable, 2500);
        } else {
            uiHandler.postDelayed(countdownRunnable, 1000);
        }
    }

    /**
     * Does nothing unless a tip is showing; otherwise it cancels both the delayed start and any
     * running timer so no photo follows.
     */
    private void hideCaptureTip() {
        if (tipShowing) {
            captureText.setText("");
            captureText.setVisibility(View.GONE);

            if (captureImg != null) {
                captureImg.setVisibility(View.GONE);
            }

            tipShowing = false;
            uiHandler.removeCallbacks(countdownRunnable);

            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }
    }

    private void reset() {
        stopBle();
        hideCaptureTip();
    }

    private void log(String string) {
        Logger.logDebug(string);
    }

    /**
     * Command 0 means stop. Any other command cancels a pending capture, because movement
     * invalidates the framing, sends only when the command differs from lastAction, and marks that
     * a capture may follow.
     */
    private void applyAction(byte command, int x, int y, int z) {
        if (command == 0) {
            stopBle();
        } else {
            hideCaptureTip();
            if (lastAction != command) {
                lastAction = command;
                sendCommand(command, x, y, z);
            }
            readyToCapture = true;
        }
    }

    /**
     * refreshDock runs once per stop, because lastAction becomes 0 and later calls skip it; a
     * value of -1 from resetTracking also triggers it.
     */
    private void stopBle() {
        if (lastAction != 0) {
            if (bleDevice != null) {
                bleDevice.refreshDock();
            }
            lastAction = 0;
        }
    }

    // ---- Track rect plumbing ----

    /**
     * Determine which detected face should drive the single-target modes.
     * The face nearest the previously tracked position is chosen; without a tracked
     * position the largest face (index 0) is used. The tracked position is updated when
     * it is older than 2 seconds or the chosen face lies within 200 px of it.
     */
    private Camera.Face pickTrackedFace() {
        // Distances are squared view-pixel values. A remembered centre at (500, 400) and a face at
        // (620, 480) give 14400 + 6400 = 20800, under 40000, so the memory follows that face.
        Camera.Face chosen = null;
        double bestDist = Double.MAX_VALUE;

        if (lastFaceTime > 0) {
            for (Camera.Face face : sortedFaces) {
                double dist = Math.pow((lastFaceX - face.rect.centerX()), 2)
                        + Math.pow((lastFaceY - face.rect.centerY()), 2);
                if (dist < bestDist) {
                    chosen = face;
                    bestDist = dist;
                }
            }
        }

        if (chosen == null) {
            // sortedFaces must be non-empty here, because get(0) throws otherwise.
            chosen = sortedFaces.get(0);
            // Setting zero for the fallback face means the memory is always refreshed to it.
            bestDist = 0;
        }

        if (System.currentTimeMillis() - lastFaceTime > 2000 || bestDist < 200 * 200) {
            lastFaceX = chosen.rect.centerX();
            lastFaceY = chosen.rect.centerY();
            lastFaceTime = System.currentTimeMillis();
        }

        return chosen;
    }

    /**
     * Whether the rect touches or crosses the left or right threshold.
     */
    private boolean isOutOfBounds(RectF previewRect, int leftThreshold, int rightThreshold) {
        // Both thresholds are inclusive, so a rect that only touches an edge already counts as
        // out.
        return previewRect.left <= leftThreshold || previewRect.right >= rightThreshold;
    }

    /**
     * Compute abs offset vector between current detection rect and target position,
     * respecting the start rotation:
     *   - rotation 0/180: x maps to centerX, y maps to centerY (direct)
     *   - rotation 90/270: x maps to centerY, y maps to centerX (swapped)
     */
    private float[] computeOffset(float[] out) {
        // A start rotation other than 0, 90, 180 or 270 leaves out unchanged, which for the
        // callers' fresh arrays means zero offsets and an aligned result.
        switch (startRotation) {
            case 0:
            case 180:
                out[0] = Math.abs(trackRect.centerX() - targetRect.centerX());
                out[1] = Math.abs(trackRect.centerY() - targetRect.centerY());
                break;
            case 90:
            case 270:
                out[0] = Math.abs(trackRect.centerY() - targetRect.centerY());
                out[1] = Math.abs(trackRect.centerX() - targetRect.centerX());
                break;
        }
        return out;
    }

    /** Horizontal offsets never produce a movement step. */
    private int classifyX(float distX) {
        return 0;
    }

    /** Vertical offsets beyond half a spacingY step map to step 2, otherwise 0. */
    private int classifyY(float distY) {
        // With spacingY 216 the threshold is 108 px, so a vertical offset of 120 gives step 2 and
        // one of 100 gives 0.
        return distY > spacingY * 0.5 ? 2 : 0;
    }

    /**
     * On Lenovo/Asus devices or at a low frame rate, a face whose center lies in the
     * target rect counts as aligned; returns true in that case.
     */
    private boolean isSpecialCase(int mode) {
        // When this check returns true the caller skips the offset test; only mode 1 may start a
        // capture here, and modes 4 and 11 stop the dock.
        if (DeviceInfo.MANUFACTURER.equalsIgnoreCase("Lenovo") || DeviceInfo.MANUFACTURER.equalsIgnoreCase("Asus") ||
                motionSensor.getFps() < 10) {
            if (targetRect.contains(trackRect.centerX(), trackRect.centerY())) {
                if (mode == 1) {
                    scheduleTip();
                }

                if (mode == 4 || mode == 11) {
                    stopBle();
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /** Send the direction action for the current offset state. */
    private void dispatchTrack(RectF dir, int mode, byte stillCommand, int x, int y, int z,
                                float scale, RectF faceRectA, RectF faceRectB) {
        // The direction comes from the tracked rect's position against targetRect, corrected for
        // both rotations and the camera in use; the remaining parameters are not read.
        byte command = DirectionCalculator.reverseAdjustedDirection(dir, targetRect, startRotation,
                currentRotation, cameraView.getCameraId());

        // In mode 3, a complete group with a running countdown must not move, because applyAction
        // would hide the tip and cancel the capture.
        if (!(mode == 3 && hasEnoughFaces() && tipShowing)) {
            applyAction(command, x, y, z);
        }
    }

    /** Draw the face frame view, or a plain rect, over the given face rect. */
    private void drawFaceFrame(Canvas canvas, RectF faceRect, Paint paint) {
        if (PreferenceStore.isFaceFrame(getContext())) {
            RectF dirRectF = new RectF(faceRect);

            // When the camera view is wider than the screen, the rect shifts left by half the
            // excess; a 2400 px view on a 2340 px screen shifts it by 30 px.
            int adjustHorizontal = (cameraView.getWidth() - displayMetrics.widthPixels) / 2;
            if (adjustHorizontal > 0) {
                dirRectF.left -= adjustHorizontal;
                dirRectF.right -= adjustHorizontal;
            }

            if (faceFrameView != null) {
                int width = (int) (dirRectF.right - dirRectF.left);
                int height = (int) (dirRectF.bottom - dirRectF.top);

                faceFrameView.measure(width, height);
                faceFrameView.layout((int) dirRectF.left, (int) dirRectF.top,
                        (int) dirRectF.right, (int) dirRectF.bottom);
                // The canvas is translated to the rect's origin because the frame view draws in
                // its own coordinates starting at zero.
                canvas.save();
                canvas.translate(dirRectF.left, dirRectF.top);
                faceFrameView.draw(canvas);
                canvas.restore();
            } else {
                canvas.drawRect(dirRectF, paint);
            }
        }
    }

    /** Rebuild the target preview rect for the start rotation. */
    public void updateTargetRect() {
        // The margin changes in onDraw and rotation changes both rebuild the target through this
        // same FocusRects call.
        targetRect = FocusRects.previewRect(getContext(), startRotation, geometry);
    }

    /** Pass the rotation to the geometry and rebuild the target rect. */
    public void updateRotation(int rotationAngle) {
        geometry.setRotation(rotationAngle);
        updateTargetRect();
    }

    /** Map camera face coordinates (-1000..1000) onto a view of the given size. */
    public void configureMatrix(Matrix matrix, int rotation, int width, int height) {
        // Camera coordinates run from -1000 to 1000 on both axes. For width 2340, x = 1000 scales
        // to 1170 and shifts to 2340, and x = -1000 lands on 0; the rotation is applied first,
        // around the origin.
        matrix.postRotate(rotation);
        matrix.postScale(width / 2000f, height / 2000f);
        matrix.postTranslate(width / 2f, height / 2f);
    }

    public void setTracking(boolean tracking) {
        setIsTracking(tracking);
        setHaveFace(false);
        invalidate();
    }

    /**
     * The faces array is stored by reference and read on the next onDraw.
     */
    public void onFacesDetected(Camera.Face[] faces, Camera camera, boolean set) {
        setIsTracking(set);

        if(set) {
            // Only the first empty batch of a no-face spell arms the 5 s toast; later empty
            // batches leave it alone.
            if (faces.length == 0) {
                setHaveFace(false);
                if (!noFaceDelayed) {
                    noFaceDelayed = true;
                    faceHandler.postDelayed(noFaceRunnable, 5000);
                }
            } else {
                setHaveFace(true);
                setFace(faces);
                // The first batch with faces after a no-face spell hides the toast and cancels a
                // pending one.
                if (noFaceDelayed) {
                    faceHandler.post(clearNoFaceRunnable);
                }
            }
        } else {
            setHaveFace(false);
        }
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (isTracking) {
            // A fresh matrix is needed each frame because configureMatrix only appends operations.
            matrix = new Matrix();

            if (haveFace) {
                motionSensor.tick();

                // Low frame rate: widen the target margin; otherwise drop it.
                if (motionSensor.getFps() < 10) {
                    // The target rect is rebuilt only when the margin actually changes, not on
                    // every frame.
                    if (geometry.getMargin() < 0.15) {
                        geometry.setMargin(0.15F);
                        targetRect = FocusRects.previewRect(getContext(), startRotation, geometry);
                    }
                } else {
                    if (geometry.getMargin() > 0) {
                        geometry.setMargin(0);
                        targetRect = FocusRects.previewRect(getContext(), startRotation, geometry);
                    }
                }

                // 設置臉部偵測的矩陣
                configureMatrix(matrix, 0, getWidth(), getHeight());
                sortedFaces = new ArrayList<Camera.Face>();
                for (int i = 0; i < faces.length; i++) {
                    sortedFaces.add(faces[i]);
                    // faceRect is overwritten on each iteration; only the per-face outline drawing
                    // below uses it.
                    faceRect = FocusRects.faceRect(faces[i], cameraView.getCameraId(), matrix);

                    // Mode 2 stops drawing outlines for individual faces once the pair counts as
                    // close; modes 1, 4 and 11 draw their own tracked face later.
                    if (trackingMode == 2) {
                        if (!closeEnough) {
                            if (!((faceRect.left <= frameLeft) || (faceRect.right >= frameRight))) {
                                drawFaceFrame(canvas, faceRect, paint);
                            }
                        }
                    } else {
                        if (!(trackingMode == 11 ||
                                trackingMode == 12 ||
                                trackingMode == 13 ||
                                trackingMode == 1 ||
                                trackingMode == 4)) {

                            // Faces touching the 4:3 bounds get no outline.
                            if (!((faceRect.left <= frameLeft) || (faceRect.right >= frameRight))) {
                                drawFaceFrame(canvas, faceRect, paint);
                            }
                        }
                    }
                }

                // Sorting by descending width puts the largest face first, which the handlers use
                // as their default or primary face.
                Collections.sort(sortedFaces, new Comparator() {
                    public int compareWidth(Camera.Face a, Camera.Face b) {
                        return b.rect.width() - a.rect.width();
                    }

                    @Override
                    public int compare(Object s1, Object s2) {
                        return compareWidth((Camera.Face) s1, (Camera.Face) s2);
                    }
                });

                switch (trackingMode) {
                    case 1:
                        drawCenterMode(canvas);
                        break;
                    case 2:
                        // Mode 2 needs exactly two faces; with any other count a running countdown
                        // continues untouched, and otherwise the dock stops.
                        if (faces.length == 2) {
                            drawTwoFaces(canvas);
                        } else {
                            if (tipShowing) {
                                return;
                            } else {
                                reset();
                            }
                        }
                        break;
                    case 4:
                        drawMode4(canvas);
                        break;
                    case 3:
                        drawOneFace(canvas);
                        break;

                    case 11:
                        drawMode11(canvas);
                        break;
                    case 12:
                        drawMode12(canvas);
                        break;
                    case 13:
                        drawMode13(canvas);
                        break;

                    default:
                        break;
                }
            } else {
                motionSensor.resetCounter();
                canvas.drawColor(Color.TRANSPARENT);
                // With no face the dock stops and any countdown is cancelled.
                reset();

                if(trackingMode == 2) {
                    if (captureImg != null) {
                        captureImg.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            motionSensor.resetCounter();
        }
    }

    private void drawCenterMode(Canvas canvas) {
        // Mode 1 follows one remembered face and schedules a capture once it is aligned.
        trackRect = FocusRects.faceRect(pickTrackedFace(), cameraView.getCameraId(), matrix);

        if (!isOutOfBounds(trackRect, frameLeft, frameRight)) {
            drawFaceFrame(canvas, trackRect, paint);
        }

        if (isSpecialCase(1))
            return;

        float[] offset = computeOffset(new float[2]);
        int x = classifyX(offset[0]);
        int y = classifyY(offset[1]);
        if (x == 0 && y == 0) {
            scheduleTip();
        } else {
            dispatchTrack(trackRect, 1, (byte) 0, x, y, 1, 0, null, null);
        }
    }

    private void drawTwoFaces(Canvas canvas) {
        int cameraId = cameraView.getCameraId();

        // onDraw calls this only when exactly two faces are present, so both get calls are valid.
        Camera.Face faceA = sortedFaces.get(0);
        Camera.Face faceB = sortedFaces.get(1);
        trackRect = FocusRects.spanFaces(faceA, faceB, cameraId, matrix);

        RectF rectA = FocusRects.faceRect(faceA, cameraId, matrix);
        RectF rectB = FocusRects.faceRect(faceB, cameraId, matrix);

        float distX = Math.abs(rectA.centerX() - rectB.centerX());
        float distY = Math.abs(rectA.centerY() - rectB.centerY());
        float distance = (float) Math.sqrt((distX * distX) + (distY * distY));

        float[] offset = computeOffset(new float[2]);
        int x = classifyX(offset[0]);
        int y = classifyY(offset[1]);
        if (x == 0 && y == 0) {
            stopBle();

            // The pair counts as close when the distance between centres is under 1.2 times their
            // summed widths; widths 300 and 280 give 696 px, so centres 650 px apart are close.
            if (distance < (rectA.width() + rectB.width()) * 1.2f) {
                if (!tipShowing) {
                    log("已靠近，拍照");
                    if (captureImg != null) {
                        captureImg.setVisibility(View.VISIBLE);
                    }

                    closeEnough = true;

                    if (!tipShowing && readyToCapture) {
                        showCaptureTip();
                    }

                    missCount = 0;
                    notifyNear();
                }
            } else {
                log("距離太遠，不拍照");
                closeEnough = false;
                if (captureImg != null) {
                    captureImg.setVisibility(View.GONE);
                }

                hideCaptureTip();

                missCount++;
                int maxMiss = 10;
                // The too-far notice fires after more than 10 consecutive misses on one
                // manufacturer and 15 on all others, and then counting restarts.
                if (!DeviceInfo.MANUFACTURER.equalsIgnoreCase("Lenovo")) {
                    maxMiss = 15;
                }

                if (missCount > maxMiss) {
                    missCount = 0;
                    notifyTooFar();
                }
            }
        } else {
            // While a countdown runs, off-target frames neither move the dock nor count as misses.
            if (!tipShowing) {
                log("移動");
                closeEnough = false;
                if (captureImg != null) {
                    captureImg.setVisibility(View.GONE);
                }

                missCount++;

                int maxMiss = 10;
                if (!DeviceInfo.MANUFACTURER.equalsIgnoreCase("Lenovo")) {
                    maxMiss = 15;
                }

                if (missCount > maxMiss) {
                    missCount = 0;
                    notifyTooFar();
                }

                dispatchTrack(trackRect, 2, (byte) 0, x, y, 1, distance, rectA, rectB);
            }
        }
    }

    private void drawOneFace(Canvas canvas) {
        int cameraId = cameraView.getCameraId();
        // Mode 3 tracks the box that spans every detected face instead of a single face.
        trackRect = FocusRects.boundingFaces(sortedFaces, cameraId, matrix);

        float[] offset = computeOffset(new float[2]);
        int x = classifyX(offset[0]);
        int y = classifyY(offset[1]);
        if (x == 0 && y == 0) {
            handleMode3();
        } else {
            dispatchTrack(trackRect, 3, (byte) 0, x, y, 1, 0, null, null);
        }
    }

    private void drawMode4(Canvas canvas) {
        trackRect = FocusRects.faceRect(pickTrackedFace(), cameraView.getCameraId(), matrix);

        if (!isOutOfBounds(trackRect, frameLeft, frameRight)) {
            drawFaceFrame(canvas, trackRect, paint);
        }

        if (isSpecialCase(4))
            return;

        float[] offset = computeOffset(new float[2]);
        int x = classifyX(offset[0]);
        int y = classifyY(offset[1]);
        // Mode 4 follows a face but never captures; alignment only stops the dock.
        if (x == 0 && y == 0) {
            stopBle();
        } else {
            dispatchTrack(trackRect, 4, (byte) 0, x, y, 1, 0, null, null);
        }
    }

    private void drawMode11(Canvas canvas) {
        trackRect = FocusRects.faceRect(pickTrackedFace(), cameraView.getCameraId(), matrix);

        // Mode 11 outlines the face against the full screen width rather than the 4:3 bounds.
        if (!isOutOfBounds(trackRect, 0, longSide)) {
            drawFaceFrame(canvas, trackRect, paint);
        }

        if (isSpecialCase(11))
            return;

        float[] offset = computeOffset(new float[2]);
        int x = classifyX(offset[0]);
        int y = classifyY(offset[1]);
        if (x == 0 && y == 0) {
            stopBle();
        } else {
            dispatchTrack(trackRect, 11, (byte) 0, x, y, 1, 0, null, null);
        }
    }

    private void handleMode3() {
        // With a complete group and a countdown already running, nothing is rescheduled.
        if (!(hasEnoughFaces() && tipShowing)) {
            scheduleTip();
        }
    }

    private boolean hasEnoughFaces() {
        // Returns false before the first drawn frame, while sortedFaces is still null.
        return (sortedFaces != null && sortedFaces.size() >= PreferenceStore.getFaceTrackingMultiLimit(getContext()));
    }

    private void drawMode12(Canvas canvas) {
    }

    private void drawMode13(Canvas canvas) {
    }

    // Callback
    private void notifyNear() {
        if (closerTip != null) {
            closerTip.onNearEnough();
        }
    }

    private void notifyTooFar() {
        if (closerTip != null) {
            closerTip.onFarAway();
        }
    }

    private void showToast() {
        if (faceTrackingToast != null) {
            faceTrackingToast.showTip();
        }
    }

    private void hideToast() {
        if (faceTrackingToast != null) {
            faceTrackingToast.hideTip();
        }
    }

    public void setHaveFace(boolean face) {
        haveFace = face;
    }

    public void setFace(Camera.Face[] f) {
        faces = f;
    }

    public void setIsTracking(boolean tracking) {
        isTracking = tracking;
    }

    public void setMode(int mode) {
        // Changing the mode does not reset tips, counters or the dock state.
        trackingMode = mode;
        log("===== set face tracking mode - StickFaceView ======");
    }

    public void setFaceTrackingToast(FaceTrackingToast toast) {
        faceTrackingToast = toast;
    }

    public void setBLEDevice(DockRemoteManager device) {
        bleDevice = device;
    }

    public void setTimerSec(int sec) {
        timerSeconds = sec;
    }

    public void setCaptureImg(ImageView imageView) {
        captureImg = imageView;
    }

    public void setCaptureTxt(TextView textView) {
        captureText = textView;
    }

    public void setAcoustoOptical(FocusController acoustoOptical) {
        this.acoustoOptical = acoustoOptical;
    }

    public void setFaceFrameView(View view) {
        faceFrameView = view;
    }

    private View faceFrameView;

    public void setCameraView(CameraView view) {
        cameraView = view;
    }

    public void setCurrentRotation(int rotation) {
        // The rotation turns the capture labels and rebuilds the target rect through the geometry.
        currentRotation = rotation;
        if (captureText != null) {
            captureText.setRotation(currentRotation);
        }
        if (captureImg != null) {
            captureImg.setRotation(currentRotation);
        }

        updateRotation(currentRotation);
    }

    public void setStartRotation(int rotation) {
        // The target rect is not rebuilt here; the next rotation change, margin change or
        // updateTargetRect call picks up the new value.
        startRotation = rotation;
    }

    public void setCloserTip(CloserTip tip) {
        closerTip = tip;
    }

    public void setOnFaceTrackingListener(FaceTrackingListener listener) {
        faceTrackingListener = listener;
    }

    /**
     * showTip runs after 5 s without faces, outside modes 11 to 13; hideTip runs when faces return
     * or tracking resets.
     */
    public interface FaceTrackingToast {
        void showTip();

        void hideTip();
    }

    /**
     * Used only by mode 2: onNearEnough when the pair is close, and onFarAway after repeated
     * misses.
     */
    public interface CloserTip {
        void onNearEnough();

        void onFarAway();
    }

    public void resetTracking() {
        stopBle();
        hideCaptureTip();
        // Zeroing lastFaceTime makes the next single-face mode start from the largest face.
        lastFaceTime = 0;

        if (captureImg != null) {
            captureImg.setVisibility(View.GONE);
        }
        // Setting -1 makes any next command, even a repeat of the last direction, reach the dock.
        lastAction = -1;

        if (noFaceDelayed) {
            faceHandler.post(clearNoFaceRunnable);
        }
    }
}
