/*
 * An email and password login screen shown as a fragment inside an activity. The account field is
 * prefilled from the saved system member id. The login button sends the account and password
 * through MemberRequestHandler: a success sets RESULT_OK and finishes the host activity, and a
 * failure shows an error dialog. Register opens the registration screen with request code 14118,
 * and an OK result there ends this screen the same way. Forgot-password opens its screen with
 * whatever account is typed.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.member.MemberHelper;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.request.MemberRequestHandler;
import com.galnovio.wonderfiemember.R;

public class MemberLoginEmailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Bound in onActivityCreated; set back to null in onDestroy when the activity is finishing.
     */
    private EditText accountInput;
    private EditText passwordInput;

    /**
     * The server message is localized through MemberHelper; nothing is shown if the fragment is
     * detached.
     */
    private void showErrorDialog(String errorMessage) {
        if (getActivity() != null) {
            ButtonDialog dialog = new ButtonDialog(getActivity());
            dialog.setMessage(MemberHelper.getLocalizedString(errorMessage));
            dialog.setPositiveButton(android.R.string.ok, null);
            dialog.show();
        }
    }

    private void login(String account, String password) {
        // An empty account or password returns at once with no message.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("userid", account);
        bundle.putString("passwd", password);
        LoadRequest request = new LoadRequest(bundle);
        request.setBlocking(true);
        request.setDialog(true);

        if (getActivity() != null) {
            MemberRequestHandler handler = new MemberRequestHandler(getActivity());
            // The callback either shows the error or ends the activity with success.
            handler.requestLoad(2014111801, request, new ResultCallback() {
                @Override
                public void callBack(LoadResult result) {
                    if (result.isFailed()) {
                        showErrorDialog(result.getMessage());
                    } else {
                        finishWithSuccess();
                    }
                }
            });
        }
    }

    /**
     * Sets RESULT_OK so the activity that launched this screen sees a successful login.
     */
    private void finishWithSuccess() {
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.member_login_email;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        accountInput = (EditText) getView().findViewById(R.id.et_account);
        passwordInput = (EditText) getView().findViewById(R.id.et_password);

        // A saved id fills the field, and the cursor is placed at its end.
        String account = MemberManager.getInstance().getSystemMemberId();
        if (!TextUtils.isEmpty(account)) {
            accountInput.setText(account);
            accountInput.setSelection(account.length());
        }

        getView().findViewById(R.id.btn_register).setOnClickListener(this);
        getView().findViewById(R.id.btn_login).setOnClickListener(this);
        getView().findViewById(R.id.btn_forgot_pwd).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 14118 is the registration request; a successful registration counts as a login.
        if (requestCode == 14118 && resultCode == Activity.RESULT_OK) {
            finishWithSuccess();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_register) {
            launchForResult(MemberRegisterActivity.class, 14118);
        } else if (id == R.id.btn_login) {
            login(accountInput.getText().toString(), passwordInput.getText().toString());
        } else if (id == R.id.btn_forgot_pwd) {
            Bundle bundle = new Bundle();
            // Passes the typed account, which may be empty, to the forgot-password screen.
            bundle.putString("userId", accountInput.getText().toString());
            PageState pageState = new PageState();
            pageState.setSavedState(bundle);
            launchClassWithParams(pageState, MemberForgotPwdActivity.class);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The fields are cleared only when the activity itself is finishing.
        if (getActivity() != null && getActivity().isFinishing()) {
            accountInput = null;
            passwordInput = null;
        }
    }
}
