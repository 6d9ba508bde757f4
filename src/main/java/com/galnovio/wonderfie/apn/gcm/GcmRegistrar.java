/*
 * Gets a GCM registration ID and registers it with ApnManager under the "android" channel.
 * checkAndRegister is the entry point, and it acts only when Play Services is available. It reuses
 * the ID cached in ApnManager's preferences or, when none is usable, registers on a background
 * thread that also caches the new ID with the current version code.
 */
package com.galnovio.wonderfie.apn.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.apn.ApnManager;
import com.galnovio.wonderfie.log.Logger;

import java.io.IOException;

public class GcmRegistrar {

	/**
	 * Shared with the background thread, which creates it only if it is still null.
	 */
	private GoogleCloudMessaging gcm;

	public static String getRegistrationId(Context context) {
		SharedPreferences prefs = ApnManager.getPreferences(context);
		String registrationId = prefs.getString("gcm_registration_id", "");
		if (registrationId.isEmpty()) {
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt("gcm_appVersion",
				Integer.MIN_VALUE);
		int currentVersion = WFApp.getInstance().getVersionCode();
		// A stored ID without a version reads as Integer.MIN_VALUE and fails this check. Any
		// version mismatch returns an empty ID, which forces a new registration after an app
		// update.
		if (registeredVersion != currentVersion) {
			return "";
		}
		return registrationId;
	}
	
	private void storeRegistrationId(Context context, String regId) {
	    final SharedPreferences prefs = ApnManager.getPreferences(context);
	    int appVersion = WFApp.getInstance().getVersionCode();
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("gcm_registration_id", regId);
	    editor.putInt("gcm_appVersion", appVersion);
	    // commit writes synchronously; this only runs on the registration thread.
	    editor.commit();
	}
	
	private void registerInBackground(final Activity activity) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(activity);
					}
					// This call blocks on the network. On IOException nothing is registered or
					// stored, so the next checkAndRegister tries again.
					String regId = gcm.register(new String[]{"YOUR_GCM_SENDER_ID"});
					Logger.debug(getClass(), "Device registered, registration ID=" + regId);
					WFApp.getInstance().setChannel("android");
					ApnManager.getInstance().register(activity, regId);
					storeRegistrationId(activity, regId);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private boolean isPlayServicesAvailable(Activity activity) {
		// Check device for Play Services APK. If check succeeds, proceed with
		// GCM registration.
		boolean ret = false;
		int resultCode = GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(activity);
		// SUCCESS means Play Services are available
		if (resultCode == ConnectionResult.SUCCESS) {
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}

	public boolean checkAndRegister(Activity activity) {
		boolean hasPlayService = isPlayServicesAvailable(activity);
		if (hasPlayService) {
			gcm = GoogleCloudMessaging.getInstance(activity);
			String registrationId = getRegistrationId(activity);
			if (registrationId.isEmpty()) {
				registerInBackground(activity);
			} else {
				WFApp.getInstance().setChannel("android");
				ApnManager.getInstance().register(activity, registrationId);
			}
		}
		
		// Reports only whether Play Services is present; background registration may still be
		// running or fail.
		return hasPlayService;
	}
	
}
