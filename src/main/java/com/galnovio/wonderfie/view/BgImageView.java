/*
 * Draws a bitmap scaled to the view's width with its aspect ratio kept, and aligned to the view's
 * bottom edge. The source and target rects are rebuilt on every size change and on setBitmap, and
 * onDraw draws nothing until both rects exist.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class BgImageView extends View {

    private Bitmap bitmap;
    private Rect drawRect;
    private Rect bitmapBounds;

    public BgImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BgImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null && bitmapBounds != null && drawRect != null) {
            canvas.drawBitmap(bitmap, bitmapBounds, drawRect, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateDrawRect();
    }

    // scales the bitmap to the view width and aligns it to the bottom
    private void updateDrawRect() {
        if (bitmap != null) {
            int w = getWidth();
            int h = getHeight();
            // Before layout the size is 0, so the rects stay unset. onSizeChanged fills them once
            // the view is measured.
            if (w > 0 && h > 0) {
                bitmapBounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                float scale = (float) w / bitmapBounds.width();
                h = (int) (scale * bitmapBounds.height());
                // Example: a 400x600 view and a 200x100 bitmap give scale 2 and h = 200, so
                // drawRect is (0, 400, 400, 600). A scaled height above 600 would start above the
                // top and be clipped.
                drawRect = new Rect(0, getHeight() - h, w, getHeight());
            }
        }
    }

    public void setBitmap(Bitmap b) {
        bitmap = b;
        updateDrawRect();
        invalidate();
    }
}
