/*
 * Tracks which camera modes are active (face modes 501–504, mode 600 and mode 700) on a stack, and
 * turns mode events, face taps and key codes into view, callback and dock-connection calls.
 * onModeEvent is the entry point: checkState decides whether the mode is pushed, replaces entries
 * or clears the stack, and onModeEvent then schedules the face view change or forwards the key.
 * onModeClosed undoes a mode and may re-enter the one beneath it through onModeEvent, so the two
 * call each other. Separately, startDelayedAction runs a photo countdown that closes mode 700 when
 * it fires.
 */
package com.torrodor.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.CountDownTimer;
import android.os.Handler;

import com.torrodor.device2.DeviceInfo;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.lib.Logger;

import java.util.Stack;

//主要收發IR狀態事件和IR指令
public class GestureStateMachine {
    private CameraView cameraView;
    /**
     * Face flags turn true only when the delayed runnable in scheduleMode runs. They are cleared
     * by onModeClosed, the tap handlers and clearFaceState.
     */
    private boolean face1Active = false;
    private boolean face2Active = false;
    private boolean face3Active = false;
    private boolean face4Active = false;
    /**
     * Active modes in entry order, bottom first. checkState pushes only while there are at most
     * two entries, so the stack never holds more than three, and mode 700 never enters an empty
     * stack.
     */
    private Stack<Integer> modeStack = new Stack<>();
    private Handler handler = new Handler();
    private CountDownTimer countDownTimer;
    /**
     * Whole seconds the countdown last reported, starting at delaySec.
     */
    private int countdownValue;
    private Handler delayHandler;
    private ModeCallback callback;
    private DockRemoteManager controller;
    /**
     * Seconds of self-timer delay; 0 makes startDelayedAction shoot at once.
     */
    private int delaySec = 0;
    /**
     * True from startCountdown until resetCountdown. While it is true, a second startDelayedAction
     * shoots immediately.
     */
    private boolean countingDown;
    private StickFaceView stickFaceView;
    private StickFaceSurfaceView stickFaceSurfaceView;

    public GestureStateMachine(Context context, DockRemoteManager controller, CameraView cameraView, StickFaceView stickFaceView, StickFaceSurfaceView stickFaceSurfaceView) {
        callback = null;
        this.controller = null;
        countingDown = false;
        this.stickFaceSurfaceView = null;
        delayHandler = new Handler();

        this.controller = controller;
        this.cameraView = cameraView;
        this.stickFaceView = stickFaceView;
        this.stickFaceSurfaceView = stickFaceSurfaceView;
    }

    /**
     * Tells the callback of the change at once, but sets the face flag and the views' mode only
     * 700 ms later. Until then onFaceNTap still sees that face as inactive. The AE/AWB lock
     * applies only when the manufacturer string equals Lenovo, ignoring case.
     */
    private void scheduleMode(int mode, int code, boolean enter) {
        if (DeviceInfo.MANUFACTURER.equalsIgnoreCase("Lenovo"))
            cameraView.lockAeAwb();
        if (callback != null)
            callback.onModeChanged(mode, code);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Mode 501 maps to face flag 1 and view mode 1, and so on up to 504; any other
                // mode does nothing.
                switch (mode) {
                    case 501: {
                        GestureStateMachine.this.face1Active = true;
                        if (GestureStateMachine.this.stickFaceView != null) {
                            GestureStateMachine.this.stickFaceView.setMode(1);
                        }
                        if (GestureStateMachine.this.stickFaceSurfaceView == null) {
                            return;
                        }
                        GestureStateMachine.this.stickFaceSurfaceView.setMode(1);
                        return;
                    }
                    case 502: {
                        GestureStateMachine.this.face2Active = true;
                        if (GestureStateMachine.this.stickFaceView != null) {
                            GestureStateMachine.this.stickFaceView.setMode(2);
                        }
                        if (GestureStateMachine.this.stickFaceSurfaceView == null) {
                            return;
                        }
                        GestureStateMachine.this.stickFaceSurfaceView.setMode(2);
                        return;
                    }
                    case 503: {
                        GestureStateMachine.this.face3Active = true;
                        if (GestureStateMachine.this.stickFaceView != null) {
                            GestureStateMachine.this.stickFaceView.setMode(3);
                        }
                        if (GestureStateMachine.this.stickFaceSurfaceView == null) {
                            return;
                        }
                        GestureStateMachine.this.stickFaceSurfaceView.setMode(3);
                        return;
                    }
                    case 504: {
                        GestureStateMachine.this.face4Active = true;
                        if (GestureStateMachine.this.stickFaceView != null) {
                            GestureStateMachine.this.stickFaceView.setMode(4);
                        }
                        if (GestureStateMachine.this.stickFaceSurfaceView == null) {
                            return;
                        }
                        GestureStateMachine.this.stickFaceSurfaceView.setMode(4);
                        return;
                    }
                    default:
                        return;
                }
            }
        }, 700);
    }

    /**
     * Clears the mode's own state and notifies the callback first. It then changes the stack only
     * when enter is false and mode is on top. With enter true it is being called from checkState,
     * which manages the stack itself.
     */
    private void onModeClosed(int mode, boolean enter) {
        switch (mode) {
            case 501: {
                log("關閉人臉1");
                face1Active = false;
                break;
            }
            case 502: {
                log("關閉人臉2");
                face2Active = false;
                break;
            }
            case 503: {
                log("關閉人臉3");
                face3Active = false;
                break;
            }
            case 504: {
                log("關閉人臉4");
                face4Active = false;
                break;
            }
            case 600: {
                log("關閉IR");
                // Op63 goes out only when a remote connection exists and reports connected;
                // otherwise closing mode 600 sends nothing.
                if (controller.getRemoteConnection() != null) {
                    if (controller.getRemoteConnection().connected)
                        controller.getRemoteConnection().sendOp63();
                }
                break;
            }

            case 700: {
                if (!modeStack.isEmpty()) {
                    log("關閉手動");
                    break;
                }
                break;
            }
            default:
                break;
        }

        if (callback != null)
            callback.onModeClosed(mode);

        // Closing the top mode restores the mode beneath it by re-entering it with code -10.
        // That value is not 10, so onReset is not suppressed.
        if (!modeStack.isEmpty()) {
            if (modeStack.size() == 1) {
                if (enter || modeStack.peek() != mode) {
                    return;
                }
                modeStack.pop();
            } else if (modeStack.size() == 2) {
                if (enter || modeStack.peek() != mode) {
                    log("none");
                    return;
                }
                // With 600 below a face mode, closing the face pops it and leaves 600 in place
                // without re-entering it.
                if ((modeStack.get(0) == 600) && (modeStack.get(1) == 501 || modeStack.get(1) == 502 || modeStack.get(1) == 503 || modeStack.get(1) == 504)) {
                    modeStack.pop();
                    return;
                }

                // Both entries are popped so that checkState sees an empty stack and pushes the
                // restored mode afresh. Example: closing 700 on [501, 700] leaves [], then
                // onModeEvent(501, -10) pushes 501 and reschedules face mode 1. A restored 700
                // would not be pushed, since checkState drops 700 on an empty stack.
                modeStack.pop();
                int event = modeStack.pop();
                onModeEvent(event, -10);

            } else if (modeStack.size() == 3) {
                if (enter || modeStack.peek() != mode)
                    return;
                // Here the mode beneath stays on the stack, so checkState finds it already present
                // when it is re-entered.
                modeStack.pop();
                int event = modeStack.peek();
                onModeEvent(event, -10);
            }
        }
    }


    /**
     * Timer length is delaySec seconds plus 50 ms per second, capped at 450 ms: 3 s runs 3150 ms
     * and 10 s runs 10450 ms. Ticks every 100 ms report the rounded remainder plus one. For a 3 s
     * delay that gives 3, 2, 1 as the remainder rounds to 2, 1, 0.
     */
    private void startCountdown(CameraView cameraView, CountdownCallback countdownCallback) {
        if (countdownCallback != null) {
            countdownCallback.onCountdownStart();
        }

        countingDown = true;
        int duration = delaySec * 1000;
        duration += Math.min(delaySec * 50, 450);

        countdownValue = delaySec;
        countDownTimer = new CountDownTimer(duration, 100) {

            @Override
            public void onTick(long millisUntilFinished) {
                float elapsedSec = millisUntilFinished / 1000.0f;
                if (Math.round(elapsedSec) != countdownValue) {
                    countdownValue = Math.round(elapsedSec);
                    if (countdownCallback != null) {
                        countdownCallback.onCountdownTick(countdownValue + 1);
                    }
                }
            }

            @Override
            public void onFinish() {
                // The photo is taken 250 ms after the timer ends, through delayHandler, so a
                // resetCountdown in that window drops it. Closing 700 afterwards lets onModeClosed
                // restore a mode that was beneath it.
                delayHandler.postDelayed(new Runnable() {

                    public void run() {
                        GestureStateMachine.this.endCountdown(countdownCallback);
                        cameraView.takePhoto();
                        onModeClosed(700, false);
                    }
                }, 250);
            }
        };

        countDownTimer.start();
    }

    /**
     * Notifies the end before clearing state, then cancels the timer and any queued photo through
     * resetCountdown.
     */
    private void endCountdown(CountdownCallback countdownCallback) {
        if (countdownCallback != null) {
            countdownCallback.onCountdownEnd();
        }
        resetCountdown();
    }

    private void log(String message) {
        Logger.logDebug(message);
    }


    /**
     * Updates modeStack for an incoming mode. It returns true only when mode 700 is pushed on top
     * of a different mode, which onModeEvent turns into onReset. Every path reaching the final
     * push returns false, and paths that return early leave mode off the stack.
     */
    private boolean checkState(int mode) {

        if (!modeStack.isEmpty()) {
            if (modeStack.contains(mode)) {
                // A face mode already present: with 600 on top, Op63 is sent and 600 popped,
                // leaving the face. With [face, 700] the stack is cleared and the face pushed
                // alone. Any other case rejects it.
                if (mode == 501 || mode == 502 || mode == 503 || mode == 504) {
                    if (modeStack.peek() == 600) {
                        if (controller.getRemoteConnection() != null) {
                            if (controller.getRemoteConnection().connected)
                                controller.getRemoteConnection().sendOp63();
                        }
                        modeStack.pop();
                        return false;
                    } else if (modeStack.size() != 2 || modeStack.peek() != 700)
                        return false;
                    log("人臉>手動>人臉>手動");
                    modeStack.clear();
                } else {
                    // For [600, face], a repeated 600 closes the face, removes 600 from the bottom
                    // and pushes it again on top, giving [face, 600].
                    if (modeStack.size() == 2 && modeStack.get(0) == 600 && (modeStack.get(1) == 501 || modeStack.get(1) == 502 || modeStack.get(1) == 503 || modeStack.get(1) == 504)) {
                        if (mode != 600)
                            return false;
                        log("相同mode，排除狀況2");
                        onModeClosed(modeStack.peek(), true);
                        modeStack.remove(0);
                    } else if (modeStack.size() == 2 && modeStack.get(0) == 600 && modeStack.get(1) == 700) {
                        // [600, 700] plus 600 clears both and leaves [600].
                        if (mode == 600) {
                            log("相同mode，排除狀況1");
                            modeStack.clear();
                        } else
                            return false;
                    } else {
                        log("相同mode，排除狀況");
                        return false;
                    }
                }
            } else if (modeStack.size() == 1) {
                // Only two face modes differ by less than 5, since 600 and 700 are at least 96
                // away from them and 100 from each other. So one face replaces another: [501] plus
                // 503 gives [503].
                if (Math.abs(modeStack.peek() - mode) < 5) {
                    onModeClosed(modeStack.pop(), true);
                } else {
                    // Any other pair stacks up, with the old mode closed but kept below. For
                    // example, [501] plus 700 gives [501, 700] and returns true.
                    onModeClosed(modeStack.peek(), true);
                    modeStack.push(mode);
                    if (modeStack.peek() == 700) {
                        return true;
                    }
                    return false;
                }
            } else if (modeStack.size() == 2) {
                // Two-entry cases: [face, 600] plus 700 gives [face, 600, 700]. [face, 600] plus a
                // face sends Op63, then restarts the stack with that face. [600, face] plus 700
                // gives [600, face, 700], and [face, 700] plus 600 restarts with [600].
                if ((modeStack.get(0) == 501 || modeStack.get(0) == 502 || modeStack.get(0) == 503 || modeStack.get(0) == 504)
                        && modeStack.get(1) == 600
                        && mode == 700) {
                    onModeClosed(modeStack.peek(), true);
                    modeStack.push(mode);
                    if (modeStack.peek() == 700) {
                        return true;
                    }
                    return false;
                }

                if ((modeStack.get(0) == 501 || modeStack.get(0) == 502 || modeStack.get(0) == 503 || modeStack.get(0) == 504)
                        && modeStack.get(1) == 600
                        && (mode == 501 || mode == 502 || mode == 503 || mode == 504)) {
                    if (controller.getRemoteConnection() != null) {
                        if (controller.getRemoteConnection().connected)
                            controller.getRemoteConnection().sendOp63();
                    }

                } else if (modeStack.get(0) == 600
                        && (modeStack.get(1) == 501 || modeStack.get(1) == 502 || modeStack.get(1) == 503 || modeStack.get(1) == 504)
                        && mode == 700) {
                    log("特殊狀況一：關閉人臉，啟動手動");
                    onModeClosed(modeStack.peek(), true);
                    modeStack.push(mode);
                    if (modeStack.peek() == 700) {
                        return true;
                    }
                    return false;
                } else if ((modeStack.get(0) == 501 || modeStack.get(0) == 502 || modeStack.get(0) == 503 || modeStack.get(0) == 504)
                        && modeStack.get(1) == 700
                        && mode == 600) {
                    log("特殊狀況二：人臉>手動>IR>手動");
                } else if (modeStack.get(0) == 600
                        || (modeStack.get(1) == 700 && mode == 501) || mode == 502 || mode == 503 || mode == 504) {
                    log("特殊狀況三：IR>手動>人臉");
                } else {
                    log("不同mode，排除狀況");
                    return false;
                }
                modeStack.clear();
            } else {
                // A full stack of three rejects any mode not already on it.
                return false;
            }
        } else if (mode == 700) {
            return false;
        }
        modeStack.push(mode);
        return false;
    }

    /**
     * Maps key codes to dock commands. For 70–75 the paired commands swap when the front camera is
     * in use: 72 sends Op37Triple with the front camera and Op39Triple otherwise. 78 sends Op41
     * either way, and other codes such as -1 and -10 send nothing.
     */
    private void handleKey(int keyCode) {
        switch (keyCode) {
            case 72: {
                if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    controller.getDockConnection().sendOp37Triple(1, 0, 2);
                } else {
                    controller.getDockConnection().sendOp39Triple(1, 0, 2);
                }
                return;
            }
            case 73: {
                if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    controller.getDockConnection().sendOp39Triple(1, 0, 2);
                } else {
                    controller.getDockConnection().sendOp37Triple(1, 0, 2);
                }
                return;
            }
            case 74: {
                if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    controller.getDockConnection().sendPlatformOp40(0, 2, 1);
                } else {
                    controller.getDockConnection().sendPlatformOp38(0, 2, 1);
                }
                return;
            }
            case 75: {
                if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    controller.getDockConnection().sendPlatformOp38(0, 2, 1);
                } else {
                    controller.getDockConnection().sendPlatformOp40(0, 2, 1);
                }
                return;
            }
            case 70: {
                if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    controller.getDockConnection().sendPlatformOp34(0, 2, 2);
                } else {
                    controller.getDockConnection().sendPlatformOp36(0, 2, 2);
                }
                return;
            }
            case 71: {
                if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    controller.getDockConnection().sendPlatformOp36(0, 2, 2);
                } else {
                    controller.getDockConnection().sendPlatformOp34(0, 2, 2);
                }
                return;
            }
            case 78: {
                controller.getDockConnection().sendOp41();
                return;
            }
        }
    }


    /**
     * Clearing countingDown lets the next startDelayedAction begin a fresh countdown; cancelling
     * the timer stops further ticks.
     */
    private void resetCountdown() {
        countdownValue = 0;
        countingDown = false;
        delayHandler.removeCallbacksAndMessages(null);

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public void setDelay(int delay) {
        delaySec = delay;
    }

    public void onModeEvent(int mode, int code) {
        // code 10 suppresses onReset. For mode 700, code is the key code passed to
        // handleKey.
        if (checkState(mode) && callback != null) {
            if (code != 10) {
                callback.onReset();
            }
        }

        // Face modes are scheduled even when checkState rejected them, and mode 600 does nothing
        // here beyond checkState.
        switch (mode) {
            case 501:
            case 502:
            case 503:
            case 504:
                scheduleMode(mode, code, true);
                break;
            case 700:
                handleKey(code);
                break;
        }
    }


    /**
     * delaySec, set by setDelay, chooses between an immediate photo and a countdown. A call made
     * during a countdown cuts it short.
     */
    public void startDelayedAction(int delay, CountdownCallback countdownCallback) {
        if (cameraView.recording) {
            // ignore if currently recording
            return;
        }
        try {

            if (delaySec == 0) {
                cameraView.takePhoto();
            } else {
                if (!countingDown) {
                    startCountdown(cameraView, countdownCallback);
                } else {
                    // Ending early this way takes the photo at once and, unlike the timer's
                    // onFinish, does not close mode 700.
                    endCountdown(countdownCallback);
                    cameraView.takePhoto();
                }
            }

        } catch (RuntimeException e) {
            // A RuntimeException from the photo or countdown calls is logged and not rethrown.
            log("error:" + e.toString());
        }
    }


    public void setStickFaceSurfaceView(StickFaceSurfaceView stickFaceSurfaceView) {
        this.stickFaceSurfaceView = stickFaceSurfaceView;
    }

    public void setStickFaceView(StickFaceView stickFaceView) {
        this.stickFaceView = stickFaceView;
    }

    public void setModeCallback(GestureStateMachine.ModeCallback modeCallback) {
        callback = modeCallback;
    }

    public interface ModeCallback {
        void onReset();

        void onModeClosed(int mode);

        void onModeChanged(int mode, int code);
    }

    public interface CountdownCallback {
        void onCountdownStart();

        void onCountdownTick(int seconds);

        void onCountdownEnd();
    }

    public boolean isAnyFaceActive() {
        return face1Active || face2Active || face3Active || face4Active;
    }

    public void clearFaceState() {
        face1Active = false;
        face2Active = false;
        face3Active = false;
        face4Active = false;
    }

    /**
     * code is the key handed to handleKey through mode 700. On an empty stack checkState drops the
     * mode, but the key is still sent.
     */
    public void startManual(int code) {
        onModeEvent(700, code);
    }

    /**
     * Toggles face 1. An active face is closed with enter false, so it is popped if it is on top;
     * an inactive one is entered with code -1. The other three flags are cleared either way, while
     * flag 1 itself turns true only after scheduleMode's 700 ms delay.
     */
    public void onFace1Tap() {
        if (face1Active) {
            onModeClosed(501, false);
        } else {
            onModeEvent(501, -1);
        }
        face2Active = false;
        face3Active = false;
        face4Active = false;
    }

    /**
     * Same toggle as onFace1Tap, for mode 502 and flag 2.
     */
    public void onFace2Tap() {
        if (face2Active) {
            onModeClosed(502, false);
        } else {
            onModeEvent(502, -1);
        }
        face1Active = false;
        face3Active = false;
        face4Active = false;
    }

    public void onFace3Tap() {
        if (face3Active) {
            onModeClosed(503, false);
        } else {
            onModeEvent(503, -1);
        }
        face1Active = false;
        face2Active = false;
        face4Active = false;
    }

    public void onFace4Tap() {
        if (face4Active) {
            onModeClosed(504, false);
        } else {
            onModeEvent(504, -1);
        }
        face1Active = false;
        face2Active = false;
        face3Active = false;
    }

    /**
     * Sets flag 4 and view mode 11 directly, with no delay, stack change or callback.
     */
    public void enterSpecialMode() {
        face1Active = false;
        face2Active = false;
        face3Active = false;
        face4Active = true;
        if (stickFaceView != null)
            stickFaceView.setMode(11);
        if (stickFaceSurfaceView != null)
            stickFaceSurfaceView.setMode(11);
    }

    public void clearStack() {
        if (modeStack != null && !modeStack.isEmpty())
            modeStack.clear();
    }

    /**
     * Face flags and mode runnables already queued are left as they are; a queued photo is dropped.
     */
    public void reset() {
        clearStack();
        resetCountdown();
    }
}
