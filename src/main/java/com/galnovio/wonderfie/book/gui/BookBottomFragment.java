/*
 * Runs the bottom panel of a book page. It shows the book's owner and a follow button, the like
 * and comment counts, up to two comments, and a comment box with an emoji panel. onActivityCreated
 * looks up the views, then bindBook (called directly or deferred through markPendingBind) loads
 * the owner, like state, counters, comments and follow state. Like, counter and comment requests
 * go through one lazily created BookShelfHandler, and every count shown is written back through
 * saveCounts. Broadcasts either refresh counts at once or set a flag that onResume consumes.
 */
package com.galnovio.wonderfie.book.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.emoji.EmojiPanel;
import com.galnovio.emoji.EmojiTextUtils;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.api.album.getCounter;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.book.action.BookShelfHandler;
import com.galnovio.wonderfie.book.adapter.CommentAdapter;
import com.galnovio.wonderfie.book.cache.BookCounterCache;
import com.galnovio.wonderfie.book.cache.BookCounterLoader;
import com.galnovio.wonderfie.book.cache.BookLikeDb;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.book.object.BookRecord;
import com.galnovio.wonderfie.book.view.UserPhotoView;
import com.galnovio.wonderfie.callback.LoadCallback;
import com.galnovio.wonderfie.dialog.DownloadDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberHelper;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.cache.FollowStore;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * bindBook reads views found in onActivityCreated, so a book set before then must be bound through
 * setBook plus markPendingBind rather than bindBook.
 */
public class BookBottomFragment extends BaseFragment implements View.OnClickListener {
    //socialRow
    private FrameLayout faceLayout;
    /**
     * Set on the first toggleEmojiPanel call so EmojiPanel.setupPanel runs only once per fragment.
     */
    private boolean emojiInitialized = false;
    private TextView followView;
    private EditText commentEditText;
    private Button sendButton;
    private LinearLayout bottomLayout;
    private ImageView likeIcon;
    private ImageView faceIcon;
    private TextView likeCountView;
    private TextView commentCountView;
    private TextView usernameView;
    private UserPhotoView userPhotoView;
    private ProgressBar loadingBar;
    private ListView commentListView;

    private CommentAdapter commentAdapter;
    private View dividerView;
    /**
     * Owned by this fragment and handed to commentAdapter once; showComments clears and refills it
     * in place so the adapter keeps the same list.
     */
    private List<BookRecord> comments;
    private String albumNbr;
    private Book book;
    /**
     * Like state read from BookLikeDb at bind time; updateLikeCount compares against it as the
     * previous state and does not change it.
     */
    private boolean liked;
    /**
     * Last non-null counter passed to showCounter; stays null until one arrives.
     */
    private BookCounter bookCounter;
    /**
     * When false, counts come from the book's own counter and no counter request is sent.
     */
    private boolean fetchCounter = true;
    /**
     * One record used both for refreshComments at bind time and for the local getComments read in
     * onResume.
     */
    private BookRecord commentStore = new BookRecord();
    /**
     * Lets a caller ask for binding before the views exist; onActivityCreated then calls bindBook.
     */
    private boolean pendingBind = false;
    private boolean bookBound = false;
    private BookShelfHandler requestSender;
    /**
     * Set by the refresh broadcast and cleared in onResume, so the view refresh waits until the
     * fragment resumes.
     */
    private boolean commentRefreshNeeded = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.book_bottom;
    }

    @Override
    protected void onActionReceived(Context context, Intent intent) {
        super.onActionReceived(context, intent);
        String action = intent.getAction();
        Logger.debug(getClass(), action);
        // The refresh action only records the request; the actual reload happens in onResume.
        if (action.equals("com.galnovio.wonderfie.action.book.comment.refresh")) {
            commentRefreshNeeded = true;
        } else if (getCounter.ACTION_ALBUM_GET_COUNTER_SUCCESS.equals(action)) {
            List<String> nbrs = intent
                    .getStringArrayListExtra("nbrs");
            List counters = intent.getParcelableArrayListExtra("list");
            // Counters are matched by the book's album number. The "nbrs" and "list" extras are
            // parallel lists, so the same index picks this book's counter. A book not in the batch
            // is ignored.
            int pos = nbrs.indexOf(book.getAlbumNbr());
            if (pos > -1) {
                BookCounter coverInfo = (BookCounter) counters.get(pos);
                showCounter(coverInfo);
            }
        }
    }

    /**
     * Registers the same two action strings that onActionReceived compares against.
     */
    @Override
    protected void addActions(IntentFilter intentFilter) {
        super.addActions(intentFilter);
        addActionIfPresent("com.galnovio.wonderfie.action.book.comment.refresh", intentFilter);
        addActionIfPresent(getCounter.ACTION_ALBUM_GET_COUNTER_SUCCESS, intentFilter);
    }

    /**
     * Only stores the book; nothing is loaded until bindBook runs.
     */
    public void setBook(Book book) {
        this.book = book;
    }

    public void setFetchCounter(boolean fetchCounter) {
        this.fetchCounter = fetchCounter;
    }

    public void markPendingBind() {
        pendingBind = true;
    }

    public void bindBook(Book book) {
        this.book = book;
        // Binding needs an album nbr, because every like, counter and comment request is keyed on
        // it. Without one, hasBook() stays false and nothing is loaded.
        if (book != null && !TextUtils.isEmpty(book.getAlbumNbr())) {
            bookBound = true;
            this.albumNbr = this.book.getAlbumNbr();

            // The date view is looked up in the activity, so this needs an attached activity whose
            // layout holds tv_date.
            TextView dateView = ((TextView) getActivity().findViewById(R.id.tv_date));
            dateView.setText(WFApp.formatTime(new Date(this.book.getUpdatedAt())));

            //social
            loadOwner();
            // The owner is shown first from the book itself; like state, counters, comments and
            // the follow button follow from local data, and network results update them later.
            loadLikeAndCounter();
            loadComments();
            updateFollowButton();
        }
    }

    public boolean hasBook() {
        return bookBound;
    }

    public View getBottomLayout() {
        return this.bottomLayout;
    }

    /**
     * Hiding sets GONE only when the slide-out ends, so the panel stays visible while it animates.
     * Showing sets VISIBLE before the slide-in starts so the animation can be seen. A null layout
     * means the views are not set up yet.
     */
    public void toggleBottomPanel() {
        if (bottomLayout == null) return;

        final Animation animation;
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            DeviceUtils.hideKeyboard(bottomLayout);
            animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_bottom_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bottomLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
            animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_bottom_in);
        }
        bottomLayout.startAnimation(animation);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadingBar = (ProgressBar) getView().findViewById(R.id.pb_loading);
        // Most views come from the activity's layout, while the loading bar and divider come from
        // this fragment's own view.
        bottomLayout = ((LinearLayout) getActivity().findViewById(R.id.ll_bottom));

        //social row
        usernameView = (TextView) getActivity().findViewById(R.id.tv_username);
        userPhotoView = (UserPhotoView) getActivity().findViewById(R.id.iv_userpic);
        followView = ((TextView) getActivity().findViewById(R.id.tv_follow));
        followView.setOnClickListener(this);

        dividerView = getView().findViewById(R.id.ll_divider);
        commentListView = ((ListView) getActivity().findViewById(R.id.lv_cmt));
        commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openCommentPage();
            }
        });

        commentEditText = ((EditText) getActivity().findViewById(R.id.et_cmt));
        // Returning false lets the EditText still handle the touch for focus and caret. On
        // ACTION_UP an open emoji panel is closed and its icon reset, so the keyboard and the
        // panel are not both shown. When isPaiDuoLaLoginDisabled() is true, every touch event
        // opens a DownloadDialog instead.
        commentEditText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MemberHelper.isPaiDuoLaLoginDisabled()) {
                    new DownloadDialog(getActivity()).show();
                } else {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (faceLayout.getVisibility() == View.VISIBLE) {
                            faceLayout.setVisibility(View.GONE);
                            faceIcon.setImageResource(R.drawable.emoji_switch_emoji);
                        }
                    }
                }
                return false;
            }
        });
        sendButton = ((Button) getActivity().findViewById(R.id.btn_send));
        sendButton.setOnClickListener(BookBottomFragment.this);
        faceIcon = (ImageView) getActivity().findViewById(R.id.iv_face);
        faceIcon.setOnClickListener(this);
        faceLayout = (FrameLayout) getActivity().findViewById(R.id.fl_face);

        likeCountView = (TextView) getActivity().findViewById(R.id.tv_like_cnt);
        commentCountView = (TextView) getActivity().findViewById(R.id.tv_cmt_cnt);

        likeIcon = (ImageView) getActivity().findViewById(R.id.iv_like);

        getActivity().findViewById(R.id.ll_cmtcnt).setOnClickListener(this);
        getActivity().findViewById(R.id.iv_like).setOnClickListener(this);

        // Completes a bind requested through markPendingBind, now that every view field is set.
        if (pendingBind) {
            bindBook(book);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_like) {
            likeBook();
        } else if (id == R.id.ll_cmtcnt) {
            openCommentPage();
        } else if (id == R.id.btn_send) {
            sendComment();
        } else if (id == R.id.tv_follow) {
            if (!MemberHelper.isPaiDuoLaLoginDisabled()) {
                toggleFollow();
            } else {
                new DownloadDialog(getActivity()).show();
            }
        } else if (id == R.id.iv_face) {
            if (!MemberHelper.isPaiDuoLaLoginDisabled()) {
                toggleEmojiPanel();
            } else {
                new DownloadDialog(getActivity()).show();
            }
        }
    }

    private void toggleEmojiPanel() {
        if (!emojiInitialized) {
            emojiInitialized = true;
            EmojiPanel.setupPanel(faceLayout, new EmojiPanel.EmojiListener() {
                @Override
                public void onEmojiClick(View v, CharSequence emoji) {
                    // A negative selection start means no caret, so the emoji is appended;
                    // otherwise it is inserted at the caret.
                    int idx = commentEditText.getSelectionStart();
                    Editable edit = commentEditText
                            .getEditableText();
                    if (idx < 0) {
                        edit.append(emoji);
                    } else {
                        edit.insert(idx, emoji);
                    }
                    // The caret after insertion is saved so it can be put back after
                    // replaceEmojiInView runs on the text.
                    int cursor = commentEditText.getSelectionStart();
                    EmojiTextUtils.replaceEmojiInView(commentEditText);
                    commentEditText.setSelection(cursor);
                }

                @Override
                public boolean onEmojiLongClick(View v, CharSequence emoji) {
                    return false;
                }

                @Override
                public void onDeleteClick(View v) {
                    // Delete is sent as a DEL key press, so the box removes the character before
                    // the caret as a backspace would.
                    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                    commentEditText.onKeyDown(KeyEvent.KEYCODE_DEL, event);
                }
            });
        }
        // Closing the panel gives focus back to the box and toggles the keyboard; opening it hides
        // the keyboard and shows the keyboard-switch icon.
        if (faceLayout.getVisibility() == View.VISIBLE) {
            faceLayout.setVisibility(View.GONE);
            commentEditText.setFocusable(true);
            commentEditText.setFocusableInTouchMode(true);
            commentEditText.requestFocus();
            faceIcon.setImageResource(R.drawable.emoji_switch_emoji);
            DeviceUtils.toggleKeyboard();
        } else {
            faceLayout.setVisibility(View.VISIBLE);
            DeviceUtils.hideKeyboard(bottomLayout);
            faceIcon.setImageResource(R.drawable.emoji_switch_kb);
        }
    }

    /**
     * Follow state is looked up in FollowStore by the owner's provider value. The button is hidden
     * when there is no owner.
     */
    private void updateFollowButton() {
        if (book == null || book.getOwner() == null) {
            followView.setVisibility(View.GONE);
            return;
        }
        followView.setVisibility(View.VISIBLE);

        User creator = book.getOwner();
        FollowStore followStore = new FollowStore();
        if (followStore.isFollowing(creator.getProvider())) {
            followView.setText(R.string.wf_follow_ing);
            followView.setTextColor(getActivity().getResources().getColor(R.color.user_follow_text_following));
            followView.setBackgroundResource(R.drawable.user_list_btn_follow);
        } else {
            followView.setText(R.string.wf_follow_add);
            followView.setTextColor(getActivity().getResources().getColor(R.color.user_follow_text_not_follow));
            followView.setBackgroundResource(R.drawable.user_list_btn_not_follow);
        }

        // the button is hidden on the user's own books
        MemberManager mgr = MemberManager.getInstance();
        // Compares the logged-in user number with the owner's provider, so the check only applies
        // while logged in.
        if (mgr.isLoggedIn() && mgr.getUserNumber().equals(creator.getProvider())) {
            followView.setVisibility(View.GONE);
        } else {
            followView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null counter is ignored, so a cache miss leaves the earlier numbers in place. Both counts
     * are written to the views before saveCounts reads them back.
     */
    private void showCounter(BookCounter counters) {
        if (counters != null) {
            bookCounter = counters;
            likeCountView.setText(String.valueOf(counters.getLikeCnt()));
            commentCountView.setText(String.valueOf(bookCounter.getCommentCnt()));
            saveCounts();
        }
    }

    private void showUser(User user) {
        if (user == null) return;

        usernameView.setText(user.getDisplayName());
        userPhotoView.load(user);
    }

    /**
     * Shows at most the first two comments. With five comments, two rows are shown; with null or
     * an empty list, the list and divider are hidden. The loading bar is hidden on the first
     * result, whether local or synced.
     */
    private void showComments(List<BookRecord> cmts) {
        if (comments == null) {
            comments = new ArrayList<>();
        } else {
            comments.clear();
        }

        // only the first two comments are shown here
        if (cmts != null) {
            if (cmts.size() > 2) {
                cmts = cmts.subList(0, 2);
            }
            comments.addAll(cmts);
        }
        if (commentAdapter == null) {
            commentAdapter = new CommentAdapter(comments);
            commentAdapter.setItemLayout(R.layout.book_explore_cmt_item2);
            commentListView.setAdapter(commentAdapter);
        } else {
            commentAdapter.notifyDataSetChanged();
        }
        if (loadingBar.getVisibility() == View.VISIBLE) {
            loadingBar.setVisibility(View.GONE);
        }
        if (comments.size() != 0) {
            dividerView.setVisibility(View.VISIBLE);
            commentListView.setVisibility(View.VISIBLE);
        } else {
            dividerView.setVisibility(View.GONE);
            commentListView.setVisibility(View.GONE);
        }

        // Runs after every update, including an empty one, since the row count can change from two
        // to none.
        AppUtils.setListViewHeight(commentListView);
    }

    /**
     * The new count starts from the stored counter, or from 0 when there is none. Then it moves by
     * one when the state changes. With a counter of 10, going from not liked to liked shows 11.
     * Without a counter, going from not liked to liked shows 1. Going from liked to unliked adds 1
     * and then takes 1 away, which shows 0.
     */
    private void updateLikeCount(boolean liked) {
        int likeCount = 0;
        if (bookCounter != null) {
            likeCount = bookCounter.getLikeCnt();
        } else {
            boolean wasLiked = this.liked;
            if (!liked && wasLiked) {
                likeCount++;
            }
        }

        if (liked) {
            likeIcon.setImageResource(R.drawable.book_ic_like);
            if (!this.liked) {
                likeCount++;
            }
        } else {
            likeIcon.setImageResource(R.drawable.book_ic_dislike);
            if (this.liked) {
                likeCount--;
            }
        }

        likeCountView.setText(String.valueOf(likeCount));
        saveCounts();
    }

    /**
     * The owner is shown at once from the book. fetchUser then runs on a background thread, and
     * the view is redrawn only if it reports a change and the fragment is still attached to an
     * activity.
     */
    private void loadOwner() {
        if (book.getOwner() == null) return;
        final UserCache userCache = new UserCache();
        final User owner = book.getOwner();
        showUser(owner);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // getActivity() is read on the worker thread, so it can be null if the fragment
                // was removed in the meantime.
                boolean modified = userCache.fetchUser((BaseActivity) getActivity(), owner);

                final Activity activity = getActivity();
                if (modified && activity != null && !isDetached()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showUser(owner);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Like state comes only from the local BookLikeDb, with no request.
     */
    private void loadLikeAndCounter() {
        //book like
        BookLikeDb store = new BookLikeDb();
        liked = store.isLiked(albumNbr);
        if (liked) {
            likeIcon.setImageResource(R.drawable.book_ic_like);
        } else {
            likeIcon.setImageResource(R.drawable.book_ic_dislike);
        }

        //book counter
        if (!this.fetchCounter) {
            showCounter(book.getCounter());
        } else {
            // The cached counter is shown at once and the request result replaces it. A failed
            // request leaves the cached numbers.
            BookCounter counters = BookCounterLoader.getCachedCounter(this.albumNbr);
            showCounter(counters);

            LoadRequest request = new LoadRequest(this.albumNbr);
            request.setBlocking(true);
            getRequestSender().requestLoad(2015092801, request, new ResultCallback() {
                @Override
                public void callBack(LoadResult result) {
                    if (!result.isFailed()) {
                        showCounter((BookCounter) result.getPayload());
                    }
                }
            });
        }
    }

    /**
     * The comment page gets only the album nbr, under the "albumNbr" key in the PageState's saved
     * state.
     */
    private void openCommentPage() {
        Bundle args = new Bundle();
        args.putString("albumNbr", albumNbr);
        PageState pageState = new PageState();
        pageState.setSavedState(args);

        launchClassWithParams(pageState, BookCommentActivity.class);
    }

    private void loadComments() {
        // Created on the thread that calls loadComments, and returned to the store through
        // getHandler.
        Handler refreshHandler = new Handler();
        // Local and synced results both go through showComments, so synced data replaces the local
        // rows. A failed sync only shows a toast and keeps what is on screen. Every callback
        // returns early once the fragment has no activity or is detached.
        commentStore.refreshComments(albumNbr, new LoadCallback<BookRecord>() {
            @Override
            public void onFinished() {
                if (getActivity() == null || isDetached()) return;
            }

            @Override
            public Handler getHandler() {
                return refreshHandler;
            }

            @Override
            public void onLocalLoaded(List<BookRecord> data) {
                if (getActivity() == null || isDetached()) return;
                showComments(data);
            }

            @Override
            public void onSyncFailed() {
                if (getActivity() == null || isDetached()) return;
                Toast.makeText(getActivity(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSyncLoaded(List<BookRecord> data) {
                if (getActivity() == null || isDetached()) return;
                showComments(data);
            }
        });
    }

    /**
     * Needs a logged-in member, and the activity must be a MemberLoginBaseActivity to start login.
     * The animation plays before the result arrives.
     */
    private void likeBook() {
        if (!MemberManager.getInstance().isLoggedIn()) {
            ((MemberLoginBaseActivity) getActivity()).startLogin();
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.book_like);
        likeIcon.startAnimation(animation);

        LoadRequest request = new LoadRequest(book);
        request.setBlocking(true);
        getRequestSender().requestLoad(2015092803, request, new ResultCallback() {
            @Override
            public void callBack(LoadResult result) {
                if (result.isFailed()) {
                    Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    // The payload is the book's new like state, which decides the icon and the
                    // count shown.
                    Boolean like = (Boolean) result.getPayload();
                    updateLikeCount(like);
                }
            }
        });
    }

    /**
     * Reads both counts back from the views' text and stores them under the album nbr, so the
     * views must hold plain integers when this runs.
     */
    private void saveCounts() {
        BookCounterCache counterDB = new BookCounterCache();
        int like = Integer.parseInt(likeCountView.getText().toString());
        int cmt = Integer.parseInt(commentCountView.getText().toString());
        counterDB.updateLikeAndComments(albumNbr, like, cmt);
    }

    /**
     * Requires login and non-empty text. The album nbr and text are sent in a Bundle, and on
     * success the box is cleared, the count goes up by one and the returned list is shown.
     */
    private void sendComment() {
        if (!MemberManager.getInstance().isLoggedIn()) {
            ((MemberLoginBaseActivity) getActivity()).startLogin();
            return;
        }

        final String comment = commentEditText.getText().toString();
        if (TextUtils.isEmpty(comment)) return;

        LoadRequest request = new LoadRequest();
        request.setBlocking(true);
        request.setDialog(true);
        Bundle params = new Bundle();
        params.putString("albumNbr", albumNbr);
        params.putString("comment", comment);
        request.setPayload(params);
        getRequestSender().requestLoad(2015092802, request, new ResultCallback() {
            @Override
            public void callBack(LoadResult result) {
                if (result.isFailed()) {
                    Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    commentEditText.setText("");
                    refreshCommentCount();
                    showComments((List<BookRecord>) result.getPayload());
                }
            }
        });
    }

    /**
     * Adds one to the cached counter's comment count when there is one (a cache of 4 shows 5);
     * otherwise it adds one to the number already in the view.
     */
    private void refreshCommentCount() {
        BookCounter albumCounter = BookCounterLoader.getCachedCounter(albumNbr);
        if (albumCounter != null) {
            commentCountView.setText(String.valueOf(albumCounter.getCommentCnt() + 1));
        } else {
            int num = Integer.valueOf(commentCountView.getText().toString());
            commentCountView.setText(num + 1 + "");
        }
        saveCounts();
    }

    /**
     * Created on first use with the current activity and reused for every later request.
     */
    private BookShelfHandler getRequestSender() {
        if (requestSender == null) {
            requestSender = new BookShelfHandler(getActivity());
        }
        return requestSender;
    }

    /**
     * Handles a deferred comment refresh using only local data: counts from the book or the
     * counter cache, and comments from commentStore without a network call. The follow button is
     * refreshed on every resume so follow changes made elsewhere show up.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (commentRefreshNeeded) {
            commentRefreshNeeded = false;

            BookCounter counters;
            if (!fetchCounter) {
                if (book != null) {
                    counters = book.getCounter();
                    showCounter(counters);
                }
            } else {
                counters = BookCounterLoader.getCachedCounter(this.albumNbr);
                showCounter(counters);
            }
            List<BookRecord> cmts = commentStore.getComments(albumNbr);
            showComments(cmts);
        }

        updateFollowButton();
    }

    /**
     * The progress dialog is shown on the calling thread. The follow state is then read and
     * flipped on a worker thread.
     */
    private void toggleFollow() {
        if (book == null || book.getOwner() == null) return;

        if (MemberManager.getInstance().isLoggedIn()) {
            WFApp.getInstance().showProgress(getActivity(), "", getString(R.string.wf_basic_loading), false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    User creator = book.getOwner();
                    if (new FollowStore().isFollowing(creator.getProvider())) {
                        new FollowStore().removeFollow((BaseActivity) getActivity(), creator.getProvider());
                    } else {
                        new FollowStore().addFollow((BaseActivity) getActivity(), creator.getProvider());
                    }
                    // If the activity is gone, dismissal is still posted to the main looper, so
                    // the progress dialog never stays up; only the button update is skipped.
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateFollowButton();
                                WFApp.getInstance().dismissProgress();
                            }
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                WFApp.getInstance().dismissProgress();
                            }
                        });
                    }
                }
            }).start();
        } else {
            ((MemberLoginBaseActivity) getActivity()).startLogin();
        }
    }
}
