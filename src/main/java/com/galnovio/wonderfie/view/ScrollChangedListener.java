package com.galnovio.wonderfie.view;

import android.widget.HorizontalScrollView;

/**
 * Told each time a MenuHorizontalScrollView scrolls.
 */
public interface ScrollChangedListener {
	void onScrollChanged(HorizontalScrollView scrollView, int l, int t, int oldl, int oldt);
}
