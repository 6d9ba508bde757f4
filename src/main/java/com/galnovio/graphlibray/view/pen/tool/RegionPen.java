/*
 * Freehand pen that paints with SRC, so the stroked pixels replace the destination, alpha
 * included, instead of blending with it. Like EraserPen, its path holds only the latest
 * midpoint-smoothed segment, which is reset on each move and on lift, so earlier segments stay
 * only if they were drawn after each move.
 */
package com.galnovio.graphlibray.view.pen.tool;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.galnovio.graphlibray.view.pen.core.Painter;

public class RegionPen extends BasePen implements Painter {
    /**
     * Midpoint of the last two accepted points, and the start of the next segment.
     */
    private float lastX2 = 0;
    private float lastY2 = 0;

    public RegionPen(int size, int color, Paint.Style style) {
        super(size, color, style);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    /**
     * Unlike BasePen, this touchDown leaves the path alone, because every move and lift resets it
     * anyway.
     */
    @Override
    public void touchDown(float touchX, float touchY) {
        updateInfo(touchX, touchY);
        setLast(touchX, touchY);
        lastX2 = touchX;
        lastY2 = touchY;
    }

    @Override
    public void touchMove(float touchX, float touchY) {
        if(isMoveBeyondSlop(touchX, touchY)) {
            path.reset();
            path.moveTo(lastX2, lastY2);
            quadTo(touchX, touchY);
            setLast(touchX, touchY);
            drawn = true;
        }
    }

    @Override
    public void touchUp(float touchX, float touchY) {
        path.reset();
        path.moveTo(lastX2, lastY2);
        path.lineTo(touchX, touchY);
    }

    /**
     * Example: lastX 0 and touchX 8 give lastX2 4, so the segment ends halfway and curves through
     * the last point.
     */
    @Override
    protected void quadTo(float touchX, float touchY) {
        lastX2 = (touchX + lastX) / 2;
        lastY2 = (touchY + lastY) / 2;
        path.quadTo(lastX, lastY, lastX2, lastY2);
    }

    @Override
    public String toString() {
        return "\tRegionPen: \t" +
                "shap: " + renderer + "\t" +
                "hasDraw: " + isDrawn() + "\t" +
                "size: " + this.size + "\t" +
                "style:" + style;
    }
}
