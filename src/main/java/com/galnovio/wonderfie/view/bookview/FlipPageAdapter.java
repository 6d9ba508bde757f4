/*
 * Feeds FlipView one inflated book_flip_item per page, with its ImageView filled by ImageDisplayer
 * from the page entry's string. Views are recycled through a ViewHolder stored as the view tag.
 * Each display call gets BookView's load callback and a completion callback. The completion
 * callback records the selected position, which BookView pushes through setSelectedPosition, in
 * loadedPages and refreshes the adapter once for that position.
 */
package com.galnovio.wonderfie.view.bookview;

import android.app.Activity;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfiebasic.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class FlipPageAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private JSONArray pages;
	private ImageDisplayer loader;
	/**
	 * Keyed by the selected position, not the position being displayed; the value is always true
	 * and only the key's presence matters.
	 */
	private Map<Integer, Boolean> loadedPages = new HashMap<Integer, Boolean>();
    private int selectedPosition;
    private MessageCallback loadCallback;

	public FlipPageAdapter(Activity activity, JSONArray pages, ImageDisplayer loader) {
		inflater = LayoutInflater.from(activity);
        this.pages = pages;
		this.loader = loader;
	}

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setLoadCallback(MessageCallback callback) {
        loadCallback = callback;
    }

	@Override
	public int getCount() {
		return pages != null ? pages.length() : 0;
	}

	/**
	 * Returns null when pages is unset or the index has no entry.
	 */
	@Override
	public Object getItem(int location) {
		if (pages != null) {
            try {
                return pages.get(location);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Binds a page image into a recycled or newly inflated row view.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			// Inflated without a parent, so the item layout's root layout params are not applied.
			convertView = inflater.inflate(R.layout.book_flip_item, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView)convertView.findViewById(R.id.iv_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		if (loader != null) {
            try {
            	final ImageView iv = holder.imageView;
                final String url = pages.get(position).toString();
    			loader.displayImageWithCallbacks(url, iv, loadCallback,
                        new MessageCallback() {
                            @Override
                            public void handleCallBack(Message view, Message msg) {
                                // Entries that are not valid URLs never trigger a refresh.
                                if(!URLUtil.isValidUrl(url)){
                                    return;
                                }

                                // Only the first completion for a given selected position
                                // refreshes. With selection 3, the first callback stores 3 and
                                // calls notifyDataSetChanged; the rebind may display again, but
                                // key 3 is now present, so the refresh does not repeat.
                                boolean isLoadedOriImage = loadedPages.containsKey(selectedPosition);
                                if(isLoadedOriImage){
                                    return;
                                }

                                loadedPages.put(selectedPosition, true);
                                notifyDataSetChanged();
                            }
        				}, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
		return convertView;
	}

	/**
	 * Caches the row's ImageView so recycled views skip findViewById.
	 */
	class ViewHolder {
		ImageView imageView;
	}
}
