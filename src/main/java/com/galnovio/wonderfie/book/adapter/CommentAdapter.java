/*
 * Binds a list of BookRecord comments to rows showing the author's avatar and display name, the
 * comment text with emoji images, and a formatted time. Rows are inflated from itemLayout and
 * reused through CommentViewHolder.
 */
package com.galnovio.wonderfie.book.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnovio.emoji.EmojiTextUtils;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.object.BookRecord;
import com.galnovio.wonderfie.book.view.UserPhotoView;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfiebook.R;

import java.util.Date;
import java.util.List;

public class CommentAdapter extends BaseAdapter {

    private List<BookRecord> comments;

    private int itemLayout = R.layout.book_explore_cmt_item;

    public CommentAdapter(List<BookRecord> comments) {
        this.comments = comments;
    }

    /**
     * Affects only rows inflated after the call. Recycled rows keep the layout they were created
     * with, so set it before the list is shown.
     */
    public void setItemLayout(int itemLayout) {
        this.itemLayout = itemLayout;
    }

    @Override
    public int getCount() {
        return comments != null ? comments.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return comments != null ? comments.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentViewHolder holder;

        if (convertView == null) {
            holder = new CommentViewHolder();
            // Inflates with the application context and no parent, so the row takes the app theme
            // rather than an activity's.
            convertView = LayoutInflater.from(WFApp.getInstance()).inflate(itemLayout, null);
            holder.avatar = (UserPhotoView) convertView.findViewById(R.id.iv_userpic);
            holder.contentView = (TextView) convertView.findViewById(R.id.tv_cmt);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
            convertView.setTag(holder);
        } else {
            holder = (CommentViewHolder) convertView.getTag();
        }

        BookRecord comment = comments.get(position);

        holder.contentView.setText(comment.getContent());
        // Emoji are replaced after setText and drawn at 1.2 times the text size. For example, 14px
        // text gives 16px emoji after truncation.
        EmojiTextUtils.replaceEmojiInViewWithSize(holder.contentView, (int) (holder.contentView.getTextSize() * 1.2));

        // getTimestamp() is passed to Date, so it is read as epoch milliseconds.
        String commentDate = WFApp.formatTime(new Date(comment.getTimestamp()));
        holder.dateView.setText(commentDate);

        User user = comment.getOwner();
        // A comment without an owner clears the name so a recycled row does not show the previous
        // author. The avatar view still receives the null user.
        if (user != null) {
            holder.nameView.setText(user.getDisplayName());
        } else {
            holder.nameView.setText("");
        }
        holder.avatar.load(user);

        return convertView;
    }

    class CommentViewHolder {
        UserPhotoView avatar;
        TextView contentView;
        TextView nameView;
        TextView dateView;
    }
}
