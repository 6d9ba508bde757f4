/*
 * Wraps a list or grid in a vertical layout with a header above it and a footer below it, and
 * turns vertical drags at either end of the list into pull-down refresh or pull-up load-more
 * gestures. The header's top margin is the one offset that drives everything. It rests at minus
 * the header height, reaches zero to show the header, and reaches minus header-plus-footer height
 * to shift the whole column up and reveal the footer. onInterceptTouchEvent decides whether a drag
 * belongs to this view, onTouchEvent moves and settles the margin, and the listener's handler must
 * later call onRefreshComplete.
 */
package com.galnovio.wonderfie.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnovio.wonderfiebasic.R;
import com.galnovio.wonderfie.log.Logger;

public class PullToRefreshView extends LinearLayout {
	private static final String TAG = "PullToRefreshView";
	// refresh states
	private static final int HEADER_STATE_REFRESHING = 4;
	/**
	 * State values shared by headerState and footerState. Both fields start at 0, which matches
	 * none of these, until the first drag or load sets them.
	 */
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	/**
	 * Accumulated absolute horizontal and vertical travel since ACTION_DOWN, plus the previous
	 * event position, so that mostly horizontal gestures are left to the children.
	 */
	private float xDistance, yDistance, lastTouchX, lastTouchY;
	private Activity activity;
	private AdapterView<?> contentView;
	private int footerHeight;
	private View footerView;
	private ImageView footerImage;
	private TextView footerText;
	private ProgressBar footerProgress;
	private LayoutInflater inflater;
	private RotateAnimation rotateUpAnimation;
	private RotateAnimation rotateDownAnimation;
	private int headerHeight;
	private View headerView;
	private ImageView headerImage;
	private ProgressBar headerProgress;
	private TextView headerText;
	private int headerState;
	/**
	 * Raw screen Y values. downRawY and moveRawY are recorded in dispatchTouchEvent for the scroll
	 * listener's slop check; lastRawY is the reference point for drag deltas in the intercept and
	 * touch handlers.
	 */
	private int downRawY, lastRawY, moveRawY;
	private int footerState;
	/**
	 * Page number passed to onLoadMore. The scroll listener increments it and startRefresh resets
	 * it to 0.
	 */
	private int pageIndex;
	private OnRefreshListener refreshListener;
	private AbsListView.OnScrollListener scrollListener;
	private boolean touchLocked;
	private int touchSlop;
	/**
	 * Set by isRefreshViewScroll, startRefresh and showFooterLoading. Read on release and in
	 * onRefreshComplete to decide whether the header or the footer is being handled.
	 */
	private int pullDirection;// 0 pull up,1 pull down
	/**
	 * Total item count at the last automatic load trigger. The scroll listener ignores further
	 * triggers until the adapter's count differs from this.
	 */
	private int lastTotalCount;
	/**
	 * Read when the header (constructor) and footer (onFinishInflate) are added. Changing them
	 * later through the setters only gates gesture handling; it does not add or remove those
	 * views.
	 */
	private boolean loadMoreEnabled = true;
	private boolean pullToRefreshEnabled = true;

	/**
	 * The context is cast to Activity, so this view must be created with an Activity context;
	 * onRefreshComplete uses it to post to the UI thread.
	 */
	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (Activity) context;
		init();
	}

	/**
	 * Measures a child that has not been laid out yet, so its height can be read before the first
	 * layout pass. A positive layout height is used exactly; otherwise the height is unconstrained
	 * and the child reports its natural height.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * Decides whether a vertical move of deltaY raw pixels becomes a pull gesture, and records its
	 * direction in pullDirection. Positive deltaY means the finger is moving down.
	 */
	private boolean isRefreshViewScroll(int deltaY) {
		Logger.debug(getClass(), "mHeaderState:" + headerState
				+ ",mFooterState:" + footerState);
		// No new gesture starts while either end is already loading.
		if (headerState == HEADER_STATE_REFRESHING
				|| footerState == HEADER_STATE_REFRESHING) {
			return false;
		}
		Logger.debug(getClass(), "isRefreshViewScroll：" + contentView);
		if (contentView != null) {
			Logger.debug(getClass(), "isRefreshViewScroll 2");
			if (deltaY > 0) {
				View firstChild = contentView.getChildAt(0);
				Logger.debug(getClass(), "child:" + firstChild);
				// An empty list has no first child, so any downward drag counts as a pull to
				// refresh.
				if (firstChild == null) {
					pullDirection = 1;
					return true;
				}
				Logger.debug(getClass(),
						"pos:" + contentView.getFirstVisiblePosition());
				Logger.debug(getClass(), "top:" + firstChild.getTop());
				if (contentView.getFirstVisiblePosition() == 0
						&& firstChild.getTop() == 0) {
					pullDirection = 1;
					return true;
				}
				int listViewTop = firstChild.getTop();
				int listViewPaddingTop = contentView.getTop();
				Logger.debug(getClass(), "adapterTop:" + listViewPaddingTop);
				// Also accepts a first item whose top is at or below the list's own top offset
				// within this layout.
				if (contentView.getFirstVisiblePosition() == 0
						&& listViewTop >= listViewPaddingTop) {
					pullDirection = 1;
					return true;
				}
			} else if (deltaY < 0) {
				// Pull-up needs the last adapter item to be on screen with its bottom within this
				// view's height. An empty list returns false here.
				int lastChildIndex = contentView.getChildCount() - 1;
				View lastChild = contentView.getChildAt(lastChildIndex);
				if (lastChild == null) {
					return false;
				}
				if (lastChild.getBottom() <= getHeight()
						&& contentView.getLastVisiblePosition() == contentView
								.getCount() - 1) {
					pullDirection = 0;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Applies the damped move, then switches between the two states. When the margin reaches 0 the
	 * header is fully shown, and the arrow rotates up once. Between minus headerHeight and 0 the
	 * arrow rotates back down, but only if it had pointed up. A margin at or below minus
	 * headerHeight changes nothing.
	 */
	private void updateHeaderState(int deltaY) {
		int newTopMargin = moveHeaderBy(deltaY);
		if (newTopMargin >= 0 && headerState != RELEASE_TO_REFRESH) {
			headerText.setText("");
			headerImage.clearAnimation();
			headerImage.startAnimation(rotateUpAnimation);
			headerState = RELEASE_TO_REFRESH;
		} else if (newTopMargin < 0 && newTopMargin > -headerHeight) {
			if (headerState == RELEASE_TO_REFRESH) {
				headerImage.clearAnimation();
				headerImage.startAnimation(rotateDownAnimation);
			}
			headerText.setText("");
			headerState = PULL_TO_REFRESH;
		}
	}

	/**
	 * Same pattern for the footer, which shows when the header margin goes negative. For example,
	 * with headerHeight 60 and footerHeight 50, a margin of -110 or lower means release-to-load; a
	 * smaller magnitude means pull-up.
	 */
	private void updateFooterState(int deltaY) {
		int newTopMargin = moveHeaderBy(deltaY);
		if (Math.abs(newTopMargin) >= headerHeight + footerHeight
				&& footerState != RELEASE_TO_REFRESH) {
			footerText.setText("");
			footerImage.clearAnimation();
			footerImage.startAnimation(rotateUpAnimation);
			footerState = RELEASE_TO_REFRESH;
		} else if (Math.abs(newTopMargin) < headerHeight + footerHeight) {
			if (footerState == RELEASE_TO_REFRESH) {
				footerImage.clearAnimation();
				footerImage.startAnimation(rotateDownAnimation);
			}
			footerText.setText("");
			footerState = PULL_TO_REFRESH;
		}
	}

	/**
	 * Adds 30% of the finger delta to the header's top margin and returns the result: a margin of
	 * -60 with a delta of +100 becomes -30. During a pull-up, a downward move is ignored while the
	 * margin's magnitude is at most headerHeight. During a pull-down, an upward move is ignored
	 * while that magnitude is at least headerHeight. Returns 0 and moves nothing when there is no
	 * header.
	 */
	private int moveHeaderBy(int deltaY) {
		if (headerView == null) {
			return 0;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerView
				.getLayoutParams();
		int newTopMargin = (int) (lp.topMargin + 0.3f * deltaY);
		if (loadMoreEnabled && deltaY > 0 && pullDirection == 0
				&& Math.abs(lp.topMargin) <= headerHeight) {
			return lp.topMargin;
		}
		if (pullToRefreshEnabled && deltaY < 0 && pullDirection == 1
				&& Math.abs(lp.topMargin) >= headerHeight) {
			return lp.topMargin;
		}
		lp.topMargin = newTopMargin;
		headerView.setLayoutParams(lp);
		invalidate();
		return lp.topMargin;
	}

	/**
	 * Builds the two 250 ms arrow rotations, each holding its end angle, reads the system touch
	 * slop and adds the header. This runs in the constructor, before the XML children are added,
	 * so the header becomes the first child.
	 */
	private void init() {
		ViewConfiguration configuration = ViewConfiguration
				.get(activity);
		touchSlop = configuration.getScaledTouchSlop();
		rotateUpAnimation = new RotateAnimation(0.0F, -180.0F,
				Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF,
				0.5F);
		rotateUpAnimation.setInterpolator(new LinearInterpolator());
		rotateUpAnimation.setDuration(250L);
		rotateUpAnimation.setFillAfter(true);
		rotateDownAnimation = new RotateAnimation(-180.0F, 0.0F,
				Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF,
				0.5F);
		rotateDownAnimation.setInterpolator(new LinearInterpolator());
		rotateDownAnimation.setDuration(250L);
		rotateDownAnimation.setFillAfter(true);
		inflater = LayoutInflater.from(getContext());
		initLayout();
	}

	/**
	 * Inflated without attaching, measured, then added at its measured height. Its top margin of
	 * minus that height places it just above the visible area.
	 */
	private void addHeaderView() {
		if (!pullToRefreshEnabled){
			return;
		}
		Logger.debug(getClass(), "addHeaderView");
		headerView = inflater.inflate(R.layout.refresh_header, this, false);
		headerImage = ((ImageView) headerView
				.findViewById(R.id.pull_to_refresh_image));
		headerText = ((TextView) headerView
				.findViewById(R.id.pull_to_refresh_text));
		headerText.setText("");
		headerProgress = ((ProgressBar) headerView
				.findViewById(R.id.pull_to_refresh_progress));
		measureView(headerView);
		headerHeight = headerView.getMeasuredHeight();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, headerHeight);
		lp.topMargin = (-headerHeight);
		addView(headerView, lp);
	}

	/**
	 * Appended after the XML children, so it sits below the list. It is revealed only when the
	 * header margin drops below minus headerHeight.
	 */
	private void addFooterView() {
		if (!loadMoreEnabled){
			return;
		}
		Logger.debug(getClass(), "addFooterView");
		footerView = inflater.inflate(R.layout.refresh_footer, this, false);
		footerImage = ((ImageView) footerView
				.findViewById(R.id.pull_to_load_image));
		footerText = ((TextView) footerView
				.findViewById(R.id.pull_to_load_text));
		footerText.setText("");
		footerProgress = ((ProgressBar) footerView
				.findViewById(R.id.pull_to_load_progress));
		measureView(footerView);
		footerHeight = footerView.getMeasuredHeight();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, footerHeight);

		addView(footerView, lp);
	}

	private int getHeaderTopMargin() {
		if (headerView == null) {
			return 0;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerView
				.getLayoutParams();
		return lp.topMargin;
	}

	/**
	 * Vertical orientation matters because the header's margin shifts every child after it,
	 * including the footer.
	 */
	private void initLayout() {
		setOrientation(LinearLayout.VERTICAL);
		if (!loadMoreEnabled && !pullToRefreshEnabled){
			return;
		}
		addHeaderView();
	}

	/**
	 * Runs from onFinishInflate, once the XML children exist: the footer is appended first, then
	 * the list is looked up.
	 */
	private void loadFooter() {
		Logger.debug(getClass(), "loadFooter");
		addFooterView();
		findContentView();
	}

	/**
	 * Takes the first AdapterView among the direct children as the content and throws if there is
	 * none. setOnScrollListener depends on this lookup having run.
	 */
	private void findContentView() {
		int count = getChildCount();
		Logger.debug(getClass(), "count:" + count);
		for (int i = 0; i < count; i++) {
			View view = getChildAt(i);
			Logger.debug(getClass(), "view:" + view);
			if (view instanceof AdapterView<?>) {
				contentView = (AdapterView<?>) view;
				Logger.debug(getClass(), "initContentAdapterView:"
						+ contentView);
				if (contentView != null) {
					return;
				}
			}
		}
		if (contentView == null) {
			throw new IllegalArgumentException(
					"must contain a AdapterView or ScrollView in this layout!");
		}
	}

	/**
	 * Keeps the footer in view while loading by fixing the margin at minus header-plus-footer
	 * height, and swaps the arrow for the progress bar. The footer stays in the loading state
	 * until onRefreshComplete.
	 */
	private void showFooterLoading() {
		footerState = HEADER_STATE_REFRESHING;
		pullDirection = 0;
		int top = headerHeight + footerHeight;
		Logger.debug(getClass(), "top:" + top);
		setHeaderTopMargin(-top);
		footerImage.setVisibility(View.GONE);
		footerImage.clearAnimation();
		footerImage.setImageDrawable(null);
		footerProgress.setVisibility(View.VISIBLE);
		footerText.setText(R.string.wf_basic_loading);
	}

	/**
	 * True when the finger has moved up by at least the touch slop since ACTION_DOWN. For example,
	 * with slop 16, a down at 800 and a current Y of 780 give 20. Both values are recorded only
	 * while load-more is enabled.
	 */
	private boolean isScrolledPastSlop() {
		return downRawY - moveRawY >= touchSlop;
	}

	/**
	 * Sets the margin directly, without the damping and limits of moveHeaderBy.
	 */
	private void setHeaderTopMargin(int topMargin) {
		if (headerView == null) {
			return;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerView
				.getLayoutParams();
		lp.topMargin = (topMargin);
		headerView.setLayoutParams(lp);
		invalidate();
	}

	public void hideFooterView() {
		if (footerView != null) {
			footerView.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the whole header (margin 0) with a progress bar and calls onRefresh. It resets
	 * pageIndex and lastTotalCount so the scroll trigger counts pages from 1 again. The user flag
	 * is only passed on to the listener.
	 */
	public void startRefresh(boolean user) {
		pageIndex = 0;
		lastTotalCount = 0;
		pullDirection = 1;
		headerState = HEADER_STATE_REFRESHING;
		setHeaderTopMargin(0);
		headerImage.setVisibility(View.GONE);
		headerImage.clearAnimation();
		headerImage.setImageDrawable(null);
		headerProgress.setVisibility(View.VISIBLE);
		headerText.setText(R.string.wf_basic_loading);
		if (refreshListener != null) {
			refreshListener.onRefresh(PullToRefreshView.this, user);
		}
	}

	public void showFooterView() {
		if (footerView != null) {
			footerView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Passes the current pageIndex without incrementing it. The scroll listener increments before
	 * calling this; a touch release does not.
	 */
	public void startLoadMore() {
		showFooterLoading();
		if (refreshListener != null) {
			refreshListener.onLoadMore(PullToRefreshView.this, pageIndex);
		}
	}

	/**
	 * Posted to the UI thread so it can be called from a loader thread. pullDirection picks which
	 * end to reset, and both branches move the margin back to minus headerHeight. The pull-up
	 * branch also zeroes the recorded raw Y values, so the slop check sees no travel until the
	 * next touch.
	 */
	public void onRefreshComplete() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (pullDirection == 1) {
					setHeaderTopMargin(-headerHeight);
					headerImage.setVisibility(View.VISIBLE);
					headerImage.setImageResource(R.drawable.basic_list_pulldown);
					headerText.setText("");
					headerProgress.setVisibility(View.GONE);
					headerState = PULL_TO_REFRESH;
				} else if (pullDirection == 0) {
					setHeaderTopMargin(-headerHeight);
					footerImage.setVisibility(View.VISIBLE);
					footerImage.setImageResource(R.drawable.basic_list_pullup);
					footerText.setText("");
					footerProgress.setVisibility(View.GONE);
					footerState = PULL_TO_REFRESH;
					PullToRefreshView.this.downRawY = 0;
					PullToRefreshView.this.moveRawY = 0;
				}
			}
		});
	}
	
	/**
	 * Sees every event before interception, so the raw Y used by the scroll listener's slop check
	 * is recorded even when the list consumes the drag.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!loadMoreEnabled){
			return super.dispatchTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downRawY = (int) ev.getRawY();
			break;

		case MotionEvent.ACTION_MOVE:
			moveRawY = (int) ev.getRawY();
			break;
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * When attached, asks a visible content list to lay out and redraw again.
	 */
	protected void onAttachedToWindow() {
		Logger.debug(getClass(), "onAttachedToWindow");
		super.onAttachedToWindow();
		if ((contentView != null)
				&& (contentView.getVisibility() == VISIBLE)) {
			Logger.debug(getClass(), "requestLayout");
			contentView.requestLayout();
			contentView.invalidate();
		}
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
		Logger.debug(getClass(), "onFinishInflate");
		loadFooter();
	}

	/**
	 * Takes over a move only when total vertical travel exceeds horizontal travel, the finger is
	 * more than 5 raw pixels from the down point, and isRefreshViewScroll accepts the direction.
	 * After that, the events go to onTouchEvent.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		Logger.debug(getClass(), loadMoreEnabled + "," + pullToRefreshEnabled);
		if (!loadMoreEnabled && !pullToRefreshEnabled){
			return false;
		}
		int moveY = (int) ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDistance = yDistance = 0f;
			lastTouchX = ev.getX();
			lastTouchY = ev.getY();
			Logger.debug(getClass(), "onInterceptTouchEvent down");
			lastRawY = moveY;
			break;

		case MotionEvent.ACTION_MOVE:
			final float curX = ev.getX();
			final float curY = ev.getY();

			xDistance += Math.abs(curX - lastTouchX);
			yDistance += Math.abs(curY - lastTouchY);
			lastTouchX = curX;
			lastTouchY = curY;

			Logger.debug(getClass(), "xDistance:" + xDistance + ",yDistance:"
					+ yDistance);
			if (xDistance >= yDistance) {
				return false;
			}
			int deltaRawY = moveY - lastRawY;
			if (Math.abs(deltaRawY) <= 5) {
				return false;
			}
			if (isRefreshViewScroll(deltaRawY)) {
				Logger.debug(getClass(), "isRefreshViewScroll true");
				return true;
			}
			break;
		}
		Logger.debug(getClass(), "return false");
		return false;
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (!loadMoreEnabled && !pullToRefreshEnabled){
			return super.onTouchEvent(event);
		}
		if (touchLocked) {
			return true;
		}

		int rawY = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Logger.debug(getClass(), "onTouchEvent down");
			break;

		case MotionEvent.ACTION_MOVE:
			// lastRawY is updated after each move, so the first delta after interception still
			// measures from the down point, and later deltas measure from the previous event.
			int deltaRawY = rawY - lastRawY;
			if (pullDirection == 1 && pullToRefreshEnabled) {
				Log.i(TAG, " pull down!parent view move!");
				updateHeaderState(deltaRawY);
			} else if (pullDirection == 0 && loadMoreEnabled) {
				Log.i(TAG, "pull up!parent view move!");
				updateFooterState(deltaRawY);
			}
			lastRawY = rawY;
			return super.onTouchEvent(event);

		// On release, pull-down refreshes only if the header was fully shown (margin 0 or more),
		// and pull-up loads only if the footer was fully revealed. Otherwise the margin snaps back
		// to minus headerHeight with no animation.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int topMargin = getHeaderTopMargin();
			if (pullDirection == 1 && pullToRefreshEnabled) {
				if (topMargin >= 0) {
					startRefresh(true);
				} else {
					setHeaderTopMargin(-headerHeight);
				}
			} else if (pullDirection == 0 && loadMoreEnabled) {
				if (Math.abs(topMargin) >= headerHeight + footerHeight) {
					startLoadMore();
				} else {
					setHeaderTopMargin(-headerHeight);
				}
			}
			break;
		}
		
		return super.onTouchEvent(event);
	}

	public void setLoadMore(boolean loadMoreEnabled) {
		this.loadMoreEnabled = loadMoreEnabled;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	/**
	 * Wraps the caller's listener so that scrolling also drives automatic loading, and installs
	 * the wrapper on the content list. It must be called after inflation, once the content list is
	 * known; only a GridView or ListView receives it.
	 */
	public final void setOnScrollListener(AbsListView.OnScrollListener listener) {
		this.scrollListener = listener;
		
		AbsListView.OnScrollListener tmpScrollListener = new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (isScrolledPastSlop()){
					if (totalItemCount > 0 && loadMoreEnabled
							&& headerState != HEADER_STATE_REFRESHING
							&& footerState != HEADER_STATE_REFRESHING) {
						// Loading triggers when the visible end comes within two rows of the last
						// item. For a ListView with 20 items, lastPosition must exceed 17; for a
						// 3-column GridView it must exceed 13.
						int factor = view instanceof GridView ? ((GridView)view).getNumColumns() : 1;
						int lastPosition = firstVisibleItem + visibleItemCount;
						if (lastPosition > totalItemCount - 1 - factor * 2) {
							// Ignores repeat triggers until the adapter's count changes after a
							// load.
							if (lastTotalCount == totalItemCount){
								return;
							}
							lastTotalCount = totalItemCount;
							pageIndex++;
							// The footer is shown through startLoadMore only when the last item is
							// on screen and no footer progress is visible. Otherwise the listener
							// is called directly with no footer feedback.
							if (lastPosition == totalItemCount
									&& footerProgress.getVisibility() != View.VISIBLE) {
								startLoadMore();
							} else if (refreshListener != null)
								refreshListener.onLoadMore(PullToRefreshView.this,
										pageIndex);
						}
					}
					
				}
				// Forwarded to the caller's listener, except when the repeat check above returned
				// early.
				if (scrollListener != null) {
					scrollListener.onScroll(view, firstVisibleItem,
							visibleItemCount, totalItemCount);
				}
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Logger.debug(getClass(), "onScrollStateChanged");
				if (scrollListener != null) {
					scrollListener.onScrollStateChanged(view, scrollState);
				}
			}
		};
		if (contentView instanceof GridView) {
			((GridView) contentView).setOnScrollListener(tmpScrollListener);
		} else if (contentView instanceof ListView) {
			((ListView) contentView).setOnScrollListener(tmpScrollListener);
		}
	}

	public void setPullToRefresh(boolean pullToRefreshEnabled) {
		this.pullToRefreshEnabled = pullToRefreshEnabled;
	}

	/**
	 * onRefresh follows a pull-down release or startRefresh. onLoadMore follows a pull-up release
	 * or the scroll trigger and receives the page index. After either, onRefreshComplete restores
	 * the header or footer.
	 */
	public static abstract interface OnRefreshListener {
		public abstract void onLoadMore(PullToRefreshView view, int pageIndex);

		public abstract void onRefresh(PullToRefreshView view, boolean fromUser);
	}
}
