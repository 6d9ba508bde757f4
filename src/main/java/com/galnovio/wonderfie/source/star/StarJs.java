/*
 * Lets page JavaScript open StarDetailActivity, passing the detail string it gets from the page
 * through to the new screen.
 */
package com.galnovio.wonderfie.source.star;

import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.galnovio.wonderfie.JsInterface;
import com.galnovio.wonderfie.activity.ActivityStack;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.gui.BaseActivity;

public class StarJs extends JsInterface {
	@JavascriptInterface
	public void gotoDetail(final String starDetail) {
		final Bundle bundle = new Bundle();
		bundle.putString("stardetail", starDetail);
		// JavascriptInterface methods run off the main thread, so the launch is posted to the top
		// activity's UI thread. If no activity is tracked, the call does nothing.
		final BaseActivity activity = ActivityStack.getInstance().getTop();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PageState pageState = new PageState();
					pageState.setSavedState(bundle);
					activity.launchClassWithParams(pageState, StarDetailActivity.class);
				}
			});
		}
	}
}
