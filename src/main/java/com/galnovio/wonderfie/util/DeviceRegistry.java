/*
 * Registers the device with the gateway and keeps the salt the server returns, held in memory and
 * in shared preferences under the key salt. registerDevice posts a token request, then a register
 * request carrying that token, the device id, the channel, a short checksum and the push token.
 * The salt in the reply is saved and returned, and every failure path returns an empty string.
 */
package com.galnovio.wonderfie.util;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.api2.HttpRequest;
import com.galnovio.wonderfie.log.Logger;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRegistry {

	private static DeviceRegistry instance;
	private String salt;
	
	private DeviceRegistry() {
		loadSalt();
	}
	
	public static synchronized DeviceRegistry getInstance() {
		if (instance == null) {
			instance = new DeviceRegistry();
		}
		
		return instance;
	}

	private JSONObject requestToken(HttpRequest request) throws JSONException {
		JSONObject result = new JSONObject();

		request.addParam("op", "token");
		request.post();

		// On a request error the empty object is returned, so the caller finds no token and stops.
		if (!request.getError()) {
			result = new JSONObject(request.getResponseText());
		}

		return result;
	}

	private JSONObject register(HttpRequest request, String token, String apnToken) throws JSONException {
		String devCode = DeviceUtils.getDeviceId();
		String devType = WFApp.getInstance().getChannel();
		// The checksum is the first six characters of the MD5 of the device id, a fixed literal
		// and the server token, which ties this request to the token just issued.
		String chk = AppUtils.md5((devCode + "CHK_SALT" + token).getBytes()).substring(0, 6);
		
		request.addParam("op", "register");
		request.addParam("devCode", devCode);
		request.addParam("devType", devType);
		request.addParam("token", token);
		request.addParam("chk", chk);
		request.addParam("apnToken", apnToken);
		request.post();

		if (!request.getError()) {
			return new JSONObject(request.getResponseText());
		}

		return null;
	}

	public synchronized String registerDevice(String apnToken) {
		// With no push token to send, a salt already stored is reused without any network call; a
		// non-empty push token always re-registers.
		if (TextUtils.isEmpty(apnToken) && !TextUtils.isEmpty(salt)) {
			return salt;
		}

		Logger.debug(getClass(), "registerDevice:" + apnToken);

		String registerUrl = GatewayUrl.getInstance().getFullUrl();

		try {
			HttpRequest request = new HttpRequest(new URI(registerUrl));
			
			JSONObject result = requestToken(request);
			String token = "";
			
			if (result.has("token")) {
				token = result.getString("token");
			}
			
			if (!TextUtils.isEmpty(token)) {
				result = register(request, token, apnToken);
				
				if (result == null) {
					return "";
				} else if (result.has("salt")) {
					salt = result.getString("salt");
					
					saveSalt(salt);
					
					return salt;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	public void loadSalt() {
		salt = WFApp.getInstance().getPreferences().getString("salt", "");
	}

	public void saveSalt(String s) {
		SharedPreferences.Editor editor = WFApp.getInstance().getPreferences().edit();
		editor.putString("salt", s);
		// commit writes synchronously, so the salt is on disk before registerDevice returns it.
		editor.commit();
	}
	
}
