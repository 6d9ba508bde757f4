/*
 * Shows PhotoCutFragment in an empty layout and lets it decide how back presses are handled. Each
 * time views are initialised, a background thread also clears leftover GrabCutSession directories.
 */
package com.galnovio.wonderfie.gui;

import android.os.Bundle;

import com.galnovio.graphlibray.view.GrabCutSession;
import com.galnovio.wonderfiegraph.R;

public class PhotoCutActivity extends BaseActivity {
    private PhotoCutFragment cutFragment;

    /**
     * The cleanup runs on a new thread each time, so it does not block view setup.
     */
    private void cleanOrphanSessions() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                GrabCutSession.cleanOrphanDirs(PhotoCutActivity.this);
            }
        }).start();
    }

    @Override
    protected String getPageName() {
        return getString(R.string.ga_portrit);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.empty;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        // On a first start the fragment is added under the "photocut" tag. After recreation the
        // fragment manager has already restored it, so it is found by that tag rather than added
        // twice.
        if (savedInstanceState == null) {
            cutFragment = new PhotoCutFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.ll_fragment, cutFragment, "photocut")
                    .commit();
        } else {
            cutFragment = (PhotoCutFragment) getSupportFragmentManager()
                    .findFragmentByTag("photocut");
        }

        cleanOrphanSessions();
    }

    @Override
    public void onBackPressed() {
        // The activity closes only when handleBack returns true; false keeps it open.
        if (cutFragment.handleBack()) {
            super.onBackPressed();
        }
    }
}
