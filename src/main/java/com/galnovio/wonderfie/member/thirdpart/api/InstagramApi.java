/*
 * Keeps an Instagram access token in the app's SharedPreferences and uses it for login, logout and
 * fetching the current user's info. login only shows InstagramLoginDialog, which stores the token;
 * fetchUserInfo then sends that token as a query parameter.
 */
package com.galnovio.wonderfie.member.thirdpart.api;

import android.app.Activity;
import android.content.SharedPreferences;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.api2.HttpRequest;
import com.galnovio.wonderfie.member.MemberConfig;
import com.galnovio.wonderfie.member.thirdpart.webauth.InstagramLoginDialog;
import com.galnovio.wonderfie.util.MessageCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class InstagramApi {

    /**
     * 保存token
     */
    public static void saveAccessToken(String accessToken) {
        SharedPreferences sp = WFApp.getInstance().getPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("Instagram_Token", accessToken);
        // commit writes synchronously, so the token is stored before this returns.
        editor.commit();
    }

    /**
     * 获取token
     */
    public static String getAccessToken() {
        SharedPreferences sp = WFApp.getInstance().getPreferences();
        // Returns an empty string, not null, when no token is saved.
        return sp.getString("Instagram_Token", "");
    }

    public static void clearAccessToken() {
        SharedPreferences sp = WFApp.getInstance().getPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("Instagram_Token");
        editor.commit();
    }

    public void login(Activity activity, MessageCallback callback) {
        InstagramLoginDialog dialog = new InstagramLoginDialog(activity, callback);
        dialog.show();
    }

    public void logout() {
        clearAccessToken();
    }

    public JSONObject fetchUserInfo() {
        // With no saved token, the access_token parameter is empty.
        String uri = MemberConfig.instagramApiUrl + "v1/users/self?access_token=" + getAccessToken();
        HttpRequest httpRequest = new HttpRequest(uri);
        httpRequest.get();
        if (!httpRequest.getError()) {
            try {
                return new JSONObject(httpRequest.getResponseText());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Returns null when the request reports an error or the response is not valid JSON.
        return null;
    }
}
