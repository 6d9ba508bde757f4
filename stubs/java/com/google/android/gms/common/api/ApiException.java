/* Stand-in for Google Play services' com.google.android.gms.common.api.ApiException (12501 = sign-in cancelled). */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    /**
     * The SDK's constructor takes a Status object instead.
     */
    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
