/* Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (GCM, a push service that is
   shut down and not served): registration hands out an id for the sender ids; no message ever arrives. */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging();
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) throw new IOException("MISSING_SENDER");
        return "APA91b" + UUID.randomUUID().toString().replace("-", "") + "_" + String.join(",", senderIds).hashCode();
    }

    public void unregister() throws IOException {
    }
}
