/*
 * Shows a bitmap that the user can drag with one finger and scale and rotate with two, by editing
 * the single Matrix it is drawn with. The bitmap is set directly, or for setImageBitmap(String) it
 * is loaded at view size once the view has a width. When `matrix` is null, onDraw builds a matrix
 * that centres the bitmap in the middle two thirds of the view. Gestures then rebuild the matrix
 * from savedMatrix, which is captured at each finger-down, and getState and setMatrix let callers
 * read or restore the transform.
 */
package com.galnovio.graphlibray.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.galnovio.graphlibray.file.FileUtils;
import com.galnovio.wonderfie.util.ImageDisplayer;

/**
 * A simple touch-enabled view that allows image panning, zooming and
 * rotation.
 */
public class TouchImageView extends View {

	/**
	 * Transform used for drawing; null makes the next onDraw compute the initial fit.
	 */
	Matrix matrix;

	private Paint paint;

	/**
	 * Rebuilt from savedMatrix on every move, so each event applies the whole gesture to the start
	 * state instead of adding small steps.
	 */
	Matrix workMatrix = new Matrix();

	/**
	 * Snapshot of `matrix` taken when a finger goes down.
	 */
	Matrix savedMatrix = new Matrix();

	// 0: none, 1: drag, 2: zoom and rotate
	int mode = 0;

	boolean pendingFlag = false;

	PointF startPoint = new PointF();

	float startX = 0;
	float startY = 0;

	PointF midPoint = new PointF();

	/**
	 * Spacing and angle at second-finger-down, the baselines for the scale ratio and the rotation
	 * delta.
	 */
	float initialDistance = 1f;

	float initialAngle = 0f;

	Bitmap bitmap;

	private GestureDetector gestureDetector;

	String imagePath;

	private ImageDisplayer bitmapLoader;

	private boolean touchDisabled;

	private int viewWidth;

	private int viewHeight;

	private float scale;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initPaint(context);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initPaint(context);
	}

	/**
	 * Distance between the first two pointers; needs at least two pointers.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Loads only once the view has a width and a path is set, asking for a bitmap sized to the
	 * view.
	 */
	private void loadBitmap() {

		if (viewWidth > 0 && !TextUtils.isEmpty(imagePath)) {
			if (bitmapLoader == null) {
				bitmapLoader = new ImageDisplayer(Bitmap.Config.ARGB_8888);
			}
			bitmap = bitmapLoader.loadBitmapWithOptions(imagePath, new ImageSize(viewWidth, viewHeight));
		}
	}

	private void initPaint(Context context) {
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	private void computeMidPoint(PointF point, MotionEvent event) {
		point.set((event.getX(0) + event.getX(1)) / 2,
				(event.getY(0) + event.getY(1)) / 2);
	}

	/**
	 * Angle, in degrees from -180 to 180, of the line from pointer 1 to pointer 0.
	 */
	private float rotation(MotionEvent event) {
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}

	public Bitmap getFrontBitmap() {
		return bitmap;
	}

	public Matrix getState() {
		return matrix;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (bitmap != null) {
			// Turns on antialiasing and bitmap filtering for the scaled and rotated draw.
			canvas.setDrawFilter(new android.graphics.PaintFlagsDrawFilter(0,
					Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

			canvas.save();
			if (matrix == null) {
				matrix = new Matrix();

				// Fits the bitmap into two thirds of the view and centres it. For example, a
				// 900x1200 view and a 1200x800 bitmap give a 600x800 box and scale min(0.5, 1.0) =
				// 0.5. The result is a 600x400 image at x 150, y 200 + 200 = 400.
				int maxWidth = viewWidth * 2 / 3;
				int maxHeight = viewHeight * 2 / 3;

				float horizontalScale = maxWidth / (float)bitmap.getWidth();
				float verticalScale = maxHeight / (float)bitmap.getHeight();

				scale = Math.min(horizontalScale, verticalScale);
				matrix.setScale(scale, scale);

				float translateX = (viewWidth - maxWidth) / 2 + (maxWidth - bitmap.getWidth() * scale) / 2;
				float translateY = (viewHeight - maxHeight) / 2 + (maxHeight - bitmap.getHeight() * scale) / 2;
				matrix.postTranslate(translateX, translateY);
			}

			canvas.drawBitmap(bitmap, matrix, paint);
			canvas.restore();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (getWidth() > 0) {
			viewWidth = getWidth();
			viewHeight = getHeight();

			// When setImageBitmap(String) ran before layout, the load it deferred happens here.
			if (bitmap == null) {
				loadBitmap();
			}
		}
	}

	private float[] matrixValues = new float[9];

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Returning false when touch is disabled or there is no bitmap lets the event go to other
		// handlers.
		if (touchDisabled || bitmap == null) {
			return false;
		}

		try {

			// The detector sees every event, but its result does not change the handling below.
			if (gestureDetector != null) {
				gestureDetector.onTouchEvent(event);
			}

			boolean handled;
			switch (event.getAction() & MotionEvent.ACTION_MASK) {

			// first finger down only
			case MotionEvent.ACTION_DOWN:
				mode = 1;
				startX = event.getX();
				startY = event.getY();
				savedMatrix.set(matrix);

				handled = true;
				break;

			// second finger down
			case MotionEvent.ACTION_POINTER_DOWN:
				// Scale and rotation are measured against these values and pivot on the midpoint
				// fixed here, which is not updated while moving.
				mode = 2;
				initialDistance = spacing(event);
				initialAngle = rotation(event);
				savedMatrix.set(matrix);
				computeMidPoint(midPoint, event);

				handled = true;
				break;

			// a non-primary finger lifted
			case MotionEvent.ACTION_POINTER_UP:

				// last finger lifted
			case MotionEvent.ACTION_UP:

				mode = 0;
				handled = true;
				break;

			// finger(s) moving
			case MotionEvent.ACTION_MOVE:
				// E.g. spacing growing from 100 to 150 while the angle goes from 10 to 40 scales
				// by 1.5 and rotates by 30 degrees about the midpoint.
				if (mode == 2) {
					workMatrix.set(savedMatrix);

					float newAngle = rotation(event);

					float newDistance = spacing(event);
					float scale = newDistance / initialDistance;
					workMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
					workMatrix.postRotate(newAngle - initialAngle, midPoint.x, midPoint.y);

					matrix.set(workMatrix);

				} else if (mode == 1) {

					// Offset from where the first finger went down; after a pinch ends, mode is 0
					// and moves are ignored until a new down.
					workMatrix.set(savedMatrix);

					float translateX = event.getX() - startX;
					float translateY = event.getY() - startY;
					workMatrix.postTranslate(translateX, translateY);

					matrix.set(workMatrix);

				} else {
					// A move with no active mode consumes the event without redrawing.
					return true;
				}

				invalidate();
				handled = true;
				break;

			default:
				handled = true;
				break;
			}

			return handled;

		} catch (Exception e) {
			// Any exception during gesture handling leaves the event unhandled instead of
			// propagating.
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Resets the transform without recycling the previous bitmap.
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.matrix = null;
		invalidate();
	}

	/**
	 * Keeps the current matrix, so the new bitmap is drawn with the existing pan, zoom and
	 * rotation.
	 */
	public void setBmp(Bitmap bitmap) {
		this.bitmap = bitmap;
		invalidate();
	}

	public void setDisableTouch(boolean disableTouch) {
		this.touchDisabled = disableTouch;
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	public void setImageBitmap(Bitmap value) {
		// The old bitmap is recycled here, so callers must not use it afterwards.
		FileUtils.recycleBitmap(this.bitmap);
		this.bitmap = value;
		this.matrix = null;
		invalidate();
	}

	/**
	 * If the view is not laid out yet, loadBitmap does nothing and onSizeChanged loads the bitmap
	 * later.
	 */
	public void setImageBitmap(String path) {
		this.imagePath = path;
		this.matrix = null;
		FileUtils.recycleBitmap(this.bitmap);
		this.bitmap = null;
		loadBitmap();
		invalidate();
	}

	public void setMatrix(Matrix matrix) {
		// Stored by reference, so later gestures change the caller's Matrix object.
		this.matrix = matrix;
	}
}
