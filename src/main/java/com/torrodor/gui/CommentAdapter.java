/*
 * Supplies rows of live comments to a list view. setItems replaces the whole backing list and
 * notifies observers, and getView binds each LiveItem into a recycled row through a view holder
 * that shows a name, the comment text and a rounded avatar loaded by ImageDisplayer.
 */
package com.torrodor.gui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrodor.live.LiveItem;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.view.MyImageView;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends BaseAdapter {

    private Context context;
    /**
     * Only assigned here, and used as the lock object in setItems.
     */
    private List<LiveItem> items = new ArrayList<>();
    private ImageDisplayer imageLoader;
    /**
     * 100 dp converted to pixels once, then used as every corner radius of each avatar.
     */
    private int avatarSize;

    public CommentAdapter(Context context) {
        this.context = context;
        this.imageLoader = new ImageDisplayer();
        avatarSize = AppUtils.dpToPixels(this.context, 100.0F);
    }

    /**
     * Copies the entries instead of keeping the caller's list, so later changes by the caller
     * don't show until the next setItems call; a null list just empties the adapter.
     */
    public void setItems(List<LiveItem> items) {
        synchronized (this.items) {
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A row is inflated only when the list view supplies no recycled view; a recycled row
        // carries its holder in its tag, so findViewById runs once per row.
        LiveItem item = this.items.get(i);
        CommentViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.broadcast_live_comment_item, viewGroup, false);
            holder = new CommentViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (CommentViewHolder) view.getTag();
        }

        // The name comes from getCover(), and an empty or null value shows the anonymous label;
        // the text comes from getUrl(), and the avatar URL from getNote(), with the default photo
        // when that is empty.
        if (TextUtils.isEmpty(item.getCover())) {
            holder.nameView.setText(R.string.gw_live_user_anonymous);
        } else {
            holder.nameView.setText(item.getCover());
        }
        holder.commentView.setText(item.getUrl());
        if (TextUtils.isEmpty(item.getNote())) {
            holder.avatarView.setImageResource(R.drawable.basic_ic_user_default_photo);
        } else {
            this.imageLoader.displayImage(item.getNote(), holder.avatarView);
        }

        return view;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    private class CommentViewHolder {
        TextView nameView;
        TextView commentView;
        MyImageView avatarView;

        public CommentViewHolder(View view) {
            this.commentView = (TextView) view.findViewById(R.id.tvComment);
            this.nameView = (TextView) view.findViewById(R.id.tvUserName);
            this.avatarView = (MyImageView) view.findViewById(R.id.ivUserAvatar);
            this.avatarView.setRadii(avatarSize, avatarSize, avatarSize, avatarSize);
        }
    }
}
