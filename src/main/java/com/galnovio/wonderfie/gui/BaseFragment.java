/*
 * Base fragment that wraps each subclass layout in a shared container with an optional title bar,
 * a separate edit-mode title row, and a broadcast receiver for login, logout and custom actions.
 * onCreateView inflates the base layout, a select variant when isSelectMode is true, adds the
 * subclass layout or extra view, then fills the title bar from overridable getters and buttons
 * queued with addTitleButton. Launch and tracking calls are forwarded to the host activity, which
 * the casts require to be a BaseActivity. enterEditMode and exitEditMode swap between the normal
 * and edit title rows and notify the callbacks from setCallbacks; EditTitleHelper draws its
 * buttons during construction, so the fragment view must already exist.
 */
package com.galnovio.wonderfie.gui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfiebasic.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint("NewApi")
public class BaseFragment extends Fragment {

    /**
     * True from enterEditMode until exitEditMode.
     */
    private boolean editMode = false;

    /**
     * Set by enterEditMode; exitEditMode calls its onClose and clears it.
     */
    private EditTitleHelper editHelper;

    /**
     * Both callbacks are called with two null messages, so they carry no data beyond the event
     * itself.
     */
    private MessageCallback enterCallback;
    private MessageCallback exitCallback;

    /**
     * Read only when onCreateView builds the title bar, so buttons added later appear only if the
     * view is created again.
     */
    private List<ItemData> titleButtons;

    /**
     * Stays null unless at least one action was registered while an activity was attached.
     */
    private BroadcastReceiver actionReceiver;

    public boolean isEditable() {
        return false;
    }

    /**
     * -1 makes onCreateView use createExtraView instead of inflating a layout.
     */
    protected int getLayoutResId() {
        return -1;
    }

    /**
     * Forwards to the host, whose page name labels the event.
     */
    public void trackEvent(int resId, String desc) {
        ((BaseActivity) getActivity()).trackEvent(resId, desc);
    }

    /**
     * Called from onCreate before the receiver is registered.
     */
    protected void onInit() {
    }

    protected void onActionReceived(Context context, Intent intent) {
    }

    protected void addActions(IntentFilter filter) {
    }

    public void launchClassWithParams(PageState pageState, Class clss) {
        launchByNameWithParams(pageState, clss.getName());
    }

    public void launch(Class clss) {
        launchClassWithParams(null, clss);
    }

    public void launchForResult(Class clss, int requestCode) {
        launchNameForResult(clss.getName(), requestCode);
    }

    public void launchByNameWithParams(PageState pageState, String name) {
        // A detached fragment starts nothing. A request code other than -1 starts for a result
        // from the fragment itself; otherwise, including a null pageState, the host's
        // startWithParams applies the stack handling and slide animation.
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(getActivity(), name);
        if (pageState != null) {
            Bundle state = pageState.getSavedState();
            if (state != null) {
                intent.putExtras(state);
            }
            int requestCode = pageState.getRequestCode();
            if (requestCode != -1) {
                startActivityForResult(intent, requestCode);
            } else {
                if (getActivity() == null) {
                    return;
                }
                ((BaseActivity) getActivity()).startWithParams(pageState,
                        intent);
            }
        } else {
            if (getActivity() == null) {
                return;
            }
            ((BaseActivity) getActivity()).startWithParams(pageState, intent);
        }
    }

    public void launchByName(String name) {
        launchByNameWithParams(null, name);
    }

    public void launchNameForResult(String name, int requestCode) {
        // Starts for a result with no stack handling and no "startActivityDef" marker.
        Intent intent = new Intent();
        intent.setClassName(getActivity(), name);
        startActivityForResult(intent, requestCode);
    }

    protected void addActionIfPresent(String action, IntentFilter filter) {
        if (!TextUtils.isEmpty(action)) {
            filter.addAction(action);
        }
    }

    protected boolean needsLoginReceiver() {
        return false;
    }

    public void onLogin() {
    }

    public void onLogout() {
    }

    public void trackEventById(int resId) {
        ((BaseActivity) getActivity()).trackEventById(resId);
    }

    @SuppressLint("InflateParams")
    public void enterEditMode(final EditTitleHelper helper) {
        // Shows the edit title row and hides the normal one; the helper's buttons were already
        // drawn by its constructor, and its close button leads to exitEditMode.
        getView().findViewById(R.id.ll_edit_title).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.ll_title).setVisibility(View.GONE);
        getView().findViewById(R.id.title_edit_iv_close).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        exitEditMode();
                    }
                });
        editHelper = helper;
        editMode = true;
        // 编辑模式
        if (enterCallback != null) {
            enterCallback.handleCallBack(null, null);
        }
    }

    protected boolean isTitleBarVisible() {
        return false;
    }

    protected boolean hasBackButton() {
        return false;
    }

    protected int getBackIconRes() {
        return -1;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        int baselayout = R.layout.basefragment;
        // Select mode uses a different base layout whose title includes the ll_name area wired
        // below.
        if (isSelectMode()) {
            baselayout = R.layout.basefragment_select;
        }
        LinearLayout base = (LinearLayout) LayoutInflater.from(getActivity())
                .inflate(baselayout, container, false);
        int layoutId = getLayoutResId();
        // A layout id is inflated straight into the base LinearLayout below the title; otherwise
        // createExtraView's view is appended, and null leaves only the title.
        if (layoutId != -1) {
            // 加载布局
            LayoutInflater.from(getActivity()).inflate(layoutId, base, true);
        } else {
            // 加载内容
            View contentView = createExtraView();
            if (contentView != null) {
                base.addView(contentView);
            }
        }
        setupTitleBarViews(base);
        return base;
    }

    protected boolean isSelectMode() {
        return false;
    }

    private void setupTitleBarViews(View base) {
        // With neither select mode nor a visible title bar, the title row is left as the layout
        // defines it.
        if ((isSelectMode() || isTitleBarVisible())) {
            RelativeLayout rlTitle = (RelativeLayout) base
                    .findViewById(R.id.rl_title_main);
            if (isSelectMode()) {
                LinearLayout llName = (LinearLayout) rlTitle
                        .findViewById(R.id.ll_name);
                if (llName != null) {
                    llName.setOnClickListener(createNameClickListener());
                }
            }

            rlTitle.setVisibility(View.VISIBLE);

            View titleView = createTitleView();
            // A custom title view replaces everything in ll_title and skips the back button, title
            // text and title buttons altogether.
            if (titleView != null) {
                LinearLayout llTitle = (LinearLayout) base
                        .findViewById(R.id.ll_title);
                llTitle.removeAllViews();
                llTitle.addView(titleView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            } else {
                ImageView ivBack = (ImageView) base
                        .findViewById(R.id.title_iv_back);
                // Without a back button the divider goes too. Otherwise a back icon of -1 keeps
                // the layout's icon, and a null listener falls back to finishing the host
                // activity.
                if (!hasBackButton()) {
                    ivBack.setVisibility(View.GONE);
                    base.findViewById(R.id.back_divider).setVisibility(
                            View.GONE);
                } else {
                    int backIcon = getBackIconRes();
                    if (backIcon != -1) {
                        ivBack.setImageResource(backIcon);
                    }
                    View.OnClickListener backClickListener = getTitleClickListener();
                    if (backClickListener == null) {
                        backClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getActivity().finish();
                            }
                        };
                    }
                    ivBack.setOnClickListener(backClickListener);
                }

                String title = getTitleString();
                // An empty title keeps whatever text the layout already holds.
                if (!TextUtils.isEmpty(title)) {
                    TextView tvTitle = (TextView) base
                            .findViewById(R.id.title_tv_title);
                    tvTitle.setText(title);
                }

                LinearLayout llTitleBtnArea = (LinearLayout) base
                        .findViewById(R.id.ll_title);
                // Title buttons fill ll_title, and each click reports the button's item id to
                // onTitleButtonClick.
                buildTitleButtons(titleButtons, llTitleBtnArea,
                        new MessageCallback() {

                            @Override
                            public void handleCallBack(Message from,
                                    Message to) {
                                onTitleButtonClick(to.arg1);
                            }
                        });
            }
        }
    }

    protected View.OnClickListener getTitleClickListener() {
        return null;
    }

    protected View.OnClickListener createNameClickListener() {
        return null;
    }

    protected String getTitleString() {
        return "";
    }

    protected void onTitleButtonClick(int buttonId) {
    }

    protected View createTitleView() {
        return null;
    }

    protected void addTitleButton(ItemData itemData) {
        // The list is created even for a null item, which is then ignored.
        if (titleButtons == null) {
            titleButtons = new ArrayList<ItemData>();
        }
        if (itemData != null) {
            titleButtons.add(itemData);
        }
    }

    /**
     * 创建附加视图
     */
    protected View createExtraView() {
        return null;
    }

    /**
     * Adds one view per item to the row. Items with type > 0 become image buttons; otherwise
     * the item's text is used. The item id becomes the view id and is passed back in Message.arg1.
     * An empty or null list adds nothing.
     */
    private void buildTitleButtons(List<ItemData> buttons, LinearLayout view,
            MessageCallback mc) {
        if (buttons != null) {
            int size = buttons.size();
            if (size == 0) {
                return;
            }
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Every button gets 10dp padding on both sides and fills the row height.
            int padding = AppUtils.dpToPx(getActivity(), 10f);
            for (int i = 0; i < size; i++) {
                final ItemData item = buttons.get(i);
                // A 2x24dp divider goes before every item but the first, even if that item is then
                // skipped; items with an icon, no text and text yield two dividers and two
                // buttons.
                if (i != 0) {
                    View btnDivider = new View(getActivity());
                    int width = AppUtils.dpToPx(getActivity(), 2f);
                    int height = AppUtils.dpToPx(getActivity(), 24f);
                    btnDivider.setBackgroundResource(R.drawable.basic_ic_title_line);
                    view.addView(btnDivider, width, height);
                }

                View button = null;
                // The type field doubles as the drawable resource id; text buttons use white 14dp
                // text centred in the button.
                int btnId = item.type;
                if (btnId > 0) {
                    // 使用图标
                    button = new ImageView(getActivity());
                    button.setBackgroundResource(R.drawable.basic_title_btn_bg);
                    ((ImageView) button).setImageResource(btnId);
                } else {
                    // 文本按钮
                    String btnText = item.label;
                    if (!TextUtils.isEmpty(btnText)) {
                        button = new TextView(getActivity());
                        ((TextView) button).setTextColor(Color.WHITE);
                        ((TextView) button).setGravity(Gravity.CENTER);
                        ((TextView) button).setTextSize(AppUtils.roundDp(
                                getActivity(), 14f));
                        button.setBackgroundResource(R.drawable.basic_title_btn_bg);
                        ((TextView) button).setText(btnText);
                    }
                }
                if (button == null) {
                    continue;
                }
                // The click sends this same id in Message.arg1, so it must be unique within a row
                // for callers to tell buttons apart.
                button.setId(item.id);
                button.setPadding(padding, 0, padding, 0);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null callback leaves the buttons clickable but without any effect.
                        if (mc != null) {
                            Message msg = new Message();
                            msg.arg1 = item.id;
                            mc.handleCallBack(null, msg);
                        }
                    }
                });
                view.addView(button, params);
            }
        }
    }

    // Fragment life cycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens after onInit, so state set there can shape the filter built through
        // addActions.
        onInit();
        registerActionReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver was registered on the host activity, so it can only be unregistered through
        // an attached activity.
        if (actionReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(actionReceiver);
        }
    }

    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        if (needsLoginReceiver()) {
            addActionIfPresent("com.galnovio.wonderfie.action.login", filter);
            addActionIfPresent("com.galnovio.wonderfie.action.logout", filter);
        }
        addActions(filter);
        Iterator<String> actionIterator = filter.actionsIterator();
        if (actionIterator != null && actionIterator.hasNext()
                && getActivity() != null) {
            getActivity().registerReceiver(getActionReceiver(), filter);
        }
    }

    private BroadcastReceiver getActionReceiver() {
        // Dispatches login and logout to their hooks and any other action to onActionReceived.
        if (actionReceiver == null) {
            actionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if ("com.galnovio.wonderfie.action.login".equals(action)) {
                        onLogin();
                    } else if ("com.galnovio.wonderfie.action.logout".equals(action)) {
                        onLogout();
                    } else {
                        onActionReceived(context, intent);
                    }
                }
            };
        }
        return actionReceiver;
    }

    protected TextView getTitleTextView() {
        // Needs the view to exist; the lookup is not cached.
        return (TextView) getView().findViewById(R.id.title_tv_title);
    }

    /**
     * Non-static, so it uses the fragment's view and buildTitleButtons. buildButtons is called
     * from this constructor, before the implementing subclass's field initialisers run; it fills
     * the list through addButton, which is then drawn into the edit button area, with clicks going
     * to onButtonClick.
     */
    public abstract class EditTitleHelper {

        private List<ItemData> buttons;

        public EditTitleHelper() {
            buildButtons();
            LinearLayout llButtonArea = (LinearLayout) getView().findViewById(
                    R.id.ll_edit_title_btn_area);
            buildTitleButtons(buttons, llButtonArea, new MessageCallback() {
                @Override
                public void handleCallBack(Message from, Message to) {
                    onButtonClick(to.arg1);
                }
            });
        }

        public abstract void buildButtons();

        public abstract void onButtonClick(int buttonId);

        /**
         * Only buttons added before the constructor draws them, that is during buildButtons, ever
         * appear; null items are ignored.
         */
        public void addButton(ItemData itemData) {
            if (buttons == null) {
                buttons = new ArrayList<ItemData>();
            }
            if (itemData != null) {
                buttons.add(itemData);
            }
        }

        public void setTitle(String title) {
            ((TextView) getView().findViewById(R.id.title_edit_tv_title))
                    .setText(title);
        }

        public void setCloseIcon(int closeIcon) {
            ((ImageView) getView().findViewById(R.id.title_edit_iv_close))
                    .setImageResource(closeIcon);
        }

        /**
         * Called by exitEditMode before the helper is dropped.
         */
        public abstract void onClose();
    }

    protected EditTitleHelper getEditHelper() {
        return editHelper;
    }

    /**
     * The edit button area is emptied so the next helper starts with a blank row. Without a prior
     * enterEditMode this still swaps the rows, skips onClose and fires exitCallback last.
     */
    public void exitEditMode() {
        ((LinearLayout) getView().findViewById(R.id.ll_edit_title))
                .setVisibility(View.GONE);
        ((LinearLayout) getView().findViewById(R.id.ll_edit_title_btn_area))
                .removeAllViews();
        getView().findViewById(R.id.ll_title).setVisibility(View.VISIBLE);
        if (editHelper != null) {
            editHelper.onClose();
            editHelper = null;
        }
        editMode = false;
        if (exitCallback != null) {
            exitCallback.handleCallBack(null, null);
        }
    }

    /**
     * Either callback may be null, which skips that notification.
     */
    public void setCallbacks(MessageCallback enterCallback,
            MessageCallback exitCallback) {
        this.enterCallback = enterCallback;
        this.exitCallback = exitCallback;
    }

    public boolean isEditMode() {
        return editMode;
    }

}
