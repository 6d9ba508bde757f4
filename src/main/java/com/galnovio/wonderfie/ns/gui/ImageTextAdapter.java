/*
 * Shows a list of NsVideo entries as rows with a thumbnail, title, description and duration label.
 * The constructor copies the given videos into its own list. getView inflates a row once, caches
 * its child views in a ViewHolder stored as the row's tag, and rebinds those views whenever
 * ListView recycles the row for another position. Thumbnails load through one ImageDisplayer
 * backed by the external cache directory, with an opaque black drawable as the placeholder.
 */
package com.galnovio.wonderfie.ns.gui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.ns.R;
import com.galnovio.wonderfie.ns.object.NsVideo;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;

import java.util.ArrayList;
import java.util.List;

public class ImageTextAdapter extends BaseAdapter {
    private Context context;

    private List<NsVideo> items;

    private ColorDrawable placeholder;
    private ImageDisplayer imageLoader;

    public ImageTextAdapter(Context context, List<NsVideo> videos) {
        this.context = context;
        // Copying into a fresh list keeps later changes to the caller's list from altering what
        // the adapter shows; a null argument gives an empty list and a count of zero.
        this.items = new ArrayList<>();
        if (videos != null) items.addAll(videos);

        placeholder = new ColorDrawable(0xFF000000);
        imageLoader = new ImageDisplayer(FileStorage.getExternalCacheDir(), placeholder, true);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.wf_ns_video_item, parent, false);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(android.R.id.icon);
            holder.titleView = (TextView) convertView.findViewById(android.R.id.title);
            holder.descView = (TextView) convertView.findViewById(android.R.id.content);
            holder.durationView = (TextView) convertView.findViewById(R.id.tv_duration);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        NsVideo item = (NsVideo) getItem(position);
        holder.titleView.setText(item.getTitle() != null ? item.getTitle() : "");
        holder.descView.setText(item.getDesc() != null ? item.getDesc() : "");

        // The placeholder is set explicitly for videos without a preview because a recycled row
        // would otherwise keep the previous video's thumbnail.
        if (item.getPreview() == null) holder.thumbnail.setImageDrawable(placeholder);
        else imageLoader.displayImage(item.getPreview(), holder.thumbnail);

        if (item.getDuration() > 0) holder.durationView.setVisibility(View.VISIBLE);
        else holder.durationView.setVisibility(View.GONE);

        // Formats seconds as minutes:seconds and pads each part to two digits: 125 gives min 2 and
        // sec 5, so "02:05", and 754 gives "12:34". Minutes are not folded into hours, and the
        // text is set even while the label is hidden.
        long sec = item.getDuration() % 60;
        long min = item.getDuration() / 60;
        String duration = "";
        if (min > 9) duration += "" + min;
        else duration += "0" + min;
        duration += ":";
        if (sec > 9) duration += sec;
        else duration += "0" + sec;
        holder.durationView.setText(duration);

        return convertView;
    }

    private class ViewHolder {
        ImageView thumbnail;

        TextView titleView;
        TextView descView;
        TextView durationView;
    }
}
