/*
 * Shows the member's followed books in a pull-to-refresh grid, with pages supplied by a
 * BookFollowStore through two LoadCallback objects that run on the fragment's Handler. A refresh
 * clears the shared books list on each local or sync result and refills it, while loading more
 * appends to it; every result then goes through showBooks, which merges cached counters into the
 * list and updates the adapter. When a load finishes, applyBooks loads counters on a background
 * thread and then resets the refresh and load indicators. onResume clears the store and reloads
 * when the follow tick from FollowStore is newer than the last sync time saved in
 * SharedPreferences.
 */
package com.galnovio.wonderfie.book.gui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.book.adapter.BookAdapter;
import com.galnovio.wonderfie.book.cache.BookCounterCache;
import com.galnovio.wonderfie.book.cache.BookCounterLoader;
import com.galnovio.wonderfie.book.cache.BookFollowStore;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.callback.LoadCallback;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.member.cache.FollowStore;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import in.srain.cube.views.GridViewWithHeaderAndFooter;
import com.galnovio.wonderfie.view.OnLoadListener;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookFollowListFragment extends BaseFragment {
    private View rootView;
    private CustomGridRefreshLayout refreshLayout;
    private SwipeRefreshLayout emptyLayout;

    private GridViewWithHeaderAndFooter gridView;
    private BookAdapter adapter;

    private List<Book> books = new ArrayList<Book>();

    private Handler handler = new Handler();
    private BookFollowStore bookLoader;

    /**
     * Each refresh result replaces the list contents instead of appending, and pendingBooks keeps
     * only the latest result, so onFinished loads counters just for that page.
     */
    private LoadCallback<Book> refreshCallback = new LoadCallback<Book>() {
        private List<Book> pendingBooks;

        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public void onLocalLoaded(List<Book> result) {
            if (getActivity() != null && getActivity().isFinishing())
                return;

            pendingBooks = result;
            synchronized (books) {
                books.clear();
            }
            showBooks(result);
        }

        @Override
        public void onFinished() {
            // Clearing loading here, and nowhere else, lets onResume tell whether a refresh it
            // sees spinning is still outstanding.
            applyBooks(pendingBooks);
            loading = false;
        }

        @Override
        public void onSyncLoaded(List<Book> result) {
            if (getActivity() != null && getActivity().isFinishing())
                return;

            pendingBooks = result;
            synchronized (books) {
                books.clear();
            }
            showBooks(result);

            // The empty layout is switched only after a sync, so an empty local result alone never
            // hides the grid.
            if (books.size() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
            }

            // Stores the current time, which shouldRefresh later compares with the follow tick.
            saveLastTick();
        }

        @Override
        public void onSyncFailed() {
            showNetworkError();
        }
    };

    /**
     * Each load-more result is appended to the existing list; this callback never touches the
     * loading flag or the empty-layout visibility.
     */
    private LoadCallback<Book> loadMoreCallback = new LoadCallback<Book>() {
        private List<Book> pendingBooks;

        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public void onLocalLoaded(List<Book> result) {
            if (getActivity() != null && getActivity().isFinishing())
                return;

            pendingBooks = result;
            showBooks(result);
        }

        @Override
        public void onFinished() {
            applyBooks(pendingBooks);
        }

        @Override
        public void onSyncLoaded(List<Book> result) {
            if (getActivity() != null && getActivity().isFinishing())
                return;

            pendingBooks = result;
            showBooks(result);
        }

        @Override
        public void onSyncFailed() {
            showNetworkError();
        }
    };

    /**
     * firstResume makes the first onResume start the initial load; loading is true from
     * refreshBooks until the refresh callback's onFinished.
     */
    private boolean firstResume = true;
    private boolean loading = false;

    public static BookFollowListFragment newInstance() {
        BookFollowListFragment fragment = new BookFollowListFragment();
        return fragment;
    }

    // Loads the counters of the given books in the background, then ends the refresh/load state
    private void applyBooks(final List<Book> pageBooks) {
        if (getActivity() != null && getActivity().isFinishing())
            return;

        // The counter load runs on a new thread, and only the view updates are posted back to the
        // UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean success = BookCounterLoader.loadCounters(
                        (BaseActivity)BookFollowListFragment.this.getActivity(), pageBooks);
                // The activity is read again after the load, so if the fragment was detached
                // meanwhile the indicator reset is skipped.
                final Activity activity = BookFollowListFragment.this.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (success && adapter != null)
                                adapter.notifyDataSetChanged();

                            refreshLayout.setRefreshing(false);
                            emptyLayout.setRefreshing(false);
                            refreshLayout.setLoading(false);

                            // Load-more stays enabled only while the store reports more pages.
                            refreshLayout.setCanLoadMore(bookLoader.isHasMore());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Appends under the books lock, refreshes counters for the whole list, and builds the adapter
     * on the first call only; it wraps the same books list, so later calls only need
     * notifyDataSetChanged.
     */
    private void showBooks(List<Book> pageBooks) {
        synchronized (books) {
            if (pageBooks != null) {
                books.addAll(pageBooks);
            }

            updateCounters();

            if (adapter == null) {
                adapter = new BookAdapter(getActivity(), books);
                gridView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void initViews() {
        bookLoader = new BookFollowStore();

        // pull to refresh layout
        refreshLayout = (CustomGridRefreshLayout) rootView.findViewById(R.id.pr_bookshelf);
        emptyLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pr_empty);
        refreshLayout.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

        gridView = (GridViewWithHeaderAndFooter) rootView.findViewById(R.id.gv_explore);
        refreshLayout.setListView(gridView);
        // One listener serves both the grid layout and the empty layout, so pulling either one
        // refreshes.
        SwipeRefreshLayout.OnRefreshListener onRefreshListener =
                new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        refreshBooks();
                    }
                };
        refreshLayout.setOnRefreshListener(onRefreshListener);
        emptyLayout.setOnRefreshListener(onRefreshListener);
        refreshLayout.setOnLoadListener(new OnLoadListener() {
            @Override
            public void onLoad() {
                loadMoreBooks();
            }
        });

        gridView.setSelection(0);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The click position is used directly as an index into books.
                Book book = books.get(position);
                PageState pageState = new PageState();
                pageState.setSavedState(bundle);
                // A book present in the local repository is opened by its album number; any other
                // book is passed whole as a parcelable.
                if (new BookRepository().hasBookWithNbr(book.getAlbumNbr())) {
                    bundle.putString("album_nbr", book.getAlbumNbr());
                    launchClassWithParams(pageState, BookActivity.class);
                } else {
                    bundle.putParcelable("bookExplore", book);
                    launchClassWithParams(pageState, BookExploreDetailActivity.class);
                }
            }
        });
    }

    private void showNetworkError() {
        if (getActivity() != null && getActivity().isFinishing())
            return;

        Toast.makeText(getActivity(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
    }

    private void refreshBooks() {
        // Set before the request starts, so an onResume that arrives mid-load keeps the spinner.
        loading = true;
        bookLoader.refreshAsync(refreshCallback);
    }

    private void loadMoreBooks() {
        bookLoader.loadMoreAsync(loadMoreCallback);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.book_shelf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // rootView is kept across view recreation, so initViews and its listeners run once and the
        // loaded list survives.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);

            initViews();
        }
        return rootView;
    }

    /**
     * Returns true only when the tick is positive and later than the saved sync time: for example,
     * tick 5000 with saved 4000 refreshes, while tick 0 never does, whatever was saved.
     */
    private boolean shouldRefresh() {
        long remoteTick = FollowStore.getLocalTick();
        if (remoteTick > 0) {
            long localTick = WFApp.getInstance().getSharedPreferences("BookFollowList", Context.MODE_PRIVATE)
                    .getLong("lastTick", 0);
            if (localTick < remoteTick)
                return true;
        }
        return false;
    }

    private void saveLastTick() {
        // commit writes synchronously on the calling thread.
        WFApp.getInstance().getSharedPreferences("BookFollowList", Context.MODE_PRIVATE).edit()
                .putLong("lastTick", System.currentTimeMillis()).commit();
    }

    /**
     * Callers hold the books lock. Counters are matched by album number. A book with no cached
     * counter keeps its current one, and a null map leaves every book unchanged.
     */
    private void updateCounters() {
        if (books == null)
            return;

        int size = books.size();
        if (size > 0) {
            // Album numbers are gathered first so that all counters come from a single cache
            // lookup.
            List<String> bookNbrs = new ArrayList<String>();
            for (Book a : books) {
                bookNbrs.add(a.getAlbumNbr());
            }
            Map<String, BookCounter> counters = new BookCounterCache().getCounters(bookNbrs, false);
            if (counters != null) {
                for (int i = 0; i < size; i++) {
                    Book a = books.get(i);
                    BookCounter c = counters.get(a.getAlbumNbr());
                    if (c != null) {
                        a.setCounter(c);
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Drops decoded images from memory while the fragment is not visible.
        ImageDisplayer.clearMemoryCache();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume, a stale store is cleared and the spinners and refresh start 200 ms
        // later on the main thread.
        if (firstResume) {
            if (shouldRefresh()) {
                bookLoader.clearAll();
            }

            firstResume = false;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    refreshLayout.setLoading(true);
                    refreshBooks();
                }
            }, 200);
        } else {
            // Later resumes re-read cached counters so changes made on other screens show up.
            if (adapter != null) {
                synchronized (books) {
                    updateCounters();
                    adapter.notifyDataSetChanged();
                }
            }

            // If a refresh is already showing, a stale store is cleared, and the spinner is
            // stopped only when no refresh load is outstanding.
            if (refreshLayout.isRefreshing()) {
                if (shouldRefresh()) {
                    bookLoader.clearAll();
                }

                if (!loading) {
                    refreshLayout.setRefreshing(false);
                }
            } else {
                // Otherwise a reload happens only for a newer follow tick; with no adapter yet,
                // the store is cleared but no refresh is started.
                if (!shouldRefresh()) {
                    return;
                }

                bookLoader.clearAll();
                if (adapter == null) {
                    return;
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                        refreshLayout.setLoading(true);
                        refreshBooks();
                    }
                }, 200);
            }
        }
    }
}
