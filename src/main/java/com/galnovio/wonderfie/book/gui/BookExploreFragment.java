/*
 * Shows explore books in a grid with pull-to-refresh and load-more. After layout it shows cached
 * books at once, then requests a fresh first page; a refresh replaces the list and a load-more
 * appends to it. The books list is shared by the adapter, the load callback and the counter
 * refresh in onResume, and those paths lock on it. A tapped book opens BookActivity when
 * BookRepository already has its album, otherwise the explore detail screen with the book passed
 * as a Parcelable.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.galnovio.wonderfie.book.adapter.BookAdapter;
import com.galnovio.wonderfie.book.action.ExploreHandler;
import com.galnovio.wonderfie.book.cache.BookCounterCache;
import com.galnovio.wonderfie.book.cache.BookListLoader;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import in.srain.cube.views.GridViewWithHeaderAndFooter;
import com.galnovio.wonderfie.view.OnLoadListener;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookExploreFragment extends BaseFragment {
	
	private GridViewWithHeaderAndFooter gridView;
	private CustomGridRefreshLayout refreshLayout;
	/**
	 * The adapter holds this same instance, so it is only changed in place, never reassigned, and
	 * also serves as the lock.
	 */
	private List<Book> books = new ArrayList<Book>();
	private BookAdapter adapter;
	private ExploreHandler bookLoader;
	
	@Override
	protected int getLayoutResId() {
		return R.layout.book_explore;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.debug(getClass(), "onActivityCreated");
		initViews();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The image memory cache is emptied each time the fragment pauses.
		ImageDisplayer.clearMemoryCache();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Counters are refreshed only once updateBooks has created the adapter, so a resume before
		// the first load does nothing.
		if (adapter != null) {
			synchronized (books) {
				updateBookCounters();
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void updateBooks(List<Book> _books, boolean isReset) {
		synchronized (books) {
			// With isReset the list is cleared before appending, so a reset with a null list
			// leaves the grid empty.
			if (isReset) {
				books.clear();
			}
			if (_books != null) {
				books.addAll(_books);
			}
			// The adapter is created on the first call; later calls only notify it.
			if (adapter == null) {
				adapter = new BookAdapter(getActivity(), books);
				gridView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	private void requestBooks(final boolean reset, final boolean handRefresh) {
		if (bookLoader == null) {
			bookLoader = new ExploreHandler(getActivity());
		}
		Map<String, Object> param = new HashMap<String, Object>();
		// reset chooses between a fresh first page and the next page; handRefresh is true only for
		// the user's pull gesture.
		param.put("reset", reset);
		param.put("handRefresh", handRefresh);
		LoadRequest request = new LoadRequest(param);
		request.setBlocking(true);
		bookLoader.requestLoad(2014121703, request, new ResultCallback() {

			@Override
			public void callBack(LoadResult result) {
				// Results that arrive after the fragment lost its activity are dropped without
				// touching the views.
				if (isDetached() || getActivity() == null) return;
				// The indicator stopped matches the request type: the refresh spinner for reset,
				// the load-more footer otherwise.
				if (reset) {
					refreshLayout.setRefreshing(false);
				} else {
					refreshLayout.setLoading(false);
				}
				if (result.isFailed()) {
					// show error
					Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
				} else {
					Map<String, Object> map = (Map<String, Object>) result.getPayload();
					boolean hasNext = (Boolean) map.get("hasNext");
					// Load-more stays enabled only while the server reports another page.
					refreshLayout.setCanLoadMore(hasNext);
					updateBooks((List<Book>) map.get("list"), reset);
				}
			}
		});
	}
	
	private void initViews() {
		refreshLayout = (CustomGridRefreshLayout) getView().findViewById(R.id.pr_bookshelf);
		gridView = (GridViewWithHeaderAndFooter) getView().findViewById(R.id.gv_explore);
		refreshLayout.setListView(gridView);
		refreshLayout.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(ImageLoader.getInstance(), false, true));
		// Load-more is off until the first response reports hasNext.
		refreshLayout.setCanLoadMore(false);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				requestBooks(true, true);
			}
		});
		refreshLayout.setOnLoadListener(new OnLoadListener() {
			
			@Override
			public void onLoad() {
				requestBooks(false, false);
			}
		});
		// Posted so it runs after layout; the spinner and cached books appear before the
		// first-page request, which has handRefresh false.
		refreshLayout.post(new Runnable() {
			
			@Override
			public void run() {
				refreshLayout.setRefreshing(true);
				updateBooks(BookListLoader.getCachedBooks(), true);
				requestBooks(true, false);
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle args = new Bundle();
				// Position is used directly as an index into books.
				Book book = books.get(position);
				PageState state = new PageState();
				state.setSavedState(args);
				BookRepository repo = new BookRepository();
				if (repo.hasBookWithNbr(book.getAlbumNbr())) {
					args.putString("album_nbr", book.getAlbumNbr());
					launchClassWithParams(state, BookActivity.class);
				} else {
					args.putParcelable("bookExplore", book);
					launchClassWithParams(state, BookExploreDetailActivity.class);
				}
			}
		});
	}
	
	/**
	 * Copies cached counters onto the listed books by album number. Books without a cached counter
	 * keep their current one.
	 */
	private void updateBookCounters() {
		if (books != null) {
			int count = books.size();
			if (count > 0) {
				List<String> bookNbrs = new ArrayList<String>();
				for (Book book : books) {
					bookNbrs.add(book.getAlbumNbr());
				}
				BookCounterCache cache = new BookCounterCache();
				// Counters are requested for all listed album numbers in one call.
				Map<String, BookCounter> counters = cache.getCounters(bookNbrs, false);
				// A null map leaves every book's counter unchanged.
				if (counters != null) {
					for (int i = 0; i < count; i++) {
						Book book = books.get(i);
						BookCounter counter = counters.get(book.getAlbumNbr());
						if (counter != null) {
							book.setCounter(counter);
						}
					}
				}
			}
		}
	}
}
