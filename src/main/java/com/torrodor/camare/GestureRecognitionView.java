/*
 * Draws OpenCV rectangles, given in preview-image coordinates, over a view and scales them to the
 * view's size. setPreviewSize fixes the ratio of image to view, setFaces swaps in a new array and
 * requests a redraw, and onDraw maps each rectangle through toViewX and toViewY using the paint
 * the subclass supplies.
 */
package com.torrodor.camare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.opencv.core.Rect;

public abstract class GestureRecognitionView extends View {
    private Paint paint;
    private Rect[] faces;
    private int previewWidth;
    private int previewHeight;
    private float scaleX = 1f;
    private float scaleY = 1f;

    public GestureRecognitionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureRecognitionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The subclass's getPaint runs here, during construction, before the subclass constructor
        // body runs.
        paint = getPaint();
    }

    protected float toViewX(int imageX) {
        return imageX / scaleX;
    }

    /**
     * Gives image pixels per view pixel, so call it after layout: a 640-wide preview on a
     * 1280-wide view gives scaleX 0.5, and image x 100 lands at view x 200.
     */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
        scaleX = ((float) width) / getWidth();
        scaleY = ((float) height) / getHeight();
    }

    protected float toViewY(int imageY) {
        return imageY / scaleY;
    }

    public abstract Paint getPaint();            // Called by GestureRecognitionView

    @Override
    protected void onDraw(Canvas canvas) {
        // Read once into a local, so a concurrent setFaces cannot swap the array mid-loop.
        Rect[] faces = this.faces;
        if (faces != null) {
            for (int i = 0; i < faces.length; i++) {
                float x0 = toViewX(faces[i].x);
                float y0 = toViewY(faces[i].y);
                float x1 = toViewX(faces[i].x + faces[i].width);
                float y1 = toViewY(faces[i].y + faces[i].height);
                canvas.drawRect(x0, y0, x1, y1, paint);
            }
        }
    }

    public void setFaces(Rect[] faces) {
        this.faces = faces;
        postInvalidate();
    }

    public void setCameraId(int cameraId) {
    }
}
