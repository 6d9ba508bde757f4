/*
 * Wraps the WeChat SDK for login and sharing, and wraps the WeChat web API for turning a login
 * code into user info. Every SDK action first calls registerApi, which creates a new IWXAPI into
 * the shared static wxApi and checks that WeChat is installed and supports the API. loginWeChat
 * sends an auth request whose result arrives outside this class; fetchUserInfo then exchanges the
 * resulting code for an access token and profile with two blocking HTTP GETs. The share methods
 * build a media message with a PNG thumbnail of at most 64x96 and report a refused send through a
 * broadcast action and a toast.
 */
package com.galnovio.wonderfie.member.thirdpart.api;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.api2.HttpRequest;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.member.MemberConfig;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfiemember.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatHelper {

	private String appId = MemberConfig.wechatAppKey;
	private String appSecret = MemberConfig.wechatAppSecret;
	
	/**
	 * Static and overwritten by every registerApi call, so it always holds the instance from the
	 * most recent login or share call.
	 */
	public static IWXAPI wxApi;
	
	/**
	 * Blocking, with two chained GETs. It returns null if a request fails or a response isn't
	 * valid JSON. If the token response contains errcode, that error object is returned as it is,
	 * so callers must check errcode on the result and not only for null.
	 */
	public JSONObject fetchUserInfo(String code) {
		StringBuilder accessTokenUrl = new StringBuilder(MemberConfig.wechatApiUrl + "sns/oauth2/access_token?");
		accessTokenUrl.append("appid=").append(appId).append("&");
		accessTokenUrl.append("secret=").append(appSecret).append("&");
		accessTokenUrl.append("code=").append(code).append("&");
		accessTokenUrl.append("grant_type=authorization_code");
		
		HttpRequest request = new HttpRequest(accessTokenUrl.toString());
		request.get();
		if (!request.getError()) {
			JSONObject json = null;
			try {
				json = new JSONObject(request.getResponseText());
				// Reads access_token and openid only when errcode is absent; a missing field
				// throws JSONException, and the method then returns null.
				if (!json.has("errcode")) {
					StringBuilder personInfoUrl = new StringBuilder(MemberConfig.wechatApiUrl + "sns/userinfo?");
					personInfoUrl.append("access_token=").append(json.getString("access_token")).append("&");
					personInfoUrl.append("openid=").append(json.getString("openid"));
					
					request = new HttpRequest(personInfoUrl.toString());
					request.get();
					if(!request.getError()) {
						// The profile response is read with getUtf8ResponseText, while the token
						// response uses getResponseText.
						json = new JSONObject(request.getUtf8ResponseText());
					} else {
						json = null;
					}
				}
			} catch (JSONException e) {
				json = null;
				e.printStackTrace();
			}
			return json;
		}
		return null;
	}
	
	/**
	 * Only sends the request; the authorization code comes back through the SDK's callback and is
	 * then meant for fetchUserInfo.
	 */
	public void loginWeChat(Activity activity) {
		if(!registerApi(activity)) {
			return;
		}
		
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "fiedora_wechat_login";
		wxApi.sendReq(req);
	}
	
	public void shareImage(Activity activity, boolean sharedToTimeline, String imagePath) {
		if (!registerApi(activity)) {
			return;
		}
		File file = new File(imagePath);
		// A missing file ends the call silently, with no dialog or failure message.
		if (!file.exists()) {
			return;
		}
		
		WXImageObject imageObject = new WXImageObject();
		imageObject.imagePath = imagePath;
		
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imageObject;
		
		try {
			ImageDisplayer loader = new ImageDisplayer();
			ImageSize imageSize = new ImageSize(64, 96);
			
			Bitmap bmp = loader.loadBitmapWithOptions(imagePath, imageSize);

			msg.thumbData = toPngBytes(bmp, true);
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = timestampKey("img");
			req.message = msg;
			req.scene = sharedToTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
			if (!wxApi.sendReq(req)) {
				showShareFailed();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void shareWebpage(Activity activity, boolean sharedToTimeline, String webpageUrl, String title, String desc, String thumbUrl) {
		if (!registerApi(activity)) {
			return;
		}
		
		WXWebpageObject webpageObject = new WXWebpageObject();
		webpageObject.webpageUrl = webpageUrl;
		
		WXMediaMessage msg = new WXMediaMessage(webpageObject);
		msg.title = title;
		msg.description = desc;
		
		// Unlike shareImage, a thumbnail failure is swallowed here and the page is still shared,
		// just without thumbData.
		try {
			ImageDisplayer loader = new ImageDisplayer();
			ImageSize imageSize = new ImageSize(64, 96);
			Bitmap bmp = loader.loadBitmapWithOptions(thumbUrl, imageSize);
			
			msg.thumbData = toPngBytes(bmp, true);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = timestampKey("webpage");
		req.message = msg;
		req.scene = sharedToTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		if (!wxApi.sendReq(req)) {
			showShareFailed();
		}
	}
	
	/**
	 * When WeChat is missing or too old for the API, it shows an error dialog and returns false.
	 * If only registerApp fails, it returns false without a dialog. wxApi is replaced in every
	 * case, even when the call fails.
	 */
	public boolean registerApi(Activity activity) {
		String APP_ID = appId;
		wxApi = WXAPIFactory.createWXAPI(activity, APP_ID, false);
		boolean result = wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI();
		if (!result) {
			showWeChatError(activity);
			return false;
		}
		return wxApi.registerApp(APP_ID);
	}
	
	private void showWeChatError(Activity activity) {
		ButtonDialog dialog = new ButtonDialog(activity);
		dialog.setMessage(activity.getString(R.string.wf_member_share_wechat_error));
		dialog.setPositiveButton(android.R.string.ok, null);
		dialog.show();
	}
	
	private void showShareFailed() {
		WFApp.getInstance().sendAction(ThirdPartLogin.SHARE_FAILED);
		Toast.makeText(WFApp.getInstance(), WFApp.getInstance().getString(R.string.wf_member_share_failed), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Builds a unique transaction id for each request, for example "img" followed by the current
	 * millisecond time; a null key gives the bare time.
	 */
	private String timestampKey(String key) {
		if (key == null) {
			return String.valueOf(System.currentTimeMillis());
		}
		return (key + System.currentTimeMillis());
	}
	
	/**
	 * Compresses before it recycles, because a recycled bitmap can no longer be drawn. The PNG
	 * format is lossless, so the quality value 100 has no effect. A null bitmap throws
	 * NullPointerException.
	 */
	private byte[] toPngBytes(Bitmap bmp, boolean recycle) {
		byte[] bytes = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
		if (recycle) {
			bmp.recycle();
		}
		bytes = baos.toByteArray();
		try {
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}
}
