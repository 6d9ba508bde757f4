package com.galnovio.graphlibray.view.pen.core;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws a pen's stroke with the pen's paint.
 */
public interface PainterStrategy {
    void draw(Canvas canvas, Paint paint);
}
