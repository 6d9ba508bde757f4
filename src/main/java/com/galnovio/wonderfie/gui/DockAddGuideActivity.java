/*
 * Shows an add-dock guide that hosts DockAddFragment, with a skip button that closes the screen.
 * isGuideSkipped keeps a persistent "isSkip" flag in preferences named after this class. The flag
 * is set by the skip button, by the "skipDockAddGuide" config, or once the member owns any dock.
 * finish() runs the same check, so adding a dock during the guide also marks it skipped.
 */
package com.galnovio.wonderfie.gui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfiedock.R;
import com.galnovio.wonderfiedock.gui.DockAddFragment;
import com.galnovio.wonderfiedock.model.DockManager;

public class DockAddGuideActivity extends BaseActivity {

    /**
     * Once the flag is true it is never cleared here, so later config or dock changes don't bring
     * the guide back.
     */
    public static boolean isGuideSkipped(Context context) {
        SharedPreferences p = context.getSharedPreferences(DockAddGuideActivity.class.getCanonicalName(), Context.MODE_PRIVATE);
        boolean isSkip = p.getBoolean("isSkip", false);
        if (!isSkip) {
            if ("true".equalsIgnoreCase(ConfigManager.getInstance().getConfig("WonderfieHome", "skipDockAddGuide")) || DockManager.getInstance().getMyModels().size()>0) {
                p.edit().putBoolean("isSkip", true).apply();
                isSkip = true;
            }
        }
        return isSkip;
    }

    @Override
    protected String getPageName() {
        return getString(R.string.ga_dock_add);
    }

    @Override
    protected int getLayoutResId() {
        return com.galnovio.wonderfiehome.R.layout.home_dock_add_guide;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        // Adds the fragment only on a fresh start; after recreation the fragment manager restores
        // the existing one.
        if (savedInstanceState == null) {
            DockAddFragment f = new DockAddFragment();
            Bundle args = new Bundle();
            args.putBoolean("isTitle", false);
            args.putBoolean("isEnd", true);
            f.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, f, "add").commit();
        }

        findViewById(com.galnovio.wonderfiehome.R.id.btn_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSharedPreferences(DockAddGuideActivity.class.getCanonicalName(), Context.MODE_PRIVATE).edit().putBoolean("isSkip", true).apply();
                finish();
            }
        });
    }

    @Override
    protected String getTitleText() {
        return getString(com.galnovio.wonderfiehome.R.string.wf_dock_add);
    }

    @Override
    public void finish() {
        isGuideSkipped(this);
        super.finish();
        overridePendingTransition(com.galnovio.wonderfiehome.R.anim.slide_right_in,
                com.galnovio.wonderfiehome.R.anim.slide_left_out);
    }

    @Override
    protected boolean showBackButton() {
        return false;
    }

    @Override
    protected boolean showCloseButton() {
        return true;
    }
}
