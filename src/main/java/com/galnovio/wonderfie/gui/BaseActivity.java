/*
 * Base activity that fixes the create sequence for subclasses and routes page launches, analytics,
 * broadcasts and memory trimming through overridable hooks. onCreate is final: it pushes the
 * activity onto ActivityStack, then runs onBeforeCreate, the platform create, the content view,
 * the action bar, onInitViews, receiver registration and onAfterCreate, in that order. Launch
 * methods build an Intent by class name and either start it for a result or pass it to
 * startWithParams, which may clear or trim ActivityStack first. Requests added as releasables are
 * aborted when the activity finishes. onStop and onResume share an app_background preference flag
 * so that the IAppTrigger classes are told when the app leaves the foreground and again on the
 * first resume after that.
 */
package com.galnovio.wonderfie.gui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galnovio.wonderfie.IAppTrigger;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.ActivityStack;
import com.galnovio.wonderfie.activity.Analytics;
import com.galnovio.wonderfie.api2.HttpRequest;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.WorkerThread;
import com.galnovio.wonderfiebasic.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity 基类
 */
public abstract class BaseActivity extends FragmentActivity implements
        ToggleListener {

    /**
     * Created lazily by addReleasable and set back to null by releaseItemsAsync once the activity
     * finishes, so null and empty both mean nothing to abort.
     */
    private List<HttpRequest> releasables;

    /**
     * Filled on the first getTitleView call; the lookup only succeeds once setupTitleBar has
     * installed the custom title view.
     */
    private TextView titleTextView;

    private ImageView titleIconView;

    /**
     * Set by onLowMemory or onToggle; onResume checks it to run onRestoreAfterLowMemory once and
     * re-arm onReset.
     */
    private boolean lowMemoryFlag = false;

    /**
     * Set by onReset so that onTrimMemory is posted at most once. Only onResume clears it, and
     * only after a low-memory event.
     */
    private boolean trimPending = false;

    /**
     * True only when the launching intent carried the "startActivityDef" extra, which
     * startWithParams and startActivityWithSlide add; bindBackListener swaps the back arrow for a
     * close icon when it is false.
     */
    private boolean startedByActivity;

    /**
     * Stays null unless registerActionReceiver found at least one action, and onDestroy
     * unregisters only a non-null receiver.
     */
    private BroadcastReceiver actionReceiver;

    /**
     * Used as the page name for every analytics event and, when non-null, for screen tracking in
     * onResume.
     */
    protected abstract String getPageName();

    /**
     * -1 means no layout resource, and setupContentView then falls back to getContentView.
     */
    protected int getLayoutResId() {
        return -1;
    }

    /**
     * The string resource becomes the event name and desc its description, both under this page's
     * name.
     */
    public void trackEvent(int resId, String desc) {
        Analytics.getInstance().trackEvent(getPageName(), getString(resId),
                desc);
    }

    public void trackEventById(int resId) {
        Analytics.getInstance().trackEvent(getPageName(), getString(resId), "");
    }

    public void trackEventText(String message) {
        Analytics.getInstance().trackEvent(getPageName(), message, "");
    }

    /**
     * Receives every registered action except the login and logout actions, which go to onLogin
     * and onLogout instead.
     */
    protected void onActionReceived(Context context, Intent intent) {
    }

    /**
     * Subclasses add actions here; the receiver is registered only if the filter ends up holding
     * at least one action.
     */
    protected void addActions(IntentFilter filter) {
    }

    /**
     * Runs after the activity is pushed onto ActivityStack but before super.onCreate and before
     * any content view is set.
     */
    protected void onBeforeCreate(Bundle savedInstanceState) {
    }

    /**
     * A null pageState means a plain slide launch. A dirty state finishes all other stacked
     * activities; otherwise a non-empty class name pops the stack above that class. In both cases
     * this activity is taken off the stack first and finished by its own finish call after the new
     * activity starts. A pending state also finishes this activity even when the stack is left
     * unchanged.
     */
    public void startWithParams(PageState pageState, Intent intent) {
        if (pageState == null) {
            startActivityWithSlide(intent);
            return;
        }
        boolean finish = false;
        if (pageState.isDirty()) {
            ActivityStack.getInstance().remove(this);
            ActivityStack.getInstance().finishAll();
            finish = true;
        } else {
            String cls = pageState.getClassName();
            if (!TextUtils.isEmpty(cls)) {
                ActivityStack.getInstance().remove(this);
                ActivityStack.getInstance().popAbove(cls);
                finish = true;
            }
        }
        // With a null intent the stack changes above still happen, but nothing is started and this
        // activity is not finished.
        if (intent == null) {
            return;
        }
        intent.putExtra("startActivityDef", true);
        startActivity(intent);
        if (finish || pageState.isPending()) {
            finish();
        }
        // The slide animation is set after startActivity and any finish, so it applies to this
        // transition.
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_static);
    }

    /**
     * 跳转Activity
     */
    public void launchClassWithParams(PageState pageState, Class clss) {
        launchByNameWithParams(pageState, clss.getName());
    }

    /**
     * 跳转Activity
     */
    public void launch(Class clss) {
        launchClassWithParams(null, clss);
    }

    /**
     * 带返回跳转Activity
     */
    public void launchForResult(Class clss, int requestCode) {
        launchNameForResult(clss.getName(), requestCode);
    }

    /**
     * Saved state from pageState is copied into the extras. A request code other than -1 starts
     * for a result and skips startWithParams, so that path gets no stack handling, no
     * "startActivityDef" marker and no slide animation.
     */
    public void launchByNameWithParams(PageState pageState, String name) {
        Intent intent = new Intent();
        intent.setClassName(this, name);
        if (pageState != null) {
            Bundle state = pageState.getSavedState();
            if (state != null) {
                intent.putExtras(state);
            }
            int requestCode = pageState.getRequestCode();
            if (requestCode != -1) {
                startActivityForResult(intent, requestCode);
            } else {
                startWithParams(pageState, intent);
            }
        } else {
            startActivityWithSlide(intent);
        }
    }

    public void launchByName(String name) {
        launchByNameWithParams(null, name);
    }

    /**
     * No marker extra is added here, so the launched BaseActivity sees startedByActivity as false
     * and shows a close icon.
     */
    public void launchNameForResult(String name, int requestCode) {
        Intent intent = new Intent();
        intent.setClassName(this, name);
        startActivityForResult(intent, requestCode);
    }

    protected void addActionIfPresent(String action, IntentFilter filter) {
        // Null or empty actions are skipped, so an unset action string never reaches the filter.
        if (!TextUtils.isEmpty(action)) {
            filter.addAction(action);
        }
    }

    /**
     * 设置需要回收的项目，会在Activity被销毁时处理，以释放资源
     */
    public void addReleasable(HttpRequest item) {
        if (releasables == null) {
            releasables = new ArrayList<HttpRequest>();
        }
        releasables.add(item);
    }

    public void removeReleasable(HttpRequest item) {
        if (releasables != null) {
            releasables.remove(item);
        }
    }

    /**
     * 释放项目
     */
    private void releaseItems() {
        // Aborts each non-null request and then empties the list; the caller must make sure the
        // list is non-null.
        int size = releasables.size();
        for (int i = 0; i < size; i++) {
            HttpRequest at = releasables.get(i);
            if (at != null) {
                at.abort();
            }
        }
        releasables.clear();
    }

    /**
     * 设置actionbar
     */
    protected void setupActionBar() {
        // Without an action bar, for example under a theme that has none, setupTitleBar is never
        // reached and the title views stay unfound.
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        // 去除logo
        actionBar.setDisplayShowHomeEnabled(false);
        // 去除标题
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        // 强制显示overview button
        disablePermanentMenuKey();
        setupTitleBar();
    }

    protected void setTitleIcon(int iconRes) {
        // A positive resource id shows the icon and hides the text; 0, the default from
        // getTitleIconRes, shows the text and hides the icon.
        if (iconRes > 0) {
            getTitleView().setVisibility(View.GONE);
            getTitleIconView().setImageResource(iconRes);
            getTitleIconView().setVisibility(View.VISIBLE);
        } else {
            getTitleView().setVisibility(View.VISIBLE);
            getTitleIconView().setVisibility(View.GONE);
        }
    }

    protected void setTitleText(String title) {
        // Always makes the text visible; setupTitleBar calls setTitleIcon after this, so a title
        // icon still hides it.
        TextView tv = getTitleView();
        tv.setText(title);
        tv.setVisibility(View.VISIBLE);
    }

    protected TextView getTitleView() {
        // A failed lookup is not cached because the field stays null, so a later call tries again.
        if (titleTextView == null) {
            titleTextView = (TextView) findViewById(R.id.title_tv_title);
        }
        return titleTextView;
    }

    protected ImageView getTitleIconView() {
        if (titleIconView == null) {
            titleIconView = (ImageView) findViewById(R.id.title_iv_title);
        }
        return titleIconView;
    }

    protected String getTitleText() {
        return "";
    }

    protected int getTitleIconRes() {
        return 0;
    }

    protected void onInitViews(Bundle savedInstanceState) {
    }

    /**
     * The "startActivityDef" extra lets the started BaseActivity set startedByActivity, which
     * decides its back icon.
     */
    private void startActivityWithSlide(Intent intent) {
        if (intent == null) {
            return;
        }
        intent.putExtra("startActivityDef", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_static);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // Pushed first, so onBeforeCreate and every later hook already find this activity in
        // ActivityStack.
        ActivityStack.getInstance().push(this);
        onBeforeCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Read after super.onCreate, so the marker is known before setupActionBar binds the back
        // button.
        startedByActivity = getIntent().getBooleanExtra(
                "startActivityDef", false);
        setupContentView(savedInstanceState);
        setupActionBar();
        onInitViews(savedInstanceState);
        registerActionReceiver();
        onAfterCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver goes at every destroy, a configuration change too; the other cleanup runs
        // only when the activity is finishing.
        if (actionReceiver != null) {
            unregisterReceiver(actionReceiver);
        }
        if (isFinishing()) {
            // onReset posts onTrimMemory, requests are aborted, and the empty View detaches the
            // old view tree from the window before a collection is requested.
            onReset();
            releaseItemsAsync();
            setContentView(new View(this));
            System.gc();
            System.runFinalization();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Removal happens at finish time, so ActivityStack drops the activity before onDestroy
        // runs.
        ActivityStack.getInstance().remove(this);
    }

    protected void onAfterCreate(Bundle savedInstanceState) {
    }

    protected void setupContentView(Bundle savedInstanceState) {
        // Layout id -1 uses getContentView, whose default returns null.
        int layoutId = getLayoutResId();
        if (layoutId != -1) {
            setContentView(layoutId);
        } else {
            setContentView(getContentView());
        }
    }

    protected View getContentView() {
        return null;
    }

    @Override
    public void onReset() {
        // runOnUiThread runs onTrimMemory at once when already on the UI thread and posts it
        // otherwise.
        if (trimPending) {
            return;
        }
        trimPending = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onTrimMemory();
            }
        });
    }

    private void releaseItemsAsync() {
        // On the main thread the aborts move to a new thread, which nulls the list when it is
        // done; off the main thread they run inline.
        if (releasables != null && releasables.size() != 0) {
            if (DeviceUtils.isMainThread()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        releaseItems();
                        releasables = null;
                    }
                }).start();
                return;
            } else {
                releaseItems();
            }
        }
        releasables = null;
    }

    protected void onTrimMemory() {
    }

    /**
     * Called once from the first onResume after a low-memory event or after onToggle(true).
     */
    protected void onRestoreAfterLowMemory() {
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The flag is set before onReset, so the next onResume restores even when trimPending made
        // onReset return early.
        lowMemoryFlag = true;
        onReset();
    }

    /**
     * 解决action bar中图标无法显示的问题
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Only action bar menus whose class is named MenuBuilder are changed; any reflection
        // failure is swallowed and the menu opens as usual.
        if (featureId == Window.FEATURE_ACTION_BAR
                && menu != null
                && menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                Method m = menu.getClass().getDeclaredMethod(
                        "setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (Exception e) {
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * 强制显示menu(overview) key
     */
    private void disablePermanentMenuKey() {
        try {
            // Clears the permanent-menu-key field through reflection so the overflow button
            // appears; a failure is only logged.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String pageName = getPageName();
        // A null page name skips screen tracking only.
        if (pageName != null) {
            Analytics.getInstance().trackScreen(this, pageName);
        }

        /**
         * 若首次低内存时，执行恢复
         */
        if (lowMemoryFlag) {
            // Clearing trimPending re-arms onReset for the next low-memory event.
            lowMemoryFlag = false;
            trimPending = false;
            onRestoreAfterLowMemory();
        }
        SharedPreferences prefs = WFApp.getInstance().getPreferences();
        // Set by onStop when the app left the foreground. It is cleared with commit before the
        // triggers run, so only the first resume after that fires them.
        if (prefs.getBoolean("app_background", false)) {
            prefs.edit().putBoolean("app_background", false)
                    .commit();
            String[] triggerClasses = IAppTrigger.triggers;
            for (int i = 0; i < triggerClasses.length; i++) {
                try {
                    // Each trigger class is instantiated reflectively and needs a public
                    // no-argument constructor; a failing class is logged and the loop continues.
                    IAppTrigger foreground = (IAppTrigger) Class
                            .forName(triggerClasses[i]).newInstance();
                    foreground.foreground();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            WorkerThread.wakeAllThreads();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Checked after this activity stops, so the background triggers fire only when no activity
        // of the app is still in the foreground.
        if (!DeviceUtils.isAppInForeground()) {
            WFApp.getInstance().getPreferences().edit()
                    .putBoolean("app_background", true).commit();
            String[] triggerClasses = IAppTrigger.triggers;
            for (int i = 0; i < triggerClasses.length; i++) {
                try {
                    IAppTrigger background = (IAppTrigger) Class
                            .forName(triggerClasses[i]).newInstance();
                    background.background();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Checked first in setupTitleBar and overrides showBackButton and showCloseButton.
     */
    protected boolean isHomeButtonMode() {
        return false;
    }

    protected boolean showBackButton() {
        return true;
    }

    protected boolean needsLoginReceiver() {
        return false;
    }

    protected boolean showCloseButton() {
        return false;
    }

    /**
     * Title ids are found with findViewById once the inflated title_back view is the action bar's
     * custom view. Modes are tried in order: home, back (the default, as showBackButton returns
     * true), close, then none.
     */
    protected void setupTitleBar() {
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams")
        final View view = inflater.inflate(R.layout.title_back, null);
        getActionBar().setCustomView(view);
        setTitleText(getTitleText());
        setTitleIcon(getTitleIconRes());
        if (isHomeButtonMode()) {
            // 首页，隐藏返回按钮
            ImageView ivHome = (ImageView) findViewById(R.id.title_iv_home);
            ivHome.setVisibility(View.VISIBLE);
            ivHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The home button pops ActivityStack back to the app's home class.
                    ActivityStack.getInstance().popAbove(
                            WFApp.getInstance().getHomeClass());
                }
            });
            findViewById(R.id.title_iv_back).setVisibility(View.GONE);
            findViewById(R.id.back_divider).setVisibility(View.GONE);
        } else if (showBackButton()) {
            // 显示返回按钮
            bindBackListener();
        } else if (showCloseButton()) {
            // 显示关闭按钮
            bindCloseListener();
        } else {
            // 隐藏返回按钮
            findViewById(R.id.title_iv_back).setVisibility(View.GONE);
            findViewById(R.id.back_divider).setVisibility(View.GONE);
        }
    }

    protected void bindBackListener() {
        // The button always calls onBackPressed; only the icon changes when the activity was not
        // started through the marked launch paths.
        ImageView ivBack = (ImageView) findViewById(R.id.title_iv_back);
        ivBack.setOnClickListener(createBackListener());
        if (!startedByActivity) {
            ivBack.setImageResource(R.drawable.basic_ic_title_close);
        }
    }

    protected void bindCloseListener() {
        // Unlike the back button this finishes directly without onBackPressed, and always shows
        // the close icon.
        ImageView ivBack = (ImageView) findViewById(R.id.title_iv_back);
        ivBack.setOnClickListener(createFinishListener());
        ivBack.setImageResource(R.drawable.basic_ic_title_close);
    }

    public View.OnClickListener createBackListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        };
    }

    public View.OnClickListener createFinishListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        };
    }

    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        if (needsLoginReceiver()) {
            addActionIfPresent("com.galnovio.wonderfie.action.login", filter);
            addActionIfPresent("com.galnovio.wonderfie.action.logout", filter);
        }
        addActions(filter);
        Iterator<String> actionIterator = filter.actionsIterator();
        // No receiver is registered when neither login handling nor addActions supplied an action.
        if (actionIterator != null && actionIterator.hasNext()) {
            registerReceiver(getActionReceiver(), filter);
        }
    }

    private BroadcastReceiver getActionReceiver() {
        // Created once and reused, so registration and the unregister in onDestroy use the same
        // instance.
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

    /**
     * 子类不需要login时，可不用重写此方法
     */
    public void onLogin() {
    }

    /**
     * 子类不需要logout时，可不用重写此方法
     */
    public void onLogout() {
    }

    @Override
    public void onToggle(boolean pending) {
        // Sets or clears the restore request directly without calling onReset, so false cancels a
        // pending onRestoreAfterLowMemory.
        lowMemoryFlag = pending;
    }
}
