package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiemember.R;

/**
 * Member account login screen (request 14117): hosts the account/password fragment, whose register
 * button opens MemberRegisterActivity (its mobile or email form by MemberConfig.loginType). The
 * fragment ends it with RESULT_OK after a login or a registration.
 */
public class MemberLoginActivity extends BaseActivity {

	@Override
	protected String getPageName() {
		return getString(R.string.ga_member_login);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.empty;
	}

	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		// After recreation the fragment manager has already restored the fragment.
		if (savedInstanceState != null) {
			return;
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, new MemberLoginEmailFragment(), "memberlogin").commit();
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.wf_member_login);
	}
}
