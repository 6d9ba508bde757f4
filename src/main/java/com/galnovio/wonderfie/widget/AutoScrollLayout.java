/*
 * Scrolls the first SubsamplingScaleImageView child by re-posting one Runnable every FRAME_MS
 * while the scrolling flag is set. Each run moves the image centre down by a step derived from the
 * speed, so the picture travels up. scheduleScroll and stopScroll own both the flag and the queued
 * callback.
 */
package com.galnovio.wonderfie.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

/**
 * Frame around the teleprompter picture that moves the picture up at the set speed, one step a
 * frame, while scrolling. Mirror mode shows it upside down.
 */
public class AutoScrollLayout extends FrameLayout {
    private static final long FRAME_MS = 16;

    private boolean scrolling;
    private int scrollSpeed = 3;
    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            if (!scrolling) {
                return;
            }
            SubsamplingScaleImageView image = findImage();
            if (image != null && image.isReady()) {
                PointF center = image.getCenter();
                if (center != null) {
                    // pixels on screen per frame, converted to source pixels at the current scale
                    float step = pixelsPerSecond() * FRAME_MS / 1000f / image.getScale();
                    image.setScaleAndCenter(image.getScale(), new PointF(center.x, center.y + step));
                }
            }
            // This is re-posted even while the image is not ready, so scrolling begins as soon as
            // the image loads.
            postDelayed(this, FRAME_MS);
        }
    };

    public AutoScrollLayout(Context context) {
        super(context);
    }

    public AutoScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private SubsamplingScaleImageView findImage() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SubsamplingScaleImageView) {
                return (SubsamplingScaleImageView) child;
            }
        }
        return null;
    }

    private float pixelsPerSecond() {
        return scrollSpeed * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
    }

    public boolean isScrolling() {
        return scrolling;
    }

    /** Starts scrolling after delay ms. */
    public void scheduleScroll(Long delay) {
        // Removing any queued step first keeps only one chain of posts running.
        removeCallbacks(scrollStep);
        scrolling = true;
        postDelayed(scrollStep, delay == null ? 0 : delay);
    }

    public void stopScroll() {
        scrolling = false;
        removeCallbacks(scrollStep);
    }

    /** Speed level 1 to 10. */
    public void setScrollSpeed(int speed) {
        // Only the lower bound is enforced: zero or negative levels become 1.
        scrollSpeed = Math.max(1, speed);
    }

    public void setMirror(boolean mirror) {
        // Flips the whole frame vertically about its pivot; -1 mirrors and 1 restores.
        setScaleY(mirror ? -1f : 1f);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the post chain so no step runs after the view leaves the window.
        stopScroll();
        super.onDetachedFromWindow();
    }
}
