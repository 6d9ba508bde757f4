/*
 * Receives WeChat SDK replies delivered by intent. onCreate and onNewIntent pass each intent to an
 * IWXAPI, which calls back onReq or onResp on this screen. An auth reply with a usable code starts
 * an asynchronous code login. Its callback returns to the UI thread and either logs the member in
 * or shows a toast with the reason. Any other reply becomes a share broadcast. Every branch of
 * onReq and onResp finishes the screen, and an intent the API cannot handle finishes it at once.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.member.MemberConfig;
import com.galnovio.wonderfie.member.MemberHelper;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.thirdpart.api.ThirdPartLogin;
import com.galnovio.wonderfie.member.thirdpart.api.WeChatHelper;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfiemember.R;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat's callback screen (the app's wxapi.WXEntryActivity extends it). An auth reply with a code
 * logs the member in through ThirdPartLogin.onWeChatCode; a share reply is broadcast as
 * ThirdPartLogin.SHARE_SUCCESS or SHARE_FAILED. The screen finishes once the reply is handled.
 */
public class BaseWXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Taken from WeChatHelper.wxApi when that is set, or else created in onCreate with
     * MemberConfig.wechatAppKey; onNewIntent depends on onCreate having set it.
     */
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WeChatHelper.wxApi;
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(this, MemberConfig.wechatAppKey, false);
        }
        // When the API cannot handle the intent, neither onReq nor onResp is called, and nothing
        // else would close the screen.
        if (!wxApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent reflects the latest reply when the running
        // screen is reused.
        setIntent(intent);
        if (!wxApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are not served; the screen only closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            String code = ((SendAuth.Resp) resp).code;
            // A non-OK errCode or a null or empty code counts as a cancel, so no login request is
            // sent.
            if (resp.errCode != BaseResp.ErrCode.ERR_OK || TextUtils.isEmpty(code)) {
                Toast.makeText(WFApp.getInstance(), R.string.wf_member_login_canceled, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            new ThirdPartLogin(this).onWeChatCode(code, new MessageCallback() {
                @Override
                public void handleCallBack(Message sendMessage, final Message receiveMessage) {
                    // The thread that calls back is not set here, so MemberManager, the toasts and
                    // finish() are reached through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A missing message or result is treated as a failed login.
                            LoadResult result = receiveMessage == null ? null : (LoadResult) receiveMessage.obj;
                            // isFailed() is true when the login failed.
                            if (result != null && !result.isFailed()) {
                                MemberManager.getInstance().login();
                            } else {
                                // A server message is shown through
                                // MemberHelper.getLocalizedString; with no message, the generic
                                // failure text is shown instead.
                                String message = result == null ? null : result.getMessage();
                                Toast.makeText(WFApp.getInstance(), TextUtils.isEmpty(message)
                                        ? getString(R.string.wf_member_login_failed)
                                        : MemberHelper.getLocalizedString(message), Toast.LENGTH_LONG).show();
                            }
                            finish();
                        }
                    });
                }
            });
        } else {
            // Every reply that is not an auth reply is treated as a share; only ERR_OK broadcasts
            // SHARE_SUCCESS, and a cancel or any error broadcasts SHARE_FAILED.
            WFApp.getInstance().sendAction(resp.errCode == BaseResp.ErrCode.ERR_OK
                    ? ThirdPartLogin.SHARE_SUCCESS : ThirdPartLogin.SHARE_FAILED);
            finish();
        }
    }
}
