/* Stand-in for Firebase Analytics' com.google.android.gms.measurement.AppMeasurementService (its upload service;
   nothing is uploaded here). */
package com.google.android.gms.measurement;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AppMeasurementService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
