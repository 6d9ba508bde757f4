package stubs.server;

import com.galnovio.fiedora_cn.StartApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.api2.HttpRequest;
import com.galnovio.wonderfie.api2.ResponseParser;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.book.api.AlbumUploader;
import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.callback.PluginLoader;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.SmsApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in gateway (stubs/server) on the port config.ini names, reached through the app's own gateway
 * client (GatewayUrl, GatewaySelector, ResponseParser, the member, SMS, album and cache callers): each Fun group
 * gets back what was stored through it.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayServerTest {
    /**
     * The server's file folder, shared by every test in the class; the album test also writes the
     * page it uploads into it.
     */
    private static File files;

    @BeforeClass
    public static void startServer() throws Exception {
        files = Files.createTempDirectory("server-files").toFile();
        // The gateway is started once, so each test sees what earlier tests stored in it,
        // including their members.
        StartApp.startGateway(files);
    }

    @AfterClass
    public static void stopServer() {
        // Stops the class's server once all its tests have run, since the next test class starts a
        // server of its own.
        GatewayServer.stop();
    }

    /** One gateway call as the signed-in member; fails the test unless RetCode is 1. */
    private static JSONObject call(String fun, String op, String... params) throws Exception {
        GatewayUrl url = new GatewayUrl(fun, op);
        // Params are read as name, value pairs; an odd trailing name is dropped, so ("a", "1",
        // "b") adds only a=1.
        for (int i = 0; i + 1 < params.length; i += 2) {
            url.addParam(params[i], params[i + 1]);
        }
        LoadResult result = ResponseParser.fromResult(url);
        // isFailed() is true when the call failed.
        assertFalse(fun + "/" + op + ": " + result.getMessage(), result.isFailed());
        // The cast assumes a JSON object payload; any other payload type throws ClassCastException
        // here.
        return (JSONObject) result.getPayload();
    }

    private static String register(String userid, String name) {
        // Every member gets the password "secret", which later logins in the tests rely on.
        LoadResult result = MemberApi.register(userid, name, "secret");
        assertFalse(result.getMessage(), result.isFailed());
        // The UserNbr is read from the session after registering, so from here on calls in the
        // test run as this new member.
        return MemberManager.getInstance().getMemInfoValue("UserNbr");
    }

    @Test
    public void memberRegistersSignsInAndKeepsProfile() throws Exception {
        register("ann@example.com", "Ann");
        // Kept from before the two logins below so it can be replayed at the end as an outdated
        // login.
        String firstLogin = MemberManager.getInstance().getLoginInfo();
        // A wrong password must fail; the right one then succeeds and replaces the session's login
        // info.
        assertTrue(MemberApi.login("ann@example.com", "wrong").isFailed());
        assertFalse(MemberApi.login("ann@example.com", "secret").isFailed());
        Map<String, String> profile = new HashMap<>();
        profile.put("real_name", "Ann Lee");
        assertFalse(MemberApi.updateProfile(profile).isFailed());

        // name comes from registration and real_name from the profile update, so both writes must
        // have reached the server.
        JSONObject info = call("mem", "meminfo").getJSONObject("meminfo");
        assertEquals("Ann", info.getString("name"));
        assertEquals("Ann Lee", info.getString("real_name"));

        // The login before the last one was signed out: the server answers 999.
        GatewayUrl stale = new GatewayUrl("mem", "meminfo");
        stale.addParam("logininfo", firstLogin);
        // getCode is checked instead of isFailed to pin the specific 999 answer rather than any
        // failure.
        assertEquals(999, ResponseParser.fromResult(stale).getCode());
    }

    @Test
    public void smsCodePrintedByTheServerRegistersTheNumber() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The server prints the SMS code to stdout, so stdout is captured while it is requested
        // and restored in finally even if the call throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            assertFalse(SmsApi.getRegisterCode("5550100").isFailed());
        } finally {
            System.setOut(out);
        }
        Matcher code = Pattern.compile("code for 5550100: (\\d+)").matcher(printed.toString("UTF-8"));
        assertTrue(printed.toString("UTF-8"), code.find());

        // The wrong code is picked to differ from the real one: if the server printed 000000 the
        // test sends 111111, otherwise 000000.
        assertTrue(SmsApi.registerWithSms("5550100", "Bo", "000000".equals(code.group(1)) ? "111111" : "000000").isFailed());
        assertFalse(SmsApi.registerWithSms("5550100", "Bo", code.group(1)).isFailed());
        // A successful SMS registration leaves the number as the signed-in member's mobile.
        assertEquals("5550100", MemberManager.getInstance().getMobile());
    }

    @Test
    public void followAndLiveListsGiveBackWhatWasAdded() throws Exception {
        String target = register("cy@example.com", "Cy");
        // Di registers last, so Di is the member who follows Cy below.
        register("di@example.com", "Di");

        // The FollowSeq handed back by addFollow must be the one the list shows for Cy's row.
        int followSeq = call("follow", "addFollow", "UserNbr", target).getInt("FollowSeq");
        // With page size 100 the single follow fits in page 0, and the test expects IsFinish 1
        // there.
        JSONObject follows = call("follow", "myFollowList", "_page", "0", "_pageSize", "100", "_lastTick", "0");
        assertEquals(1, follows.getInt("IsFinish"));
        assertEquals(followSeq, follows.getJSONArray("Data").getJSONObject(0).getInt("FollowSeq"));
        assertEquals(target, follows.getJSONArray("Data").getJSONObject(0).getString("UserNbr"));

        call("live", "addLive", "name", "Morning show", "type", "1", "duration", "60", "added", "2026-01-02",
                "liveUrl", "https://live.example/1");
        JSONObject lives = call("live", "myLiveList", "_page", "0", "_pageSize", "10", "_lastTick", "0");
        assertEquals("Morning show", lives.getJSONArray("Data").getJSONObject(0).getString("name"));
        assertEquals(1, lives.getJSONArray("Data").getJSONObject(0).getInt("type"));
    }

    @Test
    public void messageReachesTheOtherMember() throws Exception {
        String reader = register("ed@example.com", "Ed");
        // Fay is signed in after registering, so the message below is sent from Fay with Ed's
        // number as ChatId.
        String writer = register("fay@example.com", "Fay");
        call("msg", "sendMsg", "ChatId", reader, "MsgType", "text", "Content", "Hello Ed \u4f60\u597d");

        // Switching to Ed so getMsg returns Ed's inbox.
        assertFalse(MemberApi.login("ed@example.com", "secret").isFailed());
        JSONArray rows = call("msg", "getMsg", "_lastTick", "0", "_page", "0", "_pageSize", "100").getJSONArray("Rows");
        assertEquals(1, rows.length());
        assertEquals("Hello Ed \u4f60\u597d", rows.getJSONObject(0).getString("Content"));
        // For the reader, ChatId is the other party (the writer) and FromMe is 0.
        assertEquals(writer, rows.getJSONObject(0).getString("ChatId"));
        assertEquals(0, rows.getJSONObject(0).getInt("FromMe"));

        // An empty tick asks for the notices; the first one's alert is the sender's name, a colon
        // and the text.
        JSONObject notice = call("msg", "msglist", "tick", "").getJSONArray("Content").getJSONObject(0);
        assertEquals("Main", notice.getString("T"));
        assertEquals("Fay: Hello Ed \u4f60\u597d", notice.getString("alert"));
        assertEquals(writer, notice.getString("R"));
    }

    @Test
    public void albumUploadedPageIsListedServedAndCounted() throws Exception {
        String owner = register("gus@example.com", "Gus");
        File page = new File(files, "page1.jpg");
        Files.write(page.toPath(), "page one".getBytes(StandardCharsets.UTF_8));
        // The page is declared by name and size before any bytes are sent.
        JSONArray pages = new JSONArray().put(new JSONObject().put("fname", page.getName()).put("fsize", page.length()));

        AlbumUploader uploader = new AlbumUploader();
        LoadResult added = uploader.addAlbum("Trip", "travel", "{}", "{}", true, pages, new JSONArray());
        assertFalse(added.getMessage(), added.isFailed());
        JSONObject reply = (JSONObject) added.getPayload();
        // stat is 0 right after the album is added and must be 1 once its only page is uploaded.
        assertEquals(0, reply.getInt("stat"));
        String nbr = reply.getString("nbr");
        assertFalse(uploader.upload(page.getPath(), nbr).isFailed());
        assertEquals(1, new JSONObject(uploader.fetchStat(nbr)).getInt("stat"));

        JSONObject mine = call("album", "getMyList", "_page", "0", "_lastTick", "0").getJSONArray("Data").getJSONObject(0);
        assertEquals("Trip", mine.getString("name"));
        HttpRequest download = new HttpRequest(mine.getJSONArray("PageUrls").getString(0));
        assertTrue(download.get());
        // The listed page URL must serve the exact bytes written to page1.jpg.
        assertEquals("page one", download.getResponseText());

        // MainActivity's start creates the cache tables the list and detail caches use.
        WFApp.getInstance().init();
        CacheResult counts = PluginLoader.loadPluginCached(null, true, "memCount", "wfmember",
                Collections.singletonMap("UserNbr", owner));
        // The member count for the owner must include the one album just added.
        assertEquals(1, counts.getInt("AlbumCnt"));
    }

    @Test
    public void storageOrderIsRecordedButNeverPaid() throws Exception {
        register("hal@example.com", "Hal");
        JSONObject order = call("so", "StorageSo", "ItemCode", "gb1", "Qty", "2", "Price", "1.50", "Currency", "USD");
        // 2 × 1.50 gives 3.00, formatted with two decimals.
        assertEquals("3.00", order.getString("SoAmount"));

        GatewayUrl pay = new GatewayUrl("so", "StoragePayment");
        pay.addParam("SoNbr", order.getString("SoNbr"));
        pay.addParam("SoChkCode", order.getString("SoChkCode"));
        // Paying with the order's own number and check code still fails.
        assertTrue(ResponseParser.fromResult(pay).isFailed());
    }
}
