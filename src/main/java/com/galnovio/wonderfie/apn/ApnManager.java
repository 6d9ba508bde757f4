/*
 * Singleton that fetches pushed messages from the "msg/msglist" gateway, hands them to receiver
 * classes, shows notifications and registers push tokens. startPolling runs CallBack_getMsg on a
 * named worker thread. onMessage, called on a push, wakes that worker, or runs one fetch on a new
 * thread if polling never started. Each fetch sends the per-user tick saved by the previous one,
 * so only newer messages come back. The tick and the registered-token flags share the private
 * "apn" preferences.
 */
package com.galnovio.wonderfie.apn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.Settings;
import com.galnovio.wonderfie.apn.data.NotifyMessage;
import com.galnovio.wonderfie.apn.data.NotifyStore;
import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.api2.ResponseParser;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.DeviceRegistry;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.WorkerThread;
import com.galnovio.wonderfieapn.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApnManager {

	private ApnManager() {
		// Keys are a message's "T" value; values are comma-separated receiver class names, loaded
		// by name when dispatched.
		triggerClasses.put("Main", "com.galnovio.wonderfiemsg.MsgTrigger");
		triggerClasses.put("wfAlbum", "com.galnovio.wonderfie.book.BookTrigger");
		triggerClasses.put("ns", "com.galnovio.wonderfie.ns.NsTrigger");
	}
	/**
	 * Created on the first notification on Android O and later, then reused.
	 */
	private NotificationChannel channel;
	
	private static ApnManager instance;
	public static ApnManager getInstance() {
		if (instance == null) {
			instance = new ApnManager();
		}
		return instance;
	}
	
	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("apn", Context.MODE_PRIVATE);
	}
	
	private void showNotifications(ArrayList<NotifyMessage> msgs) {
		// With ApnInitializer disabled, notifications show even while the app is in the
		// foreground.
		if (DeviceUtils.isAppInForeground() && ApnInitializer.isEnabled()) return;
		// system notify toggler.
		if(!Settings.isNewsAlert()) return;

		// get icon
		int iconId = WFApp.getInstance().getDrawableId("ic_push");
		// An id of 0 means "ic_push" was not found, so the launcher icon is used.
		if (iconId == 0) {
			iconId = R.drawable.ic_launcher;
		}
		
		// get title
		String title = WFApp.getInstance().getString(R.string.wf_apn_center);
	
		Intent intent = new Intent();
		intent.setClassName(WFApp.getInstance(), "com.galnovio.wonderfiemsg.gui.SessionListActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		boolean beep = false;
		
		// Only the first message may beep or vibrate. With three messages, counter is 0 on the
		// first and takes Settings.isSystemBeep(), and the rest get false.
		int counter=0;
		for(NotifyMessage m :msgs) {
			// A null entry ends the loop, so later messages are not shown.
			if(m==null) return;
			if(counter==0)
				beep = Settings.isSystemBeep();
			if(counter++ != 0) beep = false;
			
			// The message seq is the notification id, so a repeated seq replaces its earlier
			// notification. R.string.app_name is the same PendingIntent request code for all of
			// them.
			showNotification(title, iconId, BitmapFactory.decodeResource(WFApp.getInstance().getResources(), R.drawable.ic_launcher), intent,
					Html.fromHtml(m.getAlert()), title, R.string.app_name, m.getSeq(), beep, beep);
			beep = false;
			 
		}
	}
	
	private boolean isRegistered(Context context, String prefKey) {
		return getPreferences(context).getBoolean(prefKey, false);
	}
	
	private String getTickKey() {
		// Per-user key, for example user 42 gives "apn_tick_42", so switching accounts does not
		// reuse another user's tick.
		return "apn_tick_" + MemberManager.getInstance().getUserNumber();
	}

	@SuppressWarnings("unchecked")
	public void CallBack_getMsg(Map<String, Object> pMap, Map<String, Object> params) {
		try {
	        
	        SharedPreferences pref = getPreferences(WFApp.getInstance());
			GatewayUrl gatewayUrl = new GatewayUrl("msg", "msglist", true, true);
			// Empty when no tick is saved yet for this user.
			gatewayUrl.addParam("tick", pref.getString(getTickKey(), ""));
			LoadResult result = ResponseParser.fromResult(gatewayUrl);
			if (!result.isFailed()){
				String msgListString = gatewayUrl.getResponseText();
				Logger.debug(getClass(), "msgList:" + msgListString);
		        JSONObject msgList = new JSONObject(msgListString);
		        // Only RetCode 1 processes messages and advances the tick.
		        if (AppUtils.getInt(msgList, "RetCode", 0) == 1) {
		        	JSONArray ar = msgList.getJSONArray("Content");
		        	
		        	int length = ar.length();
		        	NotifyStore ns = new NotifyStore();
		        	
		        	ArrayList<NotifyMessage> newMsgs = new ArrayList<NotifyMessage>();
		        	boolean refreshList = false;
		        	NotifyMessage lastMsg = null;
		        	for (int i = 0; i < length; i++) {
		        		JSONObject obj = ar.getJSONObject(i);
		        		String T = AppUtils.getString(obj, "T", "");
		        		if (T.equals("Main")) {
		        			ns.insertMessage(ar.getJSONObject(i));
		        			// The latest Main message is read back from the store, and is added
		        			// only if its seq differs from the last one added, so repeats do not
		        			// notify twice.
		        			NotifyMessage msg = ns.getLatestMain();
		        			if (lastMsg == null || msg.getSeq() != lastMsg.getSeq()) {
			        			newMsgs.add(msg);
			        			lastMsg = msg;
		        			}
		        			refreshList = true;
		        		} 
		        		try{
		        			
		        			// Types without a mapping are skipped. Each listed class is built with
		        			// its no-arg constructor and given the raw JSON. An exception skips
		        			// the remaining classes for this message, but the loop moves on to the
		        			// next message.
		        			String packageClasses = triggerClasses.get(T);
		        			if(TextUtils.isEmpty(packageClasses)) continue;
		    	        	String[] packageClass = packageClasses.split(",");
		    	        	for (String pc : packageClass) {
			    	        	Class<? extends MessageReceiver> cls = (Class<? extends MessageReceiver>) Class.forName(pc.trim());
			    				MessageReceiver mReceiver = cls.newInstance();
			    	        	mReceiver.receiveMessage(obj);
		    	        	}
		    	        
		        		}catch (Exception e){
		        			e.printStackTrace();
		        		}
		        	}
		        	// Notifications and the list-refresh broadcast happen only if at least one
		        	// Main message arrived.
		        	if (refreshList) {
		        		showNotifications(newMsgs);
		        		WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.apn.notifymsg.refresh");
		        	} 
		        	
		        	// Saved after processing. A response without "tick" stores an empty string, so
		        	// the next fetch sends no tick.
		        	pref.edit().putString(getTickKey(), AppUtils.getString(msgList, "tick", "")).apply();
		        }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only non-null extras start a fetch; their contents are not read.
	 */
	public void onMessage(Context context, Bundle extras) {
		Logger.info(getClass(), "ApnDelegate message");
		Logger.info(getClass(), "extras:"+ extras);
		if (extras != null) {
			if (task == null) {
				synchronized (lock) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							CallBack_getMsg(null, null);
						}
					}).start();
				}
			} else {
				// Wakes the polling worker so it fetches now instead of at the next interval.
				task.signalWorker();
			}
		}
	}

	public void register(final Context context, final String registrationId) {
		Logger.info(getClass(), "ApnDelegate Register");
		Logger.info(getClass(), "RegistrationId:"+ registrationId);
		if (isRegistered(context, registrationId)) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Tries registerDevice up to 5 times, with no delay, until it returns a non-empty
				// salt.
				int maxTry = 5;
				int count = 0;
				
				String salt = "";
				while (TextUtils.isEmpty(salt)) {
					salt = DeviceRegistry.getInstance().registerDevice(registrationId);
					count++;
					if (count >= maxTry) {
						break;
					}
				}
				Logger.debug(getClass(), "onRegistered salt:" + salt);
				if (!TextUtils.isEmpty(salt)) {
					// Marked only on success, so a failed token is retried on the next register
					// call.
					getPreferences(context).edit().putBoolean(registrationId, true).apply();
				}
			}
		}).start();
	}

	
	/**
	 * msgId is the PendingIntent request code, and notifyId is the notification id that later
	 * notify calls with the same id replace.
	 */
	public void showNotification(String title, int iconId, Bitmap iconBitmap, Intent intent, CharSequence message, String ticker, int msgId, int notifyId, boolean playSound, boolean playVibrate) {
		if (TextUtils.isEmpty(message)) {
			message = ticker;
		}
		NotificationManager nm = (NotificationManager) WFApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		
		PendingIntent pi = PendingIntent.getActivity(WFApp.getInstance(), msgId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		int mod = 0;
		
		// new message notify toggler.
		AudioManager audioManager = (AudioManager) WFApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
		// Normal ringer: playSound gives DEFAULT_ALL, else playVibrate gives vibration only.
		// Vibrate ringer: vibration only if playVibrate. Silent: mod stays 0.
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			// The user want to be notified, so we need to decide, play sound? or vibrate?
			if (playSound) {
				mod = Notification.DEFAULT_ALL;
			} else if (playVibrate){
				mod |= Notification.DEFAULT_VIBRATE;
			}
		} else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
			// The user want to be vibrate
			if (playVibrate) {
				mod |= Notification.DEFAULT_VIBRATE;
			}
		}
		
		Notification notification ;
		// Android O and later require a channel id on every notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if(channel==null){
				channel = new NotificationChannel("channel_main", "Main", NotificationManager.IMPORTANCE_DEFAULT);
				nm.createNotificationChannel(channel);
			}
			notification = new Notification.Builder(WFApp.getInstance(), channel.getId())
					.setSmallIcon(iconId).setLargeIcon(iconBitmap)
					.setContentTitle(title).setContentText(message)
					.setTicker(ticker).setWhen(System.currentTimeMillis())
					.setAutoCancel(true).setDefaults(mod)
					.setContentIntent(pi).build();
		}else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(WFApp.getInstance());
			notification = builder.setSmallIcon(iconId).setLargeIcon(iconBitmap)
					.setContentTitle(title).setContentText(message)
					.setTicker(ticker).setWhen(System.currentTimeMillis())
					.setAutoCancel(true).setDefaults(mod)
					.setContentIntent(pi).build();
		}
		
		nm.notify(notifyId, notification);
	}

	private Object lock = new Object();
	private WorkerThread task;
	public void startPolling() {
		// start polling
		task = WorkerThread.getNamedThread("getApnMsg");
		// The target is named by string, so renaming CallBack_getMsg means changing this too.
		task.setTarget(this, "CallBack_getMsg");
		task.setRequireNetwork(true);
		task.setRequireSdcard(true);
		task.setIntervalMinutes(300);
		task.setIntervalSeconds(300);
		task.startWorker();
	}
	
	private Map<String, String> triggerClasses = new HashMap<String, String>();

}
