/*
 * Runs Restream's OAuth authorization-code sign-in in an embedded WebView and turns the result
 * into a LiveActionRestream returned to the caller. The sign-in button builds the login URL with a
 * fresh state value. The WebViewClient passes each navigation to onLoginRedirect, which catches
 * the redirect URI, checks the code and state, and starts StreamKeyTask. That task makes three
 * requests in order on a background thread (token, stream key, server list), and the later two use
 * the token from the first. On success it fills liveAction and calls returnResult. initLiveAction
 * must run first, because it creates both the login view and liveAction.
 */
package com.torrodor.gui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torrodor.config.AppConfig;
import com.torrodor.config.RestreamConfig;
import com.torrodor.live.LiveActionRestream;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.ConfigManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Restream setup (request 104): the user signs in to Restream (OAuth with the [Gw] restream* keys,
 * API base in config.ini [Restream] apiUrl), the app reads the account's stream key and first RTMP
 * ingest, and returns a LiveActionRestream whose streamName is the RTMP target "ingest/key" and
 * whose streamUrl is the ingest address. The guide button opens RestreamGuideActivity.
 */
public class CreateRestreamLiveActivity extends CreateLiveBaseActivity {
    private View inputView;
    private WebView loginView;
    private LiveActionRestream liveAction;
    /**
     * The OAuth state sent with the latest login attempt. onLoginRedirect accepts a redirect only
     * when its state parameter equals this value.
     */
    private String state;

    @Override
    protected void initLiveAction() {
        // initLiveAction runs on every onResume, so the action and the panel are made only once.
        if (liveAction == null) {
            liveAction = new LiveActionRestream();
            liveAction.setHandler(handler);
        }
        if (inputView == null) {
            inputView = LayoutInflater.from(this).inflate(R.layout.gw_create_live_restream, rootLayout, false);
            rootLayout.addView(inputView);
            loginView = inputView.findViewById(R.id.wv_restream);
            loginView.getSettings().setJavaScriptEnabled(true);
            // Each in-page navigation is offered to onLoginRedirect. Returning true keeps the
            // WebView from loading that URL; returning false lets it load as usual.
            loginView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return onLoginRedirect(url);
                }
            });
            inputView.findViewById(android.R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing leaves without a result.
                    registerActionReceiver();
                }
            });
            inputView.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startRestreamLogin();
                }
            });
            inputView.findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(CreateRestreamLiveActivity.this, RestreamGuideActivity.class));
                }
            });
        }
        inputView.setVisibility(View.VISIBLE);
    }

    private static String getApiUrl() {
        return ConfigManager.getInstance().getConfig("Restream", "apiUrl");
    }

    /** Opens Restream's sign-in page; it ends by redirecting to the configured redirect URI. */
    private void startRestreamLogin() {
        RestreamConfig config = AppConfig.getInstance().getRestreamConfig(this);
        // A new random state is made for each attempt, so a redirect left over from an earlier
        // attempt no longer matches and is refused.
        state = UUID.randomUUID().toString();
        // For an apiUrl of A, the page is
        // A/login?response_type=code&client_id=…&redirect_uri=…&state=…. The client id and
        // redirect URI are URL-encoded; the UUID state needs no encoding.
        String url = getApiUrl() + "/login?response_type=code"
                + "&client_id=" + encode(config.clientId)
                + "&redirect_uri=" + encode(config.redirectUri)
                + "&state=" + state;
        loginView.setVisibility(View.VISIBLE);
        loginView.loadUrl(url);
    }

    private boolean onLoginRedirect(String url) {
        RestreamConfig config = AppConfig.getInstance().getRestreamConfig(this);
        // A URL that does not begin with the configured redirect URI is left to the WebView, so
        // ordinary sign-in pages load normally. When that URI is empty, nothing is intercepted.
        // The match is a plain prefix test.
        if (TextUtils.isEmpty(config.redirectUri) || url == null || !url.startsWith(config.redirectUri)) {
            return false;
        }
        // The redirect is consumed here: loading stops and the WebView is hidden before the code
        // is read from the query string.
        loginView.stopLoading();
        loginView.setVisibility(View.GONE);
        Uri uri = Uri.parse(url);
        String code = uri.getQueryParameter("code");
        // A missing code, or a state that differs from the stored one, only shows the failure
        // toast. True is still returned, so the redirect target is not loaded.
        if (TextUtils.isEmpty(code) || !TextUtils.equals(state, uri.getQueryParameter("state"))) {
            showToast(null, getString(R.string.gw_live_restream_login_failed), 0, 1500);
            return true;
        }
        // Runs on a newly created cached thread pool rather than AsyncTask's default serial
        // executor.
        new StreamKeyTask(config, code).executeOnExecutor(Executors.newCachedThreadPool());
        return true;
    }

    /** Exchanges the sign-in code for a token, then reads the stream key and the first ingest. */
    private class StreamKeyTask extends AsyncTask<Void, Void, String[]> {
        private final RestreamConfig config;
        private final String code;

        StreamKeyTask(RestreamConfig config, String code) {
            this.config = config;
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
            WFApp.getInstance().showProgress(CreateRestreamLiveActivity.this, null, null, false, true);
        }

        @Override
        protected String[] doInBackground(Void... params) {
            try {
                // The sign-in code is exchanged with a form-encoded POST that carries the client
                // id and secret from the Restream config. Each value is URL-encoded, and a null
                // value becomes empty.
                String body = "grant_type=authorization_code&code=" + encode(code)
                        + "&redirect_uri=" + encode(config.redirectUri)
                        + "&client_id=" + encode(config.clientId)
                        + "&client_secret=" + encode(config.clientSecret);
                String token = new JSONObject(request(getApiUrl() + "/oauth/token", null, body)).getString("access_token");
                String streamKey = new JSONObject(request(getApiUrl() + "/v2/user/streamKey", token, null)).getString("streamKey");
                JSONArray servers = new JSONArray(request(getApiUrl() + "/v2/server/all", token, null));
                // Only the first entry of the server list is used. An empty list makes
                // getJSONObject(0) throw, which ends in the null result like any other failure.
                String ingest = servers.getJSONObject(0).getString("rtmpUrl");
                return new String[]{ingest, streamKey};
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String[] result) {
            WFApp.getInstance().dismissProgress();
            if (result == null) {
                showToast(null, getString(R.string.gw_live_restream_login_failed), 0, 1500);
                return;
            }
            liveAction.setStreamName(result[0] + "/" + result[1]);
            liveAction.setStreamUrl(result[0]);
            returnResult();
        }
    }

    /** A GET (no body) or form POST; with a token it is sent as the Bearer authorization. */
    private static String request(String url, String token, String formBody) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connecting and reading each give up after 15 seconds. The exception this raises is
            // turned into a failed login by StreamKeyTask.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            // A non-null form body switches the request to a POST with that body; with no body,
            // the connection stays a default GET.
            if (formBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(formBody.getBytes("UTF-8"));
                out.close();
            }
            // Integer division keeps only the status class. For example, 200 and 204 give 2 and
            // pass, while 401 gives 4 and throws, so the body of a non-2xx response is never read.
            if (connection.getResponseCode() / 100 != 2) {
                throw new Exception("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            in.close();
            return buffer.toString("UTF-8");
        } finally {
            // Runs on success and on any exception, so the connection is released in both cases.
            connection.disconnect();
        }
    }

    private static String encode(String value) {
        try {
            // A null value is encoded as the empty string instead of failing, so a missing config
            // entry produces an empty parameter.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public void returnResult() {
        // The camera is released before finishing; the extra is keyed by LiveActionRestream's
        // canonical class name.
        if (cameraView != null) {
            cameraView.stopCamera();
        }
        Intent intent = new Intent();
        // The caller reads the action back under this canonical-name key, so renaming or moving
        // the class changes the key of the extra.
        intent.putExtra(LiveActionRestream.class.getCanonicalName(), liveAction);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected boolean canSwitchCamera() {
        return false;
    }
}
