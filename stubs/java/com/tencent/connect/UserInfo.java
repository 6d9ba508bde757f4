/* Stand-in for the Tencent QQ SDK's com.tencent.connect.UserInfo with the QQ user-info service behind it: answers
   for the signed-in open id (nickname made from it, no picture); without a session it reports an error. */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        if (token == null || !token.isSessionValid()) {
            listener.onError(new UiError(100030, "not logged in", null));
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("ret", 0);
            json.put("msg", "");
            json.put("nickname", "QQ" + token.getOpenId().substring(0, 6));
            json.put("gender", "");
            json.put("figureurl_qq_1", "");
            json.put("figureurl_qq_2", "");
            listener.onComplete(json);
        } catch (JSONException e) {
            listener.onError(new UiError(-4, e.getMessage(), null));
        }
    }
}
