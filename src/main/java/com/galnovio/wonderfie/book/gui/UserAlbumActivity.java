/*
 * Hosts UserAlbumFragment in the ll_fragment container of the empty layout, with wf_book_works as
 * both page name and title.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiebook.R;

public class UserAlbumActivity extends BaseActivity {

    @Override
    protected String getPageName() {
        return getString(R.string.wf_book_works);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.empty;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Only added on a fresh start. After recreation the FragmentManager restores the
        // "user_album" fragment itself.
        if (savedInstanceState == null) {
            UserAlbumFragment userAlbumFragment = new UserAlbumFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, userAlbumFragment, "user_album").commit();
        }
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_book_works);
    }
}
