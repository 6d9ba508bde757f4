/*
 * Runs Twitter's OAuth login in a WebLoginDialog using twitter4j. loadLoginPage fetches a request
 * token on a worker thread and then loads the authentication page. When a page load carries
 * oauth_verifier, a second worker thread trades it for an access token and saves it through
 * TwitterHelper. Network calls run off the main thread, and every UI step is posted back through
 * handler. The callback always receives null, so the result itself carries no token.
 */
package com.galnovio.wonderfie.member.thirdpart.webauth;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnovio.wonderfie.member.MemberConfig;
import com.galnovio.wonderfie.member.thirdpart.api.TwitterHelper;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterLoginDialog extends WebLoginDialog {

    private RequestToken requestToken;
    private Twitter twitter;
    private static final String consumerKey = MemberConfig.twitterAppKey;
    private static final String consumerSecret = MemberConfig.twitterAppSecret;
    /**
     * Created with the dialog, so it posts to the looper of the thread that constructed it,
     * normally the main thread.
     */
    private Handler handler = new Handler();

    private ResultCallback callback;

    public TwitterLoginDialog(Context context, ResultCallback callback) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.callback = callback;
    }

    @Override
    public void loadLoginPage() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                // twitter and requestToken are set here and read later by the verifier thread.
                // That step only runs after the authentication page, which loads only once
                // requestToken is set.
                twitter = new TwitterFactory().getInstance();
                twitter.setOAuthConsumer(consumerKey, consumerSecret);

                try {
                    requestToken = twitter.getOAuthRequestToken();
                    // The authentication URL already has a query string, so the extra parameter is
                    // appended with '&'.
                    final String authUrl = requestToken.getAuthenticationURL() + "&force_login=true";

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            Log.d("test", authUrl);
                            // Posted through handler because WebView calls must run on the thread
                            // that owns the view.
                            getWebView().loadUrl(authUrl);
                        }
                    });

                } catch (TwitterException e) {
                    // On failure the dialog closes and the callback runs with no token saved, so
                    // the caller sees the failure.
                    e.printStackTrace();
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            dismiss();
                            callback.onResult(null);
                        }
                    });
                }
            }
        }).start();


    }

    @Override
    public WebViewClient createWebViewClient() {

        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);

                // Hides the spinner that onPageStarted shows for each ordinary page.
                hideProgress();
            }

            @Override
            public void onPageStarted(final WebView view, String url, Bitmap favicon) {

                if (url.indexOf("oauth_verifier=") != -1) {
                    // Example: "cb?oauth_token=t&oauth_verifier=v" gives params "oauth_token=t"
                    // and "oauth_verifier=v", so verifier is "v". Only the first two parameters
                    // are checked; if neither matches, verifier is empty.
                    final String paramsStr = url.split("\\?")[1];
                    String[] params = paramsStr.split("&");
                    final String verifier = params[0].startsWith("oauth_verifier") ? params[0].split("=")[1]
                            : (params[1].startsWith("oauth_verifier") ? params[1].split("=")[1] : "");

                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // Runs off the main thread because getOAuthAccessToken makes a
                                // network request.
                                AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                                TwitterHelper.saveToken(accessToken);
                            } catch (TwitterException e) {

                                // On failure the dialog closes and the callback runs with no token
                                // saved, as when the request token fails.
                                e.printStackTrace();
                            }
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // Runs after success or failure alike, so the dialog always
                                    // closes once a verifier is seen.
                                    view.stopLoading();
                                    dismiss();
                                    callback.onResult(null);
                                }
                            });

                        }
                    }).start();

                } else {
                    showProgress();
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

                // Keeps navigation in this web view so that the callback URL reaches
                // onPageStarted.
                view.loadUrl(url);
                return true;
            }
        };
    }


}
