/*
 * Runs Google sign-in and hands the account to a MessageCallback as Message.obj, or calls it with
 * null for the Message when sign-in ends without an account. signIn stores the callback and
 * returns a cached account at once if one exists; otherwise it requests GET_ACCOUNTS or starts the
 * sign-in activity. The host must forward onActivityResult and onRequestPermissionsResult here.
 * Those paths resume with the stored callback, each matching its own request code, 10001 or 10002.
 */
package com.galnovio.wonderfie.member.thirdpart.api;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.galnovio.common.permission.PermissionUtil;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfiemember.R;

public class GoogleSignInHelper {

	private Context context;
	private Activity activity;
	private Fragment fragment;
	private GoogleSignInClient signInClient;
	/**
	 * Shared across the asynchronous steps: signIn sets it, and it is used again when the activity
	 * or permission result arrives.
	 */
	private MessageCallback callback;

	public GoogleSignInHelper(Activity activity) {
		this.activity = activity;
		this.context = activity;
	}

	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			// getResult throws ApiException on failure, and the branch below is chosen by its
			// status code.
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			Message msg = Message.obtain();
			msg.obj = account;
			if (callback != null) callback.handleCallBack(null, msg);
		} catch (ApiException e) {
			Logger.debug(getClass(), "signInResult:failed code=" + e.getStatusCode());
			// 12501 is treated as a user cancel, 12502 retries signIn with the same callback, and
			// any other code is reported as a failure. Both non-retry branches call back with a
			// null Message.
			if (e.getStatusCode() == 12501) {
				Toast.makeText(context, R.string.wf_member_login_canceled, Toast.LENGTH_SHORT).show();
				if (callback != null) callback.handleCallBack(null, null);
			} else if (e.getStatusCode() == 12502) {
				signIn(callback);
			} else {
				Toast.makeText(context, R.string.wf_member_login_failed, Toast.LENGTH_SHORT).show();
				if (callback != null) callback.handleCallBack(null, null);
			}
		}
	}

	/**
	 * Builds the client lazily, once; later calls reuse it. The options ask for id, email and
	 * profile.
	 */
	private void ensureClient() {
		if (signInClient == null) {
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestId()
					.requestEmail()
					.requestProfile()
					.build();

			signInClient = GoogleSignIn.getClient(context, gso);
		}
	}

	/**
	 * Calls ensureClient first, so anything that runs after this can use signInClient. The account
	 * comes from GoogleSignIn's cache and is null when none is stored.
	 */
	public GoogleSignInAccount getLastSignedInAccount() {
		ensureClient();

		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
		if (account == null) return null;
		return account;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes are ignored, so the host can pass every result here.
		if (requestCode == 10001) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInResult(task);
		}
	}

	private void showPermissionDialog() {
		new AlertDialog.Builder(context)
				.setTitle(R.string.wf_perm_get_accounts)
				.setMessage(R.string.wf_perm_get_accounts_message)
				.setPositiveButton(R.string.wf_setting, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						PermissionUtil.openAppSettings(context);
					}
				})
				.setNegativeButton(R.string.wf_basic_cancel, null)
				.show();
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 10002) {
			// When granted, signIn resumes with the callback stored by the earlier call. When a
			// rationale should be shown, the callback is called with a null Message.
			if (PermissionUtil.hasPermission(context, Manifest.permission.GET_ACCOUNTS)) {
				signIn(callback);
			} else if (PermissionUtil.shouldShowRationale(context, Manifest.permission.GET_ACCOUNTS)) {
				if (callback != null) callback.handleCallBack(null, null);
			} else {
				//permission denied, don't ask
				showPermissionDialog();
			}
		}
	}

	private void startSignInIntent() {
		Intent signInIntent = signInClient.getSignInIntent();
		// signInClient is non-null here because signIn calls getLastSignedInAccount, which runs
		// ensureClient, before reaching this.
		if (activity != null) {
			activity.startActivityForResult(signInIntent, 10001);
		} else {
			fragment.startActivityForResult(signInIntent, 10001);
		}
	}

	public void signIn(MessageCallback callback) {
		this.callback = callback;

		// A cached account skips both the permission request and the sign-in screen.
		GoogleSignInAccount account = getLastSignedInAccount();
		if (account != null) {
			Message msg = Message.obtain();
			msg.obj = account;
			if (this.callback != null) this.callback.handleCallBack(null, msg);
		} else {
			if (!PermissionUtil.hasPermission(context, Manifest.permission.GET_ACCOUNTS)) {
				// The answer comes back to onRequestPermissionsResult with code 10002, which calls
				// signIn again once the permission is granted.
				PermissionUtil.requestPermission(context, Manifest.permission.GET_ACCOUNTS, 10002);
			} else {
				startSignInIntent();
			}
		}
	}

	public void signOut() {
		ensureClient();
		// Signs out and revokes access. Both calls return Tasks that are not awaited, so they may
		// finish after this method returns.
		signInClient.signOut();
		signInClient.revokeAccess();
	}
}
