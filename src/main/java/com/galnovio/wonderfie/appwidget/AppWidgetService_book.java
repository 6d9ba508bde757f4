/*
 * Hosts the widget's list adapter. onCreate records one analytics event each time the service is
 * created, and each onGetViewFactory call returns a new AppWidgetItemFactory.
 */
package com.galnovio.wonderfie.appwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.Analytics;
import com.galnovio.wonderfiebook.R;

public class AppWidgetService_book extends RemoteViewsService {
	
	@Override
	public void onCreate() {
		super.onCreate();
		Analytics.getInstance().trackEvent(WFApp.getInstance().getString(R.string.ga_bookbasic_appwidget), WFApp.getInstance().getString(R.string.ga_add), "");
	}

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new AppWidgetItemFactory(getApplicationContext(), intent);
	}

}
