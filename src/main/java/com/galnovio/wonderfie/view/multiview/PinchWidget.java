/*
 * Keeps one bitmap on a canvas as an item that can be moved, scaled and rotated, with its own
 * colour adjustments and two small handle bitmaps. Gesture entry points (rotateAndScale,
 * applyGesture, resize, reapplyTransform) all end in updateTransform, which turns the centre and
 * scale into left/top/right/bottom bounds. Those calls need a bitmap set first, because the bounds
 * come from its size. draw puts a rotation matrix on the canvas, paints the border, bitmap and
 * handles, and records where the handles went, so hit tests reflect the last draw. Only geometry
 * and the label travel through a Parcel.
 */
package com.galnovio.wonderfie.view.multiview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.AppUtils;

/**
 * Bounds are kept unrotated in view pixels; rotation is applied only through the matrix at draw
 * time and when hit-testing.
 */
public class PinchWidget implements Parcelable {
    Bitmap bitmap;
    private boolean pixelHitTest;
    int activeBorderColor;
    int inactiveBorderColor;
    Paint bitmapPaint;
    float bottom;
    boolean active;
    int viewWidth;
    int viewHeight;
    float centerX, centerY;
    private int brightness;
    private int saturation;
    /**
     * Zero in gestureStartX means no start point is recorded yet; rotateAndScale fills it from its
     * first call after resetGestureStart.
     */
    float gestureStartX;
    float gestureStartY;
    private int contrast;
    Paint borderPaint;
    /**
     * Size in pixels of the underlay and overlay handle bitmaps; drawLayer centres them on a
     * corner of the bounds.
     */
    int handleWidth, handleHeight;
    Bitmap underlay;
    /**
     * Corner code read by drawLayer: 1 top-left, 2 bottom-left, 3 top-right, 4 bottom-right; any
     * other value falls back to top-right.
     */
    int overlayMode;
    float right;
    float left, top;
    float scale;
    /**
     * Radians, converted to degrees in prepareCanvas.
     */
    float rotation;
    int overlayY;
    String label;
    float gestureStartScale;

    int overlayX;
    int underlayMode;
    /**
     * Handle rectangles written only by drawLayer during an active draw; before the first such
     * draw they stay zero, and the overlay and underlay hit tests read them.
     */
    float overlayLeft, overlayTop, overlayRight, overlayBottom;
    float underlayLeft, underlayTop, underlayRight, underlayBottom;
    private int hue;
    Bitmap overlay;

    private boolean underlayVisible;
    private Matrix matrix;

    /**
     * Defaults place the overlay handle bottom-right and the underlay handle top-right. The colour
     * values of 127 are the neutral midpoint used by updateColorFilter.
     */
    public PinchWidget() {
        bottom = right = left = top = 0;
        centerX = centerY = 0;
        scale = 1f;
        rotation = 0f;
        overlayLeft = overlayTop = overlayRight = overlayBottom = 0;
        underlayRight = underlayBottom = underlayLeft = underlayTop = 0;
        active = false;
        activeBorderColor = Color.parseColor("#ff9000");
        inactiveBorderColor = Color.WHITE;
        underlayMode = 3;
        underlayVisible = true;
        overlayMode = 4;
        pixelHitTest = false;
        brightness = 127;
        hue = 127;
        saturation = 127;
        contrast = 127;
        matrix = new Matrix();
        initPaints();
    }

    /**
     * Only stores the bitmap; bounds stay zero until a transform call such as resize computes
     * them.
     */
    public PinchWidget(Bitmap bitmap) {
        this();
        setBitmap(bitmap);
    }

    /**
     * The no-arg constructor runs first, so fields missing from the parcel, such as colours and
     * modes, keep their defaults.
     */
    public PinchWidget(Parcel in) {
        this();
        readFromParcel(in);
    }

    /**
     * Shoelace formula: half the absolute cross product of the two edge vectors from a. For (0,0),
     * (10,0), (0,10) it gives 50.
     */
    private double triangleArea(float[] a, float[] b, float[] c) {
        return Math.abs((a[0] * b[1] + b[0] * c[1] + c[0] * a[1] - b[0] * a[1] - c[0] * b[1] - a[0] * c[1]) / 2.0);
    }

    /**
     * Handles show only while the widget is active and the bitmap is present; otherwise the stored
     * handle rectangle keeps its previous value.
     */
    private void drawLayer(Canvas canvas, Bitmap bmp, int align, int mode) {
        if (!active)
            return;
        if (bmp == null)
            return;

        float sx = right, sy = top;
        switch (align) {
            case 1:
                sx = left;
                break;
            case 2:
                sx = left;
                sy = bottom;
                break;
            case 3:
                break;
            case 4:
                sy = bottom;
                break;
        }
        // handleWidth / 2 is integer division, so a 25-pixel handle extends 12 pixels each way
        // around the corner point.
        float dl = sx - handleWidth / 2;
        float dt = sy - handleHeight / 2;
        float dr = sx + handleWidth / 2;
        float db = sy + handleHeight / 2;
        // Mode 1 records the underlay rectangle; any other mode records the overlay rectangle.
        if (mode == 1) {
            underlayLeft = dl;
            underlayTop = dt;
            underlayRight = dr;
            underlayBottom = db;
        } else {
            overlayLeft = dl;
            overlayTop = dt;
            overlayRight = dr;
            overlayBottom = db;
        }
        Rect destArea = new Rect((int) dl, (int) (dt), (int) (dr), (int) (db));
        Rect srcArea = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        canvas.drawBitmap(bmp, srcArea, destArea, null);
    }

    /**
     * The point must first fall inside the rotated bounds. It is then mapped back through the
     * inverse matrix and divided by scale to reach a bitmap pixel. For example, l = 100, scale = 2
     * and a mapped x of 150 sample column 25. Only a pixel with alpha above zero counts as a hit.
     */
    private boolean hitTestBitmapPixel(float l, float t, float r, float b, float x, float y) {
        boolean hitTestResult = false;
        /*
	     * Invert the matrix because we'll be using pixel data from the untransformed original image.
	     */
        if (hitTestRotatedRect(left, top, right, bottom, x, y)) {
            // With no bitmap to sample, a point inside the bounds counts as a hit.
            if (bitmap == null)
                return true;
            try {
                float[] xy = new float[2];
                xy[0] = x;
                xy[1] = y;
                Matrix inverted = new Matrix();
                matrix.invert(inverted);
                inverted.mapPoints(xy); // xy now contains the transformed coordinates

                float mappedX = xy[0];
                float mappedY = xy[1];
                int pixel = bitmap.getPixel((int) ((mappedX - l) / scale), (int) ((mappedY - t) / scale));
                int alpha = Color.alpha(pixel);
                return alpha > 0;
            } catch (Exception e) {
                return true;
            }

        }
        return hitTestResult;
    }


    /**
     * P lies inside the convex quad when the four triangles it forms with the edges add up to the
     * quad's own area. For a 10×10 square with P at its centre, the four triangles of 25 sum to
     * the quad's 100. A point outside makes the sum larger. The tolerance of 2 square pixels
     * absorbs float error on edges.
     */
    private boolean isPointInQuad(float[] A, float[] B, float[] C, float[] D, float[] P) {
        double area1 = triangleArea(A, B, P);
        double area2 = triangleArea(B, C, P);
        double area3 = triangleArea(C, D, P);
        double area4 = triangleArea(D, A, P);
        double area5 = triangleArea(A, B, C) + triangleArea(C, D, A);
        Logger.debug(getClass(), area1 + area2 + area3 + area4 + "," + area5);
        return (Math.abs(area1 + area2 + area3 + area4 - area5) < 2);

    }

    /**
     * Positive when (x1, y1) is farther from the centre than (x2, y2).
     */
    private float distanceDelta(float x1, float y1, float x2, float y2) {
        return distance(centerX, centerY, x1, y1) - distance(centerX, centerY, x2, y2);
    }

    /**
     * Maps the four unrotated corners through the current matrix, in order, to form the quad. The
     * matrix is whatever prepareCanvas last set, so the test follows the most recent draw.
     */
    private boolean hitTestRotatedRect(float l, float t, float r, float bt, float x, float y) {
        float[] p = new float[2];
        p[0] = x;
        p[1] = y;
        float[] a = new float[2];
        a[0] = l;
        a[1] = t;
        matrix.mapPoints(a);
        float[] b = new float[2];
        b[0] = r;
        b[1] = t;
        matrix.mapPoints(b);
        float[] c = new float[2];
        c[0] = r;
        c[1] = bt;
        matrix.mapPoints(c);
        float[] d = new float[2];
        d[0] = l;
        d[1] = bt;
        matrix.mapPoints(d);
        return isPointInQuad(a, b, c, d, p);
    }

    private float distance(float x, float y, float x2, float y2) {
        float dx = x2 - x;
        float dy = y2 - y;
        float dest = (float) Math.sqrt((dx * dx) + (dy * dy));
        return (dest);
    }

    /**
     * The null checks let readFromParcel call this again without replacing paints, or the colour
     * filter already set on bitmapPaint.
     */
    private void initPaints() {

        if (borderPaint == null) {
            int hWidth = AppUtils.dpToPixels(WFApp.getInstance(), 1.2f);
            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setAntiAlias(true);
            borderPaint.setDither(true);
            borderPaint.setFilterBitmap(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            // Stroke width is twice the 1.2dp border width. A stroke is centred on its line, so it
            // reaches the bitmap edge drawn in draw.
            borderPaint.setStrokeWidth(hWidth * 2);
        }

        if (bitmapPaint == null) {
            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
        }
    }

    public float getCenterX() {
        return centerX;
    }

    public void setCenterX(float x) {
        centerX = x;
    }

    /**
     * Expects resetGestureStart at the start of each gesture. It captures gestureStartScale, and
     * with that left at 0 the scale comes out 0 and clamps to 0.3.
     */
    public void rotateAndScale(float x1, float y1, float x2, float y2) {
        // 1. Rotation.
        float ax = x1 - centerX;
        float ay = y1 - centerY;
        float bx = x2 - centerX;
        float by = y2 - centerY;

        // signed angle between the two vectors from the center
        float delta = -(float) Math.atan2(bx * ay - ax * by, ax * bx + ay * by);
        rotation += delta;

        // 2. Scaling.
        if (gestureStartX == 0) {
            gestureStartX = x1;
            gestureStartY = y1;
        }
        // Relative change in distance from the centre. With a start distance of 100, a current
        // distance of 150 and gestureStartScale 1, the ratio is 0.5 and the next line gives 1.5.
        scale = distanceDelta(x2, y2, gestureStartX, gestureStartY) / distance(centerX, centerY, gestureStartX, gestureStartY);
        scale = gestureStartScale + (scale * gestureStartScale);
        if (scale < 0.3)
            scale = 0.3f;

        updateTransform(centerX, centerY, scale, scale, rotation);
    }


    public void setHandleWidth(int handleWidth) {
        this.handleWidth = handleWidth;
    }

    /**
     * A zero centre coordinate counts as unset and is replaced by half the view size. A 1080×1920
     * view centres at (540, 960). Throws if no bitmap is set, since updateTransform reads its
     * size.
     */
    public void resize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        float cx = centerX, cy = centerY;
        if (centerX == 0) {
            cx = viewWidth * 0.5f;
        }
        if (centerY == 0) {
            cy = viewHeight * 0.5f;
        }
        Logger.debug(getClass(), "mScaleFactor:" + scale);
        updateTransform(cx, cy, scale, scale, rotation);
    }

    /**
     * Recycles the previous bitmap, so nothing else may keep drawing it after the swap.
     */
    public void setBitmap(Bitmap bitmap) {
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
            System.gc();
            System.runFinalization();
        }

        this.bitmap = bitmap;
    }


    /**
     * Order matters: prepareCanvas saves and rotates the canvas, and the restore at the end undoes
     * it. The handles are drawn inside that rotation, so their recorded rectangles share the
     * bitmap's coordinate space.
     */
    public void draw(Canvas canvas) {
        if (bitmap == null)
            return;

        prepareCanvas(canvas);

        int borderWidth = AppUtils.dpToPixels(WFApp.getInstance(), 1.2f);

        // The border rectangle sits one border width outside the bounds on every side.
        Rect borderRect = new Rect((int) (left - borderWidth), (int) (top - borderWidth), (int) (right + borderWidth),
                (int) (bottom + borderWidth));
        borderPaint.setColor((active) ? activeBorderColor : inactiveBorderColor);
        canvas.drawRect(borderRect, borderPaint);
        Rect srcArea = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect dstArea = new Rect((int) left, (int) top, (int) right, (int) bottom);
        canvas.drawBitmap(bitmap, srcArea, dstArea, bitmapPaint);
        // Draw options
        drawUnderlay(canvas);

        drawOverlay(canvas);

        canvas.restore();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public float getLeft() {
        return left;
    }

    public void setContrast(int value) {
        this.contrast = value;
        updateColorFilter();
    }

    public float getRight() {
        return right;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public void setSaturation(int value) {
        this.saturation = value;
        updateColorFilter();
    }

    public float getTop() {
        return top;
    }

    public void setRight(float right) {
        this.right = right;
    }

    public float getBottom() {
        return bottom;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public void setOverlayMode(int frontMode) {
        this.overlayMode = frontMode;
    }

    public String getLabel() {
        return label;
    }

    public void setBottom(float bottom) {
        this.bottom = bottom;
    }

    public void setOverlayY(int offsetX) {
        this.overlayY = offsetX;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setOverlayX(int offsetX) {
        this.overlayX = offsetX;
    }

    public Bitmap getUnderlay() {
        return underlay;
    }

    public void setUnderlayMode(int underlayMode) {
        this.underlayMode = underlayMode;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setInactiveBorderColor(int color) {
        this.inactiveBorderColor = color;
    }

    public int getHue() {
        return hue;
    }

    /**
     * Alpha 128 of 255 applies to the bitmap draw through bitmapPaint.
     */
    public void setHalfAlpha(int halfAlpha) {
        if (bitmapPaint != null) {
            bitmapPaint.setAlpha(128);
        }
    }

    public int getSaturation() {
        return saturation;
    }

    public int getContrast() {
        return contrast;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Call at the start of a gesture: clears the start point and takes the current scale as the
     * base that rotateAndScale multiplies.
     */
    public void resetGestureStart() {
        gestureStartX = gestureStartY = 0;
        gestureStartScale = scale;
    }

    public void reapplyTransform() {
        updateTransform(centerX, centerY, scale, scale, rotation);
    }

    public Bitmap getOverlay() {
        return overlay;
    }

    /**
     * Field order here must match readFromParcel exactly. Bitmaps, modes and colour settings are
     * not written, so a restored widget needs setBitmap before any transform.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(viewWidth);
        dest.writeInt(viewHeight);
        dest.writeFloat(centerX);
        dest.writeFloat(centerY);
        dest.writeFloat(rotation);
        dest.writeFloat(scale);
        dest.writeFloat(right);
        dest.writeFloat(bottom);
        dest.writeFloat(left);
        dest.writeFloat(top);
        dest.writeString(label);

    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    /**
     * Unlike setBitmap, this always clears the field, so a later transform call throws until a new
     * bitmap is set.
     */
    public void releaseBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
        System.gc();
        System.runFinalization();

    }

    public void readFromParcel(Parcel source) {
        initPaints();
        viewWidth = source.readInt();
        viewHeight = source.readInt();
        centerX = source.readFloat();
        centerY = source.readFloat();
        rotation = source.readFloat();
        scale = source.readFloat();
        right = source.readFloat();
        bottom = source.readFloat();
        left = source.readFloat();
        top = source.readFloat();
        this.label = source.readString();
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setUnderlayVisible(boolean underlayVisible) {
        this.underlayVisible = underlayVisible;
    }

    /**
     * Pixel testing adds an alpha check on top of the rotated-rectangle test, so transparent areas
     * inside the bounds miss.
     */
    public boolean isHitBitmap(float x, float y) {
        if (pixelHitTest) {
            return hitTestBitmapPixel(left, top, right, bottom, x, y);
        }

        return hitTestRotatedRect(left, top, right, bottom, x, y);
    }

    /**
     * Clamps each axis to at least 0.3 and stores only scaleX as the uniform scale. For a 200×100
     * bitmap at scale 1.5 centred at (540, 960), half-sizes are 150 and 75, giving bounds 390,
     * 885, 690, 1035. Always returns true.
     */
    protected boolean updateTransform(float cx, float cy, float scaleX, float scaleY, float rotation) {
        if (scaleX < 0.3) {
            scaleX = 0.3f;
        }
        if (scaleY < 0.3) {
            scaleY = 0.3f;
        }
        // Integer halving of the bitmap size, so an odd width loses half a pixel before scaling.
        float hl = (bitmap.getWidth() / 2) * scaleX;
        float ht = (bitmap.getHeight() / 2) * scaleY;

        centerX = cx;
        centerY = cy;
        scale = scaleX;
        this.rotation = rotation;
        left = cx - hl;
        top = cy - ht;
        right = hl + cx;
        bottom = ht + cy;
        return true;
    }

    /**
     * The state's angle replaces rotation outright, unlike rotateAndScale, which adds to it.
     * u_TransformXY keeps the current centre and ignores the gesture position. A shared bit in
     * transform_mode and element_mode switches to separate x and y scales.
     */
    public boolean applyGesture(PinchTypes.PinchState state, int transform_mode, int element_mode,
                                boolean u_TransformXY) {
        float x = state.getX();
        float y = state.getY();
        if (u_TransformXY) {
            x = centerX;
            y = centerY;
        }
        float scaleX = state.getScale();
        float scaleY = state.getScale();
        if ((transform_mode & element_mode) != 0) {
            scaleX = state.getScaleX();
            scaleY = state.getScaleY();
        }
        return updateTransform(x, y, scaleX, scaleY, state.getAngle());
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenterY(float y) {
        centerY = y;
    }

    public void setHandleHeight(int handleHeight) {
        this.handleHeight = handleHeight;
    }

    public void setViewSize(int offsetX, int offsetY) {
        this.viewWidth = offsetX;
        this.viewHeight = offsetY;
    }

    public void setUnderlay(Bitmap b) {
        this.underlay = b;
    }

    protected void drawUnderlay(Canvas canvas) {
        if (underlayVisible) {
            drawLayer(canvas, underlay, underlayMode, 1);
        }
    }

    public void setActive(boolean isActive) {
        active = isActive;
    }

    /**
     * Uses the rectangle from the last active draw, so it needs a draw after the widget became
     * active.
     */
    public boolean isHitUnderlay(float x, float y) {
        if (active && underlayVisible && underlay != null) {
            return hitTestRotatedRect(underlayLeft, underlayTop, underlayRight, underlayBottom, x, y);
        }
        return false;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scaleFactor) {
        this.scale = scaleFactor;
    }

    public void setBrightness(int value) {
        this.brightness = value;
        updateColorFilter();
    }

    public void setOverlay(Bitmap overlay) {
        this.overlay = overlay;
    }

    /**
     * Pairs with the restore at the end of draw. The rotation is stored in radians, turned into
     * degrees, and pivots on centerX/centerY. The matrix is kept in a field so hit tests use the
     * same transform.
     */
    protected void prepareCanvas(Canvas canvas) {
        float cx, cy;
        // Calculate center point
        cx = (((right) + (left)) / 2);
        cy = (((bottom) + (top)) / 2);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.save();

        matrix.setTranslate(cx, cy);
        // The angle is converted from radians to degrees for the pivot rotation about the stored
        // centre.
        matrix.setRotate((rotation * 180.0f) / (float) Math.PI, centerX, centerY);
        canvas.setMatrix(matrix);
    }

    public void setPixelHitTest(boolean pixelHitTest) {
        this.pixelHitTest = pixelHitTest;
    }

    public boolean isHitOverlay(float x, float y) {
        if (active && overlay != null) {
            return hitTestRotatedRect(overlayLeft, overlayTop, overlayRight, overlayBottom, x, y);
        }
        return false;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setHue(int value) {
        this.hue = value;
        updateColorFilter();
    }

    /**
     * Each setting is centred on 127. Brightness adds (value − 127) to red, green and blue, so 0
     * to 254 spans −127 to +127.
     */
    private void updateColorFilter() {
        float v;
        ColorMatrix brightness;
        ColorMatrix hue;
        ColorMatrix saturation;
        float hueHSL_to_RGB;
        ColorMatrix contrast;
        v = (this.brightness - 127);

        brightness = new ColorMatrix(new float[] { 1, 0, 0, 0, v, 0, 1, 0, 0, v, 0, 0, 1, 0, v, 0, 0, 0, 1, 0 });

        // Hue 254 gives 127 / 15.875 = 8, then 8 / 127 × 180 ≈ 11.3 degrees, so the full range
        // turns only about ±11 degrees.
        hueHSL_to_RGB = (((float) this.hue - 127)) / 15.875f;
        float hDegrees = (float) ((hueHSL_to_RGB / 127.0f) * 180.0f);
        hue = new ColorMatrix();
        // The same angle rotates about each of the three colour axes in turn.
        hue.setRotate(0, hDegrees);
        ColorMatrix axis = new ColorMatrix();
        axis.setRotate(1, hDegrees);
        hue.postConcat(axis);
        axis.setRotate(2, hDegrees);
        hue.postConcat(axis);

        // 127 leaves saturation unchanged, 0 makes the image grey, and 254 doubles it.
        v = (float) this.saturation / 127.0f;
        saturation = new ColorMatrix();
        saturation.setSaturation(v);

        // Scales the colour channels only, with no offset; the default 127 gives 255/256, just
        // under 1.
        float contrastValue = (float) ((this.contrast + 128.0) / 256.0);
        contrast = new ColorMatrix(new float[]{contrastValue, 0, 0, 0, 0, 0, contrastValue, 0, 0, 0, 0, 0, contrastValue, 0, 0, 0,
                0, 0, 1, 0});

        // postConcat applies each matrix after the ones before it: brightness, then saturation,
        // hue and contrast.
        ColorMatrix cm = new ColorMatrix();
        cm.postConcat(brightness);
        cm.postConcat(saturation);
        cm.postConcat(hue);
        cm.postConcat(contrast);
        if (bitmapPaint != null)
            bitmapPaint.setColorFilter(new ColorMatrixColorFilter(cm));

    }

    protected void drawOverlay(Canvas canvas) {
        drawLayer(canvas, overlay, overlayMode, 2);
    }

    /**
     * Required by Parcelable; each instance is rebuilt through the Parcel constructor, which runs
     * readFromParcel.
     */
    public static final Creator<PinchWidget> CREATOR = new Creator<PinchWidget>() {
        public PinchWidget createFromParcel(Parcel in) {
            return new PinchWidget(in);
        }

        public PinchWidget[] newArray(int size) {
            return new PinchWidget[size];
        }
    };

}
