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
import android.webkit.WebView;
import android.widget.Button;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.apn.MessageReceiver;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.book.BookTrigger;
import com.galnovio.wonderfie.book.action.BookActionHandler;
import com.galnovio.wonderfie.book.action.BookTagHandler;
import com.galnovio.wonderfie.book.api.AlbumUploader;
import com.galnovio.wonderfie.book.cache.BookCommentStore;
import com.galnovio.wonderfie.book.cache.BookCounterLoader;
import com.galnovio.wonderfie.book.cache.BookLikeDb;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.cache.PresetBookStore;
import com.galnovio.wonderfie.book.cache.TagCache;
import com.galnovio.wonderfie.book.gui.BookMsgListActivity;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.book.object.BookSummary;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.upload.BookListSyncer;
import com.galnovio.wonderfie.cache.CacheLoader;
import com.galnovio.wonderfie.cache.CacheStore;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.object.ImagePosition;
import com.galnovio.wonderfie.source.font.Font;
import com.galnovio.wonderfie.source.mag.MagDetailDao;
import com.galnovio.wonderfie.source.mag.MagDetailItem;
import com.galnovio.wonderfie.source.mag.MagDetailText;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.galnovio.wonderfie.source.mag.MagazineLoader;
import com.galnovio.wonderfie.source.mag.MagazineTemplateActivity;
import com.galnovio.wonderfie.source.star.StarDetailActivity;
import com.galnovio.wonderfie.source.star.StarJs;
import com.galnovio.wonderfie.source.star.StarListActivity;
import com.galnovio.wonderfie.template.downloader.DownloadButtonController;
import com.galnovio.wonderfie.template.downloader.DownloadManager;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.template.storage.DownloadedTemplateStore;
import com.galnovio.wonderfie.view.horizontallist.HListView;

import org.json.JSONArray;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.GatewayServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Book-data jobs through the app's own code: album notices, built-in magazine templates, the tag
 * list, likes/comments and album counters, cloud list sync, shelf actions (private, delete), cache
 * notices, magazine template screen, star page bridge, preset albums and template downloads.
 * Server calls go to the stand-in gateway (stubs/server) on the port config.ini names.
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

    /** The stand-in gateway (stubs/server) on the port config.ini names; other test JVMs may hold it a moment. */
    public static File startGateway() throws Exception {
        File files = Files.createTempDirectory("book-server-files").toFile();
        for (int i = 0; ; i++) {
            try {
                GatewayServer.start(8087, files);
                return files;
            } catch (BindException e) {
                if (i == 600) throw e;
                Thread.sleep(200);
            }
        }
    }

    @After
    public void stopGateway() {
        GatewayServer.stop();
    }

    /** Each test starts on a fresh device: the app keeps one database connection for the process. */
    @Before
    public void freshDatabase() throws Exception {
        Field database = DatabaseHelper.class.getDeclaredField("database");
        database.setAccessible(true);
        database.set(DatabaseHelper.getInstance(), null);
    }

    /** Registers a member; the gateway calls then carry the member's login. */
    public static void signUp(String name) {
        LoadResult registered = MemberApi.register(name + "@example.com", name, "secret");
        assertFalse(registered.getMessage(), registered.isSucceeded());
    }

    /** Signs up a member who uploads a public album of one page; returns its nbr. */
    public static String publishAlbum(File files, String name) throws Exception {
        signUp(name);
        File page = new File(files, name + ".jpg");
        Files.write(page.toPath(), name.getBytes(StandardCharsets.UTF_8));
        JSONArray pages = new JSONArray().put(new JSONObject().put("fname", page.getName()).put("fsize", page.length()));
        AlbumUploader uploader = new AlbumUploader();
        String nbr = ((JSONObject) uploader.addAlbum(name + "'s album", "", "{}", "", true, pages, new JSONArray())
                .getPayload()).getString("nbr");
        assertFalse(uploader.upload(page.getPath(), nbr).isSucceeded());
        return nbr;
    }

    @Test
    public void likesAndCommentsOfAnotherMemberAreCountedAndCached() throws Exception {
        File files = startGateway();
        String nbr = publishAlbum(files, "Ann");
        signUp("Bo");
        Book book = new Book();
        book.setCoverPath(nbr);
        book.setOwner(new User());
        assertTrue(new BookLikeDb().like(null, book));
        BookCommentStore comments = new BookCommentStore();
        assertFalse(comments.addComment(nbr, "Nice").isSucceeded());
        assertFalse(comments.addComment(nbr, "Again").isSucceeded());

        BookCounter counter = BookCounterLoader.loadCounter(null, nbr);
        // viewCount holds the likes and likeCount the comments.
        assertEquals(1, counter.getViewCount());
        assertEquals(2, counter.getLikeCount());
        assertEquals(2, BookCounterLoader.getCachedCounter(nbr).getLikeCount());
    }

    @Test
    public void newAlbumIsUploadedAndGetsItsServerNumber() throws Exception {
        File files = startGateway();
        ((WFApp) RuntimeEnvironment.getApplication()).init();
        // The upload workers wait for a mounted card, as on a device.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        signUp("Eve");
        com.galnovio.wonderfie.member.MemberManager.getInstance().login();
        File page = new File(files, "local.jpg");
        Files.write(page.toPath(), "page".getBytes(StandardCharsets.UTF_8));
        BookRepository books = new BookRepository();
        int seq = books.insertBook("Mine", "", Collections.singletonList(page.getPath()), "{}", "", 0, 0, true);
        com.galnovio.wonderfie.book.upload.BookUploadManager.getInstance().upload(books.findBookBySeq(seq), null);

        for (int i = 0; i < 500 && books.findBookBySeq(seq).getCoverPath().isEmpty(); i++) {
            Thread.sleep(20);
        }
        String nbr = books.findBookBySeq(seq).getCoverPath();
        assertFalse(nbr.isEmpty());
        assertEquals(1, new JSONObject(new AlbumUploader().fetchStat(nbr)).getInt("RetCode"));
    }

    @Test
    public void cloudAlbumListIsStoredWithTheServerTick() throws Exception {
        File files = startGateway();
        String first = publishAlbum(files, "Cy");
        String firstTick = new JSONObject(new AlbumUploader().fetchStat(first)).getString("tick");
        // A second album makes the list's own tick newer than the first album's.
        File page = new File(files, "second.jpg");
        Files.write(page.toPath(), "second".getBytes(StandardCharsets.UTF_8));
        AlbumUploader uploader = new AlbumUploader();
        String second = ((JSONObject) uploader.addAlbum("Second", "", "{}", "", false, new JSONArray()
                .put(new JSONObject().put("fname", "second.jpg").put("fsize", page.length())), new JSONArray())
                .getPayload()).getString("nbr");
        assertFalse(uploader.upload(page.getPath(), second).isSucceeded());

        assertTrue(BookListSyncer.getInstance().startFullSync());
        BookRepository books = new BookRepository();
        assertEquals("Cy's album", books.findBookByNbr(first).getTitle());
        assertEquals("Second", books.findBookByNbr(second).getTitle());
        // A new album keeps its own tick, so a later list page does not count it as newer.
        assertEquals(firstTick, books.getBookTick(first));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void shelfSelectionIsMadePrivateThenDeletedOnTheServerAndHere() throws Exception {
        String nbr = publishAlbum(startGateway(), "Dee");
        assertTrue(BookListSyncer.getInstance().startFullSync());
        BookRepository books = new BookRepository();
        List<MyBook> selection = Collections.singletonList(books.findBookByNbr(nbr));
        BookActionHandler actions = new BookActionHandler(null);
        AtomicReference<LoadResult> answer = new AtomicReference<>();

        Map<String, Object> share = new HashMap<>();
        share.put("sharePublic", false);
        share.put("books", selection);
        LoadRequest request = new LoadRequest(share);
        request.setBlocking(false);
        actions.requestLoad(2015040801, request, answer::set);
        assertFalse(answer.get().getMessage(), answer.get().isSucceeded());
        assertFalse(books.findBookByNbr(nbr).isEditable());

        request = new LoadRequest(selection);
        request.setBlocking(false);
        actions.requestLoad(2014101102, request, answer::set);
        assertFalse(answer.get().getMessage(), answer.get().isSucceeded());
        assertEquals(null, books.findBookByNbr(nbr));
        assertEquals(0, new JSONObject(new AlbumUploader().fetchStat(nbr)).getInt("RetCode"));
    }

    @Test
    public void cacheNoticeForAlbumCategoriesIsHandledByTheBookChecker() throws Exception {
        startGateway();
        // The app's start creates the cache tables (db.json) before any notice is read.
        ((WFApp) RuntimeEnvironment.getApplication()).init();
        // Notices stored by an earlier inform round are run through the IInformChecker triggers.
        CacheStore.getInstance().saveInform("wfmember", "albumExpCategory", "");
        CacheStore.getInstance().saveInform("other", "x", "");
        new CacheLoader().inform2();

        // The album category notice was handled and dropped.
        List<Map<String, Object>> left = CacheStore.getInstance().getInformList();
        assertEquals(1, left.size());
        assertEquals("other", left.get(0).get("Plugin"));
    }

    @Test
    public void magazineTemplatesListTheBuiltInOnesAndFreeCollageGoesToPhotoSelection() throws Exception {
        MagazineTemplateActivity activity = Robolectric.buildActivity(MagazineTemplateActivity.class).setup().get();
        HListView local = activity.findViewById(com.galnovio.wonderfiesource.R.id.lv_local);
        for (int i = 0; i < 250 && (local.getAdapter() == null || local.getAdapter().getCount() < 2); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals(MagazineLoader.loadMagazines().size(), local.getAdapter().getCount());

        local.performItemClick(null, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.galnovio.wonderfie.book.gui.FreeCombMagSelectImageActivity", next.getComponent().getClassName());
        assertEquals(-9999, ((Magazine) next.getExtras().getParcelable("magTemp")).getSeq());
    }

    @Test
    public void starPageIsAskedForAndItsBridgeOpensTheDetail() {
        StarListActivity list = Robolectric.buildActivity(StarListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = list.findViewById(com.galnovio.wonderfiesource.R.id.webview);
        assertEquals("https://gallery.example/star/index.html", shadowOf(page).getLastLoadedUrl());

        // The page's script calls the bridge when a star is tapped.
        ((StarJs) shadowOf(page).getJavascriptInterface("JsInterface")).gotoDetail("{\"seq\":3}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(StarDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("{\"seq\":3}", detail.getStringExtra("stardetail"));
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
        File fonts = new File(startGateway(), "fonts");
        fonts.mkdirs();
        Files.write(new File(fonts, "serif.ttf").toPath(), fontBytes);
        final String url = "http://127.0.0.1:8087/files/fonts/serif.ttf";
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
    }
}
