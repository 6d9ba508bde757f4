/*
 * Shows a list of BookDetail messages. Each row has the book's cover and title, the sender's name
 * and photo, a date, and either a comment or a like label. Covers and user photos load through
 * refreshCallback, which redraws the whole list at most about once per second, so a burst of
 * finished loads causes few refreshes.
 */
package com.galnovio.wonderfie.book.adapter;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.object.BookDetail;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.view.UserPhotoView;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfiebook.R;

import java.util.Date;
import java.util.List;

public class BookMsgAdapter extends BaseAdapter {

	/**
	 * May be null, in which case getCount reports 0.
	 */
	private List<BookDetail> messages;
	private Drawable placeholder;
	private ImageDisplayer imageLoader;

	public BookMsgAdapter(List<BookDetail> messages) {
		this.messages = messages;
		placeholder = new ColorDrawable(Color.parseColor("#e7e7e7"));
		imageLoader = new ImageDisplayer(BookRepository.getDefaultBookDir(),
				placeholder, true);
	}
	
	@Override
	public int getCount() {
		if (messages != null) {
			return messages.size();
		}
		return 0;
	}
	
	@Override
	public Object getItem(int position) {
		if (messages != null) {
			return messages.get(position);
		}
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Time of the last redraw, in epoch milliseconds; 0 means no redraw yet.
	 */
	long lastRefresh = 0;
	private MessageCallback refreshCallback = new MessageCallback() {
		@Override
		public void handleCallBack(Message from, Message to) {
			// Example: after a redraw at t=5000 ms, callbacks at 5400 and 5900 are skipped, and
			// one at 6001 redraws.
			if (lastRefresh == 0 || System.currentTimeMillis() - lastRefresh > 1000){
				notifyDataSetChanged();
				lastRefresh = System.currentTimeMillis();
			}
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookMsgViewHolder holder;
		if (convertView == null) {
			holder = new BookMsgViewHolder();
			// Inflated with the application context and no parent, so the list does not supply the
			// root's layout params.
			convertView = LayoutInflater.from(WFApp.getInstance()).inflate(
					R.layout.book_msg_item, null);
			holder.userPhoto = (UserPhotoView) convertView
					.findViewById(R.id.iv_userpic);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
			holder.typeView = (TextView) convertView.findViewById(R.id.tv_type);
			holder.bookNameView = (TextView) convertView
					.findViewById(R.id.tv_bookname);
			holder.messageView = (TextView) convertView.findViewById(R.id.tv_msg);
			holder.coverView = (ImageView) convertView.findViewById(R.id.iv_pic);
			convertView.setTag(holder);
		} else {
			holder = (BookMsgViewHolder) convertView.getTag();
		}
		// Reached only when getCount is positive, so messages is non-null here.
		BookDetail msg = messages.get(position);
		MyBook book = msg.getBook();
		if (book != null) {
			// Loads the cover, and refreshCallback redraws the list once the load finishes.
			// Without a book, the row shows the grey placeholder so a recycled row drops its old
			// cover.
			imageLoader.displayAndDownload(book.getFrontPic(),
					holder.coverView, refreshCallback, null);
		} else {
			holder.coverView.setImageDrawable(placeholder);
		}
		// getLastUpdated() is treated as epoch milliseconds.
		holder.dateView.setText(WFApp.formatTime(new Date(msg.getLastUpdated())));
		holder.bookNameView.setText(book != null ? book.getTitle() : "");
		// Only msgType "C" counts as a comment and shows its text. Every other type, null
		// included, is labelled a like and gets empty message text, which also clears text left by
		// a recycled row.
		if ("C".equals(msg.getMsgType())) {
			holder.typeView.setText(R.string.wf_book_msg_comment);
			holder.messageView.setText(msg.getContent());
		} else {
			holder.typeView.setText(R.string.wf_book_msg_like);
			holder.messageView.setText("");
		}
		
		User user = msg.getOwner();
		// The owner must be non-null for every message.
		holder.nameView.setText(user.getDisplayName());
		
		holder.userPhoto.load(user, refreshCallback);
		return convertView;
	}

	/**
	 * Caches one message row's child views for reuse.
	 */
	class BookMsgViewHolder {
		UserPhotoView userPhoto;
		TextView nameView;
		TextView dateView;
		TextView typeView;
		TextView bookNameView;
		TextView messageView;
		ImageView coverView;
	}
}
