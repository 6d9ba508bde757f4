/* Stand-in for the Tencent QQ SDK's com.tencent.tauth.AuthActivity together with the QQ app and service behind it,
   which these machines cannot reach: a login completes at once with a session for the app id and scope asked for
   (one open id a device and app id), and a share is reported done. */
package com.tencent.tauth;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class AuthActivity extends Activity {
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_APP_ID = "appid";
    public static final String EXTRA_SCOPE = "scope";
    public static final String EXTRA_TARGET = "target";
    public static final String EXTRA_PARAMS = "params";
    public static final String EXTRA_RESPONSE = "key_response";
    public static final String ACTION_LOGIN = "login";
    public static final String ACTION_SHARE = "share";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String appId = request.getStringExtra(EXTRA_APP_ID);
        Intent result = new Intent().putExtra(EXTRA_APP_ID, appId);
        JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            if (ACTION_LOGIN.equals(request.getStringExtra(EXTRA_ACTION))) {
                response.put("openid", openId(appId));
                response.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
                response.put("expires_in", "7776000");
                response.put("scope", request.getStringExtra(EXTRA_SCOPE));
                setResult(Tencent.RESULT_LOGIN, result.putExtra(EXTRA_RESPONSE, response.toString()));
            } else {
                setResult(RESULT_OK, result.putExtra(EXTRA_RESPONSE, response.toString()));
            }
        } catch (JSONException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private String openId(String appId) {
        SharedPreferences preferences = getSharedPreferences("com.tencent.tauth.account", MODE_PRIVATE);
        String openId = preferences.getString("openid_" + appId, null);
        if (openId == null) {
            openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            preferences.edit().putString("openid_" + appId, openId).apply();
        }
        return openId;
    }
}
