/*
 * Runs member flows against a GatewayServer started once for the whole class: register, login,
 * password, agreement, mobile binding, profile, payment, follows, saved lives, sharing and
 * third-party login. System.out is teed into a shared buffer so that SMS codes printed by the
 * server can be read back. Each test re-runs the app's init and mounts storage first. Screens are
 * built by hand from the intents that earlier screens start, and fragment views are looked up by
 * tag after the looper idles. waitUntil polls by advancing the main looper's clock and sleeping,
 * because replies from the server arrive on worker threads. awaitLoginSync waits for the threads
 * that a login starts to finish.
 */
package com.galnovio.wonderfie.member;

import com.galnovio.fiedora_cn.StartApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.gui.MineFragment;
import com.galnovio.wonderfie.member.cache.FollowStore;
import com.galnovio.wonderfie.member.cache.LiveStore;
import com.galnovio.fiedora_cn.wxapi.WXEntryActivity;
import com.galnovio.wonderfie.member.dialog.ShareDialog;
import com.galnovio.wonderfie.member.gui.ShareActivity;
import com.galnovio.wonderfie.member.thirdpart.api.FBDelegate;
import com.galnovio.wonderfie.member.thirdpart.api.ThirdPartLogin;
import com.galnovio.wonderfie.member.gui.UserFollowerActivity;
import com.galnovio.wonderfie.member.live.MyLiveActivity;
import com.galnovio.wonderfie.member.gui.MemberForgotPwdActivity;
import com.galnovio.wonderfie.member.gui.MemberLoginActivity;
import com.galnovio.wonderfie.member.gui.MemberPrivacyActivity;
import com.galnovio.wonderfie.member.gui.MemberProfile2Activity;
import com.galnovio.wonderfie.member.gui.MemberProfileActivity;
import com.galnovio.wonderfie.member.gui.MemberRegisterActivity;
import com.galnovio.wonderfiemember.R;
import com.galnovio.wonderfie.payment.gui.WFPaymentActivity;
import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.torrodor.camera.CameraParams;
import com.torrodor.gui.BroadcastLiveActivity;
import com.torrodor.gui.CreateLiveBaseActivity;
import com.torrodor.live.LiveCameraParams;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.GatewayServer;

/** Member jobs against the stand-in gateway: register, password, agreement, mobile binding, profile screens. */
@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {
    /**
     * Holds everything printed during the class. It is locked on every write and read, since
     * server threads print while the test thread searches it.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * The real System.out, kept so stopServer can restore it.
     */
    private static PrintStream out;

    @BeforeClass
    public static void startServer() throws Exception {
        out = System.out;
        // The server prints SMS codes; keep a copy to read them back.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true));
        // Starts the gateway serving files from a fresh temporary folder.
        StartApp.startGateway(Files.createTempDirectory("member-files").toFile());
    }

    @AfterClass
    public static void stopServer() {
        // The server stops before output is restored, so anything it prints while stopping is
        // still copied.
        GatewayServer.stop();
        System.setOut(out);
    }

    @Before
    public void appStart() {
        // What MainActivity's start sets up: the cache tables; and a device with its storage mounted.
        WFApp.getInstance().init();
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Runs up to 300 rounds, each advancing the main clock by 20 ms and sleeping 20 ms, which is
     * about 6 s. It then checks the condition once more, so a late success still passes;
     * exceptions from the condition propagate.
     */
    public static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); // delayed posts come due
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    public static String smsCode(String mobile) throws Exception {
        // Matches lines "code for <mobile>: <digits>" in the printed output.
        Pattern pattern = Pattern.compile("code for " + mobile + ": (\\d+)");
        final String[] code = new String[1];
        waitUntil(() -> {
            synchronized (printed) {
                Matcher m = pattern.matcher(printed.toString("UTF-8"));
                while (m.find()) code[0] = m.group(1);
            }
            return code[0] != null;
        });
        return code[0];
    }

    /**
     * Registers with the password "secret", which later logins reuse. It logs in, waits for the
     * login's background threads, and returns the member's user number.
     */
    static String registerAndLogin(String userid, String name) throws Exception {
        assertFalse(MemberApi.register(userid, name, "secret").isFailed());
        MemberManager.getInstance().login();
        awaitLoginSync();
        return MemberManager.getInstance().getUserNumber();
    }

    /** Lets the login triggers' threads finish while the clock runs (their preference writes wait for it). */
    public static void awaitLoginSync() throws Exception {
        // Loops while any live thread has a frame in the first anonymous class of MemberTrigger,
        // BookTrigger or MsgTrigger. It gives up silently after 500 rounds, about 10 s, without
        // failing.
        for (int i = 0; i < 500 && Thread.getAllStackTraces().values().stream().anyMatch(stack -> java.util.Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().matches(".*\\.(Member|Book|Msg)Trigger\\$1"))); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the newest dialog is a ButtonDialog that is showing, then returns it.
     */
    static ButtonDialog latestButtonDialog() throws Exception {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ButtonDialog && ShadowDialog.getLatestDialog().isShowing());
        return (ButtonDialog) ShadowDialog.getLatestDialog();
    }

    private static View fragmentView(FragmentActivity activity, String tag) {
        // Idling first commits pending fragment transactions; an absent tag gives a
        // NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void meSignInThenLogInOpensTheLoginScreen() throws Exception {
        // With nobody logged in, tapping the user row asks for a login.
        MemberManager.getInstance().logout();
        // Grants the permission, lets the splash run 3 s, then moves to the home screen it opens.
        Activity splash = StartApp.launch();
        StartApp.answerPermissionRequest(splash, true);
        StartApp.runFor(splash, 3000);
        FragmentActivity home = (FragmentActivity) StartApp.follow(splash);
        // Clears intents queued while the home opened, so the activity followed later is the one
        // the login tap starts.
        shadowOf(home).clearNextStartedActivities();
        StartApp.tap(home.findViewById(com.galnovio.wonderfiehome.R.id.id_tab_mine));
        View mine = null;
        // Picks the MineFragment among the home's fragments; if several match, the last one wins.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MineFragment) mine = fragment.getView();
        }
        StartApp.tap(mine.findViewById(com.galnovio.wonderfiehome.R.id.ll_user));
        View closed = fragmentView(home, "memberlogin");
        StartApp.tap(closed.findViewById(R.id.btn_close));
        assertFalse(closed.isShown()); // Close dismisses the dialog; sign in opens it again
        StartApp.tap(mine.findViewById(com.galnovio.wonderfiehome.R.id.ll_user));
        View dialog = fragmentView(home, "memberlogin");
        // The dialog is as wide as its code asks: 70% of the screen's width.
        assertEquals(home.getResources().getDisplayMetrics().widthPixels * 0.7, dialog.getWidth(), 1);
        StartApp.tap(dialog.findViewById(R.id.btn_wfmember_login));
        Activity login = StartApp.follow(home);
        assertTrue(String.valueOf(login), login instanceof MemberLoginActivity);
        assertTrue(fragmentView((FragmentActivity) login, "memberlogin").findViewById(R.id.et_account).isShown());
    }

    @Test
    public void facebookLoginFromTheLoginDialogRegistersTheMember() throws Exception {
        // Logs out so that the block list, which needs a member, shows the login dialog on
        // creation.
        MemberManager.getInstance().logout();
        // A screen that needs a member asks for a login when nobody is logged in.
        FragmentActivity screen = Robolectric.buildActivity(com.galnovio.wonderfiemsg.gui.BlockListActivity.class).setup().get();
        // The Facebook button starts the SDK's FacebookActivity for a result. The test builds it
        // from that intent and passes its result code and data back unchanged.
        fragmentView(screen, "memberlogin").findViewById(R.id.ll_facebook).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        com.facebook.FacebookActivity facebookApp = Robolectric.buildActivity(com.facebook.FacebookActivity.class, login.intent)
                .setup().get();
        shadowOf(screen).receiveResult(login.intent, shadowOf(facebookApp).getResultCode(), shadowOf(facebookApp).getResultIntent());
        // The login completes on a worker thread after the result arrives.
        waitUntil(() -> MemberManager.getInstance().isLoggedIn());
        awaitLoginSync();
        assertEquals(MemberManager.TYPE_FACEBOOK, MemberManager.getInstance().getLoginType());
        // The name check only looks at the prefix "Facebook ", so the rest of the name is not
        // checked.
        assertTrue(MemberManager.getInstance().getName(), MemberManager.getInstance().getName().startsWith("Facebook "));
        MemberManager.getInstance().logout();
    }

    @Test
    public void registerByEmailFromTheLoginScreenSignsIn() throws Exception {
        MemberManager.getInstance().logout();
        MemberLoginActivity login = Robolectric.buildActivity(MemberLoginActivity.class).setup().get();
        // The register button opens the register screen for a result; its email form is the
        // fragment tagged "memberregisteremail".
        fragmentView(login, "memberlogin").findViewById(R.id.btn_register).performClick();
        Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
        final MemberRegisterActivity register = Robolectric.buildActivity(MemberRegisterActivity.class, started).setup().get();
        View form = fragmentView(register, "memberregisteremail");
        ((EditText) form.findViewById(R.id.et_account)).setText("Zoe");
        ((EditText) form.findViewById(R.id.et_password)).setText("pw1");
        ((EditText) form.findViewById(R.id.et_email)).setText("zoe@example.com");
        form.findViewById(R.id.btn_register).performClick();
        // The first click is made with the agreement unticked and must leave the screen open.
        assertFalse(register.isFinishing()); // the agreement is not ticked yet
        ((CheckBox) form.findViewById(R.id.cb_agree)).setChecked(true);
        form.findViewById(R.id.btn_register).performClick();
        // Once ticked, registering finishes the screen with RESULT_OK, and the new member is
        // signed in under the typed name.
        waitUntil(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals("Zoe", MemberManager.getInstance().getName());
        MemberManager.getInstance().logout();
    }

    @Test
    public void forgotPasswordSendsTheTypedAccount() throws Exception {
        // Registers so the account exists, then logs out so the login screen offers the
        // forgot-password link.
        registerAndLogin("pat@example.com", "Pat");
        MemberManager.getInstance().logout();
        MemberLoginActivity login = Robolectric.buildActivity(MemberLoginActivity.class).setup().get();
        View form = fragmentView(login, "memberlogin");
        ((EditText) form.findViewById(R.id.et_account)).setText("pat@example.com");
        // The typed account travels to the forgot-password screen in the intent, where it must
        // pre-fill the field.
        form.findViewById(R.id.btn_forgot_pwd).performClick();
        Intent started = shadowOf(login).getNextStartedActivity();
        MemberForgotPwdActivity forgot = Robolectric.buildActivity(MemberForgotPwdActivity.class, started).setup().get();
        assertEquals("pat@example.com", ((EditText) forgot.findViewById(R.id.et_account)).getText().toString());
        forgot.findViewById(R.id.btn_submit).performClick();
        // The server's reply appears in a ButtonDialog. Its positive button must close the screen.
        ButtonDialog reply = latestButtonDialog();
        assertEquals(forgot.getString(R.string.wf_member_forgot_pwd_succeed), reply.getMessageView().getText().toString());
        reply.findViewById(R.id.btn_positive).performClick();
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void agreementPageLoadsThePolicyFromTheGateway() throws Exception {
        MemberPrivacyActivity privacy = Robolectric.buildActivity(MemberPrivacyActivity.class).setup().get();
        // The privacy fragment is added after creation, so the test waits for it, then idles so
        // its WebView loads.
        waitUntil(() -> privacy.getSupportFragmentManager().findFragmentByTag("memberprivacy") != null);
        shadowOf(Looper.getMainLooper()).idle();
        android.webkit.WebView web = findWebView(privacy.getWindow().getDecorView());
        assertNotNull(web);
        String url = ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(web)).getLastLoadedUrl();
        // The page must come from the fixed local gateway address and ask for the policy through
        // the Fun and op query parameters.
        assertTrue(url, url.startsWith("http://127.0.0.1:8087/") && url.contains("Fun=policy&op=getPolicy"));
    }

    /**
     * Searches depth-first in child order and returns the first WebView found, or null if there is
     * none.
     */
    private static android.webkit.WebView findWebView(View view) {
        if (view instanceof android.webkit.WebView) return (android.webkit.WebView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.webkit.WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void loginFromTheLiveScreenBindsAMobileWithTheTextedCode() throws Exception {
        // With [Member] loginType=email the app asks for a mobile number (SMS register code) after a login here.
        registerAndLogin("bo@example.com", "Bo");
        // Logs out so the live screen shows its login button.
        MemberManager.getInstance().logout();
        // Builds the live screen with the arguments buildArguments makes from default camera
        // parameters.
        BroadcastLiveActivity live = Robolectric.buildActivity(BroadcastLiveActivity.class, new Intent().putExtras(
                CreateLiveBaseActivity.buildArguments(new LiveCameraParams(new CameraParams.Builder(false).build()))))
                .setup().get();
        live.findViewById(com.torrodor.ui.R.id.rlytLoginBtn).performClick();
        StartApp.tap(fragmentView(live, "memberlogin").findViewById(R.id.btn_wfmember_login));
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(live).getNextStartedActivityForResult();
        MemberLoginActivity login = Robolectric.buildActivity(MemberLoginActivity.class, started.intent).setup().get();
        View form = fragmentView(login, "memberlogin");
        ((EditText) form.findViewById(R.id.et_account)).setText("bo@example.com");
        ((EditText) form.findViewById(R.id.et_password)).setText("secret");
        form.findViewById(R.id.btn_login).performClick();
        waitUntil(login::isFinishing);
        // Returns the login screen's result code with no data, as the live screen would receive
        // it.
        shadowOf(live).receiveResult(started.intent, shadowOf(login).getResultCode(), null);
        // The newest dialog after the login is the mobile-binding dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_mobile)).setText("5550122");
        // Asking for a code makes the server print it, and smsCode waits until that line appears.
        dialog.findViewById(R.id.tv_verify_code).performClick();
        ((EditText) dialog.findViewById(R.id.et_verify_code)).setText(smsCode("5550122"));
        dialog.findViewById(R.id.btn_wfmember_bind).performClick();
        waitUntil(() -> MemberManager.getInstance().isLoggedIn());
        awaitLoginSync();
        // After binding, the member holds the typed number as its bound mobile.
        assertEquals("5550122", MemberManager.getInstance().getBindMobile());
        MemberManager.getInstance().logout();
    }

    @Test
    public void profileShowsCountersChangesPasswordAndLogsOut() throws Exception {
        // Keeps Cy's user number, then switches to Di, who follows Cy through a direct
        // follow/addFollow call. Di's profile should therefore show following 1, followers 0 and
        // the name Di.
        String target = registerAndLogin("cy@example.com", "Cy");
        registerAndLogin("di@example.com", "Di");
        com.galnovio.wonderfie.api2.GatewayUrl follow = new com.galnovio.wonderfie.api2.GatewayUrl("follow", "addFollow");
        follow.addParam("UserNbr", target);
        assertFalse(com.galnovio.wonderfie.api2.ResponseParser.fromResult(follow).isFailed());
        final MemberProfileActivity profile = Robolectric.buildActivity(MemberProfileActivity.class).setup().get();
        View view = fragmentView(profile, "memberprofile");
        // The counters fill in after the profile's request returns, so the test waits for them.
        waitUntil(() -> "1".equals(((TextView) view.findViewById(R.id.tv_following)).getText().toString()));
        assertEquals("0", ((TextView) view.findViewById(R.id.tv_follower)).getText().toString());
        assertEquals("Di", ((TextView) view.findViewById(R.id.tv_name)).getText().toString());

        view.findViewById(R.id.ll_password).performClick();
        ButtonDialog dialog = latestButtonDialog();
        ((EditText) dialog.findViewById(R.id.et_old_pwd)).setText("secret");
        ((EditText) dialog.findViewById(R.id.et_new_pwd)).setText("better");
        ((EditText) dialog.findViewById(R.id.et_confirm_pwd)).setText("better");
        dialog.findViewById(R.id.btn_positive).performClick();
        waitUntil(() -> !dialog.isShowing());
        // Logging in through the API with the new password shows that the change reached the
        // server.
        assertFalse(MemberApi.login("di@example.com", "better").isFailed());

        // Logging out from the profile clears the member at once and closes the screen.
        view.findViewById(R.id.btn_logout).performClick();
        assertFalse(MemberManager.getInstance().isLoggedIn());
        assertTrue(profile.isFinishing());
    }

    /**
     * Binds the given binder to the billing service's component, so the app's bindService for it
     * receives this binder. A later call replaces the earlier one.
     */
    private static void bindPlayStore(android.os.IBinder store) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName("com.android.vending", InAppBillingService.class.getName()), store);
    }

    @Test
    public void boughtStorageIsGrantedOnlyForAPaidPurchase() throws Exception {
        registerAndLogin("iv@example.com", "Iv");
        bindPlayStore(new InAppBillingService().onBind(null)); // the device's Play store: answers unpaid
        MemberProfileActivity profile = Robolectric.buildActivity(MemberProfileActivity.class).setup().get();
        View view = fragmentView(profile, "memberprofile");
        TextView space = (TextView) view.findViewById(R.id.tv_space);
        // Before any purchase, the space reads as ending in 1.0G; after the 10GB plan, it reads
        // 11.0G (1.0 plus 10).
        waitUntil(() -> space.getText().toString().endsWith("/1.0G"));
        view.findViewById(R.id.ll_space).performClick();
        Intent opened = shadowOf(profile).getNextStartedActivity();
        // Skips other activities the click started until the payment screen's intent turns up.
        while (!opened.getComponent().getClassName().equals(WFPaymentActivity.class.getName())) {
            opened = shadowOf(profile).getNextStartedActivity();
        }
        WFPaymentActivity payment = Robolectric.buildActivity(WFPaymentActivity.class, opened).setup().get();
        ListView plans = (ListView) payment.findViewById(R.id.lv_item);
        // The plan list loads asynchronously and must end with two entries, the first being 10GB.
        waitUntil(() -> plans.getAdapter() != null && plans.getAdapter().getCount() == 2);
        assertEquals("10GB", ((TextView) plans.getAdapter().getView(0, null, plans).findViewById(R.id.tv_space)).getText().toString());
        plans.performItemClick(null, 0, 0);
        shadowOf(payment).clickMenuItem(R.id.action_purchase);
        // With the unpaid store, a purchase fails with an "Error purchasing" toast and the payment
        // screen stays open.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error purchasing"));
        assertFalse(payment.isFinishing());

        // A store that answers paid, bound by this test only; the server asks it about the purchase token.
        final String[] payload = new String[1];
        bindPlayStore(new IInAppBillingService.Stub() {
            // Returns 0 for each response code, the billing API's OK, so every call succeeds.
            public int isBillingSupported(int api, String pkg, String type) {
                return 0;
            }

            public Bundle getSkuDetails(int api, String pkg, String type, Bundle skus) {
                return new Bundle();
            }

            public Bundle getBuyIntent(int api, String pkg, String sku, String type, String developerPayload) {
                // Keeps the developer payload the app sends, so the reply below can echo it back.
                payload[0] = developerPayload;
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 0);
                result.putParcelable("BUY_INTENT", android.app.PendingIntent.getActivity(RuntimeEnvironment.getApplication(),
                        0, new Intent("buy"), android.app.PendingIntent.FLAG_IMMUTABLE));
                return result;
            }

            // Answers OK with no purchase list, so the app sees nothing already owned.
            public Bundle getPurchases(int api, String pkg, String type, String token) {
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 0); // nothing owned
                return result;
            }

            public int consumePurchase(int api, String pkg, String token) {
                return 0;
            }
        });
        // The server's store check accepts only purchase data carrying this token.
        GatewayServer.playStore = purchase -> purchase.contains("\"purchaseToken\":\"tok-iv\"");
        try {
            shadowOf(payment).clickMenuItem(R.id.action_purchase);
            // Waits until the app has asked for a buy intent, which means the payload is known.
            waitUntil(() -> payload[0] != null);
            org.robolectric.shadows.ShadowActivity.IntentForResult buy = shadowOf(payment).getNextStartedActivityForResult();
            // The purchase data names the product, the token the server accepts, and the app's own
            // payload.
            shadowOf(payment).receiveResult(buy.intent, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA",
                    "{\"productId\":\"storage_10g\",\"purchaseToken\":\"tok-iv\",\"developerPayload\":\"" + payload[0] + "\"}"));
            waitUntil(payment::isFinishing);
            // The granted plan must show in the space counter on the profile still open.
            waitUntil(() -> space.getText().toString().endsWith("/11.0G"));
        } finally {
            // Resets the store check to reject, and logs out, even when a step fails, so later
            // tests see no paid store.
            GatewayServer.playStore = purchase -> false;
            MemberManager.getInstance().logout();
        }
    }

    @Test
    public void profile2RenamesTheMember() throws Exception {
        registerAndLogin("ed@example.com", "Ed");
        MemberProfile2Activity profile = Robolectric.buildActivity(MemberProfile2Activity.class).setup().get();
        LinearLayout rows = (LinearLayout) profile.findViewById(R.id.ll_list);
        View nameRow = null;
        // Finds the row whose android.R.id.title text equals the nickname string; if several
        // match, the last one wins. A row without such a title is skipped.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = (TextView) rows.getChildAt(i).findViewById(android.R.id.title);
            if (title != null && profile.getString(R.string.wf_member_nickname).equals(title.getText().toString())) {
                nameRow = rows.getChildAt(i);
            }
        }
        nameRow.performClick();
        ButtonDialog dialog = latestButtonDialog();
        // The rename dialog's field is found by searching its view tree, not by id.
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText("Eddie");
        dialog.findViewById(R.id.btn_positive).performClick();
        // The rename reaches MemberManager after the server replies.
        waitUntil(() -> "Eddie".equals(MemberManager.getInstance().getName()));
        profile.findViewById(R.id.btn_logout).performClick();
        assertFalse(MemberManager.getInstance().isLoggedIn());
    }

    /**
     * Searches depth-first and returns the first EditText in child order, or null.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void followerListFollowsBackAndLoginSyncsFollows() throws Exception {
        assertFalse(MemberApi.register("fy@example.com", "Fy", "secret").isFailed());
        // Right after register, the member info holds the new member's user number, so cy holds
        // Fy's number and gi holds Gi's.
        final String cy = MemberManager.getInstance().getMemInfoValue("UserNbr");
        assertFalse(MemberApi.register("gi@example.com", "Gi", "secret").isFailed());
        final String gi = MemberManager.getInstance().getMemInfoValue("UserNbr");
        com.galnovio.wonderfie.api2.GatewayUrl follow = new com.galnovio.wonderfie.api2.GatewayUrl("follow", "addFollow");
        follow.addParam("UserNbr", cy);
        // The follow is made as the member registered last, Gi, toward Fy.
        assertFalse(com.galnovio.wonderfie.api2.ResponseParser.fromResult(follow).isFailed());
        // The login syncs the member's follows into the local store.
        MemberManager.getInstance().login();
        awaitLoginSync();
        waitUntil(() -> new FollowStore().isFollowing(cy));

        // Switches to Fy, whose follower list should then hold only Gi.
        assertFalse(MemberApi.login("fy@example.com", "secret").isFailed());
        MemberManager.getInstance().login();
        awaitLoginSync();
        MemberProfileActivity profile = Robolectric.buildActivity(MemberProfileActivity.class).setup().get();
        fragmentView(profile, "memberprofile").findViewById(R.id.follower).performClick();
        Intent opened = shadowOf(profile).getNextStartedActivity();
        while (!opened.getComponent().getClassName().equals(UserFollowerActivity.class.getName())) {
            opened = shadowOf(profile).getNextStartedActivity();
        }
        UserFollowerActivity followers = Robolectric.buildActivity(UserFollowerActivity.class, opened).setup().get();
        ListView list = (ListView) followers.findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Gi", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        // The follow button toggles: the first click stores Gi as followed, the second removes it.
        row.findViewById(R.id.tv_follow).performClick();
        waitUntil(() -> new FollowStore().isFollowing(gi));
        row.findViewById(R.id.tv_follow).performClick();
        waitUntil(() -> !new FollowStore().isFollowing(gi));
        MemberManager.getInstance().logout();
    }

    @Test
    public void savedLiveIsListedCopiedAndDeleted() throws Exception {
        registerAndLogin("hu@example.com", "Hu");
        final boolean[] saved = {false};
        // The callback only raises a flag, so the test can wait for the save to finish.
        LiveStore.addLive("Evening show", 1, 90, "https://live.example/9", "", new LiveStore.AddLiveCallback() {
            @Override
            public void onSuccess() {
                saved[0] = true;
            }

            @Override
            public void onFailure() {
            }
        });
        waitUntil(() -> saved[0]);
        MyLiveActivity lives = Robolectric.buildActivity(MyLiveActivity.class).setup().get();
        ListView list = (ListView) lives.findViewById(android.R.id.list);
        // The saved live must be the only row in the list.
        waitUntil(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Evening show", ((TextView) row.findViewById(R.id.tvBlName)).getText().toString());
        // Copy puts the live's address on the clipboard as its first item.
        row.findViewById(R.id.tvCopyUrl).performClick();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                lives.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("https://live.example/9", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A long press switches the list into edit mode, which shows the button row used below.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        LinearLayout buttons = (LinearLayout) lives.findViewById(R.id.ll_edit_title_btn_area);
        buttons.getChildAt(2).performClick(); // select all, divider, delete
        waitUntil(() -> list.getAdapter().getCount() == 0);
        // Deleting clears the list and also the local store the list is built from.
        assertTrue(new LiveStore().listLives().isEmpty());
        MemberManager.getInstance().logout();
    }

    /**
     * Looks through every broadcast the application sent during the test, in any order.
     */
    private static boolean broadcastSent(String action) {
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) return true;
        }
        return false;
    }

    /**
     * Registers a package that has only its name, so code checking whether that app is installed
     * finds it.
     */
    private static void installApp(String packageName) {
        android.content.pm.PackageInfo app = new android.content.pm.PackageInfo();
        app.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    @Test
    public void facebookShareFromTheSheetReportsItsOutcome() throws Exception {
        installApp("com.facebook.katana");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Shows the share sheet in a plain host activity, with a title, a description and a link.
        ShareDialog.newShareInstance(host, "Album", "A trip", "", "", "http://127.0.0.1:8087/share/1", "")
                .show(host.getSupportFragmentManager(), "share");
        shadowOf(Looper.getMainLooper()).idle();
        ShareDialog sheet = (ShareDialog) host.getSupportFragmentManager().findFragmentByTag("share");
        ListView targets = (ListView) sheet.getView().findViewById(R.id.lv_share);
        int facebookRow = -1;
        // Finds the row whose item map has type "fb"; if several match, the last one wins.
        for (int i = 0; i < targets.getAdapter().getCount(); i++) {
            if ("fb".equals(((java.util.Map<?, ?>) targets.getAdapter().getItem(i)).get("type"))) facebookRow = i;
        }
        targets.performItemClick(null, facebookRow, 0);
        // Choosing Facebook starts the SDK's activity for a result; its reply is handed back
        // unchanged.
        org.robolectric.shadows.ShadowActivity.IntentForResult post = shadowOf(host).getNextStartedActivityForResult();
        com.facebook.FacebookActivity facebookApp = Robolectric.buildActivity(com.facebook.FacebookActivity.class, post.intent)
                .setup().get();
        shadowOf(host).receiveResult(post.intent, shadowOf(facebookApp).getResultCode(), shadowOf(facebookApp).getResultIntent());
        // The sheet reports success in a ButtonDialog with the share-succeed message.
        assertEquals(host.getString(R.string.wf_member_share_succeed), latestButtonDialog().getMessageView().getText().toString());
    }

    @Test
    public void weChatShareReplyIsReportedByTheEntryActivity() throws Exception {
        installApp("com.tencent.mm");
        // The WeChat app answers a share by starting the app's wxapi.WXEntryActivity with its reply.
        com.tencent.mm.sdk.openapi.IWXAPI weChat = com.tencent.mm.sdk.openapi.WXAPIFactory.createWXAPI(
                RuntimeEnvironment.getApplication(), "wx-test", false);
        // Registers the same app id the API object was created with.
        weChat.registerApp("wx-test");
        com.tencent.mm.sdk.openapi.WXWebpageObject page = new com.tencent.mm.sdk.openapi.WXWebpageObject();
        page.webpageUrl = "http://127.0.0.1:8087/share/1";
        com.tencent.mm.sdk.openapi.SendMessageToWX.Req request = new com.tencent.mm.sdk.openapi.SendMessageToWX.Req();
        request.message = new com.tencent.mm.sdk.openapi.WXMediaMessage(page);
        // Sends a web page share. With the app installed, the SDK starts the entry activity
        // holding the reply.
        assertTrue(weChat.sendReq(request));
        Intent reply = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), reply.getComponent().getClassName());
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, reply).setup().get();
        // The entry activity finishes as soon as it handles the reply, after broadcasting
        // SHARE_SUCCESS.
        assertTrue(entry.isFinishing());
        assertTrue(broadcastSent(ThirdPartLogin.SHARE_SUCCESS));
    }

    @Test
    public void javascriptFacebookShareReportsSuccessAndCloses() throws Exception {
        installApp("com.facebook.katana");
        // startShare starts ShareActivity from the application context; the test builds it from
        // that queued intent.
        ShareActivity.startShare(RuntimeEnvironment.getApplication(),
                new FBDelegate.Link().setUrl("http://127.0.0.1:8087/share/2").setTitle("Trip"));
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        org.robolectric.shadows.ShadowActivity.IntentForResult post = shadowOf(share).getNextStartedActivityForResult();
        com.facebook.FacebookActivity facebookApp = Robolectric.buildActivity(com.facebook.FacebookActivity.class, post.intent)
                .setup().get();
        shadowOf(share).receiveResult(post.intent, shadowOf(facebookApp).getResultCode(), shadowOf(facebookApp).getResultIntent());
        assertTrue(broadcastSent(ThirdPartLogin.SHARE_SUCCESS));
        // The share screen broadcasts success and closes itself once the Facebook result arrives.
        assertTrue(share.isFinishing());
    }

    @Test
    public void twitterLoginWhoseRequestTokenIsRefusedReportsTheFailure() throws Exception {
        // The sign-in service refuses: its addresses point at the stand-in, which has no such pages.
        System.setProperty("twitter4j.oauth.requestTokenURL", "http://127.0.0.1:8087/twitter/oauth/request_token");
        // twitter4j reads these system properties, so both sign-in addresses point at the local
        // gateway.
        System.setProperty("twitter4j.restBaseURL", "http://127.0.0.1:8087/twitter/");
        try {
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            final com.galnovio.wonderfie.async.LoadResult[] reported = new com.galnovio.wonderfie.async.LoadResult[1];
            // The handler keeps the LoadResult that the login reports as the message's obj.
            new ThirdPartLogin(host).loginWithTwitter((sent, received) -> reported[0] = (com.galnovio.wonderfie.async.LoadResult) received.obj);
            Dialog twitter = ShadowDialog.getLatestDialog();
            // The sign-in dialog is already showing while the token request runs.
            assertTrue(twitter.isShowing());
            waitUntil(() -> reported[0] != null);
            assertTrue(reported[0].isFailed());
            // A refused request must report a failed result and close the dialog.
            assertFalse(twitter.isShowing());
        } finally {
            // The properties are cleared even on failure, so later tests use twitter4j's normal
            // addresses.
            System.clearProperty("twitter4j.oauth.requestTokenURL");
            System.clearProperty("twitter4j.restBaseURL");
        }
    }
}
