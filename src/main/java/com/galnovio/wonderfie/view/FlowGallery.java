/*
 * Draws a Gallery as a cover flow: every child except the selected one is drawn through a Camera
 * matrix that turns it about the Y axis and pushes it back by an amount tied to its distance from
 * the centre. centerX, the middle of the padded content area, is set in onSizeChanged and read by
 * computeChildMatrix on each draw. Flings step through items by key handling, and exceptions from
 * touch handling are caught.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

public class FlowGallery extends Gallery {
	private Camera camera = new Camera();
	private int maxRotationAngle = 45;
	private int maxZoom = -120;
	private int centerX;

	public FlowGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private Matrix computeChildMatrix(View view) {
		final int childW = view.getMeasuredWidth();
		final int childH = view.getHeight();
		final Matrix imageMatrix = new Matrix();
		camera.save();
		camera.translate(0.0f, 0.0f, -maxZoom);
		final int viewCenter = view.getLeft() + (view.getWidth() >> 1);
		final int halfChildHeight = childH >> 1;
		// The angle grows with the distance from the centre measured in child widths; with childW
		// 200 and a child centred 100 px left of centerX it is (100 / 200) * 45 = 22, and it is
		// then clamped to plus or minus maxRotationAngle.
		int rotationAngle = (int) (((float) (centerX - viewCenter)) / childW * maxRotationAngle);

		if (Math.abs(rotationAngle) > maxRotationAngle) {
			if (rotationAngle < 0) {
				rotationAngle = -maxRotationAngle;
			} else {
				rotationAngle = maxRotationAngle;
			}
		}

		int absAngle = Math.abs(rotationAngle);
		if (absAngle < maxRotationAngle) {
			// With the default of -120, the first translate moves by +120 and this one by -120 +
			// 1.5 * angle, so the net depth is 1.5 * angle, e.g. 33 for 22 degrees; a clamped
			// child keeps the full 120.
			float zoomAmount = (float) (maxZoom + absAngle * 1.5);
			camera.translate(0.0f, 0.0f, zoomAmount);
		}

		camera.rotateY(rotationAngle);
		camera.getMatrix(imageMatrix);
		// Moves the rotation pivot to (viewCenter, halfChildHeight) and back again.
		imageMatrix.preTranslate(-viewCenter, -halfChildHeight);
		imageMatrix.postTranslate(viewCenter, halfChildHeight);
		camera.restore();
		return imageMatrix;
	}

	private boolean isRightward(MotionEvent ev1, MotionEvent ev2) {
		return ev2.getX() > ev1.getX();
	}

	private int getCenterOfCoverflow() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean result;
		if (getSelectedView() != child) {
			final int saveCount = canvas.save();
			canvas.concat(computeChildMatrix(child));
			result = super.drawChild(canvas, child, drawingTime);
			canvas.restoreToCount(saveCount);
		} else {
			result = super.drawChild(canvas, child, drawingTime);
		}
		return result;
	}

	public int getMaxRotationAngle() {
		return maxRotationAngle;
	}

	public int getMaxZoom() {
		return maxZoom;
	}

	@Override
	public boolean onFling(MotionEvent ev1, MotionEvent ev2, float velocityX, float velocityY) {
		int keyCode;
		if (isRightward(ev1, ev2)) {
			// A rightward fling acts as D-pad left and steps one item toward the start, so a fling
			// moves by single items rather than by its velocity.
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		} else {
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		onKeyDown(keyCode, null);
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		centerX = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			return super.onTouchEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An exception during touch handling is printed and the event is reported as unhandled.
		return false;
	}

	public void setMaxRotationAngle(int maxRotationAngle) {
		this.maxRotationAngle = maxRotationAngle;
	}

	public void setMaxZoom(int maxZoom) {
		this.maxZoom = maxZoom;
	}
}
