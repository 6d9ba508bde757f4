/*
 * A HorizontalScrollView that passes every scroll position change, with the old and new offsets,
 * to one ScrollChangedListener.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports its scrolling to a ScrollChangedListener.
 */
public class MenuHorizontalScrollView extends HorizontalScrollView {
	private ScrollChangedListener changedListener;

	public MenuHorizontalScrollView(Context context) {
		super(context);
	}

	public MenuHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MenuHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setChangedListener(ScrollChangedListener listener) {
		changedListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The base class handles the scroll first, so the listener sees the view already at its
		// new offset.
		super.onScrollChanged(l, t, oldl, oldt);
		if (changedListener != null) {
			// Passing this lets one listener serve several scroll views and tell them apart.
			changedListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}
}
