/*
 * Unlike the Edmodo class, a FrameLayout that holds an image view and a separate crop overlay,
 * this is a single View that draws the bitmap, shade, frame, guidelines and corners itself in
 * onDraw.
 */
package com.edmodo.cropper;

/*
 * Stand-in for the app's variant of the Edmodo cropper's CropImageView (com.edmodo:cropper 1.0.1 is served but
 * lacks setCornerPoint). A bitmap is shown centred; a crop window, free or held to an aspect ratio, is moved by
 * dragging inside it and resized by dragging a corner; getCroppedImage() cuts that window out of the bitmap.
 */

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {

    /** Guidelines: 0 never, 1 while touching, 2 always. */
    private int guidelines = 1;
    private boolean fixedAspectRatio = false;
    private int aspectX = 1;
    private int aspectY = 1;
    private Bitmap bitmap;
    private Drawable cornerDrawable;
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** -1 none, 4 move, 0..3 the corners (left-top, right-top, right-bottom, left-bottom). */
    private int touched = -1;
    private float lastX, lastY;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        layoutImage();
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
        resetCropRect();
        invalidate();
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        // A ratio part of zero or less is ignored and the old ratio is kept, whereas the Edmodo
        // class throws IllegalArgumentException for it.
        if (aspectRatioX <= 0 || aspectRatioY <= 0) {
            return;
        }
        aspectX = aspectRatioX;
        aspectY = aspectRatioY;
        resetCropRect();
        invalidate();
    }

    public void setGuidelines(int guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    /** The drawable drawn on each corner of the crop window. */
    public void setCornerPoint(int drawableRes) {
        cornerDrawable = getResources().getDrawable(drawableRes);
        invalidate();
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null || imageRect.width() <= 0) {
            return bitmap;
        }
        float scale = bitmap.getWidth() / imageRect.width();
        int x = clamp((int) ((cropRect.left - imageRect.left) * scale), 0, bitmap.getWidth() - 1);
        int y = clamp((int) ((cropRect.top - imageRect.top) * scale), 0, bitmap.getHeight() - 1);
        int w = clamp((int) (cropRect.width() * scale), 1, bitmap.getWidth() - x);
        int h = clamp((int) (cropRect.height() * scale), 1, bitmap.getHeight() - y);
        return Bitmap.createBitmap(bitmap, x, y, w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    private void layoutImage() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            imageRect.setEmpty();
            cropRect.setEmpty();
            return;
        }
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        resetCropRect();
    }

    /** The largest window in the image, with the ratio when it is fixed, centred. */
    private void resetCropRect() {
        if (imageRect.isEmpty()) {
            return;
        }
        if (!fixedAspectRatio) {
            cropRect.set(imageRect);
            return;
        }
        float w = imageRect.width();
        float h = w * aspectY / aspectX;
        if (h > imageRect.height()) {
            h = imageRect.height();
            w = h * aspectX / aspectY;
        }
        cropRect.set(imageRect.centerX() - w / 2, imageRect.centerY() - h / 2, imageRect.centerX() + w / 2, imageRect.centerY() + h / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xAA000000);
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, paint);
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, paint);
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, paint);
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        canvas.drawRect(cropRect, paint);
        if (guidelines == 2 || (guidelines == 1 && touched != -1)) {
            paint.setStrokeWidth(1);
            for (int i = 1; i < 3; i++) {
                float x = cropRect.left + cropRect.width() * i / 3;
                float y = cropRect.top + cropRect.height() * i / 3;
                canvas.drawLine(x, cropRect.top, x, cropRect.bottom, paint);
                canvas.drawLine(cropRect.left, y, cropRect.right, y, paint);
            }
        }
        if (cornerDrawable != null) {
            int half = Math.max(cornerDrawable.getIntrinsicWidth(), 16) / 2;
            float[][] corners = {{cropRect.left, cropRect.top}, {cropRect.right, cropRect.top},
                    {cropRect.right, cropRect.bottom}, {cropRect.left, cropRect.bottom}};
            for (float[] c : corners) {
                cornerDrawable.setBounds((int) c[0] - half, (int) c[1] - half, (int) c[0] + half, (int) c[1] + half);
                cornerDrawable.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touched = findTarget(x, y);
                lastX = x;
                lastY = y;
                invalidate();
                return touched != -1;
            case MotionEvent.ACTION_MOVE:
                if (touched == 4) {
                    float dx = clampF(x - lastX, imageRect.left - cropRect.left, imageRect.right - cropRect.right);
                    float dy = clampF(y - lastY, imageRect.top - cropRect.top, imageRect.bottom - cropRect.bottom);
                    cropRect.offset(dx, dy);
                } else if (touched != -1) {
                    moveCorner(clampF(x, imageRect.left, imageRect.right), clampF(y, imageRect.top, imageRect.bottom));
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touched = -1;
                invalidate();
                return true;
            default:
                return false;
        }
    }

    /**
     * Only the four corners and the inside are targets here, whereas the Edmodo overlay also lets
     * each edge be dragged on its own to resize the window.
     */
    private int findTarget(float x, float y) {
        float slop = 24 * getResources().getDisplayMetrics().density;
        float[][] corners = {{cropRect.left, cropRect.top}, {cropRect.right, cropRect.top},
                {cropRect.right, cropRect.bottom}, {cropRect.left, cropRect.bottom}};
        for (int i = 0; i < 4; i++) {
            if (Math.abs(x - corners[i][0]) < slop && Math.abs(y - corners[i][1]) < slop) {
                return i;
            }
        }
        return cropRect.contains(x, y) ? 4 : -1;
    }

    /** Moves the touched corner, keeping the opposite corner still and the window at least 32 px. */
    private void moveCorner(float x, float y) {
        float anchorX = (touched == 0 || touched == 3) ? cropRect.right : cropRect.left;
        float anchorY = (touched == 0 || touched == 1) ? cropRect.bottom : cropRect.top;
        float w = Math.max(Math.abs(x - anchorX), 32);
        float h = Math.max(Math.abs(y - anchorY), 32);
        if (fixedAspectRatio) {
            h = w * aspectY / aspectX;
            float maxH = (touched == 0 || touched == 1) ? anchorY - imageRect.top : imageRect.bottom - anchorY;
            if (h > maxH) {
                h = maxH;
                w = h * aspectX / aspectY;
            }
        }
        float left = (touched == 0 || touched == 3) ? anchorX - w : anchorX;
        float top = (touched == 0 || touched == 1) ? anchorY - h : anchorY;
        cropRect.set(Math.max(left, imageRect.left), Math.max(top, imageRect.top),
                Math.min(left + w, imageRect.right), Math.min(top + h, imageRect.bottom));
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private static float clampF(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}
