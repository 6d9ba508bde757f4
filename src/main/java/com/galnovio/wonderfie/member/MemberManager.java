/*
 * A lazily created singleton keeps the member's login state and mirrors it in the private
 * "meminfo" SharedPreferences file. The constructor loads the login type, a login-info string, a
 * member-info JSON string and an isLogin flag, and each change is written back with commit.
 * saveLogin records data from a server JSON response. login and logout only flip the flag,
 * broadcast an action through WFApp and notify every class named in IMemberTrigger.triggers.
 * Profile getters read one key from the member-info JSON, reparsing it on each call.
 */
package com.galnovio.wonderfie.member;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberManager {
    public static String TYPE_SYSTEM = "system";
    public static String TYPE_SINA = "sina";
    public static String TYPE_GOOGLEPLUS = "googleplus";
    public static String TYPE_QQ = "qq";
    public static String TYPE_TWITTER = "twitter";
    public static String TYPE_FACEBOOK = "fb";
    public static String TYPE_INSTAGRAM = "instagram";
    public static String TYPE_WECHAT = "wx";

    private static MemberManager instance;
    private SharedPreferences prefs;

    private boolean loggedIn = false;
    private String loginType;
    private String loginInfo;
    private String memInfo;

    /**
     * Creates the instance on the first call and returns that same object afterwards; the
     * constructor needs WFApp.getInstance() to be ready.
     */
    public static MemberManager getInstance() {
        if (instance == null) {
            instance = new MemberManager();
        }
        return instance;
    }

    /**
     * Missing keys default to empty strings and false, so a fresh install starts logged out with
     * no member info.
     */
    private MemberManager() {
        prefs = WFApp.getInstance().getSharedPreferences("meminfo", Context.MODE_PRIVATE);
        loginType = prefs.getString("logintype", "");
        loginInfo = prefs.getString("logininfo", "");
        memInfo = prefs.getString("meminfo", "");
        loggedIn = prefs.getBoolean("isLogin", false);
    }

    /**
     * Returns "" when memInfo is empty or is not valid JSON, and passes "" as AppUtils.getString's
     * fallback for the key.
     */
    public String getMemInfoValue(String key) {
        if (TextUtils.isEmpty(memInfo)) {
            return "";
        }
        try {
            JSONObject jsonObject = new JSONObject(memInfo);
            return AppUtils.getString(jsonObject, key, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sets loginType even if loginInfoStr fails to parse. Only keys present in the JSON overwrite
     * loginInfo and memInfo; otherwise the previous values are kept and written back. For example,
     * {"logininfo":"t1"} replaces loginInfo with "t1" and leaves memInfo as it was. The logged-in
     * flag is not touched, so callers still need login().
     */
    public void saveLogin(String type, String loginInfoStr) {
        this.loginType = type;
        try {
            JSONObject jsonObject = new JSONObject(loginInfoStr);
            if (jsonObject.has("logininfo")) {
                this.loginInfo = jsonObject.getString("logininfo");
            }
            if (jsonObject.has("meminfo")) {
                this.memInfo = jsonObject.getString("meminfo");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("logintype", this.loginType);
        editor.putString("logininfo", this.loginInfo);
        editor.putString("meminfo", this.memInfo);
        // system_memberId is written only for system logins, so it keeps the last system userid
        // across later logins of other types.
        if (type.equalsIgnoreCase(MemberManager.TYPE_SYSTEM)) {
            editor.putString("system_memberId", this.getMemInfoValue("userid"));
        }
        editor.commit();
    }

    public String getLoginInfo() {
        return loginInfo;
    }

    public void setMemInfo(String str) {
        this.memInfo = str;
        prefs.edit().putString("meminfo", str).commit();
    }

    /**
     * getUserNumber and getUserId return "" while logged out even if memInfo still holds data;
     * getUserIdValue reads userid without that check.
     */
    public String getUserNumber() {
        if (loggedIn) {
            return getMemInfoValue("UserNbr");
        }
        return "";
    }

    public String getUserId() {
        if (loggedIn) {
            return getMemInfoValue("userid");
        }
        return "";
    }

    public String getName() {
        return getMemInfoValue("name");
    }
    public String getRealName() {
        return getMemInfoValue("real_name");
    }
    public String getPhoto() {
        return getMemInfoValue("photo");
    }
    public String getMobile() {
        return getMemInfoValue("mobile");
    }
    public String getBirthYm() {
        return getMemInfoValue("birth_ym");
    }
    public String getGender() {
        return getMemInfoValue("gender");
    }


    public String getBindMobile() {
        return getMemInfoValue("BindMobile");
    }

    public boolean isMobileBound() {
        return !TextUtils.isEmpty(getBindMobile());
    }

    /**
     * Logged out counts as public. Once logged in, only a public_yn of exactly "1" is public, so a
     * missing key gives "" and false.
     */
    public boolean isPublic() {
        if (isLoggedIn()) {
            return "1".equals(MemberManager.getInstance().getMemInfoValue("public_yn")) ? true : false;
        }
        return true;
    }

    public String getSystemMemberId() {
        if (prefs != null) {
            return prefs.getString("system_memberId","");
        } else {
            return "";
        }
    }

    public String getUserIdValue() {
        return getMemInfoValue("userid");
    }

    public String getLoginType() { return loginType; }

    /**
     * Empty or exactly "system" means not third-party. Because equals is case-sensitive, any other
     * value, such as "wx" or "SYSTEM", counts as third-party.
     */
    public boolean isThirdPartyLogin(){
        if (TextUtils.isEmpty(loginType) || loginType.equals("system")) {
            return false;
        }

        return true;
    }

    /**
     * createInstance prepares CookieSyncManager, which the pre-Lollipop branch uses. From Lollipop
     * on, session and persistent cookies are removed without callbacks, and flush writes the
     * removal to storage.
     */
    public void clearCookies() {
        CookieSyncManager.createInstance(WFApp.getInstance());
        CookieManager cookieManager = CookieManager.getInstance();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeSessionCookies(null);
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } else {
            CookieSyncManager.getInstance().startSync();
            cookieManager.removeAllCookie();
        }
    }

    /**
     * The flag is committed before the broadcast and the triggers run, so a listener calling
     * isLoggedIn already sees true.
     */
    public void login() {
        loggedIn = true;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isLogin", true);
        editor.commit();

        WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.login");

        //通知要处理登录事件的类
        for (String triggerName: IMemberTrigger.triggers){
            try {
                // Each trigger class is created anew through its no-argument constructor on every
                // call. An error from one is printed, and the loop moves on to the next.
                IMemberTrigger trigger = (IMemberTrigger) Class.forName(triggerName).newInstance();
                trigger.loginSuccess();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cookies are cleared before the broadcast and triggers; the login type and member info stay
     * stored.
     */
    public void logout() {
        loggedIn = false;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isLogin", false);
        editor.commit();

        clearCookies();
        WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.logout");

        //通知要处理注销事件的类
        for (String triggerName: IMemberTrigger.triggers){
            try {
                IMemberTrigger trigger = (IMemberTrigger) Class.forName(triggerName).newInstance();
                trigger.logoutSuccess();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }
}
