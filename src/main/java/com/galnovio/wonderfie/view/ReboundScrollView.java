/*
 * Makes the scroll view's single child bounce. A drag past the top or bottom edge shifts the
 * child's layout by half the finger travel. On release, the child animates back and is laid out
 * again at the bounds saved in the last layout pass. Edge flags are sampled on touch down and
 * re-sampled during moves until an edge is reached, so the offset is measured from the point where
 * the edge was hit.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

public class ReboundScrollView extends ScrollView {

	/**
	 * 手指按下Y
	 */
	private float downY;

	/**
	 * 滚动显示内容
	 */
	private android.view.View contentView;
	
	/**
	 * Child bounds from the most recent onLayout; the resting position the child returns to after
	 * a bounce.
	 */
	private Rect contentRect = new Rect();

	private boolean atTop = false;
	
	private boolean atBottom = false;

	private boolean isMoving = false;
	
	public ReboundScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 判断是否在顶部
	 */
	private boolean isAtTop() {
		// Also true when the content height is less than the viewport height plus the scroll
		// offset, which includes content shorter than the view.
		return getScrollY() == 0
				|| contentView.getHeight() < getHeight() + getScrollY();
	}

	/**
	 * 判断是否在底部
	 */
	private boolean isAtBottom() {
		return contentView.getHeight() <= getHeight() + getScrollY();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

    @Override
    protected void onFinishInflate() {
        // Only the first child is tracked. Without a child, onTouchEvent falls back to plain
        // scrolling.
        if (getChildCount() > 0) {
            contentView = getChildAt(0);
        }
    }
    
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (contentView == null)
            return;
        contentRect.set(
                contentView.getLeft(),
                contentView.getTop(),
                contentView.getRight(),
                contentView.getBottom());
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (contentView == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// 判断是否不能向上移动 或 不能向下移动
			atTop = isAtTop();
			atBottom = isAtBottom();
			// 记录手指按下所在Y轴的位置
			downY = ev.getY();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// 判断是否需要做上下移动动画
			if (atTop || atBottom) {
				// 手指滚动偏移量
				int scrolledY = (int) (ev.getY() - downY);
				boolean correctTouch = false;
                if (atTop && scrolledY > 0) {
					correctTouch = true;
				}
				if (atBottom && scrolledY < 0) {
					correctTouch = true;
				}
				// When both flags hold, the content fits inside the view, so a drag in either
				// direction bounces.
				if (atBottom && atTop) {
					correctTouch = true;
				}
				if (correctTouch) {
					// 左右不移动 只移动Y轴 移动位置大小为手指移动偏离值的一半
					int delta = (int) (scrolledY * 0.5f);
					// For example, an 80 px drag down from the top edge lays the child out 40 px
					// lower until release.
					contentView.layout(contentRect.left, contentRect.top + delta, contentRect.right, contentRect.bottom + delta);
					isMoving = true;
				}
			} else {
				// 记录手指按下所在Y轴的位置
				downY = ev.getY();
				// 判断是否不能向上移动 或 不能向下移动
				atTop = isAtTop();
				atBottom = isAtBottom();
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
    		// 是否需要动画
    		if (isMoving) {
    			// 开启动画
    			TranslateAnimation ta = new TranslateAnimation(0, 0, contentView.getTop(), contentRect.top);
    			ta.setDuration(300);
    			// The layout is restored right after the animation starts, and the flags are
    			// cleared so the next touch samples the edges again.
    			contentView.startAnimation(ta);
    			// 设置回到正常的布局位置
    			contentView.layout(contentRect.left, contentRect.top, contentRect.right, contentRect.bottom);
    			// 将标志位设回false
    			atTop = false;
    			atBottom = false;
    			isMoving = false;
    		}
			break;
		}
		}
		return super.onTouchEvent(ev);
	}

}
