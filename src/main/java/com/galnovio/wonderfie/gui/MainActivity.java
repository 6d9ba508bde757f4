/*
 * Drives the launch screen from first display to the home screen. onInitViews shows a privacy
 * agreement dialog or goes straight to the permission request. Accepting the dialog leads to the
 * same request. onRequestPermissionsResult continues startup only once storage write access is
 * granted. continueStartup applies device config, prepares settings and background work, then
 * shows either a configured ad image for up to 3 seconds or a startup video chosen by the
 * persisted MainLoadingType. The video fragments report back through FragmentListener:
 * onLoadingFinished opens home, while onFragmentChanged swaps a failed MainMediaFragment for
 * MainJzFragment or gives up on video.
 */
package com.galnovio.wonderfie.gui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galnovio.common.permission.PermissionUtil;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.Settings;
import com.galnovio.wonderfie.api2.AppConfig;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.book.cache.MyBookCache;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.gui.MemberPrivacyActivity;
import com.galnovio.wonderfie.photo.object.AlbumRepository;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfiedock.model.DockManager;
import com.galnovio.wonderfiehome.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 应用启动主页面
 */
public class MainActivity extends BaseActivity implements FragmentListener{

    /**
     * Set when the user is sent to the system app settings page; onResume clears it and asks for
     * storage permission once more on return.
     */
    private boolean pendingStoragePermission = false;

    @Override
    protected int getLayoutResId(){
        return R.layout.loading;
    }

    /**
     * A fragment reports here when its video fails. A failure of MainMediaFragment swaps in
     * MainJzFragment and stores type 1, so later launches start with it. A failure of any other
     * fragment stores type 0 and skips straight to home, so the next launch tries
     * MainMediaFragment again.
     */
    @Override
    public void onFragmentChanged(Fragment fragment) {
        if (fragment instanceof MainMediaFragment){
            showVideoLoading();
        }else {
            saveLoadingType(0);
            openMainScreen();
        }
    }

    @Override
    public void onLoadingFinished() {
        openMainScreen();
    }

    @Override
    protected String getPageName() {
        return null;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // The agreement dialog appears only for a Chinese locale and only until the user accepts
        // it; every other case goes directly to the permission request.
        if (DeviceUtils.isChineseLocale() && !Settings.isPrivacyAgreed()){
            showAgreementDialog();
        }else {
            requestStoragePermissions();
        }
    }

    private void requestStoragePermissions() {
        // ACCESS_BACKGROUND_LOCATION exists from Android 10 (Q), so it is requested only there.
        // Both branches use request code 1000, the code onRequestPermissionsResult matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PermissionUtil.requestPermissions(MainActivity.this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            }, 1000, () -> continueStartup()
            );
        }else {
            PermissionUtil.requestPermissions(MainActivity.this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
            }, 1000, () -> continueStartup()
            );
        }
    }

    /**
     * Asks again only for storage write access, with the same request code 1000; used when
     * retrying from the storage dialog or after returning from settings.
     */
    private void requestStoragePermission() {
        PermissionUtil.requestPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1000, () -> continueStartup()
        );
    }

    protected void continueStartup(){
        applyDeviceConfig();
        initAppSettings();
        // The ad image takes precedence: when AppConfig has a loading image, no startup video
        // fragment is shown on this launch.
        if (!AppConfig.getInstance().hasLoadingImage()) {
            loadMainContent();
        }else{
            showAdScreen();
        }
    }

    protected void applyDeviceConfig(){
        com.torrodor.config.AppConfig.getInstance().applyConfig(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only storage write access decides the outcome; denied location permissions still let
        // startup continue. Without storage access, a non-cancelable dialog leaves the user only
        // the choice to retry or exit.
        if (requestCode == 1000) {
            if (PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                continueStartup();
            }else{
                showStoragePermissionDialog();
            }
        }
    }

    private void showStoragePermissionDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.wf_perm_storage_title);
        builder.setMessage(R.string.wf_perm_storage_message);
        builder.setPositiveButton(R.string.wf_setting, this::onRetryStorageClicked);
        builder.setNegativeButton(R.string.wf_basic_cancel, this::onExitClicked);
        builder.setCancelable(false);
        builder.show();
    }

    private void initAppSettings(){
        String forceBind = ConfigManager.getInstance().getConfig("Member", "forceBindMobile");
        // Only the exact value "true" enforces mobile binding; then a logged-in member without a
        // bound mobile number is logged out at startup. Any other value, including null, leaves
        // the session alone.
        if ("true".equals(forceBind) && MemberManager.getInstance().isLoggedIn() && !MemberManager.getInstance().isMobileBound()){
            MemberManager.getInstance().logout();
        }

        Class<?> homeClass;
        // The home activity class is loaded by the name given in config, and an unknown class name
        // falls back to HomeTabActivity. The result is stored on WFApp, where openMainScreen and
        // openGiftPage read it.
        try {
            homeClass = Class.forName(ConfigManager.getInstance().getConfig("WonderfieHome", "homeClass"));
        }catch (ClassNotFoundException ignored){
            homeClass = HomeTabActivity.class;
        }
        WFApp.getInstance().setHomeClass(homeClass);

        SharedPreferences sp = getSharedPreferences(MainActivity.class.getCanonicalName(), Context.MODE_PRIVATE);
        // Default dock ordering is applied once. The flag is written even when defDockKeys is
        // empty, so the config is not consulted again until the app's data is cleared.
        boolean hasSetDefDockKeys = sp.getBoolean("hasSetDefDockKeys", false);
        if (!hasSetDefDockKeys){
            String dockKeys = ConfigManager.getInstance().getConfig("WonderfieHome", "defDockKeys");
            if (!TextUtils.isEmpty(dockKeys)){
                List<String> pinGroups = new ArrayList<>(Arrays.asList(dockKeys.split(",")));
                if (pinGroups.size() > 0){
                    // Keys are moved to front in reverse, so the first listed key is moved last;
                    // with "a,b,c" the calls go c, b, a.
                    Collections.reverse(pinGroups);
                    for (String key : pinGroups){
                        DockManager.getInstance().moveToFront(key);
                    }
                }
            }
            sp.edit().putBoolean("hasSetDefDockKeys", true).apply();
        }

        // Each background task gets its own thread with no ordering between them, and startup goes
        // on to the ad or video without waiting for either.
        new Thread(MainActivity::initBackgroundModules).start();
        new Thread(MainActivity::initBackgroundServices).start();
    }

    /**
     * Replaces the normal loading layout with the ad image and schedules onAdTimeout after 3000
     * ms. When a loading URL is configured, a tap on the image opens the gift page instead.
     */
    private void showAdScreen(){
        findViewById(R.id.ll_normal).setVisibility(View.GONE);
        ImageView ivAd = findViewById(R.id.iv_ad);
        ivAd.setVisibility(View.VISIBLE);
        ivAd.setImageBitmap(AppConfig.getInstance().getLoadingImage());

        Handler handler = new Handler();
        Runnable timeout = this::onAdTimeout;

        String url = AppConfig.getInstance().getLoadingUrl();
        if (!TextUtils.isEmpty(url)) {
            ivAd.setOnClickListener(v -> openGiftPage(handler, timeout, url, v));
        }

        handler.postDelayed(timeout, 3000);
    }

    private void openGiftPage(Handler handler, Runnable timeout, String url, View v) {
        // Removing the pending timeout first keeps onAdTimeout from launching the home screen a
        // second time after this tap.
        handler.removeCallbacks(timeout);

        // The home class is launched before GiftActivity, which receives the URL through the
        // PageState saved-state bundle under the key "url".
        launch(WFApp.getInstance().getHomeClass());
        Bundle savedState = new Bundle();
        savedState.putString("url", url);
        PageState state = new PageState();
        state.setSavedState(savedState);
        launchClassWithParams(state, GiftActivity.class);
        finish();
    }

    private void onAdTimeout(){
        // A timeout that fires after the activity has started finishing does nothing, so home is
        // not launched twice.
        if (isFinishing()){
            return;
        }
        openMainScreen();
    }

    private void openMainScreen(){
        launch(WFApp.getInstance().getHomeClass());
        finish();
    }

    private int getLoadingType(){
        return WFApp.getInstance().getPreferences().getInt("MainLoadingType", 0);
    }

    /**
     * Picks the startup video by the persisted type: 0 (the default) shows MainMediaFragment, 1
     * shows MainJzFragment through showVideoLoading, and any other value skips video and opens
     * home.
     */
    private void loadMainContent(){
        if(getLoadingType() == 0){
            getSupportFragmentManager().beginTransaction().replace(R.id.ll_normal, new MainMediaFragment(), "media").commit();
        }else if (getLoadingType() == 1){
            showVideoLoading();
        }else{
            openMainScreen();
        }
    }

    private void showVideoLoading(){
        // Storing type 1 before the swap means both a fallback from onFragmentChanged and a direct
        // start from loadMainContent keep using this fragment on later launches.
        saveLoadingType(1);
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.ll_normal, new MainJzFragment(), "jz").commit();
    }

    private static void initBackgroundServices(){
        // Runs on a worker thread from initAppSettings, concurrently with the ad or video on the
        // UI thread.
        WFApp.getInstance().init();
        FileStorage.clearExpiredCache();
        new MyBookCache().clearExpired();
    }

    private static void initBackgroundModules(){
        new UserCache();
        FileStorage.moveFiedoraDir();
        AlbumRepository.preloadAlbums();
    }

    /**
     * Parses the HTML agreement text and gives each link an extra ClickableSpan over the same
     * range, with the same flags.
     */
    private CharSequence toClickableText(String text){
        Spanned html = Html.fromHtml(text);
        SpannableStringBuilder builder = new SpannableStringBuilder(html);
        URLSpan[] urlSpans = builder.getSpans(0, html.length(), URLSpan.class);
        for (URLSpan urlSpan : urlSpans){
            makeSpanClickable(builder, urlSpan);
        }
        return builder;
    }

    private void makeSpanClickable(SpannableStringBuilder builder, URLSpan urlSpan){
        int start = builder.getSpanStart(urlSpan);
        int end = builder.getSpanEnd(urlSpan);
        int flags = builder.getSpanFlags(urlSpan);
        // The link's own URL is not consulted: every link opens MemberPrivacyActivity and logs the
        // same agreement tracking event.
        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                launch(MemberPrivacyActivity.class);
                MainActivity.this.trackEventById(com.galnovio.wonderfiemember.R.string.ga_member_agreement);
            }
        };
        builder.setSpan(cs, start, end, flags);
    }

    /**
     * The dialog is non-cancelable. Accepting stores the agreement in Settings, so the dialog is
     * skipped on later launches, and then requests permissions. Declining finishes the activity
     * and ends the process.
     */
    private void showAgreementDialog(){
        ButtonDialog dialog = new ButtonDialog(this);
        dialog.setTitle(R.string.wf_member_register_agreement);
        dialog.getTitleView().setGravity(Gravity.CENTER);
        TextView messageView = dialog.getMessageView();
        messageView.setAutoLinkMask(Linkify.ALL);
        messageView.setClickable(true);
        messageView.setText(this.toClickableText(getString(R.string.wf_home_agreement)));
        // LinkMovementMethod is what makes the link spans in the message respond to taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());

        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.wf_home_agreement_yes, new ButtonDialog.ButtonClickListener() {
            @Override
            public void onClick(View view) {
                Settings.setPrivacyAgreed(true);
                requestStoragePermissions();
            }
        }, true);
        dialog.setNegativeButton(R.string.wf_home_agreement_no, this::onAgreementDeclined);
        dialog.show();
    }

    private void onAgreementDeclined(View view){
        finish();
        // System.exit after finish ends the whole process, not just this screen.
        System.exit(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pendingStoragePermission) {
            // The flag is cleared before the request, so each trip to settings leads to one
            // request.
            pendingStoragePermission = false;
            requestStoragePermission();
        }
    }

    private void onRetryStorageClicked(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
        // When no rationale is to be shown, the system prompt may no longer appear. The user is
        // then sent to app settings, and the request resumes in onResume; otherwise the permission
        // is requested directly.
        if (!PermissionUtil.shouldShowRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            pendingStoragePermission = true;
            PermissionUtil.openAppSettings(MainActivity.this);
        }else{
            requestStoragePermission();
        }
        dialog.dismiss();
    }

    private void onExitClicked(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
        finish();
        System.exit(0);
    }

    private void saveLoadingType(int type){
        WFApp.getInstance().getPreferences().edit().putInt("MainLoadingType", type).apply();
    }

}
