/*
 * Adapter that shows each string of a color array as a square swatch, 30 dp on a side, in an
 * AbsListView, with the swatch background parsed from the string.
 */
package com.galnovio.wonderfie.source.font;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.AppUtils;

public class ColorAdapter extends BaseAdapter {
    private Context context;
    private String[] colors;

    public ColorAdapter(Context context, String[] colors) {
        this.context = context;
        this.colors = colors;
        Logger.debug(this.getClass(), "m_colors:" + colors.length);
    }

    @Override
    public int getCount() {
        return colors != null ? colors.length : 0;
    }

    @Override
    public Object getItem(int i) {
        return colors != null ? colors[i] : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Only a new LinearLayout needs the square layout params, because a recycled view already
        // carries them; every view gets its color reset below.
        if (view == null) {
            view = new LinearLayout(context);
            int size = AppUtils.dpToPixels(context, 30.0F);
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(size, size);
            view.setLayoutParams(lp);
        }
        // Color.parseColor takes "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException for
        // text it cannot parse.
        view.setBackgroundColor(Color.parseColor(colors[position]));
        return view;
    }
}
