/*
 * Lists locally stored magazines, showing each one's name and thumbnail in a row inflated from
 * template_magazine_local_item. Every element of templates must be a Magazine, since getView casts
 * it. The ImageDisplayer comes from the caller, and when it is null no thumbnail is requested.
 */
package com.galnovio.wonderfie.source.mag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfiesource.R;

import java.util.List;

public class MagazineLocalAdapter extends BaseAdapter {
	private Context context;
	private List<TemplateObject> templates;
	private ImageDisplayer imageLoader;

	public MagazineLocalAdapter(Context context,
			List<TemplateObject> templates, ImageDisplayer imageLoader) {
		this.context = context;
		this.imageLoader = imageLoader;
		this.templates = templates;
	}

	@Override
	public int getCount() {
		if (templates != null) {
			return templates.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (templates != null) {
			return templates.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		// A new row is inflated once and its views are cached in a ViewHolder tag; recycled rows
		// reuse them.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.template_magazine_local_item, null);
			viewHolder = new ViewHolder();
			convertView.setTag(viewHolder);

			viewHolder.thumbView = (ImageView) convertView
					.findViewById(R.id.iv_temp_image);
			viewHolder.nameView = (TextView) convertView
					.findViewById(R.id.tv_temp_name);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Magazine magazine = (Magazine) templates.get(position);
		viewHolder.nameView.setText(magazine.getName());
		if (imageLoader != null) {
			imageLoader.displayImage(magazine.getImg(), viewHolder.thumbView);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView thumbView;
		TextView nameView;
	}
}
