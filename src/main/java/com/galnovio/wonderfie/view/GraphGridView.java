/*
 * A GridView with two modes set by setMode: GRAPH_HEIGHT_FIXED behaves as a plain GridView, while
 * GRAPH_HEIGHT_WRAP measures to the full height of its rows and swallows touch moves. Changing the
 * mode requests a new layout so that onMeasure applies the new height rule.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class GraphGridView extends GridView{
    private int mode = GRAPH_HEIGHT_FIXED;
    public static final int GRAPH_HEIGHT_FIXED = 2015041300;
    public static final int GRAPH_HEIGHT_WRAP = 2015041301;

    private boolean isTouchMoving = false;
    private long lastTouchTime;

	public GraphGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GraphGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMode(int mode){
        this.mode = mode;
        requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(mode == GRAPH_HEIGHT_FIXED){
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // A move more than 100 ms after the down marks the gesture as moving; from then on
                // events are consumed here and never reach the grid, so it does not scroll, while
                // taps and moves within the first 100 ms still reach it.
                if (System.currentTimeMillis() - lastTouchTime > 100) {
                    isTouchMoving = true;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                isTouchMoving = false;
                lastTouchTime = System.currentTimeMillis();
                break;
        }
        if(isTouchMoving){
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        switch(mode){
            case GRAPH_HEIGHT_FIXED:
                break;
            case GRAPH_HEIGHT_WRAP:
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                        Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
                break;
            default:
                return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
