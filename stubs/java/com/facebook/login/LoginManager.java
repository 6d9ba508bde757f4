/* Stand-in for the Facebook Android SDK's com.facebook.login.LoginManager: login opens the stand-in FacebookActivity
   for a result; the result, handed on through the CallbackManager, sets the current token and profile. */
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return handleResult(resultCode, data, callback);
                    }
                });
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        ((CallbackManagerImpl) callbackManager).unregisterCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    public void logIn(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(loginIntent(activity, permissions), CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    public void logIn(Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(loginIntent(fragment.requireContext(), permissions), CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private Intent loginIntent(Context context, Collection<String> permissions) {
        return new Intent(context, FacebookActivity.class)
                .putExtra(FacebookActivity.EXTRA_ACTION, FacebookActivity.ACTION_LOGIN)
                .putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, new ArrayList<>(permissions));
    }

    private boolean handleResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            if (callback != null) callback.onCancel();
            return true;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(FacebookActivity.EXTRA_ACCESS_TOKEN) == null) {
            if (callback != null) callback.onError(new FacebookException("Login failed"));
            return true;
        }
        ArrayList<String> granted = data.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS);
        Set<String> permissions = new HashSet<>(granted != null ? granted : Collections.<String>emptyList());
        String userId = data.getStringExtra(FacebookActivity.EXTRA_USER_ID);
        AccessToken token = new AccessToken(data.getStringExtra(FacebookActivity.EXTRA_ACCESS_TOKEN), null, userId,
                permissions, new Date(data.getLongExtra(FacebookActivity.EXTRA_EXPIRES, 0)));
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile(userId, data.getStringExtra(FacebookActivity.EXTRA_USER_NAME)));
        // Denied permissions are always an empty set in this stub, whereas the Facebook SDK fills
        // them with the requested permissions that were not granted.
        if (callback != null) callback.onSuccess(new LoginResult(token, permissions, Collections.<String>emptySet()));
        return true;
    }
}
