/*
 * Starts and stops RabbitmqService through an explicit intent whose class name is the app's
 * package name plus ".RabbitmqService". The service class must therefore sit directly in the
 * package matching the application ID. startService sends the request on a new thread and prints
 * any exception. stopService runs on the caller's thread.
 */
package com.galnovio.wonderfie.apn.rabbitmq;

import android.content.Context;
import android.content.Intent;

import com.galnovio.wonderfie.log.Logger;

public final class RabbitmqServiceController {

	private static final String  SERVICE_NAME            = "RabbitmqService";

	private Context              context;
	
	
	public RabbitmqServiceController(Context context) {
		this.context = context;
	}
	
	public void startService() {
        new Thread(new Runnable() {
            @Override
            public void run() {
            	Intent intent = new Intent();
            	String appPackage = context.getApplicationContext().getPackageName();
            	// For package com.example.app this yields com.example.app.RabbitmqService.
            	String svcName = appPackage+"."+SERVICE_NAME;
            	intent.setClassName(context, svcName);
            	if (context != null) {
            		try {
            			context.startService(intent);
            		} catch(Exception e) {
            			e.printStackTrace();
            		}
            	}
            }
        }).start();
    }
    
    public void stopService() {
    	Intent intent = new Intent();
    	String appPackage = context.getApplicationContext().getPackageName();
    	String svcName = appPackage+"."+SERVICE_NAME;
    	Logger.error(getClass(), "RabbitmqService:"+svcName);
    	intent.setClassName(context, svcName);
    	if (context != null) {
    		context.stopService(intent);
    	}
    }
}
