package com.galnovio.wonderfie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView whose finger scrolling can be switched off (while a child is being edited);
 * smoothScrollBy still moves it.
 */
public class HvScrollView extends ScrollView {
	private boolean canScroll = true;

	public HvScrollView(Context context) {
		super(context);
	}

	public HvScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HvScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setCanScroll(boolean canScroll) {
		this.canScroll = canScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return canScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return canScroll && super.onTouchEvent(ev);
	}
}
