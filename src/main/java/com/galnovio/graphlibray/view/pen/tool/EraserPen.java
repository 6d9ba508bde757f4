/*
 * Pen that clears pixels instead of painting them, because its DST_OUT mode removes the
 * destination wherever the stroke falls. Its path holds only the latest segment: each move resets
 * it to a curve from the previous midpoint, through the last point, to the new midpoint. The
 * caller has to draw after every move onto a canvas that keeps its pixels, or the earlier segments
 * are lost.
 */
package com.galnovio.graphlibray.view.pen.tool;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.galnovio.graphlibray.view.pen.core.Painter;

public class EraserPen implements Painter {
    private float lastX = 0;
    private float lastY = 0;
    private Path path = new Path();
    private Paint paint = new Paint();
    private boolean drawn = false;
    private int size = 0;

    private float midX = 0;
    private float midY = 0;

    public EraserPen(int width) {
        paint.setStrokeWidth(width);
        size = width;
        initPaint();
    }

    private void initPaint() {
        paint.setColor(Color.BLACK);
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // With DST_OUT, the destination's alpha is reduced by the source's alpha, so the black
        // colour matters only for its full opacity.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    private boolean isMoveBeyondSlop(float touchX, float touchY) {
        float dx = Math.abs(touchX - lastX);
        float dy = Math.abs(touchY - lastY);

        return dx >= 4 || dy >= 4;
    }

    /**
     * Example: last (0,0) and touch (10,0) give mid (5,0), so the curve runs from the previous
     * midpoint through (0,0) to (5,0). The next segment starts at this midpoint, which keeps the
     * joints smooth.
     */
    private void smoothTo(float touchX, float touchY) {
        midX = (touchX + lastX) / 2;
        midY = (touchY + lastY) / 2;
        path.quadTo(lastX, lastY, midX, midY);
    }

    @Override
    public void touchDown(float touchX, float touchY) {
        path.reset();
        path.moveTo(touchX, touchY);
        lastX = touchX;
        lastY = touchY;
        
        // The first segment starts at the down point.
        midX = touchX;
        midY = touchY;
    }

    @Override
    public void draw(Canvas canvas) {
        if(canvas != null) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void touchMove(float touchX, float touchY) {
        if(isMoveBeyondSlop(touchX, touchY)) {
            path.reset();
            path.moveTo(midX, midY);
            smoothTo(touchX, touchY);
            lastX = touchX;
            lastY = touchY;
            drawn = true;
        }
    }

    @Override
    public void touchUp(float touchX, float touchY) {
        // The last segment is a straight line from the final midpoint to the lift point.
        path.reset();
        path.moveTo(midX, midY);
        path.lineTo(touchX, touchY);
    }

    @Override
    public boolean isDrawn() {
        return drawn;
    }

    @Override
    public String toString() {
        return "eraser\u951b\ufffd size is" + size;
    }
}
