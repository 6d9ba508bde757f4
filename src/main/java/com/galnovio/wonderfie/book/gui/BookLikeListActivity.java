/*
 * Shows the member's liked books in a pull-to-refresh grid with load-more turned off. A refresh
 * sends a blocking LoadRequest through BookSyncHandler, and its callback stops both spinners and
 * hands the payload to updateLikes. updateLikes replaces the whole likes list and switches between
 * the grid and the empty layout. onInitViews starts the first refresh 200 ms after setup, and
 * onResume drops books that BookLikeDb no longer marks as liked.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.book.action.BookSyncHandler;
import com.galnovio.wonderfie.book.adapter.BookAdapter;
import com.galnovio.wonderfie.book.cache.BookLikeDb;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import in.srain.cube.views.GridViewWithHeaderAndFooter;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;

public class BookLikeListActivity extends BaseActivity {
    private CustomGridRefreshLayout refreshLayout;
    private SwipeRefreshLayout emptyLayout;

    private GridViewWithHeaderAndFooter gridView;
    private BookAdapter adapter;

    private List<Book> likes = new ArrayList<Book>();
    
    /**
     * Each refresh creates a new BookSyncHandler and passes the request code as given.
     */
    private void refreshLikes() {
        LoadRequest request = new LoadRequest();
        request.setBlocking(true);
        BookSyncHandler h = new BookSyncHandler(this);
        h.requestLoad(2015100901, request, new ResultCallback() {
            @Override
            public void callBack(LoadResult result) {
                if (isFinishing())
                    return;

                refreshLayout.setRefreshing(false);
                emptyLayout.setRefreshing(false);

                // A failure only shows the result message; the payload is still passed on, and
                // updateLikes treats a null payload as an empty list.
                if (result.isFailed()) {
                    Toast.makeText(BookLikeListActivity.this, result.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
                
                List<Book> books = (List<Book>) result.getPayload();
                updateLikes(books);
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.book_like;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        // pull to refresh layout
        refreshLayout = (CustomGridRefreshLayout) findViewById(R.id.pr_bookshelf);
        emptyLayout = (SwipeRefreshLayout) findViewById(R.id.pr_empty);
        refreshLayout.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(ImageLoader.getInstance(), false, true));

        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.gv_myshelf);
        refreshLayout.setListView(gridView);

        // All likes arrive in one response, so paging is disabled.
        refreshLayout.setCanLoadMore(false);
        SwipeRefreshLayout.OnRefreshListener onRefreshListener =
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshLikes();
                    }
                };
        refreshLayout.setOnRefreshListener(onRefreshListener);
        emptyLayout.setOnRefreshListener(onRefreshListener);
        gridView.setSelection(0);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The click position indexes likes directly; a repository hit opens by album
                // number, otherwise the book is passed as a parcelable.
                Book book = likes.get(position);
                PageState pageState = new PageState();
                pageState.setSavedState(bundle);
                if (new BookRepository().hasBookWithNbr(book.getAlbumNbr())) {
                    bundle.putString("album_nbr", book.getAlbumNbr());
                    launchClassWithParams(pageState, BookActivity.class);
                } else {
                    bundle.putParcelable("bookExplore", book);
                    launchClassWithParams(pageState, BookExploreDetailActivity.class);
                }
            }
        });

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                refreshLikes();
            }
        }, 200);
    }

    /**
     * Replaces the contents rather than appending; the adapter is created once over the same likes
     * list.
     */
    private void updateLikes(List<Book> books) {
        synchronized (likes) {
            likes.clear();
            if (books != null) {
                likes.addAll(books);
            }

            if (adapter == null) {
                adapter = new BookAdapter(this, likes);
                gridView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

            // The empty layout is shown for zero books, which includes a failed load with no
            // payload.
            if (likes.size() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_book_my_likes);
    }

    @Override
    protected String getPageName() {
        return getString(R.string.ga_bookbasic_mylikes);
    }

    @Override
    protected void onPause() {
        super.onPause();

        ImageDisplayer.clearMemoryCache();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adapter != null) {
            // When the member is signed in, only books BookLikeDb still marks as liked are kept,
            // in their original order; for example, a book unliked on its detail page disappears
            // here.
            if (MemberManager.getInstance().isLoggedIn()) {
                List<Book> toLike = new ArrayList<Book>();

                // filter likes
                BookLikeDb likeDb = new BookLikeDb();
                // The filter reads likes outside the lock; the list is rebuilt inside it.
                for (Book a : likes) {
                    if (likeDb.isLiked(a.getAlbumNbr())) {
                        toLike.add(a);
                    }
                }

                synchronized (likes) {
                    likes.clear();
                    likes.addAll(toLike);
                    adapter.notifyDataSetChanged();
                }
            } else {
                // When signed out, the list is left as it is and only redrawn.
                adapter.notifyDataSetChanged();
            }
        }
    }
}
