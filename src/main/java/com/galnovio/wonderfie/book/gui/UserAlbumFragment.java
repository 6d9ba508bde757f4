/*
 * Shows a user's albums in a grid with pull-to-refresh and load-more paging. A refresh goes
 * through UserBookCache.refresh into allBooksCallback, which replaces the list. Paging goes
 * through loadMore into booksCallback, which appends. When either load finishes, refreshBookCovers
 * loads counters on a background thread, then stops the spinners and enables or disables paging
 * from bookService.hasMore. The books list is shared by the callbacks, the adapter and onResume,
 * and is locked with synchronized(books) while it changes.
 */
package com.galnovio.wonderfie.book.gui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.book.adapter.BookAdapter;
import com.galnovio.wonderfie.book.cache.BookCounterCache;
import com.galnovio.wonderfie.book.cache.BookCounterLoader;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.cache.UserBookCache;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.callback.LoadCallback;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import in.srain.cube.views.GridViewWithHeaderAndFooter;
import com.galnovio.wonderfie.view.OnLoadListener;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserAlbumFragment extends BaseFragment {

	private BookAdapter bookAdapter;
	/**
	 * Created in the constructor and never replaced. BookAdapter holds this same instance, so
	 * every change must be followed by notifyDataSetChanged.
	 */
	private List<Book> books;
	private SwipeRefreshLayout emptyRefreshLayout;
	private CustomGridRefreshLayout gridRefreshLayout;
	private GridViewWithHeaderAndFooter gridView;
	private UserBookCache bookService = new UserBookCache();
	private User user;
	private Handler handler = new Handler();

	public UserAlbumFragment() {
		books = new ArrayList<Book>();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.book_shelf;
	}

	/**
	 * bookList may be a refresh result or a page. Counters are loaded off the main thread, and the
	 * views are updated back on the UI thread only while the activity still exists.
	 */
	private void refreshBookCovers(final List<Book> bookList) {
		if (getActivity() != null && getActivity().isFinishing()) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean changed = BookCounterLoader.loadCounters((BaseActivity) getActivity(), bookList);
				final Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (changed && bookAdapter != null) {
								bookAdapter.notifyDataSetChanged();
							}
							// Both refresh layouts and the loading footer are reset here, after
							// every finished load.
							gridRefreshLayout.setRefreshing(false);
							emptyRefreshLayout.setRefreshing(false);
							gridRefreshLayout.setLoading(false);
							// Paging stays possible only while the cache reports more books.
							gridRefreshLayout.setCanLoadMore(bookService.hasMore());
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The owning activity's intent must carry the "user" parcelable. Without it, refreshBooks
		// and fetchMoreBooks do nothing.
		user = getActivity().getIntent().getParcelableExtra("user");
		gridRefreshLayout = (CustomGridRefreshLayout) getView().findViewById(R.id.pr_bookshelf);
		emptyRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.pr_empty);
		// Loading of grid images pauses only while flinging, not during slow scrolls.
		gridRefreshLayout.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

		gridView = (GridViewWithHeaderAndFooter) getView().findViewById(R.id.gv_explore);
		gridRefreshLayout.setListView(gridView);

		SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshBooks();
			}
		};

		gridRefreshLayout.setOnRefreshListener(refreshListener);
		// The same listener serves both layouts, so pulling on the empty view reloads just like
		// pulling on the grid.
		emptyRefreshLayout.setOnRefreshListener(refreshListener);

		gridRefreshLayout.setOnLoadListener(new OnLoadListener() {
			@Override
			public void onLoad() {
				fetchMoreBooks();
			}
		});
		gridView.setSelection(0);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle bundle = new Bundle();
				Book book = books.get(position);
				PageState state = new PageState();
				state.setSavedState(bundle);
				// Books found locally by album number open in BookActivity. Otherwise the detail
				// page receives the whole Book.
				if (new BookRepository().hasBookWithNbr(book.getAlbumNbr())) {
					bundle.putString("album_nbr", book.getAlbumNbr());
					launchClassWithParams(state, BookActivity.class);
				} else {
					bundle.putParcelable("bookExplore", book);
					launchClassWithParams(state, BookExploreDetailActivity.class);
				}
			}
		});
		// Starts the first load 200ms later, with the spinner and loading state already on. They
		// are turned off in refreshBookCovers once the load finishes.
		new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
    			gridRefreshLayout.setRefreshing(true);
    			gridRefreshLayout.setLoading(true);
    			refreshBooks();
            }
        }, 200L);
	}

	private void refreshBooks() {
		if (user != null) {
			bookService.refresh(user.getProvider(), allBooksCallback);
		}
	}

	private void fetchMoreBooks() {
		if (user != null) {
			bookService.loadMore(user.getProvider(), booksCallback);
		}
	}

	private LoadCallback<Book> allBooksCallback = new LoadCallback<Book>() {
		// Remembers the last delivered list so onFinished can load counters for it.
		private List<Book> pendingBooks;

		@Override
		public void onSyncLoaded(List<Book> newBooks) {
			if (getActivity() != null && getActivity().isFinishing()) {
				return;
			}
			pendingBooks = newBooks;
			// A refresh replaces the list: clear first, then showBooks appends the new books.
			synchronized (books) {
				books.clear();
			}
			showBooks(pendingBooks);
			// Only the sync result switches between the empty view and the grid. For example, zero
			// books shows the empty layout.
			if (books.size() == 0) {
				emptyRefreshLayout.setVisibility(View.VISIBLE);
				gridRefreshLayout.setVisibility(View.GONE);
			} else {
				emptyRefreshLayout.setVisibility(View.GONE);
				gridRefreshLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onLocalLoaded(List<Book> newBooks) {
			if (getActivity() != null && getActivity().isFinishing()) {
				return;
			}
			// A local result replaces the list too, but leaves the visibility of the empty view
			// and the grid as it is.
			pendingBooks = newBooks;
			synchronized (books) {
				books.clear();
			}
			showBooks(pendingBooks);
		}

		@Override
		public void onFinished() {
			// pendingBooks is the last list passed to onSyncLoaded or onLocalLoaded. It is null if
			// neither has run yet.
			refreshBookCovers(pendingBooks);
		}

		@Override
		public void onSyncFailed() {
			showNetworkError();
		}

		@Override
		public Handler getHandler() {
			// Gives the cache the Handler created with this fragment.
			return handler;
		}
	};

	/**
	 * Paging callback: results are appended without clearing, so earlier pages stay visible.
	 */
	private LoadCallback<Book> booksCallback = new LoadCallback<Book>() {
		private List<Book> pendingBooks;

		@Override
		public void onSyncLoaded(List<Book> newBooks) {
			if (getActivity() != null && getActivity().isFinishing()) {
				return;
			}
			pendingBooks = newBooks;
			showBooks(pendingBooks);
		}

		@Override
		public void onLocalLoaded(List<Book> newBooks) {
			if (getActivity() != null && getActivity().isFinishing()) {
				return;
			}
			pendingBooks = newBooks;
			showBooks(pendingBooks);
		}

		@Override
		public void onFinished() {
			refreshBookCovers(pendingBooks);
		}

		@Override
		public void onSyncFailed() {
			showNetworkError();
		}

		@Override
		public Handler getHandler() {
			return handler;
		}
	};

	/**
	 * The adapter is built on the first call and binds to books itself. Later calls only notify
	 * it. A null list still creates or refreshes the adapter.
	 */
	private void showBooks(List<Book> categoryBooks) {
		synchronized (books) {
			// add categoryBooks to books
			if (categoryBooks != null) {
				books.addAll(categoryBooks);
			}
			if (bookAdapter == null) {
				bookAdapter = new BookAdapter(getActivity(), books);
				bookAdapter.hideUser();
				gridView.setAdapter(bookAdapter);
			} else {
				bookAdapter.notifyDataSetChanged();
			}
		}
	}

	private void showNetworkError() {
		if (getActivity() != null && getActivity().isFinishing()) {
			return;
		}
		Toast.makeText(getActivity(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Frees the image memory cache while the fragment is not visible.
		ImageDisplayer.clearMemoryCache();
	}

	@Override
	public void onResume() {
		super.onResume();
        // Counters may have changed while the screen was hidden, so they are re-read from the
        // cache before redrawing, and only once an adapter exists.
        if (bookAdapter != null) {
            synchronized (books) {
                updateBookCounters();
                bookAdapter.notifyDataSetChanged();
            }
        }
	}

	private void updateBookCounters() {
        if (books != null) {
            int size = books.size();
            if (size > 0) {
                // Album numbers are collected in the same order as books, for one cache lookup.
                List<String> nbrs = new ArrayList<String>();
                for (Book book : books) {
                    nbrs.add(book.getAlbumNbr());
                }
                BookCounterCache counterCache = new BookCounterCache();
                // Counters are matched by album number. Books without an entry keep their current
                // counter, and a null map leaves all of them unchanged.
                Map<String, BookCounter> counters = counterCache.getCounters(nbrs, false);
                if (counters != null) {
                    for (int i = 0; i < size; i++) {
                        Book book = books.get(i);
                        BookCounter bookCounter = counters.get(book.getAlbumNbr());
                        if (bookCounter != null) {
                            book.setCounter(bookCounter);
                        }
                    }
                }
            }
        }
	}

}
