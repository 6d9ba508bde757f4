/*
 * An ImageView that clips its drawn image to corners set through setRadii or setCornerRadius,
 * greys while pressed if it is clickable, and calls a DrawEndListener with its size after each
 * draw. The clip path is rebuilt in every onDraw from the radii array and the current size.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView with rounded corners that greys itself while pressed (if clickable) and reports
 * the size it was drawn at.
 */
public class MyImageView extends ImageView {
	/**
	 * Four x/y pairs in the order Path.addRoundRect expects: top-left, top-right, bottom-right,
	 * bottom-left. Both values of a pair are equal, so each corner is a circular arc.
	 */
	private final float[] radii = new float[8];
	private final Path clipPath = new Path();
	private final RectF bounds = new RectF();
	private DrawEndListener drawEndListener;

	public MyImageView(Context context) {
		super(context);
		initTouch();
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTouch();
	}

	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTouch();
	}

	private void initTouch() {
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A view that takes no clicks is left ungreyed.
				if (!isClickable() && !isLongClickable()) {
					return false;
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					clearColorFilter();
				}
				// Returning false lets the normal click and long-click handling still run.
				return false;
			}
		});
	}

	/** Removes the press highlight. */
	public void clearTouchListener() {
		// Removes any touch listener, not only this one.
		setOnTouchListener(null);
	}

	public void setRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
		radii[0] = radii[1] = topLeft;
		radii[2] = radii[3] = topRight;
		radii[4] = radii[5] = bottomRight;
		radii[6] = radii[7] = bottomLeft;
		invalidate();
	}

	public void setCornerRadius(float radius) {
		setRadii(radius, radius, radius, radius);
	}

	public void setDrawEnd(DrawEndListener listener) {
		drawEndListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Clipping happens only if some radius is above 0; all zeros draw the plain image.
		boolean rounded = false;
		for (float radius : radii) {
			rounded |= radius > 0;
		}
		if (rounded) {
			bounds.set(0, 0, getWidth(), getHeight());
			clipPath.reset();
			clipPath.addRoundRect(bounds, radii, Path.Direction.CW);
			canvas.save();
			canvas.clipPath(clipPath);
			// Only the image drawn by onDraw is clipped; the background, drawn before onDraw,
			// keeps square corners.
			super.onDraw(canvas);
			canvas.restore();
		} else {
			super.onDraw(canvas);
		}
		if (drawEndListener != null) {
			// Runs on every redraw, so the listener can be called many times with the same size.
			drawEndListener.onDrawn(getWidth(), getHeight());
		}
	}

	public interface DrawEndListener {
		void onDrawn(int width, int height);
	}
}
