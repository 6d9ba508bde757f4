/*
 * Runs the phone-number and SMS-code login as a fragment page. onActivityCreated finds the fields
 * and wires both buttons to onClick, which sends either the verify-code request or the login
 * request through MobileRequestHandler. A successful login, or RESULT_OK returning for request
 * 14118, sets RESULT_OK on the host activity and finishes it. Server failures appear in a
 * ButtonDialog, and a successful code request starts a 60-second background countdown that keeps
 * the code button disabled.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberHelper;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.request.MobileRequestHandler;
import com.galnovio.wonderfiemember.R;

public class MemberLoginMobileFragment extends BaseFragment implements View.OnClickListener {
    private EditText mobileEdit, verifyCodeEdit;
    private Button verifyCodeButton;
    /**
     * Non-null only while a countdown runs; startCountdown uses it to refuse a second concurrent
     * countdown.
     */
    private Thread countdownThread;

    @Override
    protected int getLayoutResId() {
        return R.layout.member_login_mobile;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView is available here because onActivityCreated runs after the fragment's view is
        // created from getLayoutResId.
        mobileEdit = (EditText)getView().findViewById(R.id.et_mobile);
        verifyCodeEdit = (EditText)getView().findViewById(R.id.et_verify_code);
        verifyCodeButton = (Button)getView().findViewById(R.id.btn_verify_code);
        // Prefills the bound mobile number and places the cursor after it.
        String phone = MemberManager.getInstance().getBindMobile();
        if (!TextUtils.isEmpty(phone)) {
            mobileEdit.setText(phone);
            mobileEdit.setSelection(phone.length());
        }

        getView().findViewById(R.id.btn_verify_code).setOnClickListener(this);
        getView().findViewById(R.id.btn_login).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for this request code ends the page; other codes or a cancelled
        // result leave it open.
        if (requestCode == 14118 && resultCode == Activity.RESULT_OK) {
            finishWithResult();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_login) {
            loginWithMobile(mobileEdit.getText().toString(), verifyCodeEdit.getText().toString());
        } else if (id == R.id.btn_verify_code) {
            requestVerifyCode();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field references are dropped only when the whole activity is finishing, not when the
        // fragment alone is destroyed.
        if (getActivity() != null && getActivity().isFinishing()) {
            mobileEdit = null;
            verifyCodeEdit = null;
        }
    }

    /**
     * Does nothing once the fragment is detached; otherwise the server message goes through
     * MemberHelper.getLocalizedString before being shown with a single OK button.
     */
    private void showMessage(String message) {
        if (getActivity() == null) {
            return;
        }
        ButtonDialog dialog = new ButtonDialog(getActivity());
        dialog.setMessage(MemberHelper.getLocalizedString(message));
        dialog.setPositiveButton(android.R.string.ok, null);
        dialog.show();
    }

    /**
     * Sends nothing unless both fields are filled and the code has exactly six characters. It also
     * returns quietly if the fragment has no activity by the time the request is built. Failure
     * shows the server message; success closes the host with RESULT_OK.
     */
    private void loginWithMobile(String phone, String code) {
        // The SMS verification code has six digits
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code) || code.length() != 6) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("mobile", phone);
        params.putString("smscode", code);
        LoadRequest request = new LoadRequest(params);
        request.setBlocking(true);
        request.setDialog(true);
        if (getActivity() == null) {
            return;
        }
        MobileRequestHandler requestHandler = new MobileRequestHandler(getActivity());
        requestHandler.requestLoad(2015112603, request, new ResultCallback() {
            @Override
            public void callBack(LoadResult result) {
                if (result.isFailed()) {
                    showMessage(result.getMessage());
                } else {
                    finishWithResult();
                }
            }
        });
    }

    /**
     * A detached fragment has no activity to set a result on, so the call does nothing then.
     */
    private void finishWithResult() {
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    private void requestVerifyCode() {
        String phone = mobileEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("mobile", phone);
        LoadRequest request = new LoadRequest(params);
        request.setBlocking(true);
        request.setDialog(true);
        // The button is disabled before the request so it cannot be tapped again while a code is
        // sending; the failure callback restores it with the resend text.
        verifyCodeButton.setEnabled(false);
        verifyCodeButton.setText(R.string.wf_verify_code_sending);
        if (getActivity() == null) {
            return;
        }
        MobileRequestHandler requestHandler = new MobileRequestHandler(getActivity());
        requestHandler.requestLoad(2015112601, request, new ResultCallback() {
            @Override
            public void callBack(LoadResult result) {
                if (result.isFailed()) {
                    showMessage(result.getMessage());
                    verifyCodeButton.setText(R.string.wf_verify_code_resend);
                    verifyCodeButton.setEnabled(true);
                } else {
                    verifyCodeButton.setText(getString(R.string.wf_verify_code_sent, 60));
                    startCountdown();
                }
            }
        });
    }

    // Counts down 60 seconds before the verify code can be requested again
    private void startCountdown() {
        // The start time is taken once and each tick recomputes the remainder from it, so a tick
        // of 59400 ms left shows 59.
        if (countdownThread == null) {
            final long start = System.currentTimeMillis();
            countdownThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        long millis = 60000 - System.currentTimeMillis() + start;
                        final int seconds = (int)(millis / 1000);
                        final Activity activity = getActivity();
                        // Once the time is up the button is re-enabled on the UI thread. If the
                        // fragment has lost its activity, the loop simply stops without touching
                        // the view.
                        if (millis <= 0 || activity == null) {
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        verifyCodeButton.setEnabled(true);
                                        verifyCodeButton.setText(R.string.wf_verify_code_resend);
                                    }
                                });
                            }
                            break;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                verifyCodeButton.setText(getString(R.string.wf_verify_code_sent, seconds));
                            }
                        });

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {
                            Logger.verbose(getClass(), "Thread sleep interrupted.");
                        }
                    }
                    // Cleared on exit so a later successful code request can start a new
                    // countdown.
                    countdownThread = null;
                }
            });
            countdownThread.start();
        }
    }
}
