/* Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInAccount: the signed-in
   account, with only the fields the sign-in asked for. */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.net.Uri;
import android.os.Bundle;

public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String displayName;
    private final Uri photoUrl;

    public GoogleSignInAccount(String id, String email, String displayName, Uri photoUrl) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public Account getAccount() {
        return email == null ? null : new Account(email, "com.google");
    }

    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("email", email);
        bundle.putString("displayName", displayName);
        bundle.putString("photoUrl", photoUrl == null ? null : photoUrl.toString());
        return bundle;
    }

    static GoogleSignInAccount fromBundle(Bundle bundle) {
        String photo = bundle.getString("photoUrl");
        return new GoogleSignInAccount(bundle.getString("id"), bundle.getString("email"), bundle.getString("displayName"),
                photo == null ? null : Uri.parse(photo));
    }
}
