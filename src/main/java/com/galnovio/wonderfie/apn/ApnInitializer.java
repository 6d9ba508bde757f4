/*
 * Chooses and starts a push channel at launch. Polling through ApnManager is started first in
 * every case. Chinese locales try RabbitMQ and fall through to FCM only if the RabbitMQ client
 * class is missing. Other locales without Google Play services try RabbitMQ and stop there, even
 * when it is unavailable. Otherwise FCM is used if the Firebase class exists. If it does not, GCM
 * is tried, then RabbitMQ. Each path records its name through WFApp.setChannel, and libraries are
 * detected by class name so missing ones are skipped without errors.
 */
package com.galnovio.wonderfie.apn;

import android.app.Activity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.apn.gcm.GcmRegistrar;
import com.galnovio.wonderfie.apn.rabbitmq.RabbitmqServiceController;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.DeviceUtils;

public class ApnInitializer {

    public static void setEnabled(boolean e) {
        enabled = e;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Defaults to false. ApnManager reads it to decide whether to hide notifications while the app
     * is in the foreground.
     */
    private static boolean enabled;

    public static void init(final Activity activity) {
		ApnManager.getInstance().startPolling();
        if (DeviceUtils.isChineseLocale()) {
            if (startRabbitmq(activity)) {
                // Returns only when RabbitMQ started; otherwise falls through to startFcm.
                return;
            }
        } else {
            // SUCCESS means Google Play services are available
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
                // Its result is ignored, so without Play services no further channel is tried.
                startRabbitmq(activity);
                return;
            }
        }
        startFcm(activity);
	}

    private static boolean hasFirebase() {
        return AppUtils.isClassAvailable("com.google.firebase.messaging.FirebaseMessaging");
    }

    private static boolean startRabbitmq(Activity activity) {
        Logger.info(ApnInitializer.class, "1");
        // The library check comes before setChannel, so the channel name changes only if the
        // service is really started.
        if (hasRabbitmq()) {
            Logger.info(ApnInitializer.class, "startRabbitmq:3");
            WFApp.getInstance().setChannel("android_rabbitmq");
            new RabbitmqServiceController(activity).startService();

            Logger.info(ApnInitializer.class, "2");
            return true;
        }
        return false;
    }

    private static boolean hasGcm() {
        return AppUtils.isClassAvailable("com.google.android.gms.gcm.GoogleCloudMessaging");
    }

    private static boolean startGcm(Activity activity) {
        Logger.info(ApnInitializer.class, "3");
        boolean success = false;
        if (hasGcm()) {
            WFApp.getInstance().setChannel("android");
            GcmRegistrar gcmRegistrar = new GcmRegistrar();
            // The channel is already set to "android" even if registration then fails and RabbitMQ
            // takes over.
            success = gcmRegistrar.checkAndRegister(activity);
            Logger.info(ApnInitializer.class, "4:" + success);
        }
        return success;
    }

    private static void startFcm(final Activity activity) {
        Logger.info(ApnInitializer.class, "4");
        if (hasFirebase()) {
            WFApp.getInstance().setChannel("android_fcm");
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<com.google.firebase.iid.InstanceIdResult>() {
                @Override
                public void onSuccess(com.google.firebase.iid.InstanceIdResult instanceIdResult) {
                    String newToken = instanceIdResult.getToken();
                    Logger.info(ApnInitializer.class, "fcm token:" + newToken);
                    // The token is handed to ApnManager.register, which skips tokens already
                    // marked registered.
                    ApnManager.getInstance().register(activity, instanceIdResult.getToken());
                }
            });
        } else {
            if (!startGcm(activity)) {
                startRabbitmq(activity);
            }
        }
    }

    private static boolean hasRabbitmq() {
        return AppUtils.isClassAvailable("com.rabbitmq.client.ConnectionFactory");
    }

}
