/*
 * Drives a settings panel held in an existing view tree, and owns the list of SettingItem rows
 * shown in it. The first show() looks up the content area, close button and panel container and
 * wires their touch handling. Every show() rebuilds the rows from the current list and makes the
 * panel visible. hide() and the touch handlers set it to GONE, and both transitions are reported
 * to an optional PopupListener. setItems releases the old rows, and the replacement rows appear at
 * the next rebuild.
 */
package com.torrodor.settings;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torrodor.ui.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsPopup {

    private Context context;
    private ViewGroup rootView;
    private LinearLayout contentLayout;
    private int panelWidth;
    private PopupListener listener;

    /**
     * Access to this list is synchronized in rebuildItems and setItems.
     */
    private final List<SettingItem> items = new ArrayList<>();

    public interface PopupListener {
        void onShow();
        void onHide();
    }

    public SettingsPopup(Context context, ViewGroup parentLayout, List<SettingItem> items) {
        this.context = context;
        this.rootView = parentLayout;
        if (items != null) {
            this.items.addAll(items);
        }
        // The panel width is 70% of the display's shorter side, e.g. 1080x1920 gives 1080 * 7 / 10
        // = 756 pixels, so it is the same in either orientation.
        int shortSide = Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
        this.panelWidth = shortSide * 7 / 10;
    }

    /**
     * Needs contentLayout, which is only set by the first show(). Each row gets a one-pixel
     * divider above it, including the first, and a freshly created view.
     */
    public void rebuildItems() {
        contentLayout.removeAllViews();
        synchronized (items) {
            for (SettingItem item : items) {
                View divider = new View(context);
                divider.setBackgroundColor(context.getResources().getColor(R.color.gw_pop_divider));
                contentLayout.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                contentLayout.addView(item.createView(contentLayout));
            }
        }
    }

    /**
     * Rotates the rl_rotate view and passes the same angle to each row so rows can counter-rotate
     * their own content.
     */
    public void rotate(int degrees) {
        if (this.rootView != null) {
            this.rootView.findViewById(R.id.rl_rotate).setRotation(degrees);

            for (SettingItem item : items) {
                item.onRotate(degrees);
            }
        }
    }

    public void setListener(PopupListener listener) {
        this.listener = listener;
    }

    /**
     * Old rows are released before the list is cleared, so their popups or listeners are dropped.
     * The panel keeps showing the old views until rebuildItems or show() runs again.
     */
    public void setItems(List<SettingItem> newItems){
        synchronized (items){
            for(SettingItem item : items){
                item.release();
            }
            items.clear();
            if (newItems != null) {
                items.addAll(newItems);
            }
        }
    }

    public void show(){
        // One-time setup on the first show(); later calls skip it because contentLayout is then
        // non-null.
        if (contentLayout == null) {
            contentLayout = (LinearLayout) rootView.findViewById(R.id.ll_content);
            rootView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });
            View container = rootView.findViewById(R.id.container);
            container.getLayoutParams().width = panelWidth;
            container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;    // Consume touches inside the panel so they don't dismiss it.
                }
            });
            // Touches outside the container reach the root and close the panel.
            rootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hide();
                    return true;
                }
            });
        }

        rebuildItems();
        rootView.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onShow();
        }
    }

    public void hide() {
        rootView.setVisibility(View.GONE);
        if (listener != null) {
            listener.onHide();
        }
    }

    public boolean isShowing() {
        return rootView != null && rootView.getVisibility() == View.VISIBLE;
    }

}
