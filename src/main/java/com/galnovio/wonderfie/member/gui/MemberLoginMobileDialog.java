/*
 * Shows the member login dialog, where a phone number plus SMS code sits alongside third-party
 * login buttons, with a default panel and a mobile panel the user can switch between. onAttach
 * stores the host activity and creates the ThirdPartLogin helper, and onCreate records whether the
 * locale is Japan; both run before onCreateView builds the content through setupMobileLoginView,
 * which reads those fields. Code and login requests go through MobileRequestHandler, and their
 * callbacks update the code button or hand over to onLoginSucceeded. Activity and permission
 * results are forwarded to ThirdPartLogin so third-party flows can complete.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberHelper;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.request.MobileRequestHandler;
import com.galnovio.wonderfie.member.thirdpart.api.ThirdPartLogin;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfiemember.R;

import java.util.Locale;

public class MemberLoginMobileDialog extends MemberLoginDialogBase {
    private LinearLayout dialogContainer;
    private EditText mobileEdit, verifyCodeEdit;
    private TextView verifyCodeButton;
    private ThirdPartLogin thirdPartLogin;
    /**
     * Set only in onAttach from the attaching context; inflating, launching activities and posting
     * countdown updates to the UI thread all go through it, so the dialog relies on being attached
     * before any of them runs.
     */
    private Activity activity;
    private TextView agreement1View, agreement2View;
    /**
     * Non-null only while a countdown is running; startCountdown checks it so a second successful
     * code request cannot start a parallel countdown, and the thread clears it when it finishes.
     */
    private Thread countdownThread;
    private LinearLayout defaultLoginLayout, mobileLoginLayout;
    /**
     * Decided once in onCreate from the default locale; it is read later in setupMobileLoginView
     * to show or hide the switch to the mobile panel.
     */
    private boolean isNotJapan;

    /**
     * Adds a ClickableSpan over exactly the same start, end and flags as the given URLSpan, so
     * every link in the agreement text opens MemberPrivacyActivity and records the agreement
     * event, whatever URL the HTML carried.
     */
    private void makeSpanClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                ((BaseActivity)activity).launch(MemberPrivacyActivity.class);
                ((BaseActivity)activity).trackEventById(R.string.ga_member_agreement);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
    }

    /**
     * One listener shared by the four third-party buttons; setLoginOptionVisible attaches it only
     * to buttons that are shown.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            handleLoginClick(view);
        }
    };

    /**
     * Each branch logs the login type with an empty second argument before starting the flow.
     * WeChat dismisses the dialog first and passes no callback, while Google and QQ report back
     * through createLoginCallback; an id matching none of the four does nothing.
     */
    private void handleLoginClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_login_fb) {
            logLoginEvent(MemberManager.TYPE_FACEBOOK, "");
            startFacebookLogin();
        } else if (id == R.id.btn_login_gplus) {
            logLoginEvent(MemberManager.TYPE_GOOGLEPLUS, "");
            thirdPartLogin.loginWithGoogle(createLoginCallback());
        } else if (id == R.id.btn_login_wechat) {
            dismiss();
            logLoginEvent(MemberManager.TYPE_WECHAT, "");
            thirdPartLogin.loginWithWeChat();
        } else if (id == R.id.btn_login_qq) {
            logLoginEvent(MemberManager.TYPE_QQ, "");
            thirdPartLogin.loginWithQq(createLoginCallback());
        }
    }

    /**
     * A missing button in the layout means nothing is changed, not even its last-login marker. A
     * hidden button uses GONE so it takes no space, while the marker uses INVISIBLE so it keeps
     * its space and the row layout does not shift.
     */
    private void setLoginOptionVisible(View root, int loginButtonId, boolean available, int lastLoginViewId, boolean isLast) {
        View loginButton = root.findViewById(loginButtonId);
        if (loginButton == null) {
            return;
        }
        View lastLoginView = root.findViewById(lastLoginViewId);
        if (available) {
            loginButton.setOnClickListener(clickListener);
            loginButton.setVisibility(View.VISIBLE);
            if (lastLoginView == null) {
                return;
            }
            lastLoginView.setVisibility(isLast ? View.VISIBLE : View.INVISIBLE);
        } else {
            loginButton.setVisibility(View.GONE);
            if (lastLoginView == null) {
                return;
            }
            lastLoginView.setVisibility(View.INVISIBLE);
        }
    }

    private void setAgreementText(TextView textView) {
        textView.setText(buildClickableAgreement(getString(R.string.wf_member_login_agreement)));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Html.fromHtml turns the string resource into styled text, then each URLSpan found across the
     * whole text is made to open the privacy screen; the LinkMovementMethod set in
     * setAgreementText is what lets taps reach those spans.
     */
    private CharSequence buildClickableAgreement(String html) {
        Spanned spanned = Html.fromHtml(html);
        SpannableStringBuilder ssb = new SpannableStringBuilder(spanned);
        URLSpan[] spans = ssb.getSpans(0, spanned.length(), URLSpan.class);
        for (URLSpan span : spans) {
            makeSpanClickable(ssb, span);
        }
        return ssb;
    }

    /**
     * Returns silently, with no message, unless both fields are filled and the code is exactly six
     * characters, so "12345" sends nothing. A failed result is shown through showLoginError and a
     * success runs onLoginSucceeded.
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
        MobileRequestHandler loader = new MobileRequestHandler(activity);
        // The same request id is used by the fragment's code login, while 2015112601 is the one
        // used for requesting a code.
        loader.requestLoad(2015112603, request, new ResultCallback() {
            @Override
            public void callBack(LoadResult result) {
                if (result.isFailed()) {
                    showLoginError(result.getMessage());
                } else {
                    onLoginSucceeded();
                }
            }
        });
    }

    private void setupMobileLoginView() {
        // Clearing first means calling this again replaces the content instead of stacking a
        // second copy of the layout.
        dialogContainer.removeAllViews();
        View child = LayoutInflater.from(activity).inflate(R.layout.member_login_mobile_dialog, dialogContainer, false);
        dialogContainer.addView(child, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mobileEdit = (EditText)child.findViewById(R.id.et_mobile);
        verifyCodeEdit = (EditText)child.findViewById(R.id.et_verify_code);
        verifyCodeButton = (TextView)child.findViewById(R.id.tv_verify_code);
        // Prefills the number already bound to the member and puts the cursor after its last
        // digit.
        String phone = MemberManager.getInstance().getBindMobile();
        if (!TextUtils.isEmpty(phone)) {
            mobileEdit.setText(phone);
            mobileEdit.setSelection(phone.length());
        }
        verifyCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestVerifyCode();
            }
        });
        child.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        child.findViewById(R.id.btn_wfmember_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginWithMobile(mobileEdit.getText().toString(), verifyCodeEdit.getText().toString());
            }
        });
        // A Chinese locale shows only WeChat and QQ, and any other locale only Facebook and
        // Google, each also gated by its MemberHelper availability check. The last-login marker is
        // shown only for the type equal to the manager's current login type.
        boolean isChinese = DeviceUtils.isChineseLocale();
        setLoginOptionVisible(child, R.id.btn_login_fb, !isChinese && MemberHelper.isFacebookLoginAvailable(), R.id.tv_login_last_fb, MemberManager.TYPE_FACEBOOK.equals(MemberManager.getInstance().getLoginType()));
        setLoginOptionVisible(child, R.id.btn_login_gplus, !isChinese && MemberHelper.isGoogleLoginAvailable(), R.id.tv_login_last_gplus, MemberManager.TYPE_GOOGLEPLUS.equals(MemberManager.getInstance().getLoginType()));
        setLoginOptionVisible(child, R.id.btn_login_wechat, isChinese && MemberHelper.isWechatLoginAvailable(), R.id.tv_login_last_wechat, MemberManager.TYPE_WECHAT.equals(MemberManager.getInstance().getLoginType()));
        setLoginOptionVisible(child, R.id.btn_login_qq, isChinese && MemberHelper.isQqLoginAvailable(), R.id.tv_login_last_qq, MemberManager.TYPE_QQ.equals(MemberManager.getInstance().getLoginType()));
        agreement1View = (TextView)child.findViewById(R.id.tv_agreement_1);
        agreement2View = (TextView)child.findViewById(R.id.tv_agreement_2);
        // Both agreement views get the same text and the same link behaviour.
        setAgreementText(agreement1View);
        setAgreementText(agreement2View);
        defaultLoginLayout = (LinearLayout)child.findViewById(R.id.ll_login_default);
        mobileLoginLayout = (LinearLayout)child.findViewById(R.id.ll_login_mobile);
        child.findViewById(R.id.tv_switch_login_default).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDefaultLogin();
            }
        });
        child.findViewById(R.id.tv_switch_login_mobile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMobileLogin();
            }
        });
        // The account login screen (request 14117), whose register button opens the mobile
        // registration form.
        child.findViewById(R.id.tv_login_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                ((BaseActivity)activity).launchForResult(MemberLoginActivity.class, 14117);
            }
        });
        // For a ja_JP default locale the switch to the mobile panel is hidden; language and
        // country are both compared, so ja with another country still shows it.
        child.findViewById(R.id.ll_switch_login_mobile).setVisibility(isNotJapan? View.VISIBLE : View.GONE);
    }

    private void showMobileLogin() {
        defaultLoginLayout.setVisibility(View.GONE);
        mobileLoginLayout.setVisibility(View.VISIBLE);
    }

    private void showDefaultLogin() {
        defaultLoginLayout.setVisibility(View.VISIBLE);
        mobileLoginLayout.setVisibility(View.GONE);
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
        // The button is disabled before sending so repeated taps cannot queue more requests. On
        // failure it is re-enabled with the resend text; on success it stays disabled until the
        // countdown ends.
        verifyCodeButton.setEnabled(false);
        verifyCodeButton.setText(R.string.wf_verify_code_sending);
        MobileRequestHandler loader = new MobileRequestHandler(activity);
        loader.requestLoad(2015112601, request, new ResultCallback() {
            @Override
            public void callBack(LoadResult result) {
                if (result.isFailed()) {
                    // Uses the application context for the toast, so it does not depend on the
                    // dialog's activity.
                    Toast.makeText(WFApp.getInstance(), result.getMessage(), Toast.LENGTH_SHORT).show();
                    verifyCodeButton.setText(R.string.wf_verify_code_resend);
                    verifyCodeButton.setEnabled(true);
                } else {
                    verifyCodeButton.setText(activity.getString(R.string.wf_verify_code_sent, 60));
                    startCountdown();
                }
            }
        });
    }

    // Counts down 60 seconds before the verify code can be requested again
    private void startCountdown() {
        // The start time is captured once and each tick recomputes the remainder from the clock,
        // so slow or late ticks do not make the count drift.
        if (countdownThread == null) {
            final long start = System.currentTimeMillis();
            countdownThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        // Integer division truncates, so a remainder of 59400 ms shows 59 and 500
                        // ms shows 0. Only when the remainder reaches zero or below, a little
                        // after 60 seconds, does the loop re-enable the button and exit.
                        long millis = 60000 - System.currentTimeMillis() + start;
                        final int seconds = (int)(millis / 1000);
                        if (millis > 0) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    verifyCodeButton.setText(activity.getString(R.string.wf_verify_code_sent, seconds));
                                }
                            });
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    verifyCodeButton.setEnabled(true);
                                    verifyCodeButton.setText(R.string.wf_verify_code_resend);
                                }
                            });
                            break;
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {
                            Logger.verbose(getClass(), "Thread sleep interrupted.");
                        }
                    }
                    // Cleared from the worker thread once the loop ends, which allows the next
                    // successful code request to start a new countdown.
                    countdownThread = null;
                }
            });
            countdownThread.start();
        }
    }

    @Override
    protected void onLoginSucceeded() {
        // The login dialog closes first, so any bind-mobile dialog appears on its own.
        dismiss();
        String force = ConfigManager.getInstance().getConfig("Member", "forceBindMobile");
        // The config value must be exactly the string "true"; any other value or a missing one
        // skips binding. Login is completed only when no binding is needed, and cancelling the
        // bind dialog logs the member out instead.
        if ("true".equals(force) && !MemberManager.getInstance().isMobileBound()) {
            BindMobileDialog dialog = new BindMobileDialog(getActivity());
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    MemberManager.getInstance().logout();
                }
            });
            dialog.show();
        } else {
            MemberManager.getInstance().login();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (thirdPartLogin != null) {
            thirdPartLogin.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is cast directly, so the dialog expects to be attached to an Activity, and
        // the launch calls elsewhere further cast it to BaseActivity.
        activity = (Activity)context;
        thirdPartLogin = new ThirdPartLogin(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        // Locale.JAPAN is ja_JP, so the flag is false only when both parts match, ignoring case.
        isNotJapan = !(Locale.JAPAN.getLanguage().equalsIgnoreCase(language) &&
                Locale.JAPAN.getCountry().equalsIgnoreCase(country));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        dialogContainer = new LinearLayout(activity);
        setupMobileLoginView();
        // The content is 80% of the activity screen width, for example 864 px on a 1080 px wide
        // screen, with its height wrapped to the content.
        root.addView(dialogContainer, new FrameLayout.LayoutParams((int)(DeviceUtils.getActivityScreenWidth(activity) * .8), FrameLayout.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The null check covers calls that arrive before onAttach has created the helper.
        if (thirdPartLogin != null) {
            thirdPartLogin.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
