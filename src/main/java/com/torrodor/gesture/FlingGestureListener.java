/*
 * Turns GestureDetector callbacks into calls on an optional GestureCallback. A touch down is
 * forwarded and its answer returned, a long press is forwarded, and a fast, long enough vertical
 * fling becomes onSwipeUp or onSwipeDown. Nothing is forwarded while no callback is set.
 */
package com.torrodor.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.torrodor.lib.Logger;

public class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

    private GestureCallback callback;

    private void logGesture(final String s) {
        Logger.logDebug(s);
    }

    /**
     * Sets the callback for gesture events.
     */
    public void setCallback(GestureCallback cb) {
        callback = cb;
    }

    /**
     * Velocities are in pixels per second and the distance is in pixels, matching what MotionEvent
     * and onFling supply.
     */
    private final float FLING_VELOCITY = 200.0F;
    private final float DISTANCE_THRESHOLD = 100.0F;

    @Override
    public boolean onDown(final MotionEvent event) {
        if (callback != null) {
            return callback.onTouchDown(event);
        }
        // Through GestureTouchListener, false here ends delivery of the rest of the touch sequence
        // to the view, so no fling can be detected.
        return false;
    }

    @Override
    public boolean onFling(final MotionEvent event1, final MotionEvent event2, final float velocityX, final float velocityY) {
        boolean flag = true;
        // Screen y grows downward, so a positive value means the finger moved up. For example, a
        // start at y 800 and an end at y 650 give 150, which is above 100; with velocityY at -300
        // this counts as a swipe up.
        final float distance = event1.getY() - event2.getY();

        if (distance > DISTANCE_THRESHOLD && velocityY < -FLING_VELOCITY)
        {
            logGesture("由下向上滑 ：錄影切拍照");

            if (callback != null) {
                callback.onSwipeUp();
            }
        }
        else if (distance < -DISTANCE_THRESHOLD && velocityY > FLING_VELOCITY)
        {
            logGesture("由上向下滑:拍照切錄影");

            if (callback != null) {
                callback.onSwipeDown();
            }
        }

        // Always true, so every fling is reported as handled, whether or not it matched a swipe.
        return flag;
    }

    @Override
    public void onLongPress(final MotionEvent event) {
        if (callback != null) {
            callback.onLongPressed(event);
        }
    }

    /**
     * Callback interface for gestures.
     */
    public interface GestureCallback {
        public void onSwipeDown();

        public void onSwipeUp();

        public void onLongPressed(MotionEvent e);

        public boolean onTouchDown(MotionEvent e);
    }
}
