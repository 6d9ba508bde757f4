/*
 * Shows one tag's books in a pull-to-refresh grid and runs bulk book actions on them through
 * BookActionHandler requests, each picked by a numeric code. onActivityCreated reads the
 * arguments, finds the views and calls setupGridView, which posts the first refresh. Each load
 * rebuilds the shared books list from extraBooks followed by the loaded payload. The adapter is
 * built on the first load callback and reused after that, so methods that use it without a null
 * check need a finished load first. Result callbacks return early once the fragment has no
 * activity or is detached, and host-supplied MessageCallbacks carry outcomes back out.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.book.action.BookActionHandler;
import com.galnovio.wonderfie.book.adapter.BookListAdapter;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.source.mag.MagazineTemplateActivity;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import in.srain.cube.views.GridViewWithHeaderAndFooter;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookListFragment extends BaseFragment {

    /**
     * Stays -1 until arguments are read and is passed to the LoadRequest constructor in loadBooks;
     * restoreState replaces it.
     */
    private int tagSeq = -1;
    /**
     * 0 installs the click and long-click listeners; 2 or 3 makes the new adapter preselect
     * selectedIds. A long click switches the adapter, not this field, to 2.
     */
    private int mode = 0;
    private BookActionHandler requestManager;
    private BookListAdapter adapter;
    private CustomGridRefreshLayout bookshelfRefresh;
    private GridViewWithHeaderAndFooter gridView;
    private SwipeRefreshLayout emptyRefresh;
    /**
     * Passed to the adapter's setShowAddItem; when true, loadBooks leaves grid and empty-view
     * visibility unchanged.
     */
    private boolean needAdd = false;
    /**
     * Handed to the adapter by reference, so loadBooks refills this same list instead of replacing
     * it.
     */
    private List<MyBook> books;
    private List<Integer> selectedIds;
    private List<MyBook> extraBooks;
    private MessageCallback longClickCallback;
    private MessageCallback selectCallback;

    public BookListFragment() {
    }

    /**
     * The select screens' list: all books of tagSeq in the given mode, put into the activity's
     * ll_fragment, or the one the fragment manager restored under the same tag.
     */
    static BookListFragment attach(FragmentActivity activity, Bundle savedInstanceState, String tag, int tagSeq, int mode) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // On recreation the manager has already re-added the fragment with its old arguments, so
        // the new tagSeq and mode are ignored. The result is null if nothing was committed under
        // this tag.
        if (savedInstanceState != null) {
            return (BookListFragment) fm.findFragmentByTag(tag);
        }
        BookListFragment fragment = new BookListFragment();
        Bundle b = new Bundle();
        b.putInt("tag_seq", tagSeq);
        b.putInt("mode", mode);
        fragment.setArguments(b);
        // replace drops any fragment already in ll_fragment.
        fm.beginTransaction().replace(R.id.ll_fragment, fragment, tag).commit();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.book_list_fragment, container, false);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt without a default yields 0, not -1, when the key is absent.
            tagSeq = bundle.getInt("tag_seq");
            if (bundle.containsKey("mode")) {
                mode = bundle.getInt("mode");
            }
            if (bundle.containsKey("need_add")) {
                needAdd = bundle.getBoolean("need_add", false);
            }

        }
        bookshelfRefresh = (CustomGridRefreshLayout) this.getView().findViewById(R.id.pr_bookshelf);
        emptyRefresh = (SwipeRefreshLayout) this.getView().findViewById(R.id.pr_empty);
        // Found through the activity's view hierarchy rather than getView().
        gridView = (GridViewWithHeaderAndFooter) getActivity().findViewById(R.id.gv_myshelf);
        // Needs all three views above, because it attaches listeners to them and posts the first
        // refresh.
        setupGridView();
    }

    /**
     * Sends the books under code 2014101102 with a blocking dialog. A failure only shows a toast:
     * the callback and the reload still run whenever the fragment is attached.
     */
    private void deleteBooks(final List<MyBook> books, final MessageCallback callback) {
        LoadRequest loadRequest = new LoadRequest();
        loadRequest.setBlocking(true);
        loadRequest.setDialog(true);
        loadRequest.setPayload(books);
        getRequestManager().requestLoad(2014101102, loadRequest, new ResultCallback() {
            @Override
            public void callBack(LoadResult loadResult) {
                if (getActivity() == null || isDetached()) {
                    return;
                }
                trackEventById(R.string.ga_bookbasic_bookshelf_delete_multi);
                if (loadResult.isFailed()) {
                    Toast.makeText(getActivity(), loadResult.getMessage(), Toast.LENGTH_SHORT).show();
                }
                callback.handleCallBack(null, null);
                refresh();
            }
        });
    }

    /**
     * Returns the stored request handler, or a new one when none is stored.
     */
    private BookActionHandler getRequestManager() {
        // The new handler is not kept in requestManager, so every call made while the field is
        // null builds another one.
        if (requestManager == null) {
            return new BookActionHandler(getActivity());
        }
        return requestManager;
    }

    /**
     * Sets up the refresh layouts and grid listeners, then starts the first load.
     */
    private void setupGridView() {
        // RefreshLayout: GridView
        bookshelfRefresh.attachListView(gridView, true);
        // Image loading is paused only during flings (pauseOnScroll false, pauseOnFling true).
        bookshelfRefresh.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        // No paging: one request returns the whole tag.
        bookshelfRefresh.setCanLoadMore(false);
        SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadBooks();
            }
        };
        bookshelfRefresh.setOnRefreshListener(onRefreshListener);
        // Both layouts share one listener, so pulling on the empty view also reloads.
        emptyRefresh.setOnRefreshListener(onRefreshListener);
        // Runs the first refresh from the view's message queue instead of inside
        // onActivityCreated.
        bookshelfRefresh.post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
        // In other modes the grid has no item listeners, and selection goes through the adapter
        // callback set in loadBooks.
        if (mode == 0) {
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // A null item leads to the magazine template screen instead of a book.
                    if (adapter.getItem(position) != null) {

                        MyBook book = (MyBook) adapter.getItem(position);
                        if (book == null) {
                            return;
                        }
                        Bundle bundle = new Bundle();
                        // The book is opened by its seq, wrapped in a PageState's saved state.
                        bundle.putInt("album_seq", book.getSeq());
                        PageState pageState = new PageState();
                        pageState.setSavedState(bundle);
                        launchClassWithParams(pageState, BookActivity.class);
                    } else {
                        launch(MagazineTemplateActivity.class);
                        trackEventById(R.string.ga_make);
                    }
                }
            });
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Selects the pressed book, switches the adapter to mode 2 and tells the host,
                    // with arg1 = tagSeq and obj = the book. Returning true consumes the press, so
                    // no click follows it.
                    Object object = adapter.getItem(i);
                    if (object != null) {
                        Message msg = new Message();
                        msg.arg1 = tagSeq;
                        MyBook book = (MyBook) object;
                        adapter.selectBook(book);
                        adapter.setMode(2);
                        adapter.notifyDataSetChanged();
                        msg.obj = book;
                        if (longClickCallback != null) {
                            longClickCallback.handleCallBack(null, msg);
                        }
                    }
                    return true;
                }
            });
        }
    }

    private void loadBooks() {
        LoadRequest loadRequest = new LoadRequest(tagSeq);
        loadRequest.setBlocking(true);
        getRequestManager().requestLoad(2014101302, loadRequest, new ResultCallback() {
            @Override
            public void callBack(LoadResult loadResult) {

                if (getActivity() == null || isDetached()) {
                    return;
                }
                // Both spinners stop on every attached result, success or failure.
                if (bookshelfRefresh != null) {
                    bookshelfRefresh.setRefreshing(false);
                }
                if (emptyRefresh != null) {
                    emptyRefresh.setRefreshing(false);
                }
                // Pull-to-refresh stays enabled only after a failure so the user can retry. After
                // success, further reloads must come from refresh() or restoreState().
                if (loadResult.isFailed()) {
                    emptyRefresh.setEnabled(true);
                    bookshelfRefresh.setEnabled(true);
                    Toast.makeText(getActivity(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
                } else {
                    emptyRefresh.setEnabled(false);
                    bookshelfRefresh.setEnabled(false);
                }
                // Refilled in place because the adapter holds this list. Example: 2 extra books
                // and 5 loaded ones give 7 items, extras first. A failed load with no payload
                // leaves only the extras.
                if (books == null) {
                    books = new ArrayList<MyBook>();
                } else {
                    books.clear();
                }
                if (extraBooks != null) {
                    books.addAll(extraBooks);
                }
                // Unchecked cast: the payload for this code is expected to be a List<MyBook> or
                // null.
                List<MyBook> temp = (List<MyBook>) loadResult.getPayload();
                if (temp != null) {
                    books.addAll(temp);
                }
                // Mode, preselection and select callback are applied only when the adapter is
                // built. Later loads just redraw, so later mode or selection changes go through
                // updateSelection or exitSelectionMode.
                if (adapter == null) {
                    adapter = new BookListAdapter(getActivity(), books);
                    adapter.setMode(mode);
                    if (mode == 2 || mode == 3) {
                        adapter.selectBooksByIds(selectedIds);
                    }
                    adapter.setCallback(getSelectCallback());
                    adapter.setShowAddItem(needAdd);
                    gridView.setAdapter(adapter);
                } else {
                    adapter.setShowAddItem(needAdd);
                    adapter.notifyDataSetChanged();
                }
                // With needAdd the grid stays shown even when empty.
                if (!needAdd) {
                    if (books.size() == 0) {
                        bookshelfRefresh.setVisibility(View.GONE);
                        emptyRefresh.setVisibility(View.VISIBLE);
                    } else {
                        bookshelfRefresh.setVisibility(View.VISIBLE);
                        emptyRefresh.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Shows the spinner before loading; restoreState and the delete callback reload this way.
     */
    public void refresh() {
        if (bookshelfRefresh != null) {
            bookshelfRefresh.setRefreshing(true);
        }
        loadBooks();
    }

    public void refreshAdapter() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Needs a loaded adapter. With nothing selected it returns without calling the callback. On
     * success it sends code 2014101101 with the selection under "list" and the target under
     * "tag_seq". The callback does not reload, so the caller must refresh.
     */
    public void moveBooksToTag(final int newTagSeq, final MessageCallback callback) {
        List<MyBook> books = adapter.getSelectedBooks();
        if (books == null || books.size() == 0) {
            return;
        }

        LoadRequest loadRequest = new LoadRequest();
        loadRequest.setDialog(true);
        loadRequest.setBlocking(true);
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("list", books);
        payload.put("tag_seq", newTagSeq);
        loadRequest.setPayload(payload);
        getRequestManager().requestLoad(2014101101, loadRequest, new ResultCallback() {
            @Override
            public void callBack(LoadResult loadResult) {
                if (getActivity() == null || isDetached()) {
                    return;
                }
                Logger.debug(getClass(), "do callback");
                if (callback != null) {
                    callback.handleCallBack(null, null);
                }
            }
        });
    }

    public void setLongClickCallback(MessageCallback longClickCallback) {
        this.longClickCallback = longClickCallback;
    }

    /**
     * Sends the current list together with the given books, then redraws the grid.
     */
    public void mergeBooks(ArrayList<MyBook> books) {
        // Skipped until a load has filled books and built the adapter.
        if (adapter == null || this.books == null) {
            return;
        }

        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("list", this.books);
        // Sends the current list under "list" and the new books under "books" with code
        // 2014111901; the callback ignores the result payload and only redraws.
        payload.put("books", books);

        LoadRequest request = new LoadRequest(payload);
        request.setBlocking(true);
        getRequestManager().requestLoad(2014111901, request, new ResultCallback() {
            @Override
            public void callBack(LoadResult loadResult) {
                if (getActivity() == null || isDetached() || adapter == null) {
                    return;
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Takes effect on the next load, where these books go before the loaded ones.
     */
    public void setExtraBooks(List<MyBook> books) {
        this.extraBooks = books;
    }

    /**
     * 恢复当前标签位置
     */
    public void restoreState(int tagSeq) {
        // The adapter is kept across the tag switch, so its mode and selection carry over.
        Logger.debug(getClass(), "restore");
        this.tagSeq = tagSeq;
        refresh();
    }

    public MessageCallback getSelectCallback() {
        return selectCallback;
    }

    public void setSelectCallback(MessageCallback selectCallback) {
        this.selectCallback = selectCallback;
    }

    public void setSelectedIds(List<Integer> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public void resetAdapter() {
        // Selects every book through the adapter and redraws; needs a loaded adapter.
        adapter.selectAll();
        adapter.notifyDataSetChanged();
    }

    public void updateSelection(List<Integer> selectedIds) {
        if (adapter != null) {
            adapter.selectBooksByIds(selectedIds);
            adapter.notifyDataSetChanged();
        }
    }

    public void confirmDelete(final MessageCallback callback) {
        // The selection is captured before the dialog opens, so changes made while it is showing
        // do not change what gets deleted.
        final List<MyBook> list = adapter.getSelectedBooks();
        if (list == null || list.size() == 0) {
            return;
        }
        ButtonDialog buttonDialog = new ButtonDialog(getActivity());
        buttonDialog.setMessage(getString(R.string.wf_basic_delete_confirm));

        buttonDialog.setNegativeButton(android.R.string.cancel, null);
        buttonDialog.setPositiveButton(R.string.wf_basic_delete, new ButtonDialog.ButtonClickListener() {
            @Override
            public void onClick(View v) {
                deleteBooks(list, callback);
            }
        });
        buttonDialog.show();
    }

    public void exitSelectionMode() {
        // Returns the adapter to browsing mode and clears its selection; needs a loaded adapter.
        adapter.setMode(0);
        adapter.notifyDataSetChanged();
        adapter.clearSelection();
    }

    public List<MyBook> getBooks() {
        // Returns the selected books, not all of them, and null before the first load.
        if (adapter != null) {
            return adapter.getSelectedBooks();
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Later request callbacks are stopped by their getActivity()/isDetached() checks, not by
        // these nulls.
        adapter = null;
        gridView = null;
        requestManager = null;
        bookshelfRefresh = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(getClass(), "resume");
        // Redraws existing items without reloading.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
