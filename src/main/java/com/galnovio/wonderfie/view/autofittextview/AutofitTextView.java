/*
 * Keeps the text as large as it can be, up to maxTextSize, while it fits the width inside the
 * horizontal padding in the allowed lines, and never smaller than minTextSize. Width changes, text
 * changes and each setter call refit. refit binary-searches a size with AutoFitText.fitTextSize
 * and applies it in pixels.
 */
package com.galnovio.wonderfie.view.autofittextview;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text, down to a minimum size, until it fits its width.
 */
public class AutofitTextView extends TextView {
	private boolean sizeToFit = true;
	private float minTextSize;
	private float maxTextSize;
	/**
	 * True while refit sets the size, so a callback that arrives during that call does not start a
	 * nested refit.
	 */
	private boolean fitting;

	public AutofitTextView(Context context) {
		this(context, null);
	}

	public AutofitTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AutofitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The size from XML or the theme becomes the upper bound of the search.
		maxTextSize = getTextSize();
		// The default floor is 8 sp converted to pixels.
		minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8,
				context.getResources().getDisplayMetrics());
	}

	public void setSizeToFit(boolean sizeToFit) {
		this.sizeToFit = sizeToFit;
		refit();
	}

	/** Minimum size in sp. */
	public void setMinTextSize(int minSize) {
		minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, minSize,
				getResources().getDisplayMetrics());
		refit();
	}

	public void setMaxTextSize(int unit, float size) {
		maxTextSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
		refit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A change of height alone does not refit, because the fit depends only on width.
		if (w != oldw) {
			refit();
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refit();
	}

	private void refit() {
		if (!sizeToFit || fitting) {
			return;
		}
		int targetWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		if (targetWidth <= 0 || maxTextSize <= 0) {
			return;
		}
		// Without a finite positive line limit, the text is fitted to one line.
		int maxLines = getMaxLines() > 0 && getMaxLines() < Integer.MAX_VALUE ? getMaxLines() : 1;
		TextPaint paint = new TextPaint(getPaint());
		// Searches 0..maxTextSize to within 0.5 px on a copy of the paint, so the view's own paint
		// is untouched during the search.
		float size = AutoFitText.fitTextSize(getText(), paint, targetWidth, maxLines, 0, maxTextSize, 0.5f,
				getResources().getDisplayMetrics());
		fitting = true;
		// The minimum beats the fit: text that does not fit even at minTextSize is still set at
		// minTextSize.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(minTextSize, size));
		fitting = false;
	}
}
