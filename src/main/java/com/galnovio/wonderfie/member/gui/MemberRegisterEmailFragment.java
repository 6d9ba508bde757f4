/*
 * Email registration form that sends account name, password and email and closes its activity with
 * RESULT_OK when the server accepts. bindViews must run before setupRegisterButton, since the
 * button and agreement setup use the bound fields. The agreement text carries a link span that
 * opens the privacy page.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.member.MemberHelper;
import com.galnovio.wonderfie.member.request.MemberRequestHandler;
import com.galnovio.wonderfiemember.R;

public class MemberRegisterEmailFragment extends BaseFragment {
	
	private EditText nameInput;
	private EditText passwordInput;
	private EditText emailInput;
	private CheckBox agreeCheckBox;
	private Button registerButton;
	private TextView agreementText;
	
	private void showErrorDialog(String errorMsg) {
		// The request callback may arrive after the fragment has detached, so no dialog is built
		// then.
		if (getActivity() == null) {
			return;
		}
		final ButtonDialog dialog = new ButtonDialog(getActivity());
		dialog.setMessage(errorMsg);
		dialog.setPositiveButton(android.R.string.ok, null);
		dialog.show();
	}
	
	private void submitRegistration(final String accountName, String password, String email) {
		Bundle bundle = new Bundle();
		bundle.putString("name", accountName);
		bundle.putString("passwd", password);
		bundle.putString("email", email);
		LoadRequest request = new LoadRequest(bundle);
		request.setBlocking(true);
		request.setDialog(true);
		// The loading text is passed as the request key for the blocking dialog.
		request.setKey(getString(R.string.wf_basic_loading));
		new MemberRequestHandler(getActivity()).requestLoad(2014111802, request, new ResultCallback() {
			
			@Override
			public void callBack(LoadResult result) {
				if (result.isFailed()) {
					String errorMsg = MemberHelper.getLocalizedString(result.getMessage());
					// Server messages go through MemberHelper.getLocalizedString before they are
					// shown.
					showErrorDialog(errorMsg);
				} else {
					if (getActivity() != null) {
						// RESULT_OK lets the activity that started registration know it succeeded.
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
					}
				}
			}
		});
	}
	
	private void bindViews() {
		nameInput = (EditText) getView().findViewById(R.id.et_account);
		passwordInput = (EditText) getView().findViewById(R.id.et_password);
		emailInput = (EditText) getView().findViewById(R.id.et_email);
		agreeCheckBox = (CheckBox) getView().findViewById(R.id.cb_agree);
		registerButton = (Button) getView().findViewById(R.id.btn_register);
		agreementText = (TextView) getView().findViewById(R.id.tv_agreement);
	}
	
	private void setupRegisterButton() {
		setupAgreementLink();
		
		registerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is sent until the agreement box is checked, and then only if all three
				// fields are non-empty, with no message for empty fields.
				if (!agreeCheckBox.isChecked()) {
					Toast.makeText(getActivity(), R.string.wf_member_register_disagree, Toast.LENGTH_SHORT).show();
				} else {
					String accountName = nameInput.getText().toString();
					String password = passwordInput.getText().toString();
					String email = emailInput.getText().toString();
					if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(email)) {
						submitRegistration(accountName, password, email);
					}
				}
			}
		});
	}

	private void setupAgreementLink() {
		// The anchor has an empty href, and the spans it produces are replaced below so the link's
		// target is never used.
		String agreement = getString(R.string.wf_member_register_agree) + "《<a href=\"\"><u>" + getString(R.string.wf_member_register_agreement) + "</u></a>》";
		agreementText.setText(Html.fromHtml(agreement));
		agreementText.setMovementMethod(LinkMovementMethod.getInstance());  
		CharSequence text = agreementText.getText();
		// Html.fromHtml returns a Spanned, and the cast and span lookup only run when the view
		// holds a Spannable.
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) agreementText.getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			// Clears all spans, underline included, so only the new click spans remain on the
			// copied text.
			style.clearSpans();
			// replace the link spans with ones that open the privacy page
			for (URLSpan urlSpan : urls) {
				style.setSpan(new AgreementLinkSpan(), sp.getSpanStart(urlSpan), sp.getSpanEnd(urlSpan), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			agreementText.setText(style);
	    }
	}
	
	/**
	 * Opens the privacy page when the agreement link is tapped, and needs the outer fragment to
	 * launch it.
	 */
	private class AgreementLinkSpan extends ClickableSpan {

		@Override
		public void onClick(View widget) {
			launch(MemberPrivacyActivity.class);
		}
		
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.member_register_email;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindViews();
		setupRegisterButton();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// View references are dropped only when the activity is gone or finishing, and a recreated
		// fragment binds them again in onActivityCreated.
		if (getActivity() == null || getActivity().isFinishing()) {
			nameInput = null;
			passwordInput = null;
			emailInput = null;
			agreeCheckBox = null;
			registerButton = null;
			agreementText = null;
		}
	}
}
