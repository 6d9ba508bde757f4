package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.book.action.BookActionHandler;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Custom share-public setting (SettingFragment, "custom" entry). Lists the member's books (tag -1)
 * in multi-select mode with the public ones preselected; confirm makes the selected books public
 * and the others private through action 2015040801.
 */
public class BookSelectForShareActivity extends BaseActivity {

	private BookListFragment bookListFragment;

	@Override
	protected String getPageName() {
		return getString(R.string.ga_bookbasic_sharepublic);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.book_select;
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.ga_bookbasic_sharepublic);
	}

	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		bookListFragment = BookListFragment.attach(this, savedInstanceState, "bookselectshare", -1, 2);
		if (bookListFragment != null) {
			List<Integer> publicIds = new ArrayList<Integer>();
			for (MyBook book : listBooks()) {
				if (book.isPublicAllowed()) {
					publicIds.add(book.getSeq());
				}
			}
			bookListFragment.setSelectedIds(publicIds);
		}
	}

	private List<MyBook> listBooks() {
		List<MyBook> books = new BookRepository().listBooksOfCurrentMember();
		return books == null ? new ArrayList<MyBook>() : books;
	}

	/**
	 * Sends one public flag for the given books, then runs next on success.
	 */
	private void sendPublic(List<MyBook> books, boolean sharePublic, final Runnable next) {
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("books", books);
		payload.put("sharePublic", sharePublic);
		LoadRequest request = new LoadRequest(payload);
		request.setBlocking(true);
		request.setDialog(true);
		new BookActionHandler(this).requestLoad(2015040801, request, new ResultCallback() {
			@Override
			public void callBack(LoadResult result) {
				// isFailed() is the failure flag.
				if (result != null && result.isFailed()) {
					Toast.makeText(BookSelectForShareActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
					return;
				}
				next.run();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.book_confirm, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_confirm && bookListFragment != null) {
			final List<MyBook> selected = bookListFragment.getBooks() == null
					? new ArrayList<MyBook>() : new ArrayList<MyBook>(bookListFragment.getBooks());
			List<Integer> selectedIds = new ArrayList<Integer>();
			for (MyBook book : selected) {
				selectedIds.add(book.getSeq());
			}
			final List<MyBook> others = new ArrayList<MyBook>();
			for (MyBook book : listBooks()) {
				if (!selectedIds.contains(book.getSeq())) {
					others.add(book);
				}
			}
			sendPublic(selected, true, new Runnable() {
				@Override
				public void run() {
					sendPublic(others, false, new Runnable() {
						@Override
						public void run() {
							trackEvent(R.string.ga_bookbasic_sharepublic, "custom:" + selected.size());
							setResult(RESULT_OK);
							finish();
						}
					});
				}
			});
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
