/* Stand-in for the Weibo SDK's com.sina.weibo.sdk.register.mobile.MobileRegisterActivity together with the Weibo
   account service behind it, which these machines cannot reach: authorizing completes at once with a token for the
   app key and scope asked for (one uid a device and app key). */
package com.sina.weibo.sdk.register.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class MobileRegisterActivity extends Activity {
    public static final String EXTRA_APP_KEY = "appKey";
    public static final String EXTRA_SCOPE = "scope";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appKey = getIntent().getStringExtra(EXTRA_APP_KEY);
        SharedPreferences preferences = getSharedPreferences("com.sina.weibo.sdk.account", MODE_PRIVATE);
        String uid = preferences.getString("uid_" + appKey, null);
        if (uid == null) {
            uid = String.valueOf(1000000000L + Math.abs(UUID.randomUUID().getLeastSignificantBits() % 8999999999L));
            preferences.edit().putString("uid_" + appKey, uid).apply();
        }
        Intent result = new Intent()
                .putExtra("uid", uid)
                .putExtra("access_token", "2.00" + UUID.randomUUID().toString().replace("-", ""))
                .putExtra("expires_in", "157679999")
                .putExtra("scope", getIntent().getStringExtra(EXTRA_SCOPE));
        setResult(RESULT_OK, result);
        finish();
    }
}
