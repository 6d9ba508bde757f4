/*
 * Runs a RabbitMQ consumer inside a service and turns each JSON message into a Bundle for
 * ApnManager.onMessage. onCreate derives the queue name from the client ID and configures the
 * connection factory. It then starts a named WorkerThread that invokes CallBack_connect by name,
 * requires network and storage, and has a 60-minute interval. CallBack_connect blocks on
 * deliveries until one fails, then closes the connection. onDestroy stops the worker, cancels the
 * consumer and asks the controller to stop and restart the service.
 */
package com.galnovio.wonderfie.apn.rabbitmq;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.apn.ApnManager;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.StringCodec;
import com.galnovio.wonderfie.util.WorkerThread;
import com.galnovio.wonderfieapn.R;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RabbitmqService extends Service {
	
	private WorkerThread task;
	private ConnectionFactory connectionFactory;
	private QueueingConsumer consumer;
	private String queueName;
	
	/**
	 * Each value is computed only when absent from preferences and then reused, so the yyyyMMdd
	 * date in the client ID is the first run's date. The registration ID encodes the client ID
	 * plus ";" plus the app name. Every call registers under the android_rabbitmq channel.
	 */
	public static String getClientId(Context context) {
		SharedPreferences prefs = ApnManager.getPreferences(context);
		String clientId = prefs.getString("rabbitmq_clientID", "");
		if (TextUtils.isEmpty(clientId)) {
			String source = DeviceUtils.getDeviceId();
			source += DeviceUtils.formatDate(new Date(), "yyyyMMdd");
			byte[] desc = source.getBytes();
			source = AppUtils.md5(desc);
			Logger.debug(RabbitmqService.class, "before encrypt:" + source);
			clientId = StringCodec.encode(source, "hv");
			Logger.debug(RabbitmqService.class, "after encrypt:" + clientId);
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("rabbitmq_clientID", clientId);
			editor.commit();
		}
				
		String regId = prefs.getString("rabbitmq_clientID_reg", "");
		if (TextUtils.isEmpty(regId)) {
			// The registered title holds the application name.
			String app_name = context.getString(R.string.app_name);
			String title = clientId+";"+app_name;
			Logger.debug(RabbitmqService.class, "before enc:"+title);
			regId = StringCodec.encode(title, "hv");
			Logger.debug(RabbitmqService.class, "after enc:"+regId);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("rabbitmq_clientID_reg", regId);
			editor.commit();	
		}
		WFApp.getInstance().setChannel("android_rabbitmq");
		ApnManager.getInstance().register(context, regId);
		
		return clientId;
	}
	
	private void handleMessage(String message) {
		try {
			JSONObject messageJson = new JSONObject(message);
			Bundle bundle = new Bundle();
			// A missing or non-object content throws JSONException, which drops the message.
			// getString coerces numbers and nested values to their JSON text.
			JSONObject contentJson = messageJson.getJSONObject("content");
			Iterator<String> keys = contentJson.keys();
			while(keys.hasNext()) {			
				String key = keys.next();
				String value = contentJson.getString(key);
				bundle.putString(key, value);
			}
			ApnManager.getInstance()
			.onMessage(this.getApplicationContext(), bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void CallBack_connect(Map<String, Object> condMap, Map<String, Object> defaultMap) {
		Connection connection = null;
		try {
			connection = connectionFactory.newConnection();
			
			Channel channel = connection.createChannel();
			// Declared non-durable, non-exclusive and auto-delete, so the queue goes away with its
			// last consumer and is redeclared on each connect.
			channel.queueDeclare(queueName, false, false, true, null);
			Logger.debug(getClass(), " [*] Waiting for messages. heartbeat is "+connection.getHeartbeat());
			consumer = new QueueingConsumer(channel);
			// With autoAck on, delivered messages are acknowledged at once. The queue name doubles
			// as the consumer tag that cancelConsumer passes to handleCancel.
			channel.basicConsume(queueName, true, queueName, consumer);
			while (true) {
				Logger.info(getClass(), "running rabbitmq delivery");
				QueueingConsumer.Delivery delivery;
				try {
					delivery = consumer.nextDelivery();
				}
				catch (Exception e) {
					Logger.error(getClass(), "error nextDelivery");
					e.printStackTrace();
					// Any wait failure, including cancellation, ends the loop so the connection is
					// closed below.
					break;
				}
				String message = new String(delivery.getBody());
				Logger.info(getClass(), " [x] Received '" + message + "'");
				this.handleMessage(message);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (connection != null && connection.isOpen()) {
				Logger.error(getClass(), "connect");
				// The timeout argument is in milliseconds.
				connection.close(10);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Logger.error(getClass(), "end");
	}
	
	public void connect() {
		Logger.debug(getClass(), "connect");
		task.signalWorker();
	}
	
	public void cancelConsumer() {
    	try {
        	if (consumer != null) {
        		consumer.handleCancel(queueName);
        	}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
    @Override
    public IBinder onBind(Intent intent) {
    	Logger.debug(getClass(), "onBind()...");
        return null;
    }
    
    @Override
    public void onCreate() {
    	Logger.debug(getClass(), "onCreate");
    	// Must come before the worker starts, because CallBack_connect reads queueName.
    	queueName = getClientId(this.getApplicationContext());
    	connectionFactory = new ConnectionFactory();
    	try {
    		connectionFactory.setHost("push.example");
    		connectionFactory.setPort(5655);
    		connectionFactory.setUsername("hv");
    		connectionFactory.setPassword("YOUR_RABBITMQ_PASSWORD");
    		connectionFactory.setVirtualHost("/");
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
    	task = WorkerThread.getNamedThread("hv_apn_service");
    	task.setTarget(this, "CallBack_connect");
        Map<String, Object> defaultMap = new HashMap<String, Object>();
        task.setDefaultParams(defaultMap);
        task.setRequireNetwork(true);
        task.setRequireSdcard(true);
        task.setIntervalMinutes(60);
        task.startWorker();
        
        this.connect();
    }
    
    @Override
    public void onDestroy() {
    	Logger.debug(getClass(), "onDestroy()...");
    	// Stopping the worker and cancelling the consumer come first. The controller then stops
    	// this service and sends a fresh start request.
    	task.stopThread();
    	cancelConsumer();
    	RabbitmqServiceController controller = new RabbitmqServiceController(this);
    	controller.stopService();
    	controller.startService();
    }

    @Override
    public void onRebind(Intent intent) {
    	Logger.debug(getClass(), "onRebind()...");
    	super.onRebind(intent);
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
    	Logger.debug(getClass(), "onStart()...");
    }



}
