/*
 * Supplies UI and configuration helpers for the member screens: resolving strings by resource
 * name, filling an avatar ImageView from the stored photo, and deciding which login options to
 * offer. Login availability combines whether a provider's SDK class is on the classpath
 * (AppUtils.isClassAvailable) with either a ConfigManager switch or a MemberConfig app key,
 * depending on the provider. The login icon is chosen from the login type that MemberManager has
 * stored.
 */
package com.galnovio.wonderfie.member;

import android.text.TextUtils;
import android.widget.ImageView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfiemember.R;

/**
 * 账号相关UI与配置辅助功能
 */
public class MemberHelper{

    /**
     * Looks the name up as a string resource; when no id above zero is found, the name itself is
     * returned, so a missing key shows up as its raw name instead of failing.
     */
    public static String getLocalizedString(String stringName){
        int stringId = WFApp.getInstance().getResId("string", stringName);
        if(stringId > 0){
            return WFApp.getInstance().getString(stringId);
        }else {
            return stringName;
        }
    }

    /**
     * With no stored photo, the default drawable is set directly. Otherwise ImageDisplayer loads
     * the photo, with the user directory as its storage and the same default drawable passed in.
     */
    public static void setAvatar (ImageView avatarView) {
        String avatar = MemberManager.getInstance().getPhoto();
        if(TextUtils.isEmpty(avatar)){
            avatarView.setImageResource(R.drawable.member_user_default_pic);
            return;
        }
        ImageDisplayer displayer = new ImageDisplayer(FileStorage.getUserDir(),
                WFApp.getInstance().getResources().getDrawable(R.drawable.member_user_default_pic));
        displayer.displayImageWithCallbacks(avatar, avatarView, null, null, null);
    }

    public static boolean isPaiDuoLaLoginDisabled() {
        // Only the exact value "true" disables this login; a missing or different value leaves it
        // allowed, which is the opposite default to the switches below.
        return "true".equals(ConfigManager.getInstance().getConfig("Member", "disableLoginForPaiDuoLa"));
    }

    public static void setDefaultAvatarIfEmpty (ImageView avatarView) {
        Object tag = avatarView.getTag();
        // Only views whose tag is null or empty are refreshed, so a view that already carries a
        // tag keeps its image.
        if (tag == null || tag.toString().isEmpty()) {
            setAvatar(avatarView);
        }
    }

    public static boolean isLoginDialogEnabled() {
        // Enabled unless the config value is "false" in any letter case, so an absent setting
        // counts as enabled.
        return !"false".equalsIgnoreCase(ConfigManager.getInstance().getConfig("Member", "popLoginDialog"));
    }

    public static boolean isThirdPartyLoginEnabled () {
        return !"false".equalsIgnoreCase(ConfigManager.getInstance().getConfig("Member", "thirdpartlogin"));
    }

    /**
     * Needs both the SDK class and a config value other than "false"; the Google check below
     * follows the same rule.
     */
    public static boolean isFacebookLoginAvailable() {
        if (AppUtils.isClassAvailable("com.facebook.FacebookActivity")){
            return !"false".equalsIgnoreCase(ConfigManager.getInstance().getConfig("Facebook", "enable"));
        }
        return false;
    }

    public static boolean isInstagramAppKeyConfigured() {

        return !TextUtils.isEmpty(MemberConfig.instagramAppKey);
    }

    public static boolean isWeiboLoginAvailable() {
        // Weibo, WeChat, Twitter and QQ each need their SDK class plus a non-empty MemberConfig
        // key, with no config switch; Instagram above checks the key alone.
        return AppUtils.isClassAvailable("com.sina.weibo.sdk.register.mobile.MobileRegisterActivity")
                && !TextUtils.isEmpty(MemberConfig.sinaAppKey);
    }

    public static boolean isWechatLoginAvailable () {
        return AppUtils.isClassAvailable("com.tencent.mm.sdk.openapi.WXMediaMessage")
                && !TextUtils.isEmpty(MemberConfig.wechatAppKey);
    }

    public static boolean isTwitterLoginAvailable() {
        return AppUtils.isClassAvailable("twitter4j.TwitterFactory")
                && !TextUtils.isEmpty(MemberConfig.twitterAppKey);
    }

    public static boolean isQqLoginAvailable () {
        return AppUtils.isClassAvailable("com.tencent.tauth.AuthActivity")
                && !TextUtils.isEmpty(MemberConfig.qqAppId);
    }

    public static boolean isGoogleLoginAvailable () {
        if (AppUtils.isClassAvailable("com.google.android.gms.auth.api.signin.GoogleSignIn")) {
            return !"false".equalsIgnoreCase(ConfigManager.getInstance().getConfig("GPlus", "enable"));
        }
        return false;
    }

    public static boolean isWhatsAppLoginEnabled() {
        return !"false".equalsIgnoreCase(ConfigManager.getInstance().getConfig("WhatsApp", "enable"));
    }

    /**
     * Matches the stored login type case-insensitively; any unrecognised type falls back to the
     * same icon as TYPE_SYSTEM.
     */
    public static int getLoginIconResId() {
        String loginType = MemberManager.getInstance().getLoginType();
        if (loginType.equalsIgnoreCase(MemberManager.TYPE_SYSTEM)) {
            return R.drawable.member_ic_login_swonderfie;
        } else if (loginType.equalsIgnoreCase(MemberManager.TYPE_FACEBOOK)) {
            return R.drawable.member_ic_login_sfb;
        } else if (loginType.equalsIgnoreCase(MemberManager.TYPE_GOOGLEPLUS)) {
            return R.drawable.member_ic_login_sgplus;
        } else if (loginType.equalsIgnoreCase(MemberManager.TYPE_QQ)) {
            return R.drawable.member_ic_login_sqq;
        } else if (loginType.equalsIgnoreCase(MemberManager.TYPE_SINA)) {
            return R.drawable.member_ic_login_ssina;
        } else if (loginType.equalsIgnoreCase(MemberManager.TYPE_TWITTER)) {
            return R.drawable.member_ic_login_stw;
        } else if (loginType.equalsIgnoreCase(MemberManager.TYPE_INSTAGRAM)) {
            return R.drawable.member_ic_login_sinstagram;
        } else if (loginType.equalsIgnoreCase(MemberManager.TYPE_WECHAT)) {
            return R.drawable.member_ic_login_swechat;
        } else {
            return R.drawable.member_ic_login_swonderfie;
        }
    }

}
