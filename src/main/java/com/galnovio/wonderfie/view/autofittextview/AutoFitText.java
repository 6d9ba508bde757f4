package com.galnovio.wonderfie.view.autofittextview;

import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Text size arithmetic for fitting text into a box.
 */
public class AutoFitText {

	/** The largest text size (px) whose line height fits into height. */
	public static float measureFitSize(TextPaint paint, float height) {
		TextPaint probe = new TextPaint(paint);
		float low = 0;
		float high = Math.max(1, height * 2);
		while (high - low > 0.5f) {
			float mid = (low + high) / 2;
			probe.setTextSize(mid);
			Paint.FontMetrics metrics = probe.getFontMetrics();
			if (metrics.descent - metrics.ascent <= height) {
				low = mid;
			} else {
				high = mid;
			}
		}
		return low;
	}

	/**
	 * The largest size between low and high (in px) at which text fits targetWidth in at most
	 * maxLines lines, found to within precision.
	 */
	public static float fitTextSize(CharSequence text, TextPaint paint, float targetWidth, int maxLines,
			float low, float high, float precision, DisplayMetrics displayMetrics) {
		TextPaint probe = new TextPaint(paint);
		while (high - low > precision) {
			float mid = (low + high) / 2;
			probe.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mid, displayMetrics));
			if (fits(text, probe, targetWidth, maxLines)) {
				low = mid;
			} else {
				high = mid;
			}
		}
		probe.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, high, displayMetrics));
		return fits(text, probe, targetWidth, maxLines) ? high : low;
	}

	private static boolean fits(CharSequence text, TextPaint paint, float targetWidth, int maxLines) {
		if (text == null || text.length() == 0) {
			return true;
		}
		if (maxLines == 1) {
			return paint.measureText(text, 0, text.length()) <= targetWidth;
		}
		StaticLayout layout = new StaticLayout(text, paint, (int) Math.max(1, targetWidth),
				Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
		if (layout.getLineCount() > maxLines) {
			return false;
		}
		for (int i = 0; i < layout.getLineCount(); i++) {
			if (layout.getLineWidth(i) > targetWidth) {
				return false;
			}
		}
		return true;
	}
}
