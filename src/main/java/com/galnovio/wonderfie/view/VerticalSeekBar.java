/*
 * Turns a horizontal SeekBar on its side. The measure and size callbacks swap width and height, so
 * the superclass lays out a horizontal bar of the rotated size, and onDraw rotates the canvas so
 * that bar appears vertical. Touches are mapped to progress here rather than in the superclass.
 * The listener is kept locally so start, change and stop can be reported from that mapping.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar drawn and dragged bottom (0) to top (max).
 */
public class VerticalSeekBar extends SeekBar {
	/**
	 * Local copy of the listener so onTouchEvent can call it directly.
	 */
	private OnSeekBarChangeListener changeListener;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		changeListener = listener;
		super.setOnSeekBarChangeListener(listener);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Gives the superclass swapped dimensions, so its track is as long as this view is tall.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures as a horizontal bar with the specs swapped, then swaps the result back so the
		// view takes up the rotated box.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Rotating by -90 turns the left-to-right track into bottom-to-top, and the translate
		// shifts the rotated drawing back into view.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Runs the size callback again after the change, so the superclass gets the swapped
		// dimensions again.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (changeListener != null) {
				changeListener.onStartTrackingTouch(this);
			}
			// fall through
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// Track length in pixels: the height inside the vertical padding.
			int height = getHeight() - getPaddingTop() - getPaddingBottom();
			if (height > 0) {
				// Y is clamped to the track and then inverted, so the bottom is 0 and the top is
				// max. With a height of 200 and max 100, a touch 50 px below the top padding gives
				// round(100*150/200) = 75.
				float y = Math.max(0, Math.min(height, event.getY() - getPaddingTop()));
				int progress = Math.round(getMax() * (height - y) / height);
				// The listener hears only real changes, and each one is flagged as coming from the
				// user.
				if (progress != getProgress()) {
					super.setProgress(progress);
					if (changeListener != null) {
						changeListener.onProgressChanged(this, progress, true);
					}
				}
				onSizeChanged(getWidth(), getHeight(), 0, 0);
			}
			// ACTION_UP passes through the same progress update first, so the last finger position
			// is applied before tracking stops.
			if (event.getAction() == MotionEvent.ACTION_UP && changeListener != null) {
				changeListener.onStopTrackingTouch(this);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (changeListener != null) {
				changeListener.onStopTrackingTouch(this);
			}
			break;
		}
		return true;
	}
}
