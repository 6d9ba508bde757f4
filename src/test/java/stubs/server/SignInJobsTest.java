package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.galnovio.fiedora_cn.StartApp;
import com.galnovio.fiedora_cn.wxapi.WXEntryActivity;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.thirdpart.webauth.InstagramLoginDialog;
import com.galnovio.wonderfiemember.R;
import com.galnovio.wonderfiemsg.gui.BlockListActivity;
import com.sina.weibo.sdk.register.mobile.MobileRegisterActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * WeChat, Weibo and Instagram sign-in from the login dialog a screen that needs a member opens, through the providers'
 * app stand-ins and the sign-in service stand-ins of stubs/server that config.ini points at: each ends with the member
 * logged in under the name the service holds for the account.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
    private static File files;

    @BeforeClass
    public static void startServer() throws Exception {
        files = Files.createTempDirectory("signin-files").toFile();
        StartApp.startGateway(files);
    }

    @AfterClass
    public static void stopServer() {
        GatewayServer.stop();
    }

    /** What MainActivity's start sets up: the cache tables; and a phone with its storage mounted. */
    @Before
    public void appStart() {
        WFApp.getInstance().init();
        StartApp.provideHostStorage();
    }

    @After
    public void logOut() {
        MemberManager.getInstance().logout();
    }

    /** The account's name as the provider's sign-in service holds it. */
    private static void holdName(String service, String name) throws Exception {
        new File(files, service).mkdirs();
        Files.write(new File(files, service + "/name.txt").toPath(), name.getBytes(StandardCharsets.UTF_8));
    }

    /** A screen that needs a member; nobody is logged in, so it opens the login dialog. */
    private static FragmentActivity screenAskingForLogin() {
        FragmentActivity screen = Robolectric.buildActivity(BlockListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static View loginDialog(FragmentActivity screen) {
        View dialog = screen.getSupportFragmentManager().findFragmentByTag("memberlogin").getView();
        View otherWay = dialog.findViewById(R.id.btn_other_login);
        if (otherWay != null) {
            // An account that signed in on this phone before is offered first; the user picks another way.
            otherWay.performClick();
        }
        return dialog;
    }

    private static void waitForLogin() throws InterruptedException {
        for (int i = 0; i < 400 && !MemberManager.getInstance().isLoggedIn(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(MemberManager.getInstance().isLoggedIn());
    }

    @Test
    public void weChatSignInEndsLoggedInAsTheWeChatAccount() throws Exception {
        holdName("wechat", "Wei Chen");
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        FragmentActivity screen = screenAskingForLogin();

        loginDialog(screen).findViewById(R.id.ll_wechat).performClick();
        // The WeChat app answers with a one-time code by starting the app's wxapi.WXEntryActivity.
        Intent reply = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), reply.getComponent().getClassName());
        Robolectric.buildActivity(WXEntryActivity.class, reply).setup();

        waitForLogin();
        assertEquals(MemberManager.TYPE_WECHAT, MemberManager.getInstance().getLoginType());
        assertEquals("Wei Chen", MemberManager.getInstance().getName());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void weiboSignInEndsLoggedInAsTheWeiboAccount() throws Exception {
        holdName("weibo", "Wei Bo");
        FragmentActivity screen = screenAskingForLogin();

        loginDialog(screen).findViewById(R.id.ll_sina).performClick();
        // The Weibo app authorizes and hands back its token and uid.
        ShadowActivity.IntentForResult sso = shadowOf(screen).getNextStartedActivityForResult();
        MobileRegisterActivity weibo = Robolectric.buildActivity(MobileRegisterActivity.class, sso.intent).setup().get();
        shadowOf(screen).receiveResult(sso.intent, shadowOf(weibo).getResultCode(), shadowOf(weibo).getResultIntent());

        waitForLogin();
        assertEquals(MemberManager.TYPE_SINA, MemberManager.getInstance().getLoginType());
        assertEquals("Wei Bo", MemberManager.getInstance().getName());
    }

    @Test
    public void instagramSignInEndsLoggedInAsTheInstagramAccount() throws Exception {
        holdName("instagram", "ann.shoots");
        FragmentActivity screen = screenAskingForLogin();

        loginDialog(screen).findViewById(R.id.ll_instagram).performClick();
        InstagramLoginDialog dialog = (InstagramLoginDialog) ShadowDialog.getLatestDialog();
        WebView page = dialog.getWebView();
        // The web view's part: it opens the sign-in page, which sends it on to the app's redirect address with the token.
        HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        signIn.setInstanceFollowRedirects(false);
        assertEquals(302, signIn.getResponseCode());
        shadowOf(page).getWebViewClient().onPageStarted(page, signIn.getHeaderField("Location"), null);

        waitForLogin();
        assertEquals(MemberManager.TYPE_INSTAGRAM, MemberManager.getInstance().getLoginType());
        assertEquals("ann.shoots", MemberManager.getInstance().getName());
    }
}
