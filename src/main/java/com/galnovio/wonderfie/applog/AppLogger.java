/*
 * Queues app event logs for delivery to the gateway's log endpoint. log hands a map of category,
 * op, nbr and ref to a named worker thread, which calls CallBack_log. That callback saves the
 * event as a LogRecord row, then tries to send every stored row and deletes each one the server
 * accepted, so rows that failed are retried on a later call. One shared instance is created lazily
 * by getInstance.
 */
package com.galnovio.wonderfie.applog;

import android.os.Build;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.NetworkMonitor;
import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.api2.HttpRequest;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.DeviceRegistry;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.WorkerThread;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppLogger {

    private static AppLogger instance;
    private WorkerThread logger = WorkerThread.getNamedThread("applog");

    private AppLogger() {
        // the worker invokes CallBack_log by name
        logger.setTarget(this, "CallBack_log");
        // Sets the worker's interval to 86400 seconds, one day, and marks it as needing a network
        // connection.
        logger.setIntervalSeconds(86400);
        logger.setRequireNetwork(true);
        logger.startWorker();
    }

    public static synchronized AppLogger getInstance() {
        if (instance == null) {
            instance = new AppLogger();
        }

        return instance;
    }

    /**
     * Returns true only when the post finishes without error. It returns false without posting
     * when no device token is available, and also on any exception, leaving the row for the next
     * attempt.
     */
    private boolean sendLog(String category, String op, String nri, String ref) {
        try {
            HttpRequest request = new HttpRequest(GatewayUrl.getInstance().getGateway() + "log.php");
            request.setBodyType(1);
            request.addParam("dev", DeviceUtils.getDeviceId());
            request.addParam("os", "0");
            String osv = Build.VERSION.RELEASE + " " + Build.DISPLAY;
            request.addParam("osv", osv);
            request.addParam("brand", Build.BRAND);
            request.addParam("model", Build.MODEL);
            request.addParam("conn", String.valueOf(NetworkMonitor.getInstance().getNetworkType()));
            request.addParam("seq", "1");
            request.addParam("appv", String.valueOf(WFApp.getInstance().getVersionCode()));
            // appv and sdkv both carry the app's version code.
            request.addParam("sdkv", String.valueOf(WFApp.getInstance().getVersionCode()));
            request.addParam("lang", DeviceUtils.getCountryCode());
            request.addParam("cg", category);
            request.addParam("op", op);
            request.addParam("nbr", nri);
            request.addParam("ref", ref);

            String token = DeviceRegistry.getInstance().registerDevice("");
            if (TextUtils.isEmpty(token)) {
                return false;
            }

            // The check value is the first six characters of AppUtils.md5 over device id, token
            // and op joined in that order.
            String chk = AppUtils.md5((DeviceUtils.getDeviceId() + token + op).getBytes()).substring(0, 6);
            request.addParam("chk", chk);

            request.post();
            if (!request.getError()) {
                Logger.debug(getClass(), "log success:" + request.getResponseText());

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void CallBack_log(Map<String, Object> requestParams, Map<String, Object> responseParams) {
        // A null responseParams does nothing, so no row is saved and no stored row is sent.
        if (responseParams != null) {
            // save first
            LogRecord record = new LogRecord();
            String category = AppUtils.getString(responseParams, "category", "");
            String op = AppUtils.getString(responseParams, "op", "");
            String nri = AppUtils.getString(responseParams, "nbr", "");
            String ref = AppUtils.getString(responseParams, "ref", "");
            record.save(category, op, nri, ref);

            // submit all
            List<LogRecord> all = record.loadAll();
            if (all != null) {
                for (int i = 0, size = all.size(); i < size; i ++) {
                    LogRecord log = all.get(i);
                    if (sendLog(log.getCategory(), log.getOp(), log.getNbr(), log.getRef())) {
                        // remove submitted
                        log.delete();
                    }
                }
            }
        }
    }

    public void log(String category, String op, String nri, String ref) {
        if (logger != null) {
            // These keys match the ones CallBack_log reads back.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("category", category);
            params.put("op", op);
            params.put("nbr", nri);
            params.put("ref", ref);
            logger.enqueue(params);
        }
    }

}
