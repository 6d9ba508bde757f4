/*
 * Registers an account by mobile number in two steps inside one FrameLayout: a register form with
 * account and mobile fields, and a verify form for the SMS code. The verify form starts detached,
 * and whether it has a parent marks which step is showing. A successful code request shows the
 * sent message, starts a 60-second resend countdown on a worker thread and slides the verify form
 * in. Submitting the name, code and mobile finishes the activity with RESULT_OK on success. The
 * host must forward back presses through handleBackKey to step back.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberHelper;
import com.galnovio.wonderfie.member.request.MobileRequestHandler;
import com.galnovio.wonderfiemember.R;

public class MemberRegisterMobileFragment extends BaseFragment {
	private FrameLayout formContainer;
	private View registerForm;
	private View verifyForm;
	private EditText accountInput;
	private EditText mobileInput;
	private EditText codeInput;
	private Button registerButton;
	private TextView agreementView;
	private TextView messageView;
	private Button nextButton;
	private Button sendCodeButton;

	private Handler handler;
	private Thread countdownThread;
	private long lastSendTime;

	@Override
	protected int getLayoutResId() {
		return R.layout.member_register_mobile;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The handler, view lookup and listener wiring run in this order because the listeners
		// read the view fields that initViews fills.
		this.handler = new Handler();

		this.initViews();
		this.setupListeners();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The four view references are dropped only when the activity is gone or finishing; if the
		// fragment is destroyed while its activity stays alive, every field is kept.
		if (getActivity() == null || getActivity().isFinishing()) {
			accountInput = null;
			mobileInput = null;
			registerButton = null;
			agreementView = null;
		}
	}

	private void initViews() {
		this.formContainer = (FrameLayout) this.getView().findViewById(R.id.fl_container);
		// The forms are found by child position, so the layout must list the register form first
		// and the verify form second. This must run before setupListeners detaches the verify
		// form, or index 1 would no longer exist.
		this.registerForm = formContainer.getChildAt(0);
		this.verifyForm = formContainer.getChildAt(1);

		this.accountInput = (EditText) this.getView().findViewById(R.id.et_account);
		this.mobileInput = (EditText) this.getView().findViewById(R.id.et_mobile);
		this.codeInput = (EditText) this.getView().findViewById(R.id.et_verify_code);
		this.registerButton = (Button) this.getView().findViewById(R.id.btn_register);
		this.nextButton = (Button) this.getView().findViewById(R.id.btn_next);
		this.sendCodeButton = (Button) this.getView().findViewById(R.id.btn_verify_code);
		this.agreementView = (TextView) this.getView().findViewById(R.id.tv_agreement);
		this.messageView = (TextView) this.getView().findViewById(R.id.tv_message);
	}

	private void setupListeners() {
		this.setupAgreementText();

		this.registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String account = accountInput.getText().toString();
				String mobile = mobileInput.getText().toString();
				String code = codeInput.getText().toString();
				// An incomplete form is ignored without any message. For example, the code "12345"
				// fails the length check and nothing happens. The check counts characters, not
				// digits.
				if (TextUtils.isEmpty(account) || TextUtils.isEmpty(mobile) || TextUtils.isEmpty(code)) {
					return;
				}
				if (code.length() != 6) {
					return;
				}
				submitRegistration(mobile, account, code);
			}
		});

		this.nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestSmsCode();
			}
		});

		this.sendCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestSmsCode();
			}
		});

		// Detaching the verify form leaves only the register form on screen. From then on,
		// verifyForm.getParent() == null means the first step is showing.
		this.formContainer.removeView(verifyForm);
	}

	/**
	 * Both the next and send-code buttons lead here. An account must be typed even though only the
	 * mobile number goes into the request.
	 */
	private void requestSmsCode() {
		String mobile = mobileInput.getText().toString();
		if (TextUtils.isEmpty(accountInput.getText().toString())
				|| TextUtils.isEmpty(mobile)) {
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString("mobile", mobile);

		LoadRequest request = new LoadRequest(bundle);
		request.setBlocking(true);
		request.setDialog(true);

		// Both buttons stay disabled while the request is pending. Next is re-enabled in the
		// callback whatever the result; send-code is re-enabled at once on failure, but after a
		// success only when the countdown ends.
		nextButton.setEnabled(false);
		sendCodeButton.setEnabled(false);
		sendCodeButton.setText(R.string.wf_verify_code_sending);

		new MobileRequestHandler(getActivity()).requestLoad(2015112602, request, new ResultCallback() {
			@Override
			public void callBack(LoadResult result) {
				nextButton.setEnabled(true);
				if (result.isFailed()) {
					String text = MemberHelper.getLocalizedString(result.getMessage());
					showMessage(text);
					// can resend
					sendCodeButton.setText(R.string.wf_verify_code_resend);
					sendCodeButton.setEnabled(true);
				} else {
					// The number is wrapped in a font tag so that Html.fromHtml draws it in colour
					// inside the sent message.
					String mobileText = "<font color=\"#3c7af2\">" + mobile + "</font>";
					String messageText = getString(R.string.wf_verify_code_sent_mobile, mobileText);
					messageView.setText(Html.fromHtml(messageText));
					// The button gets the full 60 at once, so a value shows before the countdown
					// thread posts its first tick.
					sendCodeButton.setText(getString(R.string.wf_verify_code_sent, 60));
					startCountdown();
					// The panel slides in only on the first success. A resend from the verify form
					// just restarts the countdown.
					if (verifyForm.getParent() == null) {
						showVerifyPanel();
					}
				}
			}
		});

	}

	/**
	 * Resetting lastSendTime is enough to restart a running countdown, because the loop rereads it
	 * each tick. A second thread is started only when the field is null, so a resend never runs
	 * two countdowns at once.
	 */
	private void startCountdown() {
		lastSendTime = System.currentTimeMillis();
		if (countdownThread == null) {
			countdownThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						// Integer division truncates. Right after sending, 60000/1000 gives 60.
						// After 1500 ms, 58500/1000 gives 58. Once 59500 ms have passed, 500/1000
						// gives 0 and the loop ends.
						int remains = (int) ((lastSendTime + 60000L - System.currentTimeMillis())/1000L);
						// Also stops early once the fragment is detached. A tick posted just before
						// takes its text from the activity, so it runs after the detach too.
						Activity activity = getActivity();
						if (remains > 0 && activity != null) {
							final int fremains = remains;
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									sendCodeButton.setText(activity.getString(R.string.wf_verify_code_sent, fremains));
								}
							});
						} else {
							break;
						}
						// Ticks are one second apart. An interrupt is only logged, and the loop
						// keeps counting.
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							Logger.verbose(getClass(), "Thread sleep interrupted.");
						}
					}
					// After the loop ends, the button is re-enabled with the resend text on the UI
					// thread, but only while an activity is attached.
					Activity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								sendCodeButton.setEnabled(true);
								sendCodeButton.setText(R.string.wf_verify_code_resend);
							}
						});
					}
					// Clearing the field lets the next startCountdown create a new thread.
					countdownThread = null;
				}
			});
			countdownThread.start();
		}
	}

	private void submitRegistration(String mobile, String account, String code) {
		Bundle bundle = new Bundle();
		bundle.putString("name", account);
		bundle.putString("smscode", code);
		bundle.putString("mobile", mobile);

		LoadRequest request = new LoadRequest(bundle);
		request.setBlocking(true);
		request.setDialog(true);
		request.setKey(getString(R.string.wf_basic_loading));

		// On failure the server message is localized and shown, and the user stays on the verify
		// form to retry.
		new MobileRequestHandler(getActivity()).requestLoad(2015112604, request, new ResultCallback() {
			@Override
			public void callBack(LoadResult result) {
				if (result.isFailed()) {
					String text = MemberHelper.getLocalizedString(result.getMessage());
					showMessage(text);
				} else {
					// RESULT_OK tells the caller that registration succeeded. The activity is
					// finished only while the fragment is still attached.
					if (getActivity() != null) {
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
					}
				}
			}
		});
	}

	/**
	 * The verify form slides out, and its listener detaches it when the animation ends, returning
	 * to the register-only state that the step checks rely on.
	 */
	private void showRegisterPanel() {
		// Re-inserted at index 0 so it sits beneath verifyForm while that form slides out. It is
		// still attached while the verify form slides in or out, so then it is left in place. If
		// there is no activity, both forms stay attached.
		if (registerForm.getParent() == null) {
			formContainer.addView(registerForm, 0);
		}
		if (getActivity() == null) {
			return;
		}
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_out);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				formContainer.removeView(verifyForm);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		verifyForm.setAnimation(anim);
	}

	/**
	 * This must only run while verifyForm is detached, because addView throws for a view that
	 * already has a parent. Added last, the verify form draws above the register form, which is
	 * removed when the slide-in ends.
	 */
	private void showVerifyPanel() {
		formContainer.addView(verifyForm);
		if (getActivity() == null) {
			return;
		}
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_in);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				formContainer.removeView(registerForm);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		verifyForm.setAnimation(anim);
	}

	/**
	 * Returns true when the back press was consumed by returning to the register step. That
	 * happens only while the verify form is attached; otherwise the caller should apply its
	 * default handling.
	 */
	public boolean handleBackKey(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && this.verifyForm.getParent() != null) {
			this.showRegisterPanel();
			return true;
		}
		return false;
	}

	private void setupAgreementText() {
		// The empty href is only a placeholder. Its URLSpan marks the range that is later given
		// the privacy-page click.
		String linkText = "<a href=\"\"><u>"
				+ getString(R.string.wf_member_register_agreement) + "</u></a>";
		String text = getString(R.string.wf_member_register_agree_auto,
				linkText);

		agreementView.setText(Html.fromHtml(text));
		// LinkMovementMethod is needed for taps to reach the ClickableSpan at all.
		agreementView.setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence htmlText = agreementView.getText();
		if (htmlText instanceof Spannable) {
			int end = htmlText.length();
			Spannable sp = (Spannable) agreementView.getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			SpannableStringBuilder style = new SpannableStringBuilder(htmlText);
			// clearSpans drops every span, including the one from <u>. The link stays underlined
			// because ClickableSpan underlines its text by default.
			style.clearSpans();
			for (URLSpan url : urls) {
				// Each URLSpan range is reused, so tapping the link opens MemberPrivacyActivity
				// instead of following a URL.
				style.setSpan(new PrivacyLinkSpan(), sp.getSpanStart(url), sp.getSpanEnd(url),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			agreementView.setText(style);
		}
	}

	private class PrivacyLinkSpan extends ClickableSpan {
		@Override
		public void onClick(View widget) {
			launch(MemberPrivacyActivity.class);
		}
	}

	/**
	 * The dialog needs the activity as its context, so messages that arrive after the fragment is
	 * detached are dropped. OK only closes the dialog.
	 */
	private void showMessage(String message) {
		if (getActivity() != null) {
			ButtonDialog dlg = new ButtonDialog(getActivity());
			dlg.setMessage(message);
			dlg.setPositiveButton(android.R.string.ok, null);
			dlg.show();
		}
	}
}
