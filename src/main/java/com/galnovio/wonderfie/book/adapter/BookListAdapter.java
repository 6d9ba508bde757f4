/*
 * Feeds a list or grid of MyBook covers and tracks which books the user has selected. An extra
 * "add" cell can follow the last book. Mode 1 shows delete buttons, mode 2 is multi-select into
 * selectedBooks, and mode 3 is single-select tracked by lastCheckBox and lastCheckedPosition.
 * getView binds each cell from the current mode and selection state. Taps in modes 2 and 3 pass
 * the chosen book to the MessageCallback as Message.obj. selectAll, selectBook, selectBooksByIds
 * and clearSelection all edit the same selectedBooks list that rendering reads.
 */
package com.galnovio.wonderfie.book.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;

public class BookListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ImageDisplayer imageLoader;
	private ImageDisplayer typedImageLoader;
	/**
	 * Defaults to 0, which shows neither delete buttons nor checkboxes.
	 */
	private int mode = 0;
	private List<MyBook> selectedBooks;
	private List<MyBook> books;
	private MessageCallback callback;
	private int coverWidth;
	private int coverHeight;
	/**
	 * Together with lastCheckedPosition, this holds the single checked cell in mode 3; null and -1
	 * mean nothing is checked. The reference can point at a view that has since been recycled for
	 * another position, which getView checks for.
	 */
	private CheckBox lastCheckBox;
	private int lastCheckedPosition = -1;
	/**
	 * Becomes true the first time getView is asked for any position other than 0, and is never
	 * reset.
	 */
	private boolean initialized = false;
	private boolean showAddItem = false;
	
	public BookListAdapter(Context context, List<MyBook> books) {
		this.context = context;
		this.books = books;
		inflater = LayoutInflater.from(context);
		
		int leftPadding = AppUtils.dpToPixels(context, 15);
		// Example: on a 1080 px wide screen at 3 px per dp, this is 1080 - 45*6 - 3*3 = 801, and
		// dividing by 3 gives a width of 267 px.
		coverWidth = DeviceUtils.getActivityScreenWidth((Activity) context) - leftPadding*6 - AppUtils.dpToPixels(context, 1)*3;
		coverWidth = coverWidth / 3;
		// Keeps a 2:3 cover ratio, so a width of 267 gives a height of 400 (400.5 truncated).
		coverHeight = (int) (coverWidth * 960/640.0f);
		
		ColorDrawable loading = new ColorDrawable(Color.parseColor("#e7e7e7"));
		imageLoader = new ImageDisplayer(BookRepository.getDefaultBookDir(), loading, true);
		// A book whose getBookType() is 1 loads its cover from the type-1 directory. All other
		// books use the default directory.
		typedImageLoader = new ImageDisplayer(BookRepository.getBookDirByType(1), loading, true);
	}
	
	/**
	 * Sends the book, which may be null, with a null first argument; does nothing when no callback
	 * is set.
	 */
	private void notifyCallback(MyBook book){
		if (callback != null){
			Message msg = new Message();
			msg.obj = book;
			callback.handleCallBack(null, msg);
		}
	}
	
	/**
	 * Replaces the whole selection with the current books, in list order.
	 */
	public void selectAll() {
		if (selectedBooks == null){
			selectedBooks = new ArrayList<MyBook>();
		}
		selectedBooks.clear();
		selectedBooks.addAll(books);
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	/**
	 * Matches on getSeq() rather than identity, and adds only the first matching non-null book.
	 * The book argument must be non-null.
	 */
	public void selectBook(MyBook book) {
		if (books != null){
			int size = books.size();
			for (int i=0;i<size;i++){
				MyBook _book = books.get(i);
				if (_book == null){
					continue;
				}
				else if (book.getSeq() != _book.getSeq()){
					continue;
				}
				getSelectedBooks().add(_book);
				break;
			}
		}
	} 
	
	public void setCallback(MessageCallback callback) {
		this.callback = callback;
	}

	/**
	 * Always starts a fresh list, so a null id list leaves nothing selected. A list obtained
	 * earlier from getSelectedBooks keeps its old contents.
	 */
	public void selectBooksByIds(List<Integer> bookIds) {
		selectedBooks = new ArrayList<MyBook>();
		if (bookIds == null){
			return;
		}
		if (books != null){
			int size = books.size();
			for (int i=0;i<size;i++){
				MyBook book = books.get(i);
				// Ids are compared against each book's getSeq().
				if (book != null && bookIds.contains(book.getSeq())){
					selectedBooks.add(book);
				}
			}
		}
	}
	
	public void setShowAddItem(boolean showAddItem) {
		this.showAddItem = showAddItem;
	}

	public void clearSelection() {
		if (selectedBooks != null){
			selectedBooks.clear();
		}
	}
	
	/**
	 * Creates the list lazily, so callers always get a non-null list that they share with the
	 * adapter.
	 */
	public List<MyBook> getSelectedBooks() {
		if (selectedBooks == null){
			selectedBooks = new ArrayList<MyBook>();
		}
		return selectedBooks;
	}
	
	@Override
	public int getCount() {
		// The add cell is counted after the books; for example, 5 books with showAddItem gives 6,
		// and position 5 becomes the add cell because getItem returns null there.
		int count = 0;
		if (books != null) {
			count = books.size();
		}
		if (showAddItem){
			count++;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Returns null at or past books.size() and for a null entry; getItemViewType turns either
		// case into the add cell.
		Object item = null;
		if (books != null && books.size()>position){
			item = books.get(position);
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		// Every cell reports id 0.
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		int viewType = 0;
		//判断是否为添加item
		if (getItem(position) == null){
			viewType = 1;
		}
		return viewType;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types keep recycled add cells and book cells apart.
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		if (viewType == 0){//正常item
			BookListViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.book_list_item, parent,
						false);
				holder = new BookListViewHolder();
				holder.itemLayout = (LinearLayout) convertView
						.findViewById(R.id.rl_main);
				holder.coverView = (ImageView) convertView
						.findViewById(R.id.iv_cover);
				// The cover size is set only when the cell is inflated; recycled views keep it.
				holder.coverView.getLayoutParams().width = coverWidth;
				holder.coverView.getLayoutParams().height = coverHeight;
				holder.nameView = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.deleteButton = (ImageView) convertView
						.findViewById(R.id.iv_delete);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.cb_select);
				holder.statusIcon = (ImageView) convertView
						.findViewById(R.id.iv_status);
				convertView.setTag(holder);
			} else {
				holder = (BookListViewHolder) convertView.getTag();
			}
			
			// Position 0 can be requested many times before layout settles. Until another position
			// is seen, position 0 is bound only while the parent has no children yet.
			if (position != 0){
				initialized  = true;
			}
			
			// bind only once a later position has been requested, or when this position is the next child to be added
			if (initialized || parent.getChildCount() == position) {
				if (mode != 1) {
					holder.deleteButton.setVisibility(View.GONE);
				} else {
					holder.deleteButton.setVisibility(View.VISIBLE);
				}
				MyBook book = (MyBook) getItem(position);
				if (mode == 2 || mode == 3) {
					holder.checkBox.setVisibility(View.VISIBLE);
					if (mode == 2) {
						if (book == null) {
							holder.checkBox.setChecked(false);
						} else {
							if (selectedBooks == null
									|| !selectedBooks.contains(book)) {
								holder.checkBox.setChecked(false);
							} else {
								holder.checkBox.setChecked(true);
							}
						}
					} else {
						holder.checkBox
								.setButtonDrawable(R.drawable.basic_checkbox_style_blank);
						// In mode 3, the first selected book met while nothing is checked becomes
						// the checked cell, so a preselected book shows as checked on first
						// display.
						if (selectedBooks != null && selectedBooks.contains(book)){
							if (lastCheckedPosition == -1){
								lastCheckBox = holder.checkBox;
								lastCheckedPosition = position;
							}
						}
						if (lastCheckedPosition != position) {
							holder.checkBox.setChecked(false);
							// This recycled checkbox was the checked one but now shows another
							// position, so the stale reference is dropped.
							if (lastCheckBox == holder.checkBox) {
								lastCheckBox = null;
							}
						}
						else {
							holder.checkBox.setChecked(true);
							lastCheckBox = holder.checkBox;
						}
					}
				} else {
					holder.checkBox.setVisibility(View.GONE);
				}
					
				if (book == null) {
					holder.itemLayout.setVisibility(View.GONE);
					holder.itemLayout.setClickable(false);
				}
				else {
					holder.itemLayout.setVisibility(View.VISIBLE);
					
					Logger.debug(getClass(), position + ",nbr:"
							+ book.getAlbumNbr());
					// A book with an album number that is not downloaded yet shows its cover at
					// half opacity.
					if (!TextUtils.isEmpty(book.getAlbumNbr())
							&& !book.isDownloaded()) {
						holder.coverView.setAlpha(0.5f);
					} else {
						holder.coverView.setAlpha(1.0f);
					}
					// The cloud icon shows only when a member is logged in and the book allows
					// public access.
					if (MemberManager.getInstance().isLoggedIn()){
						if (book.isPublicAllowed()) {
							holder.statusIcon.setVisibility(View.VISIBLE);
							holder.statusIcon
									.setImageResource(R.drawable.book_ic_list_status_cloud);
						} else {
							holder.statusIcon.setVisibility(View.GONE);
						}
					}
					else {
						holder.statusIcon.setVisibility(View.GONE);
					}
					
					holder.nameView.setVisibility(View.VISIBLE);
					holder.nameView.setText(book.getTitle());
					
					String coverPath = book.getFrontPic();
					// The image key is frontPic, falling back to getShareImageUrl() when the
					// front pic is empty.
					if (TextUtils.isEmpty(coverPath)){
						coverPath = book.getShareImageUrl();
					}

					ImageDisplayer imgLoader = imageLoader;
					if (book.getBookType() == 1){
						imgLoader = typedImageLoader;
					}
					imgLoader.displayImageSimple(coverPath, holder.coverView);
				}
				if (mode == 2 || mode == 3) {
					final CheckBox checkBox = holder.checkBox;
					// The listener reads mode when tapped, not when bound. Mode 2 adds or removes
					// the book according to the new checked state and always reports it. Mode 3
					// unchecks the previous checkbox and reports the book; a tap that unchecks
					// reports null. Mode 3 taps never change selectedBooks.
					holder.itemLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							checkBox.toggle();
							MyBook b = null;
							if (mode == 2) {
								if (selectedBooks == null) {
									selectedBooks = new ArrayList<MyBook>();
								}
								if (checkBox.isChecked()) {
									selectedBooks.add(book);
								} else {
									selectedBooks.remove(book);
								}
								b = book;
							} else {
								if (!checkBox.isChecked()){
									lastCheckedPosition = -1;
									lastCheckBox = null;
								}
								else {
									if (lastCheckBox != null){
										lastCheckBox.toggle();
									}
									lastCheckBox = checkBox;
									lastCheckedPosition = position;
									b = book;
								}
							}
							notifyCallback(b);
						}
					});
				} else {
					// Turning off clickability stops the layout from treating taps as clicks, so a
					// listener left from an earlier select-mode binding of this recycled view does
					// not fire.
					holder.itemLayout.setClickable(false);
				}
			}
		}
		else {//添加item
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.book_list_item_add, parent, false);
				// The add cell copies the height of the first visible child so it lines up with
				// the book cells; the height is set only on inflation.
				View firstView = parent.getChildAt(0);
				//测量item高度
				if (firstView != null){
					convertView.getLayoutParams().height = firstView.getHeight();
				}
				else {
					// Used when the parent has no children yet: the cover height plus 29 dp and 12
					// for the space around the cover.
					int height = coverHeight + AppUtils.dpToPixels(context, 29) + AppUtils.dpToPx(context, 12);
					convertView.getLayoutParams().height = height;
				}
			}
		}
		
		return convertView;
	}
	
	/**
	 * Caches one book cell's child views so that recycled cells skip findViewById.
	 */
	class BookListViewHolder {
		LinearLayout itemLayout;
		ImageView coverView;
		TextView nameView;
		ImageView deleteButton;
		CheckBox checkBox;
		ImageView statusIcon;
	}
}
