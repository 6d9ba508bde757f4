/*
 * Supplies a grid of book covers, each cell sized from the screen width and column count with a
 * 2:3 width-to-height ratio. getView reuses cells through a holder and takes the front picture as
 * the cover path, falling back to the share image when it is empty. It loads the cover through one
 * of two ImageDisplayers chosen by book type, both with the same light grey placeholder.
 */
package com.galnovio.wonderfie.gui.shelf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfiehome.R;

import java.util.List;

public class BookGridAdapter extends BaseAdapter {
    private Context context;
    /**
     * The caller's list is kept as given, and count and items are read from it on every call.
     */
    private List<MyBook> books;

    private int coverWidth;
    private int coverHeight;

    private ImageDisplayer defaultCover;
    private ImageDisplayer alternateCover;

    public BookGridAdapter(Context context, List<MyBook> books, int columnCount, int marginSum) {
        this.context = context;
        this.books = books;

        // Integer math: a 1080 px screen, marginSum 30 and 3 columns give (1080 - 60) / 3 = 340 px
        // wide and 340 * 3 / 2 = 510 px tall. columnCount must be non-zero or the division throws.
        this.coverWidth = (DeviceUtils.getScreenWidth(context) - marginSum * 2) / columnCount;
        this.coverHeight = coverWidth * 3 / 2;

        ColorDrawable defaultCoverBg = new ColorDrawable(Color.parseColor("#e7e7e7"));
        this.defaultCover = new ImageDisplayer(BookRepository.getDefaultBookDir(), defaultCoverBg, true);
        // books of type 1 load their covers from their own directory
        this.alternateCover = new ImageDisplayer(BookRepository.getBookDirByType(1), defaultCoverBg, true);
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.home_tab_books_item, parent, false);

            holder = new ViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.iv_cover);
            // Size is set only when a cell is inflated; recycled cells keep it.
            convertView.getLayoutParams().width = coverWidth;
            convertView.getLayoutParams().height = coverHeight;

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MyBook book = (MyBook) getItem(position);

        String coverPath = book.getFrontPic();
        // isEmpty treats null and an empty path alike, so either falls back to the share image
        // URL.
        if (TextUtils.isEmpty(coverPath)) {
            coverPath = book.getShareImageUrl();
        }

        if(book.getBookType() == 1){
            alternateCover.displayImage(coverPath, holder.cover);
        }else{
            defaultCover.displayImage(coverPath, holder.cover);
        }

        return convertView;
    }

    private class ViewHolder {
        ImageView cover;
    }
}
