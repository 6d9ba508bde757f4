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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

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
import com.galnovio.wonderfie.gui.ChangeBackgroundActiviy;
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
import com.galnovio.wonderfie.source.scene.SceneShopActivity;
import com.galnovio.wonderfie.source.star.StarDetailActivity;
import com.galnovio.wonderfie.source.star.StarJs;
import com.galnovio.wonderfie.source.star.StarListActivity;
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
import org.robolectric.shadows.ShadowActivity;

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
 * list, likes/comments and album counters, upload, cloud list sync at sign-in, shelf actions
 * (private, delete), cache notices, magazine template screen, star page bridge, preset albums, the
 * scene shop and font downloads, and the photo beautified after a shot. Server calls go to the
 * stand-in gateway (stubs/server) on the port config.ini names.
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
    public void albumNoticeIsPostedOnAChannelTheSystemKnows() throws Exception {
        // From Android 8 the system drops a notification whose channel it does not know.
        new BookTrigger().receiveMessage(new JSONObject("{\"T\":\"wfAlbum\",\"alert\":\"Anna liked your album\"}"));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String channel = shadowOf(manager).getAllNotifications().get(0).getChannelId();
        assertTrue(channel != null && manager.getNotificationChannel(channel) != null);
    }

    @Test
    public void freeCollageListsTheBuiltInCoverWithItsFrameAndTitle() {
        // -9999 (free collage) before any loadMagazines call: the config is read first.
        List<MagDetailItem> covers = new MagDetailDao().getItems(-9999);
        assertEquals(1, covers.size());
        MagDetailItem cover = covers.get(0);
        assertEquals(WFApp.getInstance().getDrawableId("mgz_classic_cover_s"), cover.getThumb());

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
    public void downloadedFixedMagazineStaysOutOfFreeCollageAndItsDeletionKeepsTheSceneOfTheSameNumber() {
        int builtIn = new MagDetailDao().getAllItems(-9999).size();
        DownloadedTemplateStore store = new DownloadedTemplateStore();
        Magazine magazine = new Magazine();
        magazine.setRowData(new HashMap<String, Object>(Collections.singletonMap("FixYn", (Object) 1)));
        com.galnovio.wonderfie.source.scene.Scene scene = new com.galnovio.wonderfie.source.scene.Scene();
        scene.setRowData(new HashMap<String, Object>());
        for (TemplateObject template : new TemplateObject[] {magazine, scene}) {
            template.setSeq(7);
            store.saveTemplate(template);
        }
        MagDetailItem page = new MagDetailItem();
        page.setThumb("thumb.png");
        page.setBackground("bg.png");
        page.setFront("front.png");
        page.setImagePositions(new java.util.ArrayList<ImagePosition>());
        new MagDetailDao().saveItems(7, Collections.singletonList(page));

        // Free collage (-9999) lists only the pages of magazines that are not fixed.
        assertEquals(builtIn, new MagDetailDao().getAllItems(-9999).size());

        store.deleteTemplate(magazine);
        assertFalse(store.isDownloaded(magazine));
        assertTrue(store.isDownloaded(scene));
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
        assertEquals(new BookRepository().countBooks() + 1, tags.get(0).getBookCount());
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

    /**
     * Robolectric gives each test a new, empty data folder, but the app's threads live on: the work a test started
     * (the syncs at sign-in, uploads) ends before the next test, else it writes into that test's shelf, or waits
     * forever, holding the database lock, for a preference write that Robolectric dropped at this test's end.
     */
    @After
    public void stopGateway() throws Exception {
        waitFor(BookDataJobsTest::appThreadsIdle);
        GatewayServer.stop();
    }

    /** Whether every other thread in the app's code is a worker waiting for its next round. */
    private static boolean appThreadsIdle() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.galnovio.") && thread.getKey() != Thread.currentThread()) {
                    if (!frame.getClassName().equals(com.galnovio.wonderfie.util.WorkerThread.class.getName())) return false;
                    break;
                }
            }
        }
        return true;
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
        assertFalse(registered.getMessage(), registered.isFailed());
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
        assertFalse(uploader.upload(page.getPath(), nbr).isFailed());
        return nbr;
    }

    @Test
    public void likesAndCommentsOfAnotherMemberAreCountedAndCached() throws Exception {
        File files = startGateway();
        String nbr = publishAlbum(files, "Ann");
        signUp("Bo");
        Book book = new Book();
        book.setAlbumNbr(nbr);
        book.setOwner(new User());
        assertTrue(new BookLikeDb().like(null, book));
        BookCommentStore comments = new BookCommentStore();
        assertFalse(comments.addComment(nbr, "Nice").isFailed());
        assertFalse(comments.addComment(nbr, "Again").isFailed());

        BookCounter counter = BookCounterLoader.loadCounter(null, nbr);
        // viewCount holds the likes and likeCount the comments.
        assertEquals(1, counter.getLikeCnt());
        assertEquals(2, counter.getCommentCnt());
        assertEquals(2, BookCounterLoader.getCachedCounter(nbr).getCommentCnt());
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

        for (int i = 0; i < 500 && books.findBookBySeq(seq).getAlbumNbr().isEmpty(); i++) {
            Thread.sleep(20);
        }
        String nbr = books.findBookBySeq(seq).getAlbumNbr();
        assertFalse(nbr.isEmpty());
        assertEquals(1, new JSONObject(new AlbumUploader().fetchStat(nbr)).getInt("RetCode"));
    }

    @Test
    public void signingInStoresTheCloudAlbumsWithTheServerTick() throws Exception {
        File files = startGateway();
        ((WFApp) RuntimeEnvironment.getApplication()).init();
        String first = publishAlbum(files, "Cy");
        String firstTick = new JSONObject(new AlbumUploader().fetchStat(first)).getString("tick");
        // A second album makes the list's own tick newer than the first album's.
        File page = new File(files, "second.jpg");
        Files.write(page.toPath(), "second".getBytes(StandardCharsets.UTF_8));
        AlbumUploader uploader = new AlbumUploader();
        String second = ((JSONObject) uploader.addAlbum("Second", "", "{}", "", false, new JSONArray()
                .put(new JSONObject().put("fname", "second.jpg").put("fsize", page.length())), new JSONArray())
                .getPayload()).getString("nbr");
        assertFalse(uploader.upload(page.getPath(), second).isFailed());

        // Signing in (IMemberTrigger → BookTrigger.loginSuccess) pulls the member's cloud albums to the shelf.
        com.galnovio.wonderfie.member.MemberManager.getInstance().login();
        BookRepository books = new BookRepository();
        waitFor(() -> books.findBookByNbr(first) != null && "Cy's album".equals(books.findBookByNbr(first).getTitle())
                && books.findBookByNbr(second) != null && "Second".equals(books.findBookByNbr(second).getTitle()));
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
        assertFalse(answer.get().getMessage(), answer.get().isFailed());
        assertFalse(books.findBookByNbr(nbr).isPublicAllowed());

        request = new LoadRequest(selection);
        request.setBlocking(false);
        actions.requestLoad(2014101102, request, answer::set);
        assertFalse(answer.get().getMessage(), answer.get().isFailed());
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
        new CacheLoader().syncInforms();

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

    /** The background editor as the app opens it, on a portrait photo, with the app started. */
    private static ChangeBackgroundActiviy openBackgroundEditor() throws Exception {
        com.galnovio.fiedora_cn.StartApp.provideHostStorage();
        // The app's start creates the cache tables the server lists are read into.
        WFApp.getInstance().init();
        File portrait = new File(RuntimeEnvironment.getApplication().getFilesDir(), "portrait.png");
        png(portrait, 20, 20);
        return Robolectric.buildActivity(ChangeBackgroundActiviy.class,
                new Intent(RuntimeEnvironment.getApplication(), ChangeBackgroundActiviy.class)
                        .putExtra("filepath", portrait.getPath())).setup().get();
    }

    @Test
    public void serverFontIsDownloadedFromTheFontPanelAndThenChosen() throws Exception {
        File fonts = new File(startGateway(), "fonts");
        fonts.mkdirs();
        Files.copy(new File("src/main/assets/fonts/DejaVuSerif.ttf").toPath(), new File(fonts, "Serif.ttf").toPath());
        ChangeBackgroundActiviy editor = openBackgroundEditor();
        editor.findViewById(com.galnovio.wonderfiesource.R.id.btn_text_font).performClick();
        HListView panel = (HListView) ((ViewGroup) editor.findViewById(com.galnovio.wonderfiesource.R.id.ll_sub_content)).getChildAt(0);
        // The default font, the server's font, then the built-in one.
        waitFor(() -> panel.getAdapter() != null && panel.getAdapter().getCount() == 3);
        Font serif = (Font) panel.getAdapter().getItem(1);
        assertEquals("Serif", serif.getName());

        // The items as the panel shows them, in its scrolling row; a tap on the font downloads it.
        ViewGroup row = (ViewGroup) ((ViewGroup) panel.getChildAt(0)).getChildAt(0);
        row.getChildAt(1).performClick();
        View button = row.getChildAt(1).findViewById(com.galnovio.wonderfiesource.R.id.tv_dl);
        // Once saved, the font needs no button; a tap on it then chooses it.
        waitFor(() -> button.getVisibility() == View.GONE);
        assertTrue(new DownloadedTemplateStore().isDownloaded(serif));
        assertEquals(new File(fonts, "Serif.ttf").length(), new File(serif.getFinalPath()).length());
        row.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, row.getChildAt(1).findViewById(com.galnovio.wonderfiesource.R.id.iv_arrow).getVisibility());
        assertEquals(View.INVISIBLE, row.getChildAt(0).findViewById(com.galnovio.wonderfiesource.R.id.iv_arrow).getVisibility());
    }

    /** Runs the main looper until the condition holds (or about 30 s pass). */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 1500 && !met; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    private static void png(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The grid's own adapter (the header grid wraps it and pads the last row). */
    private static android.widget.ListAdapter scenes(GridView grid) {
        return ((android.widget.WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
    }

    @Test
    public void sceneShopDownloadsAServerSceneThatTheBackgroundEditorShows() throws Exception {
        File scene = new File(startGateway(), "scene/Beach");
        png(new File(scene, "thumb.png"), 8, 12);
        png(new File(scene, "bg.png"), 30, 40);
        png(new File(scene, "front.png"), 30, 40);
        ChangeBackgroundActiviy editor = openBackgroundEditor();
        // The editor opens on its background panel; its first entry, "download more", opens the shop for a result.
        ViewGroup panel = (ViewGroup) ((ViewGroup) editor.findViewById(com.galnovio.wonderfiesource.R.id.ll_sub_content)).getChildAt(0);
        panel.getChildAt(0).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(editor).getNextStartedActivityForResult();
        SceneShopActivity shop = Robolectric.buildActivity(SceneShopActivity.class, opened.intent).setup().get();

        GridView grid = shop.findViewById(com.galnovio.wonderfiesource.R.id.gv_scene);
        waitFor(() -> grid.getAdapter() != null && scenes(grid).getCount() == 1);
        View cell = scenes(grid).getView(0, null, grid);
        cell.findViewById(com.galnovio.wonderfiesource.R.id.iv_temp_image).performClick();
        Button use = cell.findViewById(com.galnovio.wonderfiesource.R.id.btn_use);
        String useText = WFApp.getInstance().getString(com.galnovio.wonderfiesource.R.string.wf_source_use);
        waitFor(() -> useText.equals(use.getText().toString()));
        use.performClick();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(shop).getResultCode());

        // Back in the editor the scene's downloaded background is shown.
        shadowOf(editor).receiveResult(opened.intent, android.app.Activity.RESULT_OK, shadowOf(shop).getResultIntent());
        ImageView background = editor.findViewById(com.galnovio.wonderfiesource.R.id.iv_background);
        android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) background.getDrawable()).getBitmap();
        assertEquals(30, shown.getWidth());
        assertEquals(40, shown.getHeight());
    }

    /**
     * The phone's camera: it focuses at once and a shot is a real JPEG (Robolectric's camera hands over no bytes): a
     * black left half beside a grey right half, a sharp edge down the middle.
     */
    @org.robolectric.annotation.Implements(android.hardware.Camera.class)
    public static class ShadowCameraTakingJpegs extends org.robolectric.shadows.ShadowCamera {
        @org.robolectric.annotation.Implementation
        @Override
        protected void autoFocus(android.hardware.Camera.AutoFocusCallback callback) {
            callback.onAutoFocus(true, null);
        }

        @org.robolectric.annotation.Implementation
        @Override
        protected void takePicture(android.hardware.Camera.ShutterCallback shutter,
                android.hardware.Camera.PictureCallback raw, android.hardware.Camera.PictureCallback jpeg) {
            java.io.ByteArrayOutputStream shot = new java.io.ByteArrayOutputStream();
            android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(640, 480, android.graphics.Bitmap.Config.ARGB_8888);
            picture.eraseColor(0xff808080);
            int[] black = new int[320 * 480];
            java.util.Arrays.fill(black, 0xff000000);
            picture.setPixels(black, 0, 320, 0, 0, 320, 480);
            picture.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, shot);
            jpeg.onPictureTaken(shot.toByteArray(), null);
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ShadowCameraTakingJpegs.class)
    public void cameraPhotoIsSavedWithItsBeautifiedCopyAndPreviewed() throws Exception {
        com.galnovio.fiedora_cn.StartApp.provideHostStorage();
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // Settings: beautify after the shot (whitening and smoothing on) and keep the original.
        com.galnovio.wonderfie.activity.Settings.setGraphLateBeauty(true);
        com.galnovio.wonderfie.activity.Settings.setGraphSaveOriginal(true);
        com.galnovio.wonderfie.gui.CameraActivity camera = Robolectric.buildActivity(com.galnovio.wonderfie.gui.CameraActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), com.galnovio.wonderfie.gui.CameraActivity.class)
                        .putExtra("UseFor", "Normal")).setup().get();
        android.view.SurfaceView preview = camera.findViewById(com.galnovio.wonderfiesource.R.id.cv_camera);
        ((android.view.SurfaceHolder.Callback) preview).surfaceCreated(preview.getHolder());
        ((android.view.SurfaceHolder.Callback) preview).surfaceChanged(preview.getHolder(), 0, 480, 640);
        View loading = camera.findViewById(com.galnovio.wonderfiesource.R.id.ll_loading);
        waitFor(() -> loading.getVisibility() == View.GONE);

        camera.findViewById(com.galnovio.wonderfiesource.R.id.iv_ok).performClick();
        Intent[] shown = new Intent[1];
        waitFor(() -> (shown[0] = shadowOf(camera).getNextStartedActivity()) != null);
        assertEquals("com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity", shown[0].getComponent().getClassName());
        String beautified = shown[0].getStringExtra("filepath");
        assertTrue(beautified, beautified.endsWith("_1.jpg"));
        android.graphics.Bitmap copy = android.graphics.BitmapFactory.decodeFile(beautified);
        assertEquals(640, copy.getWidth());
        assertEquals(480, copy.getHeight());
        // Beautified: the edge is softened (a far smaller step across it) and the picture is lighter.
        android.graphics.Bitmap original = android.graphics.BitmapFactory.decodeFile(shown[0].getStringExtra("originalpath"));
        int sharpStep = android.graphics.Color.red(original.getPixel(320, 240)) - android.graphics.Color.red(original.getPixel(319, 240));
        int softStep = android.graphics.Color.red(copy.getPixel(320, 240)) - android.graphics.Color.red(copy.getPixel(319, 240));
        assertTrue(sharpStep + " -> " + softStep, sharpStep > 100 && softStep < sharpStep / 3);
        int dark = android.graphics.Color.red(original.getPixel(100, 240));
        int lightened = android.graphics.Color.red(copy.getPixel(100, 240));
        assertTrue(dark + " -> " + lightened, lightened > dark + 50);
    }
}
