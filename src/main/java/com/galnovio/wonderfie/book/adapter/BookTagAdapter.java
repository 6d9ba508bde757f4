/*
 * Lists BookSummary tags as "title(count)" rows in one of two modes. Mode 0 is for picking: only
 * the row at selectedPosition shows the selected icon. Mode 1 is for editing: tags with a positive
 * id get add and delete buttons. Add opens the tag through the hosting BookTagActivity, and delete
 * reports the tag and its position to the MessageCallback. Tags with a negative id are shown in
 * grey.
 */
package com.galnovio.wonderfie.book.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.book.gui.BookTagActivity;
import com.galnovio.wonderfie.book.object.BookSummary;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfiebook.R;

import java.util.List;

public class BookTagAdapter extends BaseAdapter {

	private Context context;
	private List<BookSummary> tags;
	private MessageCallback callback;
	private LayoutInflater inflater;
	private int mode = 0;
	/**
	 * Defaults to -1, which matches no row.
	 */
	private int selectedPosition = -1;

	public BookTagAdapter(Context context, List<BookSummary> tags) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.tags = tags;
	}

	/**
	 * Sends the tag as Message.obj and its position as arg1; a null entry, or no callback, sends
	 * nothing.
	 */
	private void notifyDelete(int position) {
		BookSummary tag = tags.get(position);
		if (tag == null) {
			return;
		}
		if (callback != null) {
			Message msg = new Message();
			msg.obj = tag;
			msg.arg1 = position;
			callback.handleCallBack(null, msg);
		}
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	public void setCallback(MessageCallback callback) {
		this.callback = callback;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public int getCount() {
		if (tags != null) {
			return tags.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (tags != null) {
			return tags.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		BookTagViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.book_tag_item, null);
			holder = new BookTagViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			holder.selectedIcon = (ImageView) convertView
					.findViewById(R.id.iv_selected);
			holder.addButton = (MyImageView) convertView.findViewById(R.id.iv_add);
			holder.deleteButton = (MyImageView) convertView
					.findViewById(R.id.iv_delete);
			convertView.setTag(holder);
		} else {
			holder = (BookTagViewHolder) convertView.getTag();
		}
		// In any mode other than 0, the icon is hidden on every row.
		if (mode == 0 && selectedPosition == position) {
			holder.selectedIcon.setVisibility(View.VISIBLE);
		} else {
			holder.selectedIcon.setVisibility(View.GONE);
		}
		// Read directly from tags, so tags must be non-null whenever getCount is positive.
		final BookSummary tag = tags.get(position);
		if (mode == 1 && tag.getId()>0) {
			holder.addButton.setVisibility(View.VISIBLE);
			holder.deleteButton.setVisibility(View.VISIBLE);
			// Listeners are set again on each bind so that a recycled row acts on its current tag
			// and position. The add button casts the context, so the adapter must be built with a
			// BookTagActivity.
			holder.addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((BookTagActivity)context).openTag(tag);
				}
			});
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					notifyDelete(position);
				}
			});
		} else {
			holder.addButton.setVisibility(View.GONE);
			holder.deleteButton.setVisibility(View.GONE);
		}
		
		// Example: a tag titled "Travel" holding 12 books shows "Travel(12)".
		holder.nameView.setText(tag.getTitle() + "(" + tag.getBookCount() + ")");
		// A tag with id 0 gets no buttons and stays black.
		if (tag.getId()<0 && mode == 1){
			holder.nameView.setTextColor(Color.GRAY);
		}
		else {
			holder.nameView.setTextColor(Color.BLACK);
		}

		return convertView;
	}

	class BookTagViewHolder {
		TextView nameView;
		ImageView selectedIcon;
		MyImageView addButton;
		MyImageView deleteButton;
	}
}
