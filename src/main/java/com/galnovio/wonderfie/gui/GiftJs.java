/*
 * Exposes methods that page JavaScript calls to check or start login, read member and device data,
 * and open magazine screens. Each reply is built as a JSONObject and sent back by loading a
 * "javascript:" URL that calls the page function named in the request, on the UI thread.
 * checkLogin and login store that function name in callbackName. afterLogin reuses it, so a reply
 * can arrive later, when the hosting activity reports a finished login. The navigation methods
 * parse the page's JSON, pack it into a Bundle inside a PageState, and launch the matching
 * activity.
 */
package com.galnovio.wonderfie.gui;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.galnovio.wonderfie.JsInterface;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.book.gui.BookExploreACDetailActivity;
import com.galnovio.wonderfie.book.gui.BookExploreDetailActivity;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.galnovio.wonderfie.source.mag.MagazineTemplateDetailActivity;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftJs extends JsInterface {

    /**
     * Name of the page function last given to checkLogin or login; each later afterLogin call
     * replies to it.
     */
    private String callbackName;
    
    public void afterLogin() {
        try {
            JSONObject jsonObject = new JSONObject();
            // A logged-out user gets an empty string, so the reply always has a memberId key, e.g.
            // javascript:cb({"memberId":""}).
            String memberId = "";
            if (MemberManager.getInstance().isLoggedIn()) {
                memberId = MemberManager.getInstance().getUserNumber();
            }
            jsonObject.put("memberId", memberId);
            callJs(callbackName, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void callJs(String method, JSONObject json) {
        // The JSON text becomes the call's argument literal, e.g. method "cb" with {"nbr":"7"}
        // gives javascript:cb({"nbr":"7"}).
        final String js = "javascript:" + method + "(" + json + ")";
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // WebView calls JavascriptInterface methods on a background thread, while loadUrl must run
        // on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (getWebview() == null) {
                    return;
                }
                Logger.debug(getClass(), "loadJs:" + js);
                getWebview().loadUrl(js);
            }
        });
    }
    
    @JavascriptInterface
    public void checkLogin(String callback) {
        Logger.debug(getClass(), "checkLogin");
        callbackName = callback;
        afterLogin();
    }

    @JavascriptInterface
    public void login(String callback) {
        Logger.debug(getClass(), "login");
        this.callbackName = callback;
        // When logged out, the reply is deferred: the login screen opens, and afterLogin only runs
        // once the activity's onLogin fires.
        if (MemberManager.getInstance().isLoggedIn()) {
            afterLogin();
        } else {
            ((MemberLoginBaseActivity)getActivity()).startLogin();
        }
    }

    @JavascriptInterface
    public void getMemberInfo(String callback) {
        try {
            JSONObject json = new JSONObject();

            // When logged out the page receives an empty object {}.
            if (MemberManager.getInstance().isLoggedIn()) {
                String nbr = MemberManager.getInstance().getUserNumber();
                json.put("nbr", nbr);
                String name = MemberManager.getInstance().getName();
                json.put("name", name);
                String token = MemberManager.getInstance().getLoginInfo();
                json.put("logininfo", token);
            }

            callJs(callback, json);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void getDeviceInfo(String callback) {
        try {
            JSONObject json = new JSONObject();
            String deviceId = DeviceUtils.getDeviceId();
            json.put("deviceCode", deviceId);
            callJs(callback, json);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void viewMagazine(final String json) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Reading the WebView title needs the UI thread. A missing magCode throws JSONException,
        // which is printed, and nothing is launched.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String magCode = jsonObject.getString("magCode");
                    Bundle bundle = new Bundle();
                    bundle.putString("title", getWebview().getTitle());
                    bundle.putString("magNbr", magCode);
                    PageState result = new PageState();
                    result.setSavedState(bundle);
                    getActivity().launchClassWithParams(result, BookExploreDetailActivity.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    @JavascriptInterface
    public void activityTemplate(final String msg) {
        Logger.debug(getClass(), "activityTemplate:" + msg);
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    // MagSeq falls back to 0 and MagNbr to an empty string when the caller passes
                    // those fallbacks to AppUtils.
                    int magseq = AppUtils.getInt(jsonObject, "MagSeq", 0);

                    Magazine tmpmag = new Magazine();
                    tmpmag.setSeq(magseq);
                    Bundle bundle = new Bundle();
                    String magNbr = AppUtils.getString(jsonObject, "MagNbr", "");
                    // A non-empty MagNbr selects the book screen and adds the expiry. For example,
                    // {"MagSeq":5,"actName":"A"} has no MagNbr, so it opens the template screen
                    // with seq 5 and title "A".
                    if (!TextUtils.isEmpty(magNbr)) {
                        bundle.putString("magNbr", magNbr);
                        bundle.putString("actExpire", AppUtils.getString(jsonObject, "actExpire", ""));
                    }

                    bundle.putString("title", AppUtils.getString(jsonObject, "actName", ""));
                    // Passes GiftActivity's class name to the launched screen under the
                    // actForClose key.
                    bundle.putString("actForClose", GiftActivity.class.getName());
                    bundle.putParcelable("magTemp", tmpmag);
                    PageState result = new PageState();
                    result.setSavedState(bundle);
                    if (TextUtils.isEmpty(magNbr)) {
                        getActivity().launchClassWithParams(result, MagazineTemplateDetailActivity.class);
                    } else {
                        getActivity().launchClassWithParams(result, BookExploreACDetailActivity.class);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }

}
