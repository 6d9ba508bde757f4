/*
 * Drives the app's photo, web, teleprompter, camera, editor and book screens, several of its
 * views, and its image, tracking and recording libraries on the JVM under Robolectric. Most tests
 * build an activity from the intent a caller would send and feed it media-store rows, files,
 * touches, keys or camera frames. They then check started intents, results, broadcasts, drawn
 * pixels or written files. Work that loaders finish on other threads is awaited through waitFor,
 * which sleeps and drains the main looper until a condition holds. Storage is set up before every
 * test; the column test restores its shared property and the comment test stops its gateway server
 * in finally blocks.
 */
package com.galnovio.wonderfie.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.galnovio.fiedora_cn.StartApp.drawn;
import static com.galnovio.fiedora_cn.StartApp.pixelsNear;
import static com.galnovio.fiedora_cn.StartApp.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.hardware.Camera;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galnovio.graphlibray.effect.FilterPresets;
import com.galnovio.graphlibray.effect.FilterProcessor;
import com.galnovio.pictureselector.R;
import com.galnovio.tracker.KCFTracker;
import com.galnovio.tracker.RectF;
import com.galnovio.wonderfie.apn.MessageReceiver;
import com.galnovio.wonderfie.book.gui.ArticleTextInputActivity;
import com.galnovio.wonderfie.book.object.BookTextInputParam;
import com.galnovio.wonderfie.ns.HomeRedirect;
import com.galnovio.wonderfie.ns.gui.NsJs;
import com.galnovio.wonderfie.ns.gui.NsVideoActivity;
import com.galnovio.wonderfie.ns.gui.NsWebActivity;
import com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity;
import com.galnovio.wonderfie.photo.gui.PhotoSelectActivity;
import com.galnovio.wonderfie.teleprompter.dao.Article;
import com.galnovio.wonderfie.teleprompter.dao.ArticleDao;
import com.galnovio.wonderfie.teleprompter.gui.TeleprompterEditActivity;
import com.galnovio.wonderfie.teleprompter.gui.TeleprompterHomeActivity;
import com.galnovio.wonderfie.teleprompter.gui.TeleprompterTextActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The photo screens, NS pages, teleprompter, image libraries and shared views, each reached as the app reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewJobsTest {

    /** Loaders answer from their own threads through the main looper. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 250 times with a 20 ms sleep each, so a little over five seconds in all;
        // when the condition never holds the loop just ends, and the caller's next assertion is
        // what fails.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Runs whatever other threads have posted to the main looper so far, so callbacks that
            // deliver loaded data are executed between polls instead of staying queued.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void useTheDeviceMediaStore() {
        // Runs ahead of every test, before any picture is inserted or activity built, so all of
        // them work against the storage this helper sets up.
        com.galnovio.fiedora_cn.StartApp.provideHostStorage();
    }

    /** A camera picture as the device's media store holds it: a JPEG file with its row; returns its path. */
    private static String addPicture(String name) throws Exception {
        // The media-store row is inserted first so its content URI exists; the JPEG is then
        // written through that URI, and the row is read back for the file path the app passes
        // around.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A blank 40 by 30 bitmap is enough, since the tests compare paths and counts rather than
        // picture content.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The DATA column holds the file's path, which is what the screens put in their "filepath"
        // extras and what the delete tests check on disk.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            // The URI names a single row, so the first row is the picture just inserted.
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /** The photo grid, once the album has loaded. */
    private static RecyclerView photoGrid(Activity activity) throws InterruptedException {
        // Waits until the adapter is set and non-empty; after a timeout the grid is returned as it
        // is and the caller's own checks fail.
        RecyclerView grid = activity.findViewById(R.id.rv_worklist);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
        return grid;
    }

    /** The image of the grid's cell at that adapter position, as the laid-out grid shows it. */
    private static View cell(RecyclerView grid, int position) {
        // Holders exist only for laid-out rows, so the grid is measured and laid out at a fixed
        // 1080 by 1920 first; a position that still has no holder makes the lookup return null and
        // this call throw.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        // Positions count the day headers too, so the first photo of a day sits one past its
        // header.
        return ((ViewGroup) grid.findViewHolderForAdapterPosition(position).itemView).findViewById(R.id.image);
    }

    @Test
    public void myPhotosOpenTheTappedPhotoInTheGalleryPager() throws Exception {
        String older = addPicture("older.jpg");
        addPicture("newer.jpg");
        // Pushing the first picture's modification time a minute into the past fixes the order:
        // the newer picture comes first in the album and the older one second.
        new File(older).setLastModified(System.currentTimeMillis() - 60_000);

        Activity photos = Robolectric.buildActivity(com.galnovio.wonderfie.photo.gui.PhotoActivity.class).setup().get();
        RecyclerView grid = photoGrid(photos);
        // Position 0 is the day header, 1 the newer picture and 2 the older one, which is why the
        // expected path below is the older picture's.
        cell(grid, 2).performClick();
        Intent opened = shadowOf(photos).getNextStartedActivity();
        assertEquals(com.galnovio.wonderfie.photo.gui.PhotoGalleryActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(older, opened.getStringExtra("filepath"));
        // The tap is expected to pass album id 0 along with the path.
        assertEquals(0, opened.getIntExtra("album_id", -1));

        // The pager holds the whole album and opens at the tapped photo.
        Activity gallery = Robolectric.buildActivity(com.galnovio.wonderfie.photo.gui.PhotoGalleryActivity.class, opened).setup().get();
        androidx.viewpager.widget.ViewPager pager = gallery.findViewById(R.id.vp_photo);
        waitFor(() -> pager.getAdapter() != null);
        // Two photos in the album, and the older one, second in newest-first order, is index 1 of
        // the pager.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void pickerReturnsTheTappedPhotoToItsCaller() throws Exception {
        String older = addPicture("older.jpg");
        String newer = addPicture("newer.jpg");
        new File(older).setLastModified(System.currentTimeMillis() - 60_000);

        Activity picker = Robolectric.buildActivity(PhotoSelectActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PhotoSelectActivity.class)).setup().get();
        RecyclerView grid = photoGrid(picker);
        // One day header, then the photos newest first.
        assertEquals(3, grid.getAdapter().getItemCount());
        // Position 1 is the first photo after the header, the newer picture, so its path is the
        // expected result.
        cell(grid, 1).performClick();

        // A plain tap in the picker ends the screen with RESULT_OK and the path, instead of
        // opening a viewer.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(newer, shadowOf(picker).getResultIntent().getStringExtra("filepath"));
    }

    @Test
    public void pickerLongPressSelectsSeveralPhotosAndDeletesThem() throws Exception {
        String first = addPicture("first.jpg");
        String second = addPicture("second.jpg");
        Activity picker = Robolectric.buildActivity(PhotoSelectActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PhotoSelectActivity.class)).setup().get();
        RecyclerView grid = photoGrid(picker);

        // A long press starts the selection with that photo; a tap adds the other.
        cell(grid, 1).performLongClick();
        // Once the long press has started selection mode, a tap on position 2 adds that photo
        // rather than returning it, so the screen stays open and the title counts two.
        cell(grid, 2).performClick();
        assertFalse(picker.isFinishing());
        // The title is compared with the string resource formatted with 2, so the check follows
        // the resource's wording.
        assertEquals(picker.getString(com.galnovio.wonderfiebasic.R.string.wf_basic_selected, 2),
                ((TextView) picker.findViewById(com.galnovio.wonderfiebasic.R.id.title_edit_tv_title)).getText().toString());

        // Clicks the view with id 101 in the selection title bar, then the confirm dialog's
        // positive button; afterwards both files are expected to be gone and the grid empty.
        picker.findViewById(101).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.galnovio.wonderfiebasic.R.id.btn_positive).performClick();
        // Deletion and the grid's reload finish off the main thread, so the test polls for an
        // empty adapter before checking the files.
        waitFor(() -> grid.getAdapter().getItemCount() == 0);
        assertFalse(new File(first).exists());
        assertFalse(new File(second).exists());
        assertEquals(0, grid.getAdapter().getItemCount());
    }

    @Test
    public void pickerKeepsTheSavedColumnsWhenTheOptionsAreNotAscending() throws Exception {
        addPicture("cols.jpg");
        // The current "cols" option is kept so it can be put back; the test then sets a descending
        // list, 8,6,4, and a saved choice of 4.
        java.util.Properties photo = com.galnovio.wonderfie.util.ConfigManager.getInstance().getSection("WonderfiePhoto");
        String cols = photo.getProperty("cols");
        photo.setProperty("cols", "8,6,4");
        // commit writes the preference synchronously, so the value is stored before the picker is
        // created and reads it.
        com.galnovio.wonderfie.WFApp.getInstance().getPreferences().edit().putInt("photolist_display_cols", 4).commit();
        try {
            Activity picker = Robolectric.buildActivity(PhotoSelectActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), PhotoSelectActivity.class)).setup().get();
            // Span count 4 is expected: with options not in ascending order the saved column count
            // is still used.
            assertEquals(4, ((androidx.recyclerview.widget.GridLayoutManager) photoGrid(picker).getLayoutManager()).getSpanCount());
        } finally {
            // Puts the original option back whether or not the assertion passed, since the section
            // was changed in place.
            photo.setProperty("cols", cols);
        }
    }

    @Test
    public void previewDeletesThePhotoAndTellsThePhotoLists() throws Exception {
        String path = addPicture("shot.jpg");
        // The preview receives only the picture's path, as "filepath".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPreviewActivity.class).putExtra("filepath", path);
        Activity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, intent).setup().get();

        // Share offers the app's share sheet.
        preview.findViewById(R.id.btn_share).performClick();
        // Drains the main looper so a fragment transaction started by the click has run before the
        // fragment is looked up by its "photo_share" tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((androidx.fragment.app.FragmentActivity) preview).getSupportFragmentManager().findFragmentByTag("photo_share"));

        // Delete asks first; OK removes the file, tells the photo and history lists, and leaves.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        preview.findViewById(R.id.iv_delete).performClick();
        // The delete button only opens a confirmation; the file stays until the dialog's positive
        // button is clicked.
        ShadowDialog.getLatestDialog().findViewById(com.galnovio.wonderfiebasic.R.id.btn_positive).performClick();
        assertFalse(new File(path).exists());
        assertTrue(preview.isFinishing());
        // Broadcasts were cleared just before the delete, so this list holds only what the delete
        // sent; only the presence of the two refresh actions is checked, not their order or how
        // many others there were.
        java.util.List<String> sent = new java.util.ArrayList<>();
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            sent.add(broadcast.getAction());
        }
        assertTrue(sent.contains("com.galnovio.wonderfie.action.photo.refresh"));
        assertTrue(sent.contains("com.galnovio.wonderfie.action.history.refresh"));
    }

    @Test
    public void previewTitleBarBackLeavesAndOkOpensThePortraitEditor() throws Exception {
        String path = addPicture("title.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPreviewActivity.class).putExtra("filepath", path);
        // The custom title bar's buttons, wired to the screen as its setupTitleBar wires them.
        Activity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, intent).setup().get();
        // A plain view carrying the title bar's ok id, with the activity as its click listener;
        // the cast needs the activity to implement View.OnClickListener, and the screen's handler
        // is reached with that id.
        View ok = new View(preview);
        ok.setId(R.id.picbot_title_iv_ok);
        ok.setOnClickListener((View.OnClickListener) preview);
        ok.performClick();
        // The ok button opens the portrait editor, named by class name, and leaves the preview
        // open.
        assertEquals("com.galnovio.wonderfie.gui.GrabCutActivity", shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        assertFalse(preview.isFinishing());

        View back = new View(preview);
        back.setId(R.id.picbot_title_tv_back);
        back.setOnClickListener((View.OnClickListener) preview);
        // The same arrangement for the back id.
        back.performClick();
        assertTrue(preview.isFinishing());
        // getNextStartedActivity removes the intent it returns, and the editor intent was taken
        // above, so null here means back started nothing.
        assertNull(shadowOf(preview).getNextStartedActivity());
    }

    @Test
    public void pickerGridDrawsWithTheDayHeaderDecoration() throws Exception {
        String path = addPicture("header.jpg");
        Activity picker = Robolectric.buildActivity(PhotoSelectActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PhotoSelectActivity.class)).setup().get();
        RecyclerView grid = photoGrid(picker);
        // One image item with id 1 and the picture's path in both path arguments; its modification
        // time is the file's, so the section falls on the file's day.
        com.galnovio.wonderfie.photo.object.ImageItem image = new com.galnovio.wonderfie.photo.object.ImageItem(1, path, path);
        image.setDateModified(new File(path).lastModified());
        // The map returned by buildSections is untyped, hence the unchecked cast of its "sections"
        // entry.
        @SuppressWarnings("unchecked")
        java.util.List<com.galnovio.wonderfie.photo.object.AlbumRepository.SectionItem> sections =
                (java.util.List<com.galnovio.wonderfie.photo.object.AlbumRepository.SectionItem>)
                com.galnovio.wonderfie.photo.object.AlbumRepository.buildSections(java.util.Collections.singletonList(image), 4).get("sections");
        // The header decoration is added on top of whatever decorations the grid already has,
        // built from the sections above with 100 passed as given.
        grid.addItemDecoration(new com.galnovio.wonderfie.photo.adapter.ItemHeaderDecoration(picker, sections, 100));
        // Called only for its measure and layout, so the next draw includes laid-out children
        // under the decoration.
        cell(grid, 1);
        // At least one pixel near the light grey F5F5F5 must appear in the drawn grid, which the
        // test reads as the drawn day header.
        assertTrue(pixelsNear(drawn(grid), Color.rgb(0xF5, 0xF5, 0xF5)) > 0);
    }

    @Test
    public void sharedViewsShowANewBackgroundAndRebuildTheirDots() {
        // A background set on a shown view asks for a redraw.
        com.galnovio.wonderfie.view.BgImageView background = new com.galnovio.wonderfie.view.BgImageView(RuntimeEnvironment.getApplication(), null);
        // Laying the view out gives it a size; clearing the invalidation flag next means only
        // setBitmap can set it again.
        background.layout(0, 0, 400, 300);
        shadowOf(background).clearWasInvalidated();
        background.setBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        assertTrue(shadowOf(background).wasInvalidated());

        // Dots built again for a new page count replace the old ones, and each is a page to tap.
        com.galnovio.wonderfie.view.DotView dots = new com.galnovio.wonderfie.view.DotView(RuntimeEnvironment.getApplication(), null);
        dots.buildDots(3);
        // A second build replaces the dots: after building 3 and then 4 there are 4 children, not
        // 7.
        dots.buildDots(4);
        assertEquals(4, dots.getChildCount());
        // The fourth dot is index 3, and clicking it makes 3 the current selection.
        dots.getChildAt(3).performClick();
        assertEquals(3, dots.getCurSel());
        // A single page gets no dots at all: the child count drops to 0.
        dots.buildDots(1);
        assertEquals(0, dots.getChildCount());
    }

    @Test
    public void dotsAskedToShowForNoPageBuildNone() {
        com.galnovio.wonderfie.view.DotView dots = new com.galnovio.wonderfie.view.DotView(RuntimeEnvironment.getApplication(), null);
        // Zero pages with the second argument true still yields no dots.
        dots.buildDots(0, true);
        assertEquals(0, dots.getChildCount());
    }

    @Test
    public void bubbleKeepsItsBottomChildAboveTheTail() {
        // The attribute set passed to the constructor gives an edgeLength of 10px.
        com.galnovio.wonderfie.view.BubbleLayout bubble = new com.galnovio.wonderfie.view.BubbleLayout(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(com.galnovio.wonderfiebasic.R.attr.edgeLength, "10px").build());
        View child = new View(RuntimeEnvironment.getApplication());
        android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(50, 20);
        // The child is aligned to the parent's bottom, so without the tail it would end at 100.
        params.addRule(android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM);
        bubble.addView(child, params);
        bubble.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bubble.layout(0, 0, 200, 100);
        // 100 px of height minus the 10 px edge length puts the child's bottom at 90, leaving the
        // tail's strip free.
        assertEquals(90, child.getBottom());
    }

    /** The first WebView under a view. */
    private static WebView findWebView(View view) {
        // Depth-first search in child order, returning the first WebView met, or null when the
        // tree has none.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void nsPageOpensAndItsBridgePlaysTheVideoList() throws Exception {
        // The NS home page goes through the gateway's redirect, as the NS tab opens it.
        String home = HomeRedirect.getInstance().buildRedirectUrl(null);
        // With no target the URL must carry the Fun=ns and op=redirect parameters; the URL doubles
        // as the assertion message so a mismatch shows it.
        assertTrue(home, home.contains("Fun=ns") && home.contains("op=redirect"));
        // With a target, it travels URL-encoded in RedirectUrl: each ':' becomes %3A and each '/'
        // becomes %2F.
        String back = HomeRedirect.getInstance().buildRedirectUrl("http://127.0.0.1:8087/ns/page.html");
        assertTrue(back, back.contains("RedirectUrl=http%3A%2F%2F127.0.0.1%3A8087%2Fns%2Fpage.html"));

        // The redirect URL is the page's URL argument; the second argument is null.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NsWebActivity.class)
                .putExtras(NsWebActivity.createArguments(home, null));
        Activity page = Robolectric.buildActivity(NsWebActivity.class, intent).setup().get();
        // Runs posted work so the WebView has been asked to load before the check.
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = findWebView(page.getWindow().getDecorView());
        // The shadow records the last URL given to the WebView, which must be the redirect URL
        // unchanged.
        assertEquals(home, shadowOf(web).getLastLoadedUrl());

        // The page calls JsInterface.playVideo(list, 1).
        NsJs bridge = (NsJs) shadowOf(web).getJavascriptInterface("JsInterface");
        // The page's script reaches native code through the object registered under "JsInterface",
        // called here as the page would. Two videos are passed, and index 1 selects the second, so
        // the player should show its title while listing both.
        bridge.playVideo("[{\"title\":\"Intro\",\"url\":\"http://127.0.0.1:8087/a.mp4\",\"width\":1280,\"height\":720,\"duration\":5},"
                + "{\"title\":\"Dock tour\",\"desc\":\"How to pair\",\"url\":\"http://127.0.0.1:8087/b.mp4\",\"width\":1920,\"height\":1080,\"duration\":65}]", 1);
        // The bridge starts the player from the web screen.
        Intent video = shadowOf(page).getNextStartedActivity();
        assertEquals(NsVideoActivity.class.getName(), video.getComponent().getClassName());

        Activity player = Robolectric.buildActivity(NsVideoActivity.class, video).setup().get();
        // Idles so work the player posts during setup runs before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The title is item 1's, not the first item's, while the list adapter holds both entries.
        assertEquals("Dock tour", ((TextView) player.findViewById(com.galnovio.wonderfie.ns.R.id.tv_title)).getText().toString());
        assertEquals(2, ((ListView) player.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void nsBridgeWithAnEmptyVideoListOpensNoPlayer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NsWebActivity.class)
                .putExtras(NsWebActivity.createArguments("http://127.0.0.1:8087/ns/page.html", null));
        Activity page = Robolectric.buildActivity(NsWebActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        NsJs bridge = (NsJs) shadowOf(findWebView(page.getWindow().getDecorView())).getJavascriptInterface("JsInterface");
        // An empty list, with index 0.
        bridge.playVideo("[]", 0);
        // The bridge still starts the player; built from that intent, the player is expected to
        // finish right away.
        Activity player = Robolectric.buildActivity(NsVideoActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        assertTrue(player.isFinishing());
    }

    @Test
    public void pushedNsNoticeRefreshesTheNsHome() throws Exception {
        // ApnManager hands polled notices of type "ns" to NsTrigger by class name.
        MessageReceiver trigger = (MessageReceiver) Class.forName("com.galnovio.wonderfie.ns.NsTrigger").newInstance();
        // Cleared first so that index 0 below is the first broadcast this notice causes.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // The notice is a JSON object whose "T" field is "ns".
        trigger.receiveMessage(new JSONObject("{\"T\":\"ns\"}"));
        // The first broadcast after the notice must be the NS home refresh action.
        assertEquals(NsJs.ACTION_NOTIFY_NS_HOME_REFRESH,
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void teleprompterStoresANewArticleAndListsIt() throws Exception {
        TeleprompterHomeActivity home = Robolectric.buildActivity(TeleprompterHomeActivity.class).setup().get();
        // The doc action starts the editor for a result.
        shadowOf(home).clickMenuItem(com.galnovio.wonderfie.teleprompter.R.id.actionDoc);
        ShadowActivity.IntentForResult write = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(TeleprompterEditActivity.class.getName(), write.intent.getComponent().getClassName());

        // The edit screen is built from the very intent the home screen sent, so the request can
        // be paired with its result in receiveResult below.
        TeleprompterEditActivity edit = Robolectric.buildActivity(TeleprompterEditActivity.class, write.intent).setup().get();
        ((EditText) edit.findViewById(com.galnovio.wonderfie.teleprompter.R.id.etTitle)).setText("Opening");
        ((EditText) edit.findViewById(com.galnovio.wonderfie.teleprompter.R.id.etContent)).setText("Good evening, everyone.");
        // Saving ends the edit screen; its result code and intent are read next.
        shadowOf(edit).clickMenuItem(com.galnovio.wonderfie.teleprompter.R.id.actionSave);
        assertTrue(edit.isFinishing());
        // The two screens are built separately here, so the edit screen's result is handed to the
        // home screen by hand, paired with the request intent.
        shadowOf(home).receiveResult(write.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // The article count is polled rather than read once, as the row can be written off the
        // main thread; exactly one row is expected.
        waitFor(() -> new ArticleDao().getAllArticles().size() == 1);
        assertEquals("Opening", new ArticleDao().getAllArticles().get(0).getTitle());

        // The next visit lists it from local.db; a tap opens the scrolling text.
        TeleprompterHomeActivity again = Robolectric.buildActivity(TeleprompterHomeActivity.class).setup().get();
        // A second home screen built from scratch has to load the article from the store, not from
        // the first screen's memory.
        RecyclerView list = again.findViewById(com.galnovio.wonderfie.teleprompter.R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Measured and laid out so row 0 has a holder to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Tapping the row opens the text screen with the article as a parcelable extra.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent text = shadowOf(again).getNextStartedActivity();
        assertEquals(TeleprompterTextActivity.class.getName(), text.getComponent().getClassName());
        assertEquals("Opening", ((Article) text.getParcelableExtra("article")).getTitle());
    }

    @Test
    public void teleprompterScrollsAPickedPicture() throws Exception {
        TeleprompterHomeActivity home = Robolectric.buildActivity(TeleprompterHomeActivity.class).setup().get();
        // The picture action asks another app for content through ACTION_GET_CONTENT.
        shadowOf(home).clickMenuItem(com.galnovio.wonderfie.teleprompter.R.id.actionPic);
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picked picture is returned as a file URI to the picture just added.
        Uri picture = Uri.fromFile(new File(addPicture("script.jpg")));
        // The chooser's answer is delivered by hand, with RESULT_OK and the URI as data.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        Intent opened = shadowOf(home).getNextStartedActivity();
        // The home screen must start the picture screen with that same URI as its data.
        assertEquals(picture, opened.getData());

        Activity pic = Robolectric.buildActivity(com.galnovio.wonderfie.teleprompter.gui.TeleprompterPicActivity.class, opened).setup().get();
        com.galnovio.wonderfie.widget.AutoScrollLayout scroller = pic.findViewById(com.galnovio.wonderfie.teleprompter.R.id.scrollView);
        // The space key toggles scrolling: the first press starts it and the second stops it.
        pic.onKeyDown(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        assertTrue(scroller.isScrolling());
        pic.onKeyDown(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        assertFalse(scroller.isScrolling());
    }

    /** Taps the gear of the list's first row and picks that entry (0 delete, 1 edit) in its menu. */
    private static void gearMenuOfFirstRow(RecyclerView list, int entry) {
        // The list is laid out first so row 0 has a view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The gear opens an AlertDialog with a list; performItemClick passes the entry as both
        // position and id.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(com.galnovio.wonderfie.teleprompter.R.id.ivSetting).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
        // Runs what the menu choice posts to the main looper before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void teleprompterEditsTheTappedArticleAfterAnotherWasDeleted() throws Exception {
        // Two articles are in the store before the home screen loads, with ids 1 and 2.
        new ArticleDao().insertArticle(new Article(1, "Welcome", "Hello"));
        new ArticleDao().insertArticle(new Article(2, "Closing", "Goodbye"));
        TeleprompterHomeActivity home = Robolectric.buildActivity(TeleprompterHomeActivity.class).setup().get();
        RecyclerView list = home.findViewById(com.galnovio.wonderfie.teleprompter.R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        // Deletes row 0. Since the edit below gets "Welcome" from the only remaining row, the row
        // deleted here was "Closing".
        gearMenuOfFirstRow(list, 0);
        // The store must drop to one article and the adapter to one row.
        waitFor(() -> new ArticleDao().getAllArticles().size() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        // Edits the new row 0; the edit intent must carry the article now shown there, not the one
        // that held that position before the delete.
        gearMenuOfFirstRow(list, 1);
        Intent edit = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("Welcome", ((Article) edit.getParcelableExtra("article")).getTitle());
    }

    /** translationY of the scrolling text after the remote's key, in a text screen with the mirror set as given. */
    private static float afterRemoteKey(boolean mirror, int keyCode) {
        // Mode 0 is MODE_PRIVATE; commit stores the mirror flag synchronously before the text
        // screen reads it, and each call sets it, so the order of calls does not matter.
        RuntimeEnvironment.getApplication().getSharedPreferences("teleprompter", 0).edit().putBoolean("mirror", mirror).commit();
        // 200 lines make the text longer than the screen, so there is room for it to move forward.
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            content.append("Line ").append(i).append('\n');
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TeleprompterTextActivity.class)
                .putExtra("article", new Article(1, "Speech", content.toString()));
        TeleprompterTextActivity text = Robolectric.buildActivity(TeleprompterTextActivity.class, intent).setup().get();
        // Lets setup work posted with delays of up to 500 ms run before the key is sent.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        text.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // Lets the movement caused by the key play out before translationY is read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // A negative translationY means the text moved up, that is, on.
        return text.findViewById(com.galnovio.wonderfie.teleprompter.R.id.displayView).getTranslationY();
    }

    @Test
    public void teleprompterRemoteStepsTheTextAndMirrorSwapsTheKeys() {
        // Forward (page down) moves the text on by a line; in a mirror the same key moves it back,
        // so at the top it stays, and rewind moves it on.
        assertTrue(afterRemoteKey(false, KeyEvent.KEYCODE_PAGE_DOWN) < 0);
        // Exactly 0 with no tolerance: at the top, stepping back leaves the text where it is.
        assertEquals(0f, afterRemoteKey(true, KeyEvent.KEYCODE_PAGE_DOWN), 0f);
        assertTrue(afterRemoteKey(true, KeyEvent.KEYCODE_PAGE_UP) < 0);
    }

    @Test
    public void scanScreenReturnsTheTextOfTheQrCodeInFrontOfTheCamera() throws Exception {
        // The camera permission is granted before the scanner is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleTextInputActivity.class)
                .putExtras(ArticleTextInputActivity.newArguments(new BookTextInputParam()));
        ArticleTextInputActivity scan = Robolectric.buildActivity(ArticleTextInputActivity.class, intent).setup().get();
        // No real surface exists here, so the surface callback is called directly, with a null
        // holder, to start the camera.
        scan.surfaceCreated(null);

        // The camera's preview frame (NV21) shows a QR code.
        int width = 320, height = 240;
        // A 200 by 200 module grid of the text is placed in the middle of a 320 by 240 frame, x
        // from 60 to 259 and y from 20 to 219, since (320 − 200) / 2 = 60 and (240 − 200) / 2 =
        // 20.
        BitMatrix code = new QRCodeWriter().encode("WF-PAIR-4711", BarcodeFormat.QR_CODE, 200, 200);
        // NV21 holds width × height luma bytes followed by half as many interleaved chroma bytes:
        // 320 × 240 × 3 / 2 = 115200 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is neutral chroma, so the frame carries no colour and only its luma matters.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dark = x >= 60 && x < 260 && y >= 20 && y < 220 && code.get(x - 60, y - 20);
                // Only the luma plane is overwritten: 16 for dark modules and 235 elsewhere, the
                // two ends of the video luma range.
                frame[y * width + x] = (byte) (dark ? 16 : 235);
            }
        }
        // The frame goes along with a camera whose preview size is set to match it, 320 by 240.
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(width, height);
        camera.setParameters(parameters);
        scan.onPreviewFrame(frame, camera);
        // Decoding finishes off the main thread; the screen finishing marks that it is done.
        waitFor(scan::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // The decoded text comes back in the "result" extra and must equal the text encoded above.
        assertEquals("WF-PAIR-4711", shadowOf(scan).getResultIntent().getStringExtra("result"));
    }

    /** The phone's camera: it focuses at once and hands over a JPEG (Robolectric's camera hands over no bytes). */
    @org.robolectric.annotation.Implements(Camera.class)
    public static class PhoneCamera extends org.robolectric.shadows.ShadowCamera {
        /**
         * Reports a successful focus at once, on the caller's thread, so capture can go ahead
         * without waiting.
         */
        @org.robolectric.annotation.Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            callback.onAutoFocus(true, null);
        }

        /**
         * Hands over an 80 by 60 blank JPEG through the jpeg callback alone; the shutter and raw
         * callbacks are not called, and the camera argument is null.
         */
        @org.robolectric.annotation.Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            java.io.ByteArrayOutputStream picture = new java.io.ByteArrayOutputStream();
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
            jpeg.onPictureTaken(picture.toByteArray(), null);
        }
    }

    /**
     * Runs with the camera shadow above, so focus and capture complete and the capture yields a
     * decodable JPEG.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = PhoneCamera.class)
    public void cameraTakesThePortraitOnceTheFaceHoldsStillForTheCountdown() throws Exception {
        // A back camera whose driver detects faces.
        Camera.CameraInfo back = new Camera.CameraInfo();
        // Camera 0 is registered as back-facing before the screen opens a camera.
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        // The face-count parameter is set to 3 on camera 0's parameters before the screen is
        // built.
        Camera.open(0).getParameters().set("max-num-detected-faces-hw", 3);
        // The portrait history's camera button opens it so.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.galnovio.wonderfie.gui.CameraActivity.class)
                .putExtra("UseFor", "ChangeBackground");
        // The "UseFor" extra is "ChangeBackground", the value the portrait history's camera button
        // sends.
        Activity screen = Robolectric.buildActivity(com.galnovio.wonderfie.gui.CameraActivity.class, intent).setup().get();
        com.galnovio.graphlibray.view.CameraView camera = screen.findViewById(com.galnovio.wonderfiegraph.R.id.cv_camera);
        // With no real surface the holder callbacks are called by hand; surfaceChanged reports a
        // 480 by 640 portrait surface.
        camera.surfaceCreated(camera.getHolder());
        camera.surfaceChanged(camera.getHolder(), 0, 480, 640);
        // A non-null beauty size is taken as the sign that the camera's preview setup has
        // finished.
        waitFor(() -> camera.getBeautySize() != null);

        // The driver reports the same face, frame after frame: the countdown starts, and at its end the photo is taken.
        Camera.Face face = new Camera.Face();
        // Camera face rectangles use a -1000 to 1000 space on each axis, so -200 to 200 is a
        // centred box a fifth of the frame's width and height.
        face.rect = new android.graphics.Rect(-200, -200, 200, 200);
        // The same face eight times in a row, so the face holds still and the countdown starts.
        for (int frame = 0; frame < 8; frame++) {
            camera.onFaceDetection(new Camera.Face[]{face}, null);
        }
        TextView countdown = screen.findViewById(com.galnovio.wonderfiegraph.R.id.tv_capture);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        // After 1.5 s the countdown must read "2", with nothing started yet.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals("2", countdown.getText().toString());
        assertNull(shadowOf(screen).peekNextStartedActivity());
        // Another 2 s, 3.5 s in all, carries the countdown past its end; capture and saving then
        // finish off the main thread, so the next activity is polled.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the array keeps the first
        // non-null one for the checks below.
        waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(com.galnovio.wonderfie.gui.GrabCutActivity.class.getName(), next[0].getComponent().getClassName());
        // The saved file must decode as a bitmap; here it holds the JPEG from the camera shadow.
        Bitmap photo = BitmapFactory.decodeFile(next[0].getStringExtra("filepath"));
        assertNotNull(photo);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void cameraToolsSitBelowAFourToThreePreviewOfTheScreensWidth() {
        Activity screen = Robolectric.buildActivity(com.galnovio.wonderfie.gui.CameraActivity.class).setup().get();
        // The tools' height is read from their layout params, not measured; the check wants it
        // positive and at most 640 − 480 = 160 px, the height left under the preview.
        int tools = screen.findViewById(com.galnovio.wonderfiegraph.R.id.view_tools).getLayoutParams().height;
        // 360 px wide: the preview above the tools is 480 px high.
        assertTrue(tools + " px", tools > 0 && tools <= 640 - 480);
    }

    /** Two fingers on the middle of the view spread from 40 px apart to 160 px apart, then lift, through the window. */
    private static void spreadTwoFingers(View view) {
        // The view's centre in window coordinates, since the events are dispatched from the root
        // view.
        int[] at0 = new int[2];
        view.getLocationInWindow(at0);
        float x = at0[0] + view.getWidth() / 2f, y = at0[1] + view.getHeight() / 2f;
        // Dispatching at the root sends the touches through the window's hierarchy, so parents can
        // intercept them as they would on a device.
        view = view.getRootView();
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
        }
        // The first finger goes down 20 px left of centre.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x - 20, y, 0));
        // Puts pointer index 1 into the action's index bits, so POINTER_DOWN and POINTER_UP refer
        // to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | second};
        // Half gaps per step: the fingers stand 40, 80, 160 and 160 px apart, so the spread ends
        // at four times its start.
        float[] halfGaps = {20, 40, 80, 80};
        for (int step = 0; step < actions.length; step++) {
            MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                at[i] = new MotionEvent.PointerCoords();
                // Finger 0 sits left of centre and finger 1 right of it, both on the same row.
                at[i].x = x + (i == 0 ? -halfGaps[step] : halfGaps[step]);
                at[i].y = y;
            }
            // Every event has time 0 and carries both pointers.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[step], 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The first finger, still 80 px left of centre after the second lifted, goes up.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x - 80, y, 0));
    }

    /** The width the view draws its picture at, as its canvas records it. */
    private static int drawnWidth(View view) {
        // A bitmap of the view's size is enough, since only the canvas's recorded description is
        // read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // The shadow canvas keeps a text description of what was drawn; the first "width=" number
        // in it is taken as the drawn picture's width, and the assertion fails if there is none.
        java.util.regex.Matcher width = java.util.regex.Pattern.compile("width=(\\d+)").matcher(shadowOf(canvas).getDescription());
        assertTrue(width.find());
        return Integer.parseInt(width.group(1));
    }

    /** Writes the picture as a PNG file, as the editors save theirs. */
    private static File savePng(Bitmap picture, File file) throws Exception {
        // Creates the parent folders first, so paths under fresh directories can be written.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the pixels.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void editorZoomsThePhotoAndItsAcneBrushClearsTheSpotBeforeSaving() throws Exception {
        // A face-coloured photo with a dark spot in its middle, opened in the editor.
        Bitmap face = Bitmap.createBitmap(60, 120, Bitmap.Config.ARGB_8888);
        // Skin colour: red 210, green 160, blue 140.
        face.eraseColor(Color.rgb(210, 160, 140));
        int[] dark = new int[36];
        java.util.Arrays.fill(dark, Color.BLACK);
        // A 6 by 6 black square, stride 6, at (27, 57): (60 − 6) / 2 = 27 and (120 − 6) / 2 = 57,
        // so it is centred.
        face.setPixels(dark, 0, 6, 27, 57, 6, 6);
        File source = savePng(face, new File(RuntimeEnvironment.getApplication().getFilesDir(), "face.png"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.galnovio.wonderfie.gui.EditActivity.class)
                .putExtra("filepath", source.getPath());
        Activity edit = Robolectric.buildActivity(com.galnovio.wonderfie.gui.EditActivity.class, intent).setup().get();
        // The compare control becoming visible is the sign the editor has loaded the photo.
        waitFor(() -> edit.findViewById(com.galnovio.wonderfiegraph.R.id.tv_compare).getVisibility() == View.VISIBLE);
        // Spreading two fingers over the photo zooms it: fourfold, as the fingers move four times apart.
        View photo = edit.findViewById(com.galnovio.wonderfiegraph.R.id.iv_image);
        // The width drawn before the gesture, with the photo fitted to the view.
        int fitted = drawnWidth(photo);
        spreadTwoFingers(photo);
        // The fingers end four times as far apart as they started, so the drawn width should be
        // four times larger, within 4 px.
        assertEquals(4 * fitted, drawnWidth(photo), 4);

        // Acne, then its hand button opens the brush screen on the photo.
        edit.findViewById(com.galnovio.wonderfiegraph.R.id.btn_acne).performClick();
        edit.findViewById(com.galnovio.wonderfiegraph.R.id.wf_graph_hand).performClick();
        // The hand button starts the brush screen for a result.
        ShadowActivity.IntentForResult sub = shadowOf(edit).getNextStartedActivityForResult();
        Activity beauty = Robolectric.buildActivity(com.galnovio.wonderfie.gui.beauty.BeautyCommonActivity.class, sub.intent).setup().get();
        com.galnovio.graphlibray.view.beauty.BeautyView brush = beauty.findViewById(com.galnovio.wonderfiegraph.R.id.bv_common);
        // One draw so the brush view has prepared its bitmap before it is read.
        brush.draw(new Canvas(Bitmap.createBitmap(brush.getWidth(), brush.getHeight(), Bitmap.Config.ARGB_8888)));
        Bitmap shown = brush.getBitmap();
        // The centre still shows the black spot: red below 100 against the skin's 210.
        assertTrue(Color.red(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)) < 100);

        // A tap on the spot clears it; the step makes undo available; OK hands the photo back.
        float x = brush.getWidth() / 2f, y = brush.getHeight() / 2f;
        // A tap at the view's centre, over the spot.
        brush.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        brush.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        View undo = beauty.findViewById(com.galnovio.wonderfiegraph.R.id.iv_undo);
        // The undo control turns clickable once the brush step is recorded, which can finish off
        // the main thread.
        waitFor(undo::isClickable);
        beauty.findViewById(com.galnovio.wonderfiegraph.R.id.iv_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(beauty).getResultCode());
        // The brush screen's result is handed back to the editor by hand.
        shadowOf(edit).receiveResult(sub.intent, Activity.RESULT_OK, shadowOf(beauty).getResultIntent());

        // The brush screen's intent is still in the started list; clearing it means the poll below
        // can only return what the save starts.
        shadowOf(edit).clearNextStartedActivities();
        // Saving is expected to end in the preview screen with the saved file's path.
        shadowOf(edit).clickMenuItem(com.galnovio.wonderfiegraph.R.id.action_save);
        Intent[] preview = new Intent[1];
        waitFor(() -> (preview[0] = shadowOf(edit).getNextStartedActivity()) != null);
        assertEquals(PhotoPreviewActivity.class.getName(), preview[0].getComponent().getClassName());
        Bitmap saved = BitmapFactory.decodeFile(preview[0].getStringExtra("filepath"));
        // The centre, where the spot was, against a point a quarter of the height down, plain
        // skin.
        int spot = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        int skin = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 4);
        // Red and green of the spot must be within 25 of the skin's, so the spot is gone.
        assertEquals(Color.red(skin), Color.red(spot), 25);
        assertEquals(Color.green(skin), Color.green(spot), 25);
    }

    /** The new-background screen opened from a plain skin-coloured portrait's preview by "Change background". */
    private Activity openNewBackgroundWithAPortrait() throws Exception {
        // An 80 by 160 uniform skin-coloured picture.
        Bitmap portrait = Bitmap.createBitmap(80, 160, Bitmap.Config.ARGB_8888);
        portrait.eraseColor(Color.rgb(210, 160, 140));
        File file = savePng(portrait, new File(RuntimeEnvironment.getApplication().getFilesDir(), "portrait.png"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPreviewActivity.class).putExtra("filepath", file.getPath());
        Activity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, intent).setup().get();
        // The "Change background" button starts the compose screen; its intent is taken from the
        // preview.
        preview.findViewById(R.id.btn_chbg).performClick();
        intent = shadowOf(preview).getNextStartedActivity();
        Activity compose = Robolectric.buildActivity(com.galnovio.wonderfie.gui.ChangeBackgroundActiviy.class, intent).setup().get();
        // Runs setup work posted during creation so the portrait layer exists before the caller
        // reads the layers.
        ShadowLooper.idleMainLooper();
        return compose;
    }

    @Test
    public void portraitOnTheNewBackgroundGrowsUnderSpreadingFingers() throws Exception {
        Activity compose = openNewBackgroundWithAPortrait();
        com.galnovio.wonderfie.view.multiview.MultiTouchView layers = compose.findViewById(com.galnovio.wonderfiegraph.R.id.mtv_image);
        // Layer 0 is the portrait the screen opened with.
        com.galnovio.wonderfie.view.multiview.PinchWidget widget = layers.getWidgets().get(0);
        float scale = widget.getScale();
        float width = widget.getRight() - widget.getLeft();
        spreadTwoFingers(layers);
        // The fingers spread from 40 to 160 px apart, so scale and width should both grow
        // fourfold.
        assertEquals(4 * scale, widget.getScale(), 0.01f);
        assertEquals(4 * width, widget.getRight() - widget.getLeft(), 2f);
    }

    /** A finger at that point of the view, handed on by the window as the screen's touches are. */
    private static void finger(View view, int action, long time, float x, float y) {
        // View coordinates become window coordinates and are sent at the root, so the touch goes
        // through the screen's hierarchy; downTime is 0 and the given time is the event time.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, time, action, at[0] + x, at[1] + y, 0));
    }

    /**
     * Uses native graphics so the drawn bitmaps below hold real pixels for the colour checks.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void layerDraggedByAFingerMovesAndItsCloseHandleDeletesOnlyThatLayer() throws Exception {
        Activity compose = openNewBackgroundWithAPortrait();
        // A second, smaller portrait comes from the picker and lies on top of the first.
        Bitmap small = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        // A darker colour than the first portrait.
        small.eraseColor(Color.rgb(90, 60, 40));
        File second = savePng(small, new File(RuntimeEnvironment.getApplication().getFilesDir(), "second.png"));
        // The portrait button asks the picker for a result; the file path returns in "filepath".
        compose.findViewById(com.galnovio.wonderfiegraph.R.id.btn_portrait).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(compose).getNextStartedActivityForResult();
        // The picked path is delivered by hand, which adds a second layer at index 1, on top.
        shadowOf(compose).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("filepath", second.getPath()));
        com.galnovio.wonderfie.view.multiview.MultiTouchView layers = compose.findViewById(com.galnovio.wonderfiegraph.R.id.mtv_image);
        com.galnovio.wonderfie.view.multiview.PinchWidget first = layers.getWidgets().get(0);
        com.galnovio.wonderfie.view.multiview.PinchWidget top = layers.getWidgets().get(1);
        // The first layer's position, kept to check later that deleting the top layer leaves it in
        // place.
        float left = first.getLeft(), firstTop = first.getTop();

        // A tap selects the top layer, which the next frame shows with its × handle at its top left corner;
        // a finger then drags it 30 px right and 20 px down.
        Canvas frame = new Canvas(Bitmap.createBitmap(layers.getWidth(), layers.getHeight(), Bitmap.Config.ARGB_8888));
        float x = top.getCenterX(), y = top.getCenterY();
        // Down and up 50 ms apart at the top layer's centre: a tap that selects it.
        finger(layers, MotionEvent.ACTION_DOWN, 0, x, y);
        finger(layers, MotionEvent.ACTION_UP, 50, x, y);
        // Drawing a frame places the selection handle, as the next screen frame would.
        layers.draw(frame);
        float topLeft = top.getLeft(), topTop = top.getTop();
        // A new press 10 ms later, then two moves of 15 and 10 px each, dragging 30 px right and
        // 20 px down.
        finger(layers, MotionEvent.ACTION_DOWN, 60, x, y);
        finger(layers, MotionEvent.ACTION_MOVE, 70, x + 15, y + 10);
        finger(layers, MotionEvent.ACTION_MOVE, 80, x + 30, y + 20);
        finger(layers, MotionEvent.ACTION_UP, 90, x + 30, y + 20);
        // The new position must be within 1 px of the 30 and 20 px move.
        assertEquals(topLeft + 30, top.getLeft(), 1f);
        assertEquals(topTop + 20, top.getTop(), 1f);
        // Drawn again so the × handle follows the moved layer.
        layers.draw(frame);
        // The finger taps the × and slides a few pixels before it lifts, over the first layer.
        x = top.getLeft() + 1;
        y = top.getTop() + 1;
        // The press lands 1 px inside the top layer's top-left corner, where the × handle is
        // drawn.
        finger(layers, MotionEvent.ACTION_DOWN, 100, x, y);
        // A slide of 6 by 4 px in all before the lift still counts as a tap on the handle.
        finger(layers, MotionEvent.ACTION_MOVE, 120, x + 3, y + 2);
        finger(layers, MotionEvent.ACTION_MOVE, 140, x + 6, y + 4);
        finger(layers, MotionEvent.ACTION_UP, 160, x + 6, y + 4);
        // Only the top layer is gone; the one left is the same object, and it has not moved at
        // all.
        assertEquals(1, layers.getWidgets().size());
        assertTrue(layers.getWidgets().get(0) == first);
        assertEquals(left, first.getLeft(), 0f);
        assertEquals(firstTop, first.getTop(), 0f);

        // The Text tab asks for a text; OK puts it on the picture, selected, and the text tabs take the tab bar's place.
        View canvas = compose.findViewById(com.galnovio.wonderfiegraph.R.id.rl_content);
        // The canvas's window position before the text panels open, compared later.
        int[] canvasAt = new int[2], at = new int[2];
        canvas.getLocationInWindow(canvasAt);
        tap(compose.findViewById(com.galnovio.wonderfiegraph.R.id.btn_text));
        // The dialog's edit field is the first child of the first child of its content area.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) ((ViewGroup) dialog.findViewById(com.galnovio.wonderfiebasic.R.id.ll_content)).getChildAt(0)).getChildAt(0)).setText("Hi");
        // OK puts "Hi" on the picture.
        dialog.findViewById(com.galnovio.wonderfiebasic.R.id.btn_positive).performClick();
        // Posted work within 500 ms runs so the text layer is drawn.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        View text = compose.findViewById(com.galnovio.wonderfiegraph.R.id.mtv_text);
        int red = Color.parseColor("#CC0000");
        // No pixels near CC0000 yet, so the text starts in another colour.
        assertEquals(0, pixelsNear(drawn(text), red));

        // Its Colour tab opens the colours above the text tabs, which lie at the bottom; the canvas stays.
        tap(compose.findViewById(com.galnovio.wonderfiegraph.R.id.btn_text_color));
        // The colour grid is the first child of the sub-content area.
        android.widget.GridView colours = (android.widget.GridView) ((ViewGroup) compose.findViewById(com.galnovio.wonderfiegraph.R.id.ll_sub_content)).getChildAt(0);
        // At least six cells are needed, because cell 5 is used below.
        waitFor(() -> colours.getAdapter() != null && colours.getChildCount() > 5);
        Bitmap screen = drawn(compose.getWindow().getDecorView());
        View textTabs = compose.findViewById(com.galnovio.wonderfiegraph.R.id.ll_text_tab);
        textTabs.getLocationInWindow(at);
        // The text tabs end exactly at the screen's bottom edge.
        assertEquals(screen.getHeight(), at[1] + textTabs.getHeight());
        // The bottom-left pixel is the dark grey 333333.
        assertEquals(Color.rgb(0x33, 0x33, 0x33), screen.getPixel(1, screen.getHeight() - 1));
        int[] panelAt = new int[2];
        View panel = compose.findViewById(com.galnovio.wonderfiegraph.R.id.rl_sub);
        panel.getLocationInWindow(panelAt);
        // The panel's bottom meets the top of the text tabs, so it sits right above them.
        assertEquals(at[1], panelAt[1] + panel.getHeight());
        canvas.getLocationInWindow(at);
        // The canvas has not been pushed down by the panels.
        assertEquals(canvasAt[1], at[1]);

        // A red from the first row, tapped, colours the text.
        View cell = colours.getChildAt(5);
        cell.getLocationInWindow(at);
        // Cell 5 of the first row draws exactly that red at its centre.
        assertEquals(red, screen.getPixel(at[0] + cell.getWidth() / 2, at[1] + cell.getHeight() / 2));
        tap(cell);
        // After the tap, more than 20 pixels of the text layer are near that red.
        assertTrue(pixelsNear(drawn(text), red) > 20);
    }

    @Test
    public void portraitHistoryPanelOpensWhenDraggedUpAndBackClosesIt() throws Exception {
        // One saved cut-out in the history.
        savePng(Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888),
                new File(com.galnovio.wonderfie.util.FileStorage.getPortraitDir(), "portrait_1.png"));
        // The history screen is expected to load the saved cut-out from the portrait directory.
        Activity history = Robolectric.buildActivity(com.galnovio.wonderfie.gui.PhotoCutActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        com.galnovio.wonderfie.view.SlideView panel = history.findViewById(com.galnovio.wonderfiegraph.R.id.sv_panel);
        // The panel starts collapsed.
        assertEquals(com.galnovio.wonderfie.view.SlideView.PanelState.COLLAPSED, panel.getPanelState());

        // The finger takes the panel's edge near the bottom and drags it up.
        float bottom = panel.getHeight() - 10;
        // Down 10 px above the panel's bottom at x 100, moves at 20 ms steps to 100 and then 300
        // px higher, then the lift.
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, bottom, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, bottom - 100, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_MOVE, 100, bottom - 300, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, 100, bottom - 300, 0));
        // A 300 px drag ends anchored, with the drawer in the upper half of the panel.
        assertEquals(com.galnovio.wonderfie.view.SlideView.PanelState.ANCHORED, panel.getPanelState());
        View drawer = history.findViewById(com.galnovio.wonderfiegraph.R.id.ll_drag);
        assertTrue(drawer.getY() < panel.getHeight() / 2f);

        // Back is taken by the panel: it collapses and the screen stays open.
        history.onBackPressed();
        assertEquals(com.galnovio.wonderfie.view.SlideView.PanelState.COLLAPSED, panel.getPanelState());
        assertFalse(history.isFinishing());
    }

    @Test
    public void aTapOnALinkInAnArticleOpensIt() {
        com.galnovio.wonderfie.source.mag.LayerExtraArticle article = new com.galnovio.wonderfie.source.mag.LayerExtraArticle();
        // The link text carries no scheme.
        article.setText("Pairing guide: www.galnovio.example/guide");
        article.setAlign("left");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.galnovio.wonderfie.book.gui.ArticleDetailActivity.class)
                .putExtras(com.galnovio.wonderfie.book.gui.ArticleDetailActivity.createArguments(article));
        Activity detail = Robolectric.buildActivity(com.galnovio.wonderfie.book.gui.ArticleDetailActivity.class, intent).setup().get();
        TextView text = detail.findViewById(com.galnovio.wonderfiebook.R.id.tv_content);

        // The finger presses and lifts on the link's text.
        android.text.Layout layout = text.getLayout();
        // An offset inside the link's text, past its first character, so the press lands within
        // the link.
        int offset = text.getText().toString().indexOf("example");
        int line = layout.getLineForOffset(offset);
        // Layout positions are relative to the text area, so the padding is added to get view
        // coordinates; y is the middle of that line.
        float x = text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        float y = text.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent opened = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The link is opened with ACTION_VIEW and an http scheme put in front of its text.
        assertEquals("http://www.galnovio.example/guide", opened.getDataString());
    }

    @Test
    public void blackAndWhiteFilterGreysThePhoto() {
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Red 200, green 40, blue 40.
        photo.eraseColor(Color.rgb(200, 40, 40));
        FilterProcessor processor = new FilterProcessor();
        processor.setSourceBitmap(photo);
        // The filter is chosen by the preset enum's ordinal.
        Bitmap out = processor.applyFilter(FilterPresets.FilterType.BlackWhite.ordinal());

        assertEquals(8, out.getWidth());
        int pixel = out.getPixel(4, 4);
        // Black and white means equal channels, and red below 200 shows the colour was reduced
        // rather than copied.
        assertEquals(Color.red(pixel), Color.green(pixel));
        assertEquals(Color.green(pixel), Color.blue(pixel));
        assertTrue(Color.red(pixel) < 200);
    }

    @Test
    public void cutOutStepsUndoRedoAndTheSessionIsDeletedWithItsPhoto() {
        // The portrait editor keeps each step of a photo's cut-out under files/grubcut/<photo name>/.
        String photo = "/sdcard/DCIM/portrait/IMG_7.png";
        // The session directory is the cut-out root, then the photo's base name and a slash.
        String directory = com.galnovio.graphlibray.view.GrabCutSession.getGrubCutRoot(RuntimeEnvironment.getApplication())
                + com.galnovio.graphlibray.view.GrabCutSession.getBaseName(photo) + "/";
        com.galnovio.graphlibray.view.GrabCutSession session = new com.galnovio.graphlibray.view.GrabCutSession(directory);
        // Two steps are saved, red then green, as 4 by 4 bitmaps.
        for (int color : new int[]{Color.RED, Color.GREEN}) {
            Bitmap step = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            step.eraseColor(color);
            session.saveStep(step, null, null);
        }
        // Undo goes back to the red step and makes redo possible; redo restores green.
        session.undo();
        assertEquals(Color.RED, session.loadCurrentBitmap().getPixel(1, 1));
        assertTrue(session.canRedo());
        session.redo();
        assertEquals(Color.GREEN, session.loadCurrentBitmap().getPixel(1, 1));

        // Deleting by the photo's path removes the same directory, so the open session counts no
        // bitmaps.
        com.galnovio.graphlibray.view.GrabCutSession.deleteSession(photo);
        assertEquals(0, session.countBitmaps());
    }

    @Test
    public void handIsFoundInTheCameraFrameAndTrackedAsItMoves() {
        // Both native libraries are loaded before any Mat is made, since Mat objects live in
        // native code.
        System.loadLibrary("opencv_java3");
        System.loadLibrary("HvTracker");
        // A camera frame (RGBA) with a hand-coloured patch on a blue background.
        Mat frame = new Mat(120, 160, CvType.CV_8UC4, new Scalar(30, 60, 200, 255));
        // submat takes row start, row end, column start, column end: rows 40 to 69 and columns 50
        // to 79 form a 30 by 30 patch.
        frame.submat(40, 70, 50, 80).setTo(new Scalar(224, 172, 140, 255));
        // A detector for a 160 by 120 frame, released right after its one detection.
        com.galnovio.objectdetect.HandDetect hands = new com.galnovio.objectdetect.HandDetect(RuntimeEnvironment.getApplication(), 160, 120, 1);
        org.opencv.core.MatOfRect found = new org.opencv.core.MatOfRect();
        hands.detect(frame, found);
        hands.release();
        // The first detection must be exactly the patch, x 50, y 40, 30 by 30.
        org.opencv.core.Rect hand = found.toArray()[0];
        assertEquals(new org.opencv.core.Rect(50, 40, 30, 30), hand);

        // The tracker's box is copied from the detected rectangle.
        RectF box = new RectF();
        box.setX(hand.x);
        box.setY(hand.y);
        box.setWidth(hand.width);
        box.setHeight(hand.height);
        KCFTracker tracker = new KCFTracker();
        tracker.init(frame, box);
        Mat moved = new Mat(120, 160, CvType.CV_8UC4, new Scalar(30, 60, 200, 255));
        // The patch moved 6 columns right and 4 rows down: rows 44 to 73, columns 56 to 85.
        moved.submat(44, 74, 56, 86).setTo(new Scalar(224, 172, 140, 255));
        RectF followed = new RectF();
        assertTrue(tracker.update(moved, followed));
        // The followed box should start near x 56 and y 44, within 2 px.
        assertEquals(56f, followed.getX(), 2f);
        assertEquals(44f, followed.getY(), 2f);
        tracker.release();
    }

    @Test
    public void recorderWritesTheCameraFramesToTheVideoFile() throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        com.torrodor.rtsp.RecordEncoder encoder = new com.torrodor.rtsp.RecordEncoder(RuntimeEnvironment.getApplication());
        // Counted down by onComplete and awaited below.
        java.util.concurrent.CountDownLatch completed = new java.util.concurrent.CountDownLatch(1);
        encoder.setOnRecordListener(new com.galnovio.media.record.MediaEncoder.OnRecordListener() {
            @Override public void onCancel() { }
            @Override public void onError(com.galnovio.media.record.MediaEncoder.ErrorCode code, String message) { }
            @Override public void onAbnormal(com.galnovio.media.record.MediaEncoder.AbnormalCode code) { }
            @Override public void onComplete() { completed.countDown(); }
        });
        encoder.setOutputPath(video.getPath());
        encoder.startEncoding(0);
        for (int i = 0; i < 3; i++) {
            // Each frame is 800 × 600 × 3 / 2 = 720000 bytes, the size of a 4:2:0 YUV frame of 800
            // by 600.
            encoder.feedVideoFrame(new byte[800 * 600 * 3 / 2]);
        }
        // A second for the encoder to take the frames before it is released.
        Thread.sleep(1000);
        encoder.releaseResources();
        // Releasing must lead to onComplete within 5 s.
        assertTrue(completed.await(5, TimeUnit.SECONDS));

        // ISO-8859-1 maps each byte to one char, so the binary frame data can be searched as text.
        String written = new String(java.nio.file.Files.readAllBytes(video.toPath()), java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(written.startsWith("YUV4MPEG2 W800 H600"));
        // split with limit -1 keeps trailing empty parts, so three "FRAME\n" markers give four
        // parts, three after subtracting one.
        assertEquals(3, written.split("FRAME\n", -1).length - 1);
    }

    @Test
    public void bookReaderJumpsToTheLastAndFirstPageByCurlAndByFlip() {
        // Both album view types, 0 and 1, go through the same checks.
        for (int viewType : new int[]{0, 1}) {
            // The setting is changed for each pass and not reset afterwards.
            com.galnovio.wonderfie.activity.Settings.setAlbumViewType(viewType);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.galnovio.wonderfie.book.gui.BookActivity.class)
                    .putExtra("album_seq", -1);
            Activity book = Robolectric.buildActivity(com.galnovio.wonderfie.book.gui.BookActivity.class, intent).setup().get();
            // Lets the book load and lay out within a second of posted work.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            ViewGroup bookView = book.findViewById(com.galnovio.wonderfiebook.R.id.bookview);
            // The nav bar under the page: first-page button, "n/total", last-page button.
            ViewGroup nav = null;
            // The loop keeps the last LinearLayout child with exactly three children; if there is
            // none, nav stays null and the indicator lookup throws.
            for (int i = 0; i < bookView.getChildCount(); i++) {
                View child = bookView.getChildAt(i);
                if (child instanceof android.widget.LinearLayout && ((ViewGroup) child).getChildCount() == 3) {
                    nav = (ViewGroup) child;
                }
            }
            TextView indicator = (TextView) nav.getChildAt(1);
            // The indicator reads "n/total"; the part after the slash is the page count.
            String total = indicator.getText().toString().split("/")[1];
            assertTrue(Integer.parseInt(total) > 1);

            // The last-page button, then the first-page button, each followed by a second of
            // posted work.
            nav.getChildAt(2).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals("mode " + viewType, total + "/" + total, indicator.getText().toString());
            nav.getChildAt(0).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals("mode " + viewType, "1/" + total, indicator.getText().toString());
        }
    }

    @Test
    public void pullingTheListDownPastTheHeaderStartsARefresh() {
        // A bare activity hosting the user list layout.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.setContentView(com.galnovio.wonderfiemember.R.layout.user_list);
        com.galnovio.wonderfie.view.PullToRefreshView refresh = host.findViewById(com.galnovio.wonderfiemember.R.id.pr_list);
        // Records the user flag passed to onRefresh.
        boolean[] fromUser = new boolean[1];
        refresh.setOnRefreshListener(new com.galnovio.wonderfie.view.PullToRefreshView.OnRefreshListener() {
            @Override public void onLoadMore(com.galnovio.wonderfie.view.PullToRefreshView view, int pageIndex) { }
            @Override public void onRefresh(com.galnovio.wonderfie.view.PullToRefreshView view, boolean user) { fromUser[0] = user; }
        });
        ((ListView) host.findViewById(android.R.id.list)).setAdapter(new android.widget.ArrayAdapter<>(host,
                android.R.layout.simple_list_item_1, new String[]{"Ann", "Bo", "Cy"}));
        // Idled so the list is laid out before the drag.
        shadowOf(Looper.getMainLooper()).idle();

        // The finger goes down on the list's top and drags 900 px down, then lifts.
        long down = android.os.SystemClock.uptimeMillis();
        // The y positions of the down and six moves, 900 px from 50 to 950.
        int[] ys = {50, 90, 250, 450, 650, 850, 950};
        refresh.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 100, ys[0], 0));
        for (int i = 1; i < ys.length; i++) {
            // Moves 20 ms apart, with timestamps from the real uptime clock.
            refresh.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 20 * i, android.view.MotionEvent.ACTION_MOVE, 100, ys[i], 0));
        }
        refresh.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 200, android.view.MotionEvent.ACTION_UP, 100, 950, 0));
        // The refresh must report that it came from the user.
        assertTrue(fromUser[0]);
    }

    @Test
    public void scrollingTheCommentsToTheEndLoadsTheNextPage() throws Exception {
        // A fresh device: the app keeps one database connection for the process.
        java.lang.reflect.Field database = com.galnovio.wonderfie.activity.DatabaseHelper.class.getDeclaredField("database");
        // DatabaseHelper's "database" field is set to null so the next use opens a fresh
        // connection instead of one kept from an earlier test.
        database.setAccessible(true);
        database.set(com.galnovio.wonderfie.activity.DatabaseHelper.getInstance(), null);
        // startGateway returns a files directory that publishAlbum then uses.
        File files = com.galnovio.wonderfie.source.BookDataJobsTest.startGateway();
        try {
            com.galnovio.wonderfie.WFApp.getInstance().init();
            String nbr = com.galnovio.wonderfie.source.BookDataJobsTest.publishAlbum(files, "Ann");
            for (int i = 0; i < 25; i++) {
                // Each of the 25 comments must be stored without failure.
                assertFalse(new com.galnovio.wonderfie.book.cache.BookCommentStore().addComment(nbr, "Comment " + i).isFailed());
            }
            // As on another phone: the comments are on the server only, a page (20) at a time.
            java.util.Map<String, String> album = new java.util.HashMap<>();
            album.put("AlbumNbr", nbr);
            // Clearing the local cache for this album leaves the comments on the server only.
            new com.galnovio.wonderfie.book.cache.BookCommentStore().onClear(album);

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.galnovio.wonderfie.book.gui.BookCommentActivity.class)
                    .putExtra("albumNbr", nbr);
            Activity comments = Robolectric.buildActivity(com.galnovio.wonderfie.book.gui.BookCommentActivity.class, intent).setup().get();
            ListView list = comments.findViewById(com.galnovio.wonderfiebook.R.id.lv_cmt);
            // The count header and the first page.
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 21);
            // 21 rows: the count header plus a first page of 20.
            assertEquals(21, list.getAdapter().getCount());

            // The finger swipes the list up until it is at its end: the older comments are paged in.
            View refresh = comments.findViewById(com.galnovio.wonderfiebook.R.id.refreshLayout);
            // Up to 10 swipes, stopping as soon as the count moves past 21.
            for (int swipe = 0; swipe < 10 && list.getAdapter().getCount() == 21; swipe++) {
                long down = android.os.SystemClock.uptimeMillis();
                refresh.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 330, 0));
                // Twenty moves of 15 px from 315 up to 30, each 16 ms after the last, with the
                // main looper drained after each.
                for (int y = 315; y >= 30; y -= 15) {
                    refresh.dispatchTouchEvent(MotionEvent.obtain(down, down += 16, MotionEvent.ACTION_MOVE, 100, y, 0));
                    shadowOf(Looper.getMainLooper()).idle();
                }
                // The lift comes 300 ms after the last move, at the top.
                refresh.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, 100, 30, 0));
                shadowOf(Looper.getMainLooper()).idle();
            }
            // 26 rows: the header and all 25 comments.
            waitFor(() -> list.getAdapter().getCount() == 26);
            assertEquals(26, list.getAdapter().getCount());
            // "Comment 0", the first one added, is the last row, at position 25, so the oldest
            // comment ends the list.
            assertEquals("Comment 0", ((com.galnovio.wonderfie.book.object.BookRecord) list.getAdapter().getItem(25)).getContent());
        } finally {
            // The gateway is stopped whatever the outcome.
            stubs.server.GatewayServer.stop();
        }
    }
}
