/*
 * Hosts the book explore list in a single fragment and pauses book sync for as long as the
 * activity lives: sync stops when views are set up and restarts in onDestroy.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galnovio.wonderfie.book.upload.BookSyncHelper;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiebook.R;

public class BookExploreActivity extends BaseActivity {

	@Override
	protected String getPageName() {
		return getString(R.string.ga_bookbasic_bookexplore);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.empty;
	}

	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		BookSyncHelper.stopSync();
		// On recreation the fragment manager restores the fragment itself, so a new one, tagged
		// "explore", is added only on first creation.
		if (savedInstanceState == null) {
			Fragment fragment = new BookExploreFragment();
			FragmentManager fm1 = getSupportFragmentManager();
			FragmentTransaction ft = fm1.beginTransaction();
			ft.replace(R.id.ll_fragment, fragment, "explore").commit();
		}
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.wf_book_explore);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BookSyncHelper.startSync();
	}
}
