package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import com.galnovio.wonderfie.appwidget.AppWidgetPrefs;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfiebook.R;

import java.util.Collections;
import java.util.List;

/**
 * Picks one album for the home-screen widget (AppWidgetSettingActivity, request 14109). Lists all
 * books (tag -1) in single-select mode with the widget's album preselected; confirm returns
 * RESULT_OK with "album_seq".
 */
public class BookSingleSelectActivity extends BaseActivity {

	private BookListFragment bookListFragment;
	private MyBook selectedBook;
	private boolean selectionChanged;

	@Override
	protected String getPageName() {
		return getString(R.string.ga_bookbasic_appwidget_setting);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.book_select;
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.wf_book_appwidget_display);
	}

	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		bookListFragment = BookListFragment.attach(this, savedInstanceState, "bookselectsingle", -1, 3);
		if (bookListFragment != null) {
			bookListFragment.setSelectedIds(Collections.singletonList(AppWidgetPrefs.getAlbumSeq()));
			// The adapter reports the checked book in msg.obj, or null when it is unchecked.
			bookListFragment.setSelectCallback(new MessageCallback() {
				@Override
				public void handleCallBack(Message sendMessage, Message receiveMessage) {
					selectionChanged = true;
					selectedBook = receiveMessage == null ? null : (MyBook) receiveMessage.obj;
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.book_confirm, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_confirm && bookListFragment != null) {
			MyBook book = selectedBook;
			if (!selectionChanged) {
				// Untouched list: the preselected book, if it is still on the shelf.
				List<MyBook> books = bookListFragment.getBooks();
				book = books == null || books.isEmpty() ? null : books.get(0);
			}
			if (book != null) {
				Intent data = new Intent();
				data.putExtra("album_seq", book.getSeq());
				setResult(RESULT_OK, data);
				trackEventById(R.string.ga_bookbasic_appwidget_display);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
