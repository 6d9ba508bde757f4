/*
 * Loads the home-screen message and stores it in preferences for later display. Logged-in state
 * decides the member check. A success response is parsed field by field into a HomeMessage, saved
 * through HomeMessage.saveToPrefs, and announced with ACTION_GET_HOME_MSG_SUCCESS. A failure sends
 * ACTION_GET_HOME_MSG_FAILED instead, so listeners hear back either way.
 */
package com.galnovio.wonderfie.api.ns;

import android.content.Context;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.api.BaseApiRequest;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.ns.HomeMessage;
import com.galnovio.wonderfie.util.AppUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class getHomeMsg extends BaseApiRequest{

	public getHomeMsg(Context context) {
		super(context);
	}

	@Override
	protected String getFun() {
		return "ns";
	}

	@Override
	protected String getOp() {
		return "getHomeMsg";
	}

	/**
	 * The member check follows login state, so guests send the request without it. The state is
	 * logged at error level on every call.
	 */
	@Override
	protected boolean isCheckMember() {
		Logger.error(getClass(), "isCheckMember:" + MemberManager.getInstance().isLoggedIn());
		return MemberManager.getInstance().isLoggedIn();
	}

	@Override
	protected boolean onApiSuccess(Map<String, Object> resultMap,
			Map<String, Object> requestMap, String outResultContent) {
		// Created before parsing, so a JSONException still leaves an object to save. Fields set
		// before the error keep their values and the rest stay at their defaults.
		HomeMessage homeMessage = new HomeMessage();
		try {
			JSONObject jsonObject = new JSONObject(outResultContent);
			homeMessage.setImageUrl(AppUtils.getString(jsonObject, "MsgImg", null));
			homeMessage.setContent(AppUtils.getString(jsonObject, "MsgContent", null));
			homeMessage.setRedirectUrl(AppUtils.getString(jsonObject, "RedirectUrl", null));
			// Only an "IsPopup" of exactly 1 enables the popup. 0, 2 or a missing field all give
			// false. "IsDefault" below follows the same rule.
			homeMessage.setPopup(AppUtils.getInt(jsonObject, "IsPopup", 0) == 1);
			homeMessage.setPopupTitle(AppUtils.getString(jsonObject, "PopupTitle", null));
			homeMessage.setPopupButton(AppUtils.getString(jsonObject, "PopupBttn", null));
			homeMessage.setDefault(AppUtils.getInt(jsonObject, "IsDefault", 0) == 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Saved and announced even when parsing failed, so success listeners may read a partly
		// filled or empty message.
		HomeMessage.saveToPrefs(mContext, homeMessage);
		WFApp.getInstance().sendAction(ACTION_GET_HOME_MSG_SUCCESS);
		return true;
	}

	@Override
	protected boolean onApiFailure(Map<String, Object> resultMap,
			Map<String, Object> requestMap, String outResultContent,
			String message) {
		// Broadcast before returning false, so screens waiting on the request can stop waiting.
		WFApp.getInstance().sendAction(ACTION_GET_HOME_MSG_FAILED);
		return false;
	}

	public static final String ACTION_GET_HOME_MSG_FAILED = getHomeMsg.class.getName() + '.' + "FAILED";
	public static final String ACTION_GET_HOME_MSG_SUCCESS = getHomeMsg.class.getName() + '.' + "SUCCESS";
	
}
