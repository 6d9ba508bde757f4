/*
 * Hosts a DockManageFragment in an empty layout and forwards the intent's "isEnd" extra (default
 * false). In the fragment that flag decides whether an add button is offered. createArgs builds a
 * bundle under the same key.
 */
package com.galnovio.wonderfiedock.gui;

import android.os.Bundle;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiedock.R;

public class DockManageActivity extends BaseActivity {

    public static Bundle createArgs(boolean isEnd){
        Bundle args = new Bundle();
        args.putBoolean("isEnd", isEnd);
        return args;
    }

    @Override
    protected String getPageName(){
        return getString(R.string.ga_dock_mine);
    }

    @Override
    protected int getLayoutResId(){
        return R.layout.empty;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState){

        // Only on a fresh start; after recreation the restored fragment is reused instead of being
        // replaced by a duplicate.
        if(savedInstanceState == null){
            DockManageFragment fragment = new DockManageFragment();
            Bundle args = new Bundle();
            args.putBoolean("isEnd", getIntent().getBooleanExtra("isEnd", false));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, fragment, "manage").commit();
        }

    }

}
