package com.galnovio.wonderfie.view;

import android.view.MotionEvent;

/**
 * Told about a tap on a page view (curl or flip) that did not turn the page.
 */
public interface CustomViewClickListener {
	void onCustomViewClick(MotionEvent event);
}
