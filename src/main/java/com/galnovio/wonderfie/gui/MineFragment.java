package com.galnovio.wonderfie.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrodor.config.AppConfig;
import com.galnovio.common.util.ScreenUtil;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.book.gui.BookListMainActivity;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberHelper;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.gui.MemberProfileActivity;
import com.galnovio.wonderfie.member.live.MyLiveActivity;
import com.galnovio.wonderfie.ns.gui.NsWebActivity;
import com.galnovio.wonderfie.photo.gui.PhotoActivity;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.IntentUtils;
import com.galnovio.wonderfiedock.gui.DockManageActivity;
import com.galnovio.wonderfiehome.R;
import com.galnovio.wonderfiemsg.db.MsgDao;
import com.galnovio.wonderfiemsg.gui.SessionListActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The "mine" tab shows the member header, an unread-message badge and a menu list that is rebuilt
 * from config and login state on every resume.
 */
public class MineFragment extends BaseFragment {
    private View rootView;
    private LinearLayout userLayout, editTipLayout, menuContainer;
    private FrameLayout notifyLayout;
    private ImageView avatarView;
    private TextView notifyCount, nameView;
    /**
     * Guarded by synchronizing on the list itself. rebuildMenuItems fills it and
     * renderMenuItems turns it into views, so both hold the same lock.
     */
    private final ArrayList<MineItem> menuItems = new ArrayList<>();

    /**
     * Set in onCreateView from the current locale before any rebuild reads them.
     */
    private boolean showBookItem, showFbItem, showManualItem;

    /**
     * Opens SettingActivity and reports ga_home_setting; the view argument is not used.
     */
    private void openSettings(View view) {
        launch(com.galnovio.wonderfie.gui.SettingActivity.class);
        trackEventById(R.string.ga_home_setting);
    }

    private void openManual(String url, View v) {
        PageState ps = new PageState();
        ps.setSavedState(NsWebActivity.createArguments(url, getString(R.string.wf_home_manual)));
        launchClassWithParams(ps, NsWebActivity.class);
    }

    private void openDockManage(View v) {
        launch(DockManageActivity.class);
        trackEventById(R.string.ga_dock_mine);
    }

    private void openFacebookPage(String fbUrl, View v) {
        IntentUtils.openUrl(getActivity(), fbUrl);
        trackEventById(R.string.ga_home_fb_page);
    }

    private void openLiveRecord(View v) {
        int res;
        // The host activity must be a MemberLoginBaseActivity, or this cast throws
        // ClassCastException. openProfile relies on the same cast.
        if (!MemberManager.getInstance().isLoggedIn()) {
            ((MemberLoginBaseActivity) getActivity()).startLogin();
            res = R.string.ga_member_login;
        } else {
            launch(MyLiveActivity.class);
            res = R.string.ga_live_record;
        }
        trackEventById(res);
    }

    private void openBookshelf(View v) {
        launch(BookListMainActivity.class);
        trackEventById(R.string.ga_bookbasic_bookshelf);

    }

    private void openPhotos(View v) {
        launch(PhotoActivity.class);
        trackEventById(R.string.ga_photo);
    }

    /**
     * prev is the item placed just before this one in menuItems, and is null only for the first.
     * Each call builds a new view.
     */
    private static abstract class MineItem {

        public abstract View createView(Context context, LinearLayout parent, MineItem prev);
    }

    private static class DividerItem extends MineItem {

        boolean inset;

        DividerItem(boolean inset) {
            this.inset = inset;
        }

        @Override
        public View createView(Context context, LinearLayout parent, MineItem prev) {
            ImageView divider = new ImageView(context);
            // The white background fills the full 1dp row, and the divider colour is drawn only
            // inside the 24dp side padding.
            divider.setBackgroundColor(Color.WHITE);
            divider.setImageDrawable(new ColorDrawable(context.getResources().getColor(R.color.list_divider)));
            int dp24 = AppUtils.dpToPixels(context, 24);
            divider.setPadding(dp24, 0, dp24, 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPixels(context, 1));
            // When inset is false, 24dp margins are added on top of the padding, so the white
            // strip narrows too and the coloured line starts 48dp from each edge.
            if (!inset) {
                params.leftMargin = params.rightMargin = dp24;
            }
            divider.setLayoutParams(params);
            return divider;
        }
    }

    private static class MenuRowItem extends MineItem {
        boolean indented;
        String title;
        int iconRes;
        View.OnClickListener clickListener;

        MenuRowItem(boolean indented, int iconRes, String title, View.OnClickListener clickListener) {
            this.indented = indented;
            this.iconRes = iconRes;
            this.title = title;
            this.clickListener = clickListener;
        }

        @Override
        public View createView(Context context, LinearLayout parent, MineItem prev) {
            View root = LayoutInflater.from(context).inflate(R.layout.home_tab_mine_item, parent, false);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) root.getLayoutParams();
            // Non-indented rows sit inside 24dp side margins. Indented rows span the full width
            // and instead gain 24dp of extra padding on each side.
            if (!indented) {
                // Only the first entry of menuItems gets the top-row selector background.
                if (prev == null) {
                    root.setBackgroundResource(R.drawable.home_list_top_selector);
                }
                params.leftMargin = params.rightMargin = AppUtils.dpToPixels(context, 24);
            } else {
                int padding = AppUtils.dpToPixels(context, 24);
                root.setPadding(root.getPaddingStart() + padding, root.getPaddingTop(), root.getPaddingEnd() + padding, root.getPaddingBottom());
            }
            ImageView icon = root.findViewById(android.R.id.icon);
            icon.setImageResource(iconRes);
            TextView titleView = root.findViewById(android.R.id.title);
            titleView.setText(title);
            root.setOnClickListener(clickListener);
            return root;
        }
    }

    private static class SpacerItem extends MineItem {

        private boolean fill;

        public SpacerItem(boolean fill) {
            this.fill = fill;
        }

        @Override
        public View createView(Context context, LinearLayout parent, MineItem prev) {
            View view = new View(context);
            // Light grey gap that separates groups of rows.
            view.setBackgroundColor(Color.parseColor("#F2F2F2"));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Weight 1 with zero height makes this spacer take whatever height is left in
            // menuContainer.
            if (fill) {
                lp.height = 0;
                lp.weight = 1;
            } else {
                lp.height = AppUtils.dpToPixels(context, 24);
            }
            view.setLayoutParams(lp);
            return view;
        }
    }

    private void openSessionList(View v) {
        launch(SessionListActivity.class);
        trackEventById(R.string.ga_apn_list);
    }

    private void openProfile(View v) {
        int res;
        if (MemberManager.getInstance().isLoggedIn()) {
            String profileType = ConfigManager.getInstance().getConfig("WonderfieHome", "profileType");
            // A profileType of "2" picks HomeProfileActivity. Any other value, or none, falls back
            // to MemberProfileActivity.
            launch("2".equals(profileType) ? HomeProfileActivity.class : MemberProfileActivity.class);
            res = R.string.ga_member_profile;
        } else {
            ((MemberLoginBaseActivity) getActivity()).startLogin();
            res = R.string.ga_member_login;
        }
        trackEventById(res);
    }

    /**
     * Wires the header click handlers. It runs only once, when the root view is first inflated.
     */
    private void bindHeaderClicks() {
        userLayout.setOnClickListener(v -> openProfile(v));
        notifyLayout.setOnClickListener(v -> openSessionList(v));
    }

    /**
     * The menu list must be rebuilt before renderMenuItems turns it into views, or the old
     * items would be drawn again.
     */
    private void refreshAll() {
        refreshNotifyCount();
        refreshUserInfo();
        rebuildMenuItems();
        renderMenuItems();
    }

    private void refreshNotifyCount() {
        // When logged out, the badge text is left as is; refreshUserInfo hides notifyLayout in
        // that state.
        if (MemberManager.getInstance().isLoggedIn()) {
            int count = new MsgDao().countUnviewed();
            notifyCount.setText(String.valueOf(count));
            // A count of 0 hides the badge.
            notifyCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void refreshUserInfo() {
        // avatarView is null until onCreateView runs, so login and logout callbacks that arrive
        // earlier do nothing here.
        if (avatarView != null) {
            View locationView;
            int visibility;
            if (MemberManager.getInstance().isLoggedIn()) {
                locationView = editTipLayout;
                MemberHelper.setDefaultAvatarIfEmpty(avatarView);
                String name = MemberManager.getInstance().getName();
                // Falls back to the user id when the member has no name.
                if (TextUtils.isEmpty(name)) {
                    name = MemberManager.getInstance().getUserId();
                }
                nameView.setText(name);
                visibility = View.VISIBLE;
            } else {
                locationView = editTipLayout;
                avatarView.setTag("");
                avatarView.setImageResource(R.drawable.member_user_default_pic);
                nameView.setText(R.string.wf_home_login_hi);
                visibility = View.GONE;
            }
            // editTipLayout and notifyLayout are visible only while logged in.
            locationView.setVisibility(visibility);
            notifyLayout.setVisibility(visibility);
        }
    }

    /**
     * The order of additions is the on-screen order. Dividers are added before their row, so the
     * first row has none above it.
     */
    private void rebuildMenuItems() {
        synchronized (menuItems) {
            menuItems.clear();
            // 照片
            menuItems.add(new MenuRowItem(false, R.drawable.home_ic_mine_pic, getString(R.string.wf_myphoto), v -> openPhotos(v)));

            // 書
            if (showBookItem) {
                menuItems.add(new DividerItem(false));
                menuItems.add(new MenuRowItem(false, R.drawable.home_ic_mine_book, getString(R.string.wf_book_my), v -> openBookshelf(v)));
            }

            // 直播
            List<String> liveTypes = AppConfig.getInstance().getLiveTypes();
            // Example: [] or ["restream"] hides the live entry, while ["x"] or ["restream", "x"]
            // shows it.
            if (liveTypes.size() > 1 || (liveTypes.size() == 1 && !liveTypes.contains("restream"))) {
                menuItems.add(new DividerItem(false));
                menuItems.add(new MenuRowItem(false, R.drawable.home_ic_mine_history, getString(R.string.wf_live_videos), v -> openLiveRecord(v)));
            }

            // 管家
            menuItems.add(new DividerItem(false));
            // Only the text "true", in any case, shows the dock entry; a missing or different
            // value hides it.
            if ("true".equalsIgnoreCase(ConfigManager.getInstance().getConfig("WonderfieHome", "showDockManage"))) {
                menuItems.add(new MenuRowItem(false, R.drawable.home_ic_mine_device, getString(R.string.wf_dock_mine), v -> openDockManage(v)));
            }

            // Facebook
            if (showFbItem) {
                menuItems.add(new SpacerItem(false));
                String fbUrl = ConfigManager.getInstance().getConfig("WonderfieHome", "fbPage");
                // isNetworkUrl accepts only http and https URLs and rejects null. A bad fbPage
                // value leaves just the spacer.
                if (URLUtil.isNetworkUrl(fbUrl)) {
                    // The lambda keeps the URL read during this rebuild; a config change takes
                    // effect at the next rebuild.
                    menuItems.add(new MenuRowItem(true, R.drawable.home_ic_mine_fb, getString(R.string.wf_fb_page), v -> openFacebookPage(fbUrl, v)));
                }
            }

            // Manual
            if (showManualItem) {
                String url = ConfigManager.getInstance().getConfig("WonderfieHome", "manualUrl");
                if (URLUtil.isNetworkUrl(url)) {
                    menuItems.add(new DividerItem(false));
                    menuItems.add(new MenuRowItem(true, R.drawable.home_ic_mine_service, getString(R.string.wf_home_manual), v -> openManual(url, v)));
                }
            }

            // 設定
            menuItems.add(new SpacerItem(false));
            menuItems.add(new MenuRowItem(true, R.drawable.home_ic_mine_set, getString(R.string.wf_setting), v -> openSettings(v)));

            menuItems.add(new SpacerItem(false));
            // A trailing fill spacer takes up the leftover height below the last row.
            menuItems.add(new SpacerItem(true));
        }
    }

    @Override
    protected void onActionReceived(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.info(getClass(), "action:" + intent.getAction());
        // The avatar tag is reset to "" before refreshUserInfo reloads the header.
        if ("com.galnovio.wonderfie.action.member_updatephoto".equals(action)) {
            avatarView.setTag("");
            refreshUserInfo();
        } else if ("com.galnovio.wonderfie.action.apn.notifymsg.refresh".equals(action)
                || "com.galnovio.wonderfie.action.book.msg".equals(action)
                || "com.galnovio.wonderfie.action.msg.refresh".equals(action)
        ) {
            refreshNotifyCount();
        }
    }

    @Override
    protected void addActions(IntentFilter intentFilter) {
        // These are exactly the actions that onActionReceived handles.
        addActionIfPresent("com.galnovio.wonderfie.action.member_updatephoto", intentFilter);
        addActionIfPresent("com.galnovio.wonderfie.action.apn.notifymsg.refresh", intentFilter);
        addActionIfPresent("com.galnovio.wonderfie.action.book.msg", intentFilter);
        addActionIfPresent("com.galnovio.wonderfie.action.msg.refresh", intentFilter);
    }

    @Override
    protected boolean needsLoginReceiver() {
        return true;
    }

    @Override
    public void onLogin() {
        refreshUserInfo();
    }

    @Override
    public void onLogout() {
        refreshUserInfo();
    }

    /**
     * Replaces every menu view with fresh ones from menuItems. An item that returns a null view
     * still becomes prev for the next item.
     */
    public void renderMenuItems() {
        synchronized (menuItems) {
            menuContainer.removeAllViews();
            MineItem prev = null;
            for (MineItem item : menuItems) {
                View view = item.createView(getContext(), menuContainer, prev);
                if (view != null) {
                    menuContainer.addView(view);
                }
                prev = item;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The locale is read on each onCreateView, so the three flags follow the locale in force
        // when the view is created.
        String lang = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        // book, Facebook and manual entries are only shown for zh-TW
        boolean isChineseTaiwan = !DeviceUtils.isChineseLocale()
                && "zh".equalsIgnoreCase(lang)
                && "tw".equalsIgnoreCase(country);
        // All three entries are shown or hidden together.
        showManualItem = showFbItem = showBookItem = isChineseTaiwan;

        // The root view is cached, so lookups, listeners and the status-bar padding are applied
        // only once. Repeated calls therefore do not add the padding again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.home_tab_mine, container, false);
            rootView.setPadding(rootView.getPaddingLeft(),
                    rootView.getPaddingTop() + ScreenUtil.getStatusBarHeight(getResources()),
                    rootView.getPaddingRight(), rootView.getPaddingBottom());
            menuContainer = rootView.findViewById(R.id.ll_list);
            userLayout = rootView.findViewById(R.id.ll_user);
            avatarView = rootView.findViewById(R.id.iv_user);
            nameView = rootView.findViewById(R.id.tv_name);
            editTipLayout = rootView.findViewById(R.id.ll_edit_tip);
            notifyLayout = rootView.findViewById(R.id.fl_notify);
            notifyCount = notifyLayout.findViewById(R.id.tv_notify_num);
            bindHeaderClicks();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume refreshes the badge, the header and the whole menu.
        refreshAll();
    }
}
