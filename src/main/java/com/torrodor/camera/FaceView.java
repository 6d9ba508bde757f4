/*
 * Turns camera face-detection results into movement commands for a dock and runs an automatic
 * photo countdown, all from a custom View. Faces arrive through onFacesDetected, which stores them
 * and invalidates. onDraw then maps them from the camera's -1000..1000 face coordinates into view
 * pixels, sorts them largest first and dispatches on trackingMode to a per-mode handler. Each
 * handler compares the mapped face box with targetRect through FocusRects.offsetSteps. It either
 * sends a throttled move through onTrackingUpdate and sendCommand, or, once the box is centered,
 * stops the dock and starts the countdown that ends in cameraView.takePhoto. Runnables posted on
 * three Handlers share flags such as countingDown, changed and frameScheduled with onDraw, so the
 * order in which these are set and cleared matters.
 */
package com.torrodor.camera;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodor.acoustooptical.FocusController;
import com.torrodor.animation.AnimationHelper;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.camera.face.DirectionCalculator;
import com.torrodor.camera.face.DisplayGeometry;
import com.torrodor.camera.face.DockController;
import com.torrodor.camera.face.FaceTrackingListener;
import com.torrodor.camera.face.FocusRects;
import com.torrodor.camera.face.PaintFactory;
import com.torrodor.camera.face.TrackingController;
import com.torrodor.device2.DeviceInfo;
import com.torrodor.device3.DeviceCapabilities;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.lib.GlobalFlags;
import com.torrodor.lib.Logger;
import com.torrodor.lib.PreferenceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FaceView extends View implements CameraMarker {
    /**
     * Per-step scale ratios chosen by updateScaleRatio from the tracking-speed preference (speed
     * 0, 1, 2). centerScale is the fraction of each screen side that bounds the acceptable zone in
     * updateAcceptZone.
     */
    private static float scaleSmall = 0.05f;
    private static float scaleMedium = 0.1f;
    private static float scaleLarge = 0.2f;
    private static float centerScale = 0.5f;
    private TextView captureText;
    private ImageView captureImage;
    private Paint greenPaint;
    private Paint bluePaint;
    /**
     * Taken from targetRect in init and used by setCaptureTargetScale as the unscaled size, so
     * repeated zoom changes scale from this base rather than compounding on the current rect.
     */
    private float targetWidth;
    private float targetHeight;
    private TrackingController autoTrackHandler;
    private FocusController acoustoOpticalListener;
    private DockController dockHandler;
    private CloserTipListener closerTipListener;
    private DisplayMetrics displayMetrics;
    private SharedPreferences prefs;
    private int shortSide;
    private FaceTrackingToastListener faceToastListener;
    private boolean noFaceTimerSet;
    private float scaleRatio;
    private ArrayList<RectF> gridRects;
    private Paint yellowPaint;
    private RectF acceptableRect;
    /**
     * Horizontal pixel limits. Face boxes touching or beyond them are not drawn, which keeps boxes
     * out of the side bands left when a 4:3 preview sits on a 16:9 long side.
     */
    private int leftBound;
    private int rightBound;
    private Paint redPaint;
    private int longSide;
    private FaceTrackingListener trackingListener;
    /**
     * Cleared when a countdown starts and set again when the faces are too far apart or
     * off-center, so the two-face mode starts at most one countdown per approach.
     */
    private boolean captureEnabled;
    private boolean captureShown;
    private boolean countingDown;
    /**
     * Set after a move command is actually sent and cleared after a photo, so modes 1 and 2 only
     * start a countdown once the dock has moved since the last shot.
     */
    private boolean shouldCount;
    private Handler delayHandler;
    private Handler callbackHandler;
    /**
     * True while a clearRunnable is pending after a no-face frame. A later frame with faces
     * cancels it, and the flag also keeps it from being posted twice.
     */
    private boolean frameScheduled;
    private boolean biaxial;
    private boolean mirrored;
    private boolean autoSearchFace;
    private boolean autoTrackStarted;
    private boolean autoTrackRunning;
    private DockRemoteManager bleDevice;
    private RectF faceRect;
    private RectF targetRect;
    private RectF mappedRect;
    private CameraView cameraView;
    private boolean haveFace;
    private Camera.Face[] faces;
    private ArrayList<Camera.Face> faceList;
    private int lastFaceX;
    private int lastFaceY;
    /**
     * Remembered face center (driver coordinates) and when it was stored. pickClosestFace uses it
     * to stay on the same person. Zero means nothing is remembered.
     */
    private long lastFaceTime;
    /**
     * Last command sent by onTrackingUpdate. A new command is only sent when it differs from
     * these, or when changed and lastChanged disagree.
     */
    private int lastArg1;
    private int lastArg2;
    private byte lastAction;
    /**
     * Compared with lastChanged in onTrackingUpdate. Several paths set both to true to record that
     * a stop or arrival happened since the last move.
     */
    private boolean changed;
    private boolean lastChanged;
    /**
     * Mode-11 hysteresis flag. Once the face leaves acceptableRect it turns true and tracking
     * continues until the offsets reach zero, then it turns false again.
     */
    private boolean trackingReset;
    private boolean tracking;
    private boolean dockLookUp;
    protected int faceCounter;
    /**
     * Caches a positive capability check only. A false result is rechecked on every call while a
     * dock is set.
     */
    private boolean capabilityChecked;
    /**
     * Keeps at most one hideFaceRunnable pending at a time.
     */
    private boolean hideScheduled;
    /**
     * True for 3 s after a multi-face photo. During that time onDraw returns before the mode-3
     * handler runs.
     */
    private boolean suppressCapture;
    private boolean dockActive;
    /**
     * Time of the last command or stop sent to the dock. Shared by sendCommand and throttledStop
     * so that moves and stops together stay at least 60 ms apart.
     */
    private long lastSendTime;
    /**
     * Counts consecutive too-far or off-center frames in the two-face mode. The far notification
     * fires only after it passes the per-manufacturer threshold.
     */
    private int farCount;
    private int rotation;
    /**
     * Selects the per-mode handler in onDraw. From the capture callbacks, 1 takes single-face
     * photos, 2 two-face photos and 3 multi-face photos. 4 and 11 only aim the dock, and -1
     * (initial) matches no mode.
     */
    private int trackingMode;
    private DisplayGeometry geometry;
    private Handler uiHandler;
    private Matrix faceMatrix;
    /**
     * When true, onDraw also paints targetRect, the scale grid and (in mode 11) acceptableRect,
     * and updateLayout rebuilds them.
     */
    public static boolean debugDraw;
    private CountDownTimer countDownTimer;
    private int cycleCount;
    /**
     * Fields are set before init because init reaches updateLayout through setPreviewRotation,
     * which reads biaxial and the still-null dock.
     */
    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        captureEnabled = true;
        uiHandler = new Handler();
        trackingMode = -1;
        farCount = 0;
        captureShown = false;
        countingDown = false;
        shouldCount = false;
        lastArg1 = 0;
        lastArg2 = 0;
        delayHandler = new Handler();
        changed = false;
        tracking = false;
        faceCounter = 0;
        callbackHandler = new Handler();
        frameScheduled = false;
        autoSearchFace = false;
        autoTrackStarted = false;
        autoTrackRunning = false;
        captureScale = 1f;
        rotation = 0;
        dockActive = false;
        biaxial = true;
        hideScheduled = false;
        suppressCapture = false;
        cycleCount = 0;
        mirrored = false;
        gridRects = new ArrayList<>();
        capabilityChecked = false;
        acceptableRect = new RectF();
        dockLookUp = false;
        init(context);
    }

    /**
     * Arrival step of the two-face mode, reached from handleTrackingResult. Faces count as near
     * when their center distance is below 1.2 times the sum of their widths. Example: widths 200
     * and 220 give a limit of 504, so centers 450 apart are near and 520 apart are far.
     */
    private void checkProximity(float distanceBetweenFaces, RectF faceRectA, RectF faceRectB) {
        if (bleDevice.getDockConnection() != null && bleDevice.getDockConnection().connected) {
            // Sent whenever the dock link is connected, before the near or far decision.
            bleDevice.getDockConnection().sendOp41();
        }
        if (distanceBetweenFaces < ((faceRectA.width() + faceRectB.width()) * 1.2f)) {
            // A running countdown is left alone, so repeated near frames do not restart it.
            if (!countingDown) {
                showToast("已靠近，拍照");
                if (captureImage != null) {
                    captureImage.setVisibility(VISIBLE);
                    captureShown = true;
                } else {
                    captureShown = false;
                }
                // Needs shouldCount, so a countdown follows only a move that was actually sent.
                if (!countingDown && shouldCount) {
                    startCountdown();
                }
                resetLastAction();
                farCount = 0;
                notifyNear();
            }
        } else {
            showToast("距離太遠，不拍照");
            captureShown = false;
            if (captureImage != null) {
                captureImage.setVisibility(GONE);
            }
            stopCountdown();
            farCount++;
            // One manufacturer gets a shorter threshold: there, 11 far frames in a row trigger
            // notifyFar instead of 16.
            int threshold = DeviceInfo.MANUFACTURER.equalsIgnoreCase("Lenovo") ? 10 : 15;
            if (farCount > threshold) {
                farCount = 0;
                notifyFar();
            }
        }
        changed = true;
        lastChanged = true;
    }

    private void init(Context context) {
        // Reads screen size and preferences, orders the sides so shortSide and longSide hold
        // whatever the orientation, creates paints and rects, and wires the two timer controllers
        // back into this view's flags.
        prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
        displayMetrics = CameraHelper.getRealDisplayMetrics(context);
        if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
            this.shortSide = displayMetrics.widthPixels;
            this.longSide = displayMetrics.heightPixels;
        } else {
            this.shortSide = displayMetrics.heightPixels;
            this.longSide = displayMetrics.widthPixels;
        }
        haveFace = false;
        redPaint = PaintFactory.createPaint(Color.RED, 10);
        greenPaint = PaintFactory.createPaint(Color.GREEN, 1);
        bluePaint = PaintFactory.createPaint(Color.BLUE, 1);
        yellowPaint = PaintFactory.createPaint(Color.YELLOW, 1);
        faceRect = new RectF();
        targetRect = new RectF();
        mappedRect = new RectF();
        // geometry must exist before setPreviewRotation, which writes the rotation into it and
        // recomputes targetRect.
        geometry = new DisplayGeometry(displayMetrics, rotation);
        setPreviewRotation(rotation);
        autoSearchFace = prefs.getBoolean("Auto_Search_Face", false);
        // targetRect is still the freshly created rect here, so these two sizes are taken from it
        // before setCaptureTargetScale ever resizes it.
        targetWidth = Math.abs(targetRect.left - targetRect.right);
        targetHeight = Math.abs(targetRect.top - targetRect.bottom);
        // Half the difference between a 16:9 and a 4:3 preview along the long side
        int blackWidth = (int) (this.shortSide * 16 / 9 - this.shortSide * 1.33f) / 2;
        // Example for shortSide 1080 and density 3: 1080*16/9 is 1920 in integer math, minus
        // 1436.4 gives 483 after the cast, halved to 241. leftBound is then 244 and rightBound
        // 1920 - 244 = 1676.
        leftBound = blackWidth + ((int) (displayMetrics.density * 1f));
        rightBound = longSide - leftBound;
        autoTrackHandler = new TrackingController();
        // The controller reports its run state and a pause flag. The pause flag becomes
        // autoTrackStarted, which makes onDraw skip its no-face cleanup.
        autoTrackHandler.setListener(new TrackingController.TrackingListener() {
            @Override
            public void onStateChanged(boolean running) {
                autoTrackRunning = running;
            }

            @Override
            public void onPauseChanged(boolean pause) {
                setIsAutoTrackingStart(pause);
            }
        });
        dockHandler = new DockController();
        // The dock controller's pause flag becomes dockLookUp, which decides whether no-face
        // frames stop the dock in modes 1 and 4 and in unlisted modes.
        dockHandler.setListener(new DockController.DockListener() {
            @Override
            public void onStateChanged(boolean active) {
                dockActive = active;
            }

            @Override
            public void onPauseChanged(boolean pause) {
                setDockLookUp(pause);
            }
        });
    }

    /**
     * Mode 1: follows the face nearest the remembered one. Centered gives a countdown attempt and
     * marks the state changed. Otherwise the offsets go to handleTrackingResult with mode 1.
     */
    private void drawFocusFace(Canvas canvas) {
        Camera.Face face = pickClosestFace();
        mappedRect = FocusRects.faceRect(face, cameraView.getCameraId(), faceMatrix);
        if (!isOutOfBounds(mappedRect, leftBound, rightBound)) {
            drawFaceRect(canvas, mappedRect, redPaint);
        }
        int[] offsets = FocusRects.offsetSteps(biaxial, FaceView.this.getWidth(), FaceView.this.getHeight(), scaleRatio, geometry, mappedRect, targetRect);
        int arg1 = offsets[0];
        int arg2 = offsets[1];
        if (arg1 == 0 && arg2 == 0) {
            tryStartCountdown();
            markChanged();
        } else {
            handleTrackingResult(mappedRect, 1, arg1, arg2, 1, 0f, null, null);
        }
    }

    /**
     * Draws only when the face-frame preference is on. When the camera view is wider than the
     * display, the rect shifts left by half the difference. Example: 2160 against 1920 shifts it
     * 120 px.
     */
    private void drawFaceRect(Canvas canvas, RectF rect, Paint paint) {
        boolean fullscreen = PreferenceStore.isFaceFrame(getContext());
        if (!fullscreen) {
            return;
        }
        RectF mapped = new RectF(rect);
        int deltaWidth = cameraView.getWidth() - displayMetrics.widthPixels;
        int leftShift = deltaWidth / 2;
        if (leftShift > 0) {
            mapped.left -= leftShift;
            mapped.right -= leftShift;
        }
        View frameView = faceFrameView;
        // A supplied frame view is laid out to the rect and drawn with the canvas translated to
        // its corner. Without one, the rect is stroked with the given paint.
        if (frameView != null) {
            int widthSpec = (int) (mapped.right - mapped.left);
            int heightSpec = (int) (mapped.bottom - mapped.top);
            frameView.measure(widthSpec, heightSpec);
            frameView.layout((int) mapped.left, (int) mapped.top, (int) mapped.right, (int) mapped.bottom);
            canvas.save();
            canvas.translate(mapped.left, mapped.top);
            frameView.draw(canvas);
            canvas.restore();
        } else {
            canvas.drawRect(mapped, paint);
        }
    }

    /**
     * Maps the camera's face coordinates (-1000..1000 on each axis) to view pixels: rotate about
     * the origin, scale by size/2000, then move the origin to the view center. Example for a
     * 1920-wide view: x = -1000 becomes -960 + 960 = 0, and x = 1000 becomes 1920.
     */
    private void setupMatrix(Matrix matrix, int orientation, int previewWidth, int previewHeight) {
        matrix.postRotate((float) orientation);
        float width = previewWidth;
        float height = previewHeight;
        matrix.postScale(width / 2000F, height / 2000F);
        matrix.postTranslate(width / 2.0F, height / 2.0F);
    }

    /**
     * Shared decision for all modes. If the face box is outside targetRect, a move is sent, unless
     * the dock reports limit state 1 or 2 with no horizontal offset and a direction code in the
     * matching pair. That case is treated as arrival. isFaceInside is false without dock
     * capability, so then every call with nonzero offsets sends a move. In mode 3 the move is
     * withheld while enough faces are counting down.
     */
    private void handleTrackingResult(RectF rect, int trackingMode, int offsetX, int offsetY, int speed, float distanceBetweenFaces, RectF faceRectA, RectF faceRectB) {
        // The direction byte comes from comparing the face box with targetRect under the current
        // rotation and camera id. The global verbose flag switches to the reversed direction.
        byte commandAction = GlobalFlags.verboseEnabled
                ? DirectionCalculator.reverseDirection(rect, targetRect, rotation, cameraView.getCameraId())
                : DirectionCalculator.moveDirection(rect, targetRect, rotation, cameraView.getCameraId());
        if (!isFaceInside(targetRect, rect)) {
            if (bleDevice != null && bleDevice.dockLimitState == 1) {
                // Horizontal offset 0 with codes 37 or 38 under limit state 1 means the remaining
                // move is along an axis the dock reports as limited, so the mode's arrival action
                // runs instead.
                if (offsetX == 0 && (commandAction == 37 || commandAction == 38)) {
                    if (trackingMode == 1) {
                        tryStartCountdown();
                    } else if (trackingMode == 2) {
                        checkProximity(distanceBetweenFaces, faceRectA, faceRectB);
                        return;
                    } else if (trackingMode == 3) {
                        retryCapture();
                        return;
                    } else if (trackingMode == 4 || trackingMode == 11) {
                        throttledStop();
                    } else {
                        return;
                    }
                    changed = true;
                    return;
                } else if (offsetX > 0) {
                    if (trackingMode != 3 || !hasEnoughFaces() || !countingDown) {
                        onTrackingUpdate(commandAction, offsetX, offsetY, speed);
                    }
                    return;
                } else {
                    if (trackingMode != 3 || !hasEnoughFaces() || !countingDown) {
                        onTrackingUpdate(commandAction, offsetX, offsetY, speed);
                    }
                    return;
                }
            } else if (bleDevice != null && bleDevice.dockLimitState == 2) {
                // Same rule for limit state 2 with codes 39 and 40.
                if (offsetX == 0 && (commandAction == 39 || commandAction == 40)) {
                    if (trackingMode == 1) {
                        tryStartCountdown();
                    } else if (trackingMode == 2) {
                        checkProximity(distanceBetweenFaces, faceRectA, faceRectB);
                        return;
                    } else if (trackingMode == 3) {
                        retryCapture();
                        return;
                    } else if (trackingMode == 4 || trackingMode == 11) {
                        throttledStop();
                    } else {
                        return;
                    }
                    changed = true;
                    return;
                } else if (offsetX > 0) {
                    if (trackingMode != 3 || !hasEnoughFaces() || !countingDown) {
                        onTrackingUpdate(commandAction, offsetX, offsetY, speed);
                    }
                    return;
                } else {
                    if (trackingMode != 3 || !hasEnoughFaces() || !countingDown) {
                        onTrackingUpdate(commandAction, offsetX, offsetY, speed);
                    }
                    return;
                }
            } else {
                if (trackingMode != 3 || !hasEnoughFaces() || !countingDown) {
                    onTrackingUpdate(commandAction, offsetX, offsetY, speed);
                }
                return;
            }
        }
        // Arrival actions: mode 1 tries a countdown, mode 2 checks proximity, mode 3 retries
        // capture, and modes 4 and 11 stop the dock. Any other mode returns without marking the
        // state changed.
        if (trackingMode == 1) {
            tryStartCountdown();
        } else if (trackingMode == 2) {
            checkProximity(distanceBetweenFaces, faceRectA, faceRectB);
            return;
        } else if (trackingMode == 3) {
            retryCapture();
            return;
        } else if (trackingMode == 4 || trackingMode == 11) {
            throttledStop();
        } else {
            return;
        }
        changed = true;
    }

    /**
     * Animates the countdown digit and, when an acousto-optical controller is attached, starts its
     * timed notification with the same value.
     */
    private void showCountdown(TextView countdownText, int value) {
        AnimationHelper.playFadeScale(countdownText);
        if (acoustoOpticalListener != null) {
            acoustoOpticalListener.startTimedNotify(value);
        }
    }

    /**
     * Despite the name, only writes a debug log line; nothing is shown on screen.
     */
    private void showToast(String message) {
        Logger.logDebug(message);
    }

    /**
     * True when the box touches or crosses either bound. Touching counts as out because the
     * comparisons are inclusive.
     */
    private boolean isOutOfBounds(RectF mapped, int leftBound, int rightBound) {
        return mapped.left <= leftBound || mapped.right >= rightBound;
    }

    /**
     * A face counts as inside when the zone contains the whole box or just its center, so a large
     * face centered in a smaller zone still counts as arrived.
     */
    private boolean isFaceInside(RectF directionsZone, RectF mapped) {
        if (!isBleCapable()) return false;
        return directionsZone.contains(mapped) || directionsZone.contains(mapped.centerX(), mapped.centerY());
    }

    private boolean sendCommand(byte action, int arg1, int arg2, int arg3) {
        // At most one command per 60 ms. Commands arriving sooner are dropped, not queued, and
        // return false, so the next frame resends.
        if (System.currentTimeMillis() - lastSendTime < 60) {
            // Dropped commands return false, and onTrackingUpdate then leaves its last-command
            // fields unchanged.
            return false;
        }
        lastSendTime = System.currentTimeMillis();
        if (bleDevice != null) {
            // Assumes the dock manager always returns a connection object once a dock is set.
            bleDevice.getDockConnection().sendFourByteCommand(action, arg1, arg2, arg3);
        }
        return true;
    }

    /**
     * Mode 2 with exactly two faces: frames their span and measures their center distance. When
     * centered, it stops and decides near or far. When off-center, it counts toward the far notice
     * and sends a move. Both branches return early while a countdown runs, so moving faces do not
     * cancel a shot in progress.
     */
    private void drawTwoFaces(Canvas canvas) {
        int cameraId = cameraView.getCameraId();
        Camera.Face first = faceList.get(0);
        Camera.Face second = faceList.get(1);
        mappedRect = FocusRects.spanFaces(first, second, cameraId, faceMatrix);
        RectF firstRect = FocusRects.faceRect(first, cameraId, faceMatrix);
        RectF secondRect = FocusRects.faceRect(second, cameraId, faceMatrix);
        float dx = Math.abs(firstRect.centerX() - secondRect.centerX());
        float dy = Math.abs(firstRect.centerY() - secondRect.centerY());
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        int threshold = DeviceInfo.MANUFACTURER.equalsIgnoreCase("Lenovo") ? 10 : 15;
        int[] offsets = FocusRects.offsetSteps(biaxial, FaceView.this.getWidth(), FaceView.this.getHeight(), scaleRatio, geometry, mappedRect, targetRect);
        int arg1 = offsets[0];
        int arg2 = offsets[1];
        if (arg1 == 0 && arg2 == 0) {
            throttledStop();
            if (distance < (firstRect.width() + secondRect.width()) * 1.2f) {
                if (!countingDown) {
                    showToast("已靠近，拍照");
                    // captureEnabled is cleared by startCountdown and set again on any far or
                    // off-center frame, so a near pair starts one countdown per approach.
                    if (captureEnabled) {
                        if (captureImage != null) {
                            captureImage.setVisibility(VISIBLE);
                            captureShown = true;
                        } else {
                            captureShown = false;
                        }
                        startCountdown();
                    }
                    resetLastAction();
                    farCount = 0;
                    notifyNear();
                }
            } else {
                if (countingDown) {
                    return;
                }
                showToast("距離太遠，不拍照");
                captureShown = false;
                captureEnabled = true;
                if (captureImage != null) {
                    captureImage.setVisibility(GONE);
                    captureShown = false;
                }
                stopCountdown();
                farCount++;
                if (!DeviceInfo.MANUFACTURER.equalsIgnoreCase("Lenovo")) {
                    threshold = 15;
                }
                if (farCount > threshold) {
                    farCount = 0;
                    notifyFar();
                }
            }
            changed = true;
            lastChanged = true;
        } else {
            if (countingDown) {
                return;
            }
            showToast("移動");
            captureShown = false;
            if (captureImage != null) {
                captureImage.setVisibility(GONE);
                captureShown = false;
            }
            farCount++;
            if (!DeviceInfo.MANUFACTURER.equalsIgnoreCase("Lenovo")) {
                threshold = 15;
            }
            if (farCount > threshold) {
                farCount = 0;
                notifyFar();
            }
            captureEnabled = true;
            // captureEnabled is set again before moving, so the next centered near frame can start
            // a countdown.
            handleTrackingResult(mappedRect, 2, arg1, arg2, 1, distance, firstRect, secondRect);
        }
    }

    /**
     * Mode 3: tracks the box bounding every detected face. Centered goes to retryCapture,
     * otherwise a mode-3 move.
     */
    private void drawAllFaces(Canvas canvas) {
        int cameraId = cameraView.getCameraId();
        mappedRect = FocusRects.boundingFaces(faceList, cameraId, faceMatrix);
        int[] offsets = FocusRects.offsetSteps(biaxial, FaceView.this.getWidth(), FaceView.this.getHeight(), scaleRatio, geometry, mappedRect, targetRect);
        int arg1 = offsets[0];
        int arg2 = offsets[1];
        if (arg1 == 0 && arg2 == 0) {
            retryCapture();
        } else {
            handleTrackingResult(mappedRect, 3, arg1, arg2, 1, 0f, null, null);
        }
    }

    /**
     * Mode 4: same aiming as mode 1 but only stops the dock once centered, with no countdown.
     */
    private void drawPreviewCenter(Canvas canvas) {
        Camera.Face face = pickClosestFace();
        mappedRect = FocusRects.faceRect(face, cameraView.getCameraId(), faceMatrix);
        if (!isOutOfBounds(mappedRect, leftBound, rightBound)) {
            drawFaceRect(canvas, mappedRect, redPaint);
        }
        int[] offsets = FocusRects.offsetSteps(biaxial, FaceView.this.getWidth(), FaceView.this.getHeight(), scaleRatio, geometry, mappedRect, targetRect);
        int arg1 = offsets[0];
        int arg2 = offsets[1];
        if (arg1 == 0 && arg2 == 0) {
            throttledStop();
            markChanged();
        } else {
            handleTrackingResult(mappedRect, 4, arg1, arg2, 1, 0f, null, null);
        }
    }

    /**
     * Mode 11: the dock only starts moving once the face center leaves acceptableRect, then
     * follows it until centered. Leaving through a side whose axis is limited for the current
     * rotation and limit state does not start tracking. An acceptable zone whose center has a zero
     * coordinate keeps tracking always on.
     */
    private void drawTargetZone(Canvas canvas) {
        Camera.Face face = pickClosestFace();
        mappedRect = FocusRects.faceRect(face, cameraView.getCameraId(), faceMatrix);
        // Unlike the other modes, only the full long side bounds the drawing here, not the side
        // bands.
        if (!isOutOfBounds(mappedRect, 0, longSide)) {
            drawFaceRect(canvas, mappedRect, redPaint);
        }
        if (acceptableRect.centerX() != 0 && acceptableRect.centerY() != 0) {
            if (!trackingReset) {
                int limitState = bleDevice != null ? bleDevice.dockLimitState : 0;
                if (acceptableRect.left > mappedRect.centerX()) {
                    // Face center left of the zone. At rotation 270 with limit 1, or 90 with limit
                    // 2, tracking is not restarted. The next three branches apply the same rule to
                    // the right, top and bottom sides with their own combinations.
                    trackingReset = !(geometry.getRotation() == 270 && limitState == 1)
                            && !(geometry.getRotation() == 90 && limitState == 2);
                } else if (acceptableRect.right < mappedRect.centerX()) {
                    trackingReset = !(geometry.getRotation() == 90 && limitState == 1)
                            && !(geometry.getRotation() == 270 && limitState == 2);
                } else if (acceptableRect.top > mappedRect.centerY()) {
                    trackingReset = !(geometry.getRotation() == 0 && limitState == 1)
                            && !(geometry.getRotation() == 180 && limitState == 2);
                } else if (acceptableRect.bottom < mappedRect.centerY()) {
                    trackingReset = !(geometry.getRotation() == 180 && limitState == 1)
                            && !(geometry.getRotation() == 0 && limitState == 2);
                }
            }
        } else {
            trackingReset = true;
        }
        if (trackingReset) {
            int[] offsets = FocusRects.offsetSteps(biaxial, FaceView.this.getWidth(), FaceView.this.getHeight(), scaleRatio, geometry, mappedRect, targetRect);
            int arg1 = offsets[0];
            int arg2 = offsets[1];
            if (arg1 == 0 && arg2 == 0) {
                throttledStop();
                markChanged();
                // Centered again, so the face must leave acceptableRect before the dock moves next
                // time.
                trackingReset = false;
            } else {
                handleTrackingResult(mappedRect, 11, arg1, arg2, 1, 0f, null, null);
            }
        } else {
            throttledStop();
            markChanged();
        }
    }

    private void drawModeTwelve(Canvas canvas) {
    }

    private void drawModeThirteen(Canvas canvas) {
    }

    private void notifyFar() {
        if (closerTipListener != null) {
            closerTipListener.onTooFar();
        }
    }

    private void notifyNear() {
        if (closerTipListener != null) {
            closerTipListener.onNear();
        }
    }

    private Runnable noFaceHintRunnable = new Runnable() {
        @Override
        public void run() {
            // Shown only if no face has returned within 5 s of the first empty frame, and never in
            // modes 11 to 13.
            if (trackingMode != 11 && trackingMode != 12 && trackingMode != 13) {
                showToast("秀出人臉環境不良的提示");
                showFaceToast();
            }
        }
    };
    private Runnable closeHintRunnable = new Runnable() {
        @Override
        public void run() {
            showToast("關閉人臉環境不良的提示");
            noFaceTimerSet = false;
            hideFaceToast();
            // Also removes a still-pending noFaceHintRunnable, because both are posted on
            // uiHandler.
            uiHandler.removeCallbacksAndMessages(null);
        }
    };

    private void showFaceToast() {
        if (faceToastListener != null) {
            faceToastListener.onToastShow();
        }
    }

    private void hideFaceToast() {
        if (faceToastListener != null) {
            faceToastListener.onToastHide();
        }
    }

    private Runnable hideFaceRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs at most every 500 ms while frames are drawn. Clearing the last command lets the
            // next onTrackingUpdate resend an unchanged move, so a dropped command is retried.
            resetLastAction();
            hideScheduled = false;
        }
    };

    private void updateMirrorScale() {
        Log.e("dana", "current_rotation:" + rotation);
        Log.e("dana", "isMirror:" + mirrored);
        // At 90 or 270 degrees the mirror flip applies to Y, otherwise to X, so the flip stays on
        // the same screen axis as the view is rotated.
        if (rotation == 90 || rotation == 270) {
            setScaleX(1);
            setScaleY(mirrored ? -1 : 1);
        } else {
            setScaleX(mirrored ? -1 : 1);
            setScaleY(1);
        }
    }

    /**
     * Debug grid of nested rectangles around targetRect's center, each one step (side ×
     * scaleRatio) larger per side than the previous. It stops when all four edges lie off screen.
     * Example: a 1920×1080 screen with ratio 0.1 gives steps of 192 and 108, and the first stored
     * rect is 576×324. The size checks keep the loop from running forever when the ratio is zero.
     */
    private void buildGrid() {
        gridRects.clear();
        if (scaleRatio <= 0 || geometry.getLongSide() <= 0 || geometry.getShortSide() <= 0) {
            return;
        }
        float stepLong = geometry.getLongSide() * scaleRatio;
        float stepShort = geometry.getShortSide() * scaleRatio;
        float left = targetRect.centerX() - (stepLong / 2);
        float top = targetRect.centerY() - (stepShort / 2);
        float right = targetRect.centerX() + (stepLong / 2);
        float bottom = targetRect.centerY() + (stepShort / 2);
        while (true) {
            left -= stepLong;
            top -= stepShort;
            right += stepLong;
            bottom += stepShort;
            if (left < 0 && top < 0 && right > geometry.getLongSide() && bottom > geometry.getShortSide()) {
                return;
            }
            RectF ratioRect = new RectF();
            ratioRect.set(left, top, right, bottom);
            gridRects.add(ratioRect);
        }
    }

    private boolean isBleCapable() {
        if (!capabilityChecked && bleDevice != null) {
            capabilityChecked = DeviceCapabilities.isGimbalDockInfo(bleDevice.getDockConnection());
        }
        return capabilityChecked;
    }

    /**
     * Always stops the dock first. Outside mode 3 a countdown needs shouldCount. In mode 3 it
     * needs either the multi-limit preference off or at least the configured number of faces.
     */
    private void tryStartCountdown() {
        throttledStop();
        if (trackingMode != 3) {
            if (!countingDown && shouldCount) {
                startCountdown();
            }
        } else if (!countingDown) {
            boolean skipMulti = !PreferenceStore.isFaceTrackingMultiLimitTake(getContext()) || hasEnoughFaces();
            if (skipMulti) {
                startCountdown();
            }
        }
    }

    /**
     * The runnable is removed before posting so a second call restarts the delay instead of
     * queueing two countdowns. Mode 3 waits 500 ms, the others 1000 ms.
     */
    private void startCountdown() {
        countingDown = true;
        captureEnabled = false;
        captureText.setVisibility(VISIBLE);
        delayHandler.removeCallbacks(countdownRunnable);
        if (trackingMode == 3) {
            delayHandler.postDelayed(countdownRunnable, 500);
        } else {
            delayHandler.postDelayed(countdownRunnable, 1000);
        }
    }

    private Runnable countdownRunnable = new Runnable() {
        private int countdownSec;

        @Override
        public void run() {
            // Seconds preference, default 2. Each of 2, 3 and 5 gets a little extra time (2050,
            // 3100, 5250 ms) so the first tick rounds to the setting itself. Any other setting
            // leaves the budget at 0.
            countdownSec = prefs.getInt("Count_Down_Sec_Face", 2);
            int budget = 0;
            if (countdownSec == 2) {
                budget = 2050;
            } else if (countdownSec == 3) {
                budget = 3100;
            } else if (countdownSec == 5) {
                budget = 5250;
            }
            countDownTimer = new CountDownTimer(budget, 100) {
                @Override
                public void onFinish() {
                    // The photo is taken 250 ms after the timer ends and only if the countdown was
                    // not stopped meanwhile, so a stopCountdown in that gap cancels the shot.
                    if (countingDown) {
                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (countingDown) {
                                    cameraView.takePhoto();
                                    if (trackingListener != null) {
                                        if (trackingMode == 1) {
                                            trackingListener.onTakePicAutoSingle();
                                        } else if (trackingMode == 2) {
                                            trackingListener.onTakePicAutoDouble();
                                        } else if (trackingMode == 3) {
                                            trackingListener.onTakePicAutoMulti();
                                        }
                                    }
                                    shouldCount = false;
                                    stopCountdown();
                                    // cycleCount is at least 1 after the increment, so every
                                    // mode-3 photo starts a 3 s suppression window.
                                    if (trackingMode == 3) {
                                        cycleCount++;
                                        if (cycleCount >= 1) {
                                            delayHandler.removeCallbacks(suppressRunnable);
                                            suppressCapture = true;
                                            delayHandler.postDelayed(suppressRunnable, 3000);
                                        }
                                    }
                                }
                            }
                        }, 250);
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // The digit changes only when the rounded remaining seconds change and shows
                    // one more than that value. Example with 2050 ms: the first tick rounds to 2
                    // and matches, at about 1.4 s it shows 2, at about 0.4 s it shows 1.
                    if (countingDown) {
                        float seconds = millisUntilFinished / 1000F;
                        if (Math.round(seconds) != countdownSec) {
                            countdownSec = Math.round(seconds);
                            showCountdown(captureText, countdownSec + 1);
                            captureText.setText((countdownSec + 1) + "");
                        }
                    } else {
                        // A stopped countdown cancels its own timer on the next tick in case
                        // stopCountdown had no reference to it.
                        cancel();
                    }
                }
            }.start();
        }
    };

    private Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted 300 or 800 ms after a no-face frame. If no face returned, the dock stops and
            // any countdown ends.
            throttledStop();
            stopCountdown();
            frameScheduled = false;
        }
    };
    private Runnable suppressRunnable = new Runnable() {
        @Override
        public void run() {
            suppressCapture = false;
        }
    };

    private void setFace(Camera.Face[] face) {
        faces = face;
    }

    private void setHaveFace(boolean haveFace) {
        this.haveFace = haveFace;
    }

    private void setIsAutoTrackingStart(boolean start) {
        autoTrackStarted = start;
    }

    /**
     * Called on every detection callback, so while tracking the speed ratio and acceptable zone
     * are recomputed each frame from preferences. Leaving tracking clears the mode-11 hysteresis.
     */
    private void setIsTracking(boolean tracking) {
        this.tracking = tracking;
        if (this.tracking) {
            updateScaleRatio();
            updateAcceptZone();
        } else {
            trackingReset = false;
        }
    }

    /**
     * No-op unless a countdown is running. Otherwise it hides the countdown views and removes both
     * the pending start runnable and the timer.
     */
    private void stopCountdown() {
        if (countingDown) {
            captureText.setText("");
            captureText.setVisibility(GONE);
            if (captureImage != null) {
                captureImage.setVisibility(GONE);
                captureShown = false;
            }
            countingDown = false;
            delayHandler.removeCallbacks(countdownRunnable);
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }
    }

    /**
     * Marks the state changed and clears the last command so the next move is sent even if it
     * equals the previous one.
     */
    private void markChanged() {
        changed = true;
        lastChanged = true;
        resetLastAction();
    }

    /**
     * Works in the camera's face coordinates. It picks the face nearest the remembered center, or
     * the first (largest) face when nothing is remembered. The memory updates after 2 s or when
     * the pick lies within 200 units. Example: remembered (100, 0), pick at (250, 0) gives 22500 <
     * 40000 and updates, while a pick at (400, 0) gives 90000 and keeps the old center until 2 s
     * pass.
     */
    private Camera.Face pickClosestFace() {
        Camera.Face selected = null;
        double closest = Double.MAX_VALUE;
        if (lastFaceTime > 0) {
            for (Camera.Face candidate : faceList) {
                double distance = Math.pow(lastFaceX - candidate.rect.centerX(), 2) + Math.pow(lastFaceY - candidate.rect.centerY(), 2);
                if (distance < closest) {
                    closest = distance;
                    selected = candidate;
                }
            }
        }
        if (selected == null) {
            selected = faceList.get(0);
            closest = 0;
        }
        if (System.currentTimeMillis() - lastFaceTime > 2000 || closest < 200 * 200) {
            lastFaceX = selected.rect.centerX();
            lastFaceY = selected.rect.centerY();
            lastFaceTime = System.currentTimeMillis();
        }
        return selected;
    }

    private boolean hasEnoughFaces() {
        // False when no frame has been drawn yet, because faceList is only filled in onDraw.
        return (faceList != null) && (faceList.size() >= PreferenceStore.getFaceTrackingMultiLimit(getContext()));
    }

    private void retryCapture() {
        // Leaves a running countdown alone when enough faces are present. Otherwise it tries to
        // start one and marks the state changed.
        if (!hasEnoughFaces() || !countingDown) {
            tryStartCountdown();
            markChanged();
        }
    }

    private void maybeStartAutoTrack() {
        // Auto-search timing starts here only on four specific manufacturers and only with the
        // auto-search preference on.
        if (!DeviceInfo.MANUFACTURER.equalsIgnoreCase("HTC")
                && !DeviceInfo.MANUFACTURER.equalsIgnoreCase("Lenovo")
                && !DeviceInfo.MANUFACTURER.equalsIgnoreCase("GIGABYTE")
                && !DeviceInfo.MANUFACTURER.equalsIgnoreCase("Asus")) {
            return;
        }
        if (!autoSearchFace) {
            return;
        }
        if (!autoTrackRunning) {
            autoTrackRunning = true;
            autoTrackHandler.startTrackTimer();
        }
    }

    public void updateLayout() {
        // With dock capability the default target rect is used, otherwise one with preview margins
        // that depends on biaxial.
        targetRect = isBleCapable()
                ? FocusRects.defaultRect(getContext(), geometry)
                : FocusRects.previewRectMargin(getContext(), biaxial, geometry);
        if (debugDraw) {
            updateScaleRatio();
            updateAcceptZone();
            buildGrid();
            requestLayout();
        }
    }

    public void onTrackingUpdate(byte action, int arg1, int arg2, int arg3) {
        // Identical repeated commands are suppressed unless changed and lastChanged differ. State
        // is recorded only after sendCommand accepts the command, so a throttled command is
        // retried on a later frame.
        if (lastArg1 != arg1 || lastArg2 != arg2 || lastAction != action || lastChanged != changed) {
            if (!sendCommand(action, arg1, arg2, arg3)) {
                return;
            }
            stopCountdown();
            changed = false;
            lastArg1 = arg1;
            lastArg2 = arg2;
            lastAction = action;
            lastChanged = changed;
            // Records that the dock moved, allowing modes 1 and 2 to count down at the next
            // arrival.
            shouldCount = true;
        }
    }

    public void setPreviewRotation(int currentRotation) {
        geometry.setRotation(currentRotation);
        updateLayout();
    }

    public void setTrackingEnabled(boolean enabled) {
        setIsTracking(enabled);
        setHaveFace(false);
        invalidate();
    }

    /**
     * Camera face-detection entry point. An empty array starts the auto-search and dock timers and
     * a 5 s no-face hint. A non-empty one pings the auto-search controller, stores the faces,
     * starts dock look-up and closes any hint. The face handling itself waits for the onDraw that
     * invalidate schedules.
     */
    public void onFacesDetected(Camera.Face[] faces, Camera camera, boolean tracking) {
        setIsTracking(tracking);
        if (tracking) {
            if (faces.length == 0) {
                setHaveFace(false);
                if (autoSearchFace && !autoTrackRunning) {
                    autoTrackRunning = true;
                    autoTrackHandler.startTrackTimer();
                }
                if (!dockActive) {
                    dockActive = true;
                    dockHandler.startDockTimer();
                }
                if (!noFaceTimerSet) {
                    noFaceTimerSet = true;
                    uiHandler.postDelayed(noFaceHintRunnable, 5000);
                }
            } else {
                if (autoSearchFace && autoTrackRunning) {
                    autoTrackHandler.sendMessage(autoTrackHandler.obtainMessage(0));
                }
                setHaveFace(true);
                setFace(faces);
                startDockLookUp();
                if (noFaceTimerSet) {
                    uiHandler.post(closeHintRunnable);
                }
            }
        } else {
            setHaveFace(false);
        }
        invalidate();
    }

    public void updateScaleRatio() {
        if (!PreferenceStore.isTrackingSpeedCustom(getContext())) {
            return;
        }
        if (DeviceSettings.isChoiceFiebot(getContext())) {
            return;
        }
        int speed = PreferenceStore.getTrackingSpeed(getContext());
        // Only 0, 1 and 2 change the ratio. Other values keep the previous one, which is 0 until
        // set and leaves the debug grid empty.
        if (speed == 0) {
            scaleRatio = scaleSmall;
        } else if (speed == 1) {
            scaleRatio = scaleMedium;
        } else if (speed == 2) {
            scaleRatio = scaleLarge;
        } else {
            return;
        }
    }

    public void updateAcceptZone() {
        // With the gimbal choice the zone equals targetRect, so mode 11 restarts tracking as soon
        // as the face center leaves the target.
        if (DeviceSettings.isChoiceGimbal(getContext())) {
            acceptableRect.set(targetRect);
        } else {
            // The zone grows around targetRect by (level - 1) chunks per side and is clamped to
            // the central half of the screen. Example: a 1920 long side gives a 960 central span,
            // margin 480 and right edge 1440. With a 200 px target, the chunk is (760 / 4) / 2 =
            // 95, so level 3 widens each side by 190.
            int level = PreferenceStore.getVideoTrackingSensitivity(getContext());
            int contentLong = geometry.getLongSide();
            int contentShort = geometry.getShortSide();
            int edgeLong = (int) (contentLong * centerScale);
            int edgeShort = (int) (contentShort * centerScale);
            int marginLong = (contentLong - edgeLong) / 2;
            int marginShort = (contentShort - edgeShort) / 2;
            int rightEdge = contentLong - marginLong;
            int bottomEdge = contentShort - marginShort;
            int chunkLong = (int) (((edgeLong - targetRect.width()) / 4f) / 2);
            int chunkShort = (int) (((edgeShort - targetRect.height()) / 4f) / 2);
            if (level < 0) {
                level = 1;
            } else if (level > 5) {
                level = 5;
            }
            level -= 1;
            int left = (int) (targetRect.left - level * chunkLong);
            int top = (int) (targetRect.top - level * chunkShort);
            int right = (int) (targetRect.right + level * chunkLong);
            int bottom = (int) (targetRect.bottom + level * chunkShort);
            if (left < marginLong) {
                left = marginLong;
            }
            if (right > rightEdge) {
                right = rightEdge;
            }
            if (top < marginShort) {
                top = marginShort;
            }
            if (bottom > bottomEdge) {
                bottom = bottomEdge;
            }
            acceptableRect.set(left, top, right, bottom);
        }
    }

    public void clearFaceState() {
        setHaveFace(false);
        invalidate();
    }

    public void resetLastAction() {
        lastArg1 = 0;
        lastArg2 = 0;
        lastAction = 0;
    }

    public void throttledStop() {
        // Repeated stops within 60 ms are dropped only when the last action was already a stop. A
        // stop right after a move is always sent.
        if (System.currentTimeMillis() - lastSendTime < 60 && lastAction == 0) {
            return;
        }
        // Updating the send time means a move sent within 60 ms after a stop is throttled.
        lastSendTime = System.currentTimeMillis();
        lastAction = 0;
        if (bleDevice != null) {
            bleDevice.refreshDock();
        }
    }

    public void startDockLookUp() {
        if (dockHandler != null) {
            dockHandler.sendMessage(dockHandler.obtainMessage(0));
        }
        setDockLookUp(true);
    }

    public boolean getBiaxial() {
        return biaxial;
    }

    public void requestAutoTrackRefresh() {
        if (autoTrackHandler != null) {
            autoTrackHandler.sendMessage(autoTrackHandler.obtainMessage(0));
        }
    }

    public void resetTracking() {
        // Stops the dock and any countdown and forgets the remembered face, so the next pick
        // starts from the largest face.
        throttledStop();
        stopCountdown();
        lastFaceTime = 0;
        if (captureImage != null) {
            captureImage.setVisibility(GONE);
        }
        if (cameraView != null && DeviceInfo.MANUFACTURER.equalsIgnoreCase("Lenovo")) {
            cameraView.unlockAeAwb();
        }
        if (autoSearchFace) {
            if (autoTrackRunning) {
                autoTrackHandler.sendMessage(autoTrackHandler.obtainMessage(0));
            }
        }
        if (noFaceTimerSet) {
            uiHandler.post(closeHintRunnable);
        }
        // Clears the multi-face photo count.
        cycleCount = 0;
    }

    public void reloadAutoSearchSetting() {
        autoSearchFace = prefs.getBoolean("Auto_Search_Face", false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Debug overlay is drawn before the tracking check, so it shows even when tracking is off.
        if (debugDraw) {
            canvas.drawRect(targetRect, greenPaint);
            for (RectF ratioRect : gridRects) {
                canvas.drawRect(ratioRect, bluePaint);
            }

            if (tracking) {
                if (trackingMode == 11) {
                    canvas.drawRect(acceptableRect, yellowPaint);
                }
            }
        }
        if (!tracking) {
            return;
        }

        // A new matrix every frame, so mode handlers always map with the current view size.
        faceMatrix = new Matrix();
        if (haveFace) {
            faceCounter = 0;
            setupMatrix(faceMatrix, 0, getWidth(), getHeight());
            faceList = new ArrayList<>();
            // Per-face boxes are drawn here only for mode 2 (hidden while the capture image shows)
            // and for modes without their own handler drawing. Modes 1, 4 and 11 to 13 draw inside
            // their handlers instead.
            for (int i = 0; i < faces.length; i++) {
                Camera.Face face = faces[i];
                faceList.add(face);
                faceRect = FocusRects.faceRect(face, cameraView.getCameraId(), faceMatrix);
                if (trackingMode == 2) {
                    if (!captureShown) {
                        if (!(faceRect.left <= leftBound) && !(faceRect.right >= rightBound)) {
                            drawFaceRect(canvas, faceRect, redPaint);
                        }
                    }
                } else if (trackingMode == 11 || trackingMode == 12 || trackingMode == 13) {
                } else if (trackingMode == 1 || trackingMode == 4) {
                } else {
                    if (!(faceRect.left <= leftBound) && !(faceRect.right >= rightBound)) {
                        // Leaves the whole frame early while suppressCapture is set, so mode 3
                        // neither tracks nor schedules timers during the 3 s after a photo.
                        if (suppressCapture) return;
                        drawFaceRect(canvas, faceRect, redPaint);
                    }
                }
            }
            // Largest face first
            Collections.sort(faceList, new Comparator<Camera.Face>() {
                @Override
                public int compare(Camera.Face face1, Camera.Face face2) {
                    // Width difference orders larger faces first. Face widths stay within the
                    // 2000-unit detection range, so the int subtraction cannot overflow.
                    return (face2.rect.width() - face1.rect.width());
                }
            });
            switch (trackingMode) {
                case 1:
                    drawFocusFace(canvas);
                    break;
                case 2:
                    // Mode 2 needs exactly two faces. Other counts end tracking and the countdown
                    // unless one is running, in which case the frame ends without scheduling
                    // timers.
                    if (faces.length == 2) {
                        drawTwoFaces(canvas);
                    } else if (!countingDown) {
                        changed = true;
                        lastChanged = true;
                        throttledStop();
                        stopCountdown();
                        captureEnabled = true;
                    } else {
                        return;
                    }
                    break;
                case 3:
                    drawAllFaces(canvas);
                    break;
                case 4:
                    drawPreviewCenter(canvas);
                    break;
                case 11:
                    drawTargetZone(canvas);
                    break;
                case 12:
                    drawModeTwelve(canvas);
                    break;
                case 13:
                    drawModeThirteen(canvas);
                    break;
            }
            // Schedules the periodic last-command reset on frames that reach this point.
            if (!hideScheduled) {
                callbackHandler.removeCallbacks(hideFaceRunnable);
                callbackHandler.postDelayed(hideFaceRunnable, 500);
                hideScheduled = true;
            }
            // A face returned, so a pending clear from an earlier no-face frame is cancelled.
            // Without dock capability this only happens in modes 1, 4 and 11 to 13, the only modes
            // that schedule a clear there.
            if (isBleCapable()) {
                if (!frameScheduled) return;
            } else {
                if (trackingMode == 1 || trackingMode == 4) {
                    if (!frameScheduled) return;
                } else if (trackingMode == 11 || trackingMode == 12 || trackingMode == 13) {
                    if (!frameScheduled) return;
                } else {
                    return;
                }
            }
            callbackHandler.removeCallbacks(clearRunnable);
            frameScheduled = false;
        } else if (autoTrackStarted) {
        } else {
            // No face and auto-search not paused: end the countdown and mark the state changed,
            // then queue a delayed clear. The wait is 300 ms with dock capability and 800 ms
            // otherwise, so brief dropouts do not stop the dock.
            stopCountdown();
            canvas.drawColor(Color.TRANSPARENT);
            changed = true;
            lastChanged = true;
            if (!hideScheduled) {
                callbackHandler.removeCallbacks(hideFaceRunnable);
                callbackHandler.postDelayed(hideFaceRunnable, 500);
                hideScheduled = true;
            }
            if (isBleCapable()) {
                if (frameScheduled) return;
                callbackHandler.removeCallbacks(clearRunnable);
                callbackHandler.postDelayed(clearRunnable, 300);
            } else {
                if (trackingMode == 1 || trackingMode == 4) {
                    // In modes 1 and 4 without dock capability, a clear is only queued while dock
                    // look-up is active.
                    if (!dockLookUp) return;
                    if (frameScheduled) return;
                    callbackHandler.removeCallbacks(clearRunnable);
                    callbackHandler.postDelayed(clearRunnable, 800);
                } else if (trackingMode == 11 || trackingMode == 11 || trackingMode == 12 || trackingMode == 13) {
                    if (frameScheduled) return;
                    callbackHandler.removeCallbacks(clearRunnable);
                    callbackHandler.postDelayed(clearRunnable, 800);
                } else {
                    // Other modes without dock capability stop immediately during dock look-up
                    // instead of after a delay.
                    if (dockLookUp) {
                        throttledStop();
                        stopCountdown();
                        if (captureImage != null) {
                            captureImage.setVisibility(GONE);
                        }
                    }
                    return;
                }
            }
            // Marks the clear as queued so later empty frames do not repost it and the next face
            // frame can cancel it.
            frameScheduled = true;
        }
    }

    /**
     * Receives the two-face proximity outcome: onNear when a near pair is detected, onTooFar after
     * enough consecutive far or off-center frames.
     */
    public interface CloserTipListener {
        void onTooFar();

        void onNear();
    }

    /**
     * Shows or hides the hint raised when no face appears for 5 s.
     */
    public interface FaceTrackingToastListener {
        void onToastShow();

        void onToastHide();
    }

    public void setAcoustoOptical(FocusController listener) {
        acoustoOpticalListener = listener;
    }

    /**
     * Also handed to both timer controllers. Commands, stops and capability checks all go through
     * this manager, and without it nothing is sent to a dock.
     */
    public void setBLEDevice(DockRemoteManager device) {
        bleDevice = device;
        if (autoTrackHandler != null) {
            autoTrackHandler.setDock(bleDevice);
        }
        if (dockHandler != null) {
            dockHandler.setDock(bleDevice);
        }
    }

    /**
     * Dock capability forces two-axis mode whatever is requested. targetRect is then recomputed
     * for the new axis setting.
     */
    public void setBiaxial(boolean biaxial) {
        this.biaxial = biaxial;
        if (isBleCapable()) {
            this.biaxial = true;
        }
        setPreviewRotation(rotation);
        showToast(this.biaxial ? "目前是雙軸" : "目前是單軸");
    }

    public void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
        if (autoTrackHandler != null) {
            autoTrackHandler.setCameraView(this.cameraView);
        }
        if (dockHandler != null) {
            dockHandler.setCameraView(this.cameraView);
        }
    }

    public void setCaptureImg(ImageView captureImage) {
        this.captureImage = captureImage;
    }

    private float captureScale;

    /**
     * progress indexes the camera's zoom ratio list, which holds ratios times 100. Example: 250
     * gives a scale of 2.5. Indices outside the list, or a missing or empty list, leave the target
     * unchanged. Only two-axis mode resizes targetRect about its center.
     */
    public void setCaptureTargetScale(int progress) {
        if (cameraView == null) {
            return;
        }
        List<Integer> scales = cameraView.getZoomRatios();
        if (scales == null) {
            return;
        }
        if (scales.size() <= 0) {
            return;
        }

        if (progress >= scales.size()) {
            return;
        }
        captureScale = scales.get(progress) / 100F;
        showToast("scale:" + captureScale);
        if (biaxial) {
            float halfWidth = (targetWidth / 2) * captureScale;
            float halfHeight = (targetHeight / 2) * captureScale;
            float left = targetRect.centerX() - halfWidth;
            float top = targetRect.centerY() - halfHeight;
            float right = targetRect.centerX() + halfWidth;
            float bottom = targetRect.centerY() + halfHeight;
            targetRect.set(left, top, right, bottom);
        }
    }

    public void setCaptureTxt(TextView captureText) {
        this.captureText = captureText;
    }

    public void setCloserTip(CloserTipListener listener) {
        closerTipListener = listener;
    }

    /**
     * Rotates the countdown text and capture image with the device, but only when both are set. It
     * then recomputes the target for the new rotation and reapplies the mirror flip.
     */
    public void setCurrentRotation(int currentRotation) {
        rotation = currentRotation;
        if (captureText != null && captureImage != null) {
            captureText.setRotation(rotation);
            captureImage.setRotation(rotation);
        }
        setPreviewRotation(rotation);
        updateMirrorScale();
    }

    public void setDockLookUp(boolean dockLookUp) {
        this.dockLookUp = dockLookUp;
    }

    private View faceFrameView;

    public void setFaceFrameView(View faceFrameView) {
        this.faceFrameView = faceFrameView;
    }

    public void setFaceTrackingToast(FaceTrackingToastListener listener) {
        faceToastListener = listener;
    }

    public void setMirror(boolean mirror) {
        mirrored = mirror;
        setPreviewRotation(rotation);
        updateMirrorScale();
    }

    /**
     * Also may start the auto-search timer, so the mode should be set after the dock and
     * preferences are in place.
     */
    public void setMode(int mode) {
        trackingMode = mode;
        showToast("===== set face tracking mode - FaceView ======");
        maybeStartAutoTrack();
    }

    public void setOnFaceTrackingListener(FaceTrackingListener listener) {
        this.trackingListener = listener;
    }
}
