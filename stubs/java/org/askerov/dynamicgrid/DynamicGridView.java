/* Stand-in for DynamicGrid's org.askerov.dynamicgrid.DynamicGridView (not served): a GridView with an edit mode. In
   edit mode a finger that moves over other cells drags the item along (the adapter's items are reordered and the
   drag listener told), and a tap without a drag goes to the edit-mode click listener. */
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.GridView;

public class DynamicGridView extends GridView {
    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    public interface OnEditModeClickListener {
        void onEditModeClick(int position);
    }

    private boolean editMode;
    private OnDragListener onDragListener;
    private OnEditModeClickListener onEditModeClickListener;
    private int touchPosition = INVALID_POSITION;
    private boolean dragging;
    private float downX;
    private float downY;
    private final int touchSlop;

    public DynamicGridView(Context context) {
        this(context, null);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnDragListener(OnDragListener onDragListener) {
        this.onDragListener = onDragListener;
    }

    public void setClickOnEditMode(OnEditModeClickListener listener) {
        this.onEditModeClickListener = listener;
    }

    public void startEditMode() {
        startEditMode(INVALID_POSITION);
    }

    public void startEditMode(int position) {
        editMode = true;
        if (position != INVALID_POSITION) {
            // As in DynamicGrid, the long-pressed cell is picked up at once and follows the same gesture.
            touchPosition = position;
            dragging = true;
            if (onDragListener != null) onDragListener.onDragStarted(position);
        }
    }

    public void stopEditMode() {
        editMode = false;
        touchPosition = INVALID_POSITION;
        dragging = false;
    }

    public boolean isEditMode() {
        return editMode;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!editMode) return super.onTouchEvent(event);
        int position = pointToPosition((int) event.getX(), (int) event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchPosition = position;
                dragging = false;
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touchPosition == INVALID_POSITION) return true;
                // A drag starts only once the finger has moved past the touch slop, so a tap can
                // still reach the edit-mode click listener. DynamicGrid picks up the touched cell
                // on the down event itself.
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                    if (onDragListener != null) onDragListener.onDragStarted(touchPosition);
                }
                if (dragging && position != INVALID_POSITION && position != touchPosition
                        && getAdapter() instanceof BaseDynamicGridAdapter) {
                    BaseDynamicGridAdapter adapter = (BaseDynamicGridAdapter) getAdapter();
                    if (adapter.canReorder(touchPosition) && adapter.canReorder(position)) {
                        // The item moves in the adapter at once, with no floating image of the
                        // dragged cell and no animation of the others. DynamicGrid draws the
                        // picked-up cell under the finger and slides the other cells.
                        adapter.reorderItems(touchPosition, position);
                        if (onDragListener != null) onDragListener.onDragPositionsChanged(touchPosition, position);
                        touchPosition = position;
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging && position != INVALID_POSITION && position == touchPosition && onEditModeClickListener != null) {
                    onEditModeClickListener.onEditModeClick(position);
                }
                touchPosition = INVALID_POSITION;
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                touchPosition = INVALID_POSITION;
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
