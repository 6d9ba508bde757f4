/*
 * Shows a pull-to-refresh list of book messages, paged through one BookDetail. A refresh replaces
 * the list with the returned page, and load-more appends to it. Both feed the same messages list
 * the adapter wraps, so the adapter is built once and afterwards only notified. A first refresh
 * starts from a posted runnable when the views are set up. Tapping a row opens BookActivity with
 * that message's album number.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.ActivityStack;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.book.adapter.BookMsgAdapter;
import com.galnovio.wonderfie.book.cache.BookMessageCache;
import com.galnovio.wonderfie.book.object.BookDetail;
import com.galnovio.wonderfie.callback.LoadCallback;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.view.CustomRefreshLayout;
import com.galnovio.wonderfie.view.OnLoadListener;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;

public class BookMsgListActivity extends BaseActivity {

    private CustomRefreshLayout refreshLayout;
    private ListView msgListView;
    private BookMsgAdapter msgAdapter;

    /**
     * Holds the paging state. canLoadMore, read after each call, decides whether load-more stays
     * enabled.
     */
    private BookDetail messagePage = new BookDetail();

    /**
     * Returned by getHandler in both callbacks; it is bound to the thread that creates the
     * activity.
     */
    private Handler handler = new Handler();

    private List<BookDetail> messages = new ArrayList<BookDetail>();

    /**
     * Appends the page, skipping null. The first call creates the adapter over this same list, and
     * later calls notify it. For this reason a clear must be followed by a call here.
     */
    private void showMessages(List<BookDetail> newMessages) {
        if (newMessages != null) {
            this.messages.addAll(newMessages);
        }
        if (msgAdapter == null) {
            msgAdapter = new BookMsgAdapter(messages);
            msgListView.setAdapter(msgAdapter);
        } else {
            msgAdapter.notifyDataSetChanged();
        }
    }

    private void refreshMessages() {
        messagePage.refreshMessages(refreshCallback);
    }

    private void loadMoreMessages() {
        messagePage.loadMoreMessages(loadMoreCallback);
    }

    private void showNetworkError() {
        if (isFinishing()) {
            return;
        }
        Toast.makeText(this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected String getPageName() {
        return getString(R.string.ga_bookbasic_msg);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.book_msglist;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        refreshLayout = (CustomRefreshLayout) findViewById(R.id.refreshLayout);
        msgListView = (ListView) findViewById(R.id.lv_msglist);
        msgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes messages directly; this matches because the adapter
                // shows that very list.
                BookDetail msg = messages.get(position);
                Bundle bundle = new Bundle();
                PageState state = new PageState();
                state.setSavedState(bundle);
                bundle.putString("album_nbr", msg.getBook().getAlbumNbr());
                launchClassWithParams(state, BookActivity.class);
            }
        });


        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshMessages();
            }
        });

        refreshLayout.setOnLoadListener(new OnLoadListener() {
            @Override
            public void onLoad() {
                loadMoreMessages();
            }
        });
        // Posting defers the spinner and the first refresh until the layout's queue runs, after
        // onInitViews returns.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                refreshMessages();
            }
        });
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_book_newmsg);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After going back, the home screen is launched if ActivityStack holds no instance of it.
        if (!ActivityStack.getInstance().contains(WFApp.getInstance().getHomeClass())) {
            launch(WFApp.getInstance().getHomeClass());
        }
    }


    /**
     * Local and synced results both replace the whole list, and local results also call
     * notifyAlbumChanged. onFinished stops the spinner and sets load-more from the page state.
     * Every step except the failure toast is skipped once finishing, and the toast checks that
     * itself.
     */
    private LoadCallback<BookDetail> refreshCallback = new LoadCallback<BookDetail>() {

        @Override
        public void onFinished() {
            if (isFinishing()) {
                return;
            }
            refreshLayout.setRefreshing(false);

            Logger.debug(getClass(), "canloadMore:" + messagePage.canLoadMore());
            refreshLayout.setCanLoadMore(messagePage.canLoadMore());
        }

        @Override
        public void onSyncFailed() {
            showNetworkError();
        }

        @Override
        public void onSyncLoaded(List<BookDetail> datas) {
            if (isFinishing()) {
                return;
            }
            messages.clear();
            showMessages(datas);
        }

        @Override
        public void onLocalLoaded(List<BookDetail> datas) {
            if (isFinishing()) {
                return;
            }
            BookMessageCache.notifyAlbumChanged();
            messages.clear();
            showMessages(datas);
        }

        @Override
        public Handler getHandler() {
            return handler;
        }
    };

    /**
     * Same shape as refreshCallback, but results are appended, and onFinished stops the load-more
     * indicator instead of the spinner.
     */
    private LoadCallback<BookDetail> loadMoreCallback = new LoadCallback<BookDetail>() {

        @Override
        public void onFinished() {
            if (isFinishing()) {
                return;
            }
            refreshLayout.setLoading(false);
            refreshLayout.setCanLoadMore(messagePage.canLoadMore());
        }

        @Override
        public void onSyncFailed() {
            showNetworkError();
        }

        @Override
        public void onSyncLoaded(List<BookDetail> datas) {
            if (isFinishing()) {
                return;
            }
            showMessages(datas);
        }

        @Override
        public void onLocalLoaded(List<BookDetail> datas) {
            if (isFinishing()) {
                return;
            }
            showMessages(datas);
        }

        @Override
        public Handler getHandler() {
            return handler;
        }
    };
}
