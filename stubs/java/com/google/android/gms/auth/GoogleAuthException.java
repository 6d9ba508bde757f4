/* Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthException. */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
