/* Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil (called by the served
   google-api-client-android) with Google's token service behind it, which these machines cannot reach: an OAuth
   token is issued for an account on the device and the scope asked for, and kept until invalidated. */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {
    private static final Map<String, String> tokens = new HashMap<>();

    private GoogleAuthUtil() {
    }

    public static synchronized String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        boolean onDevice = false;
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) onDevice = true;
        }
        if (!onDevice) throw new GoogleAuthException("BadUsername");
        String key = accountName + " " + scope;
        String token = tokens.get(key);
        if (token == null) {
            token = "ya29." + Base64.encodeToString((key + " " + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            tokens.put(key, token);
        }
        return token;
    }

    public static synchronized void invalidateToken(Context context, String token) {
        tokens.values().remove(token);
    }
}
