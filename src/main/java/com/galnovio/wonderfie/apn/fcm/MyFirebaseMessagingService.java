/*
 * Receives Firebase Cloud Messaging deliveries and passes each message's data payload to
 * ApnManager.onMessage as a Bundle. This is the same entry point the RabbitMQ receiver and service
 * use. The notification part is fetched, but forwardData never reads it, so only the data map
 * reaches ApnManager.
 */
package com.galnovio.wonderfie.apn.fcm;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galnovio.wonderfie.apn.ApnManager;
import com.galnovio.wonderfie.log.Logger;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }

    private void forwardData(Map<String, String> data, RemoteMessage.Notification message) {
        Bundle bundle = new Bundle();
        // Each data entry becomes a string extra under its own key. An empty data map still yields
        // an empty Bundle, and that Bundle is forwarded.
        for (String key : data.keySet()) {
            bundle.putString(key, data.get(key));
        }

        // 推送消息呼叫（key 為後台推送資料）
        ApnManager.getInstance().onMessage(this, bundle);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Logger.info(getClass(), "Message From: " + remoteMessage.getFrom());

        Map<String, String> data = remoteMessage.getData();
        Logger.info(getClass(), "onMessageReceived data:" + data.toString());

        RemoteMessage.Notification message = remoteMessage.getNotification();

        forwardData(data, message);
    }
}
