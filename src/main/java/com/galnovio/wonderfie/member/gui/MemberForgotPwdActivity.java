/*
 * Lets the user ask for a password reset for an account. onInitViews prefills the account field
 * from the launching intent and wires the submit button. onClick validates the input, sends one
 * request through MemberRequestHandler and shows the outcome in a dialog. Only a successful lookup
 * closes the screen when OK is tapped; after a failure the user stays and can correct the account.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.MemberHelper;
import com.galnovio.wonderfie.member.request.MemberRequestHandler;
import com.galnovio.wonderfiemember.R;

/**
 * Forgot password: sends the account (prefilled from the "userId" extra) to mem/pwdLookup through
 * MemberRequestHandler 2014122501, then tells the user the result.
 */
public class MemberForgotPwdActivity extends BaseActivity implements View.OnClickListener {

	private EditText accountInput;

	@Override
	protected String getPageName() {
		return getString(R.string.ga_member_forgotpwd);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.member_forgot_pwd;
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.wf_member_pwd_forgot);
	}

	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		accountInput = (EditText) findViewById(R.id.et_account);
		// The "userId" extra is optional; when it is present, the cursor is placed after the
		// prefilled text.
		String account = getIntent().getStringExtra("userId");
		if (!TextUtils.isEmpty(account)) {
			accountInput.setText(account);
			accountInput.setSelection(account.length());
		}
		findViewById(R.id.btn_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Trimming makes a spaces-only entry count as empty, which shows a field error and sends
		// no request.
		String account = accountInput.getText().toString().trim();
		if (TextUtils.isEmpty(account)) {
			accountInput.setError(getString(R.string.wfm_err_account_input));
			return;
		}
		LoadRequest request = new LoadRequest(account);
		request.setBlocking(true);
		request.setDialog(true);
		new MemberRequestHandler(this).requestLoad(2014122501, request, new ResultCallback() {
			@Override
			public void callBack(LoadResult result) {
				// The reply can arrive after the screen has started closing; in that case no
				// dialog is shown.
				if (isFinishing()) {
					return;
				}
				// isFailed() is true when the lookup failed.
				final boolean failed = result == null || result.isFailed();
				ButtonDialog dialog = new ButtonDialog(MemberForgotPwdActivity.this);
				dialog.setMessage(failed ? MemberHelper.getLocalizedString(result == null ? "" : result.getMessage())
						: getString(R.string.wf_member_forgot_pwd_succeed));
				dialog.setPositiveButton(android.R.string.ok, new ButtonDialog.ButtonClickListener() {
					@Override
					public void onClick(View v) {
						// failed is final so the click listener can read it; on failure OK only
						// dismisses the dialog.
						if (!failed) {
							finish();
						}
					}
				});
				dialog.show();
			}
		});
	}
}
