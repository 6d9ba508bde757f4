/*
 * Keeps one image's box as a centre, scale and rotation plus four edges derived from them, and
 * draws and hit-tests that box on a canvas. updateTransform, reached from setBitmap and
 * applyGesture, is the only method that recomputes the edges; the plain setters just store values.
 * draw saves the canvas matrix after rotating, and isHitBitmap and isHitUnderlay map box corners
 * through it and test the touch point with a triangle-area check. Each colour setter rebuilds one
 * combined colour matrix on the paint.
 */
package com.galnovio.wonderfie.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.view.multiview.PinchTypes;
import com.galnovio.wonderfie.view.multiview.PinchWidget;

/**
 * Draws one bitmap stretched into the box boxLeft..boxBottom, rotated about the box centre, with
 * colour adjustments and an optional handle bitmap on the top-right corner.
 */
public class PinchFrontWidget extends PinchWidget {
	/**
	 * boxRotation is in radians; boxScale holds only the x scale of the last transform.
	 */
	private float boxCenterX = 0;
	private float boxCenterY = 0;
	private float boxScale = 1f;
	private float boxRotation = 0;
	private Paint paint;
	/**
	 * Colour values start at 127, the neutral point in updateColorFilter for brightness, hue and
	 * saturation.
	 */
	private int brightness = 127;
	private int hue = 127;
	private int saturation = 127;
	private int contrast = 127;
	/**
	 * Box edges in canvas coordinates before rotation; only updateTransform writes them.
	 */
	private float boxLeft;
	private float boxRight;
	private float boxTop;
	private float boxBottom;

	/**
	 * Gates the handle bitmap (overlay) in both drawUnderlay and isHitUnderlay.
	 */
	private boolean overlayVisible = true; 
	private boolean borderVisible = true;
	private String label = "";
	
	private Paint borderPaint;

	/**
	 * Shoelace formula, half the absolute cross product: (0,0),(10,0),(0,10) gives 100/2 = 50.
	 */
	private double triangleArea(float[] who, float[] bar, float[] tail) {
		return Math.abs((who[0] * bar[1] + bar[0] * tail[1] + tail[0] * who[1]
				- bar[0] * who[1] - tail[0] * bar[1] - who[0] * tail[1]) / 2.0);
	}

	/**
	 * A point inside a convex quad splits it into four triangles whose areas add up to the quad's
	 * area; for a point outside, the sum is larger. For the square (0,0),(10,0),(10,10),(0,10),
	 * Q=(5,5) gives 4×25 = 100, which equals the quad's area, so it is inside. Q=(15,5) gives
	 * 25+25+25+75 = 150, so it is outside. The tolerance is 2 square pixels.
	 */
	private boolean isPointInQuad(float[] A, float[] B, float[] C, float[] D,
			float[] Q) {
		double area = triangleArea(A, B, Q) + triangleArea(B, C, Q)
				+ triangleArea(C, D, Q) + triangleArea(D, A, Q);
		double areaSquare = triangleArea(A, B, C)
				+ triangleArea(C, D, A);
		Logger.debug(getClass(),area + "," + areaSquare);
		return Math.abs(area - areaSquare) < 2;
	}

	public PinchFrontWidget() {
		initPaints();
	}

	private void initPaints() {
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	/**
	 * Rebuilds the whole filter from all four values, so each setter can change one value without
	 * losing the others. Until a setter runs, the paint has no colour filter at all.
	 */
	private void updateColorFilter() {
		// 亮度调整
		int value = brightness - 127;
		ColorMatrix cMatrix = new ColorMatrix();
		cMatrix.set(new float[] { 1, 0, 0, 0, value, 0, 1, 0, 0, value, 0, 0,
				1, 0, value, 0, 0, 0, 1, 0 });

		// 色调调整
		float H = ((hue - 127f) / (127f / 8f) / 127f * 180);
		ColorMatrix hueMatrix = new ColorMatrix();
		hueMatrix.setRotate(0, H);// R
		ColorMatrix axisMatrix = new ColorMatrix();
		axisMatrix.setRotate(1, H);// G
		hueMatrix.postConcat(axisMatrix);
		axisMatrix.setRotate(2, H);// B
		hueMatrix.postConcat(axisMatrix);

		// 饱和度调整
		float S = saturation / 127f;
		ColorMatrix saturationMatrix = new ColorMatrix();
		saturationMatrix.setSaturation(S);

		// 对比度调整
		float contrastS = (float) ((contrast + 128.0) / 256.0);
		ColorMatrix contrastMatrix = new ColorMatrix();
		contrastMatrix.set(new float[] { contrastS, 0, 0, 0, 0, 0, contrastS,
				0, 0, 0, 0, 0, contrastS, 0, 0, 0, 0, 0, 1, 0 });

		// postConcat applies each matrix after the previous one, so colours pass through
		// brightness, saturation, hue and then contrast.
		ColorMatrix drawMatrix = new ColorMatrix();
		drawMatrix.postConcat(cMatrix);
		drawMatrix.postConcat(saturationMatrix);
		drawMatrix.postConcat(hueMatrix);
		drawMatrix.postConcat(contrastMatrix);

		paint.setColorFilter(new ColorMatrixColorFilter(drawMatrix));
	}

	@Override
	public float getCenterX() {
		return boxCenterX;
	}

	/**
	 * overlay is the handle bitmap drawn at the top-right corner; matrix is set by draw.
	 */
	private Bitmap bitmap;
	Bitmap overlay;
	int handlerWidth;
	int handlerHeight;

	/**
	 * Stores the value only; the edges, and so the drawn position, change only when
	 * updateTransform runs.
	 */
	@Override
	public void setCenterX(float x) {
		boxCenterX = x;
	}

	@Override
	public void setHandleWidth(int w) {
		handlerWidth = w;
	}

	@Override
	public void setHandleHeight(int h) {
		handlerHeight = h;
	}

	@Override
	public void setBitmap(Bitmap bmp) {
		bitmap = bmp;
	    // Recomputes the edges for the new bitmap's size, using boxScale for both axes.
	    updateTransform(boxCenterX, boxCenterY, boxScale, boxScale, boxRotation);
	}

	Matrix matrix;

	@Override
	public void draw(Canvas canvas) {
		if (bitmap == null) {
			return;
		}
		// Rotation is about the midpoint of the edges, which matches boxCenterX/Y after
		// updateTransform but not after setCenterX/Y alone.
		float centerX = (boxRight + boxLeft) / 2;
		float centerY = (boxBottom + boxTop) / 2;
		canvas.save();
		canvas.translate(centerX, centerY);
		// boxRotation is kept in radians; the canvas wants degrees.
		canvas.rotate(boxRotation * 180 / (float) Math.PI);
		canvas.translate(-centerX, -centerY);
		// Both hit tests map corners through this matrix, so they need at least one draw call
		// first.
		matrix = canvas.getMatrix();
		// The border is 2dp wide, which is also borderPaint's stroke width; borderPaint itself is
		// created on the first draw only.
		int border = AppUtils.dpToPixels(WFApp.getInstance(), 2);
		
		if (borderPaint == null) {
			borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			borderPaint.setAntiAlias(true);
			borderPaint.setDither(true);
			borderPaint.setFilterBitmap(true);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(border);
		}
		if (this.isActive() && borderVisible) {
			// The rectangle is pushed out by a full stroke width and the stroke is centred on it,
			// so the stroke lies outside the bitmap.
			Rect borderRect = new Rect((int)boxLeft - border, (int) boxTop - border, (int) boxRight + border,
					(int) boxBottom + border);
			borderPaint.setColor(Color.parseColor("#ff9000"));
			canvas.drawRect(borderRect, borderPaint);
		}
		// The whole bitmap is stretched into the box, whose edges are truncated to ints.
		Rect rect1 = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Rect rect2 = new Rect((int)(boxLeft), (int)(boxTop), (int)(boxRight),
				(int)(boxBottom));
		canvas.drawBitmap(bitmap, rect1, rect2, paint);
		
		// Drawn before restore, so the handle rotates with the box.
		drawUnderlay(canvas);
		canvas.restore();
	}

	@Override
	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public void setUnderlayVisible(boolean visible) {
		this.overlayVisible = visible;
	}

	@Override
	public boolean applyGesture(PinchTypes.PinchState event, int touchers, int mode,
			boolean restoreAllCenter) {
		float cx = event.getX();
		float cy = event.getY();
		if (restoreAllCenter) {
			cx = boxCenterX;
			cy = boxCenterY;
		}
		boolean polish = (touchers & mode) != 0;

		float ds = polish ? event.getScaleX() : event.getScale();
		float ss = polish ? event.getScaleY() : event.getScale();
		float ra = event.getAngle();

		return updateTransform(cx, cy, ds, ss, ra);
	}

	@Override
	public boolean isHitBitmap(float x, float y) {
		float[] p = { x, y };
		float[] p1 = { boxLeft, boxTop };
		matrix.mapPoints(p1);
		float[] p2 = { boxRight, boxTop };
		matrix.mapPoints(p2);
		float[] p3 = { boxRight, boxBottom };
		matrix.mapPoints(p3);
		float[] p4 = { boxLeft, boxBottom };
		matrix.mapPoints(p4);
		return isPointInQuad(p1, p2, p3, p4, p);
	}

	@Override
	protected boolean updateTransform(float centerX, float centerY,
			float ScaleX, float ScaleY, float angle) {
		float width = (bitmap.getWidth() / 2) * ScaleX;
		float height = (bitmap.getHeight() / 2) * ScaleY;
		boxCenterX = centerX;
		boxCenterY = centerY;
		boxScale = ScaleX;
		boxRotation = angle;
		
		boxLeft = centerX - width;
		boxTop = centerY - height;
		boxRight = centerX + width;
		boxBottom = centerY + height;
		return true;
	}
	
	@Override
	public float getCenterY() {
		return boxCenterY;
	}

	@Override
	public void setCenterY(float y) {
		boxCenterY = y;
	}

	@Override
	public void setUnderlay(Bitmap bitmap) {
		overlay = bitmap;
		
	}

	@Override
	protected void drawUnderlay(Canvas canvas) {
		if (this.isActive() && overlayVisible && overlay != null) {
			if (handlerWidth == 0) {
				handlerWidth = overlay.getWidth();
			}
			if (handlerHeight == 0) {
				handlerHeight = overlay.getHeight();
			}
	
			float left = boxRight - handlerWidth / 2;
			float top = boxTop - handlerHeight / 2;
			float right = boxRight + handlerWidth / 2;
			float bottom = boxTop + handlerHeight / 2;
			Rect rect2 = new Rect((int) left, (int) top, (int) right,
					(int) bottom);
			Rect rect1 = new Rect(0, 0, overlay.getWidth(), overlay.getHeight());
			canvas.drawBitmap(overlay, rect1, rect2, null);
		}
		
	}

	@Override
	public boolean isHitUnderlay(float x,float y) {
		if (!this.isActive() || !overlayVisible || overlay == null) {
			return false;
		}
		float left = boxRight - handlerWidth / 2;
		float top = boxTop - handlerHeight / 2;
		float right = boxRight + handlerWidth / 2;
		float bottom = boxTop + handlerHeight / 2;
		float[] p = {x, y};
		float[] p1 = {left, top};
		matrix.mapPoints(p1);
		float[] p2 = {right, top};
		matrix.mapPoints(p2);
		float[] p3 = {right, bottom};
		matrix.mapPoints(p3);
		float[] p4 = {left, bottom};
		matrix.mapPoints(p4);
		return isPointInQuad(p1, p2, p3, p4, p);
	}

	@Override
	public float getScale() {
		return boxScale;
	}

	@Override
	public void setScale(float scale) {
		boxScale = scale;
	}

	@Override
	public void setBrightness(int ProgressValue) {
		brightness = ProgressValue;
		updateColorFilter();
	}

	@Override
	public float getRotation() {
		return boxRotation;
	}

	@Override
	public void setRotation(float rotation) {
		boxRotation = rotation;
		
	}

	@Override
	public void setHue(int ProgressValue) {
		hue = ProgressValue;
		updateColorFilter();
	}

	@Override
	public float getLeft() {
		return boxLeft;
	}

	@Override
	public void setContrast(int ProgressValue) {
		contrast = ProgressValue;
		updateColorFilter();
	}

	@Override
	public float getRight() {
		return boxRight;
	}

	@Override
	public void setSaturation(int ProgressValue) {
		saturation = ProgressValue;
		updateColorFilter();
	}

	@Override
	public float getTop() {
		return boxTop;
	}

	@Override
	public float getBottom() {
		return boxBottom;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	public Bitmap getUnderlay() {
		return overlay;
	}

	@Override
	public int getBrightness() {
		return brightness;
	}

	@Override
	public int getHue() {
		return hue;
	}

	@Override
	public int getSaturation() {
		return saturation;
	}

	@Override
	public int getContrast() {
		return contrast;
	}

}
