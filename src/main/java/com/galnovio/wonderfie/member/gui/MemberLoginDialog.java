/*
 * A dialog fragment that lets the user log in, either again with the cached third-party account or
 * through a list of login providers. onAttach must run first: it stores the host activity and
 * creates the ThirdPartLogin helper that onCreateView and the click handlers use. onCreateView
 * builds a root layout and fills it with one of two views, and the cached view can swap itself for
 * the full list. Each click logs an analytics event and then starts one provider's login. Results
 * come back through the base class's login callback, and activity and permission results are
 * passed on to ThirdPartLogin.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberHelper;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.thirdpart.api.ThirdPartLogin;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfiemember.R;

public class MemberLoginDialog extends MemberLoginDialogBase implements View.OnClickListener {

    /**
     * Created in onAttach, so it is null before that; the two forwarding overrides check for null
     * for this reason.
     */
    private ThirdPartLogin thirdPartyLogin;
    /**
     * The attach context cast to Activity; the member-login button also casts it to BaseActivity,
     * so the host must be one for that path.
     */
    private Activity activity;
    /**
     * Root returned by onCreateView. Both show methods clear it and then add one child, so
     * switching views replaces the content instead of stacking it.
     */
    private LinearLayout contentLayout;

    /**
     * Shows the last account's avatar, name and provider badge, with a button to log in again with
     * that account and one to pick another method.
     */
    private void showCacheLoginView() {
        contentLayout.removeAllViews();
        // The view is inflated without attaching, then added once with explicit MATCH_PARENT
        // sizes.
        View view = LayoutInflater.from(activity).inflate(R.layout.member_login_cache_dialog, contentLayout, false);
        contentLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        view.findViewById(R.id.btn_close).setOnClickListener(this);

        MyImageView imageView = (MyImageView) view.findViewById(R.id.iv_pic);
        // Gives all four corners the same radius, 100 dp converted to pixels for this device.
        float radius = AppUtils.dpToPixels(activity, 100.0F);
        imageView.setRadii(radius, radius, radius, radius);
        MemberHelper.setDefaultAvatarIfEmpty(imageView);

        // The type must be non-null because equalsIgnoreCase is called on it. A type that matches
        // no branch leaves the badge as the layout defines it.
        String loginType = MemberManager.getInstance().getLoginType();
        ImageView statusImage = (ImageView) view.findViewById(R.id.iv_mstatus);
        if (loginType.equalsIgnoreCase(MemberManager.TYPE_FACEBOOK)) {
            statusImage.setImageResource(R.drawable.member_ic_login_sfb);
        } else if (loginType.equalsIgnoreCase(MemberManager.TYPE_GOOGLEPLUS)) {
            statusImage.setImageResource(R.drawable.member_ic_login_sgplus);
        } else if (loginType.equalsIgnoreCase(MemberManager.TYPE_QQ)) {
            statusImage.setImageResource(R.drawable.member_ic_login_sqq);
        } else if (loginType.equalsIgnoreCase(MemberManager.TYPE_SINA)) {
            statusImage.setImageResource(R.drawable.member_ic_login_ssina);
        } else if (loginType.equalsIgnoreCase(MemberManager.TYPE_TWITTER)) {
            statusImage.setImageResource(R.drawable.member_ic_login_stw);
        } else if (loginType.equalsIgnoreCase(MemberManager.TYPE_INSTAGRAM)) {
            statusImage.setImageResource(R.drawable.member_ic_login_sinstagram);
        } else if (loginType.equalsIgnoreCase(MemberManager.TYPE_WECHAT)) {
            statusImage.setImageResource(R.drawable.member_ic_login_swechat);
        }
        ((TextView) view.findViewById(R.id.tv_name)).setText(MemberManager.getInstance().getName());

        view.findViewById(R.id.btn_login).setOnClickListener(this);
        // Switches to the full list inside the same dialog; it does not dismiss it.
        view.findViewById(R.id.btn_other_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFullLoginView();
            }
        });

    }

    /**
     * Fills the layout with the member-login button and one row per provider.
     */
    private void showFullLoginView() {
        contentLayout.removeAllViews();
        View view = LayoutInflater.from(activity).inflate(R.layout.member_login_dialog, contentLayout, false);
        contentLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        view.findViewById(R.id.btn_close).setOnClickListener(this);
        view.findViewById(R.id.btn_wfmember_login).setOnClickListener(this);
        // This flag is true only for a Chinese locale. Facebook, Google,
        // Instagram and Twitter appear only outside it, QQ and Sina only inside it, and WeChat in
        // either case. A hidden row gets no click listener.
        boolean isChineseLocale = DeviceUtils.isChineseLocale();

        // A provider row stays visible only when both its locale test and its MemberHelper
        // availability test pass.
        if (!isChineseLocale && MemberHelper.isFacebookLoginAvailable()) {
            view.findViewById(R.id.ll_facebook).setOnClickListener(this);
        } else {
            view.findViewById(R.id.ll_facebook).setVisibility(View.GONE);
        }
        if (!isChineseLocale && MemberHelper.isGoogleLoginAvailable()) {
            view.findViewById(R.id.ll_google).setOnClickListener(this);
        } else {
            view.findViewById(R.id.ll_google).setVisibility(View.GONE);
        }
        if (!isChineseLocale && MemberHelper.isInstagramAppKeyConfigured()) {
            view.findViewById(R.id.ll_instagram).setOnClickListener(this);
        } else {
            view.findViewById(R.id.ll_instagram).setVisibility(View.GONE);
        }
        if (isChineseLocale && MemberHelper.isQqLoginAvailable()) {
            view.findViewById(R.id.ll_qq).setOnClickListener(this);
        } else {
            view.findViewById(R.id.ll_qq).setVisibility(View.GONE);
        }
        if (isChineseLocale && MemberHelper.isWeiboLoginAvailable()) {
            view.findViewById(R.id.ll_sina).setOnClickListener(this);
        } else {
            view.findViewById(R.id.ll_sina).setVisibility(View.GONE);
        }
        if (!isChineseLocale && MemberHelper.isTwitterLoginAvailable()) {
            view.findViewById(R.id.ll_twitter).setOnClickListener(this);
        } else {
            view.findViewById(R.id.ll_twitter).setVisibility(View.GONE);
        }
        // WeChat is the only provider that ignores the locale.
        if (MemberHelper.isWechatLoginAvailable()) {
            view.findViewById(R.id.ll_wechat).setOnClickListener(this);
        } else {
            view.findViewById(R.id.ll_wechat).setVisibility(View.GONE);
        }


    }

    /**
     * super runs first, which passes the result to the base class's Facebook delegate, and then
     * the same result goes to ThirdPartLogin.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (thirdPartyLogin != null) {
            thirdPartyLogin.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
        // One ThirdPartLogin per attach, bound to this activity.
        thirdPartyLogin = new ThirdPartLogin(activity);
    }

    /**
     * Dispatches on view id. Facebook goes through the base class's delegate, and the other
     * providers go through ThirdPartLogin with a new login callback.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_close) {
            dismiss();
        } else if (id == R.id.ll_facebook) {
            logLoginEvent(MemberManager.TYPE_FACEBOOK, "");
            startFacebookLogin();
        } else if (id == R.id.ll_twitter) {
            logLoginEvent(MemberManager.TYPE_TWITTER, "");
            thirdPartyLogin.loginWithTwitter(createLoginCallback());
        } else if (id == R.id.ll_google) {
            logLoginEvent(MemberManager.TYPE_GOOGLEPLUS, "");
            thirdPartyLogin.loginWithGoogle(createLoginCallback());
        } else if (id == R.id.ll_sina) {
            logLoginEvent(MemberManager.TYPE_SINA, "");
            thirdPartyLogin.loginWithSina(createLoginCallback());
        } else if (id == R.id.ll_qq) {
            logLoginEvent(MemberManager.TYPE_QQ, "");
            thirdPartyLogin.loginWithQq(createLoginCallback());
        } else if (id == R.id.ll_instagram) {
            logLoginEvent(MemberManager.TYPE_INSTAGRAM, "");
            thirdPartyLogin.loginWithInstagram(createLoginCallback());
        } else if (id == R.id.ll_wechat) {
            // The dialog is dismissed before WeChat login starts, and this call passes no login
            // callback, unlike the other providers.
            dismiss();

            logLoginEvent(MemberManager.TYPE_WECHAT, "");
            thirdPartyLogin.loginWithWeChat();
        } else if (id == R.id.btn_wfmember_login) {
            // Dismisses the dialog, then opens the full member login screen with request code
            // 14117.
            dismiss();

            logLoginEvent("wonderfieMember", "");
            ((BaseActivity)activity).launchForResult(MemberLoginActivity.class, 14117);
        } else if (id == R.id.btn_login) {
            // The label records which provider the cached account used.
            logLoginEvent("cacheLogin", MemberManager.getInstance().getLoginType());
            WFApp.getInstance().showProgress(activity, "","",false);
            // The saved-account request runs off the UI thread. The progress is dismissed and the
            // callback is called from the worker, and the callback moves to the UI thread itself.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LoadResult result = MemberApi.registerWithSavedAccount();
                    WFApp.getInstance().dismissProgress();
                    Message message = new Message();
                    message.obj = result;
                    createLoginCallback().handleCallBack(null, message);
                }
            }).start();
        }
    }

    /**
     * Builds the root layout at 70% of the activity's screen width, so a 1000-pixel-wide screen
     * gives a 700-pixel panel; the int cast drops any fraction.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentLayout = new LinearLayout(activity);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) (DeviceUtils.getActivityScreenWidth(
                activity) * 0.7), ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(params);
        // A stored third-party login leads to the short cached view; otherwise the full provider
        // list is shown.
        if (MemberManager.getInstance().isThirdPartyLogin()) {
            showCacheLoginView();
        } else {
            showFullLoginView();
        }
        return contentLayout;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (thirdPartyLogin != null) {
            thirdPartyLogin.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
