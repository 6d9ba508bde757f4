/*
 * Shows a store page in a WebView with JavaScript enabled, under a custom action bar holding share
 * and back buttons. onInitViews loads the page and prepares a ShareDialog for it. setupTitleBar
 * routes both buttons to onClick, which opens that dialog or goes back.
 */
package com.galnovio.wonderfie.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galnovio.wonderfie.member.dialog.ShareDialog;
import com.galnovio.wonderfiehome.R;

public class ShopActivity extends BaseActivity implements View.OnClickListener {
	private WebView webView;
	private ShareDialog shareDialog;

	@Override
	protected String getPageName() {
		return "test";
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.shop_activity;
	}

	@Override
	protected void onBeforeCreate(Bundle savedInstanceState) {

	}

	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		webView = (WebView) this.findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webView.loadUrl("https://store.example/bin/index.php?Plugin=o_fiedora&Action=fiedora&From=APP");


		String mShareTitle = "Fiedora拍朵拉-自拍機器人";
		String mShareDesc = "服了～～超厲害的自拍神器！推薦推薦～～";
		// The share target is the same address the WebView loads above.
		String mShareTargetUrl = "https://store.example/bin/index.php?Plugin=o_fiedora&Action=fiedora&From=APP";
		// No logo or separate share URL is given; only title, description and target URL reach the
		// dialog.
		String mShareLogoUrl = null ;
		String mShareUrl = null ;
		shareDialog = ShareDialog.newShareInstance(this,
				mShareTitle, mShareDesc, mShareLogoUrl,
				mShareUrl, mShareTargetUrl, null);
	}


	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if(viewId == R.id.title_iv_share){
			shareDialog.show(getSupportFragmentManager(),"shop_share");
		}else if (viewId == R.id.title_iv_back){
			onBackPressed();
		}
	}

	@Override
	protected void setupTitleBar() {
		LayoutInflater inflater = LayoutInflater.from(this);
		// The view is inflated without a parent and set as the action bar's custom view; the two
		// button lookups below go through the activity.
		View mCustomTitle = inflater.inflate(R.layout.shop_actionbar, null);
		getActionBar().setCustomView(mCustomTitle);

		findViewById(R.id.title_iv_share).setOnClickListener(this);
		findViewById(R.id.title_iv_back).setOnClickListener(this);
	}
}
