/*
 * Keeps one home-screen message per signed-in user in the private "NsHomeMsg" preferences file.
 * The message is stored as a JSON string under the current user id. loadFromPrefs and saveToPrefs
 * must use the same JSON keys, and they store the two flags as 1 or 0. Everything else is plain
 * fields with getters and setters.
 */
package com.galnovio.wonderfie.ns;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.JsonHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeMessage {

	private String imageUrl;
	private String content;
	
	private boolean isDefault;
	
	private String redirectUrl;
	private boolean popup;
	private String popupTitle;
	private String popupButton;

	/**
	 * Returns null when the current user has no stored message, so a message saved for one user is
	 * never shown to another.
	 */
	public static HomeMessage loadFromPrefs(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("NsHomeMsg", Activity.MODE_PRIVATE);
		String key = MemberManager.getInstance().getUserId();
		
		String data = prefs.getString(key, null);
		if (TextUtils.isEmpty(data)) {
			return null;
		}
		
		HomeMessage msg = new HomeMessage();
		JsonHolder holder = new JsonHolder(data);
		msg.setImageUrl(holder.getString("MsgImg", null));
		msg.setContent(holder.getString("MsgContent", null));
		msg.setRedirectUrl(holder.getString("RedirectUrl", null));
		// Only the value 1 means true; a missing key or any other number gives false.
		msg.setPopup(holder.getInteger("IsPopup", 0) == 1);
		msg.setPopupTitle(holder.getString("PopupTitle", null));
		msg.setPopupButton(holder.getString("PopupBtn", null));
		msg.setDefault(holder.getInteger("IsDefault", 0) == 1);
		return msg;
	}
	
	/**
	 * org.json drops a key whose value is put as null, so null fields are left out and read back
	 * as null by loadFromPrefs. A JSONException skips the save entirely.
	 */
	public static void saveToPrefs(Context context, HomeMessage msg) {
		SharedPreferences prefs = context.getSharedPreferences("NsHomeMsg", Activity.MODE_PRIVATE);
		JSONObject obj = new JSONObject();
		String key = MemberManager.getInstance().getUserId();
		
		try {
			obj.put("MsgImg", msg.getImageUrl());
			obj.put("MsgContent", msg.getContent());
			obj.put("RedirectUrl", msg.getRedirectUrl());
			obj.put("IsPopup", msg.isPopup() ? 1 : 0);
			obj.put("PopupTitle", msg.getPopupTitle());
			obj.put("PopupBtn", msg.getPopupButton());
			obj.put("IsDefault", msg.isDefault() ? 1 : 0);
			
			// apply() writes in the background, and an immediate loadFromPrefs in this process
			// still sees the new value.
			prefs.edit().putString(key, obj.toString()).apply();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public boolean isPopup() {
		return popup;
	}

	public void setPopup(boolean popup) {
		this.popup = popup;
	}

	public String getPopupTitle() {
		return popupTitle;
	}

	public void setPopupTitle(String popupTitle) {
		this.popupTitle = popupTitle;
	}

	public String getPopupButton() {
		return popupButton;
	}

	public void setPopupButton(String popupButton) {
		this.popupButton = popupButton;
	}
}
