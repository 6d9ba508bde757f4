/*
 * Exposes close to JavaScript running in a WebView, which finishes the activity set here.
 * setActivity must be called before the page calls close.
 */
package com.galnovio.wonderfie;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.galnovio.wonderfie.gui.BaseActivity;

public class JsInterface {
    private BaseActivity activity;
    private WebView webview;

    /**
     * The annotation makes this method callable from page script once the object is added to a
     * WebView as a JavaScript interface.
     */
    @JavascriptInterface
    public void close() {
        activity.finish();
    }

    public BaseActivity getActivity() {
        return activity;
    }

    public WebView getWebview() {
        return webview;
    }

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    public void setWebview(WebView webview) {
        this.webview = webview;
    }
}
