/*
 * Lets children of a RelativeLayout be dragged with the finger, limited to the directions each
 * child's DragTag allows, using a ViewDragHelper that receives every intercepted and direct touch
 * event. DragCallback decides which child is captured, keeps it inside the padded bounds and
 * reports the drag range per axis. No settling is started on release: the child stays where it was
 * dropped, and the OnViewReleasedListener is told which view it was.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.customview.widget.ViewDragHelper;

public class DragRelativeLayout extends RelativeLayout {
    private ViewDragHelper dragHelper;
    private ViewDragHelper.Callback dragCallback;
    private OnViewReleasedListener releaseListener;

    public DragRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDragHelper();
    }

    public DragRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDragHelper();
    }

    private void initDragHelper() {
        dragCallback = new DragCallback();
        // A sensitivity of 1f keeps the helper's default touch slop.
        dragHelper = ViewDragHelper.create(this, 1f, dragCallback);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The helper decides when a gesture on a draggable child becomes a drag and takes it away
        // from the children.
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Returning true keeps this layout receiving the rest of the gesture so the helper can
        // follow the drag.
        return true;
    }

    public void setOnViewReleasedListener(OnViewReleasedListener listener) {
        releaseListener = listener;
    }

    public interface OnViewReleasedListener {
        void onRelease(View view);
    }

    /**
     * Set as a child's tag to tell in which directions it may be dragged.
     */
    public static class DragTag {
        /**
         * Package-private; read only by DragCallback through the child's tag.
         */
        boolean canDragHorizontally;
        boolean canDragVertically;

        public DragTag(boolean canDragHorizontally, boolean canDragVertically) {
            this.canDragHorizontally = canDragHorizontally;
            this.canDragVertically = canDragVertically;
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            Object tag = child.getTag();
            // Children without a DragTag, or with both directions off, are never captured.
            return tag != null && tag instanceof DragTag && (((DragTag) tag).canDragHorizontally || ((DragTag) tag).canDragVertically);
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            Object tag = child.getTag();
            if (tag != null && tag instanceof DragTag && !((DragTag) tag).canDragHorizontally) {
                // left minus dx is the child's current left edge, so a locked axis does not move.
                return left -dx;
            }

            final int leftBound = getPaddingLeft();
            // The range runs from the left padding to the width minus the child width minus the
            // left padding; for width 1080, child 200 and padding 20, left stays within 20..860.
            final int rightBound = getWidth() - child.getWidth() - leftBound;
            int newLeft = Math.min(Math.max(left, leftBound), rightBound);
            return newLeft;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            Object tag = child.getTag();
            if (tag != null && tag instanceof DragTag && !((DragTag) tag).canDragVertically) {
                return top - dy;
            }
            final int topBound = getPaddingTop();
            final int bottomBound = getHeight() - child.getHeight() - topBound;
            int newTop = Math.min(Math.max(top, topBound), bottomBound);
            return newTop;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            if (child.getTag() != null && child.getTag() instanceof DragTag) {
                // A positive range lets ViewDragHelper take a drag that starts on a clickable
                // child; 0 leaves such touches to the child on this axis.
                return ((DragTag) child.getTag()).canDragHorizontally ?
                        getMeasuredWidth() - child.getMeasuredWidth() : 0;
            }
            return 0;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            if (child.getTag() != null && child.getTag() instanceof DragTag) {
                return ((DragTag) child.getTag()).canDragVertically ?
                        getMeasuredHeight() - child.getMeasuredHeight() : 0;
            }
            return 0;
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            if (releaseListener != null) {
                releaseListener.onRelease(releasedChild);
            }
        }
    }
}
