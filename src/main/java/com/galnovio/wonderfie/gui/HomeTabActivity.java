/*
 * Hosts the home screen as a ViewPager. It has a devices page, an optional ns page, an optional
 * books page and a mine page, each paired with a tab view. onInitViews decides which optional
 * pages exist, finds the tab views, binds their clicks and builds the fragment list. Each page's
 * position is recorded in an index field that stays -1 for a missing page. Tab clicks move the
 * pager, and page changes call updateTabSelection, which highlights the matching tab and picks the
 * status bar text colour. Background services start once at creation, and a second back press
 * within two seconds stops them and ends the process.
 */
package com.galnovio.wonderfie.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.common.util.ScreenUtil;
import com.galnovio.wonderfie.activity.VersionChecker;
import com.galnovio.wonderfie.api.base.getInformList;
import com.galnovio.wonderfie.apn.ApnInitializer;
import com.galnovio.wonderfie.book.upload.BookSyncHelper;
import com.galnovio.wonderfie.book.upload.BookUploadManager;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.ns.gui.NsJs;
import com.galnovio.wonderfie.photo.loader.ThumbnailPreloader;
import com.galnovio.wonderfie.template.downloader.DownloadManager;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfiedock.model.DockManager;
import com.galnovio.wonderfiehome.R;
import com.galnovio.wonderfiemsg.MsgManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class HomeTabActivity extends MemberLoginBaseActivity {

    /**
     * Built from the class name. Receiving it switches the pager to the ns page when that page
     * exists.
     */
    public static final String ACTION_GO_NS_CENTER = HomeTabActivity.class.getName() + ".GO_NS_CENTER";

    // WonderfieNs force: true, or zh-TW locale
    private boolean nsEnabled;

    /**
     * Nothing in this class sets this to true, so the books tab stays hidden and booksIndex stays
     * -1.
     */
    private boolean booksEnabled;

    private ViewPager viewPager;

    /**
     * fragments
     */
    private ArrayList<BaseFragment> fragments;

    /**
     * Positions in fragments, set by setupFragments. Devices is always added first, so
     * devicesIndex becomes 0, and mine is always added last.
     */
    private int devicesIndex = -1;

    /**
     * ns index，or -1
     */
    private int nsIndex = -1;

    /**
     * book index，or -1
     */
    private int booksIndex = -1;

    private int mineIndex = -1;

    private View devicesTab;

    private View nsTab;

    private View booksTab;

    private View mineTab;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_home);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.home_tab;
    }

    @Override
    protected void onActionReceived(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // Guarded by nsEnabled because nsIndex is -1 when the ns page was not added.
        if (ACTION_GO_NS_CENTER.equalsIgnoreCase(action) && nsEnabled) {
            viewPager.setCurrentItem(nsIndex, false);
        }
    }

    @Override
    protected void addActions(IntentFilter filter) {
        addActionIfPresent(NsJs.ACTION_SHARE, filter);
        addActionIfPresent(ACTION_GO_NS_CENTER, filter);
    }

    @Override
    protected void onInitViews(final Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);

        // Must run before initViews and setupFragments, which read nsEnabled and booksEnabled to
        // set tab visibility and build the page list.
        initNsAndBooksEnabled();

        tryShowAllDocks();

        // From Android M the status bar is made transparent; older versions get a translucent one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ScreenUtil.setTransparentStatusBar(getWindow());
        } else {
            ScreenUtil.setTranslucentStatusBar(getWindow());
        }

        // The views come first because bindTabClicks and setupFragments use the tab views, and
        // updateTabSelection needs the indices that setupFragments sets.
        initViews();
        bindTabClicks();
        setupFragments();

        updateTabSelection(devicesIndex);
        initServices();

        // show the dock guide
        if (!DockAddGuideActivity.isGuideSkipped(this)) {
            // The dock guide opens over the home screen with a slide animation unless it has been
            // skipped.
            launch(DockAddGuideActivity.class);
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
        }
    }

    private void initNsAndBooksEnabled() {
        // Same rule as the profile screen's shipping address row, with the extra condition that
        // DeviceUtils.isChineseLocale returns false.
        final boolean force = "true".equalsIgnoreCase(ConfigManager.getInstance().getConfig("WonderfieNs", "force"));
        if (force) {
            nsEnabled = true;
        } else {
            final String languageCode = Locale.getDefault().getLanguage();
            final String countryCode = Locale.getDefault().getCountry();
            nsEnabled = !DeviceUtils.isChineseLocale() && "zh".equalsIgnoreCase(languageCode) && "tw".equalsIgnoreCase(countryCode);
            booksEnabled = false;
        }
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.id_viewpager);
        devicesTab = findViewById(R.id.id_tab_devices);
        nsTab = findViewById(R.id.id_tab_ns);
        booksTab = findViewById(R.id.id_tab_books);
        mineTab = findViewById(R.id.id_tab_mine);

        // Disabled tabs are hidden rather than removed, so updateTabSelection can still clear
        // every tab view.
        nsTab.setVisibility(nsEnabled ? View.VISIBLE : View.GONE);
        booksTab.setVisibility(booksEnabled ? View.VISIBLE : View.GONE);
    }

    private void bindTabClicks() {
        devicesTab.setOnClickListener(this::onDevicesTabClick);
        nsTab.setOnClickListener(this::onNsTabClick);
        booksTab.setOnClickListener(this::onBooksTabClick);
        mineTab.setOnClickListener(this::onMineTabClick);
    }

    private void setupFragments() {
        fragments = new ArrayList<>();
        fragments.add(new DevicesFragment());
        // Each index is the list size right after its fragment is added. For example, with ns on
        // and books off, devices is 0, ns is 1 and mine is 2.
        devicesIndex = fragments.size() - 1;
        if (nsEnabled) {
            fragments.add(new NsFragment());
            nsIndex = fragments.size() - 1;
        }
        if (booksEnabled) {
            fragments.add(new BooksFragment());
            booksIndex = fragments.size() - 1;
        }
        fragments.add(new MineFragment());
        mineIndex = fragments.size() - 1;

        final FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public long getItemId(final int position) {
                // Each page kind keeps a fixed id (devices 0, ns 1, books 2, mine 3) whatever its
                // position. FragmentPagerAdapter uses that id to tag and reuse its fragments.
                if (position == devicesIndex) {
                    return 0L;
                } else if (position == nsIndex) {
                    return 1L;
                } else if (position == booksIndex) {
                    return 2L;
                } else if (position == mineIndex) {
                    return 3L;
                } else {
                    return 4L;
                }
            }
        };
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                // do nothing
            }

            @Override
            public void onPageSelected(final int position) {
                updateTabSelection(position);
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
                // do nothing
            }
        });
        // Page 0 is always the devices page, so its tab starts selected.
        updateTabSelection(0);
    }

    private void initServices() {
        ApnInitializer.init(this);

        // Message tasks start only for a logged-in member, and the version check runs only when it
        // is open.
        if (MemberManager.getInstance().isLoggedIn()) {
            MsgManager.getInstance().startGetMsgTask();
            MsgManager.getInstance().startSendMsgTask();
        }

        if (VersionChecker.getInstance().isVersionCheckOpen()) {
            VersionChecker.getInstance().checkInBackground(this);
        }

        BookSyncHelper.startSync();

        // The member info and inform list requests run on a separate thread, off the UI thread.
        new Thread(this::syncUserData).start();
        ThumbnailPreloader.preloadThumbnails(this);
    }

    private void exitApp() {
        // Caches, downloads, upload notifications and sync are stopped before finish, since
        // System.exit ends the process right after.
        ImageDisplayer.clearMemoryCache();
        DownloadManager.getInstance().cancelAll();
        BookUploadManager.getInstance().cancelAllNotifications();
        BookSyncHelper.stopSync();
        finish();
        System.exit(0);
    }

    private void syncUserData() {
        MemberApi.getMemberInfo();
        new getInformList(this).request();
    }

    @Override
    public void onBackPressed() {
        // When the current page's fragment reports itself editable, this method does nothing more
        // with the press.
        final BaseFragment fragment = fragments.get(viewPager.getCurrentItem());
        if (fragment == null || !fragment.isEditable()) {
            // For example, a press at time t shows the toast. Another press at t plus 1500 ms
            // exits, while one at t plus 2500 ms only shows the toast again and restarts the
            // window.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                Toast.makeText(this, R.string.wf_home_exit, Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                exitApp();
            }
        }
    }

    /**
     * Time of the last press that showed the exit toast. Starting at 0 means the first press
     * always shows it.
     */
    private long lastBackPressTime = 0;

    private void updateTabSelection(int position) {
        // All tabs are cleared first, so exactly one tab ends up selected, or none for an
        // unmatched position.
        devicesTab.setSelected(false);
        nsTab.setSelected(false);
        booksTab.setSelected(false);
        mineTab.setSelected(false);

        View selected = null;
        if (position == devicesIndex) {
            selected = devicesTab;
        } else if (position == nsIndex) {
            selected = nsTab;
        } else if (position == booksIndex) {
            selected = booksTab;
        } else if (position == mineIndex) {
            selected = mineTab;
        }
        // Dark status bar text is used on the ns and books pages; every other page, and an
        // unmatched position, gets light text.
        ScreenUtil.setStatusBarDarkText(getWindow(), selected == nsTab || selected == booksTab);
        if (selected != null) {
            selected.setSelected(true);
        }
    }

    private void onDevicesTabClick(View view) {
        viewPager.setCurrentItem(devicesIndex, false);
    }

    private void onNsTabClick(View view) {
        viewPager.setCurrentItem(nsIndex, false);
    }

    private void onBooksTabClick(View view) {
        viewPager.setCurrentItem(booksIndex, false);
    }

    private void onMineTabClick(View view) {
        viewPager.setCurrentItem(mineIndex, false);
    }

    /**
     * Without dock management, re-adds every dock in order when some are missing.
     */
    private void tryShowAllDocks() {
        // Runs only when showDockManage is not "true"; otherwise the dock list is left as it is.
        if (!"true".equalsIgnoreCase(ConfigManager.getInstance().getConfig("WonderfieHome", "showDockManage"))) {
            // Having fewer models than dock ids triggers removing every dock id and adding them
            // back.
            if (DockManager.getInstance().getMyModels().size() < DockManager.getInstance().getDockIds().size()) {
                final List<String> dockIds = new ArrayList<>(DockManager.getInstance().getDockIds());
                for (final String dockId : dockIds) {
                    DockManager.getInstance().removeMyModel(dockId);
                }
                // Reversing first keeps the getDockIds order. With ids A, B, C and moveToFront
                // placing an id first, moving C, then B, then A yields A, B, C.
                Collections.reverse(dockIds);
                for (final String dockId : dockIds) {
                    DockManager.getInstance().moveToFront(dockId);
                }
            }
        }
    }

}
