/*
 * Receives the widget's broadcasts and builds its layout. onUpdate binds each widget's list to
 * AppWidgetService_book and points list taps and every button at broadcasts back to this provider,
 * each with a custom action. onReceive turns those actions into page flips or activity launches.
 * For ACTION_APPWIDGET_UPDATE, which refresh sends, it triggers a data reload that reruns the
 * factory's onDataSetChanged.
 */
package com.galnovio.wonderfie.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.gui.BookActivity;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfiebook.R;

public class AppWidgetProvider_book extends AppWidgetProvider{

	public AppWidgetProvider_book(){
	}

	private PendingIntent createPendingIntent(Context context, int appWidgetId, Intent intent, String action) {
		Intent pendingIntent = new Intent(context, AppWidgetProvider_book.class);
		pendingIntent.setAction(action);
		pendingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Copies the service intent's URI, which carries the widget id, into the data. That keeps
		// intents for different widgets distinct even though every one uses request code 0.
		pendingIntent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		// The item-click template is filled in by each item, so it must stay mutable.
		return PendingIntent.getBroadcast(context, 0, pendingIntent, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
	}

	public static void refresh() {
		Logger.debug(AppWidgetProvider_book.class, "appwidget refresh");
		// The explicit component means only this provider receives the broadcast. The intent
		// carries no widget ids, so the base class does not call onUpdate and only the data reload
		// in onReceive runs.
		Intent i = new Intent();
		i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		i.setComponent(new ComponentName(WFApp.getInstance(), AppWidgetProvider_book.class));
		WFApp.getInstance().sendBroadcast(i);
	}

	/**
	 * 查看下一张照片
	 * @param context
	 */
	private void showNext(Context context){
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.book_appwidget);
		// A partial update applies only the flip and keeps the adapter and click intents set in
		// onUpdate. It flips every widget of this provider, not just the tapped one.
		rv.showNext(R.id.avf_album);
		AppWidgetManager am = AppWidgetManager.getInstance(context);
		ComponentName comp = new ComponentName(context, 
				AppWidgetProvider_book.class);
		am.partiallyUpdateAppWidget(am.getAppWidgetIds(comp), rv);
	}

	/**
	 * 查看详细相册
	 */
	private void openBook(Intent intent){
		Intent i = new Intent(WFApp.getInstance(), BookActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Forwards the merged extras to BookActivity: the item's album_seq and position plus the
		// widget id. NEW_TASK is needed to start an activity from a non-activity context.
		i.putExtras(intent.getExtras());
		WFApp.getInstance().startActivity(i);
	}

	/**
	 * 打开应用主界面
	 */
	private void openMainActivity() {
		Intent it= new Intent(Intent.ACTION_MAIN);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.addCategory(Intent.CATEGORY_LAUNCHER); 
		it.setClassName(WFApp.getInstance(), "com.galnovio.wonderfie.gui.MainActivity");   
		WFApp.getInstance().startActivity(it);
	}

	/**
	 * 查看上一张照片
	 * @param context
	 */
	private void showPrevious(Context context){
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.book_appwidget);
		// Same partial update as showNext, but flipping backwards on every widget of this
		// provider.
		rv.showPrevious(R.id.avf_album);
		AppWidgetManager am = AppWidgetManager.getInstance(context);
		ComponentName comp = new ComponentName(context, 
				AppWidgetProvider_book.class);
		am.partiallyUpdateAppWidget(am.getAppWidgetIds(comp), rv);
	}

	/**
	 * 打开小部件配置界面
	 */
	private void openSettings() {
		Intent i = new Intent(WFApp.getInstance(), AppWidgetSettingActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		WFApp.getInstance().startActivity(i);
	}

	/**
	 * 删除一个widget的时候被调用
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * 删除所有的widget的时候被调用，最后一个widget被移除了
	 */
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	/**
	 * 第一次创建一个widget的时候被调用
	 */
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logger.debug(getClass(), "onReceive:" + action);
		// Each action string here must match the one passed to createPendingIntent in onUpdate.
		if(action.equals("com.galnovio.album.itemclick")){
			openBook(intent);
		}else if(action.equals("com.galnovio.album.shownext")){
			showNext(context);
		}else if(action.equals("com.galnovio.album.showprior")){
			showPrevious(context);
		}else if(action.equals("com.galnovio.album.gotomain")){
			openMainActivity();
		}else if(action.equals("com.heimavistat.album.settings")){
			openSettings();
		}else if(action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)){
			AppWidgetManager awm = AppWidgetManager.getInstance(context);
			ComponentName provider = new ComponentName(context,
					AppWidgetProvider_book.class);
			// Makes each widget's factory reload its list through onDataSetChanged.
			awm.notifyAppWidgetViewDataChanged(awm.getAppWidgetIds(provider), R.id.avf_album);
		}
		// Called for every action so the base class still dispatches its standard callbacks.
		super.onReceive(context, intent);
	}

	/**
	 * widget需要被更新时候调用，比如widget添加时候调用
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Logger.debug(getClass(), "appwidget update");
		for(int i = 0; i < appWidgetIds.length; ++i){
			int appWidgetId = appWidgetIds[i];
			// Setting the data from the intent's own URI makes each widget's service intent
			// distinct, so each widget gets its own factory.
			Intent intent = new Intent(context, AppWidgetService_book.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.book_appwidget);
			rv.setRemoteAdapter(appWidgetId, R.id.avf_album,
					intent);
			//if it's empty, will show the default view
			rv.setEmptyView(R.id.avf_album, R.id.empty_view);

			// List items share this template; each item supplies only fill-in extras in getViewAt.
			PendingIntent itemClickPI = createPendingIntent(context,
					appWidgetId, intent, "com.galnovio.album.itemclick");
			rv.setPendingIntentTemplate(R.id.avf_album,
					itemClickPI);

			PendingIntent nextPI = createPendingIntent(context,
					appWidgetId, intent, "com.galnovio.album.shownext");
			rv.setOnClickPendingIntent(R.id.iv_next, nextPI);

			PendingIntent priorPI = createPendingIntent(context,
					appWidgetId, intent, "com.galnovio.album.showprior");
			rv.setOnClickPendingIntent(R.id.iv_prior, priorPI);

			PendingIntent addPI = createPendingIntent(context, 
					appWidgetId, intent, "com.galnovio.album.gotomain");
			rv.setOnClickPendingIntent(R.id.iv_add, addPI);
			//if it's empty, will open the main page
			rv.setOnClickPendingIntent(R.id.empty_view, addPI);

			//open setting page
			PendingIntent optionPI = createPendingIntent(context, 
					appWidgetId, intent, "com.heimavistat.album.settings");
			rv.setOnClickPendingIntent(R.id.iv_option, optionPI);

			// A full update replaces the widget's views with this layout and all the bindings
			// above.
			appWidgetManager.updateAppWidget(appWidgetId, rv);
			Logger.debug(getClass(), "update appwidget");
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
