/*
 * Concrete face overlay that supplies a red, anti-aliased stroke paint 9 pixels wide and otherwise
 * keeps the base class's drawing and face handling.
 */
package com.torrodor.camare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import org.opencv.core.Rect;

public class GestureRecognitionShowView extends GestureRecognitionView {
    public Paint paint;

    public GestureRecognitionShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Paint getPaint() {
        // Each call builds a fresh Paint and stores it in the public field as well as returning
        // it.
        paint = new Paint();
        paint.setColor(Color.RED);

        paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeWidth(9);

        paint.setAntiAlias(true);

        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void setFaces(Rect[] faces) {
        super.setFaces(faces);
    }
}
