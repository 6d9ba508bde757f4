/*
 * An ImageView that gives press feedback: on touch down it greys itself if it is clickable or
 * long-clickable, and clears that on release or cancel. An optional callback hears press and
 * release; cancel clears the grey but does not call onReleased. The listener returns false, so
 * normal click handling still runs.
 */
package com.galnovio.graphlibray.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.galnovio.wonderfie.util.AppUtils;

public class MyImageView extends ImageView {
	private TouchCallback touchCallback;

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTouch();
	}

	public MyImageView(Context context) {
		super(context);
		initTouch();
	}

	/**
	 * A later setOnTouchListener call replaces this listener and ends the press feedback.
	 */
	public void initTouch() {
		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if(isClickable() || isLongClickable()) {
						AppUtils.setGrayFilter((ImageView)v);
					}
					if (touchCallback != null) {
						touchCallback.onPressed();
					}
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if(isClickable() || isLongClickable()) {
						AppUtils.clearGrayFilter((ImageView)v);
					}
					if (touchCallback != null) {
						touchCallback.onReleased();
					}
				}
				if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					if(isClickable() || isLongClickable()) {
						AppUtils.clearGrayFilter((ImageView)v);
					}
				}
				return false;
			}
		});
	}

	public void setOnTouch(TouchCallback callback) {
		touchCallback = callback;
	}

    public interface TouchCallback {
        void onPressed();

        void onReleased();
    }
}
