package com.torrodor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.torrodor.gui.CreateCustomLiveActivity;
import com.torrodor.gui.CreateLiveBaseActivity;
import com.torrodor.gui.CreateRestreamLiveActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.GatewayServer;

/**
 * Live sessions: a Facebook live through LiveActionFb against the stand-in Graph API (the address config.ini [Live]
 * graphUrl names), and the custom RTMP and Restream setup screens returning their sessions.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        GatewayServer.start(8087, Files.createTempDirectory("live-files").toFile());
    }

    @AfterClass
    public static void stopServer() {
        GatewayServer.stop();
    }

    /** Runs the main looper until the background request has answered. */
    private static void waitFor(AtomicReference<String> result) throws InterruptedException {
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void facebookLiveIsCreatedSetPrivateAndDeleted() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("user-token", "app", "100",
                new HashSet<>(Arrays.asList("publish_video")), new Date(System.currentTimeMillis() + 3600000)));
        LiveActionFb live = new LiveActionFb();
        live.setHandler(new Handler(Looper.getMainLooper()));
        AtomicReference<String> result = new AtomicReference<>();
        live.setActionCallback(new LiveActionFb.SessionCallback() {
            @Override public void onSuccess() { result.set("ready"); }
            @Override public void onError(int code) { result.set("error " + code); }
        });
        assertEquals("ready", result.getAndSet(null));

        live.setTitle("Hello live");
        live.startLive(null, new LiveActionFb.CreateLiveCallback() {
            @Override public void onSuccess() { result.set("created"); }
            @Override public void onError(int code, String message) { result.set("error " + code); }
        });
        waitFor(result);
        assertEquals("created", result.getAndSet(null));
        assertTrue(live.getStreamName(), live.getStreamName().startsWith("rtmps://"));
        assertTrue(live.getStreamUrl(), live.getStreamUrl().startsWith("https://www.facebook.com/100/videos/"));

        live.connect(1, new LiveSession.ConnectCallback() {
            @Override public void onConnected() { result.set("private"); }
            @Override public void onConnectError(int code) { result.set("error " + code); }
        });
        waitFor(result);
        assertEquals("private", result.getAndSet(null));

        live.setActionCallback(new LiveSession.ActionCallback() {
            @Override public void onDone() { result.set("deleted"); }
            @Override public void onFail(int code) { result.set("error " + code); }
        });
        waitFor(result);
        assertEquals("deleted", result.get());
    }

    @Test
    public void customSetupReturnsTheRtmpTarget() {
        Intent intent = new Intent().putExtras(CreateLiveBaseActivity.buildArguments(new LiveCameraParams(new com.torrodor.camera.CameraParams.Builder(false).build())));
        CreateCustomLiveActivity activity = Robolectric.buildActivity(CreateCustomLiveActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(android.R.id.edit)).setText("RTMP://example.test/live/key");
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
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        shadowOf(login).getWebViewClient().shouldOverrideUrlLoading(login, redirect);

        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        LiveActionRestream live = shadowOf(activity).getResultIntent()
                .getParcelableExtra(LiveActionRestream.class.getCanonicalName());
        assertTrue(live.getStreamName(), live.getStreamName().matches("rtmp://127\\.0\\.0\\.1/live/re_\\w+"));
    }
}
