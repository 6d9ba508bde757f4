package com.galnovio.wonderfie.template.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfiesource.R;

import java.util.List;

/**
 * Horizontal strip of template thumbnails (scenes, magazine pages). The ItemProvider gives the
 * image source of each row; the selected row is framed. A selected position of -1 frames none.
 */
public class TemplateAdapter extends BaseAdapter {

	/**
	 * Gives the image source (path, URL or resource) shown for the item at a position.
	 */
	public interface ItemProvider {
		Object provideItem(int position);
	}

	private Context context;
	private List<?> items;
	private ImageDisplayer imageLoader;
	private ItemProvider provider;
	private int selectedPosition = -1;

	public TemplateAdapter(Context context, List<?> items,
			ImageDisplayer imageLoader, ItemProvider provider) {
		this.context = context;
		this.items = items;
		this.imageLoader = imageLoader;
		this.provider = provider;
	}

	/**
	 * Refills the list handed in first, so an ItemProvider that reads that list by position sees
	 * the new items too.
	 */
	@SuppressWarnings("unchecked")
	public void setItems(List<?> items) {
		if (this.items == null || this.items == items) {
			this.items = items;
			return;
		}
		((List<Object>) this.items).clear();
		((List<Object>) this.items).addAll(items);
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
	}

	@Override
	public int getCount() {
		if (items != null) {
			return items.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (items != null) {
			return items.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView thumbView;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.template_list_item, parent, false);
		}
		thumbView = (ImageView) convertView.findViewById(R.id.iv_temp_image);
		convertView.setBackgroundResource(position == selectedPosition
				? R.color.template_item_selected : R.color.template_item_normal);
		if (imageLoader != null && provider != null) {
			imageLoader.displayImage(provider.provideItem(position), thumbView);
		}
		return convertView;
	}
}
