/*
 * Drives the book screens end to end under Robolectric with native graphics, so views draw real
 * pixels that tests can sample. Each test builds activities with
 * Robolectric.buildActivity(...).setup(), acts on them by clicks, item clicks or raw touch events,
 * and reads started intents, results, dialogs and popups back through shadows. Screens that load
 * on background threads are awaited with waitFor, which polls a condition while advancing the main
 * looper. Tests that need the server start it through BookDataJobsTest.startGateway and stop it in
 * a finally block. The database field is reset before every test so each one opens its own store.
 */
package com.galnovio.wonderfie.book.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.galnovio.fiedora_cn.StartApp.drawn;
import static com.galnovio.fiedora_cn.StartApp.pixelsNear;
import static com.galnovio.fiedora_cn.StartApp.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.fiedora_cn.StartApp;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.api2.HttpRequest;
import com.galnovio.wonderfie.appwidget.AppWidgetPrefs;
import com.galnovio.wonderfie.appwidget.AppWidgetSettingActivity;
import com.galnovio.wonderfie.book.api.AlbumUploader;
import com.galnovio.wonderfie.book.cache.AlbumTextInputHelper;
import com.galnovio.wonderfie.book.cache.BookCommentStore;
import com.galnovio.wonderfie.book.cache.BookCounterLoader;
import com.galnovio.wonderfie.book.cache.BookLikeDb;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.cache.HomeBackgroundDb;
import com.galnovio.wonderfie.book.cache.TagCache;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.gui.SettingActivity;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.source.BookDataJobsTest;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.galnovio.wonderfie.source.mag.MagazineTemplateActivity;
import com.galnovio.wonderfie.template.adapter.TemplateAdapter;
import com.galnovio.wonderfie.source.mag.MagazineTemplateDetailActivity;
import com.galnovio.wonderfie.view.filpview.FlipView;
import com.galnovio.wonderfie.view.horizontallist.HListView;
import com.galnovio.wonderfiebook.R;

import org.json.JSONArray;
import org.json.JSONObject;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.GatewayServer;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Book screens run through their own loaders, the local store and the stand-in gateway (stubs/server) on
 * the port config.ini names: shelf (open, select and delete), reader (article tap, page edit, fold mode), tag picker,
 * home/share/widget pickers, comments, explore, abuse, likes, album messages, my works, free-layout maker,
 * article text with live input, text editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookGuiJobsTest {

    /** The loaders work on their own threads and answer through runOnUiThread. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times. Each round sleeps 20 ms so background loaders can run, then
        // advances the paused main looper by 20 ms so their runOnUiThread posts and delayed
        // messages run. That is about 10 s of real sleep at worst. It returns quietly when time
        // runs out, so callers assert the condition again afterwards to get a failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Each test starts on a fresh device: the app keeps one database connection for the process. */
    @Before
    public void freshDatabase() throws Exception {
        // The field is not public, so it is reached through reflection.
        Field database = DatabaseHelper.class.getDeclaredField("database");
        database.setAccessible(true);
        // Field.set ignores the object argument for a static field and uses it for an instance
        // field, so passing the singleton works for either.
        database.set(DatabaseHelper.getInstance(), null);
    }

    /** Albums in a grid with a load-more footer, 0 before its adapter is set. */
    private static int albumsShown(View grid) {
        // getOriginalAdapter is the list's own adapter, without the header/footer wrapper, so a
        // load-more footer is not counted. A null grid, or one whose adapter is not set yet,
        // counts as 0; a grid of another type throws ClassCastException.
        ListAdapter albums = grid == null ? null : ((GridViewWithHeaderAndFooter) grid).getOriginalAdapter();
        return albums == null ? 0 : albums.getCount();
    }

    @Test
    public void shelfOpensTheTappedAlbumInTheReader() throws Exception {
        // setup() runs create, start, post-create, resume and visible, so the shelf's loader has
        // already been started here.
        BookListMainActivity activity = Robolectric.buildActivity(BookListMainActivity.class).setup().get();
        final GridView grid = activity.findViewById(R.id.gv_myshelf);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);

        // The shelf of "all books" starts with the preset album (seq -1).
        grid.performItemClick(null, 0, 0);
        // getNextStartedActivity pops the intent the activity started. It would return null, and
        // the next line would throw, if nothing was started.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), opened.getComponent().getClassName());
        // The default of 0 is used only when the extra is missing, so reading -1 shows that the
        // preset album's seq was passed.
        assertEquals(-1, opened.getIntExtra("album_seq", 0));
    }

    @Test
    public void shelfSelectionDeletesTheAlbumHereAndOnTheServer() throws Exception {
        // Returns the directory the published album's files come from; publishAlbum takes it.
        File files = BookDataJobsTest.startGateway();
        try {
            WFApp.getInstance().init();
            String nbr = BookDataJobsTest.publishAlbum(files, "Ann");
            // Signing in starts a shelf sync on another thread, so the album reaches the local
            // repository only later; hence the wait.
            MemberManager.getInstance().login();
            waitFor(() -> new BookRepository().findBookByNbr(nbr) != null);
            // The local seq is what the grid's MyBook items carry, and coverOf matches cells by
            // it.
            int albumSeq = new BookRepository().findBookByNbr(nbr).getSeq();

            BookListMainActivity shelf = Robolectric.buildActivity(BookListMainActivity.class).setup().get();
            final GridView grid = shelf.findViewById(R.id.gv_myshelf);
            // The preset album, Ann's album and the "make" cell.
            waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
            // A long press starts the selection with that album; delete asks first.
            View cover = coverOf(grid, albumSeq);
            // The long-click listener is called directly with the cell view and its position,
            // since Robolectric has no long-press gesture; coverOf laid the grid out so
            // getPositionForView can resolve the cell.
            grid.getOnItemLongClickListener().onItemLongClick(grid, cover, grid.getPositionForView(cover), 0);
            shelf.findViewById(R.id.btn_delete).performClick();
            // The confirm dialog's layout comes from the basic module, so its button id is taken
            // from that module's R class.
            ShadowDialog.getLatestDialog().findViewById(com.galnovio.wonderfiebasic.R.id.btn_positive).performClick();
            // Deletion runs off the main thread, so the count of 2 (preset album plus the "make"
            // cell) is awaited before it is asserted.
            waitFor(() -> grid.getAdapter().getCount() == 2);
            assertEquals(2, grid.getAdapter().getCount());
            assertEquals(null, new BookRepository().findBookByNbr(nbr));
            // Parses the server's stat answer for the album number and checks its RetCode against
            // 0.
            assertEquals(0, new JSONObject(new AlbumUploader().fetchStat(nbr)).getInt("RetCode"));
        } finally {
            // Stopping in finally frees the server even when an assertion fails, so the next test
            // can start it again.
            GatewayServer.stop();
        }
    }

    @Test
    public void readerShowsThePresetAlbum() throws Exception {
        // MainActivity's start creates the cache tables the page templates are read through.
        WFApp.getInstance().init();
        // album_seq -1 selects the preset album, the same value the shelf sends for it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookActivity.class);
        intent.putExtra("album_seq", -1);
        BookActivity activity = Robolectric.buildActivity(BookActivity.class, intent).setup().get();
        // Runs what setup() posted to the main looper, so the title is filled in before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        TextView title = activity.findViewById(R.id.title_tv_title);
        assertEquals("Sample album", title.getText().toString());
    }

    @Test
    public void readerInFoldModeShowsAPageTheScreenWideAndTurnsItBySwipe() throws Exception {
        WFApp.getInstance().init();
        // Settings → "book animation" → "fold"; then the shelf opens the preset album (two pages).
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Opens the animation choice dialog; item 1 of its list is the one the test picks.
        settings.findViewById(R.id.ll_book_animation).performClick();
        // performItemClick on the dialog's ListView reaches its click listener, which stores the
        // choice and dismisses the dialog.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        BookListMainActivity shelf = Robolectric.buildActivity(BookListMainActivity.class).setup().get();
        final GridView grid = shelf.findViewById(R.id.gv_myshelf);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        grid.performItemClick(null, 0, 0);
        // The reader is built from the intent the shelf actually started, so it gets the same
        // extras a real tap sends.
        BookActivity reader = Robolectric.buildActivity(BookActivity.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The page is as wide as the screen and half as high again, as in the curl mode.
        View screen = reader.getWindow().getDecorView();
        // The first child of bookview is the page view the chosen mode puts there.
        View page = ((ViewGroup) reader.findViewById(R.id.bookview)).getChildAt(0);
        assertTrue(page instanceof FlipView);
        assertEquals(screen.getWidth(), page.getWidth());
        // Integer arithmetic: a 1080 px wide screen gives 1080 * 3 / 2 = 1620 px.
        assertEquals(screen.getWidth() * 3 / 2, page.getHeight());
        // A swipe up through the window turns to page 2; the scroll view around the page does not take it.
        int[] at = new int[2];
        page.getLocationInWindow(at);
        // Horizontally the touch is at the page's centre, in window coordinates.
        float x = at[0] + page.getWidth() / 2f;
        // Vertically it is 80 % of the way down the part of the page that is inside the window.
        // For example, a 1620 px page starting at y 100 on a 1920 px screen gives min(1620, 1820)
        // * 0.8 = 1296, so y = 1396 and the touch stays on screen even when the page runs past the
        // bottom.
        float y = at[1] + Math.min(page.getHeight(), screen.getHeight() - at[1]) * 0.8f;
        // Events go through the activity so the whole view tree sees them, including the scroll
        // view around the page.
        reader.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, each raising the finger by width/20 at 10 ms intervals, for half a width
            // in total. With a width of 1080 each step is 54 px and the drag covers 540 px.
            reader.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, x, y - i * page.getWidth() / 20f, 0));
        }
        // Lifts the finger at the last move's point; the gap from 100 ms to 120 ms keeps the
        // gesture a drag rather than a tap.
        reader.dispatchTouchEvent(MotionEvent.obtain(0, 120, MotionEvent.ACTION_UP, x, y - page.getWidth() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> shown = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any TextView whose text contains "2/2", ignoring case;
        // exactly one match means the counter shows the second of two pages.
        screen.findViewsWithText(shown, "2/2", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
    }

    /** A picture file of one colour. */
    private static File picture(int color, int width, int height) throws Exception {
        // JPEG is lossy, so the colour read back is only close to the one written; the near()
        // check allows for that.
        File file = File.createTempFile("picture", ".jpg");
        // Every pixel gets the same colour, so any point sampled on the page shows it.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** What the reader's pages draw at their centre. */
    private static int pageCentre(BookActivity reader) {
        // drawn renders bookview into a bitmap; only its centre pixel is read, so margins and
        // edges do not matter.
        Bitmap pages = drawn(reader.findViewById(R.id.bookview));
        return pages.getPixel(pages.getWidth() / 2, pages.getHeight() / 2);
    }

    private static boolean near(int a, int b) {
        // Sums the absolute red, green and blue differences and ignores alpha. For example,
        // rgb(220,20,60) against rgb(214,24,58) gives 6 + 4 + 2 = 12, under 40, so they count as
        // near.
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 40;
    }

    @Test
    public void readerShowsThePageAsEditedOnReturnFromThePageEditor() throws Exception {
        // "{}" is a layers object with no pages in it.
        editPageInTheReader("{}");
    }

    /** An album synced without layers stores them empty; its pages edit all the same. */
    @Test
    public void readerEditsAPageOfAnAlbumStoredWithoutLayers() throws Exception {
        // An empty string instead of a JSON object exercises the path for an album stored with no
        // layers.
        editPageInTheReader("");
    }

    private void editPageInTheReader(String layers) throws Exception {
        StartApp.provideHostStorage();
        WFApp.getInstance().init();
        // A one-page free-layout album: a photo in the page's layout, and the page file, crimson.
        File photo = picture(Color.rgb(0, 128, 128), 64, 48);
        File page = picture(Color.rgb(220, 20, 60), 64, 96);
        // The config holds one item keyed "0" with template seq -11, one image (the teal photo)
        // and no texts; the editor reads the page's layout from here.
        String config = new JSONObject().put("magTempSeq", -9999).put("items", new JSONObject().put("0", new JSONObject()
                .put("tempSeq", -11).put("images", new JSONArray().put(new JSONObject().put("filepath", photo.getPath())))
                .put("texts", new JSONArray()))).toString();
        // The crimson file is both the cover and the only page; the -9999 passed here is the same
        // magTempSeq written into the config.
        int seq = new BookRepository().insertBook("Trip", page.getPath(), Collections.singletonList(page.getPath()),
                config, layers, -9999, 0, false);
        BookListMainActivity shelf = Robolectric.buildActivity(BookListMainActivity.class).setup().get();
        final GridView grid = shelf.findViewById(R.id.gv_myshelf);
        // More than one cell means the inserted album has been loaded beside the preset one.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 1);
        View cover = coverOf(grid, seq);
        // Clicking with the real cell view and its position makes the shelf resolve the album as
        // it does for a finger tap.
        grid.performItemClick(cover, grid.getPositionForView(cover), 0);
        BookActivity reader = Robolectric.buildActivity(BookActivity.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
        // Pages load off the main thread, so the test waits until crimson is drawn before
        // asserting it.
        waitFor(() -> near(Color.rgb(220, 20, 60), pageCentre(reader)));
        assertTrue(near(Color.rgb(220, 20, 60), pageCentre(reader)));

        // Menu → "edit page" → another layout → OK, back in the reader.
        reader.findViewById(R.id.title_iv_menu).performClick();
        // The menu is a popup whose content is a ListView; Robolectric's application shadow keeps
        // the latest popup window.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        int item = 0;
        // Entries are maps with a "name" key; the search by label keeps the test working if the
        // menu's order changes.
        while (!reader.getString(R.string.wf_book_shelf_edit_page).equals(((Map<?, ?>) menu.getAdapter().getItem(item)).get("name"))) {
            item++;
        }
        menu.performItemClick(null, item, 0);
        // The editor is started after work on another thread, so the test waits for its intent
        // before popping it.
        waitFor(() -> shadowOf(reader).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult edit = shadowOf(reader).getNextStartedActivityForResult();
        // The editor is built from the reader's own intent, so it gets the album and page that the
        // reader passed.
        FreeCombMagEditActivity editor = Robolectric.buildActivity(FreeCombMagEditActivity.class, edit.intent).setup().get();
        HListView layouts = editor.findViewById(R.id.gv_temp);
        // The layouts are ready only when the adapter is set and one layout is marked as selected.
        waitFor(() -> layouts.getAdapter() != null && ((TemplateAdapter) layouts.getAdapter()).getSelectedPosition() >= 0);
        // Picks a different layout from the current one: if position 0 is selected it taps 1,
        // otherwise it taps 0 (for example, selected 3 taps 0).
        layouts.performItemClick(null, ((TemplateAdapter) layouts.getAdapter()).getSelectedPosition() == 0 ? 1 : 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The screen shows the page in its new layout before the user taps OK.
        screenOf(editor);
        // The view whose id is 1 is the one clicked to confirm the edit.
        editor.findViewById(1).performClick();
        // Saving finishes the editor only after its work is done, so the test waits for
        // isFinishing.
        waitFor(editor::isFinishing);
        // Robolectric does not route results between activities, so the editor's result code and
        // intent are handed to the reader by hand.
        shadowOf(reader).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        // The reader shows the saved page, not the old one.
        String saved = new BookRepository().findBookBySeq(seq).getPagesJson().getString(0);
        Bitmap edited = BitmapFactory.decodeFile(saved);
        int expected = edited.getPixel(edited.getWidth() / 2, edited.getHeight() / 2);
        // The new page must differ from the old crimson one; otherwise the last wait would pass
        // without proving anything.
        assertFalse(near(Color.rgb(220, 20, 60), expected));
        // The reader reloads asynchronously, so the test waits until its centre matches the saved
        // page's centre.
        waitFor(() -> near(expected, pageCentre(reader)));
        assertTrue(near(expected, pageCentre(reader)));
    }

    @Test
    public void tapOnAnArticleInTheReaderOpensItsText() throws Exception {
        WFApp.getInstance().init();
        // The page file is empty; only its path is stored, and the tap is resolved from the
        // layers, not from the image.
        File page = File.createTempFile("page", ".jpg");
        // Page "0" has one article layer at (0,0) sized 640×960; its Extra is a JSON string whose
        // text the article screen shows.
        String layers = new JSONObject().put("0", new JSONArray().put(new JSONObject().put("type", "article")
                .put("l", 0).put("t", 0).put("w", 640).put("h", 960).put("Extra", "{\"text\":\"Once upon a time\"}"))).toString();
        int seq = new BookRepository().insertBook("Story", page.getPath(), Collections.singletonList(page.getPath()),
                "{\"items\":{}}", layers, -9999, 0, false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookActivity.class).putExtra("album_seq", seq);
        BookActivity reader = Robolectric.buildActivity(BookActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // A tap in the middle of the page lands on the article.
        View pages = reader.findViewById(R.id.bookview);
        // The centre of bookview falls inside an article that covers the whole page.
        float x = pages.getWidth() / 2f;
        float y = pages.getHeight() / 2f;
        // DOWN at 0 ms and UP at 10 ms at the same point make a short tap with no movement.
        pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // A null here would mean the tap did not reach the article layer.
        Intent opened = shadowOf(reader).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The article screen is built from the intent the reader started, so it reads the Extra
        // the reader put there.
        ArticleDetailActivity article = Robolectric.buildActivity(ArticleDetailActivity.class, opened).setup().get();
        assertEquals("Once upon a time", ((TextView) article.findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void tapOnAnImageInTheReaderOpensItFullScreen() throws Exception {
        WFApp.getInstance().init();
        File photo = File.createTempFile("photo", ".jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            // A new ARGB_8888 bitmap is transparent, and its JPEG has no alpha; only the width of
            // 64 matters later.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        String layers = new JSONObject().put("0", new JSONArray().put(new JSONObject().put("type", "image")
                .put("l", 0).put("t", 0).put("w", 640).put("h", 960).put("Extra", "{\"attach\":\"" + photo.getPath() + "\"}"))).toString();
        int seq = new BookRepository().insertBook("Photo", photo.getPath(), Collections.singletonList(photo.getPath()),
                "{\"items\":{}}", layers, -9999, 0, false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookActivity.class).putExtra("album_seq", seq);
        BookActivity reader = Robolectric.buildActivity(BookActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View pages = reader.findViewById(R.id.bookview);
        float x = pages.getWidth() / 2f;
        float y = pages.getHeight() / 2f;
        pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // Tapping the centre lands on the full-page image layer.
        Intent opened = shadowOf(reader).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The tap opened the image, so the title bar does not slide away as well.
        assertNull(reader.findViewById(R.id.ll_booktitle).getAnimation());
        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, opened).setup().get();
        // The detail screen's image is the first child of the content frame.
        ImageView shown = (ImageView) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
        // Decoding is asynchronous, so the test waits until a BitmapDrawable is set.
        waitFor(() -> shown.getDrawable() instanceof BitmapDrawable);
        // A width of 64 shows that the written photo was decoded, not a placeholder.
        assertEquals(64, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void shelfTagPickerReturnsTheTappedTag() throws Exception {
        // addTag returns the new tag's seq, which the picker must hand back.
        int travel = new TagCache().addTag("Travel");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookTagActivity.class);
        // -1 as tag_seq is the value the intent carries when opening the picker here.
        intent.putExtra("tag_seq", -1);
        BookTagActivity activity = Robolectric.buildActivity(BookTagActivity.class, intent).setup().get();
        final ListView list = activity.findViewById(R.id.lv_list);
        // Two rows: the leading "all books" row and the Travel tag.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // Row 0 is the "all books" entry BookTagHandler puts first.
        list.performItemClick(null, 1, 0);
        ShadowActivity shadow = shadowOf(activity);
        // Result code, extras and finishing together show that the picker returned the choice and
        // closed.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(travel, shadow.getResultIntent().getIntExtra("tag_seq", 0));
        assertEquals("Travel", shadow.getResultIntent().getStringExtra("name"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeAlbumPickerSavesTheCheckedAlbums() throws Exception {
        BookSelectForHomeActivity activity = Robolectric.buildActivity(BookSelectForHomeActivity.class).setup().get();
        final GridView grid = activity.findViewById(R.id.gv_myshelf);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);

        // The preset album (seq -1) starts checked, as the home set defaults to [-1]. Confirm
        // writes it as the home set, which broadcasts a home refresh.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        shadowOf(activity).clickMenuItem(R.id.action_confirm);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The stored home set must be exactly the preset album.
        assertEquals(Collections.singletonList(-1), new HomeBackgroundDb().getHomeBookSeqs());
        boolean refreshed = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // OR-ing over all broadcasts accepts the refresh wherever it falls among them.
            refreshed |= "com.galnovio.wonderfie.action.home.bg.refresh".equals(sent.getAction());
        }
        assertTrue(refreshed);
    }

    @Test
    public void homeSetKeepsThePresetAlbumBesideAnOwnOneWhenCheckedAtSignIn() throws Exception {
        File page = picture(Color.RED, 60, 90);
        // Inserts an album with its page as cover; the values passed here give it no template.
        int own = new BookRepository().insertBook("Trip", page.getPath(), Collections.singletonList(page.getPath()),
                "{}", "", 0, 0, true);
        // The home set starts as the preset album (-1); the member adds an own album beside it.
        HomeBackgroundDb home = new HomeBackgroundDb();
        // Adds the own album to the default home set [-1], making it [-1, own].
        home.addHomeBook(own);
        // At sign-in the home screen drops the albums that are no longer there.
        home.pruneInvalidSeqs(home.getHomeBookSeqs());
        assertEquals(Arrays.asList(-1, own), home.getHomeBookSeqs());
    }

    /** The grid's cell showing that album, laid out as the screen shows it. */
    private static View coverOf(GridView grid, int albumSeq) {
        // Measuring and laying out at an exact 1080×1920 makes the grid create its child cells,
        // which it does not do before layout.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // A child's index is offset by the first visible position to get its adapter position;
            // non-MyBook items such as the "make" cell are skipped.
            Object book = grid.getItemAtPosition(grid.getFirstVisiblePosition() + i);
            if (book instanceof MyBook && ((MyBook) book).getSeq() == albumSeq) {
                // rl_main inside the cell is the view that carries the click and long-click
                // handling used by the tests.
                return grid.getChildAt(i).findViewById(R.id.rl_main);
            }
        }
        // Fails when the album is not among the laid-out children, for example when it lies beyond
        // the first screen of cells.
        throw new AssertionError("album " + albumSeq + " not shown");
    }

    @Test
    public void widgetAlbumPickerShowsTheTappedAlbum() throws Exception {
        File files = BookDataJobsTest.startGateway();
        try {
            WFApp.getInstance().init();
            String nbr = BookDataJobsTest.publishAlbum(files, "Ann");
            // Signing in syncs the member's album onto the shelf.
            MemberManager.getInstance().login();
            // Login syncs the shelf on another thread, so the test waits until the album is in the
            // local repository.
            waitFor(() -> new BookRepository().findBookByNbr(nbr) != null);
            int albumSeq = new BookRepository().findBookByNbr(nbr).getSeq();

            // The widget's option button opens its settings; "custom" picks one album.
            AppWidgetSettingActivity settings = Robolectric.buildActivity(AppWidgetSettingActivity.class).setup().get();
            settings.findViewById(R.id.ll_custom).performClick();
            ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
            // The picker must be started for result with request code 14109, which the settings
            // screen then matches in its result handling.
            assertEquals(14109, pick.requestCode);
            BookSingleSelectActivity picker = Robolectric.buildActivity(BookSingleSelectActivity.class, pick.intent).setup().get();
            final GridView grid = picker.findViewById(R.id.gv_myshelf);
            // The member's albums; the preset album is not offered.
            waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);

            // A click on the cover checks that album.
            coverOf(grid, albumSeq).performClick();
            shadowOf(picker).clickMenuItem(R.id.action_confirm);
            assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
            // The picker's result intent is handed back to the settings screen, which stores the
            // widget's choice.
            shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
            // Mode 0 with the album seq stored is what choosing a single album produces.
            assertEquals(0, AppWidgetPrefs.getMode());
            assertEquals(albumSeq, AppWidgetPrefs.getAlbumSeq());
        } finally {
            GatewayServer.stop();
        }
    }

    @Test
    public void widgetTagPickerSkipsAnEmptyTagAndSetsTheTappedOne() throws Exception {
        TagCache tags = new TagCache();
        // "Empty" gets no detail rows, so it holds no albums.
        tags.addTag("Empty");
        int travel = tags.addTag("Travel");
        // Adds one detail row to Travel at the next free index, with an empty value and -1; that
        // is enough for Travel to count as holding an album.
        tags.insertTagDetail(travel, tags.nextTagIndex(), "", -1);

        AppWidgetSettingActivity settings = Robolectric.buildActivity(AppWidgetSettingActivity.class).setup().get();
        settings.findViewById(R.id.ll_tag).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        BookTagSelectActivity picker = Robolectric.buildActivity(BookTagSelectActivity.class, pick.intent).setup().get();
        ListView list = picker.findViewById(R.id.lv_list);
        // Both tags are listed, including the empty one.
        assertEquals(2, list.getAdapter().getCount());
        // A tag without albums can't be the widget's.
        list.performItemClick(null, 0, 0);
        assertFalse(picker.isFinishing());
        list.performItemClick(null, 1, 0);
        assertTrue(picker.isFinishing());
        shadowOf(settings).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Mode 1 with Travel's seq stored is what choosing a tag produces.
        assertEquals(1, AppWidgetPrefs.getMode());
        assertEquals(travel, AppWidgetPrefs.getTagSeq());
    }

    @Test
    public void customSharingMakesTheUncheckedAlbumPrivate() throws Exception {
        File files = BookDataJobsTest.startGateway();
        try {
            WFApp.getInstance().init();
            String nbr = BookDataJobsTest.publishAlbum(files, "Ann");
            MemberManager.getInstance().login();
            waitFor(() -> new BookRepository().findBookByNbr(nbr) != null);
            int albumSeq = new BookRepository().findBookByNbr(nbr).getSeq();
            // A published album starts public, so the later false comes from the custom sharing
            // step.
            assertTrue(new BookRepository().findBookByNbr(nbr).isPublicAllowed());

            // Settings → "share publicly" → "custom".
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            settings.findViewById(R.id.ll_share_public).performClick();
            // Item 2 of the share dialog is the custom option, which opens the album picker.
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
            Intent intent = shadowOf(settings).getNextStartedActivity();
            assertEquals(BookSelectForShareActivity.class.getName(), intent.getComponent().getClassName());
            BookSelectForShareActivity share = Robolectric.buildActivity(BookSelectForShareActivity.class, intent).setup().get();
            final GridView grid = share.findViewById(R.id.gv_myshelf);
            waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);

            // The public album starts checked; unchecking it and confirming makes it private.
            View cover = coverOf(grid, albumSeq);
            // The checkbox shows the album's starting state: public albums start checked.
            assertTrue(((CheckBox) cover.findViewById(R.id.cb_select)).isChecked());
            // A click toggles the check, leaving the album unchecked.
            cover.performClick();
            shadowOf(share).clickMenuItem(R.id.action_confirm);
            // Saving the sharing choice finishes the screen only when its work is done, so the
            // test waits.
            waitFor(share::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
            assertFalse(new BookRepository().findBookByNbr(nbr).isPublicAllowed());
        } finally {
            GatewayServer.stop();
        }
    }

    /** A camera picture of one colour: its row in the media store and its file where the store puts it. */
    private static void addPicture(String name, int colour) throws Exception {
        // The media store row needs a display name and MIME type; the store then assigns the file
        // path.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            File file = new File(row.getString(0));
            // The store's folder may not exist yet, so it is created before writing.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // A 64×48 one-colour JPEG, so the photos can later be told apart by colour.
                Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
                picture.eraseColor(colour);
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
    }

    /** The screen as the activity's window draws it. */
    private static Bitmap screenOf(Activity activity) {
        // drawn renders the decor view, so the bitmap holds the whole window as the screen shows
        // it.
        return drawn(activity.getWindow().getDecorView());
    }

    /** Lets the screen draw its frames, as a phone's does, until the condition holds, and then one frame more. */
    private static void drawnUntil(Activity activity, BooleanSupplier done) throws InterruptedException {
        // screenOf is called on each poll so a frame is drawn every round; the null check also
        // makes sure the draw took place.
        waitFor(() -> screenOf(activity) != null && done.getAsBoolean());
        // One more frame after the condition holds lets changes made in the last round reach the
        // screen.
        screenOf(activity);
    }

    @Test
    public void freeLayoutAlbumIsMadeFromTwoPhotosAndShownInTheReader() throws Exception {
        StartApp.provideHostStorage();
        WFApp.getInstance().init();
        // Teal and crimson are far apart, so the saved pages can be told apart by colour.
        int teal = Color.rgb(0, 128, 128), crimson = Color.rgb(220, 20, 60);
        addPicture("teal.jpg", teal);
        addPicture("crimson.jpg", crimson);
        // Templates → free collage → photo selection.
        MagazineTemplateActivity templates = Robolectric.buildActivity(MagazineTemplateActivity.class).setup().get();
        HListView local = templates.findViewById(R.id.lv_local);
        waitFor(() -> local.getAdapter() != null && local.getAdapter().getCount() > 0);
        // Taps the first local template, which opens photo selection.
        local.performItemClick(null, 0, 0);
        Intent intent = shadowOf(templates).getNextStartedActivity();
        FreeCombMagSelectImageActivity select = Robolectric.buildActivity(FreeCombMagSelectImageActivity.class, intent).setup().get();
        RecyclerView photos = select.findViewById(R.id.rv_worklist);
        // Three items: the day header and the two photos.
        waitFor(() -> photos.getAdapter() != null && photos.getAdapter().getItemCount() == 3);
        // Measuring and laying out makes the RecyclerView bind view holders, which
        // findViewHolderForAdapterPosition needs.
        photos.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        photos.layout(0, 0, 1080, 1920);
        // Row 0 is the day header.
        photos.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image).performClick();
        photos.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.image).performClick();
        select.findViewById(R.id.btn_next).performClick();
        intent = shadowOf(select).getNextStartedActivity();
        // Both photo paths must reach the maker.
        assertEquals(2, intent.getStringArrayListExtra("selectedPaths").size());

        // The maker lays the photos out on pages, then saves them as a new album shown in the reader.
        FreeCombMagMainActivity maker = Robolectric.buildActivity(FreeCombMagMainActivity.class, intent).setup().get();
        TextView pageCount = maker.findViewById(R.id.tv_allpage);
        // The page counter is filled only once the maker has laid out the photos on pages.
        waitFor(() -> pageCount.getText().length() > 0);
        // The page list slides open beside the page; a tap on the first page shows it in the maker.
        androidx.drawerlayout.widget.DrawerLayout drawer = maker.findViewById(R.id.id_drawerLayout);
        View list = maker.findViewById(R.id.id_left_menu);
        // The drawer is fully open only when its list has slid to left 0, not just when it is
        // marked open.
        drawnUntil(maker, () -> drawer.isDrawerOpen(Gravity.LEFT) && list.getLeft() == 0);
        // The first child of the page list is the first page.
        tap(((GridView) maker.findViewById(R.id.gv_list)).getChildAt(0));
        ViewGroup slots = maker.findViewById(R.id.rl_mypic);
        // Waits until the drawer is gone and the page has at least one photo slot with a width, so
        // a tap on it hits something.
        drawnUntil(maker, () -> !drawer.isDrawerVisible(Gravity.LEFT) && slots.getChildCount() > 0 && slots.getChildAt(0).getWidth() > 0);
        // A tap on the page's photo opens its menu; "add text" opens the text editor, whose text comes onto the page.
        tap(slots.getChildAt(0));
        // The photo menu is also a popup whose content is a ListView of maps with a "name" key.
        ListView photoMenu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        int entry = 0;
        // Looks the entry up by label so the test does not depend on menu order.
        while (!maker.getString(R.string.wf_book_make_text_add).equals(((Map<?, ?>) photoMenu.getAdapter().getItem(entry)).get("name"))) {
            entry++;
        }
        // Clears started activities so the next one popped is the text editor and nothing earlier.
        shadowOf(maker).clearNextStartedActivities();
        tap(photoMenu.getChildAt(entry));
        ShadowActivity.IntentForResult typing = shadowOf(maker).getNextStartedActivityForResult();
        BookTextEditActivity typed = Robolectric.buildActivity(BookTextEditActivity.class, typing.intent).setup().get();
        ((EditText) typed.findViewById(android.R.id.input)).setText("Hello");
        tap(typed.findViewById(R.id.iv_yes));
        // The editor's result is handed to the maker by hand, because Robolectric does not route
        // results.
        shadowOf(maker).receiveResult(typing.intent, shadowOf(typed).getResultCode(), shadowOf(typed).getResultIntent());
        // The text panel's font button shows the fonts and colours, where orange colours the text. ✓ keeps the page
        // and slides the list open again, where SAVE saves the album.
        HListView colours = maker.findViewById(R.id.mag_edit_txt_tab).findViewById(R.id.hlv_color);
        // Item 6 of the colour adapter is a colour string; it is parsed so the page can later be
        // checked for that colour.
        int orange = Color.parseColor((String) colours.getAdapter().getItem(6));
        tap(maker.findViewById(R.id.iv_txt_tab_font));
        // The seventh cell inside the colour list's first child matches adapter item 6.
        tap(((ViewGroup) ((ViewGroup) colours.getChildAt(0)).getChildAt(0)).getChildAt(6));
        // The view with id 1 inside id_center keeps the page.
        tap(maker.findViewById(R.id.id_center).findViewById(1));
        // The page is saved off the screen's thread while a progress shows; then the list slides open.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        drawnUntil(maker, () -> drawer.isDrawerOpen(Gravity.LEFT) && list.getLeft() == 0);
        // Clears started activities so the intent popped after saving is the reader's.
        shadowOf(maker).clearNextStartedActivities();
        tap(maker.findViewById(R.id.btn_save));
        // Saving asks first; the positive button from the basic module confirms.
        tap(ShadowDialog.getLatestDialog().findViewById(com.galnovio.wonderfiebasic.R.id.btn_positive));
        // The album is written off the main thread, so the test waits for the reader to be
        // started.
        waitFor(() -> shadowOf(maker).peekNextStartedActivity() != null);
        intent = shadowOf(maker).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), intent.getComponent().getClassName());
        // The new album's seq comes from the intent that opened the reader.
        MyBook made = new BookRepository().findBookBySeq(intent.getIntExtra("album_seq", 0));
        assertEquals(maker.getString(R.string.wf_book_default_name), made.getTitle());
        // The counter shown in the maker must match the number of pages saved, formatted the same
        // way.
        assertEquals(pageCount.getText().toString(), maker.getString(R.string.wf_book_make_page_all, made.getPagesJson().length()));
        // The saved pages show both photos, the first one whole with the orange text over its photo.
        Bitmap first = BitmapFactory.decodeFile(made.getPagesJson().getString(0));
        Bitmap second = BitmapFactory.decodeFile(made.getPagesJson().getString(1));
        // More than 10000 crimson-like pixels shows the first page holds the crimson photo; more
        // than 300 orange ones shows the text; no black ones shows the photo fills the page
        // without bars.
        assertTrue(pixelsNear(first, crimson) > 10000);
        assertTrue(pixelsNear(first, orange) > 300);
        assertEquals(0, pixelsNear(first, Color.BLACK));
        // The second page holds the teal photo.
        assertTrue(pixelsNear(second, teal) > 10000);

        BookActivity reader = Robolectric.buildActivity(BookActivity.class, intent).setup().get();
        // The reader opens on the first page: its photo and the orange text.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap shown = screenOf(reader);
        assertTrue(pixelsNear(shown, crimson) > 10000);
        assertTrue(pixelsNear(shown, orange) > 300);
    }

    @Test
    public void scannedCodeLogsInAndTheTypedTextArrives() throws Exception {
        BookDataJobsTest.startGateway();
        try {
            BookDataJobsTest.signUp("Ann");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleEditActivity.class)
                    .putExtras(ArticleEditActivity.newArguments(LayerExtraArticle.fromJson("{\"text\":\"Hi\"}")));
            ArticleEditActivity activity = Robolectric.buildActivity(ArticleEditActivity.class, intent).setup().get();
            // onResume asks album/textInput for the page and websocket addresses.
            waitFor(() -> !AlbumTextInputHelper.loadSavedTextInputParam().getTextUrl().isEmpty());
            // The page's calls go to the .php endpoint at the same address as the .html page.
            String page = AlbumTextInputHelper.loadSavedTextInputParam().getTextUrl().replace("textinput.html", "textinput.php");

            // The computer's page shows a pairing code, which the phone scans.
            String code = pageCall(page, "op", "new").getString("code");
            activity.findViewById(R.id.ll_text_input).performClick();
            ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(ArticleTextInputActivity.class.getName(), scan.intent.getComponent().getClassName());
            // The scan result is delivered by hand with the code under the "result" extra, as the
            // scanner screen returns it.
            shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", code));

            // Pairing is asynchronous, so the test polls until the server reports the code as
            // linked.
            waitFor(() -> pageCall(page, "op", "poll", "code", code).optBoolean("linked"));
            // Once linked, the server holds the phone's current text, "Hi".
            assertEquals("Hi", pageCall(page, "op", "poll", "code", code).getString("text"));
            pageCall(page, "op", "send", "code", code, "text", "Typed on the PC");
            final EditText input = activity.findViewById(android.R.id.input);
            // Text sent from the page reaches the phone's input field asynchronously.
            waitFor(() -> "Typed on the PC".equals(input.getText().toString()));
            assertEquals("Typed on the PC", input.getText().toString());
        } finally {
            GatewayServer.stop();
        }
    }

    /** A call the text input page makes to the stand-in server. */
    private static JSONObject pageCall(String page, String... params) {
        try {
            HttpRequest request = new HttpRequest(page);
            // Takes parameters in name/value pairs; a trailing name without a value is skipped
            // because i + 1 must be less than the length. ("op","poll","code",c) makes two
            // parameters.
            for (int i = 0; i + 1 < params.length; i += 2) {
                request.addParam(params[i], params[i + 1]);
            }
            // post must succeed before the response text is parsed as JSON.
            assertTrue(request.post());
            return new JSONObject(request.getResponseText());
        } catch (Exception e) {
            // Checked exceptions are wrapped so this can be called inside BooleanSupplier lambdas,
            // which cannot throw them.
            throw new AssertionError(e);
        }
    }

    @Test
    public void commentsArePagedInAndASignedInMemberAddsOne() throws Exception {
        File files = BookDataJobsTest.startGateway();
        try {
            // MainActivity's start creates the cache and user tables.
            WFApp.getInstance().init();
            String nbr = BookDataJobsTest.publishAlbum(files, "Ann");
            // Adds the first comment before a second member signs up.
            assertFalse(new BookCommentStore().addComment(nbr, "First!").isFailed());
            BookDataJobsTest.signUp("Bo");
            // As the login screen does after the call.
            MemberManager.getInstance().login();

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookCommentActivity.class)
                    .putExtra("albumNbr", nbr);
            BookCommentActivity activity = Robolectric.buildActivity(BookCommentActivity.class, intent).setup().get();
            final ListView list = activity.findViewById(R.id.lv_cmt);
            // The list holds the count header and the comments.
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
            assertEquals(2, list.getAdapter().getCount());

            ((EditText) activity.findViewById(R.id.et_cmt)).setText("Lovely");
            activity.findViewById(R.id.btn_send).performClick();
            waitFor(() -> list.getAdapter().getCount() == 3);
            // If sending fails, the latest toast text becomes the assertion message.
            assertEquals(ShadowToast.getTextOfLatestToast(), 3, list.getAdapter().getCount());
            // The server's counter now shows both comments.
            assertEquals(2, BookCounterLoader.loadCounter(null, nbr).getCommentCnt());
        } finally {
            GatewayServer.stop();
        }
    }

    @Test
    public void exploreListsAPublicAlbumThatOpensInDetailAndCanBeReported() throws Exception {
        File files = BookDataJobsTest.startGateway();
        try {
            WFApp.getInstance().init();
            String nbr = BookDataJobsTest.publishAlbum(files, "Ann");
            BookDataJobsTest.signUp("Bo");

            // Categories come first; each category tab pages in its public albums.
            BookExplore2Activity explore = Robolectric.buildActivity(BookExplore2Activity.class).setup().get();
            // The grid is looked up again on each poll; albumsShown gives 0 until its adapter is
            // set.
            waitFor(() -> albumsShown(explore.findViewById(R.id.gv_explore)) == 1);
            GridView grid = explore.findViewById(R.id.gv_explore);
            // Position 0 is the only album, the published one.
            grid.performItemClick(null, 0, 0);
            Intent detail = shadowOf(explore).getNextStartedActivity();
            assertEquals(BookExploreDetailActivity.class.getName(), detail.getComponent().getClassName());
            // The detail intent carries the Book as a parcelable, and its album number must be the
            // published one.
            assertEquals(nbr, ((Book) detail.getExtras().getParcelable("bookExplore")).getAlbumNbr());

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookAbuseActivity.class)
                    .putExtra("AlbumNbr", nbr);
            BookAbuseActivity abuse = Robolectric.buildActivity(BookAbuseActivity.class, intent).setup().get();
            // Sending the report finishes the screen once the call is done, so the test waits.
            shadowOf(abuse).clickMenuItem(R.id.action_send);
            waitFor(abuse::isFinishing);
            assertTrue(abuse.isFinishing());
        } finally {
            GatewayServer.stop();
        }
    }

    @Test
    public void exploreAlbumKeepsItsAttachmentMapThroughTheIntentParcel() throws Exception {
        // The detail screen resolves an image layer's attachment through the book's attaches.
        Book book = new Book();
        book.setAlbumNbr("A100");
        // The attachment map is a JSONObject from name to address; the check is that it survives
        // the parcel.
        book.setAttaches(new JSONObject().put("photo.jpg", "https://files.example/photo.jpg"));
        android.os.Parcel parcel = android.os.Parcel.obtain();
        book.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts where writing began.
        parcel.setDataPosition(0);
        Book shown = Book.CREATOR.createFromParcel(parcel);
        // The parcel is recycled only after the Book has been read back from it.
        parcel.recycle();
        assertEquals("https://files.example/photo.jpg", shown.getAttaches().getString("photo.jpg"));
    }

    @Test
    public void likeAndCommentReachTheLikersListTheOwnersMessagesAndAlbums() throws Exception {
        File files = BookDataJobsTest.startGateway();
        try {
            WFApp.getInstance().init();
            String nbr = BookDataJobsTest.publishAlbum(files, "Ann");
            BookDataJobsTest.signUp("Bo");
            Book book = new Book();
            book.setAlbumNbr(nbr);
            // An empty User stands for the owner; like() needs only the album number here.
            book.setOwner(new User());
            assertTrue(new BookLikeDb().like(null, book));
            assertFalse(new BookCommentStore().addComment(nbr, "Nice").isFailed());
            // As on another phone: the like list comes back from the server.
            new BookLikeDb().deleteLike(nbr);
            BookLikeListActivity likes = Robolectric.buildActivity(BookLikeListActivity.class).setup().get();
            // One album in the likes grid, loaded from the server.
            waitFor(() -> albumsShown(likes.findViewById(R.id.gv_myshelf)) == 1);
            assertEquals(1, albumsShown(likes.findViewById(R.id.gv_myshelf)));

            // The owner is told of both, and sees the album among their works.
            assertFalse(MemberApi.login("Ann@example.com", "secret").isFailed());
            // Signing in syncs the shelf; messages are listed for albums on it.
            MemberManager.getInstance().login();
            waitFor(() -> new BookRepository().findBookByNbr(nbr) != null);
            BookMsgListActivity messages = Robolectric.buildActivity(BookMsgListActivity.class).setup().get();
            final ListView messageList = messages.findViewById(R.id.lv_msglist);
            // Waits for at least two messages, then asserts exactly two: the like and the comment.
            waitFor(() -> messageList.getAdapter() != null && messageList.getAdapter().getCount() >= 2);
            assertEquals(2, messageList.getAdapter().getCount());

            Intent works = new Intent(RuntimeEnvironment.getApplication(), UserAlbumActivity.class)
                    .putExtra("user", User.fromCurrentSession());
            UserAlbumActivity album = Robolectric.buildActivity(UserAlbumActivity.class, works).setup().get();
            waitFor(() -> albumsShown(album.findViewById(R.id.gv_explore)) == 1);
            assertEquals(1, albumsShown(album.findViewById(R.id.gv_explore)));
        } finally {
            GatewayServer.stop();
        }
    }

    @Test
    public void tapOnTheLoadingFooterOfTheMessagesOpensNothing() throws Exception {
        File files = BookDataJobsTest.startGateway();
        try {
            WFApp.getInstance().init();
            String nbr = BookDataJobsTest.publishAlbum(files, "Ann");
            BookDataJobsTest.signUp("Bo");
            // A full page of messages, so the list offers to load more.
            for (int i = 0; i < 20; i++) {
                assertFalse(new BookCommentStore().addComment(nbr, "Nice " + i).isFailed());
            }
            assertFalse(MemberApi.login("Ann@example.com", "secret").isFailed());
            MemberManager.getInstance().login();
            waitFor(() -> new BookRepository().findBookByNbr(nbr) != null);
            BookMsgListActivity messages = Robolectric.buildActivity(BookMsgListActivity.class).setup().get();
            final ListView list = messages.findViewById(R.id.lv_msglist);
            // All 20 messages, before any load-more.
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20);

            // The network turns slow: the server takes the next call and does not answer yet.
            GatewayServer.stop();
            // The socket accepts connections on loopback port 8087 (backlog 50) but never reads
            // them, so a call there connects and then waits without an answer.
            try (ServerSocket slow = new ServerSocket(8087, 50, InetAddress.getLoopbackAddress())) {
                // Drags up through the window load more, until the loading footer shows at the list's end.
                View window = messages.getWindow().getDecorView();
                Rect shown = new Rect();
                // The list's visible rectangle in window coordinates is where the drags start and
                // end.
                list.getGlobalVisibleRect(shown);
                // At most 10 drags, stopping as soon as the footer is the last visible row.
                for (int i = 0; i < 10 && !(list.getFooterViewsCount() == 1 && list.getLastVisiblePosition() == list.getCount() - 1); i++) {
                    long t = SystemClock.uptimeMillis();
                    // Each drag starts 10 px above the bottom of the list.
                    window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.bottom - 10, 0));
                    for (int step = 1; step <= 10; step++) {
                        // Ten moves at 20 ms intervals spread over the list's height minus 20 px.
                        // A 1000 px high list moves 98 px per step.
                        window.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, shown.exactCenterX(),
                                shown.bottom - 10 - step * (shown.height() - 20) / 10f, 0));
                    }
                    // Lifts 10 px below the top, at 220 ms.
                    window.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, shown.exactCenterX(), shown.top + 10, 0));
                    // One second of looper time lets the scroll and any fling finish before the
                    // next check.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                }
                assertTrue(list.getFooterViewsCount() == 1 && list.getLastVisiblePosition() == list.getCount() - 1);
                // The footer is no message: a tap on it opens nothing, and the screen stays.
                tap(list.getChildAt(list.getChildCount() - 1));
                assertNull(shadowOf(messages).getNextStartedActivity());
                // The footer has no message behind it, so no screen opens and the list stays.
                assertFalse(messages.isFinishing());
            }
        } finally {
            GatewayServer.stop();
        }
    }

    @Test
    public void profileFollowsTheOwnerOpensChatAndListsTheirAlbums() throws Exception {
        File files = BookDataJobsTest.startGateway();
        try {
            WFApp.getInstance().init();
            BookDataJobsTest.publishAlbum(files, "Ann");
            MemberManager.getInstance().login();
            // The first member is read from the session before the second one signs in.
            User ann = User.fromCurrentSession();
            BookDataJobsTest.signUp("Bo");
            MemberManager.getInstance().login();

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class)
                    .putExtra("user", ann);
            UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
            waitFor(() -> albumsShown(profile.findViewById(R.id.gv_explore)) == 1);
            assertEquals(1, albumsShown(profile.findViewById(R.id.gv_explore)));
            final View chat = profile.findViewById(R.id.ll_chat);
            // Chat stays hidden until the viewer follows the owner.
            assertEquals(View.GONE, chat.getVisibility());

            // Following shows the chat entry, which opens the chat with Ann.
            profile.findViewById(R.id.tv_follow).performClick();
            // Following is confirmed by the server asynchronously, so the test waits for chat to
            // show.
            waitFor(() -> chat.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, chat.getVisibility());
            chat.performClick();
            Intent opened = shadowOf(profile).getNextStartedActivity();
            assertEquals("com.galnovio.wonderfiemsg.gui.ChatActivity", opened.getComponent().getClassName());
            // The chat is opened with the owner's provider value as its ChatId.
            assertEquals(ann.getProvider(), opened.getStringExtra("ChatId"));
        } finally {
            GatewayServer.stop();
        }
    }

    @Test
    public void socialPanelShowsTheCreatorAndCountsAndFollowsAndLikes() throws Exception {
        File files = BookDataJobsTest.startGateway();
        try {
            WFApp.getInstance().init();
            String nbr = BookDataJobsTest.publishAlbum(files, "Ann");
            BookDataJobsTest.signUp("Bo");
            MemberManager.getInstance().login();
            // One comment, so the panel's comment count is 1.
            assertFalse(new BookCommentStore().addComment(nbr, "Nice").isFailed());

            BookExplore2Activity explore = Robolectric.buildActivity(BookExplore2Activity.class).setup().get();
            waitFor(() -> albumsShown(explore.findViewById(R.id.gv_explore)) == 1);
            ((GridView) explore.findViewById(R.id.gv_explore)).performItemClick(null, 0, 0);
            Intent intent = shadowOf(explore).getNextStartedActivity();
            BookExploreDetailActivity detail = Robolectric.buildActivity(BookExploreDetailActivity.class, intent).setup().get();
            final TextView creator = detail.findViewById(R.id.tv_username);
            final TextView comments = detail.findViewById(R.id.tv_cmt_cnt);
            final TextView likes = detail.findViewById(R.id.tv_like_cnt);
            final TextView follow = detail.findViewById(R.id.tv_follow);
            // Waits for the creator and the count together; both come from asynchronous loads.
            waitFor(() -> "Ann".equals(creator.getText().toString()) && "1".equals(comments.getText().toString()));
            assertEquals("Ann", creator.getText().toString());
            assertEquals("1", comments.getText().toString());

            detail.findViewById(R.id.iv_like).performClick();
            // A like reaches the server and the count rises to 1.
            waitFor(() -> "1".equals(likes.getText().toString()));
            assertEquals("1", likes.getText().toString());
            follow.performClick();
            String following = detail.getString(R.string.wf_follow_ing);
            // contentEquals compares the CharSequence from getText with the following label.
            waitFor(() -> following.contentEquals(follow.getText()));
            assertEquals(following, follow.getText().toString());
        } finally {
            GatewayServer.stop();
        }
    }

    @Test
    public void giftAlbumShowsAndMakeOpensItsTemplate() throws Exception {
        File files = BookDataJobsTest.startGateway();
        try {
            WFApp.getInstance().init();
            String nbr = BookDataJobsTest.publishAlbum(files, "Ann");
            // As the gift page's bridge (GiftJs.activityTemplate) starts it.
            Magazine template = new Magazine();
            // Seq 5 must reach the detail page unchanged through the parcel.
            template.setSeq(5);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookExploreACDetailActivity.class)
                    .putExtra("magNbr", nbr).putExtra("title", "Gift").putExtra("magTemp", template);
            BookExploreACDetailActivity gift = Robolectric.buildActivity(BookExploreACDetailActivity.class, intent).setup().get();
            final TextView title = gift.findViewById(R.id.title_tv_title);
            // The title comes from the album loaded by number, not from the "Gift" extra.
            waitFor(() -> "Ann's album".equals(title.getText().toString()));
            assertEquals("Ann's album", title.getText().toString());

            // The template is not downloaded yet, so its detail page opens first.
            gift.findViewById(R.id.btn_make).performClick();
            Intent opened = shadowOf(gift).getNextStartedActivity();
            assertEquals(MagazineTemplateDetailActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(nbr, opened.getStringExtra("magNbr"));
            assertEquals(5, ((Magazine) opened.getParcelableExtra("magTemp")).getSeq());
        } finally {
            GatewayServer.stop();
        }
    }

    @Test
    public void textEditorReturnsTheEditedText() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookTextEditActivity.class)
                .putExtras(BookTextEditActivity.createTextBundle("Hello"));
        BookTextEditActivity activity = Robolectric.buildActivity(BookTextEditActivity.class, intent).setup().get();
        EditText input = activity.findViewById(android.R.id.input);
        assertEquals("Hello", input.getText().toString());

        input.setText("Hello world");
        // Confirming sets the result and carries the edited text under "result".
        activity.findViewById(R.id.iv_yes).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Hello world", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }
}
