/*
 * Shows one photo book as a page-flipping view and hangs sharing, uploading, page editing and
 * title-bar menu actions off it. onInitViews finds the book from the intent extras, by seq first
 * and by number otherwise, and starts loading the share text in the background. initViews then
 * either downloads the book and shows it on the last page, or shows it at once; showBook binds the
 * view and runs the share or re-upload that the extras asked for. Sharing needs a login, a
 * downloaded book and a synced book, and an unsynced book goes through an upload whose finish
 * calls share again. While a download runs, uploads are paused, and while an upload runs,
 * downloads are cancelled; the flags set by the begin methods make each end method act once. Taps
 * on a page are matched against the layer rectangles stored in the book to open an article or
 * image screen, and any other tap toggles the title bar and bottom panel.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.activity.NetworkMonitor;
import com.galnovio.wonderfie.activity.Settings;
import com.galnovio.wonderfie.appwidget.AppWidgetPrefs;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.book.action.BookEditHandler;
import com.galnovio.wonderfie.book.cache.AttachmentCache;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.cache.HomeBackgroundDb;
import com.galnovio.wonderfie.book.cache.PresetBookStore;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.upload.BookUploadManager;
import com.galnovio.wonderfie.book.upload.BookUploadManager2;
import com.galnovio.wonderfie.book.upload.DownloadManager;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.dialog.ButtonDialog.ButtonClickListener;
import com.galnovio.wonderfie.dialog.DownloadDialog;
import com.galnovio.wonderfie.dialog.PopupListMenu;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberHelper;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.dialog.ShareDialog;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.source.mag.LayerExtraImage;
import com.galnovio.wonderfie.source.mag.MagDetailDao;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;
import com.galnovio.wonderfie.source.mag.MagazineDetail;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfie.view.CustomViewClickListener;
import com.galnovio.wonderfie.view.bookview.BookView;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookActivity extends MemberLoginBaseActivity implements View.OnClickListener {
    private int defaultPos;//打开时默认显示的页
    private BookView bookView;
    private MyBook book;
    /**
     * Page list given to the book view. Its length is also the target count for download progress,
     * and reloadBook replaces it with a fresh array.
     */
    private JSONArray pages;
    /**
     * Created on first use by getBridge and dropped in onDestroy when finishing.
     */
    private BookEditHandler bridge;
    private BookRepository bookManager;
    private View titleBar;
    private BookBottomFragment bottomFragment;
    /**
     * Both are read once from the intent extras and acted on by checkUploadState after the book
     * view is first shown.
     */
    private boolean toShare, toReupload;
    /**
     * Tracks the page on screen. It is passed to both editors as the index, used to pick tap
     * layers, and clamped after an edit shrinks the book.
     */
    private int currentPos;
    /**
     * Lets the first onResume skip bookView.resume, since the view was just bound in onInitViews.
     */
    boolean firstResume = true;
    private ShareDialog shareDialog;
    private String bookName;
    /**
     * Tap layers keyed by page index as a string. It is parsed on the first tap and set to null in
     * reloadBook so that edited layers are parsed again.
     */
    private Map<String, List<MagDetailLayer>> layerMap;
    /**
     * The scale and sizes are measured on the first tap whose view width is non-zero. viewHeight
     * holds half the view height, not the full height.
     */
    private float scale;
    private int viewWidth;
    private int viewHeight;
    /**
     * Format string for share text, written by the background task in loadShareContent.
     * showShareDialog falls back to a string resource when it is still empty.
     */
    private String shareContent;

    /**
     * Called directly from initViews, or from the download callback once every page has arrived.
     */
    private void showBook() {
        setupBookView();
        checkUploadState();
    }

    /**
     * Called from showBook only. titleBar and bottomFragment must already be set, because the
     * listeners installed here read them.
     */
    private void setupBookView() {
        ((ScrollView) findViewById(R.id.scrollview)).requestDisallowInterceptTouchEvent(true);
        bookView = (BookView) findViewById(R.id.bookview);
        bookView.setVisibility(View.VISIBLE);
        String bookDir = BookRepository.getBookDirByType(book.getBookType());
        bookView.setDefaultPos(defaultPos);
        // The default page and the data are set before bindPages, which is the last call here.
        bookView.setData(this, pages, bookDir);
        bookView.setPageChangeListener(new BookView.PageChangeListener() {
            @Override
            public void onPageChanged(int page) {
                BookActivity.this.onPageChanged(page);
            }

            @Override
            public void onEdgeReached(boolean end) {

            }
        });
        bookView.setCustomViewClick(new CustomViewClickListener() {
            @Override
            public void onCustomViewClick(MotionEvent event) {
                // Each tap first tries the page layers. Only when no article or image screen is
                // opened does the tap toggle the bars.
                if (!handleTap(event)) {
                    onContentTap();
                }
            }
        });
        bookView.bindPages();
    }

    /**
     * Lazy creation keeps one handler per activity until onDestroy clears it.
     */
    private BookEditHandler getBridge() {
        if (bridge == null) {
            bridge = new BookEditHandler(this);
        }
        return bridge;
    }

    /**
     * For an unsynced book only the title bar toggles. For a synced book the title bar toggles
     * unless it is visible while the bottom layout is GONE, and the bottom panel toggles after it.
     * Example: synced book, title visible, bottom GONE, so the title stays and only the bottom
     * panel toggles.
     */
    private void onContentTap() {
        boolean synced = book.isSynced();
        if (!synced || titleBar.getVisibility() != View.VISIBLE || bottomFragment.getBottomLayout().getVisibility() != View.GONE) {
            toggleTitleBar();
        }
        if (!synced) return;
        hideBottomFragment();
    }

    private void toggleTitleBar() {
        slideView(titleBar, R.anim.slide_top_in, R.anim.slide_top_out);
    }

    private void hideBottomFragment() {
        if (bottomFragment != null) {
            bottomFragment.toggleBottomPanel();
        }
    }

    /**
     * Both flags can be set, in which case share runs first and the re-upload branch follows. The
     * synced re-upload branch opens the share dialog directly, without the login gate in share.
     */
    private void checkUploadState() {
        if (toShare) {
            share();
        }
        if (toReupload) {
            if (!bookManager.isBookSynced(book.getSeq())) {
                confirmUploadFirst();
            } else {
                if (!bottomFragment.hasBook()) {
                    bottomFragment.bindBook(book);
                }
                Toast.makeText(getApplicationContext(), R.string.wf_book_upload_success, Toast.LENGTH_SHORT).show();
                showShareDialog();
            }
        }
    }

    /**
     * Sends the book in a blocking request that shows a dialog while it runs. The callback shows
     * the success toast.
     */
    private void saveToSystem() {
        LoadRequest request = new LoadRequest(book);
        request.setBlocking(true);
        request.setDialog(true);
        getBridge().requestLoad(2015050801, request, new ResultCallback() {

            @Override
            public void callBack(LoadResult loadResult) {
                Toast.makeText(BookActivity.this, getString(R.string.wf_myphoto_save_sys_succeed), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Before building rows, this re-reads the book from the repository, falling back to the preset
     * store, and stores it in the book field. Row order matters to MenuAdapter, which greys index
     * 1. Example: seq 5, tplSeq 3, downloaded, home flag "true" gives edit title, edit page, home
     * display, widget display, save to system.
     */
    private List<Map<String, Object>> buildMenuItems() {
        int seq = book.getSeq();
        book = bookManager.findBookBySeq(book.getSeq());
        if (book == null) {
            book = new PresetBookStore().getBook(seq);
        }
        List<Map<String, Object>> menuItems = new ArrayList<Map<String, Object>>();
        // Books with a negative seq get no edit or save entries. initViews also hides the share
        // button for them.
        if (book.getSeq() >= 0) {
            Map<String, Object> item2 = new HashMap<String, Object>();
            item2.put("img", R.drawable.book_menu_edit_title);
            item2.put("name", getString(R.string.wf_book_shelf_edit_titleAndPms));
            menuItems.add(item2);
            // Page editing is offered only when tplSeq is positive or the last update is later
            // than this fixed millisecond timestamp.
            if (book.getTplSeq() > 0 || book.getUpdatedAt() > 1466150400000L) {

                Map<String, Object> item3 = new HashMap<String, Object>();
                item3.put("img", R.drawable.book_menu_edit);
                item3.put("name", getString(R.string.wf_book_shelf_edit_page));
                menuItems.add(item3);
            }
        }

        // Home, widget and save rows need a downloaded book. The home row also needs the config
        // value "true", compared ignoring case.
        if (book.isDownloaded()) {
            if ("true".equalsIgnoreCase(ConfigManager.getInstance().getConfig("WonderfieBook", "isBookToHome"))) {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("img", R.drawable.book_menu_setbg);
                item.put("name", getString(R.string.wf_book_home_display));
                menuItems.add(item);
            }

            Map<String, Object> widgetItem = new HashMap<String, Object>();
            widgetItem.put("img", R.drawable.book_menu_setbg);
            widgetItem.put("name", getString(R.string.wf_book_appwidget_display));
            menuItems.add(widgetItem);

            // Save to system again requires a non-negative seq, like the edit rows above.
            if (book.getSeq() >= 0) {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("img", R.drawable.basic_menu_save);
                item.put("name", getString(R.string.wf_book_shelf_save_to_system));
                menuItems.add(item);
            }
        }
        return menuItems;
    }

    /**
     * The config value isMultiEdit chooses between two editors. Each one returns through
     * onActivityResult with its own request code, and that code triggers reloadBook.
     */
    private void openPageEditor() {
        // 是否启动自由混版编辑界面
        if ("true".equalsIgnoreCase(ConfigManager.getInstance().getConfig("WonderfieBook", "isMultiEdit"))) {
            // The multi-edit path sends only the album seq and the current index to the handler.
            Bundle args = new Bundle();
            args.putInt("album_seq", book.getSeq());
            args.putInt("index", currentPos);
            LoadRequest request = new LoadRequest(args);
            try {
                getBridge().requestLoad(2018121101, request, new ResultCallback() {
                    @Override
                    public void callBack(LoadResult result) {
                        // A failed result only shows its message. Any other result opens the
                        // editor with the payload bundle plus album seq and current index.
                        if (result.isFailed()) {
                            Toast.makeText(BookActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Bundle savedState = (Bundle) result.getPayload();
                            if (savedState == null) {
                                savedState = new Bundle();
                            }
                            savedState.putInt("album_seq", book.getSeq());
                            savedState.putInt("index", currentPos);
                            PageState pageState = new PageState();
                            pageState.setSavedState(savedState);
                            // Request code 1001 is one of the two codes onActivityResult reloads
                            // on.
                            pageState.setRequestCode(1001);
                            launchClassWithParams(pageState, FreeCombMagMainActivity.class);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // This path sends the book's config and layers JSON with the current index under
            // curPos.
            Bundle args = new Bundle();
            String path = book.getConfigJson();
            args.putString("config", path);
            args.putString("layers", book.getLayersJson());
            args.putInt("curPos", currentPos);
            LoadRequest request = new LoadRequest(args);
            try {
                getBridge().requestLoad(2014101002, request, new ResultCallback() {

                    @Override
                    public void callBack(LoadResult result) {
                        if (result.isFailed()) {
                            Toast.makeText(BookActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Bundle savedState = (Bundle) result.getPayload();
                            if (savedState == null) {
                                savedState = new Bundle();
                            }
                            // Besides seq and index, this editor also gets fromReader set to true
                            // in its bundle.
                            savedState.putBoolean("fromReader", true);
                            savedState.putInt("album_seq", book.getSeq());
                            savedState.putInt("index", currentPos);
                            PageState pageState = new PageState();
                            pageState.setSavedState(savedState);
                            // Request code 1000 is matched in onActivityResult together with 1001.
                            pageState.setRequestCode(1000);
                            launchClassWithParams(pageState, FreeCombMagEditActivity.class);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Runs the lookup on a newly created cached pool. The result is stored in a field, so a share
     * made before it finishes uses the resource text instead.
     */
    private void loadShareContent() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // mode stays 0 when the book is null or its tplSeq is 0. In that case the first
                // lookup is skipped and only detail 1 is read.
                int mode = 0;
                if (book != null) {
                    mode = book.getTplSeq();
                }
                String msg = null;
                // Share text comes from the magazine detail matching the book's tplSeq. When that is
                // empty, detail 1 is tried, unless tplSeq is already 1.
                if (mode > 0) {
                    MagazineDetail detail = MagDetailDao.loadDetail(BookActivity.this, mode);
                    if (detail != null) {
                        msg = AppUtils.parseFirstString(detail.getShareMsgs());
                    }
                }
                if (TextUtils.isEmpty(msg) && !(mode == 1)) {
                    MagazineDetail detail = MagDetailDao.loadDetail(BookActivity.this, 1);
                    if (detail != null) {
                        msg = AppUtils.parseFirstString(detail.getShareMsgs());
                    }
                }
                shareContent = msg;
                return null;
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * The checks run in this order: the login-disabled flag shows a download dialog, a missing
     * login shows a prompt, and a book that is not downloaded returns silently. An unsynced book
     * goes through upload, whose finish calls share again.
     */
    private void share() {
        if (MemberHelper.isPaiDuoLaLoginDisabled()) {
            DownloadDialog dialog = new DownloadDialog(this);
            dialog.show();
            return;
        }
        if (!MemberManager.getInstance().isLoggedIn()) {
            // After a login, onLogin calls share again, so the flow picks up from the start.
            showLoginPrompt(1);
            return;
        }
        int seq = book.getSeq();
        // The book is refreshed here so the download and sync checks see the current stored state.
        book = bookManager.findBookBySeq(book.getSeq());
        if (book == null) {
            book = new PresetBookStore().getBook(seq);
        }
        if (book != null) {
            if (!book.isDownloaded()) {
                return;
            }
            if (!bookManager.isBookSynced(book.getSeq())) {
                confirmUploadFirst();
                return;
            }
        }
        showShareDialog();
    }

    /**
     * Each row is a map with an "img" drawable id and a "name" string, as built by buildMenuItems.
     * Clicks are told apart by name in showMenu.
     */
    private class MenuAdapter extends BaseAdapter {

        private Context context;
        private List<Map<String, Object>> menuItems;

        MenuAdapter(Context context, List<Map<String, Object>> menuItems) {
            this.context = context;
            this.menuItems = menuItems;
        }

        @Override
        public int getCount() {
            if (menuItems != null) {
                return menuItems.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (menuItems != null) {
                return menuItems.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0. The click handler uses position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its holder in the view tag, so lookups run only when a row is
            // first inflated.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.basic_pop_item, null);
                holder = new ViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.iv_image);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Map<String, Object> item = menuItems.get(position);

            // The "img" value must be an Integer resource id and "name" a CharSequence, or these
            // casts throw.
            holder.iconView.setImageResource((Integer) item.get("img"));
            holder.nameView.setText((CharSequence) item.get("name"));
            // The colour is reset on every bind, because a recycled row may have been grey.
            holder.nameView.setTextColor(Color.WHITE);

            // Whatever row sits at index 1 is greyed when the book has a non-zero sub type. For
            // a non-negative seq with page editing offered, that row is the page-edit entry, and
            // the click handler refuses it in that case.
            if (position == 1) {
                if (book.getSubType() != 0) {
                    holder.nameView.setTextColor(Color.GRAY);
                }
            }
            return convertView;
        }

    }

    /**
     * Hides the upload bar first, since this runs at the end of the upload flow. The share text is
     * formatted with the member name and then the book title. The first page path is used as the
     * image, so an empty pages array throws JSONException and no dialog opens.
     */
    private void showShareDialog() {
        hideUploadProgress();
        try {
            if (TextUtils.isEmpty(shareContent)) {
                shareContent = getString(R.string.wf_book_share_content);
            }
            shareDialog = ShareDialog.newWebShareInstance(this, "album", book.getTitle(), String.format(shareContent, MemberManager.getInstance().getName(), book.getTitle()), book.getShareImageUrl(), book.getPagesJson().getString(0), book.getShareUrl(), BookRepository.getBookDirByType(book.getBookType()));
            shareDialog.show(getSupportFragmentManager(), "book_share");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The confirm dialog appears only when wifi-only sync is set and wifi is down. In every other
     * case the upload starts with no prompt.
     */
    private void confirmUploadFirst() {
        if (!NetworkMonitor.getInstance().isWifiConnected() && Settings.isSyncWifi()) {
            ButtonDialog dialog = new ButtonDialog(this);
            dialog.setMessage(R.string.wf_book_upload_first);
            dialog.setNegativeButton(android.R.string.cancel, null);
            dialog.setPositiveButton(R.string.wf_book_upload, new ButtonClickListener() {

                @Override
                public void onClick(View view) {
                    startUpload();
                }
            });
            dialog.show();
        } else {
            startUpload();
        }
    }

    // 【*】上传进度
    private ProgressBar pb_upload;

    /**
     * Run once, when startUpload finds pb_upload still null. It also wires the close icon to
     * onClick.
     */
    private void initUploadViews() {
        pb_upload = (ProgressBar) findViewById(R.id.pb_upload);
        findViewById(R.id.iv_close).setOnClickListener(this);
    }

    private void showUploadProgress() {
        pb_upload.setVisibility(View.VISIBLE);
        findViewById(R.id.ll_upload).setVisibility(View.VISIBLE);
    }

    /**
     * pb_upload may be null if no upload ever started, but ll_upload is looked up on every call.
     */
    private void hideUploadProgress() {
        if (pb_upload != null) {
            pb_upload.setVisibility(View.GONE);
        }
        findViewById(R.id.ll_upload).setVisibility(View.GONE);
    }

    /**
     * The progress bar is shown before the null check on book. beginSync cancels all downloads so
     * the upload runs alone.
     */
    private void startUpload() {
        if (pb_upload == null) {
            initUploadViews();
        }
        showUploadProgress();
        if (book == null) {
            return;
        }
        beginSync();
        BookUploadManager.getInstance().upload(book, createUploadCallback());
    }

    private MessageCallback createUploadCallback() {
        return new MessageCallback() {

            @Override
            public void handleCallBack(Message msg, final Message result) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        int progress = result.arg1;
                        LoadResult res = (LoadResult) result.obj;
                        // A null or failed result opens a retry dialog. Choosing yes uploads again
                        // with a new callback, unless the book has meanwhile become synced, in
                        // which case it finishes.
                        if (res == null || res.isFailed()) {
                            ButtonDialog dialog = new ButtonDialog(BookActivity.this);
                            dialog.setMessage(R.string.wf_book_upload_failed);
                            dialog.setPositiveButton(android.R.string.yes, new ButtonClickListener() {

                                @Override
                                public void onClick(View view) {
                                    if (titleBar.getVisibility() == View.GONE) {
                                        toggleTitleBar();
                                    }
                                    if (pb_upload != null) {
                                        pb_upload.setProgress(0);
                                    }
                                    if (!bookManager.isBookSynced(book.getSeq())) {

                                        showUploadProgress();
                                        // The retry does not call beginSync again. The uploading
                                        // flag set by the first attempt is still true, so
                                        // onUploadFinished still resumes downloads.
                                        BookUploadManager.getInstance().upload(book, createUploadCallback());
                                    } else {
                                        onUploadFinished();
                                    }
                                }
                            });
                            dialog.setNegativeButton(android.R.string.no, new ButtonClickListener() {

                                @Override
                                public void onClick(View view) {
                                    // Choosing no resets and hides the bar. The uploading flag
                                    // stays set until onUploadFinished or the endSync in
                                    // onDestroy.
                                    if (pb_upload != null) {
                                        pb_upload.setProgress(0);
                                    }
                                    hideUploadProgress();
                                }
                            });
                            dialog.show();
                        } else {
                            // UPLOAD COMPLETED
                            if (progress == 100) {
                                onUploadFinished();
                            } else {
                                // Only exactly 100 finishes the upload. Example: arg1 of 120 is
                                // clamped and fills the bar, but onUploadFinished is not called.
                                if (progress > 100) {
                                    progress = 100;
                                }
                                if (pb_upload != null) {
                                    pb_upload.setProgress(progress);
                                }
                            }
                        }
                    }
                });
            }
        };
    }

    /**
     * endSync restarts downloads. The call to share then passes its sync check and opens the share
     * dialog.
     */
    private void onUploadFinished() {
        if (!bottomFragment.hasBook()) {
            bottomFragment.bindBook(book);
        }
        endSync();
        hideUploadProgress();
        Toast.makeText(getApplicationContext(), R.string.wf_book_upload_success, Toast.LENGTH_SHORT).show();
        share();
    }

    /**
     * The public-sharing checkbox is hidden for logged-out users. Its checked state still goes
     * into the request.
     */
    private void showRenameDialog() {
        ButtonDialog dialog = new ButtonDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.book_name_input, null);
        dialog.setCustomView(view);
        final EditText nameEdit = (EditText) view.findViewById(R.id.et_name);
        nameEdit.setText(bookName);
        // Puts the cursor after the current name.
        nameEdit.setSelection(bookName.length());
        if (!MemberManager.getInstance().isLoggedIn()) {
            view.findViewById(R.id.ll_check).setVisibility(View.GONE);
        }
        final CheckBox publicCheck = (CheckBox) view.findViewById(R.id.cb_select);
        publicCheck.setChecked(book.isPublicAllowed());
        if (!MemberManager.getInstance().isLoggedIn()) {
            publicCheck.setVisibility(View.GONE);
        }
        dialog.setCustomView(view);
        dialog.setPositiveButton(android.R.string.ok, new ButtonClickListener() {

            @Override
            public void onClick(View view) {

                final String name = nameEdit.getText().toString();
                // An unchanged name with an unchanged public flag sends no request.
                if (name.equals(bookName) && (publicCheck.isChecked() == book.isPublicAllowed())) {
                    return;
                }
                DeviceUtils.toggleKeyboard();
                // The handler receives the book, the new name and the public flag under these
                // keys.
                Map<String, Object> params = new HashMap<>();
                params.put("book", book);
                params.put("name", name);
                params.put("sharePublicAllowed", publicCheck.isChecked());
                LoadRequest request = new LoadRequest(params);
                request.setBlocking(true);
                request.setDialog(true);
                getBridge().requestLoad(2014101101, request, new ResultCallback() {

                    @Override
                    public void callBack(LoadResult loadResult) {
                        if (!loadResult.isFailed()) {
                            // bookName changes only on success, so the next dialog opens with the
                            // last saved name.
                            bookName = name;
                            setTitleText(bookName);
                            trackEventById(R.string.ga_bookbasic_view_titleAndPer);
                        } else {
                            Toast.makeText(BookActivity.this, loadResult.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Called after an editor returns OK. The pages are copied into a new array so the view gets a
     * fresh instance. layerMap is cleared so that the next tap parses the edited layers.
     */
    private void reloadBook() {
        if (book != null) {
            int seq = book.getSeq();
            // Seq 0 means the book is found by number. That number is read from albumNbr.
            if (seq != 0) {
                book = bookManager.findBookBySeq(seq);
                if (book == null) {
                    book = new PresetBookStore().getBook(seq);
                }
            } else {
                book = bookManager.findBookByNbr(book.getAlbumNbr());
            }
            layerMap = null;
            pages = new JSONArray();
            JSONArray jsonPages = book.getPagesJson();
            for (int i = 0; i < jsonPages.length(); i++) {
                try {
                    pages.put(jsonPages.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            bookView.setData(this, pages, BookRepository.getBookDirByType(book.getBookType()));
            bookView.bindPages();

        }
    }

    /**
     * The first and last pages make sure the title bar shows, and middle pages hide it, both
     * through onContentTap. Example: with 10 pages, moving to index 9 while the title is GONE
     * toggles it back.
     */
    private void onPageChanged(int pos) {
        currentPos = pos;
        if (pos == 0 || pos == pages.length() - 1) {
            if (titleBar.getVisibility() == View.GONE) {
                onContentTap();
            }
        } else {
            if (titleBar.getVisibility() == View.VISIBLE) {
                onContentTap();
            }
        }
    }

    // 标题栏菜单按钮的弹出菜单
    private void showMenu(View anchor) {
        final PopupListMenu menu = new PopupListMenu(BookActivity.this, anchor);

        final List<Map<String, Object>> items = buildMenuItems();
        MenuAdapter adapter = new MenuAdapter(this, items);
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are matched by display name rather than position, so the order in
                // buildMenuItems can change without touching this handler.
                String name = (String) items.get(position).get("name");

                if (name.equals(getString(R.string.wf_book_home_display))) {
                    new HomeBackgroundDb().addHomeBook(book.getSeq());
                    Toast.makeText(getApplicationContext(), R.string.wf_setting_save, Toast.LENGTH_SHORT).show();
                    trackEventById(R.string.ga_bookbasic_home_display);
                } else if (name.equals(getString(R.string.wf_book_appwidget_display))) {
                    // Stores mode 0 together with this book's seq in the widget preferences.
                    AppWidgetPrefs.setMode(0);
                    AppWidgetPrefs.setAlbumSeq(book.getSeq());
                    Toast.makeText(getApplicationContext(), R.string.wf_setting_save, Toast.LENGTH_SHORT).show();
                    trackEventById(R.string.ga_bookbasic_appwidget_display);
                } else if (name.equals(getString(R.string.wf_book_shelf_save_to_system))) {
                    saveToSystem();
                    trackEventById(R.string.ga_savetosystem);
                } else if (name.equals(getString(R.string.wf_book_shelf_edit_titleAndPms))) {
                    showRenameDialog();
                } else if (name.equals(getString(R.string.wf_book_shelf_edit_page))) {
                    // The page editor opens only when the sub type is 0. Otherwise an error
                    // dialog is shown.
                    if (book.getSubType() == 0) {
                        openPageEditor();
                    } else {
                        ButtonDialog dialog = new ButtonDialog(BookActivity.this);
                        dialog.setMessage(R.string.wf_book_shelf_edit_error);
                        dialog.setPositiveButton(android.R.string.ok, null);
                        dialog.show();
                    }

                }
                // The menu closes after any row, including the edit-error case.
                menu.dismiss();
            }
        });
        menu.setAdapter(adapter);
        menu.show();
    }

    //控制TitleBar显示与隐藏
    private void slideView(final View view, int slideIn, int slideOut) {
        if (view == null) {
            return;
        }
        Animation slide = null;
        if (view.getVisibility() == View.VISIBLE) {
            slide = AnimationUtils.loadAnimation(this, slideOut);
            slide.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }
            });
        } else {
            view.setVisibility(View.VISIBLE);
            slide = AnimationUtils.loadAnimation(this, slideIn);
        }
        view.startAnimation(slide);
    }

    /**
     * Returns true only when an article or image screen was launched. A false result makes the
     * caller toggle the bars.
     */
    private boolean handleTap(MotionEvent event) {
        if (layerMap == null) {
            layerMap = new HashMap<>();
            // The layers JSON maps each page index string to an array of layers. A JSONException
            // stops parsing and keeps the pages read so far until reloadBook.
            if (book.getLayersJson() != null) {
                try {
                    JSONObject json = new JSONObject(book.getLayersJson());
                    Iterator<String> iterator = json.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        layerMap.put(key, MagDetailLayer.fromJsonArray(json.getJSONArray(key)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Measured once. If the view still reports width 0, the next tap measures again.
        if (viewWidth == 0) {
            viewWidth = bookView.getViewWidth();

            int height = bookView.getViewHeight();
            viewHeight = height / 2;
            scale = viewWidth / 640f;
        }
        // 将点击坐标换算为 640 宽、垂直居中于 480 的页面坐标
        float y = (event.getY() - viewHeight) / this.scale + 480f;
        float x = event.getX() / this.scale;
        List<MagDetailLayer> layers = layerMap.get(String.valueOf(currentPos));
        boolean result = false;
        if (layers != null) {
            for (MagDetailLayer layer : layers) {
                // Bounds are inclusive on every side. The first layer that contains the point
                // decides the result, and the loop then breaks.
                if (layer.getLeft() <= x && layer.getLeft() + layer.getWidth() >= x && layer.getTop() <= y && layer.getTop() + layer.getHeight() >= y) {
                    if ("article".equals(layer.getType())) {
                        LayerExtraArticle article = LayerExtraArticle.fromJson(layer.getExtra());
                        // An article layer without text counts as no hit, so the tap falls through
                        // to the bar toggle.
                        if (TextUtils.isEmpty(article.getText())) {
                            return false;
                        }
                        result = true;
                        PageState pageState = new PageState();
                        pageState.setSavedState(ArticleDetailActivity.createArguments(article));
                        launchClassWithParams(pageState, ArticleDetailActivity.class);
                    } else if ("image".equals(layer.getType())) {
                        LayerExtraImage extra = LayerExtraImage.fromJson(layer.getExtra());
                        String origin = extra.getAttach();
                        String imgPath = origin;
                        // The attachment path is tried three ways: as given, then mapped through
                        // the book's attaches, then through the attachment cache. A local file
                        // or a network URL stops the search.
                        if (!new File(imgPath).isFile() && !URLUtil.isNetworkUrl(imgPath)) {
                            JSONObject extraMap = book.getAttaches();
                            if (extraMap != null) {
                                imgPath = AppUtils.getString(extraMap, extra.getAttach(), "");
                            }
                        }
                        if (!new File(imgPath).isFile() && !URLUtil.isNetworkUrl(imgPath)) {
                            imgPath = AttachmentCache.getInstance().getAttachmentPath(extra.getAttach());
                        }
                        if (!new File(imgPath).isFile() && !URLUtil.isNetworkUrl(imgPath)) {
                            return false;
                        }
                        result = true;
                        PageState pageState = new PageState();
                        Bundle bundle = new Bundle();
                        bundle.putString("path", imgPath);
                        pageState.setSavedState(bundle);
                        launchClassWithParams(pageState, ImageDetailActivity.class);
                    } else {
                        // Any other layer type under the tap also returns false.
                        return false;
                    }
                    // The zoom transition runs only after one of the two detail screens was
                    // started.
                    overridePendingTransition(R.anim.zoom_in, R.anim.slide_static);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * uploading is set by beginSync and syncing by beginDownload. Each flag lets its end method
     * run its resume call only once.
     */
    private boolean uploading = false;
    private boolean syncing = false;

    /**
     * Cancels every download while an upload runs. endSync starts downloading again.
     */
    private void beginSync() {
        uploading = true;
        DownloadManager.getInstance().cancelAll();
    }

    private void endSync() {
        if (!uploading) {
            return;
        }
        uploading = false;
        DownloadManager.getInstance().startDownload();
    }

    /**
     * Pauses uploads while this book downloads. endDownload resumes them.
     */
    private void beginDownload() {
        syncing = true;
        BookUploadManager2.getInstance().pauseUploads();
    }

    private void endDownload() {
        if (!syncing) {
            return;
        }
        syncing = false;
        BookUploadManager2.getInstance().resumeUploads();
    }

    /**
     * Choosing OK starts the login, and onLogin then calls share again.
     */
    private void showLoginPrompt(int requestCode) {
        ButtonDialog dialog = new ButtonDialog(this);
        dialog.setMessage(R.string.wf_member_unlogin_msg);
        dialog.setPositiveButton(android.R.string.ok, new ButtonClickListener() {

            @Override
            public void onClick(View view) {
                startLogin();
            }
        });
        dialog.show();
    }

    private static class ViewHolder {

        TextView nameView;
        ImageView iconView;
    }

    /**
     * markPendingBind and setBook come before anything is shown. The call to buildMenuItems here
     * also refreshes the book field from the repository.
     */
    private void initViews() {
        bottomFragment = (BookBottomFragment) getSupportFragmentManager().findFragmentById(R.id.bottomfragment);
        bottomFragment.markPendingBind();
        bottomFragment.setBook(book);
        bookName = book.getTitle();
        TextView title_tv_title = (TextView) findViewById(R.id.title_tv_title);
        title_tv_title.setText(bookName);
        findViewById(R.id.booktitle_iv_back).setOnClickListener(this);
        // A negative seq hides the share icon, matching the missing edit and save rows in the
        // menu.
        if (book.getSeq() < 0) {
            findViewById(R.id.title_iv_share).setVisibility(View.GONE);
        } else {
            findViewById(R.id.title_iv_share).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.title_iv_share).setOnClickListener(this);
        View menu = findViewById(R.id.title_iv_menu);
        menu.setOnClickListener(this);
        menu.setVisibility(buildMenuItems().size() > 0 ? View.VISIBLE : View.GONE);
        // titleBar must be set before showBook, because page changes and taps read it.
        titleBar = findViewById(R.id.ll_booktitle);

        // A book with an album number that is not yet downloaded is downloaded first. The book view
        // is built only when the download completes.
        if (!TextUtils.isEmpty(book.getAlbumNbr()) && !book.isDownloaded()) {
            downloadBook();
        } else {
            showBook();
        }

    }

    /**
     * Progress counts downloaded pages against pages.length(). Example: a 12-page book shows the
     * book and resumes uploads when arg1 reaches 12.
     */
    private void downloadBook() {
        beginDownload();
        final LinearLayout ll_sync = (LinearLayout) findViewById(R.id.ll_sync);
        ll_sync.setVisibility(View.VISIBLE);
        final TextView progressView = (TextView) findViewById(R.id.tv_progress);
        progressView.setText(getString(R.string.wf_book_shelf_download_progress, 0, pages.length()));
        DownloadManager.getInstance().downloadBook(book, new MessageCallback() {

            @Override
            public void handleCallBack(Message msg, Message result) {
                if (isFinishing()) {
                    return;
                }
                // With no network the text shows an error and the overlay stays up. A later
                // callback with progress can still complete the book.
                if (!DeviceUtils.isNetworkConnected()) {
                    progressView.setText(R.string.wf_basic_network_error);
                    return;
                }
                int progress = result.arg1;
                progressView.setText(getString(R.string.wf_book_shelf_download_progress, progress, pages.length()));
                if (progress == pages.length()) {
                    ll_sync.setVisibility(View.GONE);
                    showBook();
                    endDownload();
                }
            }
        });
    }

    @Override
    protected String getPageName() {
        return getString(R.string.ga_bookbasic_view);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.book;
    }

    /**
     * The upload-done broadcast carries the book as a parcelable under "book". Other actions go
     * only to the base class.
     */
    @Override
    protected void onActionReceived(Context context, Intent intent) {
        super.onActionReceived(context, intent);
        String action = intent.getAction();
        if ("com.galnovio.wonderfie.action.book.upload.done".equals(action)) {
            // The broadcast book is matched by seq. Only a match refreshes the book and rebinds
            // the bottom panel.
            MyBook mb = intent.getParcelableExtra("book");
            if (mb.getSeq() == book.getSeq()) {
                book = bookManager.findBookBySeq(book.getSeq());
                bottomFragment.bindBook(book);
            }
        }
    }

    @Override
    protected void addActions(IntentFilter filter) {
        // Registers the upload-done action so that onActionReceived gets it.
        super.addActions(filter);
        addActionIfPresent("com.galnovio.wonderfie.action.book.upload.done", filter);
    }


    /**
     * album_seq is preferred over album_nbr. A missing book or missing pages returns before
     * initViews, leaving the views unbound. defaultPos stays 0 when no position extra is given.
     */
    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        bookManager = new BookRepository();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("album_seq")) {
                int seq = bundle.getInt("album_seq");
                book = bookManager.findBookBySeq(seq);
                if (book == null) {
                    book = new PresetBookStore().getBook(seq);
                }
            } else if (bundle.containsKey("album_nbr")) {
                String nbr = bundle.getString("album_nbr");
                book = bookManager.findBookByNbr(nbr);
            }
            toShare = bundle.getBoolean("toShare");
            toReupload = bundle.getBoolean("toReupload");
            if (bundle.containsKey("position")) {
                defaultPos = bundle.getInt("position");
            }
        }
        Logger.debug(getClass(), "m_myBook:" + book);
        Logger.debug(getClass(), "m_defaultPos:" + defaultPos);
        currentPos = defaultPos;
        if (book == null) {
            return;
        }
        loadShareContent();
        pages = book.getPagesJson();
        if (pages == null) {
            return;
        }
        initViews();
    }

    /**
     * Resumes the share that was interrupted by the login prompt.
     */
    @Override
    public void onLogin() {
        share();
    }

    @Override
    protected boolean needsLoginReceiver() {
        return true;
    }

    /**
     * Codes 1000 and 1001 come from the two page editors. Example: leaving page 8 after an edit
     * that cut the book to 6 pages clamps currentPos to 5. Only non-OK results reach the share
     * dialog, so OK results with other codes stop here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1000 || requestCode == 1001) {
                reloadBook();
                if (currentPos >= book.getPagesJson().length()) {
                    currentPos = book.getPagesJson().length() - 1;
                }
                bookView.goToPage(currentPos);
                // The edited book is sent through the second upload manager after the view moves
                // to the clamped page.
                BookUploadManager2.getInstance().sendBook(book);

                trackEventById(R.string.ga_bookbasic_view_edit);
            }
        } else {
            if (shareDialog != null) {
                shareDialog.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Dispatches the back, share, menu and upload-close buttons by view id.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.booktitle_iv_back) {
            finish();
        } else if (id == R.id.title_iv_share) {
            share();
        } else if (id == R.id.title_iv_menu) {
            showMenu(view);
        } else if (id == R.id.iv_close) {
            hideUploadProgress();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Callbacks and sync state are released on every destroy; the fields are cleared only
        // when finishing. The sync flags make the end calls harmless when nothing was started.
        if (book != null) {
            BookUploadManager.getInstance().clearCallback(this.book);
            DownloadManager.getInstance().removeBook(book);
        }
        endDownload();
        endSync();
        if (isFinishing()) {
            bookView = null;
            book = null;
            bookName = null;
            pages = null;
            bridge = null;
        }
    }

    /**
     * Every resume after the first calls bookView.resume, pairing with the pause in onStop.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
        } else {
            if (bookView != null) {
                bookView.resume();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (bookView != null) {
            bookView.pause();
        }
    }

}
