/*
 * A SwipeRefreshLayout around a grid with a footer that adds load-more. When the last item is
 * visible, nothing is loading or refreshing, and the finger moved up by at least the touch slop,
 * it calls onLoad. At the same time it shows the footer and turns off pull-to-refresh until
 * setLoading(false). Touch positions are tracked in dispatchTouchEvent. The load check runs on
 * each finger lift and on each scroll callback. Attaching a grid makes this class its scroll
 * listener, and an outside scroll listener only gets state changes.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galnovio.wonderfiebasic.R;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

public class CustomGridRefreshLayout extends SwipeRefreshLayout implements
        AbsListView.OnScrollListener {

    private boolean loading = false;
    private boolean canLoadMore = true;

    private View footerView;
    private GridViewWithHeaderAndFooter listView;
    private OnLoadListener loadListener;
    private AbsListView.OnScrollListener scrollListener;
    /**
     * Both touch values are raw screen Y positions from the current gesture.
     */
    private int touchMoveY;
    private int touchDownY;
    private int touchSlop;

    public CustomGridRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setColorSchemeColors(Color.parseColor("#679c00"));

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        LayoutInflater mInflater = LayoutInflater.from(context);
        // Inflated once with no parent. Only its visibility changes after that, and it is added to
        // the grid in attachListView.
        footerView = mInflater
                .inflate(R.layout.list_footer, null, false);
        footerView.setVisibility(View.GONE);
    }

    private boolean shouldLoadMore() {
        return isListAtBottom() && !loading && hasScrolledEnough()
                && !isRefreshing();
    }

    private boolean isListAtBottom() {
        return listView != null
                && listView.getAdapter() != null
                && listView.getLastVisiblePosition() == listView.getAdapter()
                .getCount() - 1;
    }

    /**
     * An upward drag makes the down Y larger than the move Y. Example: touchSlop 16, down 800 and
     * move 780 give 20 >= 16, which counts as enough.
     */
    private boolean hasScrolledEnough() {
        return touchDownY - touchMoveY >= touchSlop;
    }

    /**
     * setLoading(true) runs first, so shouldLoadMore fails on later scroll callbacks until loading
     * is cleared.
     */
    private void triggerLoad() {
        if (loadListener != null) {
            setLoading(true);
            loadListener.onLoad();
        }
    }

    public void setListView(GridViewWithHeaderAndFooter listView) {
        attachListView(listView, false);
    }

    /**
     * Replaces any scroll listener already on the grid. With isGridExpand true no footer is added,
     * so the loading indicator never appears in that grid.
     */
    public void attachListView(GridViewWithHeaderAndFooter listView, boolean isGridExpand) {
        this.listView = listView;
        listView.setOnScrollListener(this);
        if (!isGridExpand) {
            this.listView.addFooterView(footerView);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!canLoadMore) {
            return super.dispatchTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The move Y is reset to the down Y so that a plain tap counts as zero distance.
                touchDownY = (int) event.getRawY();
                touchMoveY = touchDownY;
                break;
            case MotionEvent.ACTION_MOVE:
                touchMoveY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if (shouldLoadMore()) {
                    triggerLoad();
                }
                break;
        }
        // The event is always passed on, so the tracking never consumes touches from the refresh
        // gesture or the grid.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (!canLoadMore) {
            return;
        }
        // Scroll callbacks also arrive during a fling after the finger lifts, and they reuse the
        // touch values kept from that gesture.
        if (shouldLoadMore()) {
            triggerLoad();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    /**
     * The owner must call this with false when a load finishes. That re-enables pull-to-refresh,
     * hides the footer and zeroes the touch values, so the old drag cannot trigger another load.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            this.setEnabled(false); // Cancel pull to refresh when loading more
        } else {
            this.setEnabled(true); // Enable pull to refresh when complete
        }
        this.loading = loading;
        if (loading) {
            footerView.setVisibility(View.VISIBLE);
        } else {
            footerView.setVisibility(View.GONE);
            touchDownY = 0;
            touchMoveY = 0;
        }
    }

    public void setOnLoadListener(OnLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    /**
     * Stores the listener only. onScroll is not forwarded to it, just onScrollStateChanged.
     */
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        scrollListener = l;
    }
}
