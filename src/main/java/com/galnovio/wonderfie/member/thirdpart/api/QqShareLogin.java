/*
 * Wraps the Tencent QQ SDK to log in, fetch the user's profile, and share images or web pages to
 * QQ or Qzone. Each public call creates a Tencent instance from MemberConfig.qqAppId and gives it
 * an IUiListener. The login and share listeners are kept in fields. The hosting activity forwards
 * onActivityResult, which passes the returned Intent through Tencent.handleResultData to the
 * listener of the most recent login or share. Share outcomes go out as
 * ThirdPartLogin.SHARE_SUCCESS or SHARE_FAILED actions through WFApp and are also shown as toasts.
 * Logout only removes one preference entry.
 */
package com.galnovio.wonderfie.member.thirdpart.api;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.MemberConfig;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfiemember.R;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class QqShareLogin {
    /**
     * Set by login() and read by onActivityResult(). A later login replaces it, so only the latest
     * login gets a routed result.
     */
    private IUiListener loginListener;
    /**
     * Set by createShareListener() on every share call, so only the most recent share has its
     * result routed here.
     */
    private IUiListener shareListener;

    /**
     * Builds the listener for all four share methods and records it in shareListener before
     * returning it, so the result that comes back through onActivityResult reaches it. On error,
     * the SDK's error text is appended to the failure string in the toast.
     */
    private IUiListener createShareListener(final Activity activity) {
        IUiListener listener = new IUiListener() {
            public void onError(UiError e) {
                WFApp.getInstance().sendAction(ThirdPartLogin.SHARE_FAILED);
                Toast.makeText(activity, WFApp.getInstance().getString(R.string.wf_member_share_failed) + e.errorMessage, Toast.LENGTH_LONG).show();
            }

            public void onComplete(Object response) {
                WFApp.getInstance().sendAction(ThirdPartLogin.SHARE_SUCCESS);
                Toast.makeText(activity, R.string.wf_member_share_succeed, Toast.LENGTH_LONG).show();
            }

            // Cancelling sends no action and shows no toast, so anyone listening for SHARE_SUCCESS
            // or SHARE_FAILED hears nothing.
            public void onCancel() {
            }
        };
        this.shareListener = listener;
        return listener;
    }

    /**
     * Static so logout paths can call it without an instance. commit() writes synchronously, and
     * removing an absent key changes nothing.
     */
    public static void clearLoginInfo() {
        SharedPreferences.Editor editor = WFApp.getInstance().getPreferences().edit();
        editor.remove("qq_logininfo");
        editor.commit();
    }

    public void logout() {
        clearLoginInfo();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Login results (10100) go to the login listener, share results (10103) to the share listener.
        IUiListener listener;
        // A login request is forwarded only with resultCode 10101, and any other result code for
        // it is dropped. A share request is forwarded only with RESULT_OK. Every other request
        // code returns without touching a listener.
        if (requestCode == 10100) {
            if (resultCode == 10101) {
                listener = this.loginListener;
            } else {
                return;
            }
        } else if (requestCode != 10103 || resultCode != Activity.RESULT_OK) {
            return;
        } else {
            listener = this.shareListener;
        }
        // The chosen field is still null if this instance never started the matching login or
        // share.
        Tencent.handleResultData(data, listener);
    }

    /**
     * If tencent.isSessionValid() returns true, the callback runs at once and no login starts. Otherwise the
     * callback runs only from onComplete. Error and cancel only toast, so the caller never hears
     * about them.
     */
    public void login(final Activity activity, final MessageCallback callback) {
        Tencent tencent = Tencent.createInstance(MemberConfig.qqAppId, activity);
        if (!tencent.isSessionValid()) {
            IUiListener listener = new IUiListener() {
                public void onError(UiError error) {
                    Toast.makeText(activity, "error:" + error.errorMessage, Toast.LENGTH_SHORT).show();
                }

                public void onComplete(Object response) {
                    if (callback != null) {
                        callback.handleCallBack(null, null);
                    }
                }

                public void onCancel() {
                    Toast.makeText(activity, WFApp.getInstance().getString(R.string.wf_member_login_canceled), Toast.LENGTH_SHORT).show();
                }
            };
            // Stored before tencent.login runs, so the result arriving later through
            // onActivityResult finds this listener.
            this.loginListener = listener;
            tencent.login(activity, "all", listener);
        } else if (callback != null) {
            callback.handleCallBack(null, null);
        }
    }

    /**
     * The image is passed as a local path under "imageLocalUrl". The list variant sends a
     * one-element list under "imageUrl" and calls shareToQzone() instead.
     */
    public void shareImage(Activity activity, String url) {
        Tencent mTencent = Tencent.createInstance(MemberConfig.qqAppId, activity);
        Bundle params = new Bundle();
        params.putString("imageLocalUrl", url);
        // Image shares use req_type 5 here and in shareImageList, and web page shares use 1. These
        // values and cflag 0 are passed to the SDK as they are.
        params.putInt("req_type", 5);
        params.putString("appName", WFApp.getInstance().getString(R.string.app_name));
        params.putInt("cflag", 0);
        mTencent.shareToQQ(activity, params, createShareListener(activity));
    }

    /**
     * Builds a QQ share from a title, summary, target link and image URL, with appName taken from
     * the app_name resource.
     */
    public void shareWebpage(Activity activity, String title, String summary, String targetUrl, String imageUrl) {
        Tencent mTencent = Tencent.createInstance(MemberConfig.qqAppId, activity);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("targetUrl", targetUrl);
        bundle.putString("summary", summary);
        bundle.putString("imageUrl", imageUrl);
        bundle.putInt("req_type", 1);
        bundle.putString("appName", WFApp.getInstance().getString(R.string.app_name));
        bundle.putInt("cflag", 0);
        mTencent.shareToQQ(activity, bundle, createShareListener(activity));
    }

    /**
     * On success the caller gets idMsg.obj = tencent.getQQToken().getOpenId() and dataMsg.obj = the raw
     * response. Progress is dismissed only on error or cancel, so on success the caller must
     * dismiss it. With a null callback, success does nothing and the progress stays up.
     */
    public void fetchUserInfo(final Activity activity, final MessageCallback callback) {
        final Tencent tencent = Tencent.createInstance(MemberConfig.qqAppId, activity);
        IUiListener listener = new IUiListener() {
            public void onError(UiError error) {
                WFApp.getInstance().dismissProgress();
                Toast.makeText(activity, "error:" + error.errorMessage, Toast.LENGTH_SHORT).show();
            }

            public void onComplete(Object response) {
                if (callback != null) {
                    Message idMsg = new Message();
                    // The open id is read from the same token that is handed to UserInfo below, so
                    // the id and the profile in the two messages come from one session.
                    idMsg.obj = tencent.getQQToken().getOpenId();
                    Message dataMsg = new Message();
                    dataMsg.obj = response;
                    callback.handleCallBack(idMsg, dataMsg);
                }
            }

            public void onCancel() {
                WFApp.getInstance().dismissProgress();
                Toast.makeText(activity, WFApp.getInstance().getString(R.string.wf_member_login_canceled), Toast.LENGTH_SHORT).show();
            }
        };
        new UserInfo(activity, tencent.getQQToken()).getUserInfo(listener);
    }

    /**
     * Uses the same shareListener as the QQ variants, so SHARE_SUCCESS and SHARE_FAILED do not
     * tell which target was used.
     */
    public void shareImageList(Activity activity, String url) {
        Tencent mTencent = Tencent.createInstance(MemberConfig.qqAppId, activity);
        Bundle params = new Bundle();
        ArrayList<String> imageUrls = new ArrayList<>();
        imageUrls.add(url);
        params.putStringArrayList("imageUrl", imageUrls);
        params.putInt("req_type", 5);
        mTencent.shareToQzone(activity, params, createShareListener(activity));
    }

    /**
     * Takes the same fields as shareWebpage, but the image URL goes in as a one-element list,
     * appName and cflag are left out, and the request goes to Qzone.
     */
    public void shareWebpageList(Activity activity, String title, String summary, String targetUrl, String imageUrl) {
        Tencent mTencent = Tencent.createInstance(MemberConfig.qqAppId, activity);
        Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("targetUrl", targetUrl);
        params.putString("summary", summary);
        ArrayList<String> imageUrls = new ArrayList<>();
        imageUrls.add(imageUrl);
        params.putStringArrayList("imageUrl", imageUrls);
        params.putInt("req_type", 1);
        mTencent.shareToQzone(activity, params, createShareListener(activity));
    }
}
