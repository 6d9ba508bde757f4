/*
 * A WebView with JavaScript, DOM storage and wide-viewport overview loading turned on, which
 * forwards each page title the chrome client receives to a callback set with
 * setReceiveTitleCallBack. pauseWebView and resumeWebView call the WebView's own onPause and
 * onResume.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galnovio.wonderfie.util.MessageCallback;

/**
 * WebView with JavaScript and DOM storage on that passes each page title it receives to a
 * callback (title in the reply's obj, null as the first argument).
 */
public class HvWebView extends WebView {
	private MessageCallback titleCallback;

	public HvWebView(Context context) {
		super(context);
		init();
	}

	public HvWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HvWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				// The default handling runs first, and the callback only hears about the title
				// after it.
				super.onReceivedTitle(view, title);
				// With no callback set, titles are dropped; a callback set later gets only the
				// titles that arrive after it.
				if (titleCallback != null) {
					Message msg = new Message();
					msg.obj = title;
					titleCallback.handleCallBack(null, msg);
				}
			}
		});
	}

	public void setReceiveTitleCallBack(MessageCallback callback) {
		titleCallback = callback;
	}

	/**
	 * Pauses this WebView only, not the JavaScript timers shared by all WebViews, which
	 * pauseTimers would stop.
	 */
	public void pauseWebView() {
		onPause();
	}

	public void resumeWebView() {
		onResume();
	}
}
