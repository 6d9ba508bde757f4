/* Stand-in for Google Analytics' com.google.android.gms.analytics.AnalyticsService (the hit dispatch service; Google
   Analytics v4's collection service is shut down, so nothing is dispatched). */
package com.google.android.gms.analytics;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AnalyticsService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
