/*
 * Shows a titled option list inside a given parent ViewGroup, inflating its layout on first show
 * and reusing it afterwards. Callers set the title, message, items, an optional row layout and a
 * listener, then call show, which binds the text and rebuilds one row per item. Clicking a row
 * reports its value to the listener, while the close button or the backdrop only hides the dialog.
 * reset clears the configuration but keeps the inflated views.
 */
package com.torrodor.gui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrodor.ui.R;

import java.util.ArrayList;
import java.util.List;

public class ListDialog {

	private Context context;
	private ViewGroup parent;

	private View rootView;
	private TextView titleView, messageView;
	private LinearLayout contentLayout;
	
	private int itemLayoutId;
	private String title, message;
	/**
	 * Locked on its own monitor in setItems, reset and renderItems, so copying into the list and
	 * iterating it do not interleave across threads.
	 */
	private final ArrayList<OptionItem> items = new ArrayList<>();
	
	public static class OptionItem {
		String value, label;

		public OptionItem (String value, String label) {
			this.value = value;
			this.label = label;
		}
	}
	
	public static interface OnItemClickListener {
		public void onItemClick(View item, String value);
	}
	
	private OnItemClickListener itemListener;
	
	public ListDialog (Context ctx, ViewGroup parent) {
		this.context = ctx;
		this.parent = parent;
	}
	
	/**
	 * The rootView check lets the layout be inflated and added to parent only once, so later shows
	 * reuse the same views.
	 */
	private void inflateView () {
		if (rootView != null) {
			return;
		}
		
		rootView = LayoutInflater.from(context).inflate(R.layout.gw_dialog, parent, false);
		parent.addView(rootView);

		titleView = (TextView) rootView.findViewById(android.R.id.title);
		messageView = (TextView) rootView.findViewById(android.R.id.text1);
		rootView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		// A click on the root itself, outside any clickable child, hides the dialog.
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		
		contentLayout = (LinearLayout) rootView.findViewById(R.id.ll_content);
	}
	
	private void renderItems () {
		// Rows are rebuilt from scratch on every update, so repeated shows do not duplicate them.
		contentLayout.removeAllViews();
		
		synchronized (items) {
			// An id of 0 means no row layout was set, and the default row is used; any custom row
			// layout needs a TextView with id android.R.id.text1, because the label is set on it.
			int layoutId = itemLayoutId == 0 ? R.layout.gw_dialog_item : itemLayoutId;
			for (OptionItem item : items) {
				View view = LayoutInflater.from(context).inflate(layoutId, contentLayout, false);
				final TextView textView = (TextView) view.findViewById(android.R.id.text1);
				textView.setText(item.label);
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (itemListener != null) {
							// itemListener is read at click time, so a listener set after
							// rendering still receives clicks, and after reset clicks are ignored.
							itemListener.onItemClick(v, item.value);
						}
					}
				});
				contentLayout.addView(view);
			}
		}
	}
	
	/**
	 * Only the configuration is cleared; rows already shown stay until the next updateContent.
	 */
	public void reset () {
		title = message = null;
		itemLayoutId = 0;
		itemListener = null;
		synchronized (items) {
			items.clear();
		}
	}

	public void setItemLayoutId (int id) {
		this.itemLayoutId = id;
	}
	
	public void setItemListener (OnItemClickListener listener) {
		this.itemListener = listener;
	}
	
	public void setTitle (String title) {
		this.title = title;
	}
	
	/**
	 * Items are copied into the internal list, so later changes to the caller's list do not affect
	 * the rows; null just empties it.
	 */
	public void setItems (List<OptionItem> items) {
		synchronized (this.items) {
			this.items.clear();
			if (items != null) {
				this.items.addAll(items);
			}
		}
	}
	
	/**
	 * Needs the views bound by inflateView, which show calls first; a null or empty title shows as
	 * blank, and an empty message hides its view with GONE.
	 */
	public void updateContent () {
		if (!TextUtils.isEmpty(this.title)) {
			titleView.setText(this.title);
		}
		else {
			titleView.setText("");
		}
		
		if (!TextUtils.isEmpty(this.message)) {
			messageView.setText(this.message);
			messageView.setVisibility(View.VISIBLE);
		}
		else {
			messageView.setText("");
			messageView.setVisibility(View.GONE);
		}
		
		renderItems();
	}

	public void setMessage (String message) {
		this.message = message;
	}
	public void show () {
		inflateView();
		updateContent();
		
		if (rootView != null) {
			rootView.setVisibility(View.VISIBLE);
		}
	}
	public void hide () {
		if (rootView != null) {
			rootView.setVisibility(View.GONE);
		}
	}
}
