/*
 * Passes every touch event on a view to a GestureDetector, whose return value decides whether the
 * view keeps receiving the rest of the gesture.
 */
package com.torrodor.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureTouchListener implements View.OnTouchListener {

    private GestureDetector detector;

    /**
     * Constructor taking the GestureDetector.
     */
    public GestureTouchListener(GestureDetector gestureDetector) {
        detector = gestureDetector;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
