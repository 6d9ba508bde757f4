/*
 * Lets the user pick which books belong to one tag. It embeds a BookListFragment in mode 2 listing
 * tag -1 and preselects the book seqs TagCache returns for the intent's tag_seq. The confirm menu
 * item sends tag_seq and the fragment's selected list through BookActionHandler, and the callback
 * always sets RESULT_OK and finishes.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.book.action.BookActionHandler;
import com.galnovio.wonderfie.book.cache.TagCache;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiebook.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookSelectActivity extends BaseActivity {

	private BookListFragment bookListFragment;

	private int tagSeq;

	private void saveSelection() {
		LoadRequest request = new LoadRequest();
		// A blocking request with a progress dialog. The payload is set through setPayload after
		// construction rather than passed to the constructor.
		request.setBlocking(true);
		request.setDialog(true);
		Map<String, Object> payload = new HashMap<>();
		payload.put("tag_seq", tagSeq);
		payload.put("list", bookListFragment.getBooks());
		request.setPayload(payload);
		BookActionHandler actionHandler = new BookActionHandler(this);
		actionHandler.requestLoad(2014101301, request, new ResultCallback() {
			@Override
			public void callBack(LoadResult result) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	protected String getPageName() {
		return getString(R.string.ga_bookbasic_appwidget_setting);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.book_select;
	}

	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		// tagSeq stays 0 when the intent carries no extras.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			tagSeq = bundle.getInt("tag_seq");
		}
		TagCache tags = new TagCache();
		// Read before the fragment branch so both a new and a restored fragment get the same
		// preselection.
		List<Integer> selected = tags.getBookSeqsByTag(tagSeq);

		if (savedInstanceState == null) {
			bookListFragment = new BookListFragment();

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			Bundle b = new Bundle();
			// The fragment lists every book (tag -1) in mode 2, and the selection starts from the
			// tag's current members.
			b.putInt("tag_seq", -1);
			b.putInt("mode", 2);
			bookListFragment.setArguments(b);
			transaction.replace(R.id.ll_fragment, bookListFragment, "bookselect");
			transaction.commit();
		} else {
			FragmentManager fm = getSupportFragmentManager();
			bookListFragment = (BookListFragment) fm.findFragmentByTag("bookselect");
		}

		if (bookListFragment  != null) {
			bookListFragment.setSelectedIds(selected);
		}
	}

	@Override
	protected String getTitleText() {
		// Without extras the title is empty. A missing "name" is appended by string concatenation
		// as "null".
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String tagName = bundle.getString("name");
			return getString(R.string.wf_book_shelf_addto) + tagName;
		}
		return "";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.book_confirm, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The fragment reference is dropped only when the activity finishes for good, not when it
		// is recreated.
		if (isFinishing()) {
			bookListFragment = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The save event is tracked as soon as the request starts, before its result arrives.
		// Every item, confirm included, then reaches super.
		if (item.getItemId() == R.id.action_confirm) {
			saveSelection();
			trackEventById(R.string.ga_save);
		}
		return super.onOptionsItemSelected(item);
	}
}
