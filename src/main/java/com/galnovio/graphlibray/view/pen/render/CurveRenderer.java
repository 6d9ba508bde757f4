/*
 * Renderer strategy that runs the base renderer's drawing and then strokes the host pen's path
 * with the given paint; its toString tag appears in the pens' descriptions.
 */
package com.galnovio.graphlibray.view.pen.render;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.galnovio.graphlibray.view.pen.core.PainterHost;

public class CurveRenderer extends BaseRenderer {

    public CurveRenderer(PainterHost owner) {
        super(owner);
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        super.draw(canvas, paint);
        canvas.drawPath(path, paint);
    }

    @Override
    public String toString() {
        return "curv";
    }

}
