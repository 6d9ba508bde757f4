/*
 * Shows a grid of the books one user has liked, fetched page by page through LikedBookCache with
 * pull-to-refresh and load-more at the bottom. Both kinds of load report through LoadCallback
 * objects, whose load methods add pages into the shared books list under a lock and create or
 * notify the adapter. When a load ends, onFinished hands the last page to syncBooks, which loads
 * counters on a worker thread and then clears the indicators on the UI thread. On resume, if the
 * list belongs to the logged-in user, books that are no longer liked are removed.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.book.adapter.BookAdapter;
import com.galnovio.wonderfie.book.cache.BookCounterLoader;
import com.galnovio.wonderfie.book.cache.BookLikeDb;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.cache.LikedBookCache;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.callback.LoadCallback;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import in.srain.cube.views.GridViewWithHeaderAndFooter;
import com.galnovio.wonderfie.view.OnLoadListener;
import com.galnovio.wonderfiebook.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

public class UserBookLikeListActivity extends BaseActivity {
	private CustomGridRefreshLayout refreshLayout;
	private SwipeRefreshLayout emptyRefresh;
	private GridViewWithHeaderAndFooter gridView;
	private BookAdapter adapter;
	/**
	 * The one list behind the adapter; every change to it is made inside synchronized(books) and
	 * followed by notifyDataSetChanged.
	 */
	private List<Book> books = new ArrayList<Book>();
	/**
	 * Given to the cache through each callback's getHandler.
	 */
	private Handler handler = new Handler();
	
	private LikedBookCache likeLoader;
	private User user;
	
	@Override
	protected String getPageName() {
		return getString(R.string.wf_book_like);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.book_shelf;
	}

	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		// A "user" extra is required: it is read without a null check, and the loader below is
		// created for that user's provider number.
		user = getIntent().getParcelableExtra("user");
		likeLoader = new LikedBookCache(user.getProvider());
		
		refreshLayout = (CustomGridRefreshLayout) findViewById(R.id.pr_bookshelf);
		emptyRefresh = (SwipeRefreshLayout) findViewById(R.id.pr_empty);

		// With pauseOnScroll false and pauseOnFling true, image loading pauses only while the grid
		// is flinging.
		refreshLayout.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

		gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.gv_explore);
		refreshLayout.setListView(gridView);
		
		// One listener serves both the grid and the empty view, so a pull on either reloads from
		// the first page.
		OnRefreshListener onRefreshListener = new OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshLikes();
			}
		};
		
		refreshLayout.setOnRefreshListener(onRefreshListener);
		emptyRefresh.setOnRefreshListener(onRefreshListener);
		refreshLayout.setOnLoadListener(new OnLoadListener() {
			@Override
			public void onLoad() {
				loadMoreLikes();
			}
		});
		gridView.setSelection(0);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle data = new Bundle();
				// The clicked position indexes straight into books, the same list the adapter was
				// built on.
				Book book = books.get(position);

				PageState pageState = new PageState();
				pageState.setSavedState(data);
				
				// Books that exist locally open directly, others open the explore detail page
				if ((new BookRepository()).hasBookWithNbr(book.getAlbumNbr())) {
					data.putString("album_nbr", book.getAlbumNbr());
					launchClassWithParams(pageState, BookActivity.class);
				} else {
					data.putParcelable("bookExplore", book);
					launchClassWithParams(pageState, BookExploreDetailActivity.class);
				}
			}
		});

		// Starts the first load 200 ms after setup with both indicators showing; syncBooks turns
		// them off when the load finishes.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(true);
				refreshLayout.setLoading(true);
				refreshLikes();
			}
		}, 200);
	}
	
	@Override
	protected String getTitleText() {
		return getString(R.string.wf_book_like);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adapter != null) {
			// On the current user's own list, drop books that are no longer liked
			if (MemberManager.getInstance().isLoggedIn() && MemberManager.getInstance().getUserNumber().equals(user.getProvider())) {
				List<Book> list = new ArrayList<Book>();
				BookLikeDb dbLoader = new BookLikeDb();
				for (Book book : books) {
					if (dbLoader.isLiked(book.getAlbumNbr())) {
						list.add(book);
					}
				}
				
				// Contents are replaced in place rather than by assigning a new list, because the
				// adapter was constructed with this books instance.
				synchronized (books) {
					books.clear();
					books.addAll(list);
					adapter.notifyDataSetChanged();
				}
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ImageDisplayer.clearMemoryCache();
	}
	
	private void showNetworkError() {
		if (!isFinishing()) {
			Toast.makeText(UserBookLikeListActivity.this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void refreshLikes() {
		if (user != null) {
			likeLoader.refresh(refreshCallback);
		}
	}
	
	private void loadMoreLikes() {
		if (user != null) {
			likeLoader.loadMore(loadMoreCallback);
		}
	}
	
	/**
	 * tmpList is whatever page the callback last received, and may be null if no load method ran;
	 * counters load off the UI thread. If the activity is finishing, the method returns at once
	 * and the indicators stay as they are.
	 */
	private void syncBooks(final List<Book> tmpList) {
		if (isFinishing()) {
			return;
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean loaded = BookCounterLoader.loadCounters(UserBookLikeListActivity.this, tmpList);
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (loaded && UserBookLikeListActivity.this.adapter != null) {
							adapter.notifyDataSetChanged();
						}
						
						refreshLayout.setRefreshing(false);
						emptyRefresh.setRefreshing(false);
						refreshLayout.setLoading(false);
						// Load-more stays enabled only while the cache reports further pages.
						refreshLayout.setCanLoadMore(likeLoader.hasMore());
					}
				});
			}
		}).start();
	}
	
	/**
	 * Refresh callback: both the local and the synced delivery clear books before adding, so a
	 * synced page replaces the cached one instead of being appended after it.
	 */
	private LoadCallback<Book> refreshCallback = new LoadCallback<Book>() {
		// The page most recently delivered, later passed to syncBooks by onFinished.
		private List<Book> tmpList;
		
		@Override
		public void onFinished() {
			syncBooks(tmpList);
		}

		@Override
		public void onLocalLoaded(List<Book> novelList) {
			if (isFinishing()) {
				return;
			}
			
			tmpList = novelList;
			
			synchronized (books) {
				books.clear();
			}

			addBooks(novelList);
		}

		@Override
		public void onSyncFailed() {
			showNetworkError();
		}

		@Override
		public void onSyncLoaded(List<Book> novelList) {
			if (isFinishing()) {
				return;
			}
			
			tmpList = novelList;

			synchronized (books) {
				books.clear();
			}
			
			addBooks(novelList);
			
			// The empty view is swapped in only on a synced result. A locally loaded empty page
			// leaves the visibility unchanged.
			if (books.size() == 0) {
				emptyRefresh.setVisibility(View.VISIBLE);
				refreshLayout.setVisibility(View.GONE);
			} else {
				emptyRefresh.setVisibility(View.GONE);
				refreshLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public Handler getHandler() {
			return handler;
		}
	};
	
	/**
	 * Load-more callback: pages are appended to the existing list without clearing it.
	 */
	private LoadCallback<Book> loadMoreCallback = new LoadCallback<Book>() {
		private List<Book> tmpList;
		
		@Override
		public void onFinished() {
			syncBooks(tmpList);
		}

		@Override
		public void onLocalLoaded(List<Book> novelList) {
			if (isFinishing()) {
				return;
			}
			
			tmpList = novelList;

			addBooks(novelList);
		}

		@Override
		public void onSyncFailed() {
			showNetworkError();
		}

		@Override
		public void onSyncLoaded(List<Book> novelList) {
			if (isFinishing()) {
				return;
			}
			
			tmpList = novelList;

			addBooks(novelList);
		}

		@Override
		public Handler getHandler() {
			return handler;
		}
	};
	
	/**
	 * A null page adds nothing but still notifies. The first call creates the adapter on books and
	 * attaches it to the grid.
	 */
	private void addBooks(List<Book> novels) {
		synchronized (books) {
			if (novels != null) {
				books.addAll(novels);
			}
			
			if (adapter == null) {
				adapter = new BookAdapter(UserBookLikeListActivity.this, books);
				gridView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
