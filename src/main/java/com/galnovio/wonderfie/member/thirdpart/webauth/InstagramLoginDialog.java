/*
 * Shows the Instagram authorize page in the WebLoginDialog web view and watches page loads for the
 * redirect that carries the access token. When it sees one, it saves the token through
 * InstagramApi, closes the dialog and calls the callback with null arguments.
 */
package com.galnovio.wonderfie.member.thirdpart.webauth;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberConfig;
import com.galnovio.wonderfie.member.thirdpart.api.InstagramApi;
import com.galnovio.wonderfie.util.MessageCallback;

public class InstagramLoginDialog extends WebLoginDialog {

    private Activity activity;
    private MessageCallback callback;

    public InstagramLoginDialog(Context context, MessageCallback callback) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        // The cast makes an Activity context a precondition; any other Context throws
        // ClassCastException.
        activity = (Activity) context;
        this.callback = callback;
    }

    @Override
    public WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Only the part before '#' is logged, so the token in the fragment does not reach
                // the log.
                Logger.debug(getClass(), "instagram url:" + url.split("#")[0]);
                if (url.contains("access_token")) {
                    // the redirect url carries the token as #access_token=<token>
                    String[] parts = url.split("#");
                    parts = parts[1].split("=");
                    String token = parts[1];
                    Logger.debug(getClass(), "instagram token received");

                    InstagramApi.saveAccessToken(token);
                    view.stopLoading();
                    dismiss();
                    if (callback != null) callback.handleCallBack(null, null);
                } else {
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling aborts a page with a certificate error instead of loading it.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeps every navigation inside this web view so that onPageStarted sees the
                // redirect.
                view.loadUrl(url);
                return true;
            }
        };
    }

    @Override
    public void loadLoginPage() {
        String url = MemberConfig.instagramAuthUrl + "oauth/authorize/?client_id=";
        url += MemberConfig.instagramAppKey;
        url += "&redirect_uri=";
        url += MemberConfig.instagramAppUrl;
        // Asks for a token returned directly in the redirect URL's fragment, which onPageStarted
        // then parses.
        url += "&response_type=token";
        getWebView().loadUrl(url);
    }
}
