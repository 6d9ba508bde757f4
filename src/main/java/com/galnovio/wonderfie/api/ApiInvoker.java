/*
 * Runs a gateway API request chosen by name. It takes a function name, an op name and parameters,
 * either parsed from a JSON string or given directly, and invoke creates the matching
 * BaseApiRequest subclass by reflection and runs it. fetchInform starts at most one background
 * inbox fetch at a time, and the inform-tick helpers keep a per-user counter in shared
 * preferences.
 */
package com.galnovio.wonderfie.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnovio.wonderfie.api.base.getInformList;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.JsonHolder;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiInvoker {
	
	private String fun, op;
	private Map<String, Object> params;


	public ApiInvoker(String jsonStr){
		JsonHolder jh = new JsonHolder(String.valueOf(jsonStr), true);
		fun = jh.getString("Fun", null);
		op = jh.getString("op", null);

		params = new HashMap<String, Object>();
		try{
			JSONObject paramsJson = new JSONObject(jh.getString("Params", "{}"));
			Iterator<String> iterator = paramsJson.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				// Each Params value is stored as its string form; if parsing fails, params keeps
				// whatever keys were read before the error.
				params.put(key, paramsJson.getString(key));
			}

		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	public ApiInvoker(String funName, String opName, Map<String, Object> paramMap){
		fun = funName;
		op = opName;
		params = paramMap;
	}
	
	public LoadResult invoke(Context context){
		LoadResult result = null;
		try {
			// The class is resolved as this package plus fun and op. For example, fun "base" and
			// op "getInformList" gives com.galnovio.wonderfie.api.base.getInformList. Any
			// reflection failure returns null.
			Class ctl = Class.forName(getClass().getPackage().getName() + "." + fun + "." + op);
			// The class needs a constructor taking a Context; a class that is not a BaseApiRequest
			// raises ClassCastException, which is not caught here.
			Constructor con = ctl.getDeclaredConstructor(Context.class);
			BaseApiRequest action = (BaseApiRequest) con.newInstance(context);
			
			result = action.request(params);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return result;
	}


	private static volatile boolean informRunning = false;
	public static void fetchInform(final Context context) {

		// 避免多次请求，需要在进程内只运行一次
		boolean start;
		// Checking and setting the flag under one lock lets only the first of several concurrent
		// callers start a thread; the flag is volatile so the worker's reset is seen by later
		// callers.
		synchronized (ApiInvoker.class) {
			start = !informRunning;
			informRunning = true;
		}
		if (start) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					new getInformList(context).request();
					informRunning = false;
				}
			});
			thread.start();
		}

	}


	public static int getInformTick(Context context) {
		SharedPreferences sp = context.getSharedPreferences("InformTick", Context.MODE_PRIVATE);
		// The counter is keyed by the current user id and reads 0 when none was saved.
		return sp.getInt(MemberManager.getInstance().getUserId(), 0);
	}

	public static void saveInformTick(Context context, int informTick) {
		SharedPreferences sp = context.getSharedPreferences("InformTick", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// apply writes the value asynchronously, so this returns before it reaches storage.
		editor.putInt(MemberManager.getInstance().getUserId(),informTick).apply();
	}

}
