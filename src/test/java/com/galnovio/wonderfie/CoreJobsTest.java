package com.galnovio.wonderfie;

import com.galnovio.fiedora_cn.StartApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.api.ApiInvoker;
import com.galnovio.wonderfie.api.ns.getHomeMsg;
import com.galnovio.wonderfie.api2.AppConfig;
import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.api2.HttpRequest;
import com.galnovio.wonderfie.apn.ApnManager;
import com.galnovio.wonderfie.apn.data.NotifyStore;
import com.galnovio.wonderfie.apn.fcm.MyFirebaseMessagingService;
import com.galnovio.wonderfie.apn.gui.ApnListActivity;
import com.galnovio.wonderfie.applog.AppLogger;
import com.galnovio.wonderfie.applog.LogRecord;
import com.galnovio.wonderfie.appwidget.AppWidgetProvider_book;
import com.galnovio.wonderfie.appwidget.AppWidgetSettingActivity;
import com.galnovio.wonderfie.api2.ResponseParser;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.book.cache.BookExpCategoryPager;
import com.galnovio.wonderfie.cache.CacheLoader;
import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.callback.PluginLoader;
import com.galnovio.wonderfie.gui.SettingActivity;
import com.galnovio.wonderfie.gwbrand.GwHomeChooser;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.request.MemberRequestHandler;
import com.galnovio.wonderfie.ns.HomeMessage;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DictDatabase;
import com.galnovio.wonderfie.util.FileStorage;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.GatewayServer;

/**
 * App core jobs from the app's start against the stand-in gateway (stubs/server on the port config.ini
 * names): config and schema sync, the gateway client, the server-driven list cache, file downloads, crash
 * reports, server-pushed API actions, remote config, the version check, notice polling and the notice list,
 * the usage log, the camera-app chooser, the kick-out path of the async handlers, and the album widget.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    /**
     * The running server, needed by serverLogs to reach its private store.
     */
    private static GatewayServer server;
    /**
     * The directory the server serves: a file written at files/pages/page.png is fetched at
     * /files/pages/page.png. version.properties and ad/start.png placed here also change what the
     * server answers.
     */
    private static File files;

    @BeforeClass
    public static void startServer() throws Exception {
        files = Files.createTempDirectory("core-server").toFile();
        // startGateway retries binding 8087 every half second while another test JVM holds the
        // port, and gives up after 600 retries. The port can't be chosen freely because the app's
        // config names 8087.
        server = StartApp.startGateway(files);
    }

    @AfterClass
    public static void stopServer() {
        GatewayServer.stop();
    }

    /** Runs the main looper until done holds, for up to ten seconds. */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // 100 rounds of 100 ms give about ten seconds. Idling the main looper each round runs what
        // background threads have posted to it, which some conditions depend on.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The final check repeats the condition, so a timeout fails with the given description.
        assertTrue(what, done.getAsBoolean());
    }

    /** What the stand-in server keeps of log.php and bugreport.php posts. */
    @SuppressWarnings("unchecked")
    private static List<String> serverLogs() throws Exception {
        // The server exposes no getter, so its private store field, and the logs list inside it,
        // are read by reflection. Renaming either field breaks this helper.
        Field storeField = GatewayServer.class.getDeclaredField("store");
        storeField.setAccessible(true);
        Object store = storeField.get(server);
        Field logs = store.getClass().getDeclaredField("logs");
        logs.setAccessible(true);
        // The copy is taken while holding the store's monitor, so the caller gets a snapshot
        // rather than the live list.
        synchronized (store) {
            return new ArrayList<>((List<String>) logs.get(store));
        }
    }

    private static String register(String userid) {
        LoadResult result = MemberApi.register(userid, userid.substring(0, userid.indexOf('@')), "secret");
        assertFalse(result.getMessage(), result.isFailed());
        // As the login dialog does once the server accepts the account.
        MemberManager.getInstance().login();
        // The user number is what the chat test sends to as ChatId.
        return MemberManager.getInstance().getMemInfoValue("UserNbr");
    }

    @Test
    public void initReadsConfigAndCreatesCacheTables() {
        WFApp app = (WFApp) RuntimeEnvironment.getApplication();
        assertSame(app, WFApp.getInstance());
        assertEquals("127.0.0.1:8087", ConfigManager.getInstance().getConfig("Domain", "gateway"));
        // A missing key gives an empty string, not null.
        assertEquals("", ConfigManager.getInstance().getConfig("Domain", "noSuchKey"));

        // init creates the cache tables, each found by name in sqlite_master below.
        app.init();

        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        for (String table : new String[]{"cp_dict", "cp_detail_cache", "cp_list_request_mstr",
                "cp_list_cache", "cp_list_requestd_det", "cp_inform"}) {
            Cursor cursor = db.rawQuery("select name from sqlite_master where type='table' and name=?",
                    new String[]{table});
            // The table name is the assertion message, so a failure says which table is missing.
            assertEquals(table, 1, cursor.getCount());
            cursor.close();
        }
    }

    @Test
    public void schemaUpgradeChangingTheKeyAndAddingAColumnKeepsTheRows() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        // Each column is a [name, type, default] triple, and a ["primary key", columns] entry sets
        // the key. Version 1 creates the table so a row can be put in it.
        DictDatabase.getInstance().syncTables("[{\"tableName\":\"core_note\",\"version\":1,\"columns\":"
                + "[[\"id\",\"integer\",\"0\"],[\"text\",\"text\",\"''\"],[\"primary key\",\"id\"]]}]");
        db.execSQL("insert into core_note(id,text) values(1,'kept')");

        // Version 2 widens the key to (id,text) and adds tag with default 'new'. The row inserted
        // under version 1 must survive, with tag filled from that default.
        DictDatabase.getInstance().syncTables("[{\"tableName\":\"core_note\",\"version\":2,\"columns\":"
                + "[[\"id\",\"integer\",\"0\"],[\"text\",\"text\",\"''\"],[\"tag\",\"text\",\"'new'\"],"
                + "[\"primary key\",\"id,text\"]]}]");

        Cursor cursor = db.rawQuery("select text, tag from core_note", null);
        assertTrue(cursor.moveToFirst());
        assertEquals("kept", cursor.getString(0));
        assertEquals("new", cursor.getString(1));
        cursor.close();
    }

    @Test
    public void syncOfATableWithNoRecordAddsOnlyTheNewColumnAndRecordsIt() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        // The table is in the database, but table_dict holds no record of it.
        db.execSQL("create table core_plain (id integer not null default 0, text text not null default '')");
        db.execSQL("insert into core_plain(id,text) values(1,'kept')");

        // The spec adds only tag. The test expects the old row to keep its text, take tag's
        // default, and be recorded once in table_dict.
        DictDatabase.getInstance().syncTables("[{\"tableName\":\"core_plain\",\"version\":1,\"columns\":"
                + "[[\"id\",\"integer\",\"0\"],[\"text\",\"text\",\"''\"],[\"tag\",\"text\",\"'new'\"]]}]");

        Cursor cursor = db.rawQuery("select text, tag from core_plain", null);
        assertTrue(cursor.moveToFirst());
        assertEquals("kept", cursor.getString(0));
        assertEquals("new", cursor.getString(1));
        cursor.close();
        cursor = db.rawQuery("select version from table_dict where tableName='core_plain'", null);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void timeLabelGivesTheDateBeforeYesterday() {
        // start becomes midnight at the beginning of yesterday. One minute after it is yesterday,
        // and one minute before it falls on the day before yesterday.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        start.add(Calendar.DAY_OF_MONTH, -1);
        String yesterday = WFApp.getInstance().getString(com.galnovio.wonderfiebasic.R.string.wf_time_yesterday);

        assertTrue(WFApp.formatTime(new Date(start.getTimeInMillis() + 60000)).startsWith(yesterday));
        // 23:59 the day before yesterday.
        assertFalse(WFApp.formatTime(new Date(start.getTimeInMillis() - 60000)).startsWith(yesterday));
    }

    @Test
    public void gatewayRequestKeepsPortAndReadsRetCode() throws Exception {
        // A config fetch succeeds, and the gateway URL keeps the :8087 port taken from the config.
        LoadResult ok = ResponseParser.fromResult(new GatewayUrl("", "getConfig", false));
        // isFailed() is true on failure.
        assertFalse(ok.getMessage(), ok.isFailed());
        assertEquals("http://127.0.0.1:8087/", GatewayUrl.getInstance().getGateway());

        // The message list needs a sign-in. The server's refusal becomes a failed result carrying
        // the server's message text.
        LoadResult failed = ResponseParser.fromResult(new GatewayUrl("msg", "msglist", false));
        assertTrue(failed.isFailed());
        assertEquals("Please sign in first", failed.getMessage());
    }

    @Test
    public void downloadFileLeavesTheWholeFileAtItsPath() throws Exception {
        // The file is written under the served directory before the download asks for it.
        File served = new File(files, "pages/page.png");
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), "page image bytes".getBytes(StandardCharsets.UTF_8));
        File target = new File(FileStorage.getAdDir(), "page.png");

        assertTrue(FileStorage.downloadFile("http://127.0.0.1:8087/files/pages/page.png", target.getPath()));

        assertEquals("page image bytes", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        // No ".det" file is left beside a completed download.
        assertFalse(new File(target.getPath() + ".det").exists());
    }

    @Test
    public void listCacheTakesDictionaryThenRows() throws Exception {
        // init first, so the list cache tables exist before the loader writes to them.
        WFApp.getInstance().init();
        String group = BookExpCategoryPager.memberGroup;
        HttpRequest request = PluginLoader.buildPluginRequest("albumExpCategory", group, true);

        CacheResult result = CacheLoader.forList(request, group, "albumExpCategory").load(null);

        assertTrue(result.isSuccess());
        assertTrue(result.moveNext());
        // The first row's key is 1 and its ExpName is "Latest", as the server's albumExpCategory
        // list gives them.
        assertEquals(1, result.getKey());
        assertEquals("Latest", result.toMap().get("ExpName"));
    }

    @Test
    public void crashReportLeftFromLastRunIsUploadedAtStart() throws Exception {
        // nanoTime makes the trace unique, so a match in the server logs can only come from this
        // report. The report file lives in the log directory, named by the current millis.
        String trace = "java.lang.IllegalStateException: core test " + System.nanoTime();
        File report = new File(FileStorage.getLogDir() + System.currentTimeMillis());
        report.getParentFile().mkdirs();
        Files.write(report.toPath(), trace.getBytes(StandardCharsets.UTF_8));

        WFApp.getInstance().uploadCrashReports();

        // Deletion of the report file is the sign that the upload finished. Only then are the
        // server logs checked for the trace.
        waitFor("report sent and deleted", () -> !report.exists());
        assertTrue(serverLogs().toString().contains(trace));
    }

    @Test
    public void serverPushedActionRunsAndBroadcasts() {
        // The action uses the same Fun/op fields as a gateway request, with empty Params. Running
        // it stores the home message in preferences and sends a success broadcast.
        LoadResult result = new ApiInvoker("{\"Fun\":\"ns\",\"op\":\"getHomeMsg\",\"Params\":{}}")
                .invoke(RuntimeEnvironment.getApplication());

        assertFalse(result.getMessage(), result.isFailed());
        assertNotNull(HomeMessage.loadFromPrefs(RuntimeEnvironment.getApplication()));
        // Every broadcast sent so far is scanned; one with the success action is enough.
        boolean sent = false;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            sent |= getHomeMsg.ACTION_GET_HOME_MSG_SUCCESS.equals(intent.getAction());
        }
        assertTrue(sent);
    }

    @Test
    public void remoteConfigIsFetchedStoredAndAnnounced() throws Exception {
        // The ad file goes on the server first, so the config's Loading image can be downloaded.
        File ad = new File(files, "ad/start.png");
        ad.getParentFile().mkdirs();
        Files.write(ad.toPath(), "start-up ad bytes".getBytes(StandardCharsets.UTF_8));
        // The first call has nothing stored yet and fetches in the background.
        assertNull(AppConfig.getInstance().getConfig());
        waitFor("config stored", () -> AppConfig.getInstance().getConfig() != null);

        assertEquals(1, AppConfig.getInstance().getConfig().getInt("RetCode"));
        boolean sent = false;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            sent |= "com.galnovio.wonderfie.action.appconfig.update".equals(intent.getAction());
        }
        assertTrue(sent);
        // The start-up ad named by the config is downloaded into the ad dir.
        String img = AppConfig.getInstance().getConfig().getJSONObject("Loading").getString("img");
        // The cache file name is the ad's URL encoded by encodeUrlFileName, appended to the ad
        // directory.
        File cached = new File(FileStorage.getAdDir() + FileStorage.encodeUrlFileName(img));
        // An existing file is not enough: its contents must equal the served bytes, so a
        // half-written file keeps the wait going.
        waitFor("ad cached", () -> {
            try {
                return cached.exists() && "start-up ad bytes".equals(
                        new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                return false;
            }
        });
        assertTrue(AppConfig.getInstance().hasLoadingImage());
    }

    @Test
    public void versionRowOffersTheNewerVersionWithDecline() throws Exception {
        // The server holds a newer version.
        Files.write(new File(files, "version.properties").toPath(),
                ("version=" + (WFApp.getInstance().getVersionCode() + 1)).getBytes(StandardCharsets.UTF_8));
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

        activity.findViewById(com.galnovio.wonderfiehome.R.id.ll_version).performClick();

        // The check runs in the background, so the dialog is waited for rather than read right
        // after the click.
        waitFor("upgrade dialog", () -> ShadowDialog.getLatestDialog() instanceof com.galnovio.wonderfie.dialog.ButtonDialog);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        String title = ((TextView) dialog.findViewById(com.galnovio.wonderfiebasic.R.id.tv_title)).getText().toString();
        // The dialog title ends with the newer version number.
        assertTrue(title, title.endsWith(String.valueOf(WFApp.getInstance().getVersionCode() + 1)));
        // A cancelable dialog is how the user declines the upgrade.
        assertTrue(shadowOf(dialog).isCancelable());
    }

    @Test
    public void fcmPushTriggersAPollThatAdvancesTheTick() throws Exception {
        WFApp.getInstance().init();
        // Sam registers first and Ivy last, so Ivy is the user signed in on this device.
        register("core.sam@example.com");
        String ivy = register("core.ivy@example.com");
        // Sam, signed in on another device, sends Ivy a chat message.
        HttpRequest login = new HttpRequest("http://127.0.0.1:8087/" + GatewayUrl.getServiceUrl());
        login.addParam("Fun", "mem");
        login.addParam("op", "login");
        login.addParam("devCode", "sam-device");
        login.addParam("userid", "core.sam@example.com");
        login.addParam("passwd", "secret");
        assertTrue(login.post());
        HttpRequest send = new HttpRequest("http://127.0.0.1:8087/" + GatewayUrl.getServiceUrl());
        send.addParam("Fun", "msg");
        send.addParam("op", "sendMsg");
        send.addParam("devCode", "sam-device");
        send.addParam("logininfo", login.getResponseJson().getString("logininfo"));
        send.addParam("ChatId", ivy);
        send.addParam("MsgType", "text");
        send.addParam("Content", "Hello Ivy");
        assertTrue(send.post());
        // RetCode 1 is the server's success.
        assertEquals(send.getResponseText(), 1, send.getResponseJson().getInt("RetCode"));
        // The poll tick is kept per signed-in user, here Ivy's user number.
        String tickKey = "apn_tick_" + MemberManager.getInstance().getUserNumber();

        Bundle push = new Bundle();
        push.putString("from", "gateway");
        // A push carrying only a sender is enough to make the app poll the gateway.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(push));

        waitFor("tick stored", () -> !ApnManager.getPreferences(RuntimeEnvironment.getApplication())
                .getString(tickKey, "").isEmpty());
        // The Main notice is dispatched to the notice store for Ivy.
        NotifyStore store = new NotifyStore();
        waitFor("Main notice stored", () -> store.getLatestMain() != null);
        // The alert joins the sender's nickname, taken from the part of the email before '@', and
        // the message content.
        assertEquals("core.sam: Hello Ivy", store.getLatestMain().getAlert());
    }

    @Test
    public void noticeListShowsStoredNoticesAndOpensAlbumMessages() throws Exception {
        WFApp.getInstance().init();
        register("core.jo@example.com");
        NotifyStore store = new NotifyStore();
        // One Main notice is inserted and one album notice is upserted, giving the list one of
        // each kind.
        store.insertMessage(new JSONObject("{\"T\":\"Main\",\"alert\":\"Welcome\",\"category\":\"msg\"}"));
        store.upsert(new JSONObject("{\"T\":\"wfAlbum\",\"alert\":\"Kim liked Trip\",\"category\":\"album\"}"));

        ApnListActivity activity = Robolectric.buildActivity(ApnListActivity.class).setup().get();
        ListView list = activity.findViewById(com.galnovio.wonderfieapn.R.id.lv_apn);
        // The title bar's text stands clear of its back icon.
        assertTrue(activity.findViewById(com.galnovio.wonderfiebasic.R.id.title_tv_title).getLeft()
                >= activity.findViewById(com.galnovio.wonderfiebasic.R.id.title_iv_back).getRight());

        // Album notices first, then the app's own (Main) ones, which opening the list marks read.
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 holds the Main notice, since album notices come first.
        android.view.View main = list.getAdapter().getView(1, null, list);
        assertEquals("Welcome", ((TextView) main.findViewById(com.galnovio.wonderfieapn.R.id.tv_content)).getText().toString());
        assertTrue(store.isAllRead("Main"));
        // Clicking position 0, the album notice, opens the book message list.
        list.performItemClick(null, 0, 0);
        assertEquals("com.galnovio.wonderfie.book.gui.BookMsgListActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noticeListTurnedSidewaysListensOnceForBookMessages() {
        // The notice list is built first, then its configuration is changed to landscape.
        org.robolectric.android.controller.ActivityController<ApnListActivity> controller =
                Robolectric.buildActivity(ApnListActivity.class).setup();
        android.content.res.Configuration sideways = new android.content.res.Configuration(
                controller.get().getResources().getConfiguration());
        sideways.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;

        // The screen is made again for the new orientation: only the new one listens.
        controller.configurationChange(sideways);

        // Exactly one receiver remains for the book message action. A second would mean the
        // recreated activity's old instance was still registered.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("com.galnovio.wonderfie.action.book.msg")).size());
    }

    @Test
    public void usageLogReachesLogPhpAndLeavesNoRecord() throws Exception {
        // init first, so the log record table exists for the logger to write to.
        WFApp.getInstance().init();

        AppLogger.getInstance().log("album", "view", "A100", "explore");

        // The event reaches log.php first. Afterwards its stored record must be gone, checked as
        // either no list or an empty one.
        waitFor("log posted", () -> {
            try {
                return serverLogs().toString().contains("A100");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        waitFor("record deleted", () -> {
            List<LogRecord> left = new LogRecord().loadAll();
            return left == null || left.isEmpty();
        });
    }

    @Test
    public void cameraChooserListsMostLaunchedAppFirstAndCountsTheLaunch() {
        Application app = RuntimeEnvironment.getApplication();
        // Two camera apps are made resolvable for the "com.torrodor.MAIN" action the chooser
        // queries.
        for (String pkg : new String[]{"com.example.cama", "com.example.camb"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".Main";
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = pkg;
            info.nonLocalizedLabel = pkg;
            PackageInfo pi = new PackageInfo();
            pi.packageName = pkg;
            pi.applicationInfo = info.activityInfo.applicationInfo;
            shadowOf(app.getPackageManager()).installPackage(pi);
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.torrodor.MAIN"), info);
        }
        // camb starts with a launch count of 2 and cama has none, so camb should come first.
        WFApp.getInstance().getPreferences().edit().putInt("com.example.camb", 2).commit();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

        GwHomeChooser.getInstance().showChooser(activity);

        ListView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // The dialog has three rows, one more than the two installed apps.
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals("com.example.camb", shadowOf(activity).getNextStartedActivity().getPackage());
        // Launching camb from row 0 raises its count from 2 to 3.
        assertEquals(3, WFApp.getInstance().getPreferences().getInt("com.example.camb", 0));
    }

    @Test
    public void signedOutElsewhereShowsKickoutAndDropsTheCallback() throws Exception {
        // Kay signs in on this device, then signs in again from another device, which replaces
        // this device's login on the server.
        register("core.kay@example.com");
        // The same account signs in on another device: this device's login is replaced.
        HttpRequest other = new HttpRequest("http://127.0.0.1:8087/" + GatewayUrl.getServiceUrl());
        other.addParam("Fun", "mem");
        other.addParam("op", "login");
        other.addParam("devCode", "other-device");
        other.addParam("userid", "core.kay@example.com");
        other.addParam("passwd", "secret");
        assertTrue(other.post());
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        LoadRequest request = new LoadRequest();
        // The request is blocking and shows a dialog, so a kick-out has both a progress dialog and
        // the callback to deal with.
        request.setBlocking(true);
        request.setDialog(true);
        final boolean[] called = {false};

        new MemberRequestHandler(activity).requestLoad(2014120801, request, result -> called[0] = true);

        // Once the login is dropped, the main looper is idled again so the kick-out dialog is
        // shown before the search.
        waitFor("signed out", () -> !MemberManager.getInstance().isLoggedIn());
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = null;
        // The last ButtonDialog among all shown dialogs is taken, because a progress dialog may
        // also be among them.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof com.galnovio.wonderfie.dialog.ButtonDialog) dialog = shown;
        }
        assertNotNull(dialog);
        assertEquals(activity.getString(com.galnovio.wonderfiebasic.R.string.wf_member_kickout_msg),
                ((TextView) dialog.findViewById(com.galnovio.wonderfiebasic.R.id.tv_message)).getText().toString());
        // The kicked-out request never reaches its callback.
        assertFalse(called[0]);
    }

    @Test
    public void widgetOptionButtonOpensItsSettings() {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Robolectric builds the widget from the book layout through AppWidgetProvider_book, so
        // the option view exists to click.
        int widgetId = shadowOf(manager).createWidget(AppWidgetProvider_book.class,
                com.galnovio.wonderfiebook.R.layout.book_appwidget);

        shadowOf(manager).getViewFor(widgetId).findViewById(com.galnovio.wonderfiebook.R.id.iv_option).performClick();
        // Idling runs the click's work, which starts the settings activity checked next.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AppWidgetSettingActivity.class.getName(), started.getComponent().getClassName());
    }
}
