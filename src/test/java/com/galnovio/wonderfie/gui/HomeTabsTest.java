package com.galnovio.wonderfie.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.galnovio.fiedora_cn.StartApp;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.apn.data.NotifyStore;
import com.galnovio.wonderfie.book.cache.BookMessageCache;
import com.galnovio.wonderfie.book.gui.BookSelectForHomeActivity;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.ns.gui.NsWebActivity;
import com.galnovio.wonderfie.ns.gui.NsJs;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfiedock.gui.DockAddFragment;
import com.galnovio.wonderfiedock.model.DockManager;
import com.galnovio.wonderfiehome.R;
import com.galnovio.wonderfiemsg.db.MsgDao;
import com.galnovio.wonderfiemsg.gui.SessionListActivity;
import com.galnovio.wonderfiemsg.object.Msg;
import com.torrodor.device3.DeviceSettings;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.util.Properties;

import stubs.server.GatewayServer;

/**
 * The home screens as the launcher reaches them (StartApp, with the stand-in server on a port of its own): each tab's job (the Devices list
 * opens a dock's screen, the NS page with its bridge, the Mine header, badge and entries), the dock add guide, the home
 * profile, and the older drawer home when [WonderfieHome] homeClass names it.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {
    /**
     * This is static so one server serves every test in the class; useServer reads its port before
     * each test.
     */
    private static GatewayServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 is passed so the server can take a free port, which useServer then reads back
        // with getPort. Served files come from a fresh temporary directory.
        server = GatewayServer.start(0, Files.createTempDirectory("home-files").toFile());
    }

    @AfterClass
    public static void stopServer() {
        // stop is static and is called without the instance kept in the field.
        GatewayServer.stop();
    }

    /**
     * Points the app's server settings at this class's stand-in server (other test JVMs may hold port 8087) and
     * puts back the home settings a test changes.
     */
    @Before
    public void useServer() {
        // Force is off by default; the NS and home-profile tests turn it on.
        ConfigManager.getInstance().getSection("WonderfieNs").setProperty("force", "false");
        // HomeTabActivity is the default home, so the drawer tests' change to HomeActivity does
        // not reach later tests.
        ConfigManager.getInstance().getSection("WonderfieHome").setProperty("homeClass", HomeTabActivity.class.getName());
        // The key is removed rather than reset, so only the home-profile test runs with
        // profileType "2".
        ConfigManager.getInstance().getSection("WonderfieHome").remove("profileType");
        for (String section : new String[] {"Domain", "DomainCN"}) {
            Properties domain = ConfigManager.getInstance().getSection(section);
            for (String key : domain.stringPropertyNames()) {
                domain.setProperty(key, domain.getProperty(key).replace(":8087", ":" + server.getPort()));
            }
        }
    }

    /**
     * Registration must not fail before login is called. Each test uses its own user id, so one
     * test's account never meets another's.
     */
    private static void signIn(String userid, String name) {
        assertFalse(MemberApi.register(userid, name, "secret").isFailed());
        MemberManager.getInstance().login();
    }

    /** The home screen the launcher reaches: splash, storage allowed, then the home class. */
    private static Activity start() {
        // The splash is launched, storage permission is granted, 3000 ms of splash time is run,
        // and the activity the splash started is followed. The main looper is then idled so the
        // home's posted work is done.
        Activity splash = StartApp.launch();
        StartApp.answerPermissionRequest(splash, true);
        StartApp.runFor(splash, 3000);
        Activity home = StartApp.follow(splash);
        ShadowLooper.idleMainLooper();
        return home;
    }

    /**
     * Returns the first attached fragment of the given type. When none is attached it throws an
     * AssertionError naming the type, so a missing tab fails with a clear message.
     */
    private static <T extends Fragment> T tab(HomeTabActivity home, Class<T> type) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    @Test
    public void devicesTabAsksToLogInAndOpensTheChosenDock() {
        // The fiebot dock is moved to the front of the dock order before the home is built; the
        // list is then expected to hold one dock.
        DockManager.getInstance().moveToFront("fiebot");
        HomeTabActivity home = (HomeTabActivity) start();
        ShadowLooper.idleMainLooper();
        View page = tab(home, DevicesFragment.class).getView();

        // Nobody is signed in here, so the header shows the login greeting, and tapping it adds
        // the fragment tagged "memberlogin".
        assertEquals(home.getString(R.string.wf_home_login_hi), ((TextView) page.findViewById(R.id.tv_name)).getText().toString());
        page.findViewById(R.id.ll_user).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("memberlogin"));

        ViewGroup docks = page.findViewById(R.id.ll_dock);
        assertEquals(1, docks.getChildCount());
        View dock = docks.getChildAt(0);
        assertEquals("FieBot", ((TextView) dock.findViewById(android.R.id.title)).getText().toString());
        // start() can already have launched another screen, such as the dock add guide, so the
        // queue is cleared. The next read then returns the dock click's intent.
        shadowOf(home).clearNextStartedActivities();
        dock.performClick();
        // Tapping a dock starts the configured connect class and also stores "Fiebot" as the
        // chosen product.
        assertEquals(DockManager.getInstance().getConnectClass().getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Fiebot", DeviceSettings.getChoiceProduct(home));
    }

    @Test
    public void nsTabLoadsTheNewsPageWithItsBridgeAndReloadsOnRefresh() {
        // Force is turned on before start(), because the NS tab is opened from the home built
        // there.
        ConfigManager.getInstance().getSection("WonderfieNs").setProperty("force", "true");
        HomeTabActivity home = (HomeTabActivity) start();
        home.findViewById(R.id.id_tab_ns).performClick();
        ShadowLooper.idleMainLooper();

        WebView web = tab(home, NsFragment.class).getView().findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // Only two query parts are checked; the rest of the address is free to change.
        assertTrue(url, url.contains("Fun=ns") && url.contains("op=redirect"));
        // The page's bridge must be registered under the name "JsInterface" and be an NsJs.
        assertTrue(shadowOf(web).getJavascriptInterface("JsInterface") instanceof NsJs);

        // The refresh action goes out through the app, and after idling, the page must have
        // reloaded exactly once.
        WFApp.getInstance().sendAction(NsJs.ACTION_NOTIFY_NS_HOME_REFRESH);
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void mineTabShowsTheMemberAndUnreadBadgeAndOpensItsEntries() {
        // One stored message in chat "200", with the member signed in, is what makes the badge
        // read "1".
        signIn("ann@example.com", "Ann");
        Msg incoming = new Msg();
        incoming.setChatId("200");
        incoming.setContent("hello");
        new MsgDao().saveMsg(incoming);

        HomeTabActivity home = (HomeTabActivity) start();
        home.findViewById(R.id.id_tab_mine).performClick();
        ShadowLooper.idleMainLooper();
        // The Mine tab is page 1 of the ViewPager.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.id_viewpager)).getCurrentItem());
        View page = tab(home, MineFragment.class).getView();
        assertEquals("Ann", ((TextView) page.findViewById(R.id.tv_name)).getText().toString());
        TextView badge = page.findViewById(R.id.tv_notify_num);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        // The queue is cleared so the badge tap's intent is the next one read.
        shadowOf(home).clearNextStartedActivities();
        page.findViewById(R.id.fl_notify).performClick();
        assertEquals(SessionListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        ViewGroup entries = page.findViewById(R.id.ll_list);
        // Every row is scanned, and the last one whose title equals the settings string is kept.
        View settings = null;
        for (int i = 0; i < entries.getChildCount(); i++) {
            TextView title = entries.getChildAt(i).findViewById(android.R.id.title);
            if (title != null && home.getString(R.string.wf_setting).contentEquals(title.getText())) {
                settings = entries.getChildAt(i);
            }
        }
        settings.performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The member is logged out here so later tests start signed out.
        MemberManager.getInstance().logout();
    }

    /** The row of the Me tab's list titled with that string. */
    private static View mineRow(HomeTabActivity home, int title) {
        // Returns the first row whose title matches, and throws an AssertionError naming the text
        // when none does.
        ViewGroup rows = tab(home, MineFragment.class).getView().findViewById(R.id.ll_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView shown = rows.getChildAt(i).findViewById(android.R.id.title);
            if (shown != null && home.getString(title).contentEquals(shown.getText())) return rows.getChildAt(i);
        }
        throw new AssertionError(home.getString(title) + " not shown");
    }

    /**
     * The zh-rTW qualifier runs the test in that locale; the buy-dock address expected below is
     * the "-tw" page.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "zh-rTW")
    public void mineTabFacebookAndManualRowsAndSettingsBuyDockRowOpenTheirPages() {
        HomeTabActivity home = (HomeTabActivity) start();
        home.findViewById(R.id.id_tab_mine).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(home).clearNextStartedActivities();

        mineRow(home, R.string.wf_fb_page).performClick();
        Intent facebook = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        // The Facebook row opens the page through a VIEW intent rather than inside the app.
        assertEquals("http://127.0.0.1:8087/files/pages/facebook.html", facebook.getDataString());

        mineRow(home, R.string.wf_home_manual).performClick();
        // The manual opens in an app screen, and follow builds the activity the home just started
        // so its WebView can be read.
        Activity manual = StartApp.follow(home);
        assertEquals("http://127.0.0.1:8087/files/pages/manual.html",
                shadowOf((WebView) manual.findViewById(R.id.webview)).getLastLoadedUrl());

        mineRow(home, R.string.wf_setting).performClick();
        Activity settings = StartApp.follow(home);
        settings.findViewById(R.id.ll_buydock).performClick();
        Intent buy = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        // The buy-dock row in settings also leaves the app through a VIEW intent.
        assertEquals("http://127.0.0.1:8087/files/pages/buy-dock-tw.html", buy.getDataString());
    }

    @Test
    public void dockAddGuideOpensUntilSkipped() {
        HomeTabActivity home = (HomeTabActivity) start();
        // On a first start with no dock added, the home starts the add guide, which holds a
        // DockAddFragment tagged "add".
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(DockAddGuideActivity.class.getName(), next.getComponent().getClassName());
        DockAddGuideActivity guide = Robolectric.buildActivity(DockAddGuideActivity.class, next).setup().get();
        assertTrue(guide.getSupportFragmentManager().findFragmentByTag("add") instanceof DockAddFragment);

        guide.findViewById(R.id.btn_skip).performClick();
        // Skip finishes the guide.
        assertTrue(guide.isFinishing());
        start();
        // A second start() after skipping must start nothing further, so the guide is not shown
        // again.
        assertNull(StartApp.nextStartedActivity());
    }

    @Test
    public void homeProfileFromTheDevicesHeaderOpensTheShippingAddress() {
        // With profileType "2", the Devices header opens HomeProfileActivity instead of the login
        // fragment seen in the first test.
        ConfigManager.getInstance().getSection("WonderfieHome").setProperty("profileType", "2");
        ConfigManager.getInstance().getSection("WonderfieNs").setProperty("force", "true");
        signIn("bo@example.com", "Bo");
        DockManager.getInstance().moveToFront("fiebot");
        try {
            HomeTabActivity home = (HomeTabActivity) start();
            tab(home, DevicesFragment.class).getView().findViewById(R.id.ll_user).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(HomeProfileActivity.class.getName(), next.getComponent().getClassName());

            HomeProfileActivity profile = Robolectric.buildActivity(HomeProfileActivity.class, next).setup().get();
            ViewGroup rows = profile.findViewById(R.id.ll_list);
            // The shipping address is the last row of the profile list.
            View address = rows.getChildAt(rows.getChildCount() - 1);
            assertEquals(profile.getString(R.string.wf_ns_shipping_address),
                    ((TextView) address.findViewById(android.R.id.title)).getText().toString());
            // Tapping it opens the address page in NsWebActivity.
            address.performClick();
            Intent web = shadowOf(profile).getNextStartedActivity();
            assertEquals(NsWebActivity.class.getName(), web.getComponent().getClassName());
        } finally {
            // Logout sits in finally so a failed assertion still leaves later tests signed out.
            MemberManager.getInstance().logout();
        }
    }

    @Test
    public void drawerHomeOpensItsMenuAlbumChoiceAndShop() {
        // Naming HomeActivity selects the drawer home; useServer puts HomeTabActivity back before
        // the next test.
        ConfigManager.getInstance().getSection("WonderfieHome").setProperty("homeClass", HomeActivity.class.getName());
        HomeActivity home = (HomeActivity) start();
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.iv_set).performClick();
        // The album choice is started for a result, so it is read from the for-result queue.
        ShadowActivity.IntentForResult albums = shadowOf(home).getNextStartedActivityForResult();
        // The next line masks the low 16 bits. With the fragment at index 0, the activity sees (1
        // << 16) + 15042 = 80578, and 80578 & 0xffff gives 15042.
        assertEquals(BookSelectForHomeActivity.class.getName(), albums.intent.getComponent().getClassName());
        // The fragment's request code, as the support library passes it through its activity.
        assertEquals(15042, albums.requestCode & 0xffff);

        // Facebook live shows the not-supported notice, and its button closes it.
        StartApp.tap(home.findViewById(R.id.iv_live_fb));
        // The latest dialog must be a ButtonDialog that is showing. Its title must start with the
        // fixed text in the assertion, and its message must not be empty.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof ButtonDialog && notice.isShowing());
        assertTrue(((TextView) notice.findViewById(R.id.tv_title)).getText().toString().startsWith("公告"));
        assertTrue(((TextView) notice.findViewById(R.id.tv_message)).getText().length() > 0);
        // Tapping the positive button closes the notice.
        StartApp.tap(notice.findViewById(R.id.btn_positive));
        assertFalse(notice.isShowing());

        // The drawer holds the menu (its slide needs a renderer).
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.id_menu) instanceof HomeMenuFragment);
        // Shop starts ShopActivity, whose WebView must load an address under the store domain.
        home.findViewById(R.id.tv_shop).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), next.getComponent().getClassName());
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, next).setup().get();
        String page = shadowOf((WebView) shop.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(page, page.startsWith("https://store.example/"));
    }

    @Test
    public void drawerMenuDotShowsWhileAlbumMessagesAreUnread() throws Exception {
        signIn("cy@example.com", "Cy");
        // One album notification is stored for the signed-in member, so the menu dot shows when
        // the home opens.
        new NotifyStore().upsert(new JSONObject("{\"T\":\"wfAlbum\",\"alert\":\"Kim liked Trip\",\"category\":\"album\"}"));
        ConfigManager.getInstance().getSection("WonderfieHome").setProperty("homeClass", HomeActivity.class.getName());
        try {
            HomeActivity home = (HomeActivity) start();
            View dot = home.findViewById(R.id.view_book_notify);
            assertEquals(View.VISIBLE, dot.getVisibility());
            // Showing the album messages marks them read and tells the menu.
            BookMessageCache.notifyAlbumChanged();
            // Idling lets the album-changed notice reach the menu, which hides the dot.
            ShadowLooper.idleMainLooper();
            assertEquals(View.GONE, dot.getVisibility());
        } finally {
            MemberManager.getInstance().logout();
        }
    }

    @Test
    public void devicesGridOpensTheTeleprompter() {
        // Grid layout is set only for this test. useServer does not reset this key, so it is
        // removed in finally.
        ConfigManager.getInstance().getSection("WonderfieHome").setProperty("devicesListType", "grid");
        DockManager.getInstance().moveToFront("teleprompter");
        try {
            HomeTabActivity home = (HomeTabActivity) start();
            // In the grid, each child of ll_dock is a row, and the row's first cell is the
            // teleprompter dock moved to the front.
            ViewGroup row = (ViewGroup) ((ViewGroup) tab(home, DevicesFragment.class).getView().findViewById(R.id.ll_dock)).getChildAt(0);
            shadowOf(home).clearNextStartedActivities();
            row.getChildAt(0).performClick();
            // Tapping that cell starts the teleprompter home instead of a dock connect screen.
            assertEquals(com.galnovio.wonderfie.teleprompter.gui.TeleprompterHomeActivity.class.getName(),
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        } finally {
            ConfigManager.getInstance().getSection("WonderfieHome").remove("devicesListType");
        }
    }
}
