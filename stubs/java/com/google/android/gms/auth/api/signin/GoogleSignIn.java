/* Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignIn: the last signed-in
   account is kept in the app's preferences, as the SDK keeps it. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String EXTRA_ACCOUNT = "googleSignInAccount";
    static final String EXTRA_STATUS = "googleSignInStatus";
    private static final String PREFERENCES = "com.google.android.gms.signin";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (!preferences.getBoolean("signedIn", false)) return null;
        Bundle bundle = new Bundle();
        // The restored account holds only id, email, display name and photo URL; this stub neither
        // stores nor restores the granted scopes and tokens that the SDK's account also carries.
        for (String key : new String[]{"id", "email", "displayName", "photoUrl"}) {
            bundle.putString(key, preferences.getString(key, null));
        }
        return GoogleSignInAccount.fromBundle(bundle);
    }

    /** Reads the sign-in screen's result; a result without an account (as after the back key) is 12501. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        Bundle bundle = data == null ? null : data.getBundleExtra(EXTRA_ACCOUNT);
        if (bundle == null) {
            int status = data == null ? 12501 : data.getIntExtra(EXTRA_STATUS, 12501);
            return Tasks.forException(new ApiException(status, "sign-in did not complete"));
        }
        return Tasks.forResult(GoogleSignInAccount.fromBundle(bundle));
    }

    static void store(Context context, GoogleSignInAccount account) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear();
        if (account != null) {
            Bundle bundle = account.toBundle();
            for (String key : bundle.keySet()) editor.putString(key, bundle.getString(key));
            editor.putBoolean("signedIn", true);
        }
        editor.apply();
    }
}
