package com.torrodor.camera.face;

import android.graphics.Paint;

/**
 * Builds the anti-aliased stroke paints the face views draw their frames with.
 */
public class PaintFactory {
    public static Paint createPaint(int color, int strokeWidth) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        return paint;
    }
}
