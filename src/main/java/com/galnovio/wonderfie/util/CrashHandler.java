/*
 * Installs itself as the process-wide handler for uncaught exceptions, keeping the previous
 * handler to delegate to. init first starts the crash-report library when its class is present and
 * the Bugly section holds a non-empty appId, then swaps in this handler. On a crash it reports,
 * delegates, finishes all activities and kills the process.
 */
package com.galnovio.wonderfie.util;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.ActivityStack;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	private static CrashHandler INSTANCE = new CrashHandler();
	private CrashHandler() {}
	private Thread.UncaughtExceptionHandler defaultHandler;
	
	public static CrashHandler getInstance() {
		return INSTANCE;
	}
	
	public void init(Context context) {
		String activationKey;
		
		if (AppUtils.isClassAvailable("com.tencent.bugly.crashreport.CrashReport")) {
			activationKey = ConfigManager.getInstance().getConfig("Bugly", "appId");
			if (!TextUtils.isEmpty(activationKey)) {
				com.tencent.bugly.crashreport.CrashReport.UserStrategy strategy = new com.tencent.bugly.crashreport.CrashReport.UserStrategy(context);
				strategy.setDeviceID(com.blankj.utilcode.util.DeviceUtils.getUniqueDeviceId());
				com.tencent.bugly.crashreport.CrashReport.initCrashReport(context, activationKey, WFApp.getInstance().isDebug(), strategy);
			}
		}

		// Captured before replacing it so uncaughtException can still pass the crash on to the
		// earlier handler.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		handleException(ex);
		
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
		
		ActivityStack.getInstance().finishAll();
		Process.killProcess(Process.myPid());
		System.exit(1);
	}
	
	
	private boolean handleException(Throwable ex) {
		// Debug builds and null throwables are not reported through the app.
		if (WFApp.getInstance().isDebug() || ex == null) {
			return false;
		}
		
		WFApp.getInstance().reportCrash(ex);

		return true;
	}
	
}
