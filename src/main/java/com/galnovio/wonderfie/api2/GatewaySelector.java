/*
 * Chooses an upload host from the UploadServer list that GatewayUrl saves, using speed records per
 * Wi-Fi network kept in the "uploadSpeed" preferences, and sends one request to that host. The
 * shared instance from getInstance holds the preferences and the parsed host list; each public
 * constructor asks it for a host, builds a GatewayUrl against that host's service URL, and
 * addParam and addFile then fill it in. sendRequest posts it through ResponseParser and folds the
 * measured speed or failure back into the record for the current SSID and host, which steers later
 * picks.
 */
package com.galnovio.wonderfie.api2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.NetworkMonitor;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfiebasic.R;

import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;

public class GatewaySelector {
    private static GatewaySelector instance = null;
    private SharedPreferences prefs;
    /**
     * Parsed once and kept; while this is non-null, a newer stored UploadServer list is not read
     * again.
     */
    private JSONArray speeds;
    private GatewayUrl request;
    private String host;

    private GatewaySelector() {
        prefs = WFApp.getInstance().getSharedPreferences("uploadSpeed",
                Context.MODE_PRIVATE);
    }

    /**
     * If no host can be picked, request stays null: addParam and addFile then do nothing and
     * sendRequest returns a server-error result.
     */
    public GatewaySelector(String api, String op) {
        host = GatewaySelector.getInstance().pickBestHost();
        if (TextUtils.isEmpty(host)) {
            return;
        }
        try {
            String url = (GatewayUrl.getInstance().isHttpsOn() ? "https://" + host + "/" + GatewayUrl.getServiceUrl() : "http://" + host + "/" + GatewayUrl.getServiceUrl());
            request = new GatewayUrl(url, api, op, true, false);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keys records by the current Wi-Fi SSID plus host, so speeds measured on one network do not
     * sway choices on another.
     */
    private String speedKey(String host) {
        return NetworkMonitor.getInstance().getWifiSsid() + "_" + host;
    }

    public static GatewaySelector getInstance() {
        if (null == instance) {
            instance = new GatewaySelector();
        }
        return instance;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public void addParam(String key, String value) {
        if (null != request) {
            request.addParam(key, value);
        }
    }

    public void addFile(String filePath, String fieldName) {
        if (null != request){
            request.addFile(filePath, fieldName);
        }
    }

    public String pickBestHost() {
        if (null == speeds) {
            String uploadServer = GatewayUrl.getInstance().getUploadServer();
            // With no stored list, clearing the gateway makes getGateway load it again, and a
            // successful load saves a fresh UploadServer list to read back here.
            if (TextUtils.isEmpty(uploadServer)) {
                GatewayUrl.getInstance().clearGateway();
                if (!TextUtils.isEmpty(GatewayUrl.getInstance().getGateway())) {
                    uploadServer = GatewayUrl.getInstance().getUploadServer();
                }
            }
            if (!TextUtils.isEmpty(uploadServer)) {
                try {
                    speeds = new JSONArray(uploadServer);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (null == speeds) {
            return "";
        }
        Logger.debug(getClass(), speeds.toString());
        //检查此wifi下的上传速度，-999为没有记录，-1为失败
        String hostWithBestSpeed = "";
        int bestSpeed = -999;
        int count = speeds.length();
        boolean allFailed = true;
        // Order matters: the first host with no record is returned at once so it gets measured;
        // otherwise the highest speed wins and ties keep the earlier host. Example: records 120,
        // -1, 300 pick the third host; records -1, -1 leave allFailed true and return the first
        // host, since -1 beats the starting -999.
        for (int i = 0; i < count; i++) {
            String host;
            try {
                host = speeds.getString(i);
                String temp = speedKey(host);
                int speed = prefs.getInt(temp, -999);
                if (speed == -999) {
                    hostWithBestSpeed = host;
                    allFailed = false;
                    break;
                }
                if (speed != -1) {
                    allFailed = false;
                }
                if (bestSpeed < speed) {
                    hostWithBestSpeed = host;
                    bestSpeed = speed;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // 全部失败时清除所有记录
        if (allFailed) {
            // Removing the records lets the next pick treat every host as unmeasured. An empty
            // list also leaves allFailed true; this loop then does nothing and "" is returned.
            for (int i = 0; i < count; i++) {
                try {
                    String host = speeds.getString(i);
                    String temp = speedKey(host);
                    prefs.edit().remove(temp).commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return hostWithBestSpeed;
    }

    public LoadResult sendRequest() {
        if (null == request) {
            return ResponseParser.fromMessage(WFApp.getInstance().getString(R.string.wf_basic_server_error));
        }
        // fromResult posts the request, so the speed read next comes from that post.
        LoadResult result = ResponseParser.fromResult(request);
        String key = speedKey(host);
        int speed = request.getUploadSpeed();
        SharedPreferences pref = GatewaySelector.getInstance().getPrefs();
        int temp = pref.getInt(key, -999);
        SharedPreferences.Editor editor = pref.edit();
        Logger.debug(getClass(), host + "-speed:" + speed);
        Logger.debug(getClass(), "temp:" + temp);
        // A host with no record takes the measured speed even when the request failed. On success
        // a host marked -1 takes the new speed; any other record is averaged, e.g. 200 and 100
        // store 150.
        if (temp != -999) {
            if (!result.isFailed()) {
                if (temp == -1) {
                    editor.putInt(key, speed);
                } else {
                    int midSpeed = (temp + speed) / 2;
                    editor.putInt(key, midSpeed);
                }
                editor.putInt(key + "_failcount", 0);//重置失败计数
            } else {
                // Failures on a recorded host are counted: the first two raise the count to 1 and
                // 2, the third marks the host -1 and resets it, so three failures with no success
                // between are needed.
                int count = pref.getInt(key + "_failcount", 0);
                Logger.debug(getClass(), "count:" + count);
                if (count != 2) {//计数未到2时加1，否则将速度标记为-1
                    count++;
                    editor.putInt(key + "_failcount", count);//将计数加1
                } else {
                    editor.putInt(key, -1);
                    editor.putInt(key + "_failcount", 0);//重置失败计数
                }
            }
        } else {
            editor.putInt(key, speed);
        }
        editor.commit();
        return result;
    }
}
