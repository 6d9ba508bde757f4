/* Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInOptions: what a sign-in asks
   for (id, email, profile). */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(true, false, true);

    private final boolean idRequested;
    private final boolean emailRequested;
    private final boolean profileRequested;

    private GoogleSignInOptions(boolean idRequested, boolean emailRequested, boolean profileRequested) {
        this.idRequested = idRequested;
        this.emailRequested = emailRequested;
        this.profileRequested = profileRequested;
    }

    public boolean isIdRequested() {
        return idRequested;
    }

    public boolean isEmailRequested() {
        return emailRequested;
    }

    public boolean isProfileRequested() {
        return profileRequested;
    }

    public static final class Builder {
        private boolean idRequested;
        private boolean emailRequested;
        private boolean profileRequested;

        public Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            idRequested = options.idRequested;
            emailRequested = options.emailRequested;
            profileRequested = options.profileRequested;
        }

        public Builder requestId() {
            idRequested = true;
            return this;
        }

        public Builder requestEmail() {
            emailRequested = true;
            return this;
        }

        public Builder requestProfile() {
            profileRequested = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(idRequested, emailRequested, profileRequested);
        }
    }
}
