package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.galnovio.wonderfie.book.cache.HomeBackgroundDb;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiebook.R;

/**
 * Picks the albums the home screen cycles through (HomeFragment, request 15042). Lists the preset,
 * home and downloaded books (tag -5) in multi-select mode with the current home albums
 * preselected; confirm replaces the home set and returns RESULT_OK.
 */
public class BookSelectForHomeActivity extends BaseActivity {

	private BookListFragment bookListFragment;

	@Override
	protected String getPageName() {
		return getString(R.string.ga_bookbasic_home_display);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.book_select;
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.wf_book_home_display);
	}

	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		bookListFragment = BookListFragment.attach(this, savedInstanceState, "bookselecthome", -5, 2);
		if (bookListFragment != null) {
			bookListFragment.setSelectedIds(new HomeBackgroundDb().getHomeBookSeqs());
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
			new HomeBackgroundDb().setHomeBooks(bookListFragment.getBooks());
			trackEventById(R.string.ga_bookbasic_home_display);
			setResult(RESULT_OK);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
