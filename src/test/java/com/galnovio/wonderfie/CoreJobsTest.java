package com.galnovio.wonderfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.appwidget.AppWidgetProvider_book;
import com.galnovio.wonderfie.appwidget.AppWidgetSettingActivity;
import com.galnovio.wonderfie.api2.ResponseParser;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.cache.CacheLoader;
import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceRegistry;
import com.galnovio.wonderfie.util.FileStorage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * App core jobs from the app's start: config and schema sync, the gateway client and the server-driven
 * list cache against a local server, file downloads, and the album widget's settings button.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    private HttpServer server;
    private volatile String lastBody = "";
    /** Replies in order; the last one repeats. */
    private final ConcurrentLinkedDeque<String> replies = new ConcurrentLinkedDeque<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            lastBody = body.toString(StandardCharsets.UTF_8.name());
            byte[] reply = (replies.size() > 1 ? replies.poll() : replies.peek()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void initReadsConfigAndCreatesCacheTables() {
        WFApp app = (WFApp) RuntimeEnvironment.getApplication();
        assertSame(app, WFApp.getInstance());
        assertEquals("127.0.0.1:8087", ConfigManager.getInstance().getConfig("Domain", "gateway"));
        assertEquals("", ConfigManager.getInstance().getConfig("Domain", "noSuchKey"));

        app.init();

        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        for (String table : new String[]{"cp_dict", "cp_detail_cache", "cp_list_request_mstr",
                "cp_list_cache", "cp_list_requestd_det", "cp_inform"}) {
            Cursor cursor = db.rawQuery("select name from sqlite_master where type='table' and name=?",
                    new String[]{table});
            assertEquals(table, 1, cursor.getCount());
            cursor.close();
        }
    }

    @Test
    public void gatewayRequestKeepsPortAndReadsRetCode() throws Exception {
        DeviceRegistry.getInstance().saveSalt("salt");
        DeviceRegistry.getInstance().loadSalt();
        String url = baseUrl() + GatewayUrl.getServiceUrl();

        replies.add("{\"RetCode\":1,\"Content\":[]}");
        LoadResult ok = ResponseParser.fromResult(new GatewayUrl(url, "msg", "msglist", false, false));
        // isSucceeded() is true on failure.
        assertFalse(ok.isSucceeded());
        assertTrue(lastBody, lastBody.contains("Fun=msg") && lastBody.contains("op=msglist") && lastBody.contains("chk="));

        replies.clear();
        replies.add("{\"RetCode\":0,\"Msg\":\"refused\"}");
        LoadResult failed = ResponseParser.fromResult(new GatewayUrl(url, "msg", "msglist", false, false));
        assertTrue(failed.isSucceeded());
        assertEquals("refused", failed.getMessage());
    }

    @Test
    public void downloadFileLeavesTheWholeFileAtItsPath() throws Exception {
        replies.add("ad image bytes");
        File target = new File(FileStorage.getAdDir(), "loading.png");

        assertTrue(FileStorage.downloadFile(baseUrl() + "loading.png", target.getPath()));

        assertEquals("ad image bytes", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(target.getPath() + ".det").exists());
    }

    @Test
    public void listCacheTakesDictionaryThenRows() throws Exception {
        DeviceRegistry.getInstance().saveSalt("salt");
        DeviceRegistry.getInstance().loadSalt();
        replies.add("{\"RetCode\":2,\"Dict\":{\"version\":\"1\",\"columns\":\"[[\\\"likes\\\",\\\"\\\",\\\"int\\\"]]\","
                + "\"isDetail\":\"0\",\"loginRequired\":\"0\",\"isIncrement\":\"0\"}}");
        replies.add("{\"RetCode\":1,\"Tick\":5,\"Expire\":\"600\",\"Data\":[{\"key\":7,\"data\":\"[42]\"}]}");
        GatewayUrl request = new GatewayUrl(baseUrl() + GatewayUrl.getServiceUrl(), "cache", "albumLikes", false, false);

        CacheResult result = CacheLoader.forList(request, "album", "albumLikes").load(null);

        assertTrue(result.isSuccess());
        assertTrue(result.moveNext());
        assertEquals(7, result.getKey());
        assertEquals(42, result.getInt("likes"));
    }

    @Test
    public void widgetOptionButtonOpensItsSettings() {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(manager).createWidget(AppWidgetProvider_book.class,
                com.galnovio.wonderfiebook.R.layout.book_appwidget);

        shadowOf(manager).getViewFor(widgetId).findViewById(com.galnovio.wonderfiebook.R.id.iv_option).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AppWidgetSettingActivity.class.getName(), started.getComponent().getClassName());
    }
}
