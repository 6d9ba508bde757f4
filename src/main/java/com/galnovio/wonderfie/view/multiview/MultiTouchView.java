/*
 * Hosts a stack of pinch widgets and draws them in list order, so the last one sits on top. Every
 * touch goes to a PinchTypes detector, which calls back into this view through the TouchListener
 * methods. The detector asks findTarget for the widget under the finger, reads its centre, scale
 * and rotation through updateTransform, pushes new values through dispatchGesture and reports
 * moves through notifyChange. Hit testing in pickWidget also owns the selection state:
 * activeWidget, selectedItem and the dragging flag. Close and zoom handle bitmaps must be set
 * before widgets are added, because applyDefaults copies them into a widget only when it is added.
 */
package com.galnovio.wonderfie.view.multiview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galnovio.wonderfie.util.MessageCallback;

import java.util.ArrayList;
import java.util.List;

public class MultiTouchView extends View implements PinchTypes.TouchListener {
    private Context context;
    /**
     * Bit flags passed to the detector state and to applyGesture; the default 1 has bit 1 set and
     * bit 2 clear.
     */
    private int mode = 1;

    private int measuredWidth;
    private int measuredHeight;

    /**
     * Built with this view as its listener, so its gestures come back through the TouchListener
     * overrides below.
     */
    private PinchTypes<PinchWidget> gestureDetector = new PinchTypes<PinchWidget>(this);
    private List<PinchWidget> widgets = new ArrayList<PinchWidget>();

    /**
     * Handle images and sizes that applyDefaults copies into new widgets; the close image becomes
     * a widget's underlay and the zoom image its overlay.
     */
    Bitmap closeBitmap;
    int closeWidth;
    int closeHeight;
    Bitmap zoomBitmap;
    int zoomWidth;
    int zoomHeight;

    int closeOffset = 3;
    int zoomOffset = 3;

    private PinchWidget activeWidget;
    /**
     * True only when a touch lands on the widget that was already active; notifyChange reports
     * nothing otherwise.
     */
    private boolean dragging = false;

    private MessageCallback selectCallback;
    private MessageCallback idleCallback;
    private MessageCallback changeCallback;
    private MessageCallback deleteCallback;

    /**
     * Last widget touched or passed to setSelectedItem; unlike activeWidget it is not cleared by
     * deselectAll, removeLast, a miss or the close handle.
     */
    private PinchWidget selectedItem;

    public MultiTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.context = context;
    }

    public MultiTouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Fills in only the handles a widget lacks, so a widget that brings its own underlay or
     * overlay keeps it; a handle whose bitmap was never set is skipped.
     */
    private void applyDefaults(PinchWidget pinchWidget) {
        if (closeBitmap != null && pinchWidget.getUnderlay() == null) {
            pinchWidget.setUnderlay(closeBitmap);
            pinchWidget.setHandleWidth(closeWidth);
            pinchWidget.setHandleHeight(closeHeight);
            pinchWidget.setUnderlayMode(closeOffset);
        }

        if (zoomBitmap != null && pinchWidget.getOverlay() == null) {
            pinchWidget.setOverlay(zoomBitmap);
            pinchWidget.setOverlayX(zoomWidth);
            pinchWidget.setOverlayY(zoomHeight);
            pinchWidget.setOverlayMode(zoomOffset);
        }
    }

    @Override
    public Object findTarget(PinchTypes.GestureInfo info) {
        PinchWidget widget = pickWidget(info);
        // A widget that is not in the list (the one a close handle hands back) is no target.
        return widgets.contains(widget) ? widget : null;
    }

    public void clearWidgets() {
        widgets.clear();
        invalidate();
    }

    public void setCloseImage(Bitmap bitmap, int width, int height, int offset) {
        closeBitmap = bitmap;
        closeWidth = width;
        closeHeight = height;
        closeOffset = offset;
    }

    public void setCallbacks(MessageCallback selectCallback, MessageCallback idleCallback, MessageCallback changeCallback) {
        this.selectCallback = selectCallback;
        this.idleCallback = idleCallback;
        this.changeCallback = changeCallback;
    }

    /**
     * A null widget is ignored; otherwise rotateAndScale applies the new pose and the view
     * redraws.
     */
    public void transformWidget(PinchWidget pinchWidget, float x1, float y1, float rotation, float scale) {
        if (pinchWidget != null) {
            pinchWidget.rotateAndScale(x1, y1, rotation, scale);
            invalidate();
        }
    }

    public void onWidgetDrag(PinchWidget pinchWidget, PinchTypes.GestureInfo info) {
    }

    public void updateTransform(final PinchWidget pinchWidget, PinchTypes.PinchState state) {
        // With the default mode 1, the two flags taken from bit 2 come out true and false, and the
        // bit 1 flag comes out true; (s + s) / 2 is simply the widget's scale.
        state.set(pinchWidget.getCenterX(), pinchWidget.getCenterY(), (mode & 2) == 0, (pinchWidget.getScale() + pinchWidget.getScale()) / 2.0F, (mode & 2) != 0, pinchWidget.getScale(), pinchWidget.getScale(), (mode & 1) != 0, pinchWidget.getRotation());
    }

    @Override
    public void transformWidget(Object pinchWidget, float x1, float y1, float rotation, float scale) {
        transformWidget((PinchWidget) pinchWidget, x1, y1, rotation, scale);
    }

    @Override
    public void onWidgetDrag(Object pinchWidget, PinchTypes.GestureInfo info) {
        onWidgetDrag((PinchWidget) pinchWidget, info);
    }

    @Override
    public void updateTransform(Object pinchWidget, PinchTypes.PinchState state) {
        updateTransform((PinchWidget) pinchWidget, state);
    }

    public boolean dispatchGesture(PinchWidget pinchWidget, PinchTypes.PinchState pinchState, PinchTypes.GestureInfo gInfo) {
        // The constant 2 and the multi-touch flag go straight to applyGesture; the view redraws
        // only when that reports a change.
        boolean result = pinchWidget.applyGesture(pinchState, mode, 2, gInfo.isMultiTouch());
        if (result) {
            invalidate();
        }
        return result;
    }

    @Override
    public boolean dispatchGesture(Object pinchWidget, PinchTypes.PinchState pinchState, PinchTypes.GestureInfo gInfo) {
        return dispatchGesture((PinchWidget) pinchWidget, pinchState, gInfo);
    }

    public int getWidgetCount() {
        return widgets.size();
    }

    public PinchWidget pickWidget(PinchTypes.GestureInfo info) {
        float x = info.getX();
        float y = info.getY();

        // A touch on the close handle removes the active widget
        if (activeWidget != null && activeWidget.isHitUnderlay(x, y)) {
            activeWidget.releaseBitmap();
            widgets.remove(activeWidget);
            activeWidget = null;
            invalidate();
            if (deleteCallback != null) {
                deleteCallback.handleCallBack(null, null);
            }
            // The fresh widget is not in the list, so findTarget hands on no target and the rest of
            // this gesture moves nothing.
            return new PinchWidget();
        }

        // The zoom handle keeps the current selection and dragging flag, restarts the widget's
        // gesture baseline and switches the detector to mode 1 before returning the widget as the
        // target.
        if (activeWidget != null && activeWidget.isHitOverlay(x, y)) {
            activeWidget.resetGestureStart();
            gestureDetector.setMode(1);
            return activeWidget;
        }

        int n = widgets.size() - 1;
        boolean hit = false;
        PinchWidget hitWidget = null;
        // Walks from the top of the stack down, so the topmost widget under the point wins; once
        // hitWidget is set, every widget below is deactivated, and widgets above were already
        // deactivated as misses.
        for (int c = n; c > -1; c--) {
            PinchWidget widget = widgets.get(c);
            if (hitWidget != null || !widget.isHitBitmap(x, y)) {
                widget.setActive(false);
            } else {
                // Touching the already active widget turns dragging on; touching a different one
                // selects it with dragging off, so its first gesture sends no change callback.
                if (activeWidget == widget) {
                    dragging = true;
                } else {
                    activeWidget = widget;
                    dragging = false;
                }
                widget.setActive(true);
                selectedItem = widget;
                // Bring the touched widget to the top of the stack
                if (c != n) {
                    // This swaps rather than shifts: with [A, B, C] and B touched, the list
                    // becomes [A, C, B], so C takes B's old slot. Indices below c are untouched,
                    // so the loop can carry on.
                    PinchWidget last = widgets.get(n);
                    widgets.set(n, widget);
                    widgets.set(c, last);
                }
                hitWidget = widget;
                hit = true;
                if (selectCallback != null) {
                    selectCallback.handleCallBack(null, null);
                }
            }
        }

        // A miss clears the active widget and dragging but leaves selectedItem as it was.
        if (!hit) {
            activeWidget = null;
            dragging = false;
            if (idleCallback != null) {
                idleCallback.handleCallBack(null, null);
            }
        }

        invalidate();

        return hitWidget;
    }

    public void setZoomImage(Bitmap bitmap, int width, int height, int offset) {
        zoomBitmap = bitmap;
        zoomWidth = width;
        zoomHeight = height;
        zoomOffset = offset;
    }

    /**
     * Only gestures on an already active widget send the change callback, with the widget in the
     * message's obj.
     */
    public void notifyChange(PinchWidget pinchWidget, PinchTypes.GestureInfo info) {
        if (!dragging) {
            return;
        }
        if (changeCallback != null) {
            Message msg = new Message();
            msg.obj = pinchWidget;
            changeCallback.handleCallBack(null, msg);
        }
    }

    @Override
    public void notifyChange(Object pinchWidget, PinchTypes.GestureInfo info) {
        notifyChange((PinchWidget) pinchWidget, info);
    }

    /**
     * The list must not be empty, since index -1 throws. Unlike the close handle, this calls
     * neither releaseBitmap nor the delete callback, and it leaves selectedItem set.
     */
    public void removeLast() {
        int index = widgets.size() - 1;
        widgets.remove(index);
        activeWidget = null;
        invalidate();
    }

    /**
     * Clears the active flag on each widget and clears activeWidget, but leaves selectedItem and
     * queues no redraw.
     */
    public void deselectAll() {
        int size = widgets.size();
        for (int i = 0; i < size; i++) {
            PinchWidget item = widgets.get(i);
            item.setActive(false);
        }
        activeWidget = null;
    }

    public PinchWidget getSelectedItem() {
        return selectedItem;
    }

    /**
     * Returns the live list, so changes the caller makes affect drawing and hit testing directly.
     */
    public List<PinchWidget> getWidgets() {
        return widgets;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (PinchWidget w : widgets) {
            w.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeas, int heightMeas) {
        // resolveSize gives the spec size for an exact spec, the smaller of the suggested minimum
        // and the spec size for an at-most spec, and the minimum when unspecified.
        int w = resolveSize(getSuggestedMinimumWidth(), widthMeas);
        int h = resolveSize(getSuggestedMinimumHeight(), heightMeas);
        measuredWidth = w;
        measuredHeight = h;
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the detector, and its result decides whether the event is consumed.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Unlike setCloseImage, this takes the handle size from the bitmap and leaves closeOffset as
     * it was; widgets already added keep their old handles.
     */
    public void setClose(Bitmap bitmap) {
        closeBitmap = bitmap;
        if (bitmap != null) {
            closeWidth = bitmap.getWidth();
            closeHeight = bitmap.getHeight();
        }
    }

    public void setDeleteCallback(MessageCallback cb) {
        deleteCallback = cb;
    }

    /**
     * A text widget always gets applyDefaults, while setPinchWidget skips it when the widget has
     * an underlay, which also skips the zoom overlay. Adding deselects every widget, the new one
     * included.
     */
    public void setPinchTextWidget(PinchTextWidget pinchTextWidget) {
        widgets.add(pinchTextWidget);
        applyDefaults(pinchTextWidget);
        deselectAll();
    }

    public void setPinchWidget(PinchWidget pinchWidget) {
        widgets.add(pinchWidget);
        if (pinchWidget.getUnderlay() == null) {
            applyDefaults(pinchWidget);
        }
        deselectAll();
    }

    /**
     * Marks the item active and fires selectCallback but leaves activeWidget and the other
     * widgets' flags alone, so handle hits still depend on activeWidget.
     */
    public void setSelectedItem(PinchWidget item) {
        selectedItem = item;
        if (item != null) {
            item.setActive(true);
            if (selectCallback != null) {
                selectCallback.handleCallBack(null, null);
            }
        }
    }

    public void setZoom(Bitmap bitmap) {
        zoomBitmap = bitmap;
        if (bitmap != null) {
            zoomWidth = bitmap.getWidth();
            zoomHeight = bitmap.getHeight();
        }
    }
}
