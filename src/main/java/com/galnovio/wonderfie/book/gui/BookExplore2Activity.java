/*
 * Shows book-explore categories as a row of tabs above a ViewPager with one fragment per category.
 * Background book sync is stopped while this screen exists and restarted in onDestroy. A loading
 * view fills the content area until loadCategories gets the category list through ExploreHandler,
 * and showCategories then swaps in the tab container and pager. For a logged-in member who follows
 * anything, a null entry is put first in categories, and both the tab row and the pager adapter
 * read that null as the followed-books tab. Tabs and pages stay in step: a tab click moves the
 * pager, and a page change marks its tab selected.
 */
package com.galnovio.wonderfie.book.gui;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.SparseArrayCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.book.action.ExploreHandler;
import com.galnovio.wonderfie.book.object.BookExpCg;
import com.galnovio.wonderfie.book.upload.BookSyncHelper;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.cache.FollowStore;
import com.galnovio.wonderfiebook.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class BookExplore2Activity extends BaseActivity {
    private LinearLayout tabContainer;
    private ViewPager viewPager;
    private ExplorePagerAdapter pagerAdapter;
    private LinearLayout contentContainer;
    private SwipeRefreshLayout refreshLayout;
    private TextView emptyView;
    /**
     * Shared by tab building and the pager adapter, so a category's index is both its tab index
     * and its page position.
     */
    private List<BookExpCg> categories = new ArrayList<BookExpCg>();

	@Override
    protected String getPageName() {
        return getString(R.string.ga_bookbasic_bookexplore);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.empty;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        BookSyncHelper.stopSync();
        contentContainer = (LinearLayout)findViewById(R.id.ll_fragment);
        // Placeholder that stays until showCategories clears the container.
        View loading_container = LayoutInflater.from(this).inflate(R.layout.book_explore_loading, contentContainer, false);
        contentContainer.addView(loading_container);

        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.pr_empty);
        emptyView = (TextView)findViewById(R.id.tv_nodata);
        refreshLayout.setColorSchemeColors(Color.parseColor("#679c00"));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCategories();
            }
        });
        // Loads once after init through the view queue; each swipe refresh loads again.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                loadCategories();
            }
        });
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_book_explore);
    }

    /**
     * Marks only the tab at index as selected; an index outside the tab range clears every tab.
     */
    private void selectTab(int index) {
        int count = tabContainer.getChildCount();
        for(int i = 0; i < count; i ++) {
            tabContainer.getChildAt(i).setSelected(index == i);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BookSyncHelper.startSync();
        // Views are dropped and the content is replaced by an empty View after teardown; the load
        // callback checks isFinishing before touching them.
        refreshLayout = null;
        emptyView = null;
        setContentView(new View(this));
    }

    private ExploreHandler exploreLoader;
    /**
     * Reuses one ExploreHandler across refreshes. On failure the spinner stops, the empty text
     * shows and the result message is toasted.
     */
    private void loadCategories() {
        refreshLayout.setRefreshing(true);
        emptyView.setVisibility(View.GONE);
        if(exploreLoader == null) {
            exploreLoader = new ExploreHandler(this);
        }
        LoadRequest req = new LoadRequest();
        req.setBlocking(true);
        exploreLoader.requestLoad(2016022001, req, new ResultCallback() {
            @Override
            public void callBack(LoadResult result) {
                if(isFinishing()) {
                    return;
                }
                if(result.isFailed()) {
                    refreshLayout.setRefreshing(false);
                    emptyView.setVisibility(View.VISIBLE);
                    Toast.makeText(BookExplore2Activity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    List<BookExpCg> list = (List<BookExpCg>) result.getPayload();
                    // An empty list counts as no data only for a logged-out user. A logged-in user
                    // still gets the tab layout, possibly with only the followed tab or with no
                    // tabs at all.
                    if(list.size() == 0 && !MemberManager.getInstance().isLoggedIn()) {
                        refreshLayout.setRefreshing(false);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        categories.clear();
                        if(MemberManager.getInstance().isLoggedIn()) {
                            FollowStore store = new FollowStore();
                            List<String> followNbrs = store.listFollowNbrs();
                            if (followNbrs.size() > 0) {
                                // a null entry stands for the tab of followed books
                                categories.add(null);
                            }
                        }
                        categories.addAll(list);
                        showCategories();
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the whole content area each time categories load, so a refresh brings new tabs and
     * a new adapter.
     */
    private void showCategories() {
        contentContainer.removeAllViews();
        View container = LayoutInflater.from(this).inflate(R.layout.book_explore_container, contentContainer, false);
        contentContainer.addView(container);
        // From here on, findViewById also finds views in the explore container just added.

        tabContainer = (LinearLayout) findViewById(R.id.ll_cg);
        viewPager = (ViewPager) findViewById(R.id.vp_explore);
        LayoutInflater inflater = LayoutInflater.from(this);
        int size = categories.size();
        for(int i = 0; i < size; i ++) {
            final BookExpCg cg = categories.get(i);
            View tab = inflater.inflate(R.layout.book_explore_tab_item, tabContainer, false);
            TextView name = (TextView) tab.findViewById(R.id.tv_name);
            View icon = tab.findViewById(R.id.iv_icon);
            // A null category gets the fixed following label and no icon; others show their title,
            // with the icon only when marked as favorite.
            if(cg != null) {
                name.setText(cg.getExpTitle());
                if(cg.isCgFavorite()) {
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setVisibility(View.GONE);
                }
            } else {
                name.setText(R.string.wf_follow_following);
                icon.setVisibility(View.GONE);
            }
            tabContainer.addView(tab);
            final int tabIndex = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(viewPager.getCurrentItem() != tabIndex) {
                        // Switches without the scroll animation; onPageSelected then updates the
                        // tab highlight.
                        viewPager.setCurrentItem(tabIndex, false);
                    }
                }
            });
        }

        pagerAdapter = new ExplorePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        selectTab(0);
        fitTabWidths();
    }

    /**
     * Splits the screen width evenly across tabs with integer division, so 1080 pixels over 4 tabs
     * gives 270 each. With no tabs, nothing changes.
     */
    private void fitTabWidths() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int count = tabContainer.getChildCount();
        if(count > 0) {
            int width = dm.widthPixels / count;
            for(int i = 0; i < count; i ++) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)tabContainer.getChildAt(i).getLayoutParams();
                params.width = width;
            }
        }
    }

    /**
     * Keeps created fragments in soft references keyed by position, so getItem reuses a fragment
     * until the garbage collector clears it and then builds a new one.
     */
    private class ExplorePagerAdapter extends FragmentStatePagerAdapter {
        SparseArrayCompat<SoftReference<Fragment>> fragmentCache = new SparseArrayCompat<SoftReference<Fragment>>();
        public ExplorePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Fragment getItem(int position) {
            SoftReference<Fragment> softRef = fragmentCache.get(position);
            Fragment fragment = null;
            if(softRef != null) {
                fragment = softRef.get();
            }
            if(fragment == null) {
                // A null entry gets the followed-books list; every other entry gets a fragment for
                // its category.
                if(categories.get(position) == null) {
                    fragment =  BookFollowListFragment.newInstance();
                } else {
                    fragment = BookExploreByCgFragment.newInstance(categories.get(position));
                }
            }
            fragmentCache.put(position, new SoftReference<Fragment>(fragment));
            return fragment;
        }
    }
}
