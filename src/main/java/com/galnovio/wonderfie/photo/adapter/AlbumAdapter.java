package com.galnovio.wonderfie.photo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.photo.loader.AsyncImageLoader;
import com.galnovio.wonderfie.photo.object.AlbumItem;

import java.util.List;

/**
 * Supplies rows for an album list. Each row shows the album name with its image count, a cover
 * drawn by the AsyncImageLoader, and a check icon plus highlight color on the row at
 * selectedIndex. Rows are recycled through a DirectoryViewHolder stored in the view tag, so every
 * bind must reset both the selected and the unselected styling.
 */
public class AlbumAdapter extends BaseAdapter {

    private List<AlbumItem> albums;
    /**
     * An index into albums, not an album id; setSelectedIndex does not notify, so callers refresh
     * the list themselves.
     */
    private int selectedIndex = 0;

    private LayoutInflater inflater;
    private AsyncImageLoader listener;

    public AlbumAdapter(Context context, List<AlbumItem> albums, AsyncImageLoader listener) {
        this.albums = albums;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return albums != null ? albums.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return albums != null ? albums.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DirectoryViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so the row root's layout params are not resolved against
            // the list.
            convertView = inflater.inflate(R.layout.photo_directory_item, null);

            holder = new DirectoryViewHolder();
            holder.cover = (ImageView)convertView.findViewById(R.id.iv_directory_image);
            holder.nameText = (TextView)convertView.findViewById(R.id.tv_directory_name);
            holder.checkIcon = (ImageView)convertView.findViewById(R.id.iv_directory_selected);
            convertView.setTag(holder);
        } else {
            holder = (DirectoryViewHolder) convertView.getTag();
        }

        // Both branches set visibility and color, since a recycled row may carry the other state.
        if (position == selectedIndex) {
            holder.checkIcon.setVisibility(View.VISIBLE);
            holder.nameText.setTextColor(Color.parseColor("#0170e1"));
        } else {
            holder.checkIcon.setVisibility(View.GONE);
            holder.nameText.setTextColor(WFApp.getInstance().getResources().getColor(R.color.directory_text));
        }

        AlbumItem album = albums.get(position);
        if (album != null) {
            // Example: an album named Camera holding 12 images shows Camera(12).
            String name = album.getName() + "(" + album.getImages().size() + ")";
            holder.nameText.setText(name);

            if (listener != null) {
                listener.display(holder.cover, album);
            }
        }

        return convertView;
    }

    class DirectoryViewHolder {
        ImageView cover;
        TextView nameText;
        ImageView checkIcon;
    }

}
