/* Stand-in for Google Play services' sign-in screen (com.google.android.gms.auth.api.signin.internal.SignInHubActivity
   with the Play services app behind it): signs in with the device's first Google account (AccountManager type
   com.google), filling only what the app asked for; with no such account the sign-in is cancelled (12501). */
package com.google.android.gms.auth.api.signin.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.SignInResults;

public class SignInHubActivity extends Activity {
    public static final String EXTRA_REQUEST_ID = "requestId";
    public static final String EXTRA_REQUEST_EMAIL = "requestEmail";
    public static final String EXTRA_REQUEST_PROFILE = "requestProfile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length == 0) {
            setResult(RESULT_CANCELED, SignInResults.failure(12501));
        } else {
            Intent request = getIntent();
            String email = accounts[0].name;
            String id = request.getBooleanExtra(EXTRA_REQUEST_ID, false)
                    ? String.valueOf(Math.abs((long) email.toLowerCase().hashCode()) + 100000000000000000L) : null;
            String name = request.getBooleanExtra(EXTRA_REQUEST_PROFILE, false)
                    ? (email.contains("@") ? email.substring(0, email.indexOf('@')) : email) : null;
            GoogleSignInAccount account = new GoogleSignInAccount(id,
                    request.getBooleanExtra(EXTRA_REQUEST_EMAIL, false) ? email : null, name, null);
            setResult(RESULT_OK, SignInResults.success(this, account));
        }
        finish();
    }
}
