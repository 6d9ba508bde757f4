package com.galnovio.wonderfie.apn;

import org.json.JSONObject;

/**
 * Receives one polled notice whose T names this receiver in ApnManager.
 */
public interface MessageReceiver {

    void receiveMessage(JSONObject msg);
}
