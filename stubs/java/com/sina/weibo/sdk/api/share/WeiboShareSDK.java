/* Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.share.WeiboShareSDK: shares go to the Weibo app (package
   com.sina.weibo) when it is installed, as the SDK sends them. */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.api.WeiboMessage;

public final class WeiboShareSDK {
    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(final Context context, final String appKey) {
        return new IWeiboShareAPI() {
            private boolean registered;

            @Override
            public boolean registerApp() {
                registered = isWeiboAppInstalled() && appKey != null;
                return registered;
            }

            @Override
            public boolean isWeiboAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo("com.sina.weibo", 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean isWeiboAppSupportAPI() {
                return isWeiboAppInstalled();
            }

            @Override
            public boolean sendRequest(Activity activity, BaseRequest request) {
                if (!registered || !(request instanceof SendMessageToWeiboRequest)) return false;
                WeiboMessage message = ((SendMessageToWeiboRequest) request).message;
                if (message == null || message.mediaObject == null || !message.mediaObject.checkArgs()) return false;
                Intent intent = new Intent("com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY")
                        .setPackage("com.sina.weibo")
                        .putExtra("_weibo_appKey", appKey)
                        .putExtra("_weibo_transaction", request.transaction)
                        .putExtra("_weibo_message_title", message.mediaObject.title)
                        .putExtra("_weibo_message_description", message.mediaObject.description)
                        .putExtra("_weibo_message_action_url", message.mediaObject.actionUrl);
                try {
                    activity.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }
        };
    }
}
