/* Stand-in for Google Analytics v4's com.google.android.gms.analytics.GoogleAnalytics (its collection service is shut
   down and its implementation AARs are not served): trackers are made, hits are recorded nowhere. */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private int localDispatchPeriod = 1800;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        localDispatchPeriod = seconds;
    }

    public int getLocalDispatchPeriod() {
        return localDispatchPeriod;
    }

    public void dispatchLocalHits() {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
