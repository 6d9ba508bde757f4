/* Stand-in for the old WeChat SDK's IWXAPI implementation together with the WeChat app it talks to (package
   com.tencent.mm, which these machines lack): when that app is installed, a request is answered the way the app
   answers, by starting the caller's <package>.wxapi.WXEntryActivity with the reply (a login gets a one-time code,
   a share is reported sent); handleIntent turns that reply back into a BaseResp. */
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.UUID;

class WXApiImpl implements IWXAPI {
    static final String WECHAT_PACKAGE = "com.tencent.mm";
    static final String KEY_COMMAND_TYPE = "_wxapi_command_type";
    static final String KEY_TRANSACTION = "_wxapi_baseresp_transaction";
    static final String KEY_ERR_CODE = "_wxapi_baseresp_errcode";
    static final String KEY_ERR_STR = "_wxapi_baseresp_errstr";

    private final Context context;
    private final String appId;
    private boolean registered;

    WXApiImpl(Context context, String appId) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        registered = isWXAppInstalled() && appId != null && appId.equals(this.appId);
        return registered;
    }

    @Override
    public boolean isWXAppInstalled() {
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean isWXAppSupportAPI() {
        // Only checks that WeChat is installed, while the WeChat SDK also compares the installed
        // app's supported API level.
        return isWXAppInstalled();
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (!registered || req == null) return false;
        if (req instanceof SendMessageToWX.Req) {
            SendMessageToWX.Req message = (SendMessageToWX.Req) req;
            if (message.message == null || message.message.mediaObject == null || !message.message.mediaObject.checkArgs()) {
                return false;
            }
        }
        Bundle reply = new Bundle();
        reply.putInt(KEY_COMMAND_TYPE, req.getType());
        reply.putString(KEY_TRANSACTION, req.transaction);
        reply.putInt(KEY_ERR_CODE, BaseResp.ErrCode.ERR_OK);
        if (req instanceof SendAuth.Req) {
            reply.putString("_wxapi_sendauth_resp_token", UUID.randomUUID().toString().replace("-", ""));
            reply.putString("_wxapi_sendauth_resp_state", ((SendAuth.Req) req).state);
        }
        // The reply is built right here with ERR_OK and sent straight to the caller's
        // WXEntryActivity with no user step, whereas with the SDK the WeChat app sends it after
        // the user acts.
        Intent intent = new Intent()
                .setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity"))
                .putExtras(reply)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || !extras.containsKey(KEY_COMMAND_TYPE) || handler == null) return false;
        BaseResp resp;
        switch (extras.getInt(KEY_COMMAND_TYPE)) {
            case SendAuth.TYPE:
                resp = new SendAuth.Resp();
                break;
            case SendMessageToWX.TYPE:
                resp = new SendMessageToWX.Resp();
                break;
            default:
                return false;
        }
        resp.fromBundle(extras);
        handler.onResp(resp);
        return true;
    }
}
