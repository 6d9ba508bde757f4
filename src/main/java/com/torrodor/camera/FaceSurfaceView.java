/*
 * Draws face boxes over the camera preview and, for each batch of detected faces, decides whether
 * to steer a connected dock toward the faces or hold still and run an auto-capture countdown. A
 * batch enters through onFacesDetected, which locks the surface and calls drawFaces; drawFaces
 * draws boxes, sorts the faces and dispatches on mode to a handler. Each handler measures how far
 * its target rectangle is from frameRect using offsetSteps, then either stops or starts a
 * countdown, or passes the move to handleFaceMove, which sends a rate-limited command through
 * sendCommandIfChanged. Main-thread Handler tasks clear the last-command memory, stop the dock
 * after faces vanish, end the group-photo cooldown and run the countdown timer that finally calls
 * takePhoto. Setup calls (setCameraView, setCaptureTxt, updateScale and, for steering,
 * setBLEDevice) must come before tracking frames arrive, because the handlers use those objects
 * without null checks.
 */
package com.torrodor.camera;

import android.content.Context;
import android.content.SharedPreferences;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 顯示人臉框
 */
public class FaceSurfaceView extends SurfaceView {

    /**
     * When true, updateFrame also builds the grid and drawFaces outlines frameRect in green and
     * the grid rings in blue.
     */
    public static boolean debugEnabled = false;

    /**
     * The three frameScale values that updateFrameScale picks for tracking speed 0, 1 and 2;
     * buildGrid uses frameScale as a fraction of the screen sides.
     */
    private static float scaleSmall = 0.05f;  // 小
    private static float scaleMedium = 0.1f; // 中

    private static float scaleLarge = 0.2f;  // 大
    /**
     * Fraction of each screen side used by updateTrackRect as the outer limit of trackRect; 0.5 on
     * a 1920x1080 screen gives a centred 960x540 box.
     */
    private static float scaleFrame = 0.5f;

    /**
     * Stays -1 until setMode; drawFaces only has handlers for 1, 2, 3, 4, 11, 12 and 13.
     */
    private int mode = -1;
    /**
     * Counts successive too-far checks in two-face mode; once it passes its limit, notifyTooFar
     * fires and the count restarts from zero.
     */
    private int faceCounter = 0;
    /**
     * True while two faces are close enough and a capture image view exists; in mode 2 drawFaces
     * skips the face boxes while it is set.
     */
    private boolean closeEnough = false;
    /**
     * faceRect is the box being drawn, frameRect the target area in view pixels that updateFrame
     * builds, and targetRect the area a handler is trying to move into frameRect.
     */
    private RectF faceRect, frameRect, targetRect;
    /**
     * Holds the display size and current rotation, and is shared with FocusRects,
     * DirectionCalculator and buildGrid.
     */
    private com.torrodor.camera.face.DisplayGeometry geometry;
    private TextView countTextView;
    private SharedPreferences preferences;
    private CountDownTimer countDownTimer;
    /**
     * Checked on every timer tick and again before the shutter fires, so clearing it through
     * stopCountdown cancels a capture at any stage.
     */
    private boolean countingDown = false;
    private Paint yellowPaint, greenPaint, bluePaint;
    private boolean tracking = false;
    private boolean hasFace;
    /**
     * lastArg1, lastArg2 and lastCommand remember the last move that was sent; a move equal to
     * them is not sent again. A lastCommand of 0 marks a stop.
     */
    private int lastArg1 = 0;
    private int lastArg2 = 0;
    private byte lastCommand;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the view; countdown
     * and cooldown work is posted here.
     */
    private Handler mainHandler = new Handler();
    /**
     * May be null; commands and limit checks are then skipped, and isDeviceConnected reports false
     * unless forceLinked is set.
     */
    private com.torrodor.dock.DockRemoteManager bleDevice;

    private CameraView cameraView;
    /**
     * Rebuilt from every frame that has faces, then sorted so the widest face comes first.
     */
    private ArrayList<Rect> detectedFaces;
    /**
     * Set only after a move command has actually been sent and cleared after each auto photo, so
     * single- and two-face countdowns need at least one move after the last photo.
     */
    private boolean armed;
    private com.torrodor.acoustooptical.FocusController acoustoOpticalListener;
    private DisplayMetrics displayMetrics;
    /**
     * Screen sides ordered by length, whatever the orientation, taken from the real display
     * metrics in init.
     */
    private int shortSide, longSide;
    /**
     * pending and prevPending together force a resend: sendCommandIfChanged treats them as changed
     * when they differ, and a successful send sets both back to false.
     */
    private boolean pending = false;
    /**
     * During the three-second pause after a group photo, drawFaces returns as soon as a face in
     * the else-branch modes lies inside the x bounds, so that frame runs no handler.
     */
    private boolean cooldownActive = false;
    private boolean prevPending;
    /**
     * Frame size taken once in init; setCaptureTargetScale scales from these values, so repeated
     * zoom changes do not compound.
     */
    private float faceFrameWidth, faceFrameHeight;
    /**
     * Horizontal limits for drawing boxes. With a 1920x1080 screen, margin = (int)(1920 - 1436.4)
     * / 2 = 241, so frameMaxX = 1920 - 482 = 1438.
     */
    private int frameMinX, frameMaxX;
    /**
     * Runs resetTask and hideTask, kept apart from mainHandler's countdown work.
     */
    private Handler uiHandler = new Handler();
    /**
     * Set once a delayed hideTask has been posted for a lost face and cleared when it runs; while
     * it is set, a face frame returns before the pending hideTask is removed.
     */
    private boolean finishScheduled = false;
    /**
     * When true, frames without faces are ignored completely.
     */
    private boolean suspended = false;
    private float zoomScale = 1.0f;
    /**
     * Stays 0 until updateFrameScale assigns one of the scale values; buildGrid builds nothing
     * while it is 0.
     */
    private float frameScale;
    /**
     * Display rotation in degrees, passed to geometry and DirectionCalculator and applied to the
     * countdown views.
     */
    private int rotation = 0;
    /**
     * When true, isDeviceConnected reports a device even without bleDevice.
     */
    private boolean forceLinked = false;
    /**
     * Whether the frame is built for two-axis movement; setBiaxial forces it true while a device
     * is connected.
     */
    private boolean biaxial = true;
    private View faceFrameView;
    /**
     * Centre and time of the face that selectTrackedFace follows, in analysis coordinates; a
     * lastFaceTime of 0 means no face is remembered.
     */
    private int lastFaceCenterX, lastFaceCenterY;
    private long lastFaceTime;
    private ImageView captureImageView;
    /**
     * Keeps at most one resetTask queued; resetTask clears it when it runs.
     */
    private boolean updateScheduled = false;
    private DistanceListener closerTipListener;
    /**
     * Number of group photos since the last reset.
     */
    private int captureCount = 0;
    /**
     * Face rectangles arrive in this 640x480 analysis space; updateScale maps them to view pixels
     * through scaleMatrix.
     */
    private final int analysisWidth = 640;
    private final int analysisHeight = 480;

    /**
     * Identity until updateScale is called, so face rects are drawn unscaled before then.
     */
    private Matrix scaleMatrix = new Matrix();
    private ArrayList<RectF> gridRects = new ArrayList<>();
    /**
     * Dead zone for mode 11; while it is still all zeros, handleModeEleven treats it as unset.
     */
    private RectF trackRect = new RectF();

    /**
     * Runs 500 ms after a frame schedules it, so a move identical to the last one is sent again,
     * then allows the next schedule.
     */
    private Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            resetCaptureState();
            updateScheduled = false;
        }
    };

    /**
     * Stops the dock and any countdown some time after faces are lost, and lets drawFaces schedule
     * another hide.
     */
    private Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            sendStopCommand();
            stopCountdown();
            finishScheduled = false;
        }
    };

    /**
     * Ends the three-second pause that follows a group photo.
     */
    private Runnable cooldownTask = new Runnable() {
        @Override
        public void run() {
            cooldownActive = false;
        }
    };

    /**
     * Posted by startCountdown; it builds a fresh timer each time from the stored countdown
     * length, which defaults to 2 seconds.
     */
    private Runnable countDownTask = new Runnable() {
        // Holds the last rounded seconds value shown, so the text changes only when that value
        // changes.
        private int lastTickSec;

        @Override
        public void run() {

            int countSec = preferences.getInt("Count_Down_Sec_Face", 2);
            lastTickSec = countSec;

            // Each supported length gets a little extra time so the first digit is shown after the
            // first tick. Any other stored value leaves 0, and CountDownTimer then finishes at
            // once with no ticks.
            int totalMs = 0;
            switch (countSec) {
                case 2:
                    totalMs = 2050;
                    break;
                case 3:
                    totalMs = 3100;
                    break;
                case 5:
                    totalMs = 5250;
                    break;
            }

            // Ticks every 100 ms. For 2 seconds (2050 ms), round(2.05) = 2 equals the starting
            // value, so nothing is shown; at 1.4 s the rounded value becomes 1 and "2" is shown,
            // and at 0.4 s it becomes 0 and "1" is shown.
            countDownTimer = new CountDownTimer(totalMs, 100) {
                public void onTick(long millisUntilFinished) {
                    if (countingDown) {
                        float seconds = ((float) millisUntilFinished / 1000);
                        if (Math.round(seconds) != lastTickSec) {
                            lastTickSec = Math.round(seconds);
                            showCountdown(countTextView, lastTickSec + 1);
                            countTextView.setText("" + (lastTickSec + 1));
                        }
                    } else {
                        // The countdown was stopped elsewhere, so the timer cancels itself and
                        // never reaches onFinish.
                        cancel();
                    }
                }

                public void onFinish() {
                    if (countingDown) {
                        // The 250 ms delay lets the last digit stay visible; countingDown is
                        // checked again because stopCountdown may run during that wait.
                        mainHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (countingDown) {
                                    cameraView.takePhoto();
                                    if (trackingListener != null) {
                                        if (mode == 1) { // 單人
                                            trackingListener.onTakePicAutoSingle();
                                        } else if (mode == 2) { // 雙人
                                            trackingListener.onTakePicAutoDouble();
                                        } else if (mode == 3) { // 一群人
                                            trackingListener.onTakePicAutoMulti();
                                        }
                                    }
                                    // Clearing armed means single- and two-face modes need a new
                                    // move before the next countdown can start.
                                    armed = false;
                                    stopCountdown();
                                    if (mode == 3) { // 一群人
                                        captureCount++;
                                        if (captureCount >= 1) { // 拍照後暫停 3 秒
                                            mainHandler.removeCallbacks(cooldownTask);
                                            cooldownActive = true;
                                            mainHandler.postDelayed(cooldownTask, 3000);
                                        }
                                    }
                                }
                            }
                        }, 250);
                    }
                }
            }.start();
        }
    };


    public FaceSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    /**
     * Sends a move as four values to the dock connection. It returns true when no device is set,
     * so callers still record the move as sent.
     */
    private boolean sendCommand(byte type, int a1, int a2, int speed) {
        long now = System.currentTimeMillis();
        long timeDiff = now - lastCommandTime;
        // Moves closer than 60 ms after the last move or stop are dropped, not queued, and return
        // false. lastCommandTime is shared with sendStopCommand(), so a recent stop also blocks a
        // move.
        if (timeDiff < 60) { // 限制傳輸資料流量
            return false;
        }
        // The time is stamped before sending, so the next 60 ms window starts even when no device
        // is set.
        lastCommandTime = System.currentTimeMillis();

        if (bleDevice != null) {
            bleDevice.getDockConnection().sendFourByteCommand(type, a1, a2, speed);
        }
        return true;
    }


    /**
     * Handles two faces already inside frameRect. It stops the dock, then compares the distance
     * between the face centres with 1.2 times the sum of their widths: widths 200 and 180 give a
     * limit of 456, so 400 px counts as close. A close pair may start the countdown and a distant
     * pair counts towards the too-far reminder.
     */
    private void checkDistance(float pixelDistance, RectF face1, RectF face2) {

        sendStopCommand();

        boolean closeEnough = pixelDistance < (face1.width() + face2.width()) * 1.2f; // pixel distance < sum of face widths * 1.2

        if (closeEnough) {
            if (!countingDown) {
                showMessage("已靠近，拍照");
                if (captureImageView != null) {
                    captureImageView.setVisibility(View.VISIBLE);
                    // The field is set here, not the local closeEnough above.
                    this.closeEnough = true;
                } else {
                    this.closeEnough = false;
                }

                // The countdown needs armed, so a pair that was in frame from the start waits for
                // a move before auto capture.
                if (!countingDown && armed) {
                    startCountdown();
                }

                // Clearing the command memory makes the next real move go out even if it repeats
                // the last one.
                resetCaptureState();
                faceCounter = 0;
                notifyCloseEnough();
            }
        } else {
            showMessage("距離太遠，不拍照");
            this.closeEnough = false;
            if (captureImageView != null) {
                captureImageView.setVisibility(View.GONE);
            }
            stopCountdown();

            faceCounter++;
            // The too-far reminder fires after 15 checks, or after 10 when the device manufacturer
            // is Lenovo.
            int size = 15;
            if (com.torrodor.device2.DeviceInfo.MANUFACTURER.equalsIgnoreCase("Lenovo")) {
                size = 10;
            }
            if (faceCounter > size) { // 持續一陣子，提醒使用者要再靠近一點自己拍照
                faceCounter = 0;
                notifyTooFar();
            }
        }

        // Setting both flags keeps them equal, so this stop alone does not force the next move to
        // be resent.
        pending = true;
        prevPending = true;
    }

    /**
     * Called from the constructor. Geometry must exist before applyRotation, which builds
     * frameRect through updateFrame. At this point no device is set, so the first frame comes from
     * rectWithMarginFlag, and that size becomes the zoom baseline.
     */
    private void init(Context context) {

        preferences = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);

        displayMetrics = CameraHelper.getRealDisplayMetrics(context);

        if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
            shortSide = displayMetrics.widthPixels;
            longSide = displayMetrics.heightPixels;
        } else {
            shortSide = displayMetrics.heightPixels;
            longSide = displayMetrics.widthPixels;
        }

        this.hasFace = false;
        yellowPaint = com.torrodor.camera.face.PaintFactory.createPaint(Color.parseColor("#fff000"), 10);
        greenPaint = com.torrodor.camera.face.PaintFactory.createPaint(Color.GREEN, 1);
        bluePaint = com.torrodor.camera.face.PaintFactory.createPaint(Color.BLUE, 1);
        faceRect = new RectF();
        frameRect = new RectF();
        targetRect = new RectF();
        geometry = new com.torrodor.camera.face.DisplayGeometry(displayMetrics, rotation, analysisWidth, analysisHeight);

        applyRotation(rotation);

        // Baseline frame size for setCaptureTargetScale, taken from the first frame built.
        faceFrameWidth = Math.abs(frameRect.left - frameRect.right);
        faceFrameHeight = Math.abs(frameRect.top - frameRect.bottom);
        int margin = ((int) (longSide - shortSide * 1.33f)) / 2;
        frameMinX = 0;
        frameMaxX = longSide - (margin * 2);
    }

    /**
     * Shared by sendCommand and sendStopCommand, so one 60 ms throttle window covers both moves
     * and stops; starting at 0 lets the first command through.
     */
    private long lastCommandTime = 0;

    /**
     * Mode 1: follows one face chosen by selectTrackedFace. Its box is drawn unless it touches the
     * x bounds; zero steps try the countdown, and other steps go to handleFaceMove.
     */
    private void handleSingleFace(Canvas canvas) {

        targetRect = com.torrodor.camera.face.FocusRects.mapRectRotated(selectTrackedFace(), cameraView.getCameraId(), analysisWidth, scaleMatrix);

        boolean outOfFrame = isOutOfBounds(targetRect, frameMinX, frameMaxX);

        if (outOfFrame) {
            // Nothing
        } else {
            drawFaceFrame(canvas, targetRect, yellowPaint);
        }

        // offsetSteps returns x and y steps from targetRect to frameRect; (0, 0) means no movement
        // is needed.
        int[] step = com.torrodor.camera.face.FocusRects.offsetSteps(biaxial, getWidth(), getHeight(), frameScale, geometry, targetRect, frameRect);
        int offsetX = step[0];
        int offsetY = step[1];

        //是否還要輸出旋轉資料
        if (offsetX == 0 && offsetY == 0) {
            tryStartCountdown();
            // Marks the frame as handled and clears the command memory, so the next move is sent
            // even if it matches the last.
            markChanged();
        } else {
            handleFaceMove(targetRect, 1, offsetX, offsetY, 1, 0.0f, null, null);
        }
    }

    /**
     * Does nothing when the face-frame preference is off. With a custom frame view it lays the
     * view out at the face rect; otherwise it draws a plain rectangle with the given paint.
     */
    private void drawFaceFrame(Canvas canvas, RectF rect, Paint fallback) {
        if (!com.torrodor.lib.PreferenceStore.isFaceFrame(getContext())) {
            return;
        }
        if (faceFrameView != null) {
            faceFrameView.measure(
                    (int) (rect.right - rect.left),
                    (int) (rect.bottom - rect.top));
            faceFrameView.layout(
                    (int) rect.left, (int) rect.top,
                    (int) rect.right, (int) rect.bottom);
            // View.draw paints from its own origin, so the canvas is translated to the rect
            // corner; save and restore keep that shift out of later drawing.
            canvas.save();
            canvas.translate(rect.left, rect.top);
            faceFrameView.draw(canvas);
            canvas.restore();
        } else {
            canvas.drawRect(rect, fallback);
        }
    }

    /**
     * Per-frame decision logic. It draws boxes, sorts the faces, runs the mode handler and then
     * handles timers. Every return here goes back to renderFaces, which still posts the canvas.
     */
    private void drawFaces(Canvas canvas, Rect[] faces, boolean faceToggle) {

        if (debugEnabled) {
            canvas.drawRect(frameRect, greenPaint); // 綠色框
            for (RectF rectF : gridRects) { // 藍色框*外圍框
                canvas.drawRect(rectF, bluePaint);
            }
        }

        if (tracking) {
            if (hasFace) {
                // hasFace is only true when faces is non-null and non-empty, so the handlers can
                // read index 0 safely.
                detectedFaces = new ArrayList<>();
                for (Rect face : faces) {
                    detectedFaces.add(face);
                    // Boxes are drawn from the mirrored mapping; the handlers map faces again with
                    // mapRectRotated for steering.
                    faceRect = com.torrodor.camera.face.FocusRects.mirrorRect(face, faceToggle, analysisWidth, scaleMatrix);
                    if (mode == 2) {
                        if (!closeEnough) {
                            if (faceRect.left > frameMinX && faceRect.right < frameMaxX) {
                                drawFaceFrame(canvas, faceRect, yellowPaint);
                            }
                        }
                    } else if (mode == 11 || mode == 12 || mode == 13 || mode == 1 || mode == 4) {
                        // 這些模式不在此繪製
                        continue;
                    } else {
                        if (faceRect.left > frameMinX && faceRect.right < frameMaxX) {
                            if (!cooldownActive) {
                                drawFaceFrame(canvas, faceRect, yellowPaint);
                            } else {
                                // This leaves drawFaces entirely, so no handler runs and no
                                // resetTask is scheduled while the group cooldown lasts.
                                return;
                            }
                        }
                    }
                }

                //排序
                Collections.sort(detectedFaces, new Comparator() {
                    public int compare(final Object o1, final Object o2) {
                        Rect p1 = (Rect) o1;
                        Rect p2 = (Rect) o2;
                        return p2.width() - p1.width();
                    }
                });

                switch (mode) {
                    case 1: //單人
                        handleSingleFace(canvas);
                        break;
                    case 2: //雙人
                        // Two-face mode needs exactly two faces; any other count stops the dock
                        // unless a countdown is already running.
                        if (faces.length == 2) { // 雙人拍照能用
                            handleTwoFaces(canvas);
                        } else { //非雙人拍照、全違置無作用
                            if (countingDown) {
                                return;
                            }
                            pending = true;
                            prevPending = true;
                            sendStopCommand();
                            stopCountdown();
                        }
                        break;
                    case 3: //多人
                        handleThreeFaces(canvas);
                        break;
                    case 4:
                        handleModeFour(canvas);
                        break;
                    case 11:
                        handleModeEleven(canvas);
                        break;
                    case 12:
                        drawModeTwelve(canvas);
                        break;
                    case 13:
                        drawModeThirteen(canvas);
                        break;
                }

                // Schedules a command-memory reset 500 ms ahead, at most once at a time.
                if (!updateScheduled) {
                    uiHandler.removeCallbacks(resetTask);
                    uiHandler.postDelayed(resetTask, 500);
                    updateScheduled = true;
                }


                // While a lost-face hide is queued, a returning face leaves it in place when
                // connected, or when disconnected in modes 1, 4, 11, 12 and 13.
                if (isDeviceConnected()) {
                    if (finishScheduled) {
                        return;
                    }
                } else {

                    if (mode == 1 || mode == 4) {
                        if (finishScheduled) {
                            return;
                        }
                    } else if (mode == 11) {
                        if (finishScheduled) {
                            return;
                        }
                    } else if (mode == 11 || mode == 12 || mode == 13) {
                        if (finishScheduled) {
                            return;
                        }
                    } else {
                        // Without a device, other modes return here and never cancel a queued
                        // hideTask.
                        return;
                    }
                }

                // A face is back, so the queued lost-face stop is cancelled.
                uiHandler.removeCallbacks(hideTask);

            } else {

                if (suspended) {
                    return;
                }

                // No face in view: any countdown is cancelled at once, while the dock stop waits
                // for hideTask.
                stopCountdown();

                canvas.drawColor(Color.TRANSPARENT);

                pending = true;
                prevPending = true;

                if (!updateScheduled) {
                    uiHandler.removeCallbacks(resetTask);
                    uiHandler.postDelayed(resetTask, 500);
                    updateScheduled = true;
                }

                if (isDeviceConnected()) {
                    if (finishScheduled) {
                        return;
                    }
                    uiHandler.removeCallbacks(hideTask);
                    // With a device, the dock is stopped 300 ms after faces are lost, unless a
                    // face returns first.
                    uiHandler.postDelayed(hideTask, 300);
                } else {
                    if (mode == 1 || mode == 4) {
                        if (finishScheduled) {
                            return;
                        }
                    } else if (mode == 11 || mode == 11 || mode == 12 || mode == 13) {
                        if (finishScheduled) {
                            return;
                        }
                    } else {
                        // Without a device, other modes stop straight away and return without
                        // setting finishScheduled.
                        sendStopCommand();
                        stopCountdown();
                        if (captureImageView != null) {
                            captureImageView.setVisibility(View.GONE);
                        }
                        return;
                    }

                    uiHandler.removeCallbacks(hideTask);
                    // Without a device, modes 1, 4, 11, 12 and 13 wait 800 ms before hiding.
                    uiHandler.postDelayed(hideTask, 800);
                }
                // Reached only after a hideTask has been posted; it blocks a second schedule until
                // that task runs.
                finishScheduled = true;
            }
        }
    }

    /**
     * Turns a needed move into a command or a hold. The mode parameter, not the field, picks the
     * branch. A face already in frame, or a blocked move at a dock limit with a zero x step, is
     * treated as arrived: mode 1 tries the countdown, 2 checks distance, 3 tries a group capture,
     * and 4 and 11 stop.
     */
    private void handleFaceMove(RectF face, int mode, int a1, int a2, int speed, float pixelDistance, RectF face1, RectF face2) {

        byte type;
        if (com.torrodor.lib.GlobalFlags.verboseEnabled) {
            type = com.torrodor.camera.face.DirectionCalculator.reverseDirection(face, frameRect, rotation, cameraView.getCameraId());
        } else {
            type = com.torrodor.camera.face.DirectionCalculator.moveDirection(face, frameRect, rotation, cameraView.getCameraId());
        }

        // isFaceInFrame is false without a device, so without one this branch is skipped and the
        // move is always considered.
        if (isFaceInFrame(frameRect, face)) { // 人臉在框內
            if (mode == 1) {
                tryStartCountdown();
            } else {
                if (mode == 2) {
                    checkDistance(pixelDistance, face1, face2);
                    return;
                } else if (mode == 3) {
                    captureFaceIfReady();
                    return;
                } else if (mode == 4 || mode == 11) {
                    sendStopCommand();
                } else {
                    return;
                }

            }
            // Only pending is set here, so it differs from prevPending after a send, and the next
            // move is resent even if unchanged.
            pending = true;
            return;
        }

        // bleDevice may be null here. isFaceInFrame() is false without a device unless forceLinked
        // is set, so the dock limit checks are skipped in that case.
        if (bleDevice != null && bleDevice.dockLimitState == 1) {

            // In limit state 1 the move counts as arrived only when the x step is zero and the
            // direction is one of these two codes; limit state 2 checks two other codes.
            if (a1 == 0 && (type == 37 || type == 38)) {

                if (mode == 1) {
                    tryStartCountdown();
                } else {
                    if (mode == 2) {
                        checkDistance(pixelDistance, face1, face2);
                        return;
                    } else if (mode == 3) {
                        captureFaceIfReady();
                        return;
                    } else if (mode == 4 || mode == 11) {
                        sendStopCommand();
                    } else {
                        return;
                    }

                }
                pending = true;
                return;
            } else {
                if (a1 > 0) { // 等待多人拍照倒數結束
                    // In group mode with enough faces and a running countdown, no command is sent,
                    // because a sent command would call stopCountdown and cancel the capture.
                    if (mode == 3 && hasEnoughFaces() && countingDown) {
                        return;
                    }
                } else {
                    if (mode == 3 && hasEnoughFaces() && countingDown) {
                        return;
                    }
                }

            }

        } else if (bleDevice != null && bleDevice.dockLimitState == 2) {
            if (a1 == 0 && (type == 39 || type == 40)) {
                if (mode == 1) {
                    tryStartCountdown();
                } else {
                    if (mode == 2) {
                        checkDistance(pixelDistance, face1, face2);
                        return;
                    } else if (mode == 3) {
                        captureFaceIfReady();
                        return;
                    } else if (mode == 4 || mode == 11) {
                        sendStopCommand();
                    } else {
                        return;
                    }

                }
                pending = true;
                return;
            } else {
                if (a1 > 0) {
                    if (mode == 3 && hasEnoughFaces() && countingDown) {
                        return;
                    }
                } else {
                    if (mode == 3 && hasEnoughFaces() && countingDown) {
                        return;
                    }
                }

            }
        } else {
            if (mode == 3 && hasEnoughFaces() && countingDown) {
                return;
            }
        }
        // Every other case sends the move, but only when it differs from the last one sent.
        sendCommandIfChanged(type, a1, a2, speed);
    }

    /**
     * Logs, animates the countdown text, and passes the shown number to the focus controller when
     * one is set.
     */
    private void showCountdown(final TextView textView, int count) {
        showMessage("人臉拍照倒數");
        com.torrodor.animation.AnimationHelper.playFadeScale(textView);
        if (acoustoOpticalListener != null) {
            acoustoOpticalListener.startTimedNotify(count);
        }
    }

    private void showMessage(String msg) {
        com.torrodor.lib.Logger.logDebug(msg);
    }

    /**
     * Only horizontal: a rect touching either x bound counts as outside.
     */
    private boolean isOutOfBounds(RectF targetRect, int frameMinX, int frameMaxX) {
        boolean left = targetRect.left <= frameMinX;
        boolean right = targetRect.right >= frameMaxX;
        return left || right;
    }

    /**
     * Counts a face as in frame when frameRect holds the whole rect or just its centre, so a face
     * larger than the frame can still count. Always false without a device.
     */
    private boolean isFaceInFrame(RectF frameRect, RectF face) {
        if (!isDeviceConnected()) {
            return false;
        }

        //判斷大框是否包小框、判斷是否包中心點
        return frameRect.contains(face) || frameRect.contains(face.centerX(), face.centerY());
    }

    /**
     * Sends only when the arguments, the direction or the pending flags have changed. A throttled
     * send leaves all state alone, so the next frame tries again.
     */
    private void sendCommandIfChanged(byte type, int a1, int a2, int speed) {
        boolean changed = lastArg1 != a1 || lastArg2 != a2 || lastCommand != type || prevPending != pending;
        if (changed) {
            if (!sendCommand(type, a1, a2, speed)) {
                return;
            }
            // A real move cancels any countdown and arms the next one; pending and prevPending
            // both become false.
            stopCountdown();
            pending = false;
            lastArg1 = a1;
            lastArg2 = a2;
            lastCommand = type;
            prevPending = pending;
            armed = true;
        }
    }

    /**
     * Mode 2 with exactly two faces: steers the rect spanning both faces. When no move is needed,
     * it checks how close the faces are, like checkDistance but always with a reminder limit of
     * 15.
     */
    private void handleTwoFaces(Canvas canvas) {
        int cameraId = cameraView.getCameraId();

        int face0Index = 0;
        int face1Index = 1;

        // After sorting, these are the two widest faces.
        Rect face1 = detectedFaces.get(face0Index);
        Rect face2 = detectedFaces.get(face1Index);

        RectF bigRect = com.torrodor.camera.face.FocusRects.spanRects(face1, face2, cameraId, analysisWidth, scaleMatrix);

        targetRect = bigRect;

        RectF firstRect = com.torrodor.camera.face.FocusRects.mapRectRotated(face1, cameraId, analysisWidth, scaleMatrix);
        RectF secondRect = com.torrodor.camera.face.FocusRects.mapRectRotated(face2, cameraId, analysisWidth, scaleMatrix);

        float pixelDistance;
        float x1 = firstRect.centerX();
        float x2 = secondRect.centerX();
        float y1 = firstRect.centerY();
        float y2 = secondRect.centerY();

        float disX = Math.abs(x1 - x2);
        float disY = Math.abs(y1 - y2);

        // Distance between centres in view pixels: centres (300, 400) and (600, 800) give
        // sqrt(300² + 400²) = 500, which counts as close when the widths sum to more than 500 /
        // 1.2 ≈ 417.
        pixelDistance = (float) Math.sqrt(disX * disX + disY * disY);

        int[] step = com.torrodor.camera.face.FocusRects.offsetSteps(biaxial, getWidth(), getHeight(), frameScale, geometry, targetRect, frameRect);
        int offsetX = step[0];
        int offsetY = step[1];

        //是否由雲台輸出旋轉資料
        if (offsetX == 0 && offsetY == 0) {
            sendStopCommand();

            boolean closeEnough = pixelDistance < (firstRect.width() + secondRect.width()) * 1.2f; // pixel distance < sum of face widths * 1.2

            if (closeEnough) {
                if (!countingDown) {
                    showMessage("已靠近，拍照");
                    if (captureImageView != null) {
                        captureImageView.setVisibility(View.VISIBLE);
                        this.closeEnough = true;
                    } else {
                        this.closeEnough = false;
                    }

                    if (!countingDown && armed) {
                        startCountdown();
                    }

                    resetCaptureState();
                    faceCounter = 0;
                    notifyCloseEnough();
                }
            } else {
                showMessage("距離太遠，不拍照");
                this.closeEnough = false;
                if (captureImageView != null) {
                    captureImageView.setVisibility(View.GONE);
                }
                stopCountdown();

                faceCounter++;
                if (faceCounter > 15) { // 持續一陣子，提醒使用者要再靠近一點自己拍照
                    faceCounter = 0;
                    notifyTooFar();
                }
            }

            // Both flags are set, so this hold does not by itself force the next move to be
            // resent.
            pending = true;
            prevPending = true;
        } else {
            // A running countdown is not disturbed by moves; the frame is skipped.
            if (countingDown) {
                return;
            }

            showMessage("移動");
            // This is the field; the local closeEnough is only in scope in the branch above.
            closeEnough = false;
            if (captureImageView != null) {
                captureImageView.setVisibility(View.GONE);
            }

            faceCounter++;
            if (faceCounter > 15) { // 持續一陣子，提醒使用者要再靠近一點，才能自己拍照
                faceCounter = 0;
                notifyTooFar();
            }

            handleFaceMove(targetRect, 2, offsetX, offsetY, 1, pixelDistance, firstRect, secondRect);
        }
    }

    /**
     * Locks the surface, clears last frame's boxes with CLEAR, updates the tracking and face
     * flags, draws, and posts. A null canvas, for example before the surface exists, drops the
     * frame.
     */
    private void renderFaces(Rect[] faces, boolean faceToggle, boolean trackingToggle) {

        Canvas canvas = getHolder().lockCanvas(); // 繪圖

        if (canvas == null) return;
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        setIsTracking(trackingToggle);

        // hasFace needs tracking on and at least one face; drawFaces relies on this before it
        // reads the array.
        if (trackingToggle && faces != null && faces.length != 0) {
            setHaveFace(true);
        } else {
            setHaveFace(false);
        }

        drawFaces(canvas, faces, faceToggle);

        getHolder().unlockCanvasAndPost(canvas);
    }

    /**
     * Mode 3: steers the rect that bounds every detected face; when no move is needed it goes
     * straight to captureFaceIfReady.
     */
    private void handleThreeFaces(Canvas canvas) {

        int cameraId = cameraView.getCameraId();
        targetRect = com.torrodor.camera.face.FocusRects.boundingRects(detectedFaces, cameraId, analysisWidth, scaleMatrix);

        int[] step = com.torrodor.camera.face.FocusRects.offsetSteps(biaxial, getWidth(), getHeight(), frameScale, geometry, targetRect, frameRect);
        int offsetX = step[0];
        int offsetY = step[1];

        //是否還要傳輸旋轉資料
        if (offsetX == 0 && offsetY == 0) {

            captureFaceIfReady();

        } else {
            handleFaceMove(targetRect, 3, offsetX, offsetY, 1, 0.0f, null, null);
        }
    }

    /**
     * Mode 4: follows one face like mode 1 but never starts a countdown; when the face is centred
     * it only stops and marks the frame handled.
     */
    private void handleModeFour(Canvas canvas) {

        targetRect = com.torrodor.camera.face.FocusRects.mapRectRotated(selectTrackedFace(), cameraView.getCameraId(), analysisWidth, scaleMatrix);


        boolean outOfFrame = isOutOfBounds(targetRect, frameMinX, frameMaxX);

        if (outOfFrame) {
            // Nothing
        } else {
            drawFaceFrame(canvas, targetRect, yellowPaint);
        }

        int[] step = com.torrodor.camera.face.FocusRects.offsetSteps(biaxial, getWidth(), getHeight(), frameScale, geometry, targetRect, frameRect);
        int offsetX = step[0];
        int offsetY = step[1];

        if (offsetX == 0 && offsetY == 0) {

            sendStopCommand();
            markChanged();
        } else {
            handleFaceMove(targetRect, 4, offsetX, offsetY, 1, 0.0f, null, null);
        }
    }

    /**
     * Latch for mode 11: once set, the dock follows the face until offsetSteps reaches zero. Only
     * setIsTracking(false) clears it.
     */
    private boolean repositionNeeded = false;

    /**
     * Mode 11: the dock stays still while the face centre stays inside trackRect, and starts
     * following once it leaves.
     */
    private void handleModeEleven(Canvas canvas) {

        targetRect = com.torrodor.camera.face.FocusRects.mapRectRotated(selectTrackedFace(), cameraView.getCameraId(), analysisWidth, scaleMatrix);

        boolean outOfFrame = isOutOfBounds(targetRect, frameMinX, frameMaxX);
        if (outOfFrame) {
            // Nothing
        } else {
            drawFaceFrame(canvas, targetRect, yellowPaint);
        }

        // An unset trackRect (centre at 0) always asks for a move.
        if (trackRect.centerX() == 0 || trackRect.centerY() == 0) {
            repositionNeeded = true;
        } else if (!repositionNeeded) {
            // Without a device the limit state is 0, so leaving trackRect on any side sets the
            // latch.
            int limitState = bleDevice != null ? bleDevice.dockLimitState : 0;
            if (trackRect.left > targetRect.centerX()) {
                // A face centre left of trackRect sets the latch, except at rotation 270 with
                // limit state 1 or rotation 90 with limit state 2; the other three sides use the
                // same pattern with other pairs.
                repositionNeeded = !((geometry.getRotation() == 270 && limitState == 1) || (geometry.getRotation() == 90 && limitState == 2));
            } else if (trackRect.right < targetRect.centerX()) {
                repositionNeeded = !((geometry.getRotation() == 90 && limitState == 1) || (geometry.getRotation() == 270 && limitState == 2));
            } else if (trackRect.top > targetRect.centerY()) {
                repositionNeeded = !((geometry.getRotation() == 0 && limitState == 1) || (geometry.getRotation() == 180 && limitState == 2));
            } else if (trackRect.bottom < targetRect.centerY()) {
                repositionNeeded = !((geometry.getRotation() == 180 && limitState == 1) || (geometry.getRotation() == 0 && limitState == 2));
            }
        }

        if (repositionNeeded) {
            int[] step = com.torrodor.camera.face.FocusRects.offsetSteps(biaxial, getWidth(), getHeight(), frameScale, geometry, targetRect, frameRect);
            int offsetX = step[0];
            int offsetY = step[1];
            if (offsetX != 0 || offsetY != 0) {
                handleFaceMove(targetRect, 11, offsetX, offsetY, 1, 0.0f, null, null);
                return;
            }
        }

        // No move needed, or the latch is off: stop, and clear the command memory so the next move
        // is sent.
        sendStopCommand();
        markChanged();
    }

    private void drawModeTwelve(Canvas canvas) {
    }

    private void drawModeThirteen(Canvas canvas) {
    }

    /**
     * Entry point for each detection result: faces in 640x480 analysis coordinates, a mirror flag
     * for drawing, and whether tracking is on.
     */
    public void onFacesDetected(Rect[] faces, boolean isMirror, boolean isTracking) {
        renderFaces(faces, isMirror, isTracking);
    }

    private void notifyTooFar() {
        if (closerTipListener != null) {
            closerTipListener.onTooFar();
        }
    }

    private void notifyCloseEnough() {
        if (closerTipListener != null) {
            closerTipListener.onCloseEnough();
        }
    }

    /**
     * Debug only: builds rings around frameRect, each one cell larger per side than the last,
     * until a ring would extend past all four screen edges. On a 1920x1080 screen with frameScale
     * 0.1, a cell is 192x108 and the first ring is 576x324.
     */
    private void buildGrid() {
        gridRects.clear();
        float gridCellWidth = geometry.getLongSide() * frameScale;
        float gridCellHeight = geometry.getShortSide() * frameScale;
        float outerLeft = frameRect.centerX() - gridCellWidth / 2;
        float outerTop = frameRect.centerY() - gridCellHeight / 2;
        float outerRight = frameRect.centerX() + gridCellWidth / 2;
        float outerBottom = frameRect.centerY() + gridCellHeight / 2;

        // With a frameScale of 0 the rings would never grow, so no grid is built then.
        if (gridCellWidth <= 0 || gridCellHeight <= 0) {
            return;
        }
        while (true) {
            outerLeft -= gridCellWidth;
            outerTop -= gridCellHeight;
            outerRight += gridCellWidth;
            outerBottom += gridCellHeight;

            // Building stops only when all four sides are outside the screen; the ring that first
            // does so is not added.
            if (outerLeft < 0 && outerTop < 0 && outerRight > geometry.getLongSide() && outerBottom > geometry.getShortSide()) {
                break;
            }

            RectF rect = new RectF();
            rect.set(outerLeft, outerTop, outerRight, outerBottom);
            gridRects.add(rect);
        }
    }

    /**
     * forceLinked overrides everything; otherwise a device must be set and its connection must
     * report gimbal dock info.
     */
    private boolean isDeviceConnected() {
        if (forceLinked) return true;
        return bleDevice != null && com.torrodor.device3.DeviceCapabilities.isGimbalDockInfo(bleDevice.getDockConnection());
    }

    /**
     * Always sends a stop first. Group mode starts a countdown when none is running and either the
     * face-count limit is off or enough faces are in view; other modes also need armed.
     */
    private void tryStartCountdown() {
        sendStopCommand();
        boolean ready = false;
        if (mode == 3) { // 一群人
            if (!countingDown) {
                if (com.torrodor.lib.PreferenceStore.isFaceTrackingMultiLimitTake(getContext())) {
                    ready = hasEnoughFaces();
                } else {
                    ready = true;
                }
            }
        } else {
            ready = !countingDown && armed;
        }

        if (ready) {
            startCountdown();
        }
    }

    /**
     * The countdown text view must already be set. Removing the callback first keeps only one
     * countdown task queued; group mode waits 500 ms before counting, other modes 1000 ms.
     */
    private void startCountdown() {
        countingDown = true;
        countTextView.setVisibility(View.VISIBLE);
        mainHandler.removeCallbacks(countDownTask);
        if (mode == 3) { // 一群人
            mainHandler.postDelayed(countDownTask, 500);
        } else {
            mainHandler.postDelayed(countDownTask, 1000);
        }
    }

    /**
     * Does nothing unless a countdown is running; otherwise it hides the text and capture image,
     * drops the queued task and cancels the timer.
     */
    private void stopCountdown() {
        if (countingDown) {
            countTextView.setText("");
            countTextView.setVisibility(View.GONE);
            if (captureImageView != null) {
                captureImageView.setVisibility(View.GONE);
            }
            countingDown = false;
            mainHandler.removeCallbacks(countDownTask);
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }
    }

    /**
     * Marks the frame as handled and clears the command memory.
     */
    private void markChanged() {
        pending = true;
        prevPending = true;
        resetCaptureState();
    }

    /**
     * Returns the face nearest the remembered centre, or the widest face when none is remembered.
     * The memory moves to the chosen face when the last update is over 2 s old or the squared
     * distance is under 18432: a shift of (100, 80) gives 10000 + 6400 = 16400, so it updates.
     */
    private Rect selectTrackedFace() {
        Rect face1 = null;
        double face1dis = Double.MAX_VALUE;
        if (lastFaceTime > 0) {
            for (Rect rRect : detectedFaces) {
                // squared Euclidean distance
                double distance = Math.pow(lastFaceCenterX - rRect.centerX(), 2) + Math.pow(lastFaceCenterY - rRect.centerY(), 2);
                if (distance < face1dis) {
                    face1dis = distance;
                    face1 = rRect;
                }
            }
        }
        if (face1 == null) {
            face1 = detectedFaces.get(0);
            face1dis = 0;
        }
        if ((System.currentTimeMillis() - lastFaceTime) > 2000 || (face1dis < 18432)) { // 超過 2000ms 或距離夠近時更新追蹤中心
            lastFaceCenterX = face1.centerX();
            lastFaceCenterY = face1.centerY();
            lastFaceTime = System.currentTimeMillis();
        }
        return face1;
    }

    /**
     * False until a face list exists; otherwise compares the face count with the group size from
     * preferences.
     */
    private boolean hasEnoughFaces() {
        return detectedFaces != null && detectedFaces.size() >= com.torrodor.lib.PreferenceStore.getFaceTrackingMultiLimit(getContext());
    }

    /**
     * Does nothing only when enough faces are in view and a countdown is already running;
     * otherwise it tries to start one and marks the frame handled.
     */
    private void captureFaceIfReady() {
        boolean ready = false;
        if (hasEnoughFaces()) {
            if (!countingDown) {

            } else {
                ready = true;
            }
        }
        if (!ready) {
            tryStartCountdown();
            markChanged();
        }
    }

    private void setHaveFace(boolean have) {
        hasFace = have;
    }

    /**
     * Called each frame with faces, so frameScale and trackRect follow preference changes at once;
     * turning tracking off releases the mode-11 latch.
     */
    private void setIsTracking(boolean tracking) {
        this.tracking = tracking;
        if (tracking) {
            updateFrameScale();
            updateTrackRect();
        } else {
            repositionNeeded = false;
        }
    }

    /**
     * A stop is skipped only when the last command was also a stop under 60 ms ago, so a stop
     * right after a move always goes out. It is sent through refreshDock, not as a four-value
     * command.
     */
    private void sendStopCommand() {
        long now = System.currentTimeMillis();
        long timeDiff = now - lastCommandTime;
        if (timeDiff < 60 && lastCommand == 0) {
            return;
        }
        lastCommandTime = System.currentTimeMillis();

        // Setting lastCommand to 0 makes the next move differ from the stored one, so it is sent.
        lastCommand = 0;
        if (bleDevice != null) {
            bleDevice.refreshDock();
        }
    }

    /**
     * Builds frameRect for the current geometry, with a different layout when a device is
     * connected. In debug mode it also refreshes frameScale, trackRect and the grid.
     */
    public void updateFrame() {
        if (isDeviceConnected()) {
            frameRect = com.torrodor.camera.face.FocusRects.defaultRect(getContext(), geometry);
        } else {
            frameRect = com.torrodor.camera.face.FocusRects.rectWithMarginFlag(getContext(), biaxial, geometry);
        }

        if (debugEnabled) {
            updateFrameScale();
            updateTrackRect();
            buildGrid();
            requestLayout();
        }
    }

    // -------------------------------------------------------------------------
    // Public methods
    // -------------------------------------------------------------------------

    public void applyRotation(int newRot) {
        // geometry must hold the new rotation before updateFrame rebuilds frameRect from it.
        geometry.setRotation(newRot);
        updateFrame();
    }

    /**
     * Maps analysis coordinates to view pixels: a 1280x960 surface gives a scale of 2.0 on both
     * axes.
     */
    public void updateScale(int width, int height) {
        showMessage("FaceSurfaceView surfaceChanged width " + width + " height " + height);
        scaleMatrix.setScale(width / (float) analysisWidth, height / (float) analysisHeight);
    }

    public void resetTracking(boolean trackingToggle) {
        setIsTracking(trackingToggle);
        setHaveFace(false);
        invalidate();
    }

    public void clearFaces() {
        setHaveFace(false);
        invalidate();
    }

    /**
     * Forgets the last move, so the next move is always sent.
     */
    public void resetCaptureState() {
        lastArg1 = 0;
        lastArg2 = 0;
        lastCommand = 0;
    }

    /**
     * Stops the dock and countdown, forgets the tracked face so selectTrackedFace starts again
     * from the widest face, and restarts the group photo count.
     */
    public void reset() {
        sendStopCommand();
        stopCountdown();
        lastFaceTime = 0;
        if (captureImageView != null) {
            captureImageView.setVisibility(View.GONE);
        }
        captureCount = 0;
    }

    public void onPreviewStarted() {
    }

    public void onPreviewStopped() {
    }

    /**
     * Applies only when the custom tracking-speed preference is on and the device-settings check
     * inside is false. Speeds outside 0 to 2 keep the current frameScale.
     */
    public void updateFrameScale() {
        if (com.torrodor.lib.PreferenceStore.isTrackingSpeedCustom(getContext())) { // use video tracking speed
            if (!com.torrodor.device3.DeviceSettings.isChoiceFiebot(getContext())) { // 飛比機器人不用客製化追蹤速度
                int trackingSpeed = com.torrodor.lib.PreferenceStore.getTrackingSpeed(getContext());
                if (trackingSpeed == 0) {
                    frameScale = scaleSmall;
                } else if (trackingSpeed == 1) {
                    frameScale = scaleMedium;
                } else if (trackingSpeed == 2) {
                    frameScale = scaleLarge;
                } else {
                    return;
                }
            }
        }
    }

    public boolean getBiaxial() {
        return biaxial;
    }

    /**
     * Non-gimbal setups grow frameRect by a sensitivity-dependent margin, clamped to a centred
     * half-size box. On 1920x1080 that box is x 480..1440 and y 270..810; a 200x120 frame gives
     * steps of (960-200)/8 = 95 and (540-120)/8 = 52. Sensitivity 3 widens each side by 2 steps.
     * Gimbal setups use frameRect as is.
     */
    public void updateTrackRect() {
        if (!com.torrodor.device3.DeviceSettings.isChoiceGimbal(getContext())) {
            int videoTrackingSensitivity = com.torrodor.lib.PreferenceStore.getVideoTrackingSensitivity(getContext());

            int longSide = geometry.getLongSide();
            int shortSide = geometry.getShortSide();

            int trackW = (int) (longSide * scaleFrame);
            int trackH = (int) (shortSide * scaleFrame);

            int minX = (longSide - trackW) / 2;
            int minY = (shortSide - trackH) / 2;
            int maxX = longSide - minX;
            int maxY = shortSide - minY;

            int sideX = (int) (((trackW - frameRect.width()) / 4) / 2);
            int sideY = (int) (((trackH - frameRect.height()) / 4) / 2);

            // Values above 5 become 5 and negatives become 1, so after the minus one the
            // multiplier is -1 to 4; an input of 0 moves the edges inward.
            if (videoTrackingSensitivity < 0) {
                videoTrackingSensitivity = 1;
            } else if (videoTrackingSensitivity > 5) {
                videoTrackingSensitivity = 5;
            }

            videoTrackingSensitivity = videoTrackingSensitivity - 1;

            int leftX = (int) (frameRect.left - (sideX * videoTrackingSensitivity));
            int leftY = (int) (frameRect.top - (sideY * videoTrackingSensitivity));
            int rightX = (int) (frameRect.right + (sideX * videoTrackingSensitivity));
            int rightY = (int) (frameRect.bottom + (sideY * videoTrackingSensitivity));

            leftX = leftX >= minX ? leftX : minX;
            rightX = rightX <= maxX ? rightX : maxX;
            leftY = leftY >= minY ? leftY : minY;
            rightY = rightY <= maxY ? rightY : maxY;

            trackRect.set(leftX, leftY, rightX, rightY);
        } else { //gimbal

            trackRect.set(frameRect);
        }
    }

    public void setAcoustoOptical(com.torrodor.acoustooptical.FocusController l) {
        this.acoustoOpticalListener = l;
    }

    public void setBLEDevice(com.torrodor.dock.DockRemoteManager device) {
        bleDevice = device;
    }

    //建立小框位置與大小與範圍
    public void setBiaxial(boolean doubleAxis) {
        // A connected device forces two-axis mode; the frame is then rebuilt for the current
        // rotation.
        biaxial = doubleAxis;

        if (isDeviceConnected()) {
            biaxial = true;
        }

        applyRotation(rotation);
        showMessage(biaxial ? "目前是雙軸" : "目前是單軸");
    }

    public void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
    }


    public void setCaptureImg(ImageView captureImage) {
        captureImageView = captureImage;
    }

    /**
     * Resizes frameRect around its centre by the zoom ratio at index, divided by 100, starting
     * from the size taken in init. A base width of 400 with ratio 150 gives 200 × 1.5 = 300 per
     * side, so the frame is 600 wide. Only in two-axis mode; an index out of range changes
     * nothing.
     */
    public void setCaptureTargetScale(int index) {

        if (cameraView == null) {
            return;
        }

        List<Integer> list = cameraView.getZoomRatios();
        if (list != null && list.size() > 0) {
            if (index < list.size()) {
                zoomScale = (float) list.get(index) / 100f;
                showMessage("scale:" + zoomScale);

                if (biaxial) {

                    float newFaceFrameWidth = (faceFrameWidth) / 2.0f;
                    float newFaceFrameHeight = (faceFrameHeight) / 2.0f;

                    newFaceFrameWidth *= zoomScale;
                    newFaceFrameHeight *= zoomScale;

                    float left = frameRect.centerX() - newFaceFrameWidth;
                    float top = frameRect.centerY() - newFaceFrameHeight;
                    float right = frameRect.centerX() + newFaceFrameWidth;
                    float bottom = frameRect.centerY() + newFaceFrameHeight;

                    frameRect.set(left, top, right, bottom);
                }
            }
        }
    }

    public void setCaptureTxt(TextView txtCaptureCount) {
        countTextView = txtCaptureCount;
    }

    public void setCloserTip(DistanceListener closerTip) {
        closerTipListener = closerTip;
    }

    /**
     * Rotates the countdown and capture views only when both are set, then rebuilds the frame for
     * the new rotation.
     */
    public void setCurrentRotation(int rot) {
        this.rotation = rot;
        if (countTextView != null && captureImageView != null) {
            // 角度修正
            countTextView.setRotation(rotation);
            captureImageView.setRotation(rotation);
        }
        applyRotation(rotation);
    }

    public void setFaceFrameView(View view) {
        faceFrameView = view;
    }

    public void setMode(int mode) {
        showMessage("===== set face tracking mode - FaceSurfaceView ======");
        this.mode = mode;
    }

    // 人臉追蹤 UI & 狀態監聽
    private com.torrodor.camera.face.FaceTrackingListener trackingListener;

    /**
     * Callbacks from two-face mode: onTooFar after repeated too-far checks, onCloseEnough when a
     * close pair is seen outside a countdown.
     */
    public interface DistanceListener {
        void onTooFar();

        void onCloseEnough();
    }

    public void setOnFaceTrackingListener(com.torrodor.camera.face.FaceTrackingListener l) {
        this.trackingListener = l;
    }
}
