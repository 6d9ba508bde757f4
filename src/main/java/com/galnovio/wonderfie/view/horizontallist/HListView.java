/*
 * Horizontal list view that adds only the three standard view constructors, each passing straight
 * to AbsHListView, which supplies all list behaviour.
 */
package com.galnovio.wonderfie.view.horizontallist;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Horizontally scrolling list of adapter items.
 */
public class HListView extends AbsHListView {

	public HListView(Context context) {
		super(context);
	}

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
