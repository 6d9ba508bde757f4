/*
 * Feeds a three-column grid of book covers from a list of Book objects, each with an optional
 * owner avatar and like and comment counts. Cover width and height are computed once in the
 * constructor from the activity's screen width and applied when a row is inflated. Rows are
 * recycled through BookViewHolder. The hide methods only clear flags that getView reads. The user
 * flag is applied to visibility only at inflation, while like and comment visibility is reapplied
 * on every bind.
 */
package com.galnovio.wonderfie.book.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.book.view.UserPhotoView;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfiebook.R;

import java.util.List;

public class BookAdapter extends BaseAdapter {

    private Context context;
    private List<Book> books;
    private ImageDisplayer imageLoader;
    /**
     * Display flags start true and can only be turned off, through the hide methods.
     */
    private boolean showUser = true;
    private boolean showLikes = true;
    private boolean showComments = true;
    private Drawable placeholder;
    private int coverWidth;
    private int coverHeight;

    public BookAdapter(Context context, List<Book> books) {
        Logger.debug(getClass(), "context:" + context);
        this.context = context;
        int padding = AppUtils.dpToPixels(context, 15.0F);
        int spacing = AppUtils.dpToPixels(context, 1.0F);
        // The context must be an Activity or this cast throws. Width subtracts 15dp on each side
        // of all three columns plus three 1dp gaps. For example, 1080px at density 3 gives (1080 -
        // 270 - 9) / 3 = 267px.
        coverWidth = (DeviceUtils.getActivityScreenWidth((Activity) context) - padding * 2 * 3 - spacing * 3) / 3;
        // Height keeps a 2:3 width-to-height ratio: 267px wide gives 400.5, truncated to 400px.
        coverHeight = (int) (coverWidth * 960f / 640);
        placeholder = new ColorDrawable(Color.parseColor("#e7e7e7"));
        this.books = books;
        imageLoader = new ImageDisplayer(placeholder, true);
    }

    public void hideUser() {
        showUser = false;
    }

    public void hideLikes() {
        showLikes = false;
    }

    public void hideComments() {
        showComments = false;
    }

    @Override
    public int getCount() {
        return books != null ? books.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return books != null ? books.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids, so every position reports 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.book_explore_item, null);
            holder = new BookViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.iv_cover);
            // Cover size is set once, at inflation, from the values computed in the constructor.
            holder.cover.getLayoutParams().width = coverWidth;
            holder.cover.getLayoutParams().height = coverHeight;

            holder.likeIcon = (ImageView) convertView.findViewById(R.id.iv_like);
            holder.commentIcon = (ImageView) convertView.findViewById(R.id.iv_cmt);
            holder.userView = (UserPhotoView) convertView.findViewById(R.id.iv_user);
            if (!showUser) {
                holder.userView.setVisibility(View.GONE);
            }
            holder.likeCount = (TextView) convertView.findViewById(R.id.tv_like_cnt);
            holder.commentCount = (TextView) convertView.findViewById(R.id.tv_cmt_cnt);
            convertView.setTag(holder);
        } else {
            holder = (BookViewHolder) convertView.getTag();
        }

        Book book = books.get(position);

        BookCounter counter = book.getCounter();
        if (counter != null) {
            // Counts above 99 show as 99+, so 150 shows 99+ and 99 shows 99. The like line uses
            // the mirrored comparison with the same result.
            String commentText = counter.getCommentCnt() > 99 ? "99+" : counter.getCommentCnt() + "";
            holder.commentCount.setText(commentText);

            String likeText = counter.getLikeCnt() <= 99 ? counter.getLikeCnt() + "" : "99+";
            holder.likeCount.setText(likeText);
        } else {
            // A book without a counter shows 0 for both counts, so a recycled row never keeps the
            // previous book's numbers.
            holder.commentCount.setText("0");
            holder.likeCount.setText("0");
        }

        String imgUrl = book.getShareImageUrl();
        // Without an image URL the placeholder is set directly, so a recycled cover does not keep
        // the previous book's image.
        if (imageLoader != null && !TextUtils.isEmpty(imgUrl)) {
            imageLoader.displayImage(imgUrl, holder.cover);
        } else {
            holder.cover.setImageDrawable(placeholder);
        }

        // The avatar is loaded only while users are shown. Its GONE state is set only at inflation
        // and is never reset to visible here.
        if (showUser) {
            holder.userView.load(book.getOwner());
        }

        // Visibility is set both ways on every bind, so a recycled row always matches the current
        // flags.
        if (showLikes) {
            holder.likeIcon.setVisibility(View.VISIBLE);
            holder.likeCount.setVisibility(View.VISIBLE);
        } else {
            holder.likeIcon.setVisibility(View.GONE);
            holder.likeCount.setVisibility(View.GONE);
        }

        if (showComments) {
            holder.commentIcon.setVisibility(View.VISIBLE);
            holder.commentCount.setVisibility(View.VISIBLE);
        } else {
            holder.commentIcon.setVisibility(View.GONE);
            holder.commentCount.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Keeps a row's child views in its tag, so recycled rows skip findViewById.
     */
    class BookViewHolder {
        ImageView cover;
        ImageView likeIcon;
        ImageView commentIcon;
        UserPhotoView userView;
        TextView likeCount;
        TextView commentCount;
    }
}
