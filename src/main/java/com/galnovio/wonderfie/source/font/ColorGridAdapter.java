/*
 * Row of tappable color swatches, each a FrameLayout holding a View filled with one color string
 * and sized 25 by 49 dp. The adapter keeps the selected index. The setters set it from an ARGB int
 * or a color string. A tap sets it to the tapped position, calls notifyDataSetChanged so every
 * item re-applies its padding, then passes the tapped string to the listener. The selected item
 * differs only by a smaller top padding, so its swatch starts higher and looks taller.
 */
package com.galnovio.wonderfie.source.font;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.view.horizontallist.AbsHListView;

public class ColorGridAdapter extends BaseAdapter {
    /**
     * Default palette for the one-argument constructor; every entry must parse with
     * Color.parseColor, since getView parses each one.
     */
    private static final String[] PRESET_COLORS = {
            "#333333",
            "#ffffff",
            "#888888",
            "#dddddd",
            "#703800",
            "#f23327",
            "#ff852b",
            "#ffbf00",
            "#fff52f",
            "#95ed31",
            "#2cc542",
            "#3fddc1",
            "#00b4fe",
            "#436cff",
            "#7c19c9",
            "#c11cb4",
            "#ff4fad",
            "#ffa6bf",
    };

    public interface OnColorSelectedListener {
        void onColorSelected(String colorName);
    }

    private Context context;
    private String[] colors;
    /**
     * Index into colors; it starts at 0, so the first swatch shows as selected until a setter or a
     * tap changes it.
     */
    private int selectedIndex;
    private OnColorSelectedListener listener;
    private int selectedPadding;
    private int itemWidth;
    private int itemHeight;
    private int padding;

    public ColorGridAdapter(Context context) {
        this(context, PRESET_COLORS);
    }

    public ColorGridAdapter(Context context, String[] colors) {
        this.context = context;
        this.colors = colors;
        // Pixel sizes are converted from dp once here and reused by every getView call.
        selectedPadding = AppUtils.dpToPixels(context, 2.0F);
        itemWidth = AppUtils.dpToPixels(context, 25F);
        itemHeight = AppUtils.dpToPixels(context, 49F);
        padding = AppUtils.dpToPixels(context, 11.0F);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Compares parsed ARGB ints, so letter case in the string does not matter but alpha does:
     * "#333333" parses to 0xFF333333, so an input of 0x00333333 matches nothing and falls back to
     * index 0.
     */
    public void setSelectedColor(int currentColorARGB) {
        selectedIndex = 0;
        int length = colors.length;
        for (int i = 0; i < length; i++) {
            int val = Color.parseColor(colors[i]);
            if (val == currentColorARGB) {
                selectedIndex = i;
                break;
            }
        }
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike setSelectedColor, this uses exact string equality, so "#FFFFFF" does not match
     * "#ffffff"; a null or empty name resets the selection to index 0.
     */
    public void setSelectedColorName(String color) {
        if (!TextUtils.isEmpty(color)) {
            int length = colors.length;
            for (int i = 0; i < length; i++) {
                String c = colors[i];
                if (c.equals(color)) {
                    selectedIndex = i;
                    return;
                }
            }
            // An unknown color keeps the current selection
            return;
        }
        selectedIndex = 0;
    }

    @Override
    public int getCount() {
        return colors == null ? 0 : colors.length;
    }

    @Override
    public Object getItem(int i) {
        if (colors != null && i < colors.length) {
            return colors[i];
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ColorItemHolder holder;
        if (view == null) {
            holder = new ColorItemHolder();
            FrameLayout frame = new FrameLayout(context);
            holder.swatch = new View(context);
            frame.addView(holder.swatch, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            frame.setLayoutParams(new AbsHListView.LayoutParams(itemWidth, itemHeight));
            view = frame;
            view.setTag(holder);
        } else {
            holder = (ColorItemHolder) view.getTag();
        }

        final String name = (String) getItem(position);
        // The selected item gets a 2 dp top padding and the others 11 dp; left, right and bottom
        // are 2 dp for all items.
        int top = position == selectedIndex ? selectedPadding : padding;
        view.setPadding(selectedPadding, top, selectedPadding, selectedPadding);

        int color = Color.parseColor(getItem(position).toString());
        holder.swatch.setBackgroundColor(color);
        // A new listener is attached on each bind so that a recycled view reports the position and
        // name it shows now.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedIndex = position;
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onColorSelected(name);
                }
            }
        });
        return view;
    }

    private static class ColorItemHolder {
        View swatch;
    }
}
