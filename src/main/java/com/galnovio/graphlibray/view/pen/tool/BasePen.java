/*
 * Shared freehand pen that builds one Path per stroke. touchDown starts the path, touchMove adds a
 * segment once the finger passes a 4-pixel slop, and touchUp ends the path with a straight line.
 * draw hands the paint to the renderer strategy, by default a CurveRenderer that gets this pen as
 * its PainterHost. Calls must come in down, move, up order, because each move continues from the
 * lastX and lastY that touchDown sets.
 */
package com.galnovio.graphlibray.view.pen.tool;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.galnovio.graphlibray.view.pen.core.Painter;
import com.galnovio.graphlibray.view.pen.core.PainterHost;
import com.galnovio.graphlibray.view.pen.core.PainterStrategy;
import com.galnovio.graphlibray.view.pen.render.CurveRenderer;

public abstract class BasePen implements PainterHost, Painter {

    protected float lastX = 0;
    protected float lastY = 0;
    protected Path path = null;
    protected Paint paint = null;
    /**
     * Set once a move passes the slop, so a tap alone leaves it false.
     */
    protected boolean drawn = false;
    protected PenInfo info = null;

    protected PainterStrategy renderer = null;
    protected int size;
    protected Paint.Style style;

    @Override
    public Path getPath() {
        return path;
    }

    protected BasePen(int size, int color, Paint.Style style) {
        // A size of 0 or less is clamped to a 1-pixel stroke.
        initPaint(size <= 0 ? 1 : size, color, style);
        info = new PenInfo();

        renderer = new CurveRenderer(this);

        path = new Path();
    }

    @Override
    public void touchDown(float touchX, float touchY) {
        updateInfo(touchX, touchY);
        path.reset();
        path.moveTo(touchX, touchY);
        setLast(touchX, touchY);
    }

    protected void initPaint(int size, int color, Paint.Style style) {
        paint = new Paint();
        paint.setStrokeWidth(size);
        paint.setColor(color);

        this.size = size;
        this.style = style;

        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStyle(style);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
         if(canvas != null) {
             // Copies the latest accepted point into info before rendering, so the renderer sees
             // the current position.
             info.currentX = lastX;
             info.currentY = lastY;
             renderer.draw(canvas, paint);
        }
    }

    @Override
    public void setRenderer(PainterStrategy renderer) {
        this.renderer = renderer;
    }

    @Override
    public PenInfo getInfo() {
        return info;
    }

    @Override
    public void touchMove(float touchX, float touchY) {
        // Small jitters are ignored and lastX stays put, so the slop is measured from the last
        // accepted point.
        if(isMoveBeyondSlop(touchX, touchY)) {
            quadTo(touchX, touchY);
            setLast(touchX, touchY);
            drawn = true;
        }
    }

    @Override
    public void touchUp(float touchX, float touchY) {
        path.lineTo(touchX, touchY);
    }

    @Override
    public boolean isDrawn() {
        return drawn;
    }

    public Paint getPaint() {
        return paint;
    }

    protected void updateInfo(float x, float y) {
        info.downX = x;
        info.downY = y;
    }

    protected void setLast(float x, float y) {
        lastX = x;
        lastY = y;
    }

    protected boolean isMoveBeyondSlop(float touchX, float touchY) {
        float dx = Math.abs(touchX - lastX);
        float dy = Math.abs(touchY - lastY);

        // Example: from lastX 10, a move to x 13 with dy 2 is ignored, while a move to x 14 is
        // accepted.
        return dx >= 4 || dy >= 4;
    }

    /**
     * The control point equals the segment's start, so each segment is drawn straight; RegionPen
     * overrides this with midpoint smoothing.
     */
    protected void quadTo(float touchX, float touchY) {
        path.quadTo(lastX, lastY, touchX, touchY);
    }

}
