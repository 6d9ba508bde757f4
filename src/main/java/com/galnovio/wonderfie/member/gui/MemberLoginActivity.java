package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.member.MemberConfig;
import com.galnovio.wonderfiemember.R;

/**
 * Member login screen (request 14117): hosts the mobile login fragment when MemberConfig.loginType
 * is "mobile", else the email/password fragment. The fragments end it with RESULT_OK on success.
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
		BaseFragment fragment;
		if ("mobile".equals(MemberConfig.loginType)) {
			fragment = new MemberLoginMobileFragment();
		} else {
			fragment = new MemberLoginEmailFragment();
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, fragment, "memberlogin").commit();
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.wf_member_login);
	}
}
