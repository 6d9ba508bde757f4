/*
 * Builds the home tab's devices page: a header for the signed-in member, the member's docks shown
 * as a list or a three-column grid, and a news strip that appears only when isZhTw is set.
 * onResume calls refreshContent, which reloads the shared devices list, rebuilds the dock views
 * from it and redraws the news. News starts from a copy cached in preferences, a worker thread
 * requests a fresh one, and the success broadcast sets newsLoaded and redraws. A popup message
 * opens its dialog by itself once per login state, and only while the tab is visible to the user.
 */
package com.galnovio.wonderfie.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrodor.device3.ResourceIds;
import com.galnovio.common.util.ScreenUtil;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.api.ns.getHomeMsg;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.member.MemberHelper;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.gui.MemberProfileActivity;
import com.galnovio.wonderfie.ns.HomeMessage;
import com.galnovio.wonderfie.ns.HomeRedirect;
import com.galnovio.wonderfie.ns.gui.NsWebActivity;
import com.galnovio.wonderfie.teleprompter.gui.TeleprompterHomeActivity;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfiedock.gui.DockAddActivity;
import com.galnovio.wonderfiedock.model.DockItem;
import com.galnovio.wonderfiedock.model.DockManager;
import com.galnovio.wonderfiehome.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DevicesFragment extends BaseFragment {

    /**
     * Inflated once in onCreateView and kept, so later onCreateView calls return the same tree
     * with its listeners already bound.
     */
    private View rootView;
    private ImageView userAvatar;
    private TextView userName;
    private LinearLayout userLayout;
    private FrameLayout addLayout;
    private LinearLayout dockLayout;
    private TextView newsTitle;
    private LinearLayout newsLayout;
    private ImageView newsImage;
    private TextView newsContent;
    private ImageView newsDefaultImage;

    /**
     * Rebuilt by loadDevices and read by renderDevices. Both lock on this list, so a rebuild can't
     * interleave with a render.
     */
    private final List<DeviceItem> devices = new ArrayList<>();

    /**
     * Reloaded from preferences on every updateNewsSection. Null means nothing is cached and the
     * strip shows its default icon and text.
     */
    private HomeMessage newsInfo;
    /**
     * True only after the success broadcast. While false, updateNewsSection starts a request
     * unless newsRequesting says one is already running.
     */
    private boolean newsLoaded = false;
    private boolean newsRequesting = false;
    /**
     * Set as soon as a dialog opens, so showPreviewIfReady doesn't pop it again. Login and logout
     * clear it.
     */
    private boolean previewShown = false;
    private Dialog previewDialog;
    private boolean isZhTw = false;
    /**
     * Shared by the news strip and the full-width banner image, and reused by updateNewsSection
     * when no message is cached.
     */
    private View.OnClickListener newsClickListener;

    private void onHomeTabClick(View v) {
        openHomeTab();
    }

    private void onDockAddClick(View v) {
        launch(DockAddActivity.class);
        trackEventById(R.string.ga_dock_add);
    }

    /**
     * Signed-in members open a profile screen: HomeProfileActivity when the
     * "WonderfieHome"/"profileType" config is "2", otherwise MemberProfileActivity. Other users
     * start login through the host activity, which must therefore be a MemberLoginBaseActivity.
     * Either branch then logs its own analytics label.
     */
    private void onProfileClick(View view) {
        int labelId;
        if (MemberManager.getInstance().isLoggedIn()) {
            Class<?> cls;
            String profileType = ConfigManager.getInstance().getConfig("WonderfieHome", "profileType");
            if ("2".equals(profileType)) {
                cls = HomeProfileActivity.class;
            } else {
                cls = MemberProfileActivity.class;
            }
            launch(cls);
            labelId = R.string.ga_member_profile;
        } else {
            ((MemberLoginBaseActivity) getActivity()).startLogin();
            labelId = R.string.ga_member_login;
        }
        trackEventById(labelId);
    }

    /**
     * 注册控件相关事件监听器
     */
    private void bindClickListeners() {
        // 个人信息栏
        userLayout.setOnClickListener(this::onProfileClick);

        // +Dock
        addLayout.setOnClickListener(this::onDockAddClick);

        // 提醒栏或公告图片
        newsClickListener = new View.OnClickListener() {
            // Picks one action by priority: a popup message opens the dialog, a message with a
            // redirect URL opens that link, and anything else, including no message at all, sends
            // the go-to-news-center action.
            @Override
            public void onClick(View v) {
                if(newsInfo!=null) {
                    if(newsInfo.isPopup()) {
                        showPreviewDialog();
                    } else if(!TextUtils.isEmpty(newsInfo.getRedirectUrl())) {
                        openNewsLink();
                    } else {
                        openHomeTab();
                    }
                } else {
                    openHomeTab();
                }
            }
        };
        newsLayout.setOnClickListener(newsClickListener);
        newsDefaultImage.setOnClickListener(newsClickListener);
    }

    private void refreshContent() {
        // 更新个人信息
        refreshUserInfo();
        // 刷新设备列表
        loadDevices();
        renderDevices();
        // 刷新最新消息
        updateNewsSection();
    }

    /**
     * userAvatar is null until onCreateView has run, so a call that arrives before that changes
     * nothing. A signed-in member with an empty name is shown by user id instead.
     */
    private void refreshUserInfo() {
        if(userAvatar!=null) {
            if(MemberManager.getInstance().isLoggedIn()) {
                MemberHelper.setDefaultAvatarIfEmpty(userAvatar);
                String name = MemberManager.getInstance().getName();
                if(TextUtils.isEmpty(name)) {
                    name = MemberManager.getInstance().getUserId();
                }
                userName.setText(name);
            } else {
                userAvatar.setTag("");
                userAvatar.setImageResource(R.drawable.member_user_default_pic);
                userName.setText(R.string.wf_home_login_hi);
            }
        }
    }

    /**
     * Needs all four conditions: fresh news has arrived, a message exists, it is marked as a
     * popup, and no dialog has opened yet for the current login state.
     */
    private void showPreviewIfReady() {
        if(newsLoaded && newsInfo!=null && newsInfo.isPopup() && !previewShown) {
            showPreviewDialog();
        }
    }

    /**
     * One card in the dock area. createView builds the list form and createGridView builds the
     * grid form. renderDevices picks which one to call.
     */
    private abstract static class DeviceItem {
        abstract View createView(BaseFragment fragment, ViewGroup container);
        abstract View createGridView(BaseFragment fragment, ViewGroup container, int index, int count);
    }

    /**
     * The only item when the member owns no docks. It opens the same add-dock screen as the
     * header's add button.
     */
    private static class AddItem extends DeviceItem {
        private AddItem() {
            super();
        }

        private static void onAddClick(BaseFragment fragment, View view) {
            fragment.launch(DockAddActivity.class);
            fragment.trackEventById(R.string.ga_dock_add);
        }

        @Override
        View createView(BaseFragment fragment, ViewGroup container) {
            LayoutInflater inflater = LayoutInflater.from(fragment.getContext());
            View view = inflater.inflate(R.layout.home_tab_devices_item_add, container, false);
            view.setOnClickListener(v -> onAddClick(fragment, v));
            return view;
        }

        /**
         * The grid form reuses the list layout, so index and count are ignored.
         */
        @Override
        View createGridView(BaseFragment fragment, ViewGroup container, int index, int count) {
            return createView(fragment, container);
        }
    }

    private static class DockEntry extends DeviceItem {
        String deviceId;
        DockItem dock;
        DockEntry(String deviceId, DockItem dock) {
            super();
            this.deviceId = deviceId;
            this.dock = dock;
        }

        private void onDockClick(BaseFragment fragment, View view) {
            DockManager.getInstance().openDockItemFragment(fragment, dock);
        }

        /**
         * Maps the tapped button's id to an analytics label and a task name, then passes the task
         * in a PageState bundle under "Task" to the camera screen for this dock's SDK ref. An id
         * outside the three live buttons leaves liveType null and does nothing.
         */
        private void onLiveClick(BaseFragment fragment, View view) {
            int gaId = -1;
            String liveType = null;
            int gvId = view.getId();
            if(gvId==R.id.ll_fblive) {
                gaId = R.string.ga_home_live_fb;
                liveType = "LiveFacebook";
            } else if(gvId==R.id.ll_ytlive) {
                gaId = R.string.ga_home_live_yt;
                liveType = "LiveYouTube";
            } else if(gvId==R.id.ll_rtlive) {
                gaId = R.string.ga_home_live_rt;
                liveType = "LiveRestream";
            }
            if(liveType!=null) {
                PageState pageState = new PageState();
                Bundle bundle = new Bundle();
                bundle.putString("Task", liveType);
                pageState.setSavedState(bundle);

                DockManager.getInstance().openCameraFragmentWithCallback(fragment, dock.getSdkRef(), pageState);
                fragment.trackEventById(gaId);
            }
        }

        /**
         * Handles a tap on the whole list card. A dock whose label equals the fixed literal
         * launches TeleprompterHomeActivity, and does so only if that class is present in the
         * build; otherwise the tap does nothing. Any other dock opens its own dock screen.
         */
        private void onTeleprompterClick(BaseFragment fragment, View view) {
            if ("提词器".equals(dock.getLabel())) {
                String clsName = TeleprompterHomeActivity.class.getCanonicalName();
                if(AppUtils.isClassAvailable(clsName)) {
                    fragment.launch(TeleprompterHomeActivity.class);
                }
            } else {
                DockManager.getInstance().openDockItemFragment(fragment, dock);
            }
        }

        @Override
        View createView(BaseFragment fragment, ViewGroup container) {
            LayoutInflater inflater = LayoutInflater.from(fragment.getContext());
            View view = inflater.inflate(R.layout.home_tab_devices_item_dock, container, false);
            ((ImageView) view.findViewById(android.R.id.icon)).setImageResource(ResourceIds.getDrawableId(fragment.getContext(), dock.getIcon()));
            // A name that matches a string resource is shown localized; a result of 0 or less
            // falls back to the raw name.
            int strId = ResourceIds.getStringId(fragment.getContext(), dock.getName());
            if(strId>0) {
                ((TextView) view.findViewById(android.R.id.title)).setText(strId);
            } else {
                ((TextView) view.findViewById(android.R.id.title)).setText(dock.getName());
            }
            view.setOnClickListener(v -> onTeleprompterClick(fragment, v));

            View fbLive = view.findViewById(R.id.ll_fblive);
            View ytLive = view.findViewById(R.id.ll_ytlive);
            View rtLive = view.findViewById(R.id.ll_rtlive);
            // Live buttons appear only on "FieBot" docks whose SDK ref isn't "PlugInCamera". Each
            // is shown when the "Gw"/"liveTypes" config contains its keyword as a substring, so
            // "facebook,youtube" shows the first two and hides restream.
            if("FieBot".equalsIgnoreCase(dock.getSdkId()) && !"PlugInCamera".equalsIgnoreCase(dock.getSdkRef())) {
                String types = ConfigManager.getInstance().getConfig("Gw", "liveTypes");
                fbLive.setVisibility(types.contains("facebook") ? View.VISIBLE : View.GONE);
                ytLive.setVisibility(types.contains("youtube") ? View.VISIBLE : View.GONE);
                rtLive.setVisibility(types.contains("restream") ? View.VISIBLE : View.GONE);
                View.OnClickListener listener = v -> onLiveClick(fragment, v);
                fbLive.setOnClickListener(listener);
                ytLive.setOnClickListener(listener);
                rtLive.setOnClickListener(listener);
            } else {
                fbLive.setVisibility(View.GONE);
                ytLive.setVisibility(View.GONE);
                rtLive.setVisibility(View.GONE);
            }
            return view;
        }

        @Override
        View createGridView(BaseFragment fragment, ViewGroup container, int index, int count) {
            LayoutInflater inflater = LayoutInflater.from(fragment.getContext());
            View view = inflater.inflate(R.layout.home_devices_gv_dock_item, container, false);
            ((ImageView) view.findViewById(android.R.id.icon)).setImageResource(ResourceIds.getDrawableId(fragment.getContext(), dock.getIcon()));
            int strId = ResourceIds.getStringId(fragment.getContext(), dock.getName());
            if(strId>0) {
                ((TextView) view.findViewById(android.R.id.title)).setText(strId);
            } else {
                ((TextView) view.findViewById(android.R.id.title)).setText(dock.getName());
            }
            view.setOnClickListener(v -> onDockClick(fragment, v));
            return view;
        }
    }

    /**
     * Builds one DockEntry per model id from DockManager, in the order it returns them. With no
     * models, a single AddItem goes in instead, so the render step always has at least one card.
     */
    private void loadDevices() {
        synchronized (this.devices) {
            this.devices.clear();
            List<String> deviceIds = DockManager.getInstance().getMyModels();
            if (deviceIds.size() > 0) {
                for (String deviceId : deviceIds) {
                    this.devices.add(new DockEntry(deviceId, DockManager.getInstance().getDockItem(deviceId)));
                }
            } else {
                this.devices.add(new AddItem());
            }
        }
    }

    private void renderDevices() {
        synchronized (this.devices) {
            this.dockLayout.removeAllViews();
            String displayType = ConfigManager.getInstance().getConfig("WonderfieHome", "devicesListType");
            // The grid starts a new row at every index divisible by 3, adds a 1dp horizontal
            // divider above each row after the first, and puts a 1dp vertical separator before
            // every cell that isn't first in its row. For five devices that gives rows of 3 and 2
            // with one divider between them. groupView is always set before the else branch uses
            // it, because index 0 starts a row.
            if("grid".equalsIgnoreCase(displayType)) {
                int index = 0;
                int count = this.devices.size();
                LinearLayout groupView = null;
                this.dockLayout.setBackgroundResource(R.drawable.home_devices_list_bg);
                int padding = AppUtils.dpToPixels(getContext(), 8f);
                this.dockLayout.setPadding(padding, padding, padding, padding);
                for (DeviceItem dev : this.devices) {
                    if (index % 3 == 0) {
                        if (index >= 3) {
                            View emptyView = new View(getContext());
                            emptyView.setBackgroundColor(getResources().getColor(R.color.list_divider));
                            this.dockLayout.addView(emptyView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPixels(getContext(), 1f)));
                        }
                        groupView = new LinearLayout(getContext());
                        this.dockLayout.addView(groupView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    } else {
                        View sepView = new View(getContext());
                        sepView.setBackgroundColor(getResources().getColor(R.color.list_divider));
                        groupView.addView(sepView, new LinearLayout.LayoutParams(AppUtils.dpToPixels(getContext(), 1f), LinearLayout.LayoutParams.MATCH_PARENT));
                    }
                    groupView.addView(dev.createGridView(this, groupView, index, count));
                    index++;
                }
            } else {
                // Resets the grid's background and padding, since dockLayout is reused across
                // refreshes.
                this.dockLayout.setBackgroundResource(android.R.color.transparent);
                this.dockLayout.setPadding(0, 0, 0, 0);
                for (DeviceItem dev : this.devices) {
                    this.dockLayout.addView(dev.createView(this, this.dockLayout));
                }
            }
        }
    }

    /**
     * Outside isZhTw both news views are hidden and nothing is requested. Otherwise the cached
     * message is drawn in one of three ways: no message shows the default icon and text; a default
     * message shows only the full-width banner image; any other message shows its icon (or the
     * default) and its HTML content.
     */
    private void updateNewsSection() {
        if(!isZhTw) {
            newsTitle.setVisibility(View.GONE);
            newsLayout.setVisibility(View.GONE);
        } else {
            newsTitle.setVisibility(View.VISIBLE);
            newsLayout.setVisibility(View.VISIBLE);
            newsInfo = HomeMessage.loadFromPrefs(getContext());
            if(!newsLoaded && !newsRequesting) {
                newsRequesting = true;
                new Thread(this::requestHomeMsg).start();
            }
            newsDefaultImage.setVisibility(View.GONE);
            newsLayout.setVisibility(View.VISIBLE);

            if(newsInfo==null) {
                newsImage.setImageResource(R.drawable.home_ic_vol);
                newsContent.setText(R.string.wf_home_msg_content_def);
                newsLayout.setOnClickListener(newsClickListener);
            } else if(newsInfo.isDefault()) {
                // The banner width is the screen width minus 48dp. It is captured before the async
                // image load so the callback can size the view from it.
                int deviceWidth = getResources().getDisplayMetrics().widthPixels
                        - AppUtils.dpToPixels(newsDefaultImage.getContext(), 48f);

                new ImageDisplayer().displayImageWithCallback(newsInfo.getImageUrl(), newsDefaultImage, (msg, result) -> resizeNewsImage(deviceWidth, msg, result));

                newsDefaultImage.setVisibility(View.VISIBLE);
                newsLayout.setVisibility(View.GONE);
            } else {
                if(!TextUtils.isEmpty(newsInfo.getImageUrl())) {
                    new ImageDisplayer().displayImage(newsInfo.getImageUrl(), newsImage);
                } else {
                    newsImage.setImageResource(R.drawable.home_ic_vol);
                }
                if(!TextUtils.isEmpty(newsInfo.getContent())) {
                    newsContent.setText(Html.fromHtml(newsInfo.getContent()));
                } else {
                    newsContent.setText("");
                }
            }

            // A popup that arrives while the tab is hidden is deferred to setUserVisibleHint.
            if(getUserVisibleHint()) {
                showPreviewIfReady();
            }
        }
    }

    private void openHomeTab() {
        WFApp.getInstance().sendAction(HomeTabActivity.ACTION_GO_NS_CENTER);
    }

    /**
     * The flag is set first, so the automatic trigger won't fire again even when this open came
     * from a tap. Any dialog still showing is dismissed before the reference is replaced, so it
     * isn't left on screen with no handle. The dialog is 0.8 of the screen width, e.g. 864 px on a
     * 1080 px screen.
     */
    private void showPreviewDialog() {
        previewShown = true;
        if(previewDialog!=null && previewDialog.isShowing()) {
            previewDialog.dismiss();
        }
        previewDialog = new Dialog(getContext(), R.style.PreviewDialog);
        LinearLayout container = new LinearLayout(getContext());
        previewDialog.setContentView(container, new ViewGroup.LayoutParams((int) (DeviceUtils.getScreenWidth(getContext())*0.8), ViewGroup.LayoutParams.WRAP_CONTENT));
        showHomeMsgDialog(container);
        previewDialog.show();
    }

    /**
     * Expects newsInfo to be non-null, which every caller of showPreviewDialog checks first. A
     * null title or null content becomes empty, and a null button text falls back to the confirm
     * string. The button follows the redirect only when one exists, and both buttons close the
     * dialog.
     */
    private void showHomeMsgDialog(LinearLayout container) {
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.home_msg_dialog, container, false);
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        View.OnClickListener clickListener = v -> {
            if (v.getId() == R.id.btn_close) {
                previewDialog.dismiss();
            } else if (v.getId() == android.R.id.button1) {
                if(newsInfo!=null && !TextUtils.isEmpty(newsInfo.getRedirectUrl())) {
                    openNewsLink();
                }
                previewDialog.dismiss();
            }
        };

        view.findViewById(R.id.btn_close).setOnClickListener(clickListener);
        view.findViewById(android.R.id.button1).setOnClickListener(clickListener);

        String t = newsInfo.getPopupTitle();
        String c = newsInfo.getContent();
        String b = newsInfo.getPopupButton();
        if(t==null) t = "";
        if(c==null) c = "";
        if(b==null) b = getString(R.string.wf_basic_confirm);
        ((TextView) view.findViewById(android.R.id.title)).setText(t);
        ((TextView) view.findViewById(android.R.id.content)).setText(Html.fromHtml(c));
        ((Button) view.findViewById(android.R.id.button1)).setText(b);
    }

    /**
     * A redirect containing "j=experienceCenter" goes to the news center tab instead of a page.
     * Other URLs pass through HomeRedirect first and open in NsWebActivity only if the result is
     * an http or https URL; otherwise nothing opens.
     */
    private void openNewsLink() {
        String url = newsInfo.getRedirectUrl();
        if(url!=null && url.contains("j=experienceCenter")) {
            openHomeTab();
        } else {
            url = HomeRedirect.getInstance().buildRedirectUrl(newsInfo.getRedirectUrl());
            if(URLUtil.isNetworkUrl(url)) {
                PageState pageState = new PageState();
                pageState.setSavedState(NsWebActivity.createArguments(url, getString(R.string.wf_home_ns)));
                launchClassWithParams(pageState, NsWebActivity.class);
            }
        }
    }

    /**
     * Runs on the worker thread started by updateNewsSection, and the result comes back as a
     * broadcast. Clearing the flag after request() returns lets a later redraw try again if no
     * success has set newsLoaded.
     */
    private void requestHomeMsg() {
        new getHomeMsg(getContext()).request();
        newsRequesting = false;
    }

    /**
     * Scales the banner to the fixed width while keeping the bitmap's aspect ratio. A width of
     * 1032 px and an 800×400 bitmap give a height of 1032*400/800 = 516 px. A missing bitmap, or
     * one with zero width, leaves the size unchanged, which also avoids dividing by zero.
     */
    private void resizeNewsImage(int width, Message msg, Message r) {
        if(r.obj!=null) {
            Bitmap bitmap = (Bitmap) r.obj;
            if(bitmap.getWidth()>0) {
                newsDefaultImage.getLayoutParams().width = width;
                newsDefaultImage.getLayoutParams().height = width * bitmap.getHeight() / bitmap.getWidth();
            }
        }
    }

    @Override
    protected void onActionReceived(Context context, Intent intent) {
        String action = intent.getAction();
        // Clears the avatar tag before refreshing the header.
        if("com.galnovio.wonderfie.action.member_updatephoto".equals(action)) {
            userAvatar.setTag("");
            refreshUserInfo();
        } else if(getHomeMsg.ACTION_GET_HOME_MSG_SUCCESS.equals(action)) {
            newsLoaded = true;
            updateNewsSection();
        }
    }

    @Override
    protected void addActions(IntentFilter filter) {
        addActionIfPresent("com.galnovio.wonderfie.action.member_updatephoto", filter);
        addActionIfPresent(getHomeMsg.ACTION_GET_HOME_MSG_SUCCESS, filter);
        addActionIfPresent(getHomeMsg.ACTION_GET_HOME_MSG_FAILED, filter);
    }

    /**
     * Opts into BaseFragment's login receiver.
     */
    @Override
    protected boolean needsLoginReceiver() {
        return true;
    }

    /**
     * Resets all three news flags, so the new account's news is fetched and its popup can show
     * once more.
     */
    @Override
    public void onLogin() {
        refreshUserInfo();
        newsLoaded = false;
        newsRequesting = false;
        previewShown = false;
        updateNewsSection();
    }

    @Override
    public void onLogout() {
        refreshUserInfo();
        newsLoaded = false;
        newsRequesting = false;
        previewShown = false;
        updateNewsSection();
    }

    /**
     * isZhTw is decided once per fragment instance: either the "WonderfieNs"/"force" config is
     * "true", or the locale is zh-TW while DeviceUtils.isChineseLocale() is false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean forceShow = "true".equalsIgnoreCase(ConfigManager.getInstance().getConfig("WonderfieNs", "force"));
        String lang = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        isZhTw = forceShow || (!DeviceUtils.isChineseLocale() && "zh".equalsIgnoreCase(lang) && "tw".equalsIgnoreCase(country));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView==null) {
            rootView = inflater.inflate(R.layout.home_tab_devies, container, false);
            // Adds the status-bar height to the top padding. This runs only on the first inflate,
            // so the padding doesn't grow on later calls.
            rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop()+ ScreenUtil.getStatusBarHeight(getResources()), rootView.getPaddingRight(), rootView.getPaddingBottom());
            rootView.findViewById(R.id.tv_news).setSelected(true);

            newsTitle = rootView.findViewById(R.id.tv_news_title);

            newsLayout = rootView.findViewById(R.id.ll_news);
            newsImage = newsLayout.findViewById(R.id.iv_news);
            newsContent = newsLayout.findViewById(R.id.tv_news);

            newsDefaultImage = rootView.findViewById(R.id.iv_news_default);

            userLayout = rootView.findViewById(R.id.ll_user);
            userAvatar = userLayout.findViewById(R.id.iv_user);
            userName = userLayout.findViewById(R.id.tv_name);

            addLayout = rootView.findViewById(R.id.fl_add);
            dockLayout = rootView.findViewById(R.id.ll_dock);

            // The header's add button is hidden unless "WonderfieHome"/"showDockManage" is "true".
            if(!"true".equalsIgnoreCase(ConfigManager.getInstance().getConfig("WonderfieHome", "showDockManage"))) {
                addLayout.setVisibility(View.GONE);
            }

            // 注册控件相关事件监听器
            bindClickListeners();
        }
        return rootView;
    }

    /**
     * Dismisses any open news dialog so it doesn't outlive the view. Clearing the field lets the
     * next showPreviewDialog start fresh.
     */
    @Override
    public void onDestroyView() {
        if(previewDialog!=null && previewDialog.isShowing()) {
            previewDialog.dismiss();
        }
        previewDialog = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 刷新动态内容
        refreshContent();
    }

    /**
     * When the tab becomes visible, shows a popup that arrived while the tab was hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            showPreviewIfReady();
        }
    }
}
