/*
 * Shared base for the login dialogs. It supplies a login callback that moves to the UI thread and
 * either shows an error toast or dismisses the dialog and marks the member as logged in. It also
 * logs login events to analytics and runs Facebook login through an FBDelegate. That delegate is
 * created in onCreate only when Facebook login is available, gets activity results before the
 * fragment does, and is released in onDestroy. Subclasses get a fresh callback from
 * createLoginCallback for each provider's login.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.Analytics;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberHelper;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.thirdpart.api.FBDelegate;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfiemember.R;

public abstract class MemberLoginDialogBase extends DialogFragment {

    /**
     * Null when Facebook login is unavailable. Every use checks for null, so Facebook login then
     * does nothing.
     */
    protected FBDelegate facebookDelegate;

    /**
     * May be called from any thread. The handling is posted to the UI thread, so getActivity()
     * must still return an activity when the result arrives. A null message is ignored.
     */
    protected MessageCallback createLoginCallback() {
        return new MessageCallback() {
            @Override
            public void handleCallBack(Message sendMessage, final Message receiveMessage) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (receiveMessage != null) {
                            // The message's obj must be a LoadResult; a failed result shows its
                            // message, and any other result counts as success.
                            LoadResult result = (LoadResult) receiveMessage.obj;
                            if (result.isFailed()) {
                                showLoginError(result.getMessage());
                            } else {
                                onLoginSucceeded();
                            }
                        }
                    }
                });
            }
        };
    }

    /**
     * A null or empty message falls back to the generic failure string. The toast uses the
     * application context, so it still shows after the dialog is gone.
     */
    protected void showLoginError(String errorMessage) {
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = WFApp.getInstance().getString(R.string.wf_member_login_failed);
            }
            Toast.makeText(WFApp.getInstance(), errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * The category comes from a string resource; the action is the provider or path name, and the
     * label adds detail such as the cached provider.
     */
    void logLoginEvent(String action, String label) {
        Analytics.getInstance().trackEvent(WFApp.getInstance().getString(R.string.ga_member_login), action, label);
    }

    protected void onLoginSucceeded() {
        // The dialog is dismissed before the member manager is told about the login.
        dismiss();
        MemberManager.getInstance().login();
    }

    protected void startFacebookLogin() {
        if (facebookDelegate != null) {
            facebookDelegate.login(this, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // The Facebook account is registered (or found) on the server as a
                    // third-party member, then the usual login callback takes over.
                    final String userId = MemberManager.TYPE_FACEBOOK + "#" + loginResult.getAccessToken().getUserId();
                    Profile profile = Profile.getCurrentProfile();
                    // With no current profile, the name is sent as an empty string.
                    final String name = profile != null ? profile.getName() : "";
                    WFApp.getInstance().showProgress(getActivity(), "", "", false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on a worker thread; the four empty strings fill fields that
                            // Facebook login does not supply here.
                            LoadResult result = MemberApi.registerWithThirdParty(userId, name, "", "", "", "", MemberManager.TYPE_FACEBOOK);
                            WFApp.getInstance().dismissProgress();
                            Message message = new Message();
                            message.obj = result;
                            createLoginCallback().handleCallBack(null, message);
                        }
                    }).start();
                }

                @Override
                public void onCancel() {
                    // Cancelling only shows a short toast, and the dialog stays open.
                    Toast.makeText(WFApp.getInstance(), R.string.wf_member_login_canceled, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(FacebookException error) {
                    showLoginError(error.getMessage());
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The delegate sees the result before the fragment's own handling.
        if (facebookDelegate != null) {
            facebookDelegate.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The delegate is created and initialised only when Facebook login is available, and stays
        // null otherwise.
        if (MemberHelper.isFacebookLoginAvailable()) {
            facebookDelegate = new FBDelegate();
            facebookDelegate.init();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the PreviewDialog style for the dialog window.
        return new Dialog(getContext(), R.style.PreviewDialog);
    }

    @Override
    public void onDestroy() {
        if (facebookDelegate != null) {
            // Frees the delegate before the fragment is destroyed.
            facebookDelegate.release();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
