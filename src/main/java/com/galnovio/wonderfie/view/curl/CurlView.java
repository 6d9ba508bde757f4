/*
 * Draws the current page bitmap inside the margins and, during a horizontal drag, a neighbouring
 * page sliding in from the edge. updatePages renders the current page through the provider
 * whenever the provider, index, mode, size or resume state changes. The neighbour is rendered
 * during ACTION_MOVE and cached by otherIndex. On finger-up, a drag of more than a quarter of the
 * width towards a page that canTurnTo allows commits the turn. A drag towards a page it rejects
 * reports an over-curl, and a touch that never passed the slop counts as a click.
 */
package com.galnovio.wonderfie.view.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.galnovio.wonderfie.view.CustomViewClickListener;

/**
 * Page view that turns pages by a horizontal swipe: the next page slides over the current one,
 * following the finger. Pages come from a PageProvider, one bitmap each, rendered at the view's
 * size (a plain canvas view in place of an OpenGL page curl).
 */
public class CurlView extends View {
	/**
	 * Pages per view; SHOW_TWO_PAGES halves the page width in pageWidth.
	 */
	public static final int SHOW_ONE_PAGE = 1;
	public static final int SHOW_TWO_PAGES = 2;

	public interface PageProvider {
		int getPageCount();

		void updatePage(CurlPage page, int width, int height, int index);
	}

	public interface SizeChangedObserver {
		void onSizeChanged(int width, int height);
	}

	public interface CurlListener {
		void onCurlStart(int index);

		void onPageChanged(CurlView view, int index);
	}

	public interface OverCurlListener {
		/** over is true at the first page, false at the last. */
		void onOverCurl(CurlView view, boolean over);
	}

	private PageProvider pageProvider;
	private SizeChangedObserver sizeChangedObserver;
	private CurlListener curlListener;
	private OverCurlListener overCurlListener;
	private CustomViewClickListener clickListener;
	private boolean allowLastPageCurl = true;
	private int currentIndex;
	private int viewMode = SHOW_ONE_PAGE;
	/**
	 * Fractions of the view size, not pixels.
	 */
	private final RectF margins = new RectF();
	/**
	 * Both pages are reused: the provider resets and refills them instead of replacing them.
	 */
	private final CurlPage currentPage = new CurlPage();
	private final CurlPage otherPage = new CurlPage();
	/**
	 * Index whose content otherPage holds, or -1 when otherPage is stale or not in use;
	 * updatePages and resetCurl both clear it.
	 */
	private int otherIndex = -1;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final int touchSlop;
	private float downX;
	/**
	 * Horizontal distance from ACTION_DOWN; it is negative when the finger moves left, towards the
	 * next page.
	 */
	private float offset;
	private boolean dragging;
	private boolean curlStarted;
	private boolean paused;

	public CurlView(Context context) {
		this(context, null);
	}

	public CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setPageProvider(PageProvider provider) {
		pageProvider = provider;
		updatePages();
	}

	public void setSizeChangedObserver(SizeChangedObserver observer) {
		sizeChangedObserver = observer;
	}

	public void setOnCurlListener(CurlListener listener) {
		curlListener = listener;
	}

	public void setOnOverCurlListener(OverCurlListener listener) {
		overCurlListener = listener;
	}

	public void setOnClick(CustomViewClickListener listener) {
		clickListener = listener;
	}

	public void setAllowLastPageCurl(boolean allow) {
		allowLastPageCurl = allow;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		int count = pageCount();
		// Clamps into 0..count-1; with no pages the index becomes 0.
		currentIndex = count == 0 ? 0 : Math.max(0, Math.min(index, count - 1));
		updatePages();
	}

	public void setViewMode(int mode) {
		viewMode = mode;
		updatePages();
	}

	/** Margins as fractions (0..1) of the view size. */
	public void setMargins(float left, float top, float right, float bottom) {
		margins.set(left, top, right, bottom);
		invalidate();
	}

	/** Drops any page turn in progress. */
	public void resetCurl() {
		dragging = false;
		curlStarted = false;
		offset = 0;
		otherIndex = -1;
		invalidate();
	}

	/** Asks the provider to render the current page again. */
	public void updatePages() {
		currentPage.reset();
		otherIndex = -1;
		// Nothing is rendered before the view has a size or when the index is past the last page,
		// so the page stays white from reset.
		if (pageProvider != null && getWidth() > 0 && getHeight() > 0 && currentIndex < pageCount()) {
			pageProvider.updatePage(currentPage, pageWidth(), pageHeight(), currentIndex);
		}
		invalidate();
	}

	public void onResume() {
		paused = false;
		updatePages();
	}

	public void onPause() {
		paused = true;
	}

	private int pageCount() {
		return pageProvider == null ? 0 : pageProvider.getPageCount();
	}

	private int pageWidth() {
		int width = (int) (getWidth() * (1 - margins.left - margins.right));
		// With margins of 0.1 on each side and a width of 1000 px, a single page is 800 px and
		// each of two pages is 400 px; the result is never below 1.
		return Math.max(1, viewMode == SHOW_TWO_PAGES ? width / 2 : width);
	}

	private int pageHeight() {
		return Math.max(1, (int) (getHeight() * (1 - margins.top - margins.bottom)));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChangedObserver != null) {
			sizeChangedObserver.onSizeChanged(w, h);
		}
		// A new size re-renders the current page at the new page size; the observer is told first.
		updatePages();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (paused) {
			return;
		}
		int left = (int) (getWidth() * margins.left);
		int top = (int) (getHeight() * margins.top);
		Rect dst = new Rect(left, top, left + pageWidth(), top + pageHeight());
		drawPage(canvas, currentPage, dst, 0);
		if (dragging && otherIndex >= 0) {
			// the turning page follows the finger from its side of the view
			int shift = offset < 0 ? (int) (getWidth() + offset) : (int) (offset - getWidth());
			drawPage(canvas, otherPage, dst, shift);
		}
	}

	private void drawPage(Canvas canvas, CurlPage page, Rect dst, int shift) {
		Bitmap texture = page.getTexture(CurlPage.SIDE_FRONT);
		Rect moved = new Rect(dst);
		moved.offset(shift, 0);
		// A missing or recycled bitmap is drawn as a rectangle of the page's colour instead.
		if (texture != null && !texture.isRecycled()) {
			canvas.drawBitmap(texture, null, moved, paint);
		} else {
			paint.setColor(page.getColor(CurlPage.SIDE_FRONT));
			canvas.drawRect(moved, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			dragging = false;
			curlStarted = false;
			offset = 0;
			return true;
		case MotionEvent.ACTION_MOVE:
			offset = event.getX() - downX;
			// Once past the slop, the gesture stays a drag until finger-up, even if the finger
			// comes back.
			if (!dragging && Math.abs(offset) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				// A drag left targets the next page and a drag right the previous one; if the
				// direction changes mid-gesture, the target changes with it.
				int target = offset < 0 ? currentIndex + 1 : currentIndex - 1;
				if (canTurnTo(target)) {
					// onCurlStart fires once per gesture, at the first move towards a page that
					// can be turned to.
					if (!curlStarted) {
						curlStarted = true;
						if (curlListener != null) {
							curlListener.onCurlStart(currentIndex);
						}
					}
					// The neighbour is rendered only when the target changes, not on every move.
					if (otherIndex != target && pageProvider != null) {
						otherPage.reset();
						pageProvider.updatePage(otherPage, pageWidth(), pageHeight(), target);
						otherIndex = target;
					}
				} else {
					// When the page cannot be turned that way, nothing slides in.
					otherIndex = -1;
				}
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				if (clickListener != null) {
					clickListener.onCustomViewClick(event);
				}
			} else {
				int target = offset < 0 ? currentIndex + 1 : currentIndex - 1;
				// A commit needs a drag of more than a quarter of the width: more than 250 px in a
				// 1000 px view.
				if (canTurnTo(target) && Math.abs(offset) > getWidth() / 4f) {
					currentIndex = target;
					updatePages();
					if (curlListener != null) {
						curlListener.onPageChanged(this, currentIndex);
					}
				} else if (!canTurnTo(target) && overCurlListener != null) {
					// target < 0 means the pull went past the first page.
					overCurlListener.onOverCurl(this, target < 0);
				}
			}
			// Each finger-up clears the drag state, a committed turn included.
			resetCurl();
			return true;
		case MotionEvent.ACTION_CANCEL:
			resetCurl();
			return true;
		}
		return super.onTouchEvent(event);
	}

	private boolean canTurnTo(int index) {
		int count = pageCount();
		if (index < 0 || index >= count) {
			return false;
		}
		// without allowLastPageCurl the last page cannot be turned away from
		return allowLastPageCurl || currentIndex < count - 1 || index < currentIndex;
	}
}
