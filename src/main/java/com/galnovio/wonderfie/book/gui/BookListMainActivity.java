/*
 * Puts a BookListMainFragment into ll_fragment under the tag "booklistmain", reusing the restored
 * instance after recreation. Back presses are ignored while that fragment reports isEditable().
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;

import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfiebook.R;

public class BookListMainActivity extends MemberLoginBaseActivity {

    private BookListMainFragment fragment;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_bookbasic_bookshelf);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.empty;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        // After recreation the manager re-adds the old fragment, so it is looked up by tag rather
        // than added twice.
        if (savedInstanceState == null) {
            fragment = new BookListMainFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, fragment, "booklistmain").commit();
        } else {
            fragment = (BookListMainFragment) getSupportFragmentManager().findFragmentByTag("booklistmain");
        }
    }

    @Override
    public void onBackPressed() {
        if (fragment != null && fragment.isEditable()) {
            return;
        }
        super.onBackPressed();
    }
}
