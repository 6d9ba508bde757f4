package com.galnovio.wonderfie.apn.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.galnovio.wonderfie.apn.ApnManager;
import com.galnovio.wonderfie.log.Logger;

/**
 * Started by GcmBroadcastReceiver: hands the push extras to ApnManager, then releases the wake lock
 * the receiver took.
 */
public class GcmIntentService extends IntentService {

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Logger.debug(getClass(), "onHandleIntent:" + intent.getExtras());
		ApnManager.getInstance().onMessage(this, intent.getExtras());
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
