/* Part of the Google sign-in stand-in: builds the sign-in screen's result intents and records the signed-in account
   (what Play services does for the SDK). */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public final class SignInResults {
    private SignInResults() {
    }

    public static Intent success(Context context, GoogleSignInAccount account) {
        GoogleSignIn.store(context, account);
        return new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, account.toBundle());
    }

    public static Intent failure(int statusCode) {
        return new Intent().putExtra(GoogleSignIn.EXTRA_STATUS, statusCode);
    }
}
