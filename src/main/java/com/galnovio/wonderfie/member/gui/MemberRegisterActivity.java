/*
 * Hosts the registration form, picking a mobile or email fragment by MemberConfig.loginType and
 * placing it in R.id.ll_fragment under a fixed tag. After recreation the fragment is looked up by
 * that tag, not created again, and key presses go first to the mobile fragment.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;
import android.view.KeyEvent;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.MemberConfig;
import com.galnovio.wonderfiemember.R;

public class MemberRegisterActivity extends BaseActivity {
	
	private MemberRegisterMobileFragment mobileFragment;
	private MemberRegisterEmailFragment emailFragment;
	
	@Override
	protected String getPageName() {
		return getString(R.string.ga_member_register);
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.empty;
	}
	
	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		// Any loginType other than "mobile" gets the email form.
		if ("mobile".equals(MemberConfig.loginType)) {
			// The fragment manager restores the fragment itself after recreation, so only the
			// reference is fetched.
			if (savedInstanceState != null) {
				mobileFragment = (MemberRegisterMobileFragment) getSupportFragmentManager().findFragmentByTag("memberregistermobile");
				return;
			}
			mobileFragment = new MemberRegisterMobileFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, mobileFragment, "memberregistermobile").commit();
		} else {
			if (savedInstanceState != null) {
				emailFragment = (MemberRegisterEmailFragment) getSupportFragmentManager().findFragmentByTag("memberregisteremail");
				return;
			}
			emailFragment = new MemberRegisterEmailFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, emailFragment, "memberregisteremail").commit();
		}
	}
	
	@Override
	protected String getTitleText() {
		return getString(R.string.wf_member_register);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the mobile fragment gets first chance at key presses, and the email form has no
		// such hook.
		if (mobileFragment != null && mobileFragment.handleBackKey(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
