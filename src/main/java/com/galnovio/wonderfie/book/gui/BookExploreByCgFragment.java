/*
 * Shows the explore books of one category in a pull-to-refresh grid. The category comes from the
 * "cg" argument set by newInstance. On first display, cached books from BookExpPager are shown,
 * and then a reset load is requested through ExploreHandler. Each load's callback replaces or
 * appends to the books list via setBooks and turns loading more on or off from the payload's
 * "hasNext" flag. Tapping a book opens BookActivity when BookRepository already has its album
 * number, and the explore detail screen otherwise; onResume refreshes counts from
 * BookCounterCache.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.book.action.ExploreHandler;
import com.galnovio.wonderfie.book.adapter.BookAdapter;
import com.galnovio.wonderfie.book.cache.BookCounterCache;
import com.galnovio.wonderfie.book.cache.BookExpPager;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.book.object.BookExpCg;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import in.srain.cube.views.GridViewWithHeaderAndFooter;
import com.galnovio.wonderfie.view.OnLoadListener;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类别列表展示发现图书的Fragment
 */
public class BookExploreByCgFragment extends BaseFragment {

	private View rootView;
	private CustomGridRefreshLayout refreshLayout;
	private GridViewWithHeaderAndFooter gridView;
	private ExploreHandler loader;
	private BookAdapter adapter;
	/**
	 * Backing list for the adapter; setBooks and the counter update in onResume both run while
	 * holding its lock.
	 */
	private List<Book> books = new ArrayList<>();
	private BookExpCg exploreCg;
	/**
	 * True while a reset load is pending, whether it came from a pull or from the initial load.
	 * onResume uses it to decide whether a showing spinner should be stopped.
	 */
	private boolean handRefresh = false;

	@Override
	protected int getLayoutResId() {
		return R.layout.book_explore;
	}

	public static BookExploreByCgFragment newInstance(BookExpCg bookCg) {
		BookExploreByCgFragment instance = new BookExploreByCgFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("cg", bookCg);
		instance.setArguments(bundle);

		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is kept across onCreateView calls, so the argument read and initViews run
		// only once per fragment instance.
		if (rootView == null) {
			rootView = super.onCreateView(inflater, container,
					savedInstanceState);
			exploreCg = (BookExpCg) getArguments().getParcelable("cg");
			initViews();
		}
		return rootView;
	}

	private void initViews() {
		refreshLayout = (CustomGridRefreshLayout) rootView.findViewById(R.id.pr_bookshelf);
		gridView = (GridViewWithHeaderAndFooter) rootView.findViewById(R.id.gv_explore);
		refreshLayout.setListView(gridView);
		refreshLayout.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(ImageLoader
				.getInstance(), false, true));
		// Loading more stays off until a load reports hasNext as true.
		refreshLayout.setCanLoadMore(false);
		refreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						handRefresh = true;
						loadBooks(true, true);
					}
				});
		// 设置加载更多图书的执行方法
		refreshLayout.setOnLoadListener(new OnLoadListener() {

			@Override
			public void onLoad() {
				loadBooks(false, false);
			}
		});

		// 先显示缓存数据，再刷新
		refreshLayout.post(new Runnable() {

			@Override
			public void run() {
				refreshLayout.setRefreshing(true);
				handRefresh = true;
				// Cached books are shown at once with reset true, and the fresh reset load then
				// replaces them when it returns.
				BookExpPager pager = new BookExpPager(exploreCg.getExpValue());
				setBooks(pager.loadCachedBooks(), true);
				loadBooks(true, false);
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle bundle = new Bundle();
				Book book = books.get(position);

				PageState states = new PageState();
				states.setSavedState(bundle);
				BookRepository bk = new BookRepository();
				// A book already in the local repository opens in the reader by album number;
				// otherwise the whole Book is passed to the detail page.
				if (bk.hasBookWithNbr(book.getAlbumNbr())) {
					bundle.putString("album_nbr", book.getAlbumNbr());
					launchClassWithParams(states, BookActivity.class);
				} else {
					bundle.putParcelable("bookExplore", book);
					launchClassWithParams(states, BookExploreDetailActivity.class);
				}
			}
		});
	}

	/**
	 * With reset true the list is replaced and the refresh spinner ends; with false, results are
	 * appended and the load-more footer ends. The handRefresh parameter only goes into the request
	 * and shadows the field of the same name.
	 */
	private void loadBooks(final boolean reset, boolean handRefresh) {
		if (loader == null) {
			loader = new ExploreHandler(getActivity());
		}
		Map<String, Object> params = new HashMap<>();
		params.put("ExpNbr", exploreCg.getExpValue());
		params.put("reset", reset);
		params.put("handRefresh", handRefresh);
		LoadRequest request = new LoadRequest(params);
		request.setBlocking(true);
		loader.requestLoad(2016022002, request,
				new ResultCallback() {
					@Override
					public void callBack(LoadResult result) {
						if (reset) {
							// The field is cleared before the detach check, so it resets even when
							// the result arrives after the fragment has lost its activity.
							BookExploreByCgFragment.this.handRefresh = false;
						}
						// Results that arrive after the fragment is detached are dropped without
						// touching any views.
						if (!isDetached() && getActivity() != null) {
							if (reset) {
								refreshLayout.setRefreshing(false);
							} else {
								refreshLayout.setLoading(false);
							}
							if (result.isFailed()) {
								Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
							}else{
								Map<String, Object> map = (Map<String, Object>)result.getPayload();
								boolean hasNext = (boolean)map.get("hasNext");
								refreshLayout.setCanLoadMore(hasNext);
								setBooks((List<Book>)map.get("list"),reset);
							}
						}
					}
				});
	}

	/**
	 * A null result leaves the list unchanged apart from the clear on reset. The adapter is built
	 * on the first call, with the user, like and comment views hidden according to the category
	 * flags, and later calls only notify it.
	 */
	private void setBooks(List<Book> resultBooks, boolean reset) {
		synchronized (books) {
			if (reset) {
				books.clear();
			}
			if (resultBooks != null) {
				books.addAll(resultBooks);
			}

			if (adapter == null) {
				adapter = new BookAdapter(getActivity(), books);
				if (!exploreCg.isCgLocked()) {
					adapter.hideUser();
				}
				if (!exploreCg.isCgViewed()) {
					adapter.hideLikes();
				}
				if (!exploreCg.isCgUnlocked()) {
					adapter.hideComments();
				}
				gridView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		ImageDisplayer.clearMemoryCache();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null) {
			synchronized (books) {
				updateBookCounters();
				adapter.notifyDataSetChanged();
			}
		}
		// A spinner still showing with no pending reset load is stopped, so returning to the page
		// does not leave it spinning.
		if (refreshLayout.isRefreshing() && !handRefresh) {
			refreshLayout.setRefreshing(false);
		}
	}

	/**
	 * 为列表中的Book设置计数信息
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
				// Counts are fetched in one batch keyed by album number, and a book with no entry
				// keeps its old counter. For example, with books A and B and a counter only for A,
				// just A changes.
				Map<String, BookCounter> counters = cache.getCounters(bookNbrs, false);
				if (counters != null) {
					BookCounter counter;
					Book book;
					for (int i = 0; i < count; i++) {
						book = books.get(i);
						counter = counters.get(book.getAlbumNbr());
						if (counter != null) {
							book.setCounter(counter);
						}
					}
				}
			}
		}
	}
}
