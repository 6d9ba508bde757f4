/*
 * Robolectric tests drive the member registration screens with loginType set to mobile, against
 * the server that MemberJobsTest starts once for the class. The first test walks from the splash
 * through home, the login dialog and the login activity to the register activity, then passes each
 * result back by hand with receiveResult: register to login, then login to home. The other two
 * tests build the register activity directly and check Back while the verify panel and its
 * countdown are active. Each test sets loginType before it starts any screen.
 */
package com.galnovio.wonderfie.member.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galnovio.fiedora_cn.StartApp;
import com.galnovio.wonderfie.gui.DevicesFragment;
import com.galnovio.wonderfie.member.MemberJobsTest;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfiemember.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The login start with [Member] loginType=mobile (MemberConfig reads it once a process, so this class has its own
 * JVM): a new user goes from the home's login to the mobile registration and ends logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberLoginBaseActivityTest {

    /**
     * The server is shared through MemberJobsTest, so these tests use its fixtures, such as
     * smsCode and awaitLoginSync.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        MemberJobsTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        MemberJobsTest.stopServer();
    }

    /**
     * The main looper is idled first so that pending fragment transactions commit before the
     * lookup by tag.
     */
    private static View fragmentView(FragmentActivity activity, String tag) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    @Test
    public void mobileRegistrationFromTheLoginDialogLogsIn() throws Exception {
        // This is set before StartApp.launch so that the first read of the Member section already
        // sees mobile.
        ConfigManager.getInstance().getSection("Member").setProperty("loginType", "mobile");
        Activity splash = StartApp.launch();
        StartApp.answerPermissionRequest(splash, true);
        // The splash runs for 3000 ms of its own timing before follow returns the activity it
        // started.
        StartApp.runFor(splash, 3000);
        FragmentActivity home = (FragmentActivity) StartApp.follow(splash);
        ShadowLooper.idleMainLooper();
        View devices = null;
        // The view is found by fragment type rather than by tag; if none matches, devices stays
        // null.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DevicesFragment) devices = fragment.getView();
        }
        devices.findViewById(com.galnovio.wonderfiehome.R.id.ll_user).performClick();
        // Anything queued by the user click is dropped, so the next started activity is the one
        // the dialog's account link starts.
        shadowOf(home).clearNextStartedActivities();
        View dialog = fragmentView(home, "memberlogin");
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("memberlogin") instanceof MemberLoginMobileDialog);
        dialog.findViewById(R.id.tv_login_account).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(14117, started.requestCode);
        // The login activity is built from the intent that was really started, so it gets the same
        // extras.
        MemberLoginActivity login = Robolectric.buildActivity(MemberLoginActivity.class, started.intent).setup().get();
        fragmentView(login, "memberlogin").findViewById(R.id.btn_register).performClick();
        ShadowActivity.IntentForResult registering = shadowOf(login).getNextStartedActivityForResult();
        MemberRegisterActivity register = Robolectric.buildActivity(MemberRegisterActivity.class, registering.intent).setup().get();
        View form = fragmentView(register, "memberregistermobile");
        ((EditText) form.findViewById(R.id.et_account)).setText("Mo");
        ((EditText) form.findViewById(R.id.et_mobile)).setText("5550199");
        form.findViewById(R.id.btn_next).performClick();
        // The code is read from the server's record for this number instead of from the UI.
        String code = MemberJobsTest.smsCode("5550199");
        MemberJobsTest.waitUntil(() -> form.findViewById(R.id.et_verify_code) != null); // the verify panel slides in
        ((EditText) form.findViewById(R.id.et_verify_code)).setText(code);
        form.findViewById(R.id.btn_register).performClick();
        MemberJobsTest.waitUntil(register::isFinishing);

        // Results must go back in order: login finishes only after it gets register's result, and
        // only then does it hold the result code that home needs.
        shadowOf(login).receiveResult(registering.intent, shadowOf(register).getResultCode(), null);
        assertTrue(login.isFinishing());
        shadowOf(home).receiveResult(started.intent, shadowOf(login).getResultCode(), null);
        assertTrue(MemberManager.getInstance().isLoggedIn());
        // Login sync finishes off the main thread; idling afterwards lets the devices view show
        // the synced name.
        MemberJobsTest.awaitLoginSync();
        ShadowLooper.idleMainLooper();
        assertEquals("5550199", MemberManager.getInstance().getBindMobile());
        assertEquals("Mo", ((TextView) devices.findViewById(com.galnovio.wonderfiehome.R.id.tv_name)).getText().toString());
        // MemberManager is a process singleton, so logging out keeps later tests from starting
        // logged in.
        MemberManager.getInstance().logout();
    }

    @Test
    public void backWhileTheVerifyPanelSlidesReturnsToTheRegisterForm() throws Exception {
        ConfigManager.getInstance().getSection("Member").setProperty("loginType", "mobile");
        // No splash runs here, so init is called directly.
        com.galnovio.wonderfie.WFApp.getInstance().init(); // the cache tables the start sets up
        MemberRegisterActivity register = Robolectric.buildActivity(MemberRegisterActivity.class).setup().get();
        View form = fragmentView(register, "memberregistermobile");
        ((EditText) form.findViewById(R.id.et_account)).setText("Bea");
        ((EditText) form.findViewById(R.id.et_mobile)).setText("5550188");
        form.findViewById(R.id.btn_next).performClick();
        MemberJobsTest.waitUntil(() -> form.findViewById(R.id.et_verify_code) != null); // the verify panel slides in
        // Back while it slides in, then Back again while it slides out.
        assertTrue(register.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        register.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(register.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        register.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // After both Backs, the form is back on its first step with the typed account still in
        // place.
        assertTrue(form.findViewById(R.id.btn_next).isShown());
        assertEquals("Bea", ((EditText) form.findViewById(R.id.et_account)).getText().toString());
    }

    @Test
    public void leavingWhileTheCodeCountdownRunsClosesTheScreen() throws Exception {
        ConfigManager.getInstance().getSection("Member").setProperty("loginType", "mobile");
        com.galnovio.wonderfie.WFApp.getInstance().init(); // the cache tables the start sets up
        // The controller is kept so the test can drive pause, stop and destroy itself after the
        // screen finishes.
        ActivityController<MemberRegisterActivity> screen = Robolectric.buildActivity(MemberRegisterActivity.class).setup();
        View form = fragmentView(screen.get(), "memberregistermobile");
        ((EditText) form.findViewById(R.id.et_account)).setText("Cal");
        ((EditText) form.findViewById(R.id.et_mobile)).setText("5550177");
        form.findViewById(R.id.btn_next).performClick();
        MemberJobsTest.waitUntil(() -> form.findViewById(R.id.et_verify_code) != null); // the countdown runs
        back(screen.get()); // to the register form
        // The second Back is sent only once the verify panel is gone, so it leaves the screen
        // rather than the panel.
        MemberJobsTest.waitUntil(() -> form.findViewById(R.id.et_verify_code) == null);
        back(screen.get()); // out of the screen
        assertTrue(screen.get().isFinishing());
        // After sleeping past one second, the next countdown tick is due; destroying the screen
        // and idling then runs that tick against a destroyed screen, and the test passes if
        // nothing throws.
        Thread.sleep(1100); // the countdown posts its next second
        screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sends a full DOWN and UP pair and ignores whether either event was consumed.
     */
    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
