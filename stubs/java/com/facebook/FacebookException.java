/* Stand-in for the Facebook Android SDK's com.facebook.FacebookException (the SDK is not used: its served 5.15.3
   AARs are built on the old support library, not androidx). */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException() {
        super();
    }

    public FacebookException(String message) {
        super(message);
    }

    public FacebookException(String message, Throwable cause) {
        super(message, cause);
    }
}
