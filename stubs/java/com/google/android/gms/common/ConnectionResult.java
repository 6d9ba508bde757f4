/* Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (status codes). */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int SERVICE_INVALID = 9;

    /**
     * This stub cannot be instantiated, unlike the SDK's ConnectionResult, which has public
     * constructors taking a status code.
     */
    private ConnectionResult() {
    }
}
