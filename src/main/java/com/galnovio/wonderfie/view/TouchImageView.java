package com.galnovio.wonderfie.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Photo slot of an album page: an ImageView whose image one finger drags and two fingers zoom
 * and rotate. Until the user moves it (or after resetImage) the image fills the view, centred.
 * It also keeps the face area the image was placed by and the width the slot was laid out for.
 */
public class TouchImageView extends ImageView {
	/** null means "fill the view on the next draw". */
	private Matrix matrix;
	private final Matrix savedMatrix = new Matrix();
	private final PointF start = new PointF();
	private final PointF mid = new PointF();
	private float initialDistance = 1f;
	private float initialAngle;
	// 0: none, 1: drag, 2: zoom and rotate
	private int mode;
	private GestureDetector gestureDetector;
	private boolean changed;
	private Rect faceRect;
	private int baseWidth;

	public TouchImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	/** The live matrix of the image, null until the image was first drawn or set. */
	public Matrix getState() {
		return matrix;
	}

	public void setMatrix(Matrix matrix) {
		this.matrix = matrix;
		if (matrix != null) {
			setImageMatrix(matrix);
		}
		invalidate();
	}

	/** Drops the user's moves: the image fills the view again on the next draw. */
	public void resetImage() {
		matrix = null;
		changed = false;
		invalidate();
	}

	public boolean isChanged() {
		return changed;
	}

	public void resetChanged() {
		changed = false;
	}

	public Rect getFaceRect() {
		return faceRect;
	}

	public void setFaceRect(Rect faceRect) {
		this.faceRect = faceRect;
	}

	public int getBaseWidth() {
		return baseWidth;
	}

	public void setBaseWidth(int baseWidth) {
		this.baseWidth = baseWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		if (matrix == null && drawable != null && getWidth() > 0 && getHeight() > 0
				&& drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			// Centre-crop: a 1000x500 image in a 600x600 view is scaled by 1.2 and shifted -300.
			float scale = Math.max(getWidth() / (float) drawable.getIntrinsicWidth(),
					getHeight() / (float) drawable.getIntrinsicHeight());
			matrix = new Matrix();
			matrix.setScale(scale, scale);
			matrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2,
					(getHeight() - drawable.getIntrinsicHeight() * scale) / 2);
			setImageMatrix(matrix);
		}
		super.onDraw(canvas);
	}

	private static float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private static float rotation(MotionEvent event) {
		return (float) Math.toDegrees(Math.atan2(event.getY(0) - event.getY(1), event.getX(0) - event.getX(1)));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(event);
		}
		if (getDrawable() == null || matrix == null) {
			return gestureDetector != null;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mode = 1;
			start.set(event.getX(), event.getY());
			savedMatrix.set(matrix);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() >= 2) {
				mode = 2;
				initialDistance = Math.max(1f, spacing(event));
				initialAngle = rotation(event);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				savedMatrix.set(matrix);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mode = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == 1) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == 2 && event.getPointerCount() >= 2) {
				matrix.set(savedMatrix);
				float scale = spacing(event) / initialDistance;
				matrix.postScale(scale, scale, mid.x, mid.y);
				matrix.postRotate(rotation(event) - initialAngle, mid.x, mid.y);
			} else {
				break;
			}
			changed = true;
			setImageMatrix(matrix);
			invalidate();
			break;
		}
		return true;
	}
}
