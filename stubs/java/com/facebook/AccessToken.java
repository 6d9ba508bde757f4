/* Stand-in for the Facebook Android SDK's com.facebook.AccessToken: the token a login through the stand-in
   FacebookActivity hands back; the current one is kept in the app's preferences, as the SDK keeps it, and read back
   at start by FacebookInitProvider. */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static final String PREFERENCES = "com.facebook.AccessTokenManager.SharedPreferences";
    private static AccessToken current;
    private static SharedPreferences preferences;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;
    private final Date expires;

    public AccessToken(String token, String applicationId, String userId, Set<String> permissions, Date expires) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        // A null permissions set throws NullPointerException here, whereas the SDK's constructor
        // treats null as an empty set.
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = current;
        current = accessToken;
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit().clear();
            if (accessToken != null) {
                editor.putString("token", accessToken.token).putString("applicationId", accessToken.applicationId)
                        .putString("userId", accessToken.userId).putStringSet("permissions", accessToken.permissions)
                        .putLong("expires", accessToken.expires.getTime());
            }
            editor.apply();
        }
        // Trackers are called at once on this thread, whereas the SDK sends the change as a local
        // broadcast that trackers receive later on the main thread.
        AccessTokenTracker.notifyChanged(old, accessToken);
    }

    /** Reads the kept token back (FacebookInitProvider calls this as the app starts). */
    public static void loadCurrentAccessToken(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (current == null && preferences.contains("token")) {
            current = new AccessToken(preferences.getString("token", null), preferences.getString("applicationId", null),
                    preferences.getString("userId", null),
                    preferences.getStringSet("permissions", Collections.<String>emptySet()),
                    new Date(preferences.getLong("expires", 0)));
        }
    }

    public static boolean isCurrentAccessTokenActive() {
        return current != null && !current.isExpired();
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Date getExpires() {
        return expires;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
