package com.galnovio.wonderfie.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.apn.MessageReceiver;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.book.BookTrigger;
import com.galnovio.wonderfie.book.action.BookTagHandler;
import com.galnovio.wonderfie.book.cache.AlbumTextInputHelper;
import com.galnovio.wonderfie.book.cache.BookCounterLoader;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.cache.PresetBookStore;
import com.galnovio.wonderfie.book.cache.TagCache;
import com.galnovio.wonderfie.book.gui.BookMsgListActivity;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.book.object.BookSummary;
import com.galnovio.wonderfie.book.object.BookTextInputParam;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.upload.BookListSyncer;
import com.galnovio.wonderfie.cache.CacheLoader;
import com.galnovio.wonderfie.cache.CacheStore;
import com.galnovio.wonderfie.object.ImagePosition;
import com.galnovio.wonderfie.source.font.Font;
import com.galnovio.wonderfie.source.mag.MagDetailDao;
import com.galnovio.wonderfie.source.mag.MagDetailItem;
import com.galnovio.wonderfie.source.mag.MagDetailText;
import com.galnovio.wonderfie.source.mag.MagazineLoader;
import com.galnovio.wonderfie.template.downloader.DownloadButtonController;
import com.galnovio.wonderfie.template.downloader.DownloadManager;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.template.storage.DownloadedTemplateStore;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceRegistry;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Book-data jobs through the app's own code: album notices, built-in magazine templates, the tag
 * list, preset albums, album counters, cloud list sync, live text input, cache notices and template
 * downloads.
 * Server calls go to a stand-in gateway on a free local port.
 */
@RunWith(RobolectricTestRunner.class)
public class BookDataJobsTest {

    @Test
    public void albumNoticeShowsANotificationThatOpensTheMessages() throws Exception {
        // ApnManager hands "wfAlbum" notices to BookTrigger as a MessageReceiver.
        MessageReceiver receiver = new BookTrigger();
        receiver.receiveMessage(new JSONObject("{\"T\":\"wfAlbum\",\"alert\":\"Anna liked your album\"}"));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Anna liked your album",
                shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opened = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(BookMsgListActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void freeCollageListsTheBuiltInCoverWithItsFrameAndTitle() {
        // -9999 (free collage) before any loadMagazines call: the config is read first.
        List<MagDetailItem> covers = new MagDetailDao().getItems(-9999);
        assertEquals(1, covers.size());
        MagDetailItem cover = covers.get(0);
        assertEquals(WFApp.getInstance().getDrawableId("mgz_classic_cover_s"), cover.getSource1());

        ImagePosition frame = cover.getImagePositions().get(0);
        assertEquals(560, frame.width);
        assertEquals(600, frame.height);
        assertEquals(40, frame.left);
        assertEquals(200, frame.top);
        // Texts keep the stored-key convention: align in color, text colour in bgColor.
        MagDetailText title = cover.getTexts().get(0);
        assertEquals("My album", title.getText());
        assertEquals("center", title.getColor());
        assertEquals("#333333", title.getBgColor());

        List<TemplateObject> magazines = MagazineLoader.loadMagazines();
        assertEquals(-9999, magazines.get(0).getSeq());
        assertEquals("Classic", magazines.get(1).getName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tagListStartsWithMyBooksAndSelectsTheAskedTag() {
        int travel = new TagCache().insertTag("Travel", 1000L);
        LoadRequest request = new LoadRequest(travel);
        request.setBlocking(false);
        AtomicReference<LoadResult> answer = new AtomicReference<>();
        new BookTagHandler(null).requestLoad(2014101301, request, answer::set);

        Map<String, Object> payload = (Map<String, Object>) answer.get().getPayload();
        List<BookSummary> tags = (List<BookSummary>) payload.get("list");
        assertEquals(-1, tags.get(0).getId());
        assertEquals(WFApp.getInstance().getString(com.galnovio.wonderfiebook.R.string.wf_book_my), tags.get(0).getTitle());
        // "My books" counts the stored albums and the visible preset album.
        assertEquals(new BookRepository().countBooks() + 1, tags.get(0).getPageCount());
        assertEquals("Travel", tags.get((Integer) payload.get("index")).getTitle());
    }

    /** One stand-in gateway for the class: the shared GatewayUrl keeps the AppServer it learnt. */
    private static HttpServer gateway;
    private static volatile Map<String, String> replies = Collections.emptyMap();
    private static String configuredDomain;

    /**
     * Points [Domain] url at the stand-in gateway: the lookup (op=gateway) names it as the
     * AppServer, and each service.php op gets the reply given for it (RetCode 0 otherwise).
     */
    private static void useGateway(Map<String, String> opReplies) throws Exception {
        replies = opReplies;
        if (gateway == null) {
            gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            final String appServer = "127.0.0.1:" + gateway.getAddress().getPort();
            gateway.createContext("/", exchange -> {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = exchange.getRequestBody()) {
                    in.transferTo(body);
                }
                String request = "&" + body.toString(StandardCharsets.UTF_8.name()) + "&";
                String reply = "{\"RetCode\":0,\"Msg\":\"unknown\"}";
                if (request.contains("&op=gateway&")) {
                    reply = "{\"AppServer\":\"" + appServer + "\"}";
                }
                for (Map.Entry<String, String> entry : replies.entrySet()) {
                    if (request.contains("&op=" + entry.getKey() + "&")) {
                        reply = entry.getValue();
                    }
                }
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            gateway.start();
        }
        // A registered device (salt kept) sends service.php requests without a token round.
        DeviceRegistry.getInstance().saveSalt("salt");
        DeviceRegistry.getInstance().loadSalt();
        Properties domain = ConfigManager.getInstance().getSection("Domain");
        if (configuredDomain == null) {
            configuredDomain = domain.getProperty("url");
        }
        domain.setProperty("url", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/");
    }

    @After
    public void restoreDomain() {
        if (configuredDomain != null) {
            ConfigManager.getInstance().getSection("Domain").setProperty("url", configuredDomain);
        }
    }

    @Test
    public void albumCountersComeFromTheGatewayAndStayCached() throws Exception {
        useGateway(Collections.singletonMap("getCounter",
                "{\"RetCode\":1,\"Rows\":[{\"AlbumNbr\":\"A1\",\"LikeCnt\":3,\"CommentCnt\":5}]}"));
        BookCounter counter = BookCounterLoader.loadCounter(null, "A1");
        // viewCount holds the likes and likeCount the comments.
        assertEquals(3, counter.getViewCount());
        assertEquals(5, counter.getLikeCount());
        assertEquals(3, BookCounterLoader.getCachedCounter("A1").getViewCount());
    }

    @Test
    public void cloudAlbumListIsStoredWithTheServerTick() throws Exception {
        useGateway(Collections.singletonMap("getMyList",
                "{\"RetCode\":1,\"Deleted\":[],\"IsFinish\":1,\"Tick\":\"t9\",\"Data\":[{\"tick\":\"t5\","
                        + "\"nbr\":\"N1\",\"name\":\"Trip\",\"PageUrls\":[\"http://127.0.0.1:9/p1.jpg\"],"
                        + "\"ShareImageUrl\":\"\",\"ShareLink\":\"\",\"config\":\"\",\"TplSeq\":0,\"tag\":\"\","
                        + "\"added\":1000,\"PublicStat\":0,\"layers\":\"\"}]}"));
        assertTrue(BookListSyncer.getInstance().startFullSync());
        BookRepository books = new BookRepository();
        MyBook book = books.findBookByNbr("N1");
        assertEquals("Trip", book.getTitle());
        // A new album keeps the server's tick, so a later list page does not count it as newer.
        assertEquals("t5", books.getBookTick("N1"));
    }

    @Test
    public void liveTextInputAddressesAreFetchedAndKept() throws Exception {
        useGateway(Collections.singletonMap("textInput",
                "{\"RetCode\":1,\"TextUrl\":\"http://t.example/in\",\"TextWebSocket\":\"ws://t.example/ws\",\"UrlFilter\":\"K1\"}"));
        BookTextInputParam param = AlbumTextInputHelper.fetchTextInputParam(null);
        assertEquals("ws://t.example/ws", param.getTextWebSocket());
        AlbumTextInputHelper.saveTextInputParam(param);
        assertEquals("K1", AlbumTextInputHelper.loadSavedTextInputParam().getUrlFilter());
    }

    @Test
    public void cacheNoticeForAlbumCategoriesIsHandledByTheBookChecker() throws Exception {
        useGateway(Collections.singletonMap("inform", "{\"RetCode\":1,\"InformTick\":\"5\",\"Data\":["
                + "{\"Plugin\":\"wfmember\",\"cacheType\":\"albumExpCategory\",\"Param\":\"\"},"
                + "{\"Plugin\":\"other\",\"cacheType\":\"x\",\"Param\":\"\"}]}"));
        // The app's start creates the cache tables (db.json) before any notice is read.
        ((WFApp) RuntimeEnvironment.getApplication()).init();
        new CacheLoader().inform2();

        // The IInformChecker triggers ran: the album category notice was handled and dropped.
        List<Map<String, Object>> left = CacheStore.getInstance().getInformList();
        assertEquals(1, left.size());
        assertEquals("other", left.get(0).get("Plugin"));
    }

    @Test
    public void presetAlbumShowsUntilDeleted() {
        PresetBookStore store = new PresetBookStore();
        List<MyBook> books = store.getVisibleLocalBooks();
        assertEquals(1, books.size());
        assertEquals("Sample album", books.get(0).getTitle());
        assertEquals(2, books.get(0).getPagesJson().length());

        store.markDeleted(-1);
        assertTrue(store.getVisibleLocalBooks().isEmpty());
    }

    @Test
    public void finishedTemplateDownloadIsSavedAndOffersUse() throws Exception {
        final byte[] fontBytes = "font bytes".getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, fontBytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(fontBytes);
            }
        });
        server.start();
        try {
            final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/serif.ttf";
            final Font font = new Font();
            font.setSeq(7);
            font.setName("Serif");
            font.setFile(url);
            font.setFsize(fontBytes.length);
            font.setRowData(new HashMap<String, Object>());
            DownloadedTemplateStore store = new DownloadedTemplateStore();
            assertFalse(store.isDownloaded(font));

            Button button = new Button(RuntimeEnvironment.getApplication());
            DownloadButtonController controller = new DownloadButtonController(store, button, null);
            controller.bind(font, new DownloadButtonController.Listener() {
                @Override
                public void onUse(TemplateObject templateObject) {
                }

                @Override
                public void onDownloaded(TemplateObject templateObject) {
                    new DownloadedTemplateStore().saveTemplate(templateObject);
                }

                @Override
                public DownloadManager.DownloadInfo getDownloadInfo() {
                    DownloadManager.DownloadInfo info = new DownloadManager.DownloadInfo();
                    info.totalSize = fontBytes.length;
                    info.urls = Collections.singletonList(url);
                    return info;
                }

                @Override
                public boolean isHidden() {
                    return false;
                }
            });
            controller.onPrimaryClick();

            for (int i = 0; i < 250 && !store.isDownloaded(font); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(store.isDownloaded(font));
            assertTrue(new File(font.getFinalPath()).exists());
            assertEquals(WFApp.getInstance().getString(com.galnovio.wonderfiesource.R.string.wf_source_use),
                    button.getText().toString());
        } finally {
            server.stop(0);
        }
    }
}
