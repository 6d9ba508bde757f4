package com.galnovio.wonderfie.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Translucent band one text line high across the upper third of the screen: the reading line.
 */
public class HighlightView extends View {
    private final Paint paint = new Paint();
    private float textSize = 32f;

    public HighlightView(Context context) {
        this(context, null);
    }

    public HighlightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.argb(64, 255, 235, 59));
    }

    /** Text size in sp; the band is 1.5 lines of it high. */
    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float band = 1.5f * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                getResources().getDisplayMetrics());
        float top = getHeight() / 3f - band / 2;
        canvas.drawRect(0, top, getWidth(), top + band, paint);
    }
}
