/*
 * Binds live records to list rows: thumbnail, title, date, an HH:MM:SS duration, a source icon, a
 * copy-URL button and, in selection mode, a select icon. The adapter keeps its own copy of the
 * records, replaced whole by setRecords. It also owns the selection map that its hosts fetch once
 * and then edit directly; getView reads that map by record id, so a host changes a row's icon by
 * updating the map and calling notifyDataSetChanged.
 */
package com.galnovio.wonderfie.member.live;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfiemember.R;

import java.util.ArrayList;
import java.util.List;

public class LiveRecordAdapter extends BaseAdapter {
    private final List<LiveRecord> records = new ArrayList<>();
    private Context context;
    private ImageDisplayer imageLoader;
    private Drawable placeholder;
    private boolean selectionMode;
    /**
     * Keys are record ids, the same values getItemId returns.
     */
    private LongSparseArray<LiveRecord> selectedItems;

    public LiveRecordAdapter(Context context) {
        this.context = context;
        // Grey fill passed to the image loader and also set directly on rows without a thumbnail
        // URL.
        this.placeholder = new ColorDrawable(Color.parseColor("#e7e7e7"));
        this.imageLoader = new ImageDisplayer(placeholder, true);
        this.selectedItems = new LongSparseArray<>();
    }

    /**
     * Splits seconds into hours, minutes and seconds, padding each to two digits. Example: 3725
     * gives 1 hour, 125 / 60 = 2 minutes and 5 seconds, so "01:02:05"; hours are not capped, so
     * 360000 gives "100:00:00".
     */
    private String formatDuration(long duration) {
        long hour = duration / 3600;
        long minute = (duration % 3600) / 60;
        long second = duration % 60;

        String timeHour = hour < 10 ? "0" + hour : hour + "";
        String timeMinute = minute < 10 ? "0" + minute : minute + "";
        String timeSecond = second < 10 ? "0" + second : second + "";
        return timeHour + ":" + timeMinute + ":" + timeSecond;
    }

    /**
     * Returns the internal list itself, not a copy; hosts iterate it for select all.
     */
    public List<LiveRecord> getRecords() {
        return records;
    }

    /**
     * Copies the caller's list, so later changes to it do not reach the rows; null leaves the
     * adapter empty. The redraw is requested after the lock is released.
     */
    public void setRecords(List<LiveRecord> records) {
        synchronized (this.records) {
            this.records.clear();
            if (records != null) {
                this.records.addAll(records);
            }
        }
        notifyDataSetChanged();
    }

    public void setSelectionMode(boolean selecting) {
        selectionMode = selecting;
    }

    public LongSparseArray<LiveRecord> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The record id becomes the row id, which hosts use as the selection key.
        return records.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycled rows reuse the holder kept in their tag; new rows are inflated without a parent
        // and get a fresh holder.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.member_broadcastlive_record_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        LiveRecord record = (LiveRecord) getItem(position);
        String thumbUrl = record.getThumbnailUrl();
        // Rows without a URL get the placeholder set directly, so a recycled row never keeps the
        // previous record's thumbnail.
        if (imageLoader != null && !TextUtils.isEmpty(thumbUrl)) {
            imageLoader.displayImage(thumbUrl, holder.thumbnail);
        } else {
            holder.thumbnail.setImageDrawable(placeholder);
        }
        // An empty or null title falls back to a fixed label.
        if (TextUtils.isEmpty(record.getTitle())) {
            holder.nameText.setText(R.string.wf_live_mylive);
        } else {
            holder.nameText.setText(record.getTitle());
        }
        holder.dateText.setText(record.getDate());
        holder.durationText.setText(formatDuration(record.getDuration()));
        // Source 0 gets one tag drawable; any other value gets the other.
        if (records.get(position).getSource() == 0) {
            holder.tagIcon.setImageResource(R.drawable.member_live_fb);
        } else {
            holder.tagIcon.setImageResource(R.drawable.member_live_yt);
        }
        // The URL is stored on the button, so the row's single click listener copies whichever
        // record the row currently shows.
        holder.copyUrlButton.setTag(record.getUrl());
        // The selected state is set in both branches so a recycled row does not carry over the
        // previous record's state.
        if (selectionMode) {
            holder.selectIcon.setVisibility(View.VISIBLE);
            if (selectedItems.get(record.getId()) != null) {
                holder.selectIcon.setSelected(true);
            } else {
                holder.selectIcon.setSelected(false);
            }
        } else {
            holder.selectIcon.setVisibility(View.GONE);
        }
        return convertView;
    }

    private static class ViewHolder {
        ImageView thumbnail;
        TextView copyUrlButton;
        TextView dateText;
        TextView durationText;
        TextView nameText;
        ImageView tagIcon;
        ImageView selectIcon;

        /**
         * Finds each view once per inflated row; the copy listener reads the button's tag at click
         * time and confirms with a toast.
         */
        ViewHolder(View v) {
            thumbnail = (ImageView) v.findViewById(R.id.ivBlPhoto);
            dateText = (TextView) v.findViewById(R.id.tvDate);
            durationText = (TextView) v.findViewById(R.id.tvDuration);
            nameText = (TextView) v.findViewById(R.id.tvBlName);
            tagIcon = (ImageView) v.findViewById(R.id.ivTag);
            copyUrlButton = (TextView) v.findViewById(R.id.tvCopyUrl);
            selectIcon = (ImageView) v.findViewById(R.id.ivSelect);
            copyUrlButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.copyToClipboard(v.getContext(), String.valueOf(v.getTag()));
                    Toast.makeText(v.getContext(), R.string.wf_live_copyed, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
