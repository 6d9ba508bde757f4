/*
 * Common base for touch-driven overlay shapes: it keeps the geometry, touch state and edit
 * listener that subclasses share, and drawAll uses the hidden flag to choose what to paint.
 * Subclasses update point and idle in onTouch and read them when drawing.
 */
package com.galnovio.graphlibray.view.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.Map;

public abstract class BaseShape {
    /**
     * Holds the width passed to the constructor; half holds the height.
     */
    protected int size;
    protected int half;
    protected int radius;
    // 当前没有进行中的触摸
    protected boolean idle = true;
    protected Rect bounds;
    protected BeautyView.Callback listener;
    protected boolean hidden = false;

    /**
     * Latest touch position, written by the subclasses' onTouch.
     */
    protected PointF point = new PointF();

    public BaseShape(int width, int height, int radius, Rect bounds) {
        this.size = width;
        this.half = height;
        this.radius = radius;
        this.bounds = bounds;
    }

    /**
     * Has no result by default; DualHandleSelector overrides it.
     */
    public Map<String, Object> getResult() {
        return null;
    }

    public abstract void setColor(int color);

    public abstract void drawContent(Canvas canvas);

    public abstract void drawMagnifier(Canvas canvas, Bitmap bm);

    public abstract void onTouch(MotionEvent event);

    public void setListener(BeautyView.Callback listener) {
        this.listener = listener;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void reset() {
    }

    public abstract void drawGuide(Canvas canvas);

    public void drawAll(Canvas canvas, Bitmap bm) {
        // When hidden, only the resting content is shown; otherwise the guide is drawn first and
        // the magnifier on top of it.
        if (hidden) {
            drawContent(canvas);
        } else {
            drawGuide(canvas);
            drawMagnifier(canvas, bm);
        }
    }

    /**
     * 结束绘制
     */
    public void finish() {
        // Marks that no touch is in progress, which stops subclasses that check idle from drawing
        // their guide or loupe.
        idle = true;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }
}
