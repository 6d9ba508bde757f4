package com.edmodo.cropper;

/*
 * Stand-in for the rotate/flip view that the app's cropper package carried beside CropImageView; the served
 * com.edmodo:cropper has no such class. It shows a bitmap and turns or mirrors the bitmap itself, so that
 * getImageBitmap() returns the edited pixels.
 */

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotateImageView extends ImageView {

    private Bitmap imageBitmap;

    public RotateImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        imageBitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public void rotateLeft() {
        Matrix matrix = new Matrix();
        matrix.postRotate(-90);
        apply(matrix);
    }

    public void rotateRight() {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        apply(matrix);
    }

    public void flipHorizontal() {
        Matrix matrix = new Matrix();
        matrix.postScale(-1, 1);
        apply(matrix);
    }

    public void flipVertical() {
        Matrix matrix = new Matrix();
        matrix.postScale(1, -1);
        apply(matrix);
    }

    private void apply(Matrix matrix) {
        if (imageBitmap == null) {
            return;
        }
        setImageBitmap(Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true));
    }
}
