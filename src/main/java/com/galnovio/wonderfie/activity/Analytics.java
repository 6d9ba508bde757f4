/*
 * Sends screen views and events to up to two analytics backends, Google Analytics and Firebase,
 * from one lazily created singleton. The constructor sets up each backend only if its service
 * class is on the classpath and, for Google Analytics, a tracker id is configured. Every tracking
 * call skips a backend left null, so with neither present tracking does nothing.
 */
package com.galnovio.wonderfie.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.ConfigManager;

public class Analytics {
	
	private static Analytics instance;
	
	private com.google.android.gms.analytics.Tracker gaTracker;
	
	private FirebaseAnalytics firebaseAnalytics;
	
	private Analytics() {
		this.initGoogleAnalytics();
		this.initFirebase();
	}

	public static Analytics getInstance() {
		if(instance == null) 
			instance = new Analytics();
		
		return instance;
	}
	
	private void initGoogleAnalytics() {
		if (!AppUtils.isClassAvailable("com.google.android.gms.analytics.AnalyticsService") 
				|| TextUtils.isEmpty(ConfigManager.getInstance().getConfig("GA", "configResId"))) {
			
			return;
		}
		GoogleAnalytics g = GoogleAnalytics.getInstance(WFApp.getInstance());
		g.setLocalDispatchPeriod(0);
		g.dispatchLocalHits();
		
	    // The configured string is passed to newTracker as the tracker id, and the app version is
	    // set on this tracker so its hits carry it.
	    gaTracker = g.newTracker(ConfigManager.getInstance().getConfig("GA", "configResId"));
		gaTracker.setAppVersion(WFApp.getInstance().getVersionName());
	}
	
	private void initFirebase() {
		if (!AppUtils.isClassAvailable("com.google.android.gms.measurement.AppMeasurementService"))
			return;
		
		this.firebaseAnalytics = FirebaseAnalytics.getInstance(WFApp.getInstance());
	}
	
	/**
	 * category and action are string resource ids resolved through the application context; label
	 * is passed through unchanged.
	 */
	public void trackEventByRes(int category, int action, String label) {
		String categoryName = WFApp.getInstance().getString(category);
		String actionName = WFApp.getInstance().getString(action);

		trackEvent(categoryName, actionName, label);
	}
	
	public void trackScreen(Activity activity, String screenName) {
		if (gaTracker != null) {
			gaTracker.setScreenName(screenName);
			gaTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		}
		if (firebaseAnalytics != null){
			firebaseAnalytics.setCurrentScreen(activity, screenName, null);
		}
	}
	
	public void trackEvent(String category, String action, String option) {
        this.trackEvent(category, action, option, null);
    }

	/**
	 * For example, trackEvent("share", "click", "photo", 3L) sends a GA event with category share,
	 * action click, label photo and value 3, and logs a Firebase event named click with
	 * ITEM_CATEGORY share, ITEM_NAME photo and value 3; a null option or value leaves those fields
	 * out of both.
	 */
	public void trackEvent(String category, String action, String option, Long value) {
		if (gaTracker != null) {
			com.google.android.gms.analytics.HitBuilders.EventBuilder builder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
			
			builder.setCategory(category).setAction(action);
            if (option != null) {
                builder.setLabel(option);
            }
            if (value != null) {
                builder.setValue(value.longValue());
            }

			gaTracker.send(builder.build());
		}
		if (firebaseAnalytics != null) {
            Bundle params = new Bundle();
            if (category != null) {
                params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
            }
            if (option != null) {
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, option);
            }
            if (value != null) {
                params.putLong("value", value);
            }
            firebaseAnalytics.logEvent(action, params);
        }
	}

}
