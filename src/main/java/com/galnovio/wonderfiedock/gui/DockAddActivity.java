/*
 * Hosts a DockAddFragment in an otherwise empty layout. It passes the fragment the intent's
 * "isEnd" extra (default false) and a fixed "isTitle" of true. createArgs builds a bundle under
 * the same "isEnd" key that onInitViews reads.
 */
package com.galnovio.wonderfiedock.gui;

import android.os.Bundle;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiedock.R;

public class DockAddActivity extends BaseActivity {

    public static Bundle createArgs(boolean isEnd){
        Bundle args = new Bundle();
        args.putBoolean("isEnd", isEnd);
        return args;
    }

    @Override
    protected String getPageName(){
        return getString(R.string.ga_dock_add);
    }

    @Override
    protected int getLayoutResId(){
        return R.layout.empty;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState){

        // Add the fragment only on a fresh start, because after recreation the fragment manager
        // restores the existing one and a second replace would create a duplicate.
        if(savedInstanceState == null){
            DockAddFragment fragment = new DockAddFragment();
            Bundle args = new Bundle();
            args.putBoolean("isTitle", true);
            args.putBoolean("isEnd", getIntent().getBooleanExtra("isEnd", false));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, fragment, "add").commit();
        }

    }

}
