/*
 * Shows the restream guide by placing a WebFragment, loaded with the guide URL from AppConfig's
 * restream config, into the fragment container of an otherwise empty layout.
 */
package com.torrodor.gui;

import android.os.Bundle;

import com.torrodor.config.AppConfig;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.WebFragment;

public class RestreamGuideActivity extends BaseActivity {

    @Override
    protected String getPageName() {
        return getString(R.string.ga_live_restream_guide);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.empty;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself, so a new one is
        // added only on a fresh start.
        if (savedInstanceState != null) {
            return;
        }

        WebFragment f = new WebFragment();
        f.setArguments(WebFragment.createArguments(AppConfig.getInstance().getRestreamConfig(this).guideUrl, true));
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.ll_fragment, f, "gwrestreamguide")
                .commit();
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.gw_live_restream_guide);
    }

}
