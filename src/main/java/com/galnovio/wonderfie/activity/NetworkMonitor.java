/*
 * Tracks connectivity for the app: a broadcast receiver reacts to network changes by resuming or
 * flushing WorkerThread work and recording a mobile generation, while callers poll the stored
 * generation, Wi-Fi state and SSID. registerConnectivityReceiver must be called for networkType or
 * the cached SSID to change; without it networkType stays 1 and the SSID is read once and kept.
 */
package com.galnovio.wonderfie.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.WorkerThread;

public class NetworkMonitor {
	
	private static NetworkMonitor instance;
	/**
	 * Coarse generation: 1 until a mobile connection with a known subtype is seen, then 2, 3 or 4;
	 * Wi-Fi connections leave it as it was.
	 */
	private int networkType = 1;
	private String wifiName;
    /**
     * Time in milliseconds of the last connect event that was acted on, used to drop repeats.
     */
    private long lastNetworkChange = 0;

    class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(this.getClass(), "ConnectivityReceiver.onReceive()...");
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                if (info.isConnected()) {
                    long now = System.currentTimeMillis();
                    // Connect broadcasts within 2000 ms of the last handled one are ignored:
                    // handled at 0 ms, a repeat at 1500 ms is dropped, one at 2500 ms is handled.
                    if (now - NetworkMonitor.this.lastNetworkChange < 2000) return;

                    WorkerThread.getInstance().resumeAll();
                    NetworkMonitor.this.lastNetworkChange = System.currentTimeMillis();
                    Logger.debug(this.getClass(), "Network connected");
                    int type = info.getType();
                    Logger.debug(this.getClass(), "type:" + type);
                    switch (type) {
                        /**
                         * mobile connection types
                         */
                        case ConnectivityManager.TYPE_MOBILE:
                        case ConnectivityManager.TYPE_MOBILE_DUN:
                        case ConnectivityManager.TYPE_MOBILE_HIPRI:
                        case ConnectivityManager.TYPE_MOBILE_MMS:
                        case ConnectivityManager.TYPE_MOBILE_SUPL:
                            NetworkMonitor.this.setNetworkType(info.getSubtype());
                            break;
                    }
                    // A connect returns here, so only the disconnected branch reaches the flush
                    // and the error log below; a null NetworkInfo skips the flush and only logs.
                    return;
                } else {
                    NetworkMonitor.this.wifiName = null;
                }
                WorkerThread.getInstance().requestFlushAll();
            }
            Logger.error(this.getClass(), "Network unavailable");
        }
    }

	public static NetworkMonitor getInstance(){
		if(instance == null)
			instance = new NetworkMonitor();
		return instance;
	}
	private void setNetworkType(int type){
		switch (type) {
			/**
			 * 2g networks
			 */
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				networkType = 2;
				break;

			/**
			 * 3g networks
			 */
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				networkType = 3;
				break;

			/**
			 * 4g networks
			 */
			case TelephonyManager.NETWORK_TYPE_LTE:
				networkType = 4;
				break;

			// Unlisted subtypes keep the previous value rather than resetting it.
			default:
				break;
		}
	}
	
	public int getNetworkType(){
		return networkType;
	}

	public boolean isWifiConnected() {
		ConnectivityManager connectivity = (ConnectivityManager) WFApp
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
		// True only for a connected network whose type is Wi-Fi; with no active network it is
		// false.
		return activeNetwork != null && activeNetwork.isConnected()
				&& activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public String getWifiSsid() {
		if (TextUtils.isEmpty(wifiName)) {
			WifiManager wifiManager = (WifiManager) WFApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				wifiName = wifiInfo.getSSID();
			}
		}
		// The fallback is stored in wifiName, so later calls return it without asking WifiManager
		// again until a disconnect clears the field.
		if (TextUtils.isEmpty(wifiName)) {
			wifiName = "mobileNetwork";
		}
		return wifiName;
	}
	
	public void registerConnectivityReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Each call registers another receiver instance, and nothing here unregisters it.
		WFApp.getInstance().registerReceiver(new ConnectivityReceiver(), filter);
	}
	
}
