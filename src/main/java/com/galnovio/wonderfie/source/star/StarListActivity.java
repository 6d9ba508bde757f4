/*
 * Hosts a WebFragment that loads the star gallery page and registers StarJs by class name as its
 * JavaScript interface, so the page can open star detail screens.
 */
package com.galnovio.wonderfie.source.star;

import android.os.Bundle;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.WebFragment;
import com.galnovio.wonderfiesource.R;

public class StarListActivity extends BaseActivity {

	@Override
    protected String getPageName() {
        return getString(R.string.ga_star_list);
    }

	@Override
	protected int getLayoutResId() {
		return R.layout.empty;
	}

	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		// Only on first creation, because after recreation the fragment manager restores the
		// existing fragment and adding another would duplicate it.
		if (savedInstanceState == null) {
			WebFragment webFragment = new WebFragment();
			Bundle bundle = new Bundle();
			bundle.putString("Url", "https://gallery.example/star/index.html");
			bundle.putString("JsInterface", "com.galnovio.wonderfie.source.star.StarJs");
			webFragment.setArguments(bundle);
			// Placed in the ll_fragment container under the tag "starlist".
			getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, webFragment, "starlist").commit();
		}
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.wf_source_web_img);
	}
}
