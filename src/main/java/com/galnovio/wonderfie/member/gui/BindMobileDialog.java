/*
 * Shows a dialog in which the user enters a mobile number and an SMS code, then binds that number
 * to the member account. Tapping the code button sends the number through MobileRequestHandler. On
 * success it starts a 60-second background countdown that relabels the button each second on the
 * UI thread and re-enables it at the end. Submitting sends the number and code through
 * MemberRequestHandler, and on success the dialog closes and either login starts or an app action
 * is sent. show must run first, because it creates the dialog and container that buildDialogView
 * fills, and the views captured there are used by every callback.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.Analytics;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberHelper;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.request.MemberRequestHandler;
import com.galnovio.wonderfie.member.request.MobileRequestHandler;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfiemember.R;

/**
 * Dialog for binding a mobile number with an SMS code. Listeners must be set before show, because
 * the setters only store them and show attaches them.
 */
public class BindMobileDialog {
	private Activity activity;

	private Dialog bindDialog;

	private LinearLayout dialogContainer;

	private EditText mobileText;
	private EditText verifyCodeText;
	private TextView bindVerifyCode;

	/**
	 * Non-null while a countdown is running, so startCountdown never starts a second thread; the
	 * thread itself sets it back to null when the countdown ends.
	 */
	private Thread countdownThread;

	private DialogInterface.OnCancelListener cancelListener;
	private DialogInterface.OnDismissListener dismissListener;

	public BindMobileDialog(Activity activity) {
		this.activity = activity;
	}
	
	private void buildDialogView() {
		// Clears earlier content so that calling show again does not stack a second copy of the
		// layout.
		dialogContainer.removeAllViews();
		// The view is inflated against the container without attaching, so the addView call below
		// decides its layout params.
		View bindView = LayoutInflater.from(activity).inflate(R.layout.member_bind_mobile_dialog, dialogContainer, false);
		dialogContainer.addView(bindView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		ImageView ivMemberIcon = (ImageView) bindView.findViewById(R.id.iv_pic);

		MemberHelper.setDefaultAvatarIfEmpty(ivMemberIcon);//成员头像加载

		mobileText = (EditText) bindView.findViewById(R.id.et_mobile);
		verifyCodeText = (EditText) bindView.findViewById(R.id.et_verify_code);

		bindVerifyCode = (TextView) bindView.findViewById(R.id.tv_verify_code);
		bindVerifyCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				requestVerifyCode();
			}
		});
		//Close the dialog
		bindView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (bindDialog != null) {
					// cancel runs the stored cancel listener and then dismisses, so both listeners
					// fire; because the dialog is not cancelable, this button is the way to close
					// it without binding.
					bindDialog.cancel();
					bindDialog = null;
				}
			}
		});
		bindView.findViewById(R.id.btn_wfmember_bind).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Analytics.getInstance().trackEvent(activity.getString(R.string.ga_member_bind_mobile), "", "");
				// The entered values are passed unchecked; submitBinding does the validation.
				submitBinding(mobileText.getText().toString(), verifyCodeText.getText().toString());
			}
		});
	}
	
	private void requestVerifyCode() {
		String mobile = mobileText.getText().toString();
		// With an empty number nothing is sent and the button stays enabled.
		if (TextUtils.isEmpty(mobile)) {
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("mobile", mobile);
		LoadRequest request = new LoadRequest(bundle);
		request.setBlocking(true);
		request.setDialog(true);
		// The button is disabled before sending so repeated taps cannot start parallel requests;
		// it is re-enabled on failure or when the countdown ends.
		bindVerifyCode.setEnabled(false);
		bindVerifyCode.setText(R.string.wf_verify_code_sending);
		new MobileRequestHandler(activity).requestLoad(2015112602, request, new ResultCallback() {
			@Override
			public void callBack(LoadResult result) {
				if (!result.isFailed()) {
					// Shows the full 60 seconds at once, matching the 60000 ms span used in
					// startCountdown.
					bindVerifyCode.setText(activity.getString(R.string.wf_verify_code_sent, 60));
					startCountdown();
				}
				else {
					Toast.makeText(WFApp.getInstance(),
							result.getMessage(),
							Toast.LENGTH_SHORT).show();
					// On failure the server message is toasted and the button becomes tappable
					// again right away.
					bindVerifyCode.setText(R.string.wf_verify_code_resend);
					bindVerifyCode.setEnabled(true);
				}
			}
		});
	}

	private void startCountdown() {
		if (countdownThread == null) {
			// 启动定时任务，每一秒显示一次时间
			final long start = System.currentTimeMillis();
			countdownThread = new Thread(new Runnable() {

				@Override
				public void run() {
					while (true) {
						long now = System.currentTimeMillis();
						long time = 60000L - now + start;
						// Integer division truncates, so a remainder of 800 ms still passes the
						// time > 0 check and shows 0 for one more tick.
						final int second = (int) (time / 1000);
						if (time > 0) {
							// The loop runs off the main thread, so every view change is posted
							// with runOnUiThread.
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									bindVerifyCode.setText(activity.getString(R.string.wf_verify_code_sent, second));// 提示用户重新获取验证码的时间
								}
							});
							try {
								Thread.sleep(1000L);
							}
							catch (InterruptedException e) {
								// An interrupt is only logged; the loop keeps going and does not
								// stop the countdown.
								Logger.verbose(getClass(), "Thread sleep interrupted.");
							}
						}
						else {
							// 定时结束
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									bindVerifyCode.setEnabled(true);
									bindVerifyCode.setText(R.string.wf_verify_code_resend);// 提示用户重新获取验证码
								}
							});
							// Clearing the field lets the next successful code request start a new
							// countdown.
							countdownThread = null;
							break;
						}
					}
				}
			});
			countdownThread.start();
		}
	}

	private void submitBinding(String mobile, String vCode) {
		// Both fields must be non-empty and the code exactly six characters; otherwise nothing is
		// sent and no message is shown.
		if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(vCode) || vCode.length() != 6) {
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("mobile", mobile);
		bundle.putString("smscode", vCode);
		LoadRequest request = new LoadRequest(bundle);
		request.setBlocking(true);
		request.setDialog(true);
		new MemberRequestHandler(activity).requestLoad(2019051301, request, new ResultCallback() {

			@Override
			public void callBack(LoadResult result) {
				if (result.isFailed()) {
					showErrorToast(result.getMessage());
				}
				else {
					finishBinding();
				}
			}

		});
	}

	private void showErrorToast(String message) {
		// Falls back to a generic failure text when the server gave no message.
		if (TextUtils.isEmpty(message)) {
			message = activity.getString(R.string.wf_member_band_mobile_failed);
		}
		Toast.makeText(WFApp.getInstance(), message, Toast.LENGTH_LONG).show();
	}
	
	private void finishBinding() {
		if (bindDialog != null) {
			bindDialog.dismiss();
			bindDialog = null;
		}
		// A user who is not logged in is sent into login; a logged-in user triggers a broadcast
		// action instead.
		if (!MemberManager.getInstance().isLoggedIn()) {
			//用户绑定成功后自动跳转登陆
			MemberManager.getInstance().login();
		}
		else {
			WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.bindmobile");
		}
	}

	public void show() {
		// Every call builds a new Dialog and container and replaces the fields that hold the old
		// ones.
		bindDialog = new Dialog(activity, R.style.PreviewDialog);
		dialogContainer = new LinearLayout(activity);
		// Width is 80% of the activity's screen width, while height wraps the content.
		bindDialog.setContentView(dialogContainer, new ViewGroup.LayoutParams(
				(int) (DeviceUtils.getActivityScreenWidth(activity) * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT));
		buildDialogView();

		// 设置点击BACK键不能退出对话框
		bindDialog.setCancelable(false);
		// Listeners are read from the fields at this moment; setting them after show has no effect
		// on this dialog.
		bindDialog.setOnCancelListener(cancelListener);
		bindDialog.setOnDismissListener(dismissListener);
		bindDialog.show();
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
		this.cancelListener = cancelListener;
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

}
