/*
 * Hosts MemberProfileFragment in an empty layout with the action bar hidden. On a fresh start it
 * adds the fragment under the tag "memberprofile". After recreation it finds the existing fragment
 * by that tag, so it is not added twice. Activity results and permission results go to the
 * superclass first and are then passed to that fragment.
 */
package com.galnovio.wonderfie.member.gui;

import android.content.Intent;
import android.os.Bundle;

import com.galnovio.wonderfiemember.R;

public class MemberProfileActivity extends MemberLoginBaseActivity {
    MemberProfileFragment profileFragment;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_member_profile);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.empty;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        getActionBar().hide();
        if (savedInstanceState == null) {
            profileFragment = new MemberProfileFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, profileFragment, "memberprofile").commit();
        } else {
            profileFragment = (MemberProfileFragment)getSupportFragmentManager().findFragmentByTag("memberprofile");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The field is null only if no fragment was found under the tag, in which case nothing is
        // forwarded.
        if (profileFragment != null) {
            profileFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (profileFragment != null) {
            profileFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
