/*
 * Thin wrapper around a modal ListPopupWindow. The constructor fixes its width and position, and
 * the other methods pass straight through, so callers set an adapter and an item listener before
 * calling show.
 */
package com.galnovio.wonderfie.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListPopupWindow;

import com.galnovio.wonderfie.util.AppUtils;

public class PopupListMenu {

    ListPopupWindow popupWindow;

    public PopupListMenu(Context context, View anchorView) {
        popupWindow = new ListPopupWindow(context);
        popupWindow.setModal(true);
        // The offset is negative, so the 150 dp wide list shifts 90 dp to the left of the anchor's
        // left edge.
        int horizontalOffset = AppUtils.dpToPixels(context, 90.0f);
        popupWindow.setHorizontalOffset(-horizontalOffset);
        popupWindow.setVerticalOffset(0);
        if (anchorView != null)
            popupWindow.setAnchorView(anchorView);
        popupWindow.setWidth(AppUtils.dpToPixels(context, 150.0f));
    }

    public void show() {
        popupWindow.show();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        popupWindow.setOnItemClickListener(listener);
    }

    public void setAdapter(BaseAdapter adapter) {
        popupWindow.setAdapter(adapter);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }
}
