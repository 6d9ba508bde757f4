/*
 * Wraps a SwipeRefreshLayout around its first ListView child so that, besides pull-down refresh,
 * pulling up at the end of the list asks an OnLoadListener for more items. The ListView is found
 * lazily in onLayout, and this layout becomes its scroll listener. Touch positions are recorded in
 * dispatchTouchEvent, and both the finger lift there and each onScroll call check shouldLoadMore,
 * so either path can start a load. A load shows the footer and disables pull-down refresh until
 * the caller ends it with setLoading(false), which removes the footer and clears the recorded
 * drag.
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
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galnovio.wonderfiebasic.R;

/**
 * 上拉加载更多，加载完成后移除添加的footerview.
 */
public class CustomRefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {
    private OnLoadListener loadListener;
    private ListView listView;
    private View footerView;
    /**
     * Set and cleared only through setLoading; while true, shouldLoadMore refuses, so a second
     * load cannot start over a running one.
     */
    private boolean isLoading = false;
    private int touchSlop;
    /**
     * Raw screen Y of the last ACTION_DOWN and of the latest move; both are reset to 0 when a load
     * ends.
     */
    private int downY;
    private int moveY;
    /**
     * When false, touches are not tracked and onScroll never starts a load.
     */
    private boolean canLoadMore = true;

    public CustomRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        //刷新状态栏的颜色
        this.setColorSchemeColors(Color.parseColor("#679c00"));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Inflated once with no parent; the same view is added and removed as the footer for every
        // load.
        footerView = LayoutInflater.from(context).inflate(R.layout.list_footer, null, false);

    }

    /**
     * 是否可以加载更多, 条件是到了最底部, listview不在加载中, 为上拉操作, 且不在下拉刷新中.
     */
    private boolean shouldLoadMore() {
        return isAtListBottom() && !isLoading && isDragEnough() && !isRefreshing();
    }

    /**
     * 判断是否到了最底部
     */
    private boolean isAtListBottom() {
        return listView != null && listView.getAdapter() != null && listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1;
    }

    private boolean isDragEnough() {
        // True when the finger has moved up by at least the system touch slop, e.g. down at 800
        // and now at 780 with a slop of 16 gives 20 >= 16. After setLoading(false) both values are
        // 0, so the check fails until a new gesture is recorded.
        return downY - moveY >= touchSlop;
    }


    private void loadMore() {
        if (loadListener != null) {
            // The flag and footer are set before onLoad, so a listener that calls
            // setLoading(false) inside onLoad removes the footer it was just given.
            setLoading(true);
            loadListener.onLoad();
        }
    }

    /**
     * The first ListView child is picked up (child 0 is SwipeRefreshLayout's own spinner).
     * Otherwise listView stays null and onLayout tries again on the next pass.
     */
    private void getListView() {
        int childs = getChildCount();
        for (int i = 0; i < childs && listView == null; i++) {
            View childView = getChildAt(i);
            if (childView instanceof ListView) {
                listView = (ListView) childView;
                //设置滚动监听
                listView.setOnScrollListener(this);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!canLoadMore) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = (int) ev.getRawY();
                // moveY starts at downY, so a tap without moves gives a drag of 0.
                moveY = downY;
                break;
            case MotionEvent.ACTION_MOVE:
                moveY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                //在up消息里处理
                if (shouldLoadMore()) {
                    loadMore();
                }
                break;
        }
        // Events always go on to SwipeRefreshLayout, so the tracking above never stops the refresh
        // gesture or the list from scrolling.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        //获取listview
        if (listView == null) {
            // Runs on each layout pass until a ListView child is found.
            getListView();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!canLoadMore) {
            return;
        }
        // Called on every scroll update; the isLoading check in shouldLoadMore stops repeated
        // loads while one is running.
        if (shouldLoadMore()) {
            loadMore();
        }
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    public void setLoading(boolean isLoading) {
        //正在加载时禁用下拉刷新
        if (isLoading) {
            setEnabled(false);
        } else {
            setEnabled(true);
        }
        this.isLoading = isLoading;
        if (isLoading) {
            if (listView != null) {
                // Added as a non-selectable item, and only once the ListView has been found.
                listView.addFooterView(footerView, null, false);
            }
        } else {
            try {
                if (listView != null) {
                    // Any exception from removing the footer is ignored.
                    listView.removeFooterView(footerView);
                }
            } catch (Exception e) {
            }
            downY = moveY = 0;
        }
    }

    public void setOnLoadListener(OnLoadListener loadListener) {
        this.loadListener = loadListener;
    }
}
