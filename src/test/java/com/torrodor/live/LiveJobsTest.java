package com.torrodor.live;

import com.galnovio.fiedora_cn.StartApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.cache.LiveStore;
import com.galnovio.wonderfie.util.ConfigManager;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.torrodor.gui.BroadcastLiveActivity;
import com.torrodor.gui.CreateCustomLiveActivity;
import com.torrodor.gui.CreateLiveBaseActivity;
import com.torrodor.gui.CreateRestreamLiveActivity;
import com.torrodor.gui.CreateYtLiveActivity;
import com.torrodor.gui.RestreamGuideActivity;
import com.torrodor.rtsp.RtspActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.GatewayServer;

/**
 * Live sessions: a Facebook live through LiveActionFb against the stand-in Graph API (the address config.ini [Live]
 * graphUrl names), the Facebook, YouTube, custom RTMP and Restream setup screens returning their sessions, the Restream
 * guide page, and a Facebook live from the plug-in camera screen through to its publishing on the gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // A new temporary directory each run means the gateway starts with no files left by an
        // earlier run.
        StartApp.startGateway(Files.createTempDirectory("live-files").toFile());
    }

    @AfterClass
    public static void stopServer() {
        GatewayServer.stop();
    }

    /** Runs the main looper until the background request has answered. */
    private static void waitFor(AtomicReference<String> result) throws InterruptedException {
        // 200 rounds of 25 ms give about 5 s of wall-clock time; idling each round runs whatever
        // the request posted to the main handler. It returns quietly on timeout, so the caller's
        // assertEquals then fails showing null.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void facebookLiveIsCreatedSetPrivateAndDeleted() throws Exception {
        // The token carries publish_video and expires one hour ahead (3600000 ms), so LiveActionFb
        // sees a valid grant; its user id "100" reappears in the expected video URL below.
        AccessToken.setCurrentAccessToken(new AccessToken("user-token", "app", "100",
                new HashSet<>(Arrays.asList("publish_video")), new Date(System.currentTimeMillis() + 3600000)));
        LiveActionFb live = new LiveActionFb();
        // Callbacks are posted through this main-looper handler, which is why each step idles the
        // main looper while waiting.
        live.setHandler(new Handler(Looper.getMainLooper()));
        AtomicReference<String> result = new AtomicReference<>();
        live.setActionCallback(new LiveActionFb.SessionCallback() {
            @Override public void onSuccess() { result.set("ready"); }
            @Override public void onError(int code) { result.set("error " + code); }
        });
        // Readiness is reported while setActionCallback runs, so no waiting is needed;
        // getAndSet(null) clears the slot so the next waitFor waits for a new answer.
        assertEquals("ready", result.getAndSet(null));

        live.setTitle("Hello live");
        live.startLive(null, new LiveActionFb.CreateLiveCallback() {
            @Override public void onSuccess() { result.set("created"); }
            @Override public void onError(int code, String message) { result.set("error " + code); }
        });
        waitFor(result);
        assertEquals("created", result.getAndSet(null));
        // The assertion message is the value itself, so a failure shows the address actually
        // returned.
        assertTrue(live.getStreamName(), live.getStreamName().startsWith("rtmps://"));
        assertTrue(live.getStreamUrl(), live.getStreamUrl().startsWith("https://www.facebook.com/100/videos/"));

        // The connect step's success is taken here as the video being made private; the test reads
        // nothing more into the argument 1.
        live.connect(1, new LiveSession.ConnectCallback() {
            @Override public void onConnected() { result.set("private"); }
            @Override public void onConnectError(int code) { result.set("error " + code); }
        });
        waitFor(result);
        assertEquals("private", result.getAndSet(null));

        // Installing an ActionCallback on the connected live is what this test expects to lead to
        // the deletion, reported through onDone.
        live.setActionCallback(new LiveSession.ActionCallback() {
            @Override public void onDone() { result.set("deleted"); }
            @Override public void onFail(int code) { result.set("error " + code); }
        });
        waitFor(result);
        // get() rather than getAndSet, since this is the last step.
        assertEquals("deleted", result.get());
    }

    @Test
    public void customSetupReturnsTheRtmpTarget() {
        // Every setup screen is launched the same way: the camera parameters wrapped by
        // CreateLiveBaseActivity.buildArguments as the Intent's extras.
        Intent intent = new Intent().putExtras(CreateLiveBaseActivity.buildArguments(new LiveCameraParams(new com.torrodor.camera.CameraParams.Builder(false).build())));
        CreateCustomLiveActivity activity = Robolectric.buildActivity(CreateCustomLiveActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(android.R.id.edit)).setText("RTMP://example.test/live/key");
        // Confirming with a valid target finishes the screen at once, with no background request,
        // so no looper idling is needed before the checks.
        activity.findViewById(android.R.id.button1).performClick();

        assertTrue(activity.isFinishing());
        LiveActionCustom live = shadowOf(activity).getResultIntent()
                .getParcelableExtra(LiveActionCustom.class.getCanonicalName());
        assertEquals("rtmp://example.test/live/key", live.getStreamName());
    }

    @Test
    public void restreamSetupSignsInAndReturnsTheStreamKeyTarget() throws Exception {
        Intent intent = new Intent().putExtras(CreateLiveBaseActivity.buildArguments(new LiveCameraParams(new com.torrodor.camera.CameraParams.Builder(false).build())));
        CreateRestreamLiveActivity activity = Robolectric.buildActivity(CreateRestreamLiveActivity.class, intent).setup().get();
        activity.findViewById(android.R.id.button1).performClick();
        WebView login = activity.findViewById(com.torrodor.ui.R.id.wv_restream);
        // The sign-in page answers with a redirect; the app catches it in its WebViewClient.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(login).getLastLoadedUrl()).openConnection();
        // With redirects off, the response keeps its Location header instead of being followed,
        // and that redirect target is handed to the page's WebViewClient, just as a browser
        // navigation would.
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        shadowOf(login).getWebViewClient().shouldOverrideUrlLoading(login, redirect);

        // Finishing follows a background exchange with the gateway, so the loop waits up to about
        // 5 s.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        LiveActionRestream live = shadowOf(activity).getResultIntent()
                .getParcelableExtra(LiveActionRestream.class.getCanonicalName());
        // The pattern accepts any stream key of word characters after "re_" on the local server's
        // /live path.
        assertTrue(live.getStreamName(), live.getStreamName().matches("rtmp://127\\.0\\.0\\.1/live/re_\\w+"));
    }

    @Test
    public void restreamGuideButtonOpensTheGuidePage() {
        Intent intent = new Intent().putExtras(CreateLiveBaseActivity.buildArguments(new LiveCameraParams(new com.torrodor.camera.CameraParams.Builder(false).build())));
        CreateRestreamLiveActivity activity = Robolectric.buildActivity(CreateRestreamLiveActivity.class, intent).setup().get();
        // button2 only starts the guide screen; it is then built from the very Intent captured
        // here.
        activity.findViewById(android.R.id.button2).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(RestreamGuideActivity.class.getName(), opened.getComponent().getClassName());

        RestreamGuideActivity guide = Robolectric.buildActivity(RestreamGuideActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = guide.findViewById(com.torrodor.ui.R.id.webview);
        // The guide page comes from the local gateway on port 8087.
        assertEquals("http://127.0.0.1:8087/restream/guide.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void youtubeSetupSignsInAndGetsTheRtmpAddress() throws Exception {
        // Logging out first keeps a member session left by another test from changing the sign-in
        // flow.
        MemberManager.getInstance().logout();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.GET_ACCOUNTS);
        // A Google account and the GET_ACCOUNTS permission give the Google sign-in something to
        // offer.
        shadowOf(AccountManager.get(app)).addAccount(new Account("live@example.test", "com.google"));
        Intent intent = new Intent().putExtras(CreateLiveBaseActivity.buildArguments(new LiveCameraParams(new com.torrodor.camera.CameraParams.Builder(false).build())));
        CreateYtLiveActivity activity = Robolectric.buildActivity(CreateYtLiveActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(android.R.id.button1).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        android.app.Activity hub = Robolectric.buildActivity(
                SignInHubActivity.class, signIn.intent).setup().get();
        // The SignInHubActivity is built from the captured request and its result is fed back,
        // which stands in for the system returning from the sign-in screen.
        shadowOf(activity).receiveResult(signIn.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());

        EditText title = null;
        // The title field only appears after sign-in has been handled in the background, so
        // findViewById is retried for up to about 5 s.
        for (int i = 0; i < 200 && (title = activity.findViewById(android.R.id.edit)) == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        title.setText("Hello YouTube");
        View input = (View) title.getParent();
        while (input.findViewById(com.torrodor.ui.R.id.privateGroup) == null) input = (View) input.getParent();
        input.findViewById(com.torrodor.ui.R.id.privateGroup).performClick();
        input.findViewById(android.R.id.button1).performClick();
        // Creating the YouTube broadcast takes a longer exchange, so this allows 400 rounds (about
        // 10 s).
        for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        LiveActionYt live = shadowOf(activity).getResultIntent().getParcelableExtra(LiveActionYt.class.getCanonicalName());
        // The port is optional in the pattern, and the stream must sit under /live2/.
        assertTrue(live.getStreamName(), live.getStreamName().matches("rtmp://127\\.0\\.0\\.1(:\\d+)?/live2/\\S+"));
    }

    /** A new user opens the Facebook live setup: the member login with Facebook, then Facebook's grant of the live's permissions. */
    private static BroadcastLiveActivity facebookSetupAtTheDescription() throws Exception {
        // A logged-out member makes FacebookLiveLogin.logIn meet the member login dialog before
        // Facebook's permission grant.
        MemberManager.getInstance().logout();
        Intent intent = new Intent().putExtras(CreateLiveBaseActivity.buildArguments(new LiveCameraParams(new com.torrodor.camera.CameraParams.Builder(false).build())));
        BroadcastLiveActivity activity = Robolectric.buildActivity(BroadcastLiveActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        FacebookLiveLogin.logIn(activity);
        // The description field being shown is the sign that both logins succeeded.
        assertTrue(activity.findViewById(com.torrodor.ui.R.id.etDescript).isShown());
        return activity;
    }

    @Test
    public void facebookSetupCreatesThePrivateLiveVideo() throws Exception {
        BroadcastLiveActivity activity = facebookSetupAtTheDescription();
        activity.findViewById(com.torrodor.ui.R.id.privateGroup).performClick();
        ((EditText) activity.findViewById(com.torrodor.ui.R.id.etDescript)).setText("Hello Facebook");
        activity.findViewById(com.torrodor.ui.R.id.btnStartLive).performClick();
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        LiveActionFb live = shadowOf(activity).getResultIntent().getParcelableExtra(LiveActionFb.class.getCanonicalName());
        assertTrue(live.getStreamName(), live.getStreamName().startsWith("rtmps://"));
        // The user id comes from the token the login left as current, not from a fixed value.
        assertTrue(live.getStreamUrl(), live.getStreamUrl().startsWith("https://www.facebook.com/"
                + AccessToken.getCurrentAccessToken().getUserId() + "/videos/"));
    }

    @Test
    public void facebookSetupAsksForTheLoginAgainWhenTheGrantHasExpired() throws Exception {
        BroadcastLiveActivity activity = facebookSetupAtTheDescription();
        // The live's permissions expire while the user writes the description; starting shows the login panel.
        AccessToken granted = AccessToken.getCurrentAccessToken();
        // Copies the granted token but with an expiry 1 s in the past, so only the date differs
        // from a token that worked.
        AccessToken.setCurrentAccessToken(new AccessToken(granted.getToken(), granted.getApplicationId(), granted.getUserId(),
                granted.getPermissions(), new Date(System.currentTimeMillis() - 1000)));
        activity.findViewById(com.torrodor.ui.R.id.btnStartLive).performClick();
        // Both checks come right after the click with no looper idling, so the switch back to the
        // login panel happens during the click itself.
        assertTrue(activity.findViewById(com.torrodor.ui.R.id.rlytLoginBtn).isShown());
        assertFalse(activity.findViewById(com.torrodor.ui.R.id.etDescript).isShown());
    }

    @Test
    public void plugInCameraGoesLiveOnFacebookShowsCommentsAndPublishes() throws Exception {
        com.galnovio.fiedora_cn.StartApp.provideHostStorage();
        // The broadcast-live feature is switched on for this test only and cleared again in
        // finally, so later tests see it empty.
        ConfigManager.getInstance().getSection("Gw").setProperty("isEnableBroadcastLive", "true");
        // Registering on the gateway gives a member account, so login() yields the logged-in state
        // under which the Facebook setup skips the member dialog.
        assertFalse(MemberApi.register("rtsp@example.com", "Rtsp", "secret").isFailed());
        MemberManager.getInstance().login();
        try {
            RtspActivity rtsp = Robolectric.buildActivity(RtspActivity.class).setup().get();
            rtsp.findViewById(com.torrodor.ui.R.id.iv_setting).performClick();
            // The settings button opens the Facebook setup for a result; that Intent both builds
            // the setup screen and later routes its result back to the camera screen.
            ShadowActivity.IntentForResult setup = shadowOf(rtsp).getNextStartedActivityForResult();
            BroadcastLiveActivity facebook = Robolectric.buildActivity(BroadcastLiveActivity.class, setup.intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The member is logged in: Facebook is asked for the live's permissions alone.
            FacebookLiveLogin.logIn(facebook);
            ((EditText) facebook.findViewById(com.torrodor.ui.R.id.etDescript)).setText("Plug-in camera live");
            facebook.findViewById(com.torrodor.ui.R.id.btnStartLive).performClick();
            waitUntil(facebook::isFinishing);
            LiveActionFb live = shadowOf(facebook).getResultIntent().getParcelableExtra(LiveActionFb.class.getCanonicalName());
            // Hands the setup's result code and Intent to the camera screen as its
            // onActivityResult would receive them.
            shadowOf(rtsp).receiveResult(setup.intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());

            // The encoder starts pushing to the RTMPS address; once Facebook reports the video live, the timer runs.
            TextView state = rtsp.findViewById(com.torrodor.ui.R.id.tvBroadcastState);
            // Going live needs the encoder to connect and a later status check, so waitUntil
            // advances the looper clock to let timed polls run.
            waitUntil(() -> rtsp.getString(com.torrodor.ui.R.string.gw_live_connected).equals(state.getText().toString()));
            // A viewer comments; the next poll lists it.
            String videoId = live.getStreamName().substring(live.getStreamName().lastIndexOf('/') + 1);
            HttpURLConnection comment = (HttpURLConnection) new URL("http://127.0.0.1:8087/graph/v3.2/" + videoId
                    + "/comments?access_token=viewer").openConnection();
            // Enabling output turns the request into a POST carrying the form-encoded message and
            // author name.
            comment.setDoOutput(true);
            try (OutputStream out = comment.getOutputStream()) {
                out.write("message=Hello+camera&name=Ann".getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, comment.getResponseCode());
            ListView comments = rtsp.findViewById(com.torrodor.ui.R.id.lvComment);
            // Exactly one comment is expected, the one just posted.
            waitUntil(() -> comments.getAdapter().getCount() == 1);

            // Stop, then publish to the member's lives on the gateway.
            rtsp.findViewById(com.torrodor.ui.R.id.ivVideoStop).performClick();
            // Stopping shows the end-of-broadcast panel at once, before any looper work.
            assertEquals(View.VISIBLE, rtsp.findViewById(com.torrodor.ui.R.id.rlytBroadcastEnd).getVisibility());
            rtsp.findViewById(com.torrodor.ui.R.id.btnPublish).performClick();
            View sidePanel = rtsp.findViewById(com.torrodor.ui.R.id.leftLinLay);
            // The side panel reappearing marks the end of the publish request.
            waitUntil(() -> sidePanel.getVisibility() == View.VISIBLE);
            // The publish synced the member's lives from the gateway.
            assertEquals(1, new LiveStore().listLives().size());
            // The stored live must point at the same Facebook video URL the setup returned.
            assertEquals(live.getStreamUrl(), new LiveStore().listLives().get(0).getUrl());
        } finally {
            ConfigManager.getInstance().getSection("Gw").setProperty("isEnableBroadcastLive", "");
            MemberManager.getInstance().logout();
        }
    }

    /**
     * Lets the waits take lambdas and method references that are re-checked each round.
     */
    private interface Condition {
        boolean holds();
    }

    /** Runs the main looper's clock (and lets the app's threads work) until the condition holds, at most 40 s of it. */
    private static void waitUntil(Condition condition) throws InterruptedException {
        // Each round sleeps 25 ms of wall-clock time for background threads and advances the main
        // looper by 100 ms, so delayed posts such as polling timers run; 400 rounds give 40 s of
        // looper time but only about 10 s of real time.
        for (int i = 0; i < 400 && !condition.holds(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        // Asserting once more makes a timeout fail here rather than later.
        assertTrue(condition.holds());
    }
}
