/*
 * Home screen fragment that shows a filtered background image taken from page 0 of an album and
 * rotates through the home album list. It also reveals a page-turning BookView of that album when
 * the background is tapped. startBackgroundPolling reads the album seqs into bookIds, and a worker
 * thread calls nextBackground on the UI thread after 30 idle seconds. nextBackground feeds
 * switchAlbum, which feeds loadAlbum; that call binds the pages to the BookView and sends page 0
 * through loadBackgroundBitmap and setBackgroundEffect. Taps inside the book are hit-tested
 * against per-page layers, and article layers open ArticleDetailActivity. Broadcasts, login/logout
 * and the album picker result reset bgIndex and lastTouchTime, the state shared with the polling
 * thread.
 */
package com.galnovio.wonderfie.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodor.device3.DeviceSettings;
import com.galnovio.graphlibray.effect.EffectBase;
import com.galnovio.graphlibray.effect.FilterPresets;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.book.cache.BookMessageCache;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.cache.HomeBackgroundDb;
import com.galnovio.wonderfie.book.cache.PresetBookStore;
import com.galnovio.wonderfie.book.gui.ArticleDetailActivity;
import com.galnovio.wonderfie.book.gui.BookSelectForHomeActivity;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.apn.data.NotifyStore;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.gwbrand.GwHomeChooser;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;
import com.galnovio.wonderfie.view.CustomViewClickListener;
import com.galnovio.wonderfie.view.bookview.BookView;
import com.galnovio.wonderfiedock.model.DockManager;
import com.galnovio.wonderfiehome.R;
import com.galnovio.wonderfiemsg.db.MsgDao;
import com.galnovio.wonderfiemsg.gui.SessionListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页页面
 * 
 */

public class HomeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * headerView and footerView slide out when the book view opens and back in when it closes;
     * topView is the bar over the book, toggled by page changes and taps.
     */
    private View headerView, footerView, topView;
    private BookView bookView;
    /**
     * viewWidth, viewHalfHeight and scale are filled on the first book tap in handleBookTouch,
     * with viewWidth == 0 meaning not yet measured; currentPage follows the page change listener
     * and selects the layers to hit-test.
     */
    private int viewWidth, viewHalfHeight, currentPage;
    private float scale;
    /**
     * Maps a page index, as a string, to its tap layers; it stays null until the first tap after
     * loadAlbum.
     */
    private Map<String, List<MagDetailLayer>> layerMap;
    private MyBook currentBook;
    private GestureDetector gestureDetector; // 手势感应器
    // 切换背景的图标，区别数据集中是多于1本画册
    private ImageView changeBgView;
    // 用来显示背景图
    private ImageView backgroundView;
    private TextView notifyNumView; // 背景图上提示的数字
    // 用来标示后台轮询线程是否停止
    private boolean stopped = false;
    // 记录点击事件的发生时间，超过三十秒执行背景切换
    private long lastTouchTime;
    // 当前背景在画册ID集合中的位置
    private int bgIndex = -1;
    // 画册ID数据集合
    private List<Integer> bookIds;
    // 画册数据部分-照片资源
    private Object currentItem;
    /**
     * The cache directory starts at the default book dir and loadAlbum swaps it to the directory
     * for each book's type.
     */
    private ImageDisplayer imageLoader;
    // 首次加载时同步加载画册，且不做淡入动画
    private boolean firstLoad = true;
    /**
     * Serialises loadAlbum calls made from worker threads, so two quick switches load one after
     * the other.
     */
    private Object lock = new Object();
    /**
     * Cleared at the start of loadBackgroundBitmap and set true only by the download path's final
     * callback; refreshTitleLogo reloads the background only when it is true.
     */
    private boolean bgLoaded = false;
    /**
     * Length of the current album's page array; the top bar is shown on page 0 and page pageCount
     * - 1.
     */
    private int pageCount = 0;
    // 人脸追踪直播功能开关
    private boolean liveSupported = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.home_fragment;
    }

    /**
     * Dispatches the six actions registered in addActions; three of them only refresh the unread
     * badge.
     */
    @Override
    protected void onActionReceived(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.galnovio.wonderfie.action.home.bg.refresh".equals(action)) {
            // bgIndex -1 makes the next nextBackground land on index 0, and lastTouchTime 0 lets
            // the idle check pass on the new thread's first loop pass.
            bgIndex = -1;
            lastTouchTime = 0;
            if (getActivity() instanceof HomeActivity) {
                startBackgroundPolling();
            }
        } else if ("com.galnovio.wonderfie.action.book.animation.change"
                .equals(action)) {
            if (bookView != null)
                bookView.recreate();
        } else if ("com.galnovio.wonderfie.action.apn.notifymsg.refresh"
                .equals(action)) {
            refreshNotifyBadge();
        } else if ("com.galnovio.wonderfie.action.book.msg".equals(action)) {
            refreshNotifyBadge();
        } else if ("com.galnovio.wonderfie.action.msg.refresh".equals(action)) {
            refreshNotifyBadge();
        } else if ("com.galnovio.wonderfie.action.book.update".equals(action)) {
            // Forces a reload when an updated book is the one on screen. If albumId is 7 and the
            // list holds seq 7, albumId becomes -999 so switchAlbum(7) gets past its equality
            // guard.
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                ArrayList<MyBook> books = bundle
                        .getParcelableArrayList("books");
                if (null != books) {
                    int size = books.size();
                    for (int i = 0; i < size; i++) {
                        int type = books.get(i).getSeq();
                        if (albumId == type) {
                            albumId = -999;
                            switchAlbum(type);
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers exactly the actions onActionReceived handles.
     */
    @Override
    protected void addActions(IntentFilter intentFilter) {
        addActionIfPresent("com.galnovio.wonderfie.action.home.bg.refresh",
                intentFilter);
        addActionIfPresent("com.galnovio.wonderfie.action.book.animation.change",
                intentFilter);
        addActionIfPresent("com.galnovio.wonderfie.action.apn.notifymsg.refresh",
                intentFilter);
        addActionIfPresent("com.galnovio.wonderfie.action.book.update",
                intentFilter);
        addActionIfPresent("com.galnovio.wonderfie.action.book.msg",
                intentFilter);
        addActionIfPresent("com.galnovio.wonderfie.action.msg.refresh",
                intentFilter);
    }

    @Override
    protected boolean needsLoginReceiver() {
        return true;
    }

    @Override
    public void onLogin() {
        // A login resets the home background in the same way as a logout.
        onLogout();
    }

    @Override
    public void onLogout() {
        bgIndex = -1;
        lastTouchTime = 0;
        // Tells the next polling thread to prune invalid seqs from bookIds before it updates the
        // UI.
        refreshPending = true;
        if (getActivity() instanceof HomeActivity) {
            startBackgroundPolling();
        }
    }

    @Override
    public boolean isEditable() {
        if (bookView != null && bookView.getVisibility() == View.VISIBLE) {
            exitBookView();
            return true;
        } else {
            return super.isEditable();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        imageLoader = new ImageDisplayer(BookRepository.getDefaultBookDir());
        headerView = getView().findViewById(R.id.ll_header);
        footerView = getView().findViewById(R.id.ll_footer);
        topView = getView().findViewById(R.id.rl_top);
        backgroundView = (ImageView) getView().findViewById(R.id.iv_background);
        notifyNumView = (TextView) getView().findViewById(R.id.tv_notify_num);

        // The header and footer spacer heights come from the screen width, 10% and 15% of it. On a
        // 1080-pixel-wide screen that gives 108 and 162 pixels, with the int cast truncating.
        int height = DeviceUtils.getScreenWidth(getActivity());
        getView().findViewById(R.id.view_header).getLayoutParams().height = (int) (height * 0.10);
        getView().findViewById(R.id.view_footer).getLayoutParams().height = (int) (height * 0.15);

        getView().findViewById(R.id.iv_menu).setOnClickListener(this);
        getView().findViewById(R.id.iv_dock).setOnClickListener(this);
        getView().findViewById(R.id.iv_live_fb).setOnClickListener(this);
        getView().findViewById(R.id.iv_live_yt).setOnClickListener(this);
        getView().findViewById(R.id.iv_back).setOnClickListener(this);
        getView().findViewById(R.id.iv_set).setOnClickListener(this);
        changeBgView = (ImageView) getView().findViewById(R.id.iv_changebg);
        changeBgView.setOnClickListener(this);
        getView().findViewById(R.id.iv_notify).setOnClickListener(this);

        // onDown must return true or the detector never reports the tap. A single tap disables the
        // background so further taps are ignored during the transition; onReturnedHome enables it
        // again.
        gestureDetector = new GestureDetector(this.getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent ev) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent ev) {

                backgroundView.setEnabled(false);
                enterBookView();

                return true;
            }

        });

        backgroundView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });

        setupBookView();

        // 做按钮动画效果
        showTipsAnimation();

        // Brand URLs are loaded off the UI thread when DockManager reports it is not available.
        if (!DockManager.getInstance().isAvailable()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    GwHomeChooser.getInstance().loadBrandUrls();
                }
            }).start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 15042 is the request code that onClick passes when it opens BookSelectForHomeActivity.
        if (requestCode == 15042
                && resultCode == Activity.RESULT_OK) {

            bgIndex = -1;
            lastTouchTime = 0;

            showHeaderFooter();

            // With bgIndex reset to -1, this shows index 0 of the bookIds list read by the last
            // startBackgroundPolling call.
            nextBackground();
        }
    }

    @Override
    public void onClick(View view) {
        // Stays 0 for taps that are not tracked; each tracked branch sets a string resource id
        // that trackEventById receives.
        int mAlertId = 0;

        final int id = view.getId();
        if (id == R.id.iv_menu) { // 打开左边菜单
            ((HomeActivity) getActivity()).openDrawer();
        } else if (id == R.id.iv_dock) { // 码头
            showBrand();
            // Opening the dock chooser also ends the first-run guide animation for good.
            markTipsViewed();
        } else if (id == R.id.iv_back) { // 返回
            exitBookView();
        } else if (id == R.id.iv_set) { // 设置画册
            launchForResult(BookSelectForHomeActivity.class,
                    15042);
            mAlertId = R.string.ga_home_bg_setting;
        } else if (id == R.id.iv_changebg) { // 切换背景
            nextBackground();
            mAlertId = R.string.ga_home_bg_switch;
        } else if (id == R.id.iv_notify) { // 提醒信息列表
            launch(SessionListActivity.class);
            mAlertId = R.string.ga_apn_list;
        } else if (id == R.id.iv_live_fb) { // Live FB
            showLiveChannel("LiveFacebook");
            mAlertId = R.string.ga_home_live_fb;
        } else if (id == R.id.iv_live_yt) { // Live YouTube
            showLiveChannel("LiveYouTube");
            mAlertId = R.string.ga_home_live_yt;
        }

        if (0 != mAlertId) {
            trackEventById(mAlertId);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the background polling loop started in startBackgroundPolling. onResume starts a
        // new one.
        stopBackgroundPolling();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume reloads bookIds and starts a new polling thread whose generation makes any
        // older thread exit after its next sleep.
        this.startBackgroundPolling();
        refreshTitleLogo();
        refreshNotifyBadge();
    }

    private void markTipsViewed() {
        // showTipsAnimation在onActivityCreated被执行，这里加个判断
        if (!WFApp.getInstance().getPreferences().getBoolean("home_tips_viewed", false)) {
            // commit() writes the flag synchronously; then both animations are cleared and the
            // static button background is set, as in showTipsAnimation's else branch.
            WFApp.getInstance().getPreferences().edit().putBoolean("home_tips_viewed", true).commit();
            getView().findViewById(R.id.iv_dock).clearAnimation();
            getView().findViewById(R.id.iv_dock_bg).clearAnimation();
            getView().findViewById(R.id.iv_dock_bg).setBackgroundResource(R.drawable.home_btn_bg);
        }
    }

    // 显示两个按钮的变化动画，引导用户操作
    private void showTipsAnimation() {
        // The guide animations start 1000 ms after creation, and only until markTipsViewed has
        // stored the flag.
        if (!WFApp.getInstance().getPreferences().getBoolean("home_tips_viewed", false)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 放大缩小动画
                    Animation mAnimationImg = AnimationUtils.loadAnimation(getActivity(), R.anim.home_btn_dock);
                    getView().findViewById(R.id.iv_dock).startAnimation(mAnimationImg);

                    // 按钮背景切换动画
                    Animation mAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.home_tips_btn_dock);
                    getView().findViewById(R.id.iv_dock_bg).startAnimation(mAnimation);
                }
            }, 1000);
        } else {
            getView().findViewById(R.id.iv_dock_bg).setBackgroundResource(R.drawable.home_btn_bg);
        }
    }

    private void showBrand() {
        GwHomeChooser gwHomeChooser = GwHomeChooser.getInstance();
        gwHomeChooser.showChooser((BaseActivity) getActivity());
    }

    private void refreshTitleLogo() {
        // The logo is reset on every resume; the background is applied again only after an earlier
        // download has finished.
        ImageView ivTitleLogo = (ImageView) getView().findViewById(R.id.title_logo);
        ivTitleLogo.setImageResource(R.drawable.home_ic_title_logo);
        if (null != currentItem && null != backgroundView && bgLoaded) {
            loadBackgroundBitmap();
        }
    }

    // 切换背景，到下一张
    private void nextBackground() {
        // Counts as user activity, so the poll thread waits another 30 seconds before it switches
        // the background itself.
        lastTouchTime = System.currentTimeMillis();
        // Wraps around: with 3 ids, bgIndex goes -1→0, 0→1, 1→2, then 2 wraps to 0. With an empty
        // list the index becomes 0 and the size check below skips the switch.
        if (++bgIndex >= bookIds.size()) {
            bgIndex = 0;
        }
        if (bookIds.size() > bgIndex) {
            switchAlbum(bookIds.get(bgIndex));
        }
    }

    // 加载画册，找不到时使用系统内置画册
    private void loadAlbum() {
        // Runs on whichever thread switchAlbum used: the UI thread on the first load, a worker
        // holding lock after that.
        Logger.debug(getClass(), "album_seq:" + albumId);
        HomeBackgroundDb bgDb = new HomeBackgroundDb();
        MyBook book = bgDb.getBook(albumId);
        PresetBookStore bookStore = new PresetBookStore();
        // If the home database has no book for albumId, the first preset book is used, or
        // PresetBookStore.firstSeq when there are none. albumId is overwritten with that seq.
        if (null == book) {
            List<MyBook> pageBooks = bookStore.getAllBooks();
            if (null != pageBooks && pageBooks.size() > 0) {
                albumId = pageBooks.get(0).getSeq();
            } else {
                albumId = PresetBookStore.firstSeq;
            }
            // 获取系统内置画册
            book = new PresetBookStore().getBook(albumId);
        }
        JSONArray pages = null;
        if (null != book) {
            pages = book.getPagesJson();
            try {
                // pageCount is set before get(0), so an empty page array still records 0; the
                // JSONException from get(0) is caught and printed.
                pageCount = pages.length();
                // 检查背景是否有可用条目
                currentItem = pages.get(0);
                imageLoader.setCacheDir(BookRepository.getBookDirByType(book.getBookType()));

                loadBackgroundBitmap();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // BookView is updated on the UI thread because this method can run on a worker. Setting
        // layerMap to null makes handleBookTouch parse the new book's layers on its next tap.
        if (getActivity() != null && !getActivity().isFinishing()) {
            final JSONArray bookPages = pages;
            final MyBook current = book;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bookView == null) {
                        return;
                    }
                    // 背景画册
                    bookView.setData(getActivity(), bookPages, BookRepository.getBookDirByType(current.getBookType()));
                    bookView.setDefaultPos(0);
                    bookView.bindPages();
                    currentBook = current;
                    layerMap = null;
                }
            });
        }
    }

    private void loadBackgroundBitmap() {
        // loadBitmap is tried first. Only when it returns null and currentItem's string is a valid
        // URL is the image downloaded; the callback then calls loadBitmap again if the end message
        // carries an object.
        bgLoaded = false;
        Bitmap bgBitmap = imageLoader.loadBitmap(currentItem);

        if (bgBitmap != null) {
            setBackgroundEffect(bgBitmap);
        } else if (currentItem != null) {
            String url = currentItem.toString();
            if (URLUtil.isValidUrl(url)) {
                MessageCallback callback = new MessageCallback() {
                    @Override
                    public void handleCallBack(Message startMsg, Message endMsg) {
                        if (endMsg != null && endMsg.obj != null) {
                            // currentItem is read when the callback runs, so an album switched
                            // during the download shows its own page 0 instead.
                            Bitmap bgBitmap = imageLoader.loadBitmap(currentItem);
                            if (bgBitmap != null) {
                                setBackgroundEffect(bgBitmap);
                            }
                        }
                    }
                };
                MessageCallback finalHandler = new MessageCallback() {
                    @Override
                    public void handleCallBack(Message startMsg, Message endMsg) {
                        bgLoaded = true;
                    }
                };
                imageLoader.downloadImage(url, callback, finalHandler);
            }
        }
    }

    private void setBackgroundEffect(final Bitmap bitmap) {
        EffectBase effect = new EffectBase();
        // The GradientLomo filter runs on the calling thread, which may be a worker; only setting
        // the image is posted to the UI thread.
        final Bitmap filterBitmap = effect.filterBitmap(bitmap, FilterPresets.FilterType.GradientLomo.ordinal());

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Activity.runOnUiThread runs at once when already on the UI thread. So during the
        // synchronous first load firstLoad is still true below and no fade is played.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (backgroundView != null && filterBitmap != null) {
                    backgroundView.setImageBitmap(filterBitmap);
                    if (!firstLoad && getActivity() != null) {
                        Animation fadein = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
                        backgroundView.startAnimation(fadein);
                    }
                }
            }
        });
    }

    private void setupBookView() {
        // The book view gets two listeners. A tap first tries the page layers and toggles the top
        // bar only when no article opens; a page change records currentPage and shows or hides the
        // bar.
        bookView = (BookView) getView().findViewById(R.id.rl_bg);

        final BookView.PageChangeListener topBarListener = new BookView.PageChangeListener() {
            @Override
            public void onPageChanged(int pagePos) {
                if (getActivity().isFinishing()) {
                    return;
                }
                // With pageCount 10, the bar is shown on pages 0 and 9 and hidden on pages 1 to 8.
                if (pagePos == 0 || pagePos == pageCount - 1) {
                    showTopBar();
                } else {
                    hideTopBar();
                }
            }

            @Override
            public void onEdgeReached(boolean isEdge) {
            }
        };

        bookView.setCustomViewClick(new CustomViewClickListener() {
            @Override
            public void onCustomViewClick(MotionEvent event) {
                if (!handleBookTouch(event)) {
                    if (topView != null) {
                        if (topView.getVisibility() == View.GONE) {
                            showTopBar();
                        } else {
                            hideTopBar();
                        }
                    }
                }
            }
        });
        bookView.setPageChangeListener(new BookView.PageChangeListener() {

            @Override
            public void onEdgeReached(boolean isEdge) {

            }

            @Override
            public void onPageChanged(int pagePos) {
                // topBarListener runs before currentPage is updated; it receives the new position
                // as an argument, so the order does not change its result.
                topBarListener.onPageChanged(pagePos);
                currentPage = pagePos;
            }
        });
    }

    /**
     * Returns true only when an article layer with non-empty text was opened; any other hit or
     * miss returns false, so the caller toggles the top bar.
     */
    private boolean handleBookTouch(MotionEvent event) {
        // Layer hit areas are parsed once per book from the JSON in getLayersJson, keyed by page
        // index as a string. loadAlbum sets layerMap back to null so the next tap parses the new
        // book.
        if (layerMap == null) {
            layerMap = new HashMap<>();
            if (currentBook.getLayersJson() != null) {
                try {
                    JSONObject json = new JSONObject(currentBook.getLayersJson());
                    Iterator<String> iterator = json.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        layerMap.put(key, MagDetailLayer.fromJsonArray(json
                                .getJSONArray(key)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Measured once, on the first tap, and kept for later taps.
        if (viewWidth == 0) {
            viewWidth = bookView.getViewWidth();
            viewHalfHeight = bookView.getViewHeight() / 2;
            // Touches are mapped to a 640-wide design space whose vertical centre is y 480. With a
            // 1080x1920 view, scale is 1.6875 and viewHalfHeight is 960, so a touch at (540, 960)
            // maps to (320, 480).
            scale = viewWidth / 640f;
        }

        float x = event.getX() / scale;
        float y = (event.getY() - viewHalfHeight) / scale + 480;
        List<MagDetailLayer> layers = layerMap
                .get(String.valueOf(currentPage));
        if (layers != null) {
            for (MagDetailLayer layer : layers) {
                // Edges are inclusive, and layers are checked in list order.
                if (layer.getLeft() <= x && layer.getLeft() + layer.getWidth() >= x
                        && layer.getTop() <= y && layer.getTop() + layer.getHeight() >= y) {
                    String type = layer.getType();
                    if ("article".equals(type)) {
                        LayerExtraArticle ext = LayerExtraArticle.fromJson(layer
                                .getExtra());
                        if (!TextUtils.isEmpty(ext.getText())) {
                            PageState pageState = new PageState();
                            pageState
                                    .setSavedState(ArticleDetailActivity
                                            .createArguments(ext));
                            launchClassWithParams(pageState,
                                    ArticleDetailActivity.class);
                            getActivity().overridePendingTransition(
                                    R.anim.zoom_in, R.anim.slide_static);
                            return true;
                        }
                    }
                    // 只处理第一个命中的图层
                    return false;
                }
            }
        }
        return false;
    }

    private void switchAlbum(int seq) {
        // Repeated requests for the album already shown are ignored; the book.update action sets
        // albumId to -999 to get past this.
        if (albumId == seq) {
            return;
        }

        albumId = seq;

        // The first load runs on the calling thread so the background is there at once. Later
        // loads each run on a new thread, serialised by lock.
        if (firstLoad) {
            loadAlbum();
            firstLoad = false;
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        loadAlbum();
                    }
                }
            }).start();
        }
    }

    /**
     * Seq of the album on screen; it starts at 0 and loadAlbum can replace it with a fallback seq.
     */
    private int albumId;

    private void exitBookView() {
        // The views are made visible before their 500 ms entry animations run; onReturnedHome runs
        // when the background fade-in ends.
        footerView.setVisibility(View.VISIBLE);
        headerView.setVisibility(View.VISIBLE);
        backgroundView.setVisibility(View.VISIBLE);

        Animation topAni = AnimationUtils.loadAnimation(getActivity(),
                R.anim.home_topin_fadein);
        Animation bottomAni = AnimationUtils.loadAnimation(getActivity(),
                R.anim.home_bottomin_fadein);
        Animation fadeinAni = AnimationUtils.loadAnimation(getActivity(),
                android.R.anim.fade_in);
        topAni.setDuration(500);
        bottomAni.setDuration(500);
        fadeinAni.setDuration(500);
        fadeinAni.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onReturnedHome();
            }
        });
        headerView.startAnimation(topAni);
        footerView.startAnimation(bottomAni);
        backgroundView.startAnimation(fadeinAni);
    }

    private void onReturnedHome() {
        ((HomeActivity) getActivity()).unlockDrawer();
        backgroundView.setEnabled(true);
        bookView.setVisibility(View.GONE);
        bookView.goToFirstPage();
        lastTouchTime = System.currentTimeMillis();
    }

    private void enterBookView() {
        ((HomeActivity) getActivity()).lockDrawer();
        bookView.setVisibility(View.VISIBLE);
        topView.setVisibility(View.VISIBLE);

        Animation topAni = AnimationUtils.loadAnimation(getActivity(),
                R.anim.home_topout_fadeout);
        Animation bottomAni = AnimationUtils.loadAnimation(getActivity(),
                R.anim.home_bottomout_fadeout);
        Animation fadeoutAni = AnimationUtils.loadAnimation(getActivity(),
                android.R.anim.fade_out);
        topAni.setDuration(500);
        bottomAni.setDuration(500);
        fadeoutAni.setDuration(500);
        fadeoutAni.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                footerView.setVisibility(View.GONE);
                headerView.setVisibility(View.GONE);
                backgroundView.setVisibility(View.GONE);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideTopBar();
                    }
                }, 2500);
            }
        });

        headerView.startAnimation(topAni);
        footerView.startAnimation(bottomAni);

        backgroundView.startAnimation(fadeoutAni);
    }

    private void showHeaderFooter() {
        // Same end state as exitBookView, without animations; it is used after the album picker
        // returns.
        footerView.setVisibility(View.VISIBLE);
        headerView.setVisibility(View.VISIBLE);
        backgroundView.setVisibility(View.VISIBLE);
        onReturnedHome();
    }

    private void showTopBar() {
        // These visibility checks stop repeated calls from restarting the slide animation.
        if (topView.getVisibility() == View.VISIBLE) {
            return;
        }
        topView.setVisibility(View.VISIBLE);
        Animation ani = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_top_in);
        topView.startAnimation(ani);
    }

    private void hideTopBar() {
        // topView only becomes GONE when the slide-out ends, so it still reports VISIBLE while
        // sliding out.
        if (topView.getVisibility() == View.GONE) {
            return;
        }
        Animation ani = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_top_out);
        ani.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                topView.setVisibility(View.GONE);
            }
        });
        topView.startAnimation(ani);
    }

    public void stopBackgroundPolling() {
        // Only sets the flag; the running thread notices it after its current sleep.
        this.stopped = true;
    }

    /**
     * Set by onLogout (and so onLogin) and cleared by the next polling thread that reads it.
     */
    private boolean refreshPending = false;

    /**
     * Each startBackgroundPolling call increments this, and each thread keeps its own value; a
     * thread whose value is no longer current leaves its loop.
     */
    private volatile int pollGeneration = 0;

    public void startBackgroundPolling() {
        this.stopped = false;
        final int generation = ++pollGeneration;

        // 获取首页画册ID列表
        bookIds = new HomeBackgroundDb().getHomeBookSeqs();
        new Thread(new Runnable() {

            @Override
            public void run() {

                // 检查画册数量
                final int count = bookIds.size();
                if (refreshPending) {
                    refreshPending = false;
                    if (new HomeBackgroundDb().pruneInvalidSeqs(bookIds)) {
                        return;
                    }
                }

                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // With a single album the switch icon is hidden and that album is
                            // loaded at index 0. Any other count, zero included, shows the icon.
                            if (count == 1) {
                                changeBgView.setVisibility(View.GONE);
                                bgIndex = 0;
                                if (bookIds.size() > 0) {
                                    switchAlbum(bookIds.get(bgIndex));
                                }
                            } else {
                                changeBgView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
                // Runs until stopBackgroundPolling sets stopped or a later startBackgroundPolling call
                // starts a new thread. Both are only checked after each 30 second sleep, so the
                // thread can outlive onPause by up to that long.
                while (!stopped && generation == pollGeneration) {

                    // After a reset lastTouchTime is 0, so the first check passes at once. Auto
                    // switching happens only while the book view is GONE, which the UI-thread
                    // check below confirms.
                    if (System.currentTimeMillis() - lastTouchTime > (30 * 1000) && getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (bookView != null && bookView.getVisibility() == View.GONE) {
                                    nextBackground();
                                }
                            }
                        });
                    }

                    try {
                        Thread.sleep(30 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        }).start();
    }

    private void refreshNotifyBadge() {
        // Unread album notices are counted first, and unviewed messages only when that count is 0.
        // Only the badge's visibility is set here, not its number.
        NotifyStore store = new NotifyStore();

        int count = store.countUnreadAlbum();
        if (count == 0) {
            count = new MsgDao().countUnviewed();
        }

        // The badge is hidden only when both counts are 0 and BookMessageCache reports the album
        // flag as not cleared.
        if (count == 0 && !BookMessageCache.isAlbumFlagCleared()) {
            notifyNumView.setVisibility(View.GONE);
        } else {
            notifyNumView.setVisibility(View.VISIBLE);
        }
    }

    private static void onNoticeAcknowledged(View view) {
    }

    private void showLiveChannel(final String task) {
        // liveSupported starts false; while it is false only the notice dialog is shown and
        // nothing is opened.
        if (!liveSupported) {
            ButtonDialog dialog = new ButtonDialog(getContext(), R.layout.home_fblive_not_support_dialog);
            dialog.setTitleText("公告：Facebook官方停止第三方軟體的人臉連線。請改用紅外線硬體追蹤。");
            dialog.setMessage("FB自2019年9月4日修改政策，停止第三方軟體的人臉連線。屆時拍朵拉APP內的「人臉追蹤支援FB直播」功能將暫停使用，請自拍機器人使用者改以紅外線硬體追蹤替代。如有更進一步消息我們將第一時間公告！");
            dialog.setPositiveButton("我知道了", (view) -> onNoticeAcknowledged(view));
            dialog.show();
            return;
        }

        // Registers the known dock and remote device names before the camera opens.
        DeviceSettings.setKnownDevices(getActivity(), Arrays.asList("FieBot-Dock", "FieBot-Dock2L", "FieBot-Dock2"));
        DeviceSettings.setExtraDevices(getActivity(), Arrays.asList("FieBot-Rmt", "FieBot-Rmt2"));
        PageState pageState = new PageState();
        Bundle args = new Bundle();
        // The task name passed by onClick travels to the camera screen as the "Task" string inside
        // the PageState's saved state.
        args.putString("Task", task);
        pageState.setSavedState(args);
        DockManager.getInstance().openCameraWithCallback((BaseActivity) getActivity(), "Fiebot", pageState);
    }
}
