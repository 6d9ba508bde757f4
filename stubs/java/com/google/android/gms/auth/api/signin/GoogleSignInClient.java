/* Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInClient. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(context, SignInHubActivity.class)
                .putExtra(SignInHubActivity.EXTRA_REQUEST_ID, options.isIdRequested())
                .putExtra(SignInHubActivity.EXTRA_REQUEST_EMAIL, options.isEmailRequested())
                .putExtra(SignInHubActivity.EXTRA_REQUEST_PROFILE, options.isProfileRequested());
    }

    public Task<Void> signOut() {
        GoogleSignIn.store(context, null);
        return Tasks.forResult(null);
    }

    public Task<Void> revokeAccess() {
        // Does the same as signOut in this stub, while the SDK's revokeAccess also withdraws the
        // app's granted access.
        GoogleSignIn.store(context, null);
        return Tasks.forResult(null);
    }
}
