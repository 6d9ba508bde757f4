package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.galnovio.fiedora_cn.StartApp;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.apn.fcm.MyFirebaseMessagingService;
import com.galnovio.wonderfie.book.api.AlbumUploader;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.gui.UserProfileActivity;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.gui.DevicesFragment;
import com.galnovio.wonderfie.gui.HomeActivity;
import com.galnovio.wonderfie.gui.HomeTabActivity;
import com.galnovio.wonderfie.gui.SettingActivity;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.ns.HomeMessage;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.galnovio.wonderfie.source.mag.MagazineTemplateActivity;
import com.galnovio.wonderfie.source.mag.MagazineTemplateDetailActivity;
import com.galnovio.wonderfie.source.mag.MagazineTemplateManagerActivity;
import com.galnovio.wonderfie.template.storage.TemplateQuery;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfiemsg.gui.MsgSettingsActivity;
import com.galnovio.wonderfiemsg.gui.SessionListActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.torrodor.camera.CameraParams;
import com.torrodor.gui.BroadcastLiveActivity;
import com.torrodor.gui.CreateLiveBaseActivity;
import com.torrodor.live.LiveActionFb;
import com.torrodor.live.LiveCameraParams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

/**
 * The jobs fed by what the stand-in server holds, against stubs/server on the port config.ini names: content its owner
 * put under its file folder (the home message, the inform lists, the newest version, the brand page, the magazines,
 * the Facebook pages and groups) and what members stored through it (the auto-reply, public and private albums).
 */
@RunWith(RobolectricTestRunner.class)
public class ServedContentJobsTest {
    /**
     * The server's file folder; put and putPng write into it and the tests delete from it to make
     * the server lose content.
     */
    private static File files;

    @BeforeClass
    public static void startServer() throws Exception {
        files = Files.createTempDirectory("served-files").toFile();
        StartApp.startGateway(files);
    }

    @AfterClass
    public static void stopServer() {
        GatewayServer.stop();
    }

    /**
     * Each test starts with a server holding nothing yet and on a fresh device (the app keeps one database connection for
     * the process) with the shipped home, set up as MainActivity's start does it.
     */
    @Before
    public void freshDevice() throws Exception {
        // Deleting in reverse sorted order removes children before their parents, so each folder
        // is empty when its turn comes; the root itself is kept so the running server still has
        // its folder.
        try (java.util.stream.Stream<java.nio.file.Path> held = Files.walk(files.toPath())) {
            held.sorted(java.util.Comparator.reverseOrder()).filter(path -> !path.equals(files.toPath()))
                    .forEach(path -> path.toFile().delete());
        }
        // The private cached connection of the DatabaseHelper singleton is cleared by reflection,
        // so the init below does not keep using the previous test's database.
        Field database = DatabaseHelper.class.getDeclaredField("database");
        database.setAccessible(true);
        database.set(DatabaseHelper.getInstance(), null);
        WFApp.getInstance().init();
        // The news section is forced off by default; only the news banner test turns it on.
        ConfigManager.getInstance().getSection("WonderfieNs").setProperty("force", "false");
        // HomeTabActivity is the default home; the brand test switches to HomeActivity before
        // starting the app.
        ConfigManager.getInstance().getSection("WonderfieHome").setProperty("homeClass", HomeTabActivity.class.getName());
        StartApp.provideHostStorage();
    }

    /** What the server's owner puts under its file folder. */
    private static File put(String name, String text) throws Exception {
        File file = new File(files, name);
        // Parent folders are created so nested names such as mag/Travel/1/position.json work; an
        // existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static void putPng(String name) throws Exception {
        File file = new File(files, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes an 8×8 bitmap as a PNG, so image files hold real image data, unlike the text
            // that put writes.
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Runs the main looper's clock, and lets the app's threads work, until done holds (at most 30 s). */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // 600 rounds give 15 s of real sleep and 30 s of main-looper clock, each round checking
        // done first.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The last check runs after the loop, so a condition met in the final round still passes,
        // and a failure message names what was awaited.
        assertTrue(what, done.getAsBoolean());
    }

    /** The launcher's tap to the home: splash, storage allowed, then the home class. */
    private static Activity startApp() {
        // The splash is granted storage, run for 3000 ms, and follow returns the activity it
        // started, which is the configured home class.
        Activity splash = StartApp.launch();
        StartApp.answerPermissionRequest(splash, true);
        StartApp.runFor(splash, 3000);
        return StartApp.follow(splash);
    }

    private static void signUp(String name) {
        assertFalse(MemberApi.register(name.toLowerCase() + "@example.com", name, "secret").isFailed());
        MemberManager.getInstance().login();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent;
        do {
            // Started intents are taken in order, skipping ones for other activities; running out
            // yields null, which fails the assert below.
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && !type.getName().equals(intent.getComponent().getClassName()));
        assertNotNull(type.getSimpleName() + " started", intent);
        // setup runs the activity's create, start and resume with the found intent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void devicesTabNewsBannerShowsTheHeldHomeMessage() throws Exception {
        put("homemsg.properties", "MsgContent=Dock sale today\nRedirectUrl=http://127.0.0.1:8087/sale.html\n");
        // Turns the news section on for this test only; freshDevice turns it off again before the
        // next one.
        ConfigManager.getInstance().getSection("WonderfieNs").setProperty("force", "true");

        HomeTabActivity home = (HomeTabActivity) startApp();

        DevicesFragment devices = null;
        // Picks the DevicesFragment among the home's fragments; if none is found, the lookup below
        // throws NullPointerException.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DevicesFragment) devices = (DevicesFragment) fragment;
        }
        TextView news = devices.getView().findViewById(com.galnovio.wonderfiehome.R.id.tv_news);
        waitFor("news shown", () -> "Dock sale today".equals(news.getText().toString()));
    }

    @Test
    public void homeStartRunsTheInformListsHomeMessageFetch() throws Exception {
        // The news section is off, so the Devices tab asks for no message itself: only the server's inform list does.
        put("homemsg.properties", "MsgContent=New docks are in\n");

        startApp();

        waitFor("message fetched and stored", () -> {
            // The message is read back from what the app stored in its preferences, not from a
            // screen.
            HomeMessage stored = HomeMessage.loadFromPrefs(RuntimeEnvironment.getApplication());
            return stored != null && "New docks are in".equals(stored.getContent());
        });
    }

    @Test
    public void onlineMagazineIsListedShownAndDownloadedIntoTheManager() throws Exception {
        // Two pages, each with thumb, bg and front images, plus a cover; only page 1 gets a
        // position.json.
        for (String page : new String[] {"1", "2"}) {
            for (String image : new String[] {"thumb", "bg", "front"}) putPng("mag/Travel/" + page + "/" + image + ".png");
        }
        putPng("mag/Travel/cover.png");
        put("mag/Travel/1/position.json", "[{\"w\":300,\"h\":200,\"l\":20,\"t\":40}]");

        MagazineTemplateActivity list = Robolectric.buildActivity(MagazineTemplateActivity.class).setup().get();
        GridView online = list.findViewById(com.galnovio.wonderfiesource.R.id.gv_list);
        waitFor("online magazines", () -> online.getAdapter() != null && online.getAdapter().getCount() == 1);
        assertEquals("Travel", ((Magazine) online.getAdapter().getItem(0)).getName());

        // A null view at position 0 opens the first magazine's detail, which next then finds among
        // the started intents.
        online.performItemClick(null, 0, 0);
        MagazineTemplateDetailActivity detail = next(list, MagazineTemplateDetailActivity.class);
        GridView pages = detail.findViewById(com.galnovio.wonderfiesource.R.id.gv_temp);
        waitFor("pages shown", () -> pages.getAdapter() != null && pages.getAdapter().getCount() == 2);
        TextView download = detail.findViewById(com.galnovio.wonderfiesource.R.id.btn_dl);
        download.performClick();
        String use = detail.getString(com.galnovio.wonderfiesource.R.string.wf_source_magazine_use);
        // The download button's text turns to the use string once the download has finished.
        waitFor("downloaded", () -> use.equals(download.getText().toString()));

        // A new manager screen is built so it lists what is now stored as downloaded.
        MagazineTemplateManagerActivity manager = Robolectric.buildActivity(MagazineTemplateManagerActivity.class).setup().get();
        GridView downloaded = manager.findViewById(com.galnovio.wonderfiesource.R.id.gv_temp);
        waitFor("manager lists it", () -> downloaded.getAdapter() != null && downloaded.getAdapter().getCount() == 1);
        assertEquals("Travel", ((Magazine) downloaded.getAdapter().getItem(0)).getName());
    }

    @Test
    public void magazineWhosePageImageIsGoneFromTheServerEndsAsAFailedDownload() throws Exception {
        // This magazine has one page, so the detail below must show exactly one.
        for (String image : new String[] {"thumb", "bg", "front"}) putPng("mag/Travel/1/" + image + ".png");
        putPng("mag/Travel/cover.png");
        MagazineTemplateActivity list = Robolectric.buildActivity(MagazineTemplateActivity.class).setup().get();
        GridView online = list.findViewById(com.galnovio.wonderfiesource.R.id.gv_list);
        waitFor("online magazines", () -> online.getAdapter() != null && online.getAdapter().getCount() == 1);
        online.performItemClick(null, 0, 0);
        MagazineTemplateDetailActivity detail = next(list, MagazineTemplateDetailActivity.class);
        GridView pages = detail.findViewById(com.galnovio.wonderfiesource.R.id.gv_temp);
        waitFor("pages shown", () -> pages.getAdapter() != null && pages.getAdapter().getCount() == 1);
        // The owner takes a page image away after the pages were listed: the server answers 404 for it.
        assertTrue(new File(files, "mag/Travel/1/front.png").delete());

        clickAndWaitForAFailedDownload(detail.findViewById(com.galnovio.wonderfiesource.R.id.btn_dl));
    }

    @Test
    public void magazineTakenOffTheServerAfterItWasListedEndsAsAFailedDownloadFromItsRow() throws Exception {
        for (String image : new String[] {"thumb", "bg", "front"}) putPng("mag/Travel/1/" + image + ".png");
        putPng("mag/Travel/cover.png");
        MagazineTemplateActivity list = Robolectric.buildActivity(MagazineTemplateActivity.class).setup().get();
        GridView online = list.findViewById(com.galnovio.wonderfiesource.R.id.gv_list);
        // Waits for the row view itself, since this test taps the row's own button instead of
        // opening the detail.
        waitFor("row shown", () -> online.getChildCount() == 1);
        // Unlike freshDevice, this walk deletes the mag folder itself as well as everything under
        // it.
        try (java.util.stream.Stream<java.nio.file.Path> held = Files.walk(new File(files, "mag").toPath())) {
            held.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }

        clickAndWaitForAFailedDownload(online.getChildAt(0).findViewById(com.galnovio.wonderfiesource.R.id.btn_use));
    }

    /** Taps a magazine's download button and waits for it to read Download again, as a failed download leaves it. */
    private static void clickAndWaitForAFailedDownload(TextView download) throws Exception {
        download.performClick();
        // The download string is the button's idle text, which a failed download puts back.
        String idle = download.getContext().getString(com.galnovio.wonderfiesource.R.string.wf_source_download);
        try {
            waitFor("download ends as failed", () -> idle.equals(download.getText().toString()));
        } finally {
            // Pending downloads are cancelled even when the wait fails, so none of them runs into
            // the next test.
            com.galnovio.wonderfie.template.downloader.DownloadManager.getInstance().cancelAll();
        }
    }

    @Test
    public void magazineAddedOnTheServerReachesTheCachedListAtTheNextStart() throws Exception {
        putPng("mag/Beach/cover.png");
        MagazineTemplateActivity first = Robolectric.buildActivity(MagazineTemplateActivity.class).setup().get();
        GridView shown = first.findViewById(com.galnovio.wonderfiesource.R.id.gv_list);
        waitFor("one magazine", () -> shown.getAdapter() != null && shown.getAdapter().getCount() == 1);
        // Closes the first list screen before the app is started again.
        first.finish();
        // The owner adds one a moment later; the list the app keeps is good for a minute more.
        Thread.sleep(1100);
        putPng("mag/City/cover.png");

        // The next start asks what changed (cache inform) and reloads the magazine list.
        startApp();
        // Waits on the stored template rows rather than a screen, so a new list screen built
        // afterwards reads the reloaded list.
        waitFor("list reloaded", () -> new TemplateQuery(Magazine.op, Magazine.plugin, 4).queryTemplates(Magazine.kSeq).size() == 2);
        MagazineTemplateActivity again = Robolectric.buildActivity(MagazineTemplateActivity.class).setup().get();
        GridView grid = again.findViewById(com.galnovio.wonderfiesource.R.id.gv_list);
        waitFor("two magazines", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // The newer City is expected first in the reloaded list, ahead of Beach.
        assertEquals("City", ((Magazine) grid.getAdapter().getItem(0)).getName());
    }

    @Test
    public void forcedVersionShowsAnUpgradeDialogThatCannotBeDeclined() throws Exception {
        // One above the installed version code, so the held version counts as newer.
        int newer = WFApp.getInstance().getVersionCode() + 1;
        put("version.properties", "version=" + newer + "\ndisplayVersion=9.9\nversionInfo=Security fix\nforced=true\n"
                + "upgradeUrl=http://127.0.0.1:8087/files/app.apk\n");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

        // Tapping the version row starts the check against version.properties.
        settings.findViewById(com.galnovio.wonderfiehome.R.id.ll_version).performClick();

        waitFor("upgrade dialog", () -> ShadowDialog.getLatestDialog() instanceof ButtonDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Security fix", ((TextView) dialog.findViewById(com.galnovio.wonderfiebasic.R.id.tv_message)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(com.galnovio.wonderfiebasic.R.id.tv_title)).getText().toString().endsWith("9.9"));
        // A forced upgrade's dialog must not be cancelable, so it cannot be dismissed with back.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void brandEntryOfTheCameraChooserOpensTheHeldBrandPage() throws Exception {
        put("brand.properties", "url_def=http://127.0.0.1:8087/brand.html\n");
        // A camera app on the phone, so the home's dock button offers the chooser with the brand entry first.
        ResolveInfo camera = new ResolveInfo();
        // Describes a camera app that answers the com.torrodor.MAIN intent; both the installed
        // package and the resolve entry are needed for it to be found.
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.cam";
        camera.activityInfo.name = "com.example.cam.Main";
        camera.activityInfo.applicationInfo = new ApplicationInfo();
        camera.activityInfo.applicationInfo.packageName = "com.example.cam";
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.cam";
        app.applicationInfo = camera.activityInfo.applicationInfo;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent("com.torrodor.MAIN"), camera);
        // HomeActivity is the home with the dock button this test taps.
        ConfigManager.getInstance().getSection("WonderfieHome").setProperty("homeClass", HomeActivity.class.getName());
        Activity home = startApp();
        // Gives the home 500 ms to settle before the dock button is tapped.
        StartApp.runFor(home, 500);

        home.findViewById(com.galnovio.wonderfiehome.R.id.iv_dock).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list)).performItemClick(null, 0, 0);

        // A one-element array lets the lambda keep the found intent, since a plain local would
        // have to be effectively final.
        Intent[] opened = new Intent[1];
        waitFor("brand page opened", () -> {
            Intent next = StartApp.nextStartedActivity();
            // Other started intents are skipped; only a VIEW intent counts as the brand page
            // opening.
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) opened[0] = next;
            return opened[0] != null;
        });
        assertEquals("http://127.0.0.1:8087/brand.html", opened[0].getDataString());
    }

    @Test
    public void liveSetupListsTheHeldPagesAndOpenGroupsAndGoesLiveOnThePickedPage() throws Exception {
        // One page with a picture, an open group as a plain folder, and a group whose privacy.txt
        // says SECRET, which must not be listed.
        putPng("facebook/pages/Fiedora Shop/picture.png");
        new File(files, "facebook/groups/Hikers").mkdirs();
        put("facebook/groups/Secret club/privacy.txt", "SECRET");
        // The token expires an hour (3600000 ms) from now and carries the page and group
        // permissions the live setup asks for.
        AccessToken.setCurrentAccessToken(new AccessToken("user-token", "app", "100", new HashSet<>(Arrays.asList("publish_video",
                "manage_pages", "publish_pages", "publish_to_groups", "groups_access_member_info")), new Date(System.currentTimeMillis() + 3600000)));
        MemberManager.getInstance().login();
        try {
            // The live setup screen is started with arguments built from default camera
            // parameters.
            Intent intent = new Intent().putExtras(CreateLiveBaseActivity.buildArguments(new LiveCameraParams(new CameraParams.Builder(false).build())));
            BroadcastLiveActivity setup = Robolectric.buildActivity(BroadcastLiveActivity.class, intent).setup().get();
            android.view.ViewGroup pages = setup.findViewById(com.torrodor.ui.R.id.ll_pages);
            android.view.ViewGroup groups = setup.findViewById(com.torrodor.ui.R.id.ll_groups);
            waitFor("pages and groups listed", () -> pages.getChildCount() == 1 && groups.getChildCount() == 1);
            assertEquals("Fiedora Shop", ((TextView) pages.getChildAt(0).findViewById(android.R.id.title)).getText().toString());
            assertEquals("Hikers", ((TextView) groups.getChildAt(0).findViewById(android.R.id.title)).getText().toString());

            pages.getChildAt(0).performClick();
            ((TextView) setup.findViewById(com.torrodor.ui.R.id.etDescript)).setText("Shop live");
            setup.findViewById(com.torrodor.ui.R.id.btnStartLive).performClick();
            // The screen finishing is the sign that the live was created and its result set.
            waitFor("live created", setup::isFinishing);

            com.galnovio.wonderfie.api2.HttpRequest accounts = new com.galnovio.wonderfie.api2.HttpRequest(
                    "http://127.0.0.1:8087/graph/v3.2/100/accounts?access_token=user-token");
            assertTrue(accounts.get());
            String pageId = accounts.getResponseJson().getJSONArray("data").getJSONObject(0).getString("id");
            LiveActionFb live = shadowOf(setup).getResultIntent().getParcelableExtra(LiveActionFb.class.getCanonicalName());
            // The stream URL must point at the picked page's videos, that is, contain
            // /<pageId>/videos/.
            assertTrue(live.getStreamUrl(), live.getStreamUrl().contains("/" + pageId + "/videos/"));
        } finally {
            MemberManager.getInstance().logout();
        }
    }

    @Test
    public void freshMembersMessageSettingsShowTheAutoReplyOff() throws Exception {
        signUp("Nel");
        try {
            MsgSettingsActivity settings = Robolectric.buildActivity(MsgSettingsActivity.class).setup().get();
            // The login and the screen each ask the server for the member's auto-reply.
            StartApp.runFor(settings, 1000);
            // A second screen is built once the answers are in, so it shows the stored setting
            // rather than what it had before they arrived.
            settings = Robolectric.buildActivity(MsgSettingsActivity.class).setup().get();

            assertFalse(((android.widget.CompoundButton) settings.findViewById(com.galnovio.wonderfiemsg.R.id.sb_follow_msg)).isChecked());
            assertEquals(settings.getString(com.galnovio.wonderfiemsg.R.string.wf_msg_follow_msg_def),
                    ((TextView) settings.findViewById(com.galnovio.wonderfiemsg.R.id.et_follow_msg)).getText().toString());
        } finally {
            MemberManager.getInstance().logout();
        }
    }

    @Test
    public void followerGetsTheFollowedMembersAutoReplyAsAMessage() throws Exception {
        signUp("Ola");
        // Ola's user is kept before logging out, for opening her profile as another member.
        User ola = User.fromCurrentSession();
        MsgSettingsActivity settings = Robolectric.buildActivity(MsgSettingsActivity.class).setup().get();
        StartApp.runFor(settings, 1000);
        ((TextView) settings.findViewById(com.galnovio.wonderfiemsg.R.id.et_follow_msg)).setText("Thanks for following, Ola here");
        ((android.widget.CompoundButton) settings.findViewById(com.galnovio.wonderfiemsg.R.id.sb_follow_msg)).setChecked(true);
        // Lets the screen send the changed auto-reply text and switch before Ola logs out.
        StartApp.runFor(settings, 1000);
        MemberManager.getInstance().logout();
        signUp("Pia");
        try {
            UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("user", ola)).setup().get();
            View chat = profile.findViewById(com.galnovio.wonderfiebook.R.id.ll_chat);
            profile.findViewById(com.galnovio.wonderfiebook.R.id.tv_follow).performClick();
            // The chat entry becoming visible is the sign that the follow went through.
            waitFor("followed", () -> chat.getVisibility() == View.VISIBLE);

            // The server's push makes the app poll its notices and fetch the new message.
            Bundle push = new Bundle();
            // A push from "gateway" makes the app poll its notices and fetch the auto-reply
            // message.
            push.putString("from", "gateway");
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
            // Waits until the message from Ola's provider is in the local message store.
            waitFor("message stored", () -> new com.galnovio.wonderfiemsg.db.MsgDao().getLatestMsg(ola.getProvider()) != null);
            SessionListActivity sessions = Robolectric.buildActivity(SessionListActivity.class).setup().get();
            ListView list = sessions.findViewById(com.galnovio.wonderfiemsg.R.id.lv_session);
            waitFor("conversation listed", () -> list.getAdapter().getCount() == 1);
            // The row view is built straight from the adapter, so the check does not depend on the
            // list being laid out.
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("Thanks for following, Ola here",
                    ((TextView) row.findViewById(com.galnovio.wonderfiemsg.R.id.tv_content)).getText().toString());
        } finally {
            MemberManager.getInstance().logout();
        }
    }

    @Test
    public void albumPageTheServerHasLostIsNotRetriedFromInsideItsOwnRetry() throws Exception {
        signUp("Uma");
        File page = put("Pier.jpg", "Pier");
        AlbumUploader uploader = new AlbumUploader();
        String nbr = ((JSONObject) uploader.addAlbum("Pier", "", "{}", "", true, new JSONArray().put(new JSONObject()
                .put("fname", page.getName()).put("fsize", page.length())), new JSONArray()).getPayload()).getString("nbr");
        assertFalse(uploader.upload(page.getPath(), nbr).isFailed());
        // The server loses the page: it answers 404 for it.
        assertTrue(new File(files, "album/" + nbr + "/Pier.jpg").delete());
        try {
            // Signing in on this device pulls the album to the shelf and downloads it.
            MemberManager.getInstance().login();
            waitFor("album on the shelf", () -> new BookRepository().findBookByNbr(nbr) != null);
            // For 3 s, every 10 ms, checks every thread's stack: more than one downloadImage frame
            // from a class whose name contains "upload" on a single stack fails, as a retry that
            // calls downloadImage from inside downloadImage would show two.
            for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(10)) {
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                    assertTrue("retried inside the retry", Arrays.stream(stack).filter(frame ->
                            frame.getMethodName().equals("downloadImage") && frame.getClassName().contains("upload")).count() <= 1);
                }
            }
        } finally {
            // Cancels the album downloads still retrying, so they do not keep running into the
            // next test.
            com.galnovio.wonderfie.book.upload.DownloadManager.getInstance().cancelAll();
            MemberManager.getInstance().logout();
        }
    }

    @Test
    public void anotherMembersProfileCountsOnlyTheirPublicAlbums() throws Exception {
        signUp("Ray");
        User ray = User.fromCurrentSession();
        AlbumUploader uploader = new AlbumUploader();
        for (String album : new String[] {"Lake", "Hills", "Diary"}) {
            File page = put(album + ".jpg", album);
            JSONArray pages = new JSONArray().put(new JSONObject().put("fname", page.getName()).put("fsize", page.length()));
            // Diary is added as private, the other two as public.
            String nbr = ((JSONObject) uploader.addAlbum(album, "", "{}", "", !album.equals("Diary"), pages, new JSONArray())
                    .getPayload()).getString("nbr");
            assertFalse(uploader.upload(page.getPath(), nbr).isFailed());
        }
        MemberManager.getInstance().logout();
        signUp("Sue");
        try {
            UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("user", ray)).setup().get();
            TextView count = profile.findViewById(com.galnovio.wonderfiebook.R.id.tv_album);
            // Only Lake and Hills are public, so Sue must see a count of 2, not 3.
            waitFor("album count", () -> "2".equals(count.getText().toString()));
        } finally {
            MemberManager.getInstance().logout();
        }
    }
}
