/*
 * Hosts an HvWebView whose URL, progress-bar choice and optional JavaScript bridge class come from
 * the Bundle built by createArguments. onActivityCreated creates the bridge by reflection, loads
 * the page, and installs a client that hides the progress bar and passes the page title to
 * titleCallback when loading ends. With no network it shows an error view instead. isEditable lets
 * a back press walk the page's own history, and pause and resume are forwarded to the web view.
 */
package com.galnovio.wonderfie.gui;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.galnovio.wonderfie.JsInterface;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.view.HvWebView;
import com.galnovio.wonderfiebasic.R;

/**
 * 用于加载url的网页,可后退
 */
public class WebFragment extends BaseFragment
{
    private HvWebView webView;
    /**
     * May be set before the view exists; onActivityCreated hands it to webView once that is bound.
     */
    private MessageCallback titleCallback;
    private ProgressBar progressBar;
    private boolean showLoading = true;
    private JsInterface jsInterface;

    /**
     * 创建传参
     * 
     * @param url 加载的网页地址
     */
    public static Bundle createArguments(String url, boolean isShowLoading)
    {
        Bundle bundle = new Bundle();
        bundle.putString("Url", url);
        bundle.putBoolean("isShowLoading", isShowLoading);
        return bundle;
    }

    /**
     * 创建传参
     * 
     * @param url 加载的网页地址
     * @param jsInterfaceClass js接口类
     */
    public static Bundle createArguments(String url, boolean isShowLoading,
        Class<? extends JsInterface> jsInterfaceClass)
    {
        // Only the class name is stored. onActivityCreated builds the instance with
        // Class.forName(...).newInstance(), which needs a public no-argument constructor. A null
        // class leaves the key out, and then no bridge is added.
        Bundle bundle = new Bundle();
        bundle.putString("Url", url);
        if(jsInterfaceClass != null) {
            bundle.putString("JsInterface", jsInterfaceClass.getName());
        }
        bundle.putBoolean("isShowLoading", isShowLoading);
        return bundle;
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.base_web;
    }

    /**
     * 设置标题返回
     */
    public void setTitleCallback(MessageCallback callback)
    {
        titleCallback = callback;
        if(webView != null)
            webView.setReceiveTitleCallBack(callback);
    }

    @Override
    public boolean isEditable()
    {
        // Returns true after stepping back one page, so the caller treats the back press as
        // handled, and false when there is no history. webView must already be bound by
        // onActivityCreated.
        if(webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public JsInterface getJsInterface()
    {
        return jsInterface;
    }

    private void hideProgress()
    {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        webView = (HvWebView) getView().findViewById(R.id.webview);
        progressBar = (ProgressBar) getView().findViewById(R.id.pb_loading);

        webView.setReceiveTitleCallBack(titleCallback);

        Bundle bundle = getArguments();
        if(bundle != null) {
            String url = bundle.getString("Url");
            // A missing key counts as true, so the progress bar stays until the page finishes.
            showLoading = bundle.getBoolean("isShowLoading", true);
            if(!showLoading)
                hideProgress();
            Logger.debug(getClass(), "load url:" + url);
            String jsInterfaceClass =
                bundle.getString("JsInterface", null);
            if(jsInterfaceClass != null && !TextUtils.isEmpty(jsInterfaceClass)) {
                try {
                    jsInterface = (JsInterface) Class.forName(
                        jsInterfaceClass)
                        .newInstance();
                    jsInterface.setWebview(webView);
                    jsInterface.setActivity((BaseActivity) getActivity());
                    // Registered before loadUrl, so the first page loaded can already reach the
                    // object under the name JsInterface.
                    webView.addJavascriptInterface(jsInterface, "JsInterface");
                } catch(Exception e) {
                    // Any reflection or cast failure is only printed; the page still loads,
                    // without the bridge.
                    e.printStackTrace();
                }
            }
            if(!TextUtils.isEmpty(url)) {
                webView.loadUrl(url);
            }

            webView.setWebViewClient(new WebViewClient()
            {

                @Override
                public void onPageFinished(WebView view, String url)
                {
                    super.onPageFinished(view, url);

                    // The page can finish after the fragment has left its activity; returning here
                    // keeps the views from being touched then.
                    if(getActivity() == null) {
                        return;
                    }
                    hideProgress();

                    if(titleCallback != null) {
                        // The title travels as msg.obj, with a null first argument.
                        Message msg = new Message();
                        msg.obj = webView.getTitle();
                        titleCallback.handleCallBack(null, msg);
                    }
                }

            });
        }
        // Without a network the error view replaces the web view and the progress bar is hidden.
        if(!DeviceUtils.isNetworkConnected()) {
            getView().findViewById(R.id.ll_networkerror)
                .setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            hideProgress();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // webView is still null if onActivityCreated never ran, which is why onPause and onResume
        // check it.
        if(webView != null) {
            webView.pauseWebView();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(webView != null) {
            webView.resumeWebView();
        }
    }

}
