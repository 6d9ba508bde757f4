/*
 * Passes each received broadcast's extras, unchanged and unfiltered, to ApnManager.onMessage.
 */
package com.galnovio.wonderfie.apn.rabbitmq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.apn.ApnManager;
import com.galnovio.wonderfie.log.Logger;

public class RabbitmqReceiver extends BroadcastReceiver {

	public RabbitmqReceiver() {
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debug(getClass(), "broadcast receive:" + WFApp.getInstance().getPackageName());
		Bundle bundle = intent.getExtras();

		ApnManager.getInstance()
				.onMessage(context, bundle);
	}

}
