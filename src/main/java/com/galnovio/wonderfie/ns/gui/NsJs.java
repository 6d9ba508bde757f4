/*
 * Lets page JavaScript in the app's WebView trigger native actions and returns results to the
 * page. The page calls the @JavascriptInterface methods, and the hosting activity calls the
 * others. login stores a redirect target that onLoginSuccess later consumes, and share stores a
 * callback name that onShareSuccess or onShareFailed later calls with a status object. Work that
 * touches the WebView is posted to the UI thread. open and playVideo start native screens through
 * PageState arguments, and sendInform sends an API request on a new thread.
 */
package com.galnovio.wonderfie.ns.gui;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.galnovio.common.util.ScreenUtil;
import com.galnovio.wonderfie.JsInterface;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.Analytics;
import com.galnovio.wonderfie.api.ApiInvoker;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.gui.ShareActivity;
import com.galnovio.wonderfie.member.thirdpart.api.FBDelegate;
import com.galnovio.wonderfie.ns.HomeRedirect;
import com.galnovio.wonderfie.ns.R;
import com.galnovio.wonderfie.ns.object.NsVideo;
import com.galnovio.wonderfie.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NsJs extends JsInterface {
    public static final String ACTION_NOTIFY_NS_HOME_REFRESH = NsJs.class.getName() + ".notifyNsHomeRefresh";
    public static final String ACTION_SHARE = NsJs.class.getName() + ".share";

    private String title;
    private String redirectUrl;
    /**
     * The name stays set after a result, so any later result goes to the last name the page
     * passed.
     */
    private String shareCallback;

    private void replaceLocation(String url) {
        WebView webView = getWebview();
        // the URL is passed as a quoted JavaScript string literal
        webView.loadUrl("javascript:" + "window.location.replace(" + JSONObject.quote(url) + ")");
    }

    private void dispatchJsCallback(final String callbackFun, final JSONObject js) {
        final WebView webView = getWebview();
        // The WebView is checked on the calling thread, but loadUrl has to run on the UI thread,
        // so the call is posted there.
        if (webView != null) {
            getActivity().runOnUiThread(() -> invokeJsCallback(callbackFun, js));
        }
    }

    private void invokeJsCallback(String callbackFun, JSONObject js) {
        WebView webView = getWebview();
        // the callback name is passed as a quoted string and resolved as a property path on window
        webView.loadUrl("javascript:" + "(function(n,a){var o=window,t=window,p=n.split('.');"
                + "for(var i=0;i<p.length;i++){t=o;o=o[p[i]];}o.call(t,a);})("
                + JSONObject.quote(callbackFun) + "," + js + ")");
    }

    @JavascriptInterface
    public void backConfig(int backStep) {
        // Only a negative step clears the WebView history; zero or positive values do nothing.
        if (backStep < 0) {
            getActivity().runOnUiThread(() -> getWebview().clearHistory());
        }
    }

    @JavascriptInterface
    public int getStatusBarHeight() {
        return ScreenUtil.getStatusBarHeight(getActivity().getResources());
    }

    @JavascriptInterface
    public void login(String redirectUrl) {
        // Kept until onLoginSuccess consumes it; the host activity must be a
        // MemberLoginBaseActivity, or the cast that starts login fails.
        this.redirectUrl = redirectUrl;
        Logger.debug(this.getClass(), "redirectUrl:" + this.redirectUrl);
        ((MemberLoginBaseActivity) getActivity()).startLogin();
    }

    @JavascriptInterface
    public void notifyNsHomeRefresh() {
        WFApp.getInstance().sendAction(ACTION_NOTIFY_NS_HOME_REFRESH);
    }

    /**
     * 返回 true 已处理，返回 false 未处理
     */
    public boolean onLoginSuccess() {
        if (redirectUrl != null) {
            // Clearing the target makes the redirect one-shot: a second call with no new login
            // request returns false and does nothing.
            final String url = HomeRedirect.getInstance().buildRedirectUrl(redirectUrl);
            getActivity().runOnUiThread(() -> replaceLocation(url));
            redirectUrl = null;
            return true;
        }
        return false;
    }

    public void onShareFailed() {
        Logger.debug(this.getClass(), "onShareFailed:" + shareCallback);
        if (shareCallback != null) {
            JSONObject js = new JSONObject();
            try {
                // Status 0 tells the page that sharing failed; onShareSuccess sends 1.
                js.put("stat", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dispatchJsCallback(shareCallback, js);
        }
    }

    public void onShareSuccess() {
        Logger.debug(this.getClass(), "onShareSuccess:" + shareCallback);
        if (shareCallback != null) {
            JSONObject js = new JSONObject();
            try {
                js.put("stat", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dispatchJsCallback(shareCallback, js);
        }
    }

    @JavascriptInterface
    public void open(String url) {
        PageState pageState = new PageState();
        // The title given through setTitle becomes the new page's header; a null title is left out
        // of the arguments.
        pageState.setSavedState(NsWebActivity.createArguments(url, title));
        getActivity().launchClassWithParams(pageState, NsWebActivity.class);
    }

    @JavascriptInterface
    public void playVideo(String data, int index) {
        Logger.info(this.getClass(), data);
        if (!TextUtils.isEmpty(data)) {
            try {
                ArrayList<NsVideo> videoArrayList = new ArrayList<>();

                JSONArray jsonArray = new JSONArray(data);
                int len = jsonArray.length();
                // Missing fields default to null or zero, and cache is true only when it equals 1.
                // A malformed array or element aborts the call before anything launches, and index
                // is passed on unchecked.
                for (int i = 0; i < len; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String title = AppUtils.getString(jsonObject, "title", null);
                    String desc = AppUtils.getString(jsonObject, "desc", null);
                    String preview = AppUtils.getString(jsonObject, "preview", null);
                    String url = AppUtils.getString(jsonObject, "url", null);
                    int width = AppUtils.getInt(jsonObject, "width", 0);
                    int height = AppUtils.getInt(jsonObject, "height", 0);
                    long duration = AppUtils.getLong(jsonObject, "duration", 0L);
                    boolean cache = AppUtils.getInt(jsonObject, "cache", 0) == 1;
                    videoArrayList.add(new NsVideo(title, desc, preview, url, width, height, duration, cache));
                }

                PageState pageState = new PageState();
                pageState.setSavedState(NsVideoActivity.createArguments(videoArrayList, index));
                getActivity().launchClassWithParams(pageState, NsVideoActivity.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @JavascriptInterface
    public void sendInform(final String type, final String modulename, final String string) {
        // The API request runs on a new thread rather than on the bridge call's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();

                try {
                    // Each value is stored as a string, whatever its JSON type. An empty string
                    // counts as an empty object. On invalid JSON the request is still sent with
                    // the params read before the error.
                    JSONObject jsonObject = new JSONObject(TextUtils.isEmpty(string) ? "{}" : string);
                    Iterator<String> keys = jsonObject.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = jsonObject.getString(key);
                        params.put(key, value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                new ApiInvoker(type, modulename, params).invoke(getActivity());
            }
        }).start();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @JavascriptInterface
    public void share(String type, String title, String desc, String imgurl, String link, String callback) {
        Logger.info(this.getClass(), type + "\n" + title + "\n" + desc + "\n" + imgurl + "\n" + link + "\n" + callback);
        // NsWebActivity calls onShareSuccess or onShareFailed when it receives the matching share
        // broadcast.
        shareCallback = callback;

        FBDelegate.Link shareLink = new FBDelegate.Link();
        shareLink.setUrl(link);
        shareLink.setTitle(title);
        shareLink.setDescription(desc);
        shareLink.setImageUrl(imgurl);
        ShareActivity.startShare(getActivity(), shareLink);

        Analytics analytics = Analytics.getInstance();
        analytics.trackEvent(WFApp.getInstance().getString(R.string.ga_member_share), type, "fb");
    }
}
