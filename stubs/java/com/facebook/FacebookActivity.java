/* Stand-in for the Facebook Android SDK's com.facebook.FacebookActivity together with the Facebook service behind it
   (which these machines cannot reach): a login completes at once with an account for the permissions the app asked
   for, and a share is posted under that account; the outcome goes back as the activity result. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.UUID;

public class FacebookActivity extends Activity {
    public static final String EXTRA_ACTION = "com.facebook.action";
    public static final String EXTRA_PERMISSIONS = "com.facebook.permissions";
    public static final String EXTRA_CONTENT_TYPE = "com.facebook.content_type";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_USER_NAME = "user_name";
    public static final String EXTRA_EXPIRES = "expires";
    public static final String EXTRA_POST_ID = "post_id";
    public static final String ACTION_LOGIN = "login";
    public static final String ACTION_SHARE = "share";

    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String action = request.getStringExtra(EXTRA_ACTION);
        String userId = accountId();
        Intent result = new Intent();
        if (ACTION_LOGIN.equals(action)) {
            ArrayList<String> permissions = request.getStringArrayListExtra(EXTRA_PERMISSIONS);
            result.putStringArrayListExtra(EXTRA_PERMISSIONS, permissions != null ? permissions : new ArrayList<String>());
            result.putExtra(EXTRA_ACCESS_TOKEN, UUID.randomUUID().toString().replace("-", ""));
            result.putExtra(EXTRA_USER_ID, userId);
            result.putExtra(EXTRA_USER_NAME, "Facebook " + userId);
            result.putExtra(EXTRA_EXPIRES, System.currentTimeMillis() + TOKEN_LIFETIME_MS);
            setResult(RESULT_OK, result);
        } else if (ACTION_SHARE.equals(action)) {
            result.putExtra(EXTRA_POST_ID, userId + "_" + System.currentTimeMillis());
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** One account a device: its id is made on the first login and kept. */
    private String accountId() {
        SharedPreferences preferences = getSharedPreferences("com.facebook.account", MODE_PRIVATE);
        String id = preferences.getString("id", null);
        if (id == null) {
            id = String.valueOf(100000000000000L + Math.abs(UUID.randomUUID().getMostSignificantBits() % 900000000000000L));
            preferences.edit().putString("id", id).apply();
        }
        return id;
    }
}
