package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import androidx.fragment.app.DialogFragment;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberConfig;
import com.galnovio.wonderfie.member.MemberHelper;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.thirdpart.api.FBDelegate;
import com.galnovio.wonderfie.member.thirdpart.api.ThirdPartLogin;
import com.galnovio.wonderfie.util.MessageCallback;

/**
 * Base of the screens that can ask the user to log in. startLogin opens the mobile login dialog
 * when [Member] loginType is "mobile", the provider login dialog when login dialogs and third-party
 * login are enabled, or else the member login screen (request 14117). Activity and permission
 * results are handed to the open dialog, because Google sign-in and the other providers start
 * their requests from this activity.
 */
public abstract class MemberLoginBaseActivity extends BaseActivity {

    private DialogFragment loginDialog;

    /**
     * Facebook login/share for this screen (photo sharing uses it); null when Facebook is not
     * available. Activity results are forwarded to it; it is released in onDestroy.
     */
    protected FBDelegate facebookDelegate;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (facebookDelegate == null && MemberHelper.isFacebookLoginAvailable()) {
            facebookDelegate = new FBDelegate();
            facebookDelegate.init();
        }
    }

    @Override
    protected void onDestroy() {
        if (facebookDelegate != null) {
            facebookDelegate.release();
            facebookDelegate = null;
        }
        super.onDestroy();
    }

    public void startLogin() {
        if ("mobile".equals(MemberConfig.loginType)) {
            loginDialog = new MemberLoginMobileDialog();
        } else if (MemberHelper.isLoginDialogEnabled() && MemberHelper.isThirdPartyLoginEnabled()) {
            loginDialog = new MemberLoginDialog();
        } else {
            loginDialog = null;
            launchForResult(MemberLoginActivity.class, 14117);
            return;
        }
        loginDialog.show(getSupportFragmentManager(), "memberlogin");
    }

    /**
     * Signs out on the server, clears the local login and the third-party login, then calls
     * callback (with null messages).
     */
    public void performLogout(MessageCallback callback) {
        MemberApi.signOutAsync();
        MemberManager.getInstance().logout();
        new ThirdPartLogin(this).logout(new MessageCallback() {
            @Override
            public void handleCallBack(Message msg, Message originMsg) {
                stopFacebookLogin();
            }
        });
        if (callback != null) {
            callback.handleCallBack(null, null);
        }
    }

    /**
     * Completes a member login (the login broadcast then reaches onLogin). Screens that need more
     * before the login counts, such as a bound mobile number, override it and call super.
     */
    protected void completeLogin() {
        MemberManager.getInstance().login();
    }

    public void stopFacebookLogin() {
        new FBDelegate().logout();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (facebookDelegate != null) {
            facebookDelegate.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == 14117) {
            if (resultCode == Activity.RESULT_OK) {
                completeLogin();
            }
        } else if ((requestCode >> 16) == 0 && loginDialog != null && loginDialog.isAdded()) {
            // Requests started by the dialog itself carry a fragment index and reach it directly.
            loginDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if ((requestCode >> 16) == 0 && loginDialog != null && loginDialog.isAdded()) {
            loginDialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
