/*
 * Draws a circle outline that previews the pen size inside a square view sized from the screen
 * width. The pen diameter is (size - 2) * (level + 1) / 5, so levels 0 to 4 give one to five
 * fifths of the usable width. It is worked out on the first measure and in setPenSizeLevel, and
 * each new value is passed to the SizeChangeListener.
 */
package com.galnovio.graphlibray.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.DeviceUtils;

public class PenView extends View {
	private Paint paint;
	private SizeChangeListener sizeChangeListener;
	/**
	 * -1 means the diameter has not been worked out yet.
	 */
	private int penSize = -1;
	private int size;
	private int penSizeLevel = 2;

	public PenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public PenView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaint();
	}

	private void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Centred in the square; size / 2 and penSize / 2 use integer division.
		canvas.drawCircle(size / 2, size / 2, penSize / 2, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int max = AppUtils.dpToPixels(getContext(), 40.0F);
		// The cast requires the view's context to be an Activity.
		int screenWidth = DeviceUtils
				.getActivityScreenWidth((Activity) getContext());

		if (screenWidth <= 0 || max <= 0) {
			return;
		}
		// The side is 6% of the screen width minus 8 px, capped at 40 dp; e.g. a 1080 px screen
		// gives 3240 / 50 = 64, minus 8 = 56.
		size = screenWidth * 3 / 50 - 8;
		if (max < size) {
			size = max;
		}

		// penSize starts at -1, so the stored level (3/5 by default) is set and reported only on
		// the first measure. A size picked later through setPenSizeLevel is kept.
		if (penSize < 0) {
			penSize = (size - 2) * (penSizeLevel + 1) / 5;
			if (sizeChangeListener != null) {
				sizeChangeListener.onPenSizeChanged(penSize);
			}
		}
		setMeasuredDimension(size, size);
	}

	public void setOnSizeChangeLinstener(SizeChangeListener linstener) {
		this.sizeChangeListener = linstener;
	}

	public void setPenColor(int color) {
		if (paint != null) {
			paint.setColor(color);
		}
		invalidate();
	}

	/**
	 * Before the first measure, size is still 0, so only the level is stored; onMeasure then
	 * applies it.
	 */
	public void setPenSizeLevel(int level) {
		penSizeLevel = level;
		if (size <= 0) {
			return;
		}
		penSize = (size - 2) * (level + 1) / 5;
		if (sizeChangeListener != null) {
			sizeChangeListener.onPenSizeChanged(penSize);
		}
		invalidate();
	}

	// penSize 变化时回调
	public interface SizeChangeListener {

		public void onPenSizeChanged(int size);
	}
}
