/*
 * Base dialog for third-party web logins: a full-screen layout holding a grey container with an
 * inset HvWebView, plus a separate progress dialog. Subclasses supply the WebViewClient and load
 * the first page through the createWebViewClient and loadLoginPage hooks. Both hooks are called
 * from initViews during onCreate. Because onCreate runs when the dialog is first shown, fields
 * that subclasses set in their constructors are ready by then.
 */
package com.galnovio.wonderfie.member.thirdpart.webauth;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.galnovio.wonderfie.view.HvWebView;

import java.util.Map;

/**
 * 第三方系统登陆框
 */
public class WebLoginDialog extends Dialog {

    private ProgressDialog progressDialog;
    private HvWebView webView;
    private RelativeLayout webContainer;
    private RelativeLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built before initViews, since loadLoginPage and a subclass's WebViewClient may call
        // showProgress while the page loads.
        createProgressDialog();

        // Window features must be requested before content is added, so this comes before
        // addContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);

        // Must exist before initViews, which colors it and adds the container to it.
        rootLayout = new RelativeLayout(getContext());

        initViews();

        addContentView(rootLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
    }

    public WebLoginDialog(Context context, int theme) {
        super(context, theme);
    }

    private void createProgressDialog() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage("Loading...");
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Any key event, down or up, closes the web view and the dialog; returning false
                // still lets the progress dialog handle the key.
                closeWebView();
                return false;
            }
        });
    }

    /**
     * 关闭登陆框
     */
    protected void closeWebView() {
        // Exceptions while stopping or destroying the web view are swallowed, so dismiss always
        // runs.
        try {
            progressDialog.dismiss();
            if (webView != null) {
                webView.stopLoading();
                webView.destroy();
            }
        } catch (Exception e) {
        }

        dismiss();
    }

    private void initViews() {

        webContainer = new RelativeLayout(getContext());

        webView = new HvWebView(getContext());
        // The subclass client is installed before loadLoginPage runs at the end, so it sees the
        // first page load.
        webView.setWebViewClient(createWebViewClient());
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

        rootLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);

        try {
            float density = getContext().getResources().getDisplayMetrics().density;
            // The web view inset is 10dp; at density 2.0 that is 20 pixels.
            int margin = (int) (10 * density);
            webViewParams.leftMargin = margin;
            webViewParams.topMargin = margin;
            webViewParams.rightMargin = margin;
            webViewParams.bottomMargin = margin;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        webContainer.setBackgroundColor(Color.parseColor("#88888888"));

        webContainer.addView(webView, webViewParams);
        webContainer.setGravity(Gravity.CENTER);

        // Unlike the web view inset, these margins are raw pixels and are not scaled by density.
        containerParams.leftMargin = 10;
        containerParams.rightMargin = 10;
        containerParams.topMargin = 30;
        containerParams.bottomMargin = 10;

        rootLayout.addView(webContainer, containerParams);

        loadLoginPage();
    }

    public void showProgress() {
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Default returns null; subclasses override it to watch for redirects.
     */
    public WebViewClient createWebViewClient() {
        return null;
    }

    public void loadLoginPage() {

    }

    public WebView getWebView() {
        // Null until onCreate has run initViews.
        return webView;
    }

    /**
     * Used by TwitterLoginDialog, which always passes null as the result map.
     */
    public interface ResultCallback {
        void onResult(Map<String, Object> result);
    }
}
