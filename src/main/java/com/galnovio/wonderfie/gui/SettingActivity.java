/*
 * Activity that shows SettingFragment in an otherwise empty layout, with its title and page name
 * taken from string resources.
 */
package com.galnovio.wonderfie.gui;

import android.os.Bundle;

import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfiehome.R;

public class SettingActivity extends MemberLoginBaseActivity {
    
    @Override
    protected int getLayoutResId() {
        return R.layout.empty;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        // Only on a fresh start: after recreation the fragment manager restores the existing
        // fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            SettingFragment fragment = new SettingFragment();
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.ll_fragment, fragment, "setting")
                .commit();
        }
    }
    
    @Override
    protected String getTitleText() {
        return getString(R.string.wf_setting);
    }

    @Override
    protected String getPageName() {
        return getString(R.string.ga_home_setting);
    }
}
