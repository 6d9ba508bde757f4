/*
 * Routes incoming GCM broadcasts to GcmIntentService by retargeting the received intent at that
 * component. In the foreground it starts the service wakefully; otherwise it uses a plain or
 * foreground-service start. It then reports RESULT_OK.
 */
package com.galnovio.wonderfie.apn.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.DeviceUtils;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debug(getClass(), "onReceive:" + intent.getDataString());
		// Explicitly specify that GcmIntentService will handle the intent.
		ComponentName comp = new ComponentName(context.getPackageName(),
				GcmIntentService.class.getName());
		// Start the service, keeping the device awake
		intent.setComponent(comp);

		if (DeviceUtils.isAppInForeground()) {
			startWakefulService(context, intent);
		} else {
			// From Android O on, background apps cannot use startService, so
			// startForegroundService is used instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(intent);
			} else {
				context.startService(intent);
			}
		}
		setResultCode(Activity.RESULT_OK);
	}

}
