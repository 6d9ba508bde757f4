/*
 * Holds at most one child: the adapter's view for currentPage, which showPage replaces on each
 * flip or data change. A DataSetObserver clamps the page into the new range when the adapter's
 * data changes. onInterceptTouchEvent takes vertical swipes from the children, and onTouchEvent
 * judges them on finger-up. A swipe of more than a sixth of the height flips one page, a swipe
 * past either end reports an over-flip, and a gesture that never passed the slop reports a click.
 */
package com.galnovio.wonderfie.view.filpview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.galnovio.wonderfie.view.CustomViewClickListener;

/**
 * Shows one adapter page at a time and flips to the next or previous page on a vertical swipe
 * (up for next). Pulling past either end reports an over-flip.
 */
public class FlipView extends FrameLayout {

	public interface OnFlipListener {
		void onFlipped(FlipView view, int position, long id);
	}

	public interface OnOverFlipListener {
		/** overFlippingPrevious is true at the first page, false at the last. */
		void onOverFlip(FlipView view, FlipPage mode, boolean overFlippingPrevious, float overFlipDistance,
				float flipDistancePerPage);
	}

	private ListAdapter adapter;
	/**
	 * -1 when there is no adapter or it has no items.
	 */
	private int currentPage = -1;
	private View currentView;
	private OnFlipListener onFlipListener;
	private OnOverFlipListener onOverFlipListener;
	private CustomViewClickListener clickListener;
	private FlipPage overFlipMode = FlipPage.GLOW;
	private final int touchSlop;
	private float downX, downY;
	private boolean dragging;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Clamps the old page into the new range (0 when empty) and rebuilds it without
			// notifying the flip listener.
			showPage(Math.min(Math.max(currentPage, 0), Math.max(getPageCount() - 1, 0)), false);
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public FlipView(Context context) {
		this(context, null);
	}

	public FlipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(ListAdapter newAdapter) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = newAdapter;
		// Resetting to -1 makes page 0 of the new adapter count as a changed page.
		currentPage = -1;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		showPage(0, false);
	}

	public int getPageCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void flipTo(int page) {
		showPage(page, true);
	}

	public void setOnFlipListener(OnFlipListener listener) {
		onFlipListener = listener;
	}

	public void setOnOverFlipListener(OnOverFlipListener listener) {
		onOverFlipListener = listener;
	}

	public void setOverFlipMode(FlipPage mode) {
		overFlipMode = mode;
	}

	public void setOnClick(CustomViewClickListener listener) {
		clickListener = listener;
	}

	private void showPage(int page, boolean notify) {
		if (currentView != null) {
			// The old page view is dropped each time, and getView gets null as convertView, so no
			// view is reused.
			removeView(currentView);
			currentView = null;
		}
		int count = getPageCount();
		if (count == 0) {
			currentPage = -1;
			return;
		}
		page = Math.max(0, Math.min(page, count - 1));
		// Computed before currentPage is updated, so flipTo on the current page adds a fresh view
		// but does not call the listener.
		boolean changed = page != currentPage;
		currentPage = page;
		currentView = adapter.getView(page, null, this);
		addView(currentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if (notify && changed && onFlipListener != null) {
			onFlipListener.onFlipped(this, page, adapter.getItemId(page));
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A scrolling parent must not take the vertical swipe that turns the page.
			getParent().requestDisallowInterceptTouchEvent(true);
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			// A mostly vertical move past the slop is taken from the children and becomes a flip
			// drag.
			if (Math.abs(ev.getY() - downY) > touchSlop && Math.abs(ev.getY() - downY) > Math.abs(ev.getX() - downX)) {
				dragging = true;
				return true;
			}
			// A mostly horizontal move releases the parent again, so a parent that scrolls
			// horizontally can take the gesture.
			if (Math.abs(ev.getX() - downX) > touchSlop && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			return false;
		case MotionEvent.ACTION_UP:
			// Reports a tap that a child is handling. A tap that no child took is reported from
			// onTouchEvent, which is why each tap is reported only once.
			if (!dragging && clickListener != null) {
				clickListener.onCustomViewClick(ev);
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			// Here any vertical move past the slop counts, even a mostly horizontal one.
			if (Math.abs(ev.getY() - downY) > touchSlop) {
				dragging = true;
			} else if (!dragging && Math.abs(ev.getX() - downX) > touchSlop
					&& Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			return true;
		case MotionEvent.ACTION_UP:
			float distance = ev.getY() - downY;
			if (!dragging) {
				if (clickListener != null) {
					clickListener.onCustomViewClick(ev);
				}
			} else {
				// Swiping down (positive distance) goes back one page; swiping up goes forward.
				boolean previous = distance > 0;
				int target = previous ? currentPage - 1 : currentPage + 1;
				if (target < 0 || target >= getPageCount()) {
					if (onOverFlipListener != null) {
						// Passes the pull length, and the view height as the flip distance per
						// page.
						onOverFlipListener.onOverFlip(this, overFlipMode, previous, Math.abs(distance), getHeight());
					}
				} else if (Math.abs(distance) > getHeight() / 6f) {
					showPage(target, true);
				}
			}
			dragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			return true;
		default:
			return true;
		}
	}
}
