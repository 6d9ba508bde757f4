package com.galnovio.wonderfie.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Frame around the scrolling text; mirror mode shows it upside down, as a teleprompter glass
 * reflects it. Its children are measured at their full height, which may exceed the frame's.
 */
public class MirrorScrollView extends FrameLayout {

    public MirrorScrollView(Context context) {
        super(context);
    }

    public MirrorScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MirrorScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
            int parentHeightMeasureSpec, int heightUsed) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        int childWidthSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin + widthUsed, lp.width);
        child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    public void setMirror(boolean mirror) {
        setScaleY(mirror ? -1f : 1f);
    }
}
