package com.galnovio.wonderfie.ns;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.apn.MessageReceiver;
import com.galnovio.wonderfie.ns.gui.NsJs;

import org.json.JSONObject;

/**
 * Receives pushed "ns" notices and tells the NS home page to reload.
 */
public class NsTrigger implements MessageReceiver {
    @Override
    public void receiveMessage(JSONObject msgData) {
        WFApp.getInstance().sendAction(NsJs.ACTION_NOTIFY_NS_HOME_REFRESH);
    }
}
