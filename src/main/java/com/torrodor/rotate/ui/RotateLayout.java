/*
 * Hosts one inflated child and turns it by a multiple of 90 degrees, swapping width and height for
 * quarter turns. setOrientation stores the angle and requests a new layout. onMeasure measures the
 * child with swapped specs where needed, reports the rotated size, and sets the child's rotation
 * and translation about a top-left pivot. onLayout then places the child at its unrotated size.
 */
package com.torrodor.rotate.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RotateLayout extends ViewGroup implements Orientable {
	private View child;
	private int orientation;

	@Override
	public void setOrientation(int orientation) {
		// Angles are reduced modulo 360, so 450 becomes 90. Only 0, 90, 180 and 270 match the
		// switches in measure and layout.
		orientation %= 360;
		if (this.orientation == orientation) return;

		this.orientation = orientation;
		requestLayout();
	}

	public RotateLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		setBackgroundResource(android.R.color.transparent);
	}

	@Override protected void onFinishInflate() {
		child = getChildAt(0);

		if (child != null) {
			// Rotating about the top-left corner lets the translations in onMeasure be plain width
			// or height offsets.
			child.setPivotX(0);
			child.setPivotY(0);
		}

		super.onFinishInflate();
	}

	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = r - l, height = b - t;

		switch (orientation) {
			case 0:
			case 180:
				child.layout(0, 0, width, height);
				break;
			case 90:
			case 270:
				child.layout(0, 0, height, width);
				break;
		}
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0, height = 0;

		switch (orientation) {
			case 0:
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
				width = child.getMeasuredWidth();
				height = child.getMeasuredHeight();
				break;
			case 90:
				measureChild(child, heightMeasureSpec, widthMeasureSpec);
				width = child.getMeasuredHeight();
				height = child.getMeasuredWidth();
				break;
			case 180:
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
				width = child.getMeasuredWidth();
				height = child.getMeasuredHeight();
				break;
			case 270:
				measureChild(child, heightMeasureSpec, widthMeasureSpec);
				width = child.getMeasuredHeight();
				height = child.getMeasuredWidth();
				break;
		}

		setMeasuredDimension(width, height);

		switch (orientation) {
			case 0:
				child.setTranslationX(0);
				child.setTranslationY(0);
				break;
			case 90:
				child.setTranslationX(0);
				// Example: a child measured 100×50 at 90 makes this view 50×100. Rotating by -90
				// about the top-left puts the child at y -100..0, and shifting it down by 100
				// brings it into 0..100.
				child.setTranslationY(height);
				break;
			case 180:
				child.setTranslationX(width);
				child.setTranslationY(height);
				break;
			case 270:
				child.setTranslationX(width);
				child.setTranslationY(0);
				break;
		}

		// Rotated by -orientation degrees.
		child.setRotation(-orientation);
	}
}
