/*
 * Keeps three album text-input settings (a text URL, a web-socket address and a URL filter) in a
 * private SharedPreferences file named AlbumTextInput, and fetches fresh values from the gateway.
 * fetchTextInputParam asks the server and returns null on any failure. saveTextInputParam writes
 * the three values, and loadSavedTextInputParam reads them back, with empty strings for keys never
 * written.
 */
package com.galnovio.wonderfie.book.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.book.object.BookTextInputParam;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.AppUtils;

import org.json.JSONObject;

public class AlbumTextInputHelper {
	/**
	 * Module and action that fetchTextInputParam passes to GatewayUrl when it builds its request.
	 */
	static String moduleName = "album";
	static String actionName = "textInput";
	
	public static BookTextInputParam loadSavedTextInputParam() {
		SharedPreferences sp = WFApp.getInstance().getSharedPreferences("AlbumTextInput", Context.MODE_PRIVATE);
		BookTextInputParam textInputParam = new BookTextInputParam();
		textInputParam.setTextUrl(sp.getString("TextUrl", ""));
		textInputParam.setTextWebSocket(sp.getString("TextWebSocket", ""));
		textInputParam.setUrlFilter(sp.getString("UrlFilter", ""));
		return textInputParam;
	}

	/**
	 * @param baseActivity nullable
	 */
	public static BookTextInputParam fetchTextInputParam(BaseActivity baseActivity) {
		BookTextInputParam textInputParam = null;
		try {
			GatewayUrl gatewayUrl = new GatewayUrl(moduleName, actionName);
			// When an activity is given, it holds the request as a releasable while post runs, and
			// the request is removed once post returns.
			if (baseActivity != null) {
				baseActivity.addReleasable(gatewayUrl);
			}
			gatewayUrl.post();
			if (baseActivity != null) {
				baseActivity.removeReleasable(gatewayUrl);
			}
			if (!gatewayUrl.getError()) {
				JSONObject jsonObject = new JSONObject(gatewayUrl.getResponseText());
				int retCode = AppUtils.getInt(jsonObject, "RetCode", 0);
				// A missing RetCode reads as 0, so only a reply with RetCode 1 and a non-empty
				// TextUrl and TextWebSocket builds a result; an empty UrlFilter is still accepted.
				// A gateway error, any other reply or a thrown exception (for example unparsable
				// JSON) leaves null.
				if (retCode == 1) {
					String textUrl = AppUtils.getString(jsonObject, "TextUrl", null);
					String textWebSocket = AppUtils.getString(jsonObject, "TextWebSocket", null);
					String urlFilter = AppUtils.getString(jsonObject, "UrlFilter", "");
					if (!TextUtils.isEmpty(textUrl) && !TextUtils.isEmpty(textWebSocket)) {
						textInputParam = new BookTextInputParam();
						textInputParam.setTextUrl(textUrl);
						textInputParam.setTextWebSocket(textWebSocket);
						textInputParam.setUrlFilter(urlFilter);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return textInputParam;
	}
	
	public static void saveTextInputParam(BookTextInputParam textInputParam) {
		SharedPreferences sp = WFApp.getInstance().getSharedPreferences("AlbumTextInput", Context.MODE_PRIVATE);
		// commit writes synchronously, so the three values are stored when this method returns.
		sp.edit()
		  .putString("TextUrl", textInputParam.getTextUrl())
		  .putString("TextWebSocket", textInputParam.getTextWebSocket())
		  .putString("UrlFilter", textInputParam.getUrlFilter())
		  .commit();
	}
	
}
