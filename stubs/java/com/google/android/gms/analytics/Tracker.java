/* Stand-in for Google Analytics v4's com.google.android.gms.analytics.Tracker: keeps its fields, sends nothing. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> fields = new HashMap<>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public String get(String key) {
        return fields.get(key);
    }

    public void setAppVersion(String version) {
        set("&av", version);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /**
     * The hit is dropped here, whereas the library's Tracker queues it for dispatch.
     */
    public void send(Map<String, String> params) {
    }
}
