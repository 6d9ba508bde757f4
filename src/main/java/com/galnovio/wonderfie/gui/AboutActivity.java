/*
 * Supplies BaseActivity with the about layout, title and page name, and shows the version name
 * from the WFApp singleton in the tv_version view.
 */
package com.galnovio.wonderfie.gui;

import android.os.Bundle;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfiehome.R;

/**
 * 关于页
 */
public class AboutActivity extends BaseActivity {
	@Override
	protected String getPageName() {
		// Page name and title are resource strings, so both follow the device locale.
		return getString(R.string.ga_home_about);
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.setting_about;
	}

	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		((TextView) findViewById(R.id.tv_version)).setText(WFApp.getInstance().getVersionName());
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.wf_setting_about_cloud);
	}
}
