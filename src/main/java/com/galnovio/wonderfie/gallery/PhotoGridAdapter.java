/*
 * Shows image files as square thumbnails, each a quarter of the screen width, with a checkbox
 * overlay when selection mode is on. Selection is tracked by file path in selectedPaths rather
 * than by position. Methods that change the selection or the mode call notifyDataSetChanged so
 * getView redraws the checkbox state. clearSelection does not, so its effect appears on the next
 * redraw.
 */
package com.galnovio.wonderfie.gallery;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfiegraph.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoGridAdapter extends BaseAdapter {
	/**
	 * These two values are only compared against mode; no other meaning is attached to the numbers
	 * here.
	 */
	public static final int MODE_NORMAL = 2015012200;
	public static final int MODE_SELECTABLE = 2015012201;

	private Context context;
	private List<File> files;
	private int itemSize;

	/**
	 * -1 leaves views unrotated; any other value is applied in degrees through setRotation.
	 */
	private int rotation = -1;
	private List<String> selectedPaths;
	private int mode = MODE_NORMAL;

	private int paddingX, paddingY;
	private int margin;
	
	private ImageDisplayer imageLoader;

	public PhotoGridAdapter(Context context) {
		// The context must be an Activity because of this cast. A 1080-pixel-wide screen gives
		// 270-pixel cells.
		int itemSize = DeviceUtils.getActivityScreenWidth((Activity) context) / 4;
		init(context, itemSize);
	}

	private void init(Context context, int itemSize) {
		this.context = context;
		this.itemSize = itemSize;
		this.paddingX = AppUtils.dpToPixels(context, 5f);
		this.paddingY = AppUtils.dpToPixels(context, 3f);
		this.margin = AppUtils.dpToPixels(context, 10f);
		this.selectedPaths = new ArrayList<String>();
		this.imageLoader = new ImageDisplayer(true);
	}

	/**
	 * Returns "" when no files are set; a position outside the list throws from List.get.
	 */
	public String getPathAt(int position){
		return (files == null) ? "" : files.get(position).getPath();
	}
	
	public void setFiles(List<File> files) {
		this.files = files;
	}

	public boolean isSelectMode() {
		return mode == MODE_SELECTABLE;
	}

	/**
	 * Replaces the selection with the path of every current file, so afterwards all items are
	 * checked; with no files the selection ends up empty.
	 */
	public void refreshSelectedPaths(){
		this.selectedPaths.clear();
		if (files != null) {
			int size = files.size();
			for (int ii = 0; ii < size; ii++) {
				selectedPaths.add(getPathAt(ii));
			}
		}
		notifyDataSetChanged();
	}
	
	public void setMode(int mode) {
		this.mode = mode;
		notifyDataSetChanged();
	}

	public void clearSelection() {
		if (selectedPaths != null) {
			selectedPaths.clear();
		}
	}

	/**
	 * Adds the path if it is absent and removes it if it is present.
	 */
	public void toggleSelection(int position) {
		String path = getPathAt(position);
		if (selectedPaths.contains(path)) {
			selectedPaths.remove(path);
		} else {
			selectedPaths.add(path);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the adapter's own list, so changes the caller makes alter the selection directly.
	 */
	public List<String> getSelectedPaths(){
		return selectedPaths;
	}
	
	public void selectItem(int position){
		selectedPaths.add(getPathAt(position));
		notifyDataSetChanged();
	}
	
	public int getSelectedCount() {
		return (selectedPaths != null) ? selectedPaths.size() : 0;
	}
	
	@Override
	public int getCount() {
		return (files == null) ? 0 : files.size();
	}

	@Override
	public Object getItem(int position) {
		return (files == null) ? null : files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new cell is built only when no recycled view is offered. The holder is stored as the
		// tag so recycled cells reuse their thumbnail and checkbox.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = new RelativeLayout(context);
			convertView.setTag(holder);

			holder.thumbnail = new ImageView(context);
			holder.thumbnail.setPadding(paddingX, paddingY, paddingX, paddingY);
			((RelativeLayout) convertView).addView(holder.thumbnail,
					itemSize, itemSize);

			LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			p.topMargin = margin;
			p.leftMargin = margin;
			holder.checkBox = new CheckBox(context);
			holder.checkBox
					.setButtonDrawable(R.drawable.basic_checkbox_style_blank);
			// The checkbox is neither clickable nor focusable, so taps reach the grid item and
			// selection stays under toggleSelection's control.
			holder.checkBox.setClickable(false);
			holder.checkBox.setFocusable(false);
			holder.checkBox.setFocusableInTouchMode(false);
			holder.checkBox.setVisibility(View.GONE);
			((RelativeLayout) convertView).addView(holder.checkBox, p);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if(rotation != -1){
			convertView.setRotation(rotation);
		}

		// files is non-null here because getCount returns 0 when no files are set.
		String path = files.get(position).getPath();
		// Both branches set visibility, so a recycled cell never keeps the previous item's
		// checkbox state.
		if (mode == MODE_SELECTABLE) {
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setChecked(selectedPaths.contains(path));
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}
		imageLoader.displayImage(path, holder.thumbnail);
		return convertView;
	}

	public class ViewHolder {
		ImageView thumbnail;
		CheckBox checkBox;
	}
}
