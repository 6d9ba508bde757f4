/*
 * Shows the comment thread of one album, whose number arrives as the "albumNbr" intent extra, and
 * lets a logged-in member post new comments with emoji. Pages of comments come from commentPager.
 * A swipe refresh reloads the first page through refreshCallback, which replaces the shared
 * comments list, while the load-more gesture goes through loadMoreCallback, which appends to it.
 * Both callbacks end by allowing load-more only while commentPager reports further comments. The
 * count header is filled first from the cached counter, then from a background request, from
 * counter broadcasts and after each successful post, which also saves the new count to
 * BookCounterCache.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galnovio.emoji.EmojiPanel;
import com.galnovio.emoji.EmojiTextUtils;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.api.album.getCounter;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.book.action.BookShelfHandler;
import com.galnovio.wonderfie.book.adapter.CommentAdapter;
import com.galnovio.wonderfie.book.cache.BookCounterCache;
import com.galnovio.wonderfie.book.cache.BookCounterLoader;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.book.object.BookRecord;
import com.galnovio.wonderfie.callback.LoadCallback;
import com.galnovio.wonderfie.dialog.DownloadDialog;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberHelper;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.view.CustomRefreshLayout;
import com.galnovio.wonderfie.view.OnLoadListener;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;

public class BookCommentActivity extends MemberLoginBaseActivity {
    private CustomRefreshLayout refreshLayout;
    /**
     * Pager state object whose refreshComments and loadMoreComments calls drive both callbacks;
     * its hasMoreComments decides whether the list may load further.
     */
    private BookRecord commentPager = new BookRecord();
    private Handler handler = new Handler();

    private ListView commentList;
    private TextView countView;
    private FrameLayout emojiPanel;
    private ImageView emojiSwitch;
    private EditText commentInput;
    private Button sendButton;
    private String albumNbr;
    private CommentAdapter adapter;
    /**
     * Backing list handed to CommentAdapter by reference, so changes here show up after
     * notifyDataSetChanged; a refresh clears it first, while load-more only appends.
     */
    private List<BookRecord> comments = new ArrayList<BookRecord>();

    /**
     * First-page callback: each delivered page, local or synced, replaces what is listed, and
     * onFinished stops the spinner and re-enables load-more only while more comments remain.
     */
    private LoadCallback<BookRecord> refreshCallback = new LoadCallback<BookRecord>() {

        @Override
        public void onSyncLoaded(List<BookRecord> list) {
            if(isFinishing()) {
                return;
            }
            comments.clear();
            showComments(list);
        }

        @Override
        public void onLocalLoaded(List<BookRecord> list) {
            if(isFinishing()) {
                return;
            }
            comments.clear();
            showComments(list);
        }

        @Override
        public void onSyncFailed() {
            showNetworkError();
        }

        @Override
        public void onFinished() {
            if(isFinishing()) {
                return;
            }
            refreshLayout.setRefreshing(false);
            Logger.debug(getClass(), "canloadMore:" + commentPager.hasMoreComments());
            refreshLayout.setCanLoadMore(commentPager.hasMoreComments());
        }

        @Override
        public Handler getHandler() {
            return handler;
        }
    };

    /**
     * Load-more callback: pages are appended to the existing list without clearing it, and
     * onFinished ends the loading state rather than the refresh spinner.
     */
    private LoadCallback<BookRecord> loadMoreCallback = new LoadCallback<BookRecord>() {

        @Override
        public void onSyncLoaded(List<BookRecord> list) {
            if(isFinishing()) {
                return;
            }
            showComments(list);
        }

        @Override
        public void onLocalLoaded(List<BookRecord> list) {
            if(isFinishing()) {
                return;
            }
            showComments(list);
        }

        @Override
        public void onSyncFailed() {
            showNetworkError();
        }

        @Override
        public void onFinished() {
            if(isFinishing()) {
                return;
            }
            refreshLayout.setLoading(false);
            refreshLayout.setCanLoadMore(commentPager.hasMoreComments());
        }

        @Override
        public Handler getHandler() {
            return handler;
        }
    };

    @Override
    protected String getPageName() {
        return getString(R.string.ga_comment);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.book_comment;
    }

    @Override
    protected void onActionReceived(Context context, Intent intent) {
        super.onActionReceived(context, intent);
        String action = intent.getAction();
        // The broadcast carries parallel lists, where entry i of "nbrs" is the album number for
        // entry i of "list", so this album's counter sits at the same index; for example nbrs [a,
        // b] with albumNbr b picks counters[1].
        if(getCounter.ACTION_ALBUM_GET_COUNTER_SUCCESS.equals(action)) {
            List<String> nbrs = intent.getStringArrayListExtra("nbrs");
            List<BookCounter> counters = intent.getParcelableArrayListExtra("list");
            int index = nbrs.indexOf(albumNbr);
            if(index > -1) {
                setCommentCount(counters.get(index));
            }
        }
    }

    /**
     * Registers for the counter broadcast so onActionReceived can update the header while the
     * screen is open.
     */
    @Override
    protected void addActions(IntentFilter filter) {
        super.addActions(filter);
        addActionIfPresent(getCounter.ACTION_ALBUM_GET_COUNTER_SUCCESS, filter);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        albumNbr = getIntent().getStringExtra("albumNbr");
        refreshLayout = (CustomRefreshLayout)findViewById(R.id.refreshLayout);
        commentList = (ListView)findViewById(R.id.lv_cmt);
        // Adds the header while the list still has no adapter; showComments sets the adapter once
        // the first page arrives.
        addCountHeader();
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFirstPage();
            }
        });
        refreshLayout.setOnLoadListener(new OnLoadListener() {
            @Override
            public void onLoad() {
                loadMoreComments();
            }
        });
        // Posted to the view's queue so the spinner is switched on after this init pass. The first
        // page is requested once here and again on each swipe refresh.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadFirstPage();
            }
        });
        setupInputBar();
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_book_explore_cmt);
    }

    /**
     * Persists the number shown in the header. parseInt throws on text that is not a number, so
     * callers only call this when the header text is non-empty.
     */
    private void saveCommentCount() {
        BookCounterCache cache = new BookCounterCache();
        cache.updateComments(albumNbr, Integer.parseInt(countView.getText().toString()));
    }

    private void showNetworkError() {
        if(isFinishing()) {
            return;
        }
        Toast.makeText(this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
    }

    private void loadFirstPage() {
        commentPager.refreshComments(albumNbr, refreshCallback);
    }

    private void loadMoreComments() {
        commentPager.loadMoreComments(albumNbr, loadMoreCallback);
    }

    /**
     * Attaches the emoji listener once, on first use, then flips between the emoji panel and the
     * soft keyboard. Showing the panel hides the keyboard and swaps the switch icon, while hiding
     * it gives focus back to the input and toggles the keyboard.
     */
    private void toggleEmojiPanel() {
        if(!emojiListenerAttached) {
            emojiListenerAttached = true;
            EmojiPanel.setupPanel(emojiPanel, new EmojiPanel.EmojiListener() {
                @Override
                public boolean onEmojiLongClick(View view, CharSequence hiddenString) {
                    return false;
                }

                @Override
                public void onEmojiClick(View view, CharSequence emojiString) {
                    // A negative selection start means there is no cursor position, so the emoji
                    // goes at the end; otherwise it is inserted at the cursor.
                    int pos = commentInput.getSelectionStart();
                    Editable editable = commentInput.getEditableText();
                    if (pos < 0) {
                        editable.append(emojiString);
                    } else {
                        editable.insert(pos, emojiString);
                    }
                    // keep the cursor where it was once the emoji text is re-rendered
                    int selectionEnd = commentInput.getSelectionStart();
                    EmojiTextUtils.replaceEmojiInView(commentInput);
                    commentInput.setSelection(selectionEnd);
                }

                @Override
                public void onDeleteClick(View background) {
                    // Sends a synthetic backspace key-down to the input, so deletion follows the
                    // same rules as the keyboard's delete key.
                    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                    commentInput.onKeyDown(KeyEvent.KEYCODE_DEL, event);
                }
            });
        }
        if(emojiPanel.getVisibility() == View.VISIBLE) {
            emojiPanel.setVisibility(View.GONE);
            commentInput.setFocusable(true); //恢复触屏事件
            commentInput.setFocusableInTouchMode(true); //恢复触屏事件
            commentInput.requestFocus();
            emojiSwitch.setImageResource(R.drawable.emoji_switch_emoji);
            DeviceUtils.toggleKeyboard();
        } else {
            emojiPanel.setVisibility(View.VISIBLE);
            DeviceUtils.hideKeyboard(commentInput);
            emojiSwitch.setImageResource(R.drawable.emoji_switch_kb);
        }
    }

    /**
     * A null counter, such as a cache miss, leaves the shown count unchanged.
     */
    private void setCommentCount(BookCounter counter) {
        if(counter == null) {
            return;
        }
        countView.setText("" + counter.getCommentCnt());
    }

    /**
     * A null list adds nothing but still refreshes the list. The adapter is created on the first
     * call and only notified on later ones.
     */
    private void showComments(List<BookRecord> list) {
        if(list != null) {
            comments.addAll(list);
        }
        if(adapter == null) {
            adapter = new CommentAdapter(comments);
            commentList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Posts the comment through BookShelfHandler with a blocking, dialog-showing request whose
     * bundle carries the album number and the text. On success, the reply payload is treated as
     * the fresh comment list.
     */
    private void sendComment(String comment) {
        LoadRequest req = new LoadRequest();
        req.setBlocking(true);
        req.setDialog(true);
        Bundle bundle = new Bundle();
        bundle.putString("albumNbr", albumNbr);
        bundle.putString("comment", comment);
        req.setPayload(bundle);
        new BookShelfHandler(BookCommentActivity.this).requestLoad(2015092802, req, new ResultCallback() {
            @Override
            public void callBack(LoadResult result) {
                if (result.isFailed()) {
                    Toast.makeText(BookCommentActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Broadcasts a refresh action so other screens can update, then clears the input.
                WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.book.comment.refresh");
                commentInput.setText("");
                // The new count is one more than the cached counter or, without a cache entry, one
                // more than the number in the header; with a cached count of 7 the header shows 8.
                // If neither exists, the header stays empty.
                BookCounter counter = BookCounterLoader.getCachedCounter(albumNbr);
                if(counter != null) {
                    countView.setText(String.valueOf(counter.getCommentCnt() + 1));
                } else if(!TextUtils.isEmpty(countView.getText())) {
                    countView.setText(String.valueOf(Integer.valueOf(countView.getText().toString()) + 1));
                }
                // The reply replaces the whole list, and the view jumps back to the top.
                comments.clear();
                showComments((List<BookRecord>)result.getPayload());
                commentList.setSelection(0);
                // Saves only when a count is shown, since saveCommentCount parses the header text.
                if(!TextUtils.isEmpty(countView.getText())) {
                    saveCommentCount();
                }
            }
        });
    }

    /**
     * Builds the count header in code, with a 20dp comment icon and black count text in a
     * horizontal row padded by 10dp, and adds it as the list header.
     */
    private void addCountHeader() {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        int padding = AppUtils.dpToPixels(this, 10f);
        ll.setPadding(padding, padding, padding, padding);
        ImageView iv = new ImageView(this);
        iv.setImageResource(R.drawable.book_ic_comment);
        countView = new TextView(this);
        countView.setTextColor(Color.BLACK);
        countView.setPadding(AppUtils.dpToPixels(this, 5f), 0, 0, 0);
        int size = AppUtils.dpToPixels(this, 20f);
        ll.addView(iv, size, size);
        ll.addView(countView);
        commentList.addHeaderView(ll);
        // The cached count shows at once. The request below replaces it when it succeeds, and a
        // failed request keeps the cached value.
        setCommentCount(BookCounterLoader.getCachedCounter(albumNbr));
        LoadRequest req = new LoadRequest(albumNbr);
        req.setBlocking(true);
        new BookShelfHandler(this).requestLoad(2015092801, req, new ResultCallback() {
            @Override
            public void callBack(LoadResult result) {
                if(!result.isFailed()) {
                    setCommentCount((BookCounter) result.getPayload());
                }
            }
        });
    }

    /**
     * Set on the first call to toggleEmojiPanel so the emoji listener is attached only once.
     */
    private boolean emojiListenerAttached = false;
    private void setupInputBar() {
        commentInput = (EditText) findViewById(R.id.et_cmt);
        commentInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When the finger lifts over the input while the emoji panel is open, the panel is
                // closed and the switch icon reset, unless MemberHelper.isPaiDuoLaLoginDisabled()
                // holds, in which case a DownloadDialog is shown instead.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if(emojiPanel.getVisibility() == View.VISIBLE) {
                        if (MemberHelper.isPaiDuoLaLoginDisabled()) {
                            new DownloadDialog(BookCommentActivity.this).show();
                        } else {
                            emojiPanel.setVisibility(View.GONE);
                            emojiSwitch.setImageResource(R.drawable.emoji_switch_emoji);
                        }
                    }
                }
                // Returns false so the EditText still handles the touch itself.
                return false;
            }
        });
        sendButton = (Button) findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-out members are sent to login instead of posting, and empty input is
                // ignored.
                if (!MemberManager.getInstance().isLoggedIn()) {
                    startLogin();
                    return;
                }
                String str = commentInput.getText().toString();
                if (TextUtils.isEmpty(str)) {
                    return;
                }
                sendComment(str);
            }
        });
        emojiSwitch = (ImageView) findViewById(R.id.iv_face);
        emojiSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same isPaiDuoLaLoginDisabled check shows a DownloadDialog in place of the
                // emoji panel.
                if (MemberHelper.isPaiDuoLaLoginDisabled()) {
                    new DownloadDialog(BookCommentActivity.this).show();
                } else {
                    toggleEmojiPanel();
                }
            }
        });
        emojiPanel = (FrameLayout) findViewById(R.id.fl_face);
    }
}
