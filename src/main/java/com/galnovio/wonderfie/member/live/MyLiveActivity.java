/*
 * Hosts MyLiveFragment in the layout's fragment container and lets it handle Back first, so Back
 * leaves edit mode before it closes the screen.
 */
package com.galnovio.wonderfie.member.live;

import android.os.Bundle;

import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfiemember.R;

public class MyLiveActivity extends MemberLoginBaseActivity {
    private MyLiveFragment liveFragment;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_live_record);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.empty;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up by tag instead of being added a second time.
        if (savedInstanceState == null) {
            liveFragment = new MyLiveFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, liveFragment, "mylive").commit();
        } else {
            liveFragment = (MyLiveFragment) getSupportFragmentManager().findFragmentByTag("mylive");
        }
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_live_videos);
    }

    @Override
    public void onBackPressed() {
        // isEditable leaves edit mode and returns true when the fragment was in it, which consumes
        // this press.
        if (liveFragment != null && liveFragment.isEditable()) {
            return;
        }
        super.onBackPressed();
    }
}
