/*
 * Hosts FreeCombMagEditFragment in an otherwise empty layout, giving it the launch extras as its
 * arguments. Activity results are passed on to the fragment, and the fragment is told to use the
 * close icon in its title.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.os.Bundle;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiebook.R;

public class FreeCombMagEditActivity extends BaseActivity {
    FreeCombMagEditFragment fragment;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_freecombmag_edit);
    }
    @Override
    protected int getLayoutResId() {
        return R.layout.empty;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        // On a fresh start the fragment is created and attached. After recreation the fragment
        // manager has already restored it, so it is looked up by the "freecombmag" tag and no
        // duplicate is added.
        if(savedInstanceState == null) {
            fragment = new FreeCombMagEditFragment();
            Bundle bundle = getIntent().getExtras();
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, fragment, "freecombmag").commit();
        } else {
            fragment = (FreeCombMagEditFragment) getSupportFragmentManager().findFragmentByTag("freecombmag");
        }
        // The lookup can return null, so the title icon is set only when a fragment was found.
        if(fragment != null) {
            fragment.setTitleResId(R.drawable.basic_ic_title_close);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each result is handed to the fragment after the base handling.
        if(fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            fragment = null;
        }
    }
}
