/*
 * Draws detected-face boxes over the camera preview and steers a motorised dock so faces stay
 * centred, then runs a countdown and takes a photo. Each frame enters through updateFaces, which
 * clears the surface and hands the faces to drawFaces; drawFaces picks a per-mode track method.
 * That method either turns offsets into a motor direction (moveTowards, applyDirection,
 * sendMotorCommand) or starts the capture countdown (tryCapture, startCountdown,
 * countdownRunnable). The flags countingDown, commandSent and lastMotorCmd are shared across
 * frames and decide whether a move cancels a countdown and whether a capture may start.
 * setCameraView and setCaptureTxt must be called before tracked frames arrive, because the
 * tracking and countdown code dereferences both without null checks.
 */
package com.torrodor.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodor.acoustooptical.FocusController;
import com.torrodor.animation.AnimationHelper;
import com.torrodor.camera.face.DirectionCalculator;
import com.torrodor.camera.face.DisplayGeometry;
import com.torrodor.camera.face.FaceTrackingListener;
import com.torrodor.camera.face.FocusRects;
import com.torrodor.camera.face.MotorOrientation;
import com.torrodor.camera.face.PaintFactory;
import com.torrodor.device2.DeviceInfo;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.lib.Logger;
import com.torrodor.lib.PreferenceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StickFaceSurfaceView extends SurfaceView {
	
	/**
	 * Lets the host show or hide a hint asking people to move closer; in two-face mode it is shown
	 * after repeated frames where the faces are too far apart.
	 */
	public interface CloserTipListener {
        void showCloserTip();
        void hideCloserTip();
    }

    private Paint framePaint;

    private DisplayMetrics displayMetrics;
    /**
     * Screen sides are taken regardless of orientation, so spacing and bounds stay the same when
     * the device rotates.
     */
    private int screenShortSide;
    private int screenLongSide;
    /**
     * A ninth of the long side and a fifth of the short side; spacingY sets the centring tolerance
     * used by secondAxisStep.
     */
    private int spacingX, spacingY;
    /**
     * Horizontal limits in surface pixels; a face box touching or crossing them is not drawn.
     */
    private int boundLeft, boundRight;
    private boolean haveFace;


    private DockRemoteManager bleDevice;




    private FaceTrackingListener faceTrackingListener;


    private TextView captureTxt;
    private ImageView captureImg;

    private CountDownTimer countDownTimer;

    /**
     * Faces of the current frame, rebuilt on every tracked frame and sorted widest first, so index
     * 0 is the largest face.
     */
    private ArrayList<Rect> faceList;

    private CameraView cameraView;



    private DisplayGeometry geometry;

    /**
     * -1 matches no case in drawFaces, so nothing is tracked until setMode is called.
     */
    private int mode = -1;


    private RectF faceRect, frameRect;
    public boolean getBiaxial() {
        return false;
    }
    public void setBiaxial(boolean biaxial) {
    }

    public void setCaptureTargetScale(int scale) {
    }

    public void setStartRotation(int startRotation) {
        this.startRotation = startRotation;
    }



    private int missCount = 0;
    /**
     * Set in two-face mode once the faces are near enough each other; while true, drawFaces stops
     * drawing their individual boxes.
     */
    private boolean closeEnough = false;
    private boolean countingDown = false;
    /**
     * True once a nonzero direction has been applied; a non-group capture needs it, and it is
     * cleared after each photo, so the dock must move again before the next countdown.
     */
    private boolean commandSent = false;


    private RectF targetRect;
    private CloserTipListener closerTipListener;
    private int countdownSec = 0;


    private Handler handler = new Handler();
    private boolean tracking = false;


    private int rotation = 0;
    private int startRotation = 0;


    private MotorOrientation motorOrientation;
    /**
     * Centre, in raw preview coordinates, of the face last locked by pickTargetFace; lastFaceTime
     * is 0 when nothing is locked.
     */
    private int lastFaceX, lastFaceY;
    private long lastFaceTime;


    private View faceFrameView;
    /**
     * Face rectangles arrive in this 640x480 preview space and are mapped to surface pixels
     * through scaleMatrix.
     */
    private final int previewWidth = 640, previewHeight = 480;

    private FocusController acoustoOpticalListener;
    /**
     * Starts as the identity matrix and only becomes a real scale once onSurfaceSizeChanged runs.
     */
    private Matrix scaleMatrix= new Matrix();

    public void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    private int firstAxisStep(float value) {
        return 0;
    }

    private int secondAxisStep(float value) {
        // With a 1080-pixel short side, spacingY is 216, so an offset above 108 px returns 2 and
        // anything up to 108 returns 0. A NaN offset fails both comparisons and reaches the final
        // return 0.
        if (value <= spacingY * 0.5) return 0;
        if (value > spacingY * 0.5) return 2;
        return 0;
    }

    private boolean handleFaceInFrame(int mode) {
        // Only for two particular manufacturers: if the face centre lies inside frameRect, the
        // face counts as centred without computing offsets. Mode 1 tries to capture, modes 4 and
        // 11 stop the motor, and true tells the caller to skip the rest of its frame.
        if ((DeviceInfo.MANUFACTURER.equalsIgnoreCase("Lenovo") || DeviceInfo.MANUFACTURER.equalsIgnoreCase("Asus")) && frameRect.contains(faceRect.centerX(), faceRect.centerY())) {
            if (mode == 1) {
                tryCapture();
            }
            if (mode == 4 || mode == 11) {
                stopMotor();
            }
            return true;
        }
        return false;
    }

    private void log(String message) {
        Logger.logDebug(message);
    }



    /**
     * command 0 means no movement. Any nonzero direction first cancels a running countdown,
     * because a photo should not be taken while the dock turns. It is then sent only when it
     * differs from the last one, so steady tracking does not resend the same command on every
     * frame.
     */
    private void applyDirection(byte command, int fb, int tb, int lr) {
        if (command == 0) {
            stopMotor();
            return;
        }
        cancelCountdown();
        if (lastMotorCmd != command) {
            lastMotorCmd = command;
            sendMotorCommand(command, fb, tb, lr);
        }
        commandSent = true;
    }

    private void trackSingleFace(Canvas canvas) {
        // drawFaces skips the box in this mode, so it is drawn here, for the face chosen by
        // pickTargetFace.
        faceRect = FocusRects.mapRectRotated(pickTargetFace(), cameraView.getCameraId(), previewWidth, scaleMatrix);
        if (!isOutOfBounds(faceRect, boundLeft, boundRight)) {
            drawFaceFrame(canvas, faceRect, framePaint);
        }
        if (handleFaceInFrame(1)) return;

        // 偏移計算
        float[] offsets = computeOffsets(new float[2]);
        int fb = firstAxisStep(offsets[0]);
        int tb = secondAxisStep(offsets[1]);
        // Both steps at 0 means the face is within tolerance, so the dock stops and a capture is
        // attempted instead of a move.
        if (fb == 0 && tb == 0) {
            tryCapture();
        } else {
            moveTowards(faceRect, 1, (byte) 0, fb, tb, 1, 0f, null, null);

        }
    }

    private void trackTwoFaces(Canvas canvas) {
        // 雙臉模式：計算中點與距離
        int cameraId = cameraView.getCameraId();
        // The list is sorted widest first, so left is the larger face, not necessarily the one on
        // the left.
        Rect left = faceList.get(0);
        Rect right = faceList.get(1);
        // faceRect spans both faces, so centring and direction use the pair as one target.
        faceRect = FocusRects.spanRects(left, right, cameraId, previewWidth, scaleMatrix);

        RectF lRect = FocusRects.mapRectRotated(left, cameraId, previewWidth, scaleMatrix);
        RectF rRect = FocusRects.mapRectRotated(right, cameraId, previewWidth, scaleMatrix);
        float dx = Math.abs(lRect.centerX() - rRect.centerX());
        float dy = Math.abs(lRect.centerY() - rRect.centerY());
        // Distance between the two mapped face centres, in surface pixels.
        float distance = (float) Math.sqrt(dx * dx + dy * dy);

        // 偏移計算
        float[] offsets = computeOffsets(new float[2]);
        int fb = firstAxisStep(offsets[0]);
        int tb = secondAxisStep(offsets[1]);

        if (fb == 0 && tb == 0) {
            stopMotor();

            // The faces count as close when the centre distance is under 1.2 times their summed
            // widths. For widths 100 and 120 the limit is 264, so centres 250 apart qualify and
            // 300 apart do not.
            if (distance < (lRect.width() + rRect.width()) * 1.2f) {
                if (!countingDown) { // 拍照動作
                    log("已靠近，拍照");

                    if (captureImg != null) captureImg.setVisibility(View.VISIBLE);

                    closeEnough = true;
                    // The countdown still needs an earlier move, so two faces that were never
                    // steered towards will not trigger a photo.
                    if (!countingDown && commandSent) startCountdown();
                    missCount = 0;
                    hideCloserTip();
                }
            } else {
                log("距離太遠，不拍照");
                closeEnough = false;
                if (captureImg != null) captureImg.setVisibility(View.GONE);
                cancelCountdown();

                missCount++;
                // Counts consecutive frames without a close pair; the 16th shows the hint and
                // restarts the count.
                if (missCount > 15) {
                    missCount = 0;
                    showCloserTip();
                }
            }

        } else {
            // Returning here leaves a running countdown in place; moving would cancel it through
            // applyDirection.
            if (countingDown) return;
            log("移動");
            closeEnough = false;
            if (captureImg != null) captureImg.setVisibility(View.GONE);

            missCount++;
            if (missCount > 15) {
                missCount = 0;
                showCloserTip();
            }

            moveTowards(faceRect, 2, (byte) 0, fb, tb, 1, distance, lRect, rRect);

        }
    }

    private void trackAllFaces(Canvas canvas) {
        int cameraId = cameraView.getCameraId();
        // Bounding rectangle of every detected face, so the group is centred as a whole.
        faceRect = FocusRects.boundingRects(faceList, cameraId, previewWidth, scaleMatrix);

        float[] offsets = computeOffsets(new float[2]);
        int fb = firstAxisStep(offsets[0]);
        int tb = secondAxisStep(offsets[1]);

        if (fb == 0 && tb == 0) {
            // The group capture path may start a countdown without a prior move once enough faces
            // are present.
            tryGroupCapture();
        } else {
            moveTowards(faceRect, 3, (byte) 0, fb, tb, 1, 0f, null, null);

        }
    }

    private void trackMode4(Canvas canvas) {
        // Same target choice and drawing as single-face mode, but reaching the centre only stops
        // the motor and never captures.
        faceRect = FocusRects.mapRectRotated(pickTargetFace(), cameraView.getCameraId(), previewWidth, scaleMatrix);
        if (!isOutOfBounds(faceRect, boundLeft, boundRight)) {
            drawFaceFrame(canvas, faceRect, framePaint);
        }
        if (handleFaceInFrame(4)) return;

        // 偏移計算
        float[] offsets = computeOffsets(new float[2]);
        int fb = firstAxisStep(offsets[0]);
        int tb = secondAxisStep(offsets[1]);
        if (fb == 0 && tb == 0) {
            stopMotor();

        } else {
            moveTowards(faceRect, 4, (byte) 0, fb, tb, 1, 0f, null, null);

        }
    }

    private void trackMode11(Canvas canvas) {
        faceRect = FocusRects.mapRectRotated(pickTargetFace(), cameraView.getCameraId(), previewWidth, scaleMatrix);
        if (!isOutOfBounds(faceRect, boundLeft, boundRight)) {
            drawFaceFrame(canvas, faceRect, framePaint);
        }
        if (handleFaceInFrame(11)) return;

        // 偏移計算
        float[] offsets = computeOffsets(new float[2]);
        int fb = firstAxisStep(offsets[0]);
        int tb = secondAxisStep(offsets[1]);
        if (fb == 0 && tb == 0) {
            stopMotor();

        } else {
            moveTowards(faceRect, 11, (byte) 0, fb, tb, 1, 0f, null, null);
        }
    }

    private void drawMode12(Canvas canvas) {
    }

    private void drawMode13(Canvas canvas) {
    }

    private void drawFaceFrame(android.graphics.Canvas canvas, android.graphics.RectF rect, android.graphics.Paint paint) {
        // Drawing happens only when the face-frame preference is on; otherwise no box appears in
        // any mode.
        if (PreferenceStore.isFaceFrame(getContext())) {
            if (faceFrameView != null) {
                int w = (int) (rect.right - rect.left);
                int h = (int) (rect.bottom - rect.top);
                faceFrameView.measure(w, h);
                // layout places the view at the face box, but View.draw paints from its own
                // origin, so the canvas is translated to the box corner first; save and restore
                // undo the translation for later drawing.
                faceFrameView.layout((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
                canvas.save();
                canvas.translate(rect.left, rect.top);
                faceFrameView.draw(canvas);
                canvas.restore();
            } else {
                canvas.drawRect(rect, paint);
            }
        }
    }

    private void tryCapture() {
        stopMotor();
        boolean cycleMode = PreferenceStore.isFaceTrackingMultiLimitTake(getContext());
        // In group mode with the cycle preference on, or with enough faces, the group path decides
        // alone and never needs commandSent. With the cycle preference on but too few faces, it
        // returns without counting down.
        if (mode == 3 && (cycleMode || hasEnoughFaces())) {
            if (!countingDown && (!cycleMode || hasEnoughFaces())) {
                startCountdown();
            }
            return;
        }
        if (!countingDown && commandSent) {
            startCountdown();
        }
    }

    private void moveTowards(RectF rect, int trackingMode, byte action, int fb, int tb, int speed, float distance, RectF lRect, RectF rRect) {
        byte direction = 0;
        // direction stays 0 for any other orientation value, which applyDirection turns into a
        // motor stop.
        if (motorOrientation == MotorOrientation.ORIENTATION_SENSOR)
            direction = DirectionCalculator.adjustedDirection(rect, frameRect, startRotation, rotation, cameraView.getCameraId());
        else if (motorOrientation == MotorOrientation.ORIENTATION_PORTRAIT)
            direction = DirectionCalculator.reverseAdjustedDirection(rect, frameRect, startRotation, rotation, cameraView.getCameraId());

        // A group countdown with enough faces is left running by not applying any direction, since
        // applying one would cancel it.
        if (trackingMode != 3 || !hasEnoughFaces() || !countingDown)
            applyDirection(direction, fb, tb, speed);
    }

    private void showCloserTip() {
        if (closerTipListener != null) closerTipListener.showCloserTip();
    }

    private void hideCloserTip() {
        if (closerTipListener != null) closerTipListener.hideCloserTip();
    }

    /**
     * countingDown is set before the delay, so frames arriving during the wait already see a
     * pending capture.
     */
    private void startCountdown() {
        countingDown = true;
        captureTxt.setVisibility(View.VISIBLE);
        // Removing any queued runnable first means repeated calls restart the wait rather than
        // stacking two timers.
        handler.removeCallbacks(countdownRunnable);
        // A group with enough faces waits 2.5 s before the countdown starts; every other case
        // waits 1 s.
        if (mode == 3 && hasEnoughFaces()) handler.postDelayed(countdownRunnable, 2500);
        else handler.postDelayed(countdownRunnable, 1000);
    }

    private Runnable countdownRunnable = new Runnable() {

        private int lastSecond;

        @Override
        public void run() {
            // Starting from countdownSec means no label appears until the rounded remaining time
            // drops below it, so the first number shown equals countdownSec. A countdownSec of 0
            // gives a 0 ms timer that goes straight to onFinish.
            lastSecond = countdownSec;
            // Each second gets 50 ms extra: 3 seconds gives 3150 ms. The label shows 1 plus the
            // rounded remaining seconds, so 3, 2 and 1 appear near 2.45, 1.45 and 0.45 seconds
            // left.
            // The extra stays under half a second.
            int totalTime = (countdownSec*1000)+Math.min(countdownSec*50, 450);
            countDownTimer = new CountDownTimer(totalTime, 100) {

                @Override
                public void onTick(long millisUntilFinished) {
                    if (countingDown) {
                        float t = millisUntilFinished / 1000f;
                        if (Math.round(t) != lastSecond) {
                            lastSecond = Math.round(t);
                            showCountdown(captureTxt, 1 + lastSecond);
                            captureTxt.setText("" + (1 + lastSecond));
                        }
                    } else cancel();
                }

                @Override
                public void onFinish() {
                    if (countingDown) {
                        // The 250 ms runnable is not removed by cancelCountdown, so its own
                        // countingDown check is what keeps a photo from being taken after a
                        // cancel.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (countingDown) {
                                    cameraView.takePhoto();
                                    if (faceTrackingListener != null) {
                                        if (mode == 1) {
                                            faceTrackingListener.onTakePicAutoSingle();
                                        } else if (mode == 2) {
                                            faceTrackingListener.onTakePicAutoDouble();
                                        } else if (mode == 3) {
                                            faceTrackingListener.onTakePicAutoMulti();
                                        }
                                    }
                                    // Clearing commandSent before cancelCountdown means a
                                    // non-group capture needs a new move before it can count down
                                    // again.
                                    commandSent = false;
                                    cancelCountdown();
                                }
                            }
                        }, 250);
                    }
                }
            }.start();
        }
    };

    private void stopAll() {
        stopMotor();
        cancelCountdown();
    }

    private void cancelCountdown() {
        // Does nothing unless a countdown is pending, so it can be called on every moving frame
        // without touching the labels.
        if (countingDown) {
            captureTxt.setText("");
            captureTxt.setVisibility(View.GONE);
            if (captureImg != null) captureImg.setVisibility(View.GONE);
            countingDown = false;
            handler.removeCallbacks(countdownRunnable);
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }
    }

    private boolean isOutOfBounds(android.graphics.RectF rect, int bl, int br) {
        // Touching a bound counts as outside, so a box whose left edge is exactly at 0 is not
        // drawn.
        return rect.left <= bl || rect.right >= br;
    }

    private void drawOnSurface(Rect[] faces, boolean isFrontCamera, boolean tracking) {
        // lockCanvas returns null while the surface is not ready; the frame is then dropped and no
        // tracking state changes.
        android.graphics.Canvas canvas = getHolder().lockCanvas();
        if (canvas == null) {
            return;
        }
        // CLEAR mode wipes the previous frame's boxes, because the surface keeps its old content.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        setIsTracking(tracking);
        if (tracking && faces.length != 0) {
            setHaveFace(true);
        } else {
            setHaveFace(false);
        }
        drawFaces(canvas, faces, isFrontCamera);
        // Every successful lockCanvas must be paired with this post, including frames where
        // drawFaces returns early.
        getHolder().unlockCanvasAndPost(canvas);
    }

    private void drawFaces(android.graphics.Canvas canvas, Rect[] faces, boolean isFrontCamera) {
        if (tracking) {
            if (haveFace) {
                faceList = new ArrayList<>();
                for (Rect face : faces) {
                    faceList.add(face);
                    // targetRect is mirrored for the front camera and used only to decide whether,
                    // and where, a per-face box is drawn here.
                    targetRect = FocusRects.mirrorRect(face, isFrontCamera, previewWidth, scaleMatrix);
                    if (mode == 2) {
                        // In two-face mode boxes are hidden once the pair is close, as well as
                        // when out of bounds.
                        if (closeEnough || targetRect.left <= boundLeft || targetRect.right >= boundRight) {
                            continue;
                        }
                    } else if (mode == 11 || mode == 12 || mode == 13 || mode == 1 || mode == 4) {
                        continue;
                    } else if (targetRect.left <= boundLeft || targetRect.right >= boundRight) {
                        continue;
                    }
                    drawFaceFrame(canvas, targetRect, framePaint);
                }
                // Widest first, so index 0 is the fallback target in pickTargetFace and the first
                // face in trackTwoFaces.
                Collections.sort(faceList, new Comparator<Rect>() {
                    @Override
                    public int compare(Rect lhs, Rect rhs) {
                        return rhs.width() - lhs.width();
                    }
                });

                switch (mode) {
                    case 1:
                        trackSingleFace(canvas);
                        break;
                    case 2:
                        // Two-face tracking runs only with exactly two faces. With any other count
                        // a pending countdown is kept, and otherwise the motor stops.
                        if (faces.length == 2) {
                            trackTwoFaces(canvas);
                        } else {
                            if (countingDown) return;
                            stopAll();
                        }
                        break;
                    case 3:
                        trackAllFaces(canvas);
                        break;
                    case 4:
                        trackMode4(canvas);
                        break;
                    case 11:
                        trackMode11(canvas);
                        break;
                    case 12:
                        drawMode12(canvas);
                        break;
                    case 13:
                        drawMode13(canvas);
                        break;
                }
            } else {
                canvas.drawColor(0);
                // No face while tracking stops the motor and drops any countdown.
                stopAll();
                if (mode == 2) {
                    if (captureImg != null) captureImg.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Needs a non-empty faceList; drawFaces only calls the track methods when the frame has faces.
     */
    private Rect pickTargetFace() {
        Rect target = null;
        double minDist = Double.MAX_VALUE;
        // While a face is locked, the face whose centre is nearest the remembered centre is
        // chosen, by squared distance in preview coordinates.
        if (lastFaceTime > 0) {
            for (Rect face : faceList) {
                double dist = Math.pow(lastFaceX - face.centerX(), 2) + Math.pow(lastFaceY - face.centerY(), 2);
                if (dist < minDist) {
                    minDist = dist;
                    target = face;
                }
            }
        }
        // With nothing locked, the widest face is used, and minDist 0 forces the lock to update
        // below.
        if (target == null) {
            target = faceList.get(0);
            minDist = 0;
        }
        long current = System.currentTimeMillis();
        // The lock moves when it is older than 2 s or the chosen face is within a squared distance
        // of 18432, about 136 px. A face 100 px away (10000) updates the lock; one 200 px away
        // (40000) does not, so a distant face cannot take over within 2 s of the last update.
        if (current - lastFaceTime > 2000 || minDist < (48 * 48 * 8)) {
            lastFaceX = target.centerX();
            lastFaceY = target.centerY();
            lastFaceTime = System.currentTimeMillis();
        }
        return target;
    }

    public void setMode(int newMode) {
        mode = newMode;
        log("===== set face tracking mode - StickFaceSurfaceView ======");
    }

    /**
     * frameRect depends on the rotation held by geometry, so it is rebuilt whenever the rotation
     * changes.
     */
    public void updateRotation(int rot) {
        geometry.setRotation(rot);
        updateFrameRect();
    }

    public void updateFrameRect() {
        frameRect = FocusRects.previewRectFor(getContext(), motorOrientation, startRotation, geometry);
    }


    public void setOnFaceTrackingListener(FaceTrackingListener listener) {
        this.faceTrackingListener = listener;
    }

    public void setCaptureTxt(TextView txt) {
        this.captureTxt = txt;
    }

    public void setCaptureImg(ImageView img) {
        this.captureImg = img;
    }

    public void setCurrentRotation(int cur) {
        rotation = cur;
        if (captureTxt != null) captureTxt.setRotation(cur);
        if (captureImg != null) captureImg.setRotation(rotation);
        updateRotation(rotation);
    }

    public void setIsTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public StickFaceSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        displayMetrics = CameraHelper.getRealDisplayMetrics(context);

        int largestSide;

        // For a 1080x2340 screen, the short side is 1080 and the long side 2340, giving spacingX
        // 260 and spacingY 216.
        if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
            screenShortSide = displayMetrics.widthPixels;
            largestSide = displayMetrics.heightPixels;
        } else {
            screenShortSide = displayMetrics.heightPixels;
            largestSide = displayMetrics.widthPixels;
        }

        screenLongSide = largestSide;
        haveFace = false;
        framePaint = PaintFactory.createPaint(Color.parseColor("#fff000"), 10);
        targetRect = new RectF();
        frameRect = new RectF();
        faceRect = new RectF();

        spacingX = screenLongSide / 9;
        spacingY = screenShortSide / 5;
        log("spacingX:"+spacingX+" spacingY:"+spacingY);
        geometry = new DisplayGeometry(displayMetrics, rotation, previewWidth, previewHeight);
        String product = DeviceSettings.getChoiceProduct(context);
        // An empty product choice and one specific product both use sensor orientation; every
        // other product uses portrait orientation.
        if (product.length() > 0) {
            if (product.equals("Stick-Agan")) {
                setMotorOrientation(MotorOrientation.ORIENTATION_SENSOR);
                log("setMotorOrientation:MotorOrientation.ORIENTATION_SENSOR");
            } else {
                setMotorOrientation(MotorOrientation.ORIENTATION_PORTRAIT);
                log("setMotorOrientation:MotorOrientation.ORIENTATION_PORTRAIT");
            }
        } else {
            setMotorOrientation(MotorOrientation.ORIENTATION_SENSOR);
            log("product type is null default： MotorOrientation.ORIENTATION_SENSOR");
        }
        // Must run after geometry and motorOrientation are set, because frameRect is computed from
        // both.
        updateRotation(rotation);
        int screenLongSide = this.screenLongSide;
        // Half the room left beside a 4:3 area as tall as the short side. For 2340x1080, (2340 -
        // 1436.4) truncates to 903 and halves to 451, giving boundRight = 2340 - 902 = 1438.
        int offset = (int) (screenLongSide - screenShortSide * 1.33f) / 2;
        boundLeft = 0;
        boundRight = screenLongSide - offset * 2;
    }


    public void setMotorOrientation(MotorOrientation orientation) {
        motorOrientation = orientation;
        log("name:" + motorOrientation.name());
        log("ordinal:" + motorOrientation.ordinal());
    }

    public void setHaveFace(boolean have) {
        haveFace = have;
    }

    public void stopTracking() {
        stopMotor();
        cancelCountdown();
        lastFaceTime = 0;
        if (captureImg != null) captureImg.setVisibility(View.GONE);
        // -1 matches neither a stop nor any direction, so the next stop and the next direction are
        // both sent even if they repeat the last command.
        lastMotorCmd = -1;
    }

    private byte lastMotorCmd = (byte) -1;
    private void sendMotorCommand(byte orientation, int fb, int tb, int lr) {
        // Nothing is sent without a connected dock, but applyDirection has already recorded the
        // command, so the same direction is not retried on later frames.
        if (bleDevice != null && bleDevice.getDockConnection() != null) {
            if (bleDevice.getDockConnection().connected) {
                bleDevice.getDockConnection().sendFourByteCommand(orientation, fb, tb, lr);
            }
        }
    }

    private void stopMotor() {
        // The stop is sent only when the last recorded command was not already a stop.
        // lastMotorCmd becomes 0 even when no dock is set.
        if (lastMotorCmd != (byte) 0) {

            if (bleDevice != null && bleDevice.getDockConnection() != null) bleDevice.getDockConnection().sendOp41();

            lastMotorCmd = (byte) 0;
        }
    }

    private void tryGroupCapture() {
        // Skips while a group countdown with enough faces is running, so tryCapture does not run
        // on those frames.
        if (!hasEnoughFaces() || !countingDown) {
            tryCapture();

        }
    }

    private boolean hasEnoughFaces() {
        // Enough means at least as many faces as the multi-face limit preference.
        return (faceList != null && faceList.size() >= PreferenceStore.getFaceTrackingMultiLimit(getContext()));
    }

    public void setCloserTip(CloserTipListener closerTipListener) {
        this.closerTipListener = closerTipListener;
    }

    public void setTimerSec(int countdownSec) {
        this.countdownSec = countdownSec;
    }

    public void setBLEDevice(DockRemoteManager bleDevice) {
        this.bleDevice = bleDevice;
    }

    public void setAcoustoOptical(FocusController listener) {
        this.acoustoOpticalListener = listener;
    }

    private void showCountdown(android.widget.TextView txt, int second) {
        // Each shown number also goes to the focus controller, when one is set, with the same
        // second value.
        AnimationHelper.playFadeScale(txt);
        if (acoustoOpticalListener != null) {
            acoustoOpticalListener.startNotify(second);
        }
    }

    public void resetFaces(boolean tracking) {
        // Clears the tracking flags without drawing; the next updateFaces call sets them again
        // from its own arguments.
        setIsTracking(tracking);
        setHaveFace(false);
        invalidate();
    }

    public void updateFaces(Rect[] faces, boolean isFrontCamera, boolean tracking) {
        drawOnSurface(faces, isFrontCamera, tracking);
    }

    public void onSurfaceSizeChanged(int width, int height) {

        log("StickFaceSurfaceView surfaceChanged width " + width + " height " + height);

        // Scales the 640x480 preview space to the surface: a 1440x1080 surface gives 2.25 on both
        // axes. Until this runs, mapped face boxes stay in preview units.
        scaleMatrix.setScale(width / 640f, height / 480f);
    }

    public void setFaceFrameView(View view) {
        this.faceFrameView = view;
    }

    /**
     * Fills two absolute pixel offsets between faceRect and frameRect. Which screen axis feeds
     * which slot depends on the motor orientation and on either the start or the current rotation.
     * The sign is dropped here because DirectionCalculator picks the direction.
     */
    private float[] computeOffsets(float[] output) {
        if (motorOrientation == MotorOrientation.ORIENTATION_SENSOR) {
            output[0] = Math.abs(faceRect.centerY() - frameRect.centerY());
            output[1] = Math.abs(faceRect.centerX() - frameRect.centerX());
        }
        else if (motorOrientation == MotorOrientation.ORIENTATION_PORTRAIT) {
            // A rotation that is not a multiple of 90 matches no branch and leaves the caller's
            // zeros, which reads as centred.
            if (startRotation == 0 || startRotation == 180) {
                output[0] = Math.abs(faceRect.centerX() - frameRect.centerX());
                output[1] = Math.abs(faceRect.centerY() - frameRect.centerY());
            } else if (startRotation == 270 || startRotation == 90) {
                output[0] = Math.abs(faceRect.centerY() - frameRect.centerY());
                output[1] = Math.abs(faceRect.centerX() - frameRect.centerX());
            }
        } else {
            if (rotation == 0 || rotation == 180) {
                output[0] = Math.abs(faceRect.centerX() - frameRect.centerX());
                output[1] = Math.abs(faceRect.centerY() - frameRect.centerY());
            } else if (rotation == 270 || rotation == 90) {
                output[0] = Math.abs(faceRect.centerY() - frameRect.centerY());
                output[1] = Math.abs(faceRect.centerX() - frameRect.centerX());
            }
        }
        return output;
    }
}
