/*
 * Handles Sina Weibo sign-in through the SDK's SSO flow, keeps the resulting OAuth2 token in app
 * preferences, and uses it to share content and fetch the user's profile. login() reuses a stored
 * token that is still valid, or starts authorization. That result arrives only after the hosting
 * activity forwards onActivityResult to the SsoHandler kept in a field. On success, the uid, token
 * and expiry time are written under three preference keys that getStoredToken reads back and
 * clearStoredToken removes. fetchUserInfo returns its JSON directly from an HTTP call, so
 * ThirdPartLogin runs it on a worker thread.
 */
package com.galnovio.wonderfie.member.thirdpart.api;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.api2.HttpRequest;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberConfig;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfiemember.R;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import org.json.JSONObject;

public class SinaAuth {
    /**
     * Created by login() only when authorization has to start. Until then, onActivityResult
     * ignores every result.
     */
    private SsoHandler ssoHandler;

    /**
     * Never returns null. Absent preferences give a token built from the getString and getLong
     * defaults, and isSessionValid then judges that token.
     */
    public static Oauth2AccessToken getStoredToken() {
        Oauth2AccessToken token = new Oauth2AccessToken();
        SharedPreferences preferences = WFApp.getInstance().getPreferences();
        token.setToken(preferences.getString("sina_token", ""));
        token.setExpiresTime(preferences.getLong("sina_expiresTime", 0));
        token.setUid(preferences.getString("sina_uid", ""));
        return token;
    }

    /**
     * Removes the three keys written by login(). commit() makes the removal synchronous.
     */
    public static void clearStoredToken() {
        SharedPreferences.Editor editor = WFApp.getInstance().getPreferences().edit();
        editor.remove("sina_uid");
        editor.remove("sina_token");
        editor.remove("sina_expiresTime");
        editor.commit();
    }

    /**
     * Must be called from the hosting activity's onActivityResult for SSO authorization to
     * complete. Before login() has started a flow, it does nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.ssoHandler != null) {
            this.ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    public void login(final Activity activity, final MessageCallback callback) {
        Oauth2AccessToken token = getStoredToken();
        // When the stored token is still valid, authorization is skipped and callback runs at
        // once, on the calling thread, with null messages.
        if (token == null || !token.isSessionValid()) {
            this.ssoHandler = new SsoHandler(activity, new AuthInfo(activity, MemberConfig.sinaAppKey, MemberConfig.sinaAppUrl, ""));
            this.ssoHandler.authorize(new WeiboAuthListener() {
                public void onComplete(Bundle values) {
                    Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
                    // If the bundle holds an unparsable or invalid token, nothing is stored and
                    // callback is not called. The caller gets no signal.
                    if (token != null && token.isSessionValid()) {
                        SharedPreferences.Editor editor = WFApp.getInstance().getPreferences().edit();
                        editor.putString("sina_uid", token.getUid());
                        editor.putString("sina_token", token.getToken());
                        editor.putLong("sina_expiresTime", token.getExpiresTime());
                        // The token is committed before callback runs, because the caller's next
                        // step, fetchUserInfo, reads it back from preferences.
                        editor.commit();
                        if (callback != null) {
                            callback.handleCallBack(null, null);
                        }
                    }
                }

                // A Weibo exception is ignored with no toast and no callback, so the caller hears
                // nothing of it.
                public void onWeiboException(WeiboException e) {
                }

                public void onCancel() {
                    Toast.makeText(activity, WFApp.getInstance().getString(R.string.wf_member_login_canceled), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (callback != null) {
            callback.handleCallBack(null, null);
        }
    }

    /**
     * Shares only when the installed Weibo app supports the share API. callback hears of a sent
     * request; errCallback of an unsupported app or a failure while loading the bitmap or sending.
     */
    public void shareImage(Activity activity, final String url, final MessageCallback callback, final MessageCallback errCallback) {
        IWeiboShareAPI iWeiboShareAPI = WeiboShareSDK.createWeiboAPI(activity, MemberConfig.sinaAppKey);
        iWeiboShareAPI.registerApp();
        if (iWeiboShareAPI.isWeiboAppSupportAPI()) {
            try {
                // The bitmap is loaded on the calling thread before the request is built. Any
                // exception from here to sendRequest is caught and ends in errCallback.
                Bitmap image = new ImageDisplayer().loadBitmap(url);
                WeiboMessage weiboMessage = new WeiboMessage();
                ImageObject imageObject = new ImageObject();
                imageObject.setImageObject(new BitmapDrawable(WFApp.getInstance().getResources(), image).getBitmap());
                weiboMessage.mediaObject = imageObject;
                SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
                // The current time in milliseconds is the request's transaction id.
                request.transaction = String.valueOf(System.currentTimeMillis());
                request.message = weiboMessage;
                // callback means the request was handed to Weibo, not that the post was published.
                // A false return falls through to errCallback.
                if (iWeiboShareAPI.sendRequest(activity, request)) {
                    if (callback != null) callback.handleCallBack(null, null);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (errCallback != null) errCallback.handleCallBack(null, null);
    }

    /**
     * Shares a link card. description fills both the description and the default text, and the
     * image at url is requested as a thumbnail with ImageSize(64, 96).
     */
    public void shareWebpage(Activity activity, String title, String description, String actionUrl, String url, final MessageCallback callback, final MessageCallback errCallback) {
        IWeiboShareAPI iWeiboShareAPI = WeiboShareSDK.createWeiboAPI(activity, MemberConfig.sinaAppKey);
        iWeiboShareAPI.registerApp();
        if (iWeiboShareAPI.isWeiboAppSupportAPI()) {
            WeiboMessage weiboMessage = new WeiboMessage();
            WebpageObject webpageObject = new WebpageObject();
            webpageObject.identify = Utility.generateGUID();
            webpageObject.title = title;
            webpageObject.description = description;
            // Nothing in this method is caught, so an exception while loading the thumbnail
            // reaches the caller instead of errCallback.
            webpageObject.setThumbImage(new ImageDisplayer().loadBitmapWithOptions(url, new ImageSize(64, 96)));
            webpageObject.actionUrl = actionUrl;
            webpageObject.defaultText = description;
            weiboMessage.mediaObject = webpageObject;
            SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.message = weiboMessage;
            if (iWeiboShareAPI.sendRequest(activity, request)) {
                if (callback != null) callback.handleCallBack(null, null);
                return;
            }
        }
        if (errCallback != null) errCallback.handleCallBack(null, null);
    }

    public void logout() {
        clearStoredToken();
    }

    /**
     * Returns null when no valid token is stored, when the request reports an error, or when
     * reading or parsing the response throws. Otherwise it returns the parsed users/show response.
     */
    public JSONObject fetchUserInfo() {
        Oauth2AccessToken accessToken = getStoredToken();
        if (accessToken == null || !accessToken.isSessionValid()) {
            return null;
        }
        // The uid goes through Long.parseLong, so it must be numeric. The app key is sent as
        // source and the stored token as access_token.
        StringBuffer url = new StringBuffer(MemberConfig.sinaApiUrl + "2/users/show.json?").append("&source=").append(MemberConfig.sinaAppKey).append("&access_token=").append(accessToken.getToken()).append("&uid=").append(Long.parseLong(accessToken.getUid()));
        try {
            HttpRequest request = new HttpRequest(url.toString());
            request.get();
            Logger.debug(getClass(), "status:" + request.getStatusCode());
            // Only the error flag decides failure. The status code is only logged.
            if (request.getError()) {
                return null;
            }
            return new JSONObject(request.getResponseText());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
