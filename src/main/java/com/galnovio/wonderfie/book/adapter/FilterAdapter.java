/*
 * Supplies thumbnail previews of every filter preset applied to one source bitmap, marking the
 * selected preset with a gray filter and a check mark. Each thumbnail is computed on demand in
 * getView, on the calling thread. It is then kept in the image loader's shared memory cache, keyed
 * by the source bitmap's string form plus the filter name. The selection is only a position that
 * callers set directly or by preset name. Nothing here calls notifyDataSetChanged, so callers
 * refresh the list themselves.
 */
package com.galnovio.wonderfie.book.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.galnovio.graphlibray.effect.FilterPresets;
import com.galnovio.graphlibray.effect.FilterProcessor;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfiebook.R;

import java.util.List;

public class FilterAdapter extends BaseAdapter {

    private List<FilterPresets.FilterType> filters;

    private FilterProcessor effectProcessor;

    private Bitmap source;

    /**
     * Position in filters; 0, the first preset, is the default.
     */
    private int selected = 0;

    public int getSelected() {
        return this.selected;
    }

    public void setSelected(int index) {
        this.selected = index;
    }

    public void selectByName(String name) {
        // An empty name selects index 0. Otherwise the first preset whose enum name matches is
        // chosen, and an unknown name leaves the selection unchanged.
        if (filters == null) return;
        if (TextUtils.isEmpty(name)) {
            this.selected = 0;
        }
        for (int i = 0, s = filters.size(); i < s; i++) {
            FilterPresets.FilterType filter = filters.get(i);
            if (filter.name().equals(name)) {
                this.selected = i;
                break;
            }
        }
    }

    public FilterAdapter(Bitmap source) {
        // The processor receives the source bitmap once here and is reused for every filter.
        effectProcessor = new FilterProcessor();
        effectProcessor.setSourceBitmap(source);
        this.source = source;
        this.filters = FilterPresets.getPresets();
    }

    @Override
    public int getCount() {
        return filters != null ? filters.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return filters != null ? filters.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        FilterViewHolder holder;

        if (view == null) {
            view = LayoutInflater.from(WFApp.getInstance()).inflate(R.layout.book_filter_item, null);
            holder = new FilterViewHolder();
            holder.thumb = (ImageView) view.findViewById(R.id.iv_image);
            holder.check = (ImageView) view.findViewById(R.id.iv_check);
            view.setTag(holder);
        } else {
            holder = (FilterViewHolder) view.getTag();
        }

        FilterPresets.FilterType filter = filters.get(i);
        // Bitmap does not override toString, so the key carries the object's identity hash.
        // Thumbnails are therefore tied to this bitmap object rather than its pixels.
        String cacheKey = source + "_" + filter.name();

        Bitmap filtered = ImageLoader.getInstance().getMemoryCache().get(cacheKey);
        if (filtered == null) {
            // The filter is chosen by the preset's ordinal, so FilterProcessor's indices must
            // follow the enum order. An evicted thumbnail is simply recomputed.
            filtered = effectProcessor.applyFilter(filter.ordinal());
            ImageLoader.getInstance().getMemoryCache().put(cacheKey, filtered);
        }

        holder.thumb.setImageBitmap(filtered);

        if (selected == i) {
            AppUtils.setGrayFilter(holder.thumb);
            holder.check.setVisibility(View.VISIBLE);
        } else {
            AppUtils.clearGrayFilter(holder.thumb);
            holder.check.setVisibility(View.GONE);
        }

        return view;
    }

    class FilterViewHolder {
        ImageView thumb;
        ImageView check;
    }
}
