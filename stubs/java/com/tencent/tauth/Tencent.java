/* Stand-in for the Tencent QQ SDK's com.tencent.tauth.Tencent: login and share open the stand-in AuthActivity (in the
   QQ app's place) for a result; handleResultData reads that result, keeps a login's session and tells the listener. */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Tencent {
    public static final int REQUEST_LOGIN = 10100;
    public static final int RESULT_LOGIN = 10101;
    public static final int REQUEST_SHARE = 10103;

    private static final Map<String, Tencent> instances = new HashMap<>();

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static synchronized Tencent createInstance(String appId, Context context) {
        Tencent tencent = instances.get(appId);
        if (tencent == null) {
            tencent = new Tencent(appId);
            instances.put(appId, tencent);
        }
        return tencent;
    }

    public QQToken getQQToken() {
        return token;
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        activity.startActivityForResult(new Intent(activity, AuthActivity.class)
                .putExtra(AuthActivity.EXTRA_ACTION, AuthActivity.ACTION_LOGIN)
                .putExtra(AuthActivity.EXTRA_APP_ID, token.getAppId())
                .putExtra(AuthActivity.EXTRA_SCOPE, scope), REQUEST_LOGIN);
        return 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, "qq");
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, "qzone");
    }

    /**
     * The params are passed on unchecked and the listener is dropped, whereas the QQ SDK validates
     * share fields and reports problems to the listener.
     */
    private void share(Activity activity, Bundle params, String target) {
        activity.startActivityForResult(new Intent(activity, AuthActivity.class)
                .putExtra(AuthActivity.EXTRA_ACTION, AuthActivity.ACTION_SHARE)
                .putExtra(AuthActivity.EXTRA_APP_ID, token.getAppId())
                .putExtra(AuthActivity.EXTRA_TARGET, target)
                .putExtra(AuthActivity.EXTRA_PARAMS, params), REQUEST_SHARE);
    }

    public static boolean handleResultData(Intent data, IUiListener listener) {
        if (data == null || listener == null) return false;
        String response = data.getStringExtra(AuthActivity.EXTRA_RESPONSE);
        if (response == null) {
            listener.onCancel();
            return true;
        }
        try {
            JSONObject json = new JSONObject(response);
            if (json.optInt("ret", -1) != 0) {
                listener.onError(new UiError(json.optInt("ret", -1), json.optString("msg"), response));
                return true;
            }
            if (json.has("openid")) {
                Tencent tencent;
                synchronized (Tencent.class) {
                    tencent = instances.get(data.getStringExtra(AuthActivity.EXTRA_APP_ID));
                }
                if (tencent != null) {
                    tencent.token.setOpenId(json.getString("openid"));
                    tencent.token.setAccessToken(json.getString("access_token"), json.getString("expires_in"));
                }
            }
            listener.onComplete(json);
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "bad response", response));
        }
        return true;
    }
}
