/*
 * Backs a drag-reorderable grid of image URI strings, with the item list held by the library base
 * class. Mode 0 highlights the cell at selectedPosition with a white background and hides the
 * delete buttons. Any other mode shows a delete button on every cell and no highlight.
 */
package com.galnovio.wonderfie.book.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfiebook.R;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

import java.util.List;

public class FreeCombMagAdapter extends BaseDynamicGridAdapter {

	private LayoutInflater inflater;
	/**
	 * Starts at 0, so the first cell is highlighted in mode 0 until this is changed.
	 */
	private int selectedPosition = 0;
	private int mode = 0;
	private ImageDisplayer imageLoader;

	public FreeCombMagAdapter(Context context, List<String> items) {
		// The last argument sets the grid to three columns.
		super(context, items, 3);
		imageLoader = new ImageDisplayer(true);
		inflater = LayoutInflater.from(context);
	}
	
	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}
	
	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		FreeCombViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.freecombmag_list_item,
					null);
			holder = new FreeCombViewHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.iv_image);
			holder.deleteButton = (ImageView) convertView
					.findViewById(R.id.iv_delete);
			convertView.setTag(holder);
		} else {
			holder = (FreeCombViewHolder) convertView.getTag();
		}

		if (mode == 0) {
			holder.deleteButton.setVisibility(View.GONE);
		} else {
			holder.deleteButton.setVisibility(View.VISIBLE);
		}
		if (selectedPosition == pos && mode == 0){
			holder.imageView.setBackgroundColor(Color.WHITE);
		}
		else {
			holder.imageView.setBackgroundColor(Color.GRAY);
		}
		if (imageLoader != null){
			// Items come from the base class list and must be Strings. The image is loaded again
			// on every bind because a recycled view may have shown another position.
			String uri = (String) getItem(pos);
			imageLoader.displayImage(uri, holder.imageView);
		}
		return convertView;
	}

	/**
	 * Caches one grid cell's image and delete views.
	 */
	class FreeCombViewHolder {
		ImageView imageView;
		ImageView deleteButton;
	}
}
