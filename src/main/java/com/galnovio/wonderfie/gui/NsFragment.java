/*
 * Hosts a web home page inside a tab: the view is inflated once, the WebView is wired to a NsJs
 * bridge, and the page loads only when the device is online. The pageLoaded flag is shared by
 * every path. While it is false, resume, login and logout all retry the first load or show the
 * error layout. Once it is true, those events replace the page in place, pause and resume the
 * WebView, and let back presses step through its history. Broadcasts either reload the page or
 * pass share results to the bridge.
 */
package com.galnovio.wonderfie.gui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.galnovio.wonderfie.member.thirdpart.api.ThirdPartLogin;
import com.galnovio.wonderfie.ns.HomeRedirect;
import com.galnovio.wonderfie.ns.gui.NsJs;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.view.HvWebView;
import com.galnovio.wonderfiehome.R;

public class NsFragment extends BaseFragment {
    private View rootView;
    private HvWebView webView;
    private LinearLayout errorLayout;
    private boolean pageLoaded = false;
    private NsJs jsBridge;

    /**
     * Before the first load this retries it. After that, location.replace swaps in a freshly built
     * redirect URL without adding a history entry, so goBack cannot return to the page shown
     * before the login or logout.
     */
    private void reloadPage() {
        if (!pageLoaded) {
            loadOrShowError();
        } else {
            String url = HomeRedirect.getInstance().buildRedirectUrl(null);
            webView.loadUrl("javascript:window.location.replace(\"" + url + "\")");
        }
    }

    private void setupWebView() {
        jsBridge = new NsJs();
        jsBridge.setActivity((BaseActivity) getActivity());
        jsBridge.setWebview(webView);
        jsBridge.setTitle(getString(R.string.wf_home_ns));
        // The page reaches the bridge as "JsInterface". Links on the home page's host, and the
        // pages that the gateway's ns/redirect sends the view to, stay inside this WebView; other
        // web links open outside the app.
        webView.addJavascriptInterface(jsBridge, "JsInterface");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Server redirects are never overridden, so they load in the WebView whatever
                // their host.
                return !request.isRedirect() && shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                // Non-web schemes are not overridden either, so the WebView handles them itself.
                if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                    return false;
                }
                // The home host is derived again from the redirect URL on each navigation. For
                // example, a link to that same host returns false and stays in the view.
                String homeHost = Uri.parse(HomeRedirect.getInstance().buildRedirectUrl(null)).getHost();
                if (uri.getHost() != null && uri.getHost().equalsIgnoreCase(homeHost)) {
                    return false;
                }
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    // No app can show the link; it is not opened here either.
                }
                // True is returned even when no app was found, so the WebView still does not load
                // the link.
                return true;
            }
        });
    }

    private void loadOrShowError() {
        if (!pageLoaded) {
            if (!DeviceUtils.isNetworkConnected()) {
                errorLayout.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            } else {
                // The flag is set before the load starts, so later calls do not load again.
                // Offline, it stays false, so the next resume, login or logout retries.
                pageLoaded = true;
                webView.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                webView.loadUrl(HomeRedirect.getInstance().buildRedirectUrl(null));
            }
        }
    }

    @Override
    protected void onActionReceived(Context context, Intent intent) {
        String action = intent.getAction();
        if (NsJs.ACTION_NOTIFY_NS_HOME_REFRESH.equals(action)) {
            // A refresh is applied whether or not this screen is in front.
            webView.reload();
        } else {
            if (getActivity() == null) {
                return;
            }
            String activityClassName = getActivity().getClass().getName();
            final String topActivityClassName = DeviceUtils.getTopActivityName();
            // Share results are forwarded only while the hosting activity is the top activity.
            if (!activityClassName.equals(topActivityClassName)) {
                return;
            }
            if (ThirdPartLogin.SHARE_SUCCESS.equals(action)) {
                jsBridge.onShareSuccess();
            } else if (ThirdPartLogin.SHARE_FAILED.equals(action)) {
                jsBridge.onShareFailed();
            }
        }
    }

    @Override
    protected void addActions(IntentFilter intentFilter) {
        addActionIfPresent(NsJs.ACTION_NOTIFY_NS_HOME_REFRESH, intentFilter);
        addActionIfPresent(ThirdPartLogin.SHARE_SUCCESS, intentFilter);
        addActionIfPresent(ThirdPartLogin.SHARE_FAILED, intentFilter);
    }

    @Override
    protected boolean needsLoginReceiver() {
        return true;
    }

    @Override
    public void onLogin() {
        reloadPage();
    }

    @Override
    public void onLogout() {
        reloadPage();
    }

    @Override
    public boolean isEditable() {
        // When the WebView has history, one back step is taken and true reports that it was
        // consumed.
        if (pageLoaded && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept, so a recreated view reuses the same WebView, page and bridge, and
        // setupWebView runs once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.home_tab_ns, container, false);
            errorLayout = rootView.findViewById(R.id.ll_networkerror);
            webView = rootView.findViewById(R.id.webview);
            setupWebView();
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pageLoaded) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before the first successful load there is no page to resume, so the load is tried again
        // instead.
        if (pageLoaded) {
            webView.resumeWebView();
        } else {
            reloadPage();
        }
    }
}
