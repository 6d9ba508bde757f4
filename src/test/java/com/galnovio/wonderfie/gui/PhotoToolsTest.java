/*
 * Drives three photo editors in Robolectric, each opened on a flat-coloured PNG passed through the
 * "filepath" extra. Robolectric starts no activity by itself, so every step works the same way:
 * read the intent a screen starts, build that activity from it, then hand its result back with
 * receiveResult. The editors finish their work on worker threads, so waitFor advances the main
 * looper's clock and also sleeps in real time until the expected state shows. Before each test,
 * the host storage set-up runs so that saved files reach a media store shaped like a device's.
 */
package com.galnovio.wonderfie.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.galnovio.fiedora_cn.StartApp;
import com.galnovio.wonderfie.gui.beauty.HeightenActivity;
import com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfiegraph.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The photo tools as the preview screen opens them: the editor's auto beauty, its heighten sub-editor and save; the
 * background editor with the crop screen and save; the cut-out saved into the history, which offers the camera.
 */
@RunWith(RobolectricTestRunner.class)
// The cut-out's strokes reach its mask only when the canvas draws for real, and the OpenCV natives bind to one mode.
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class PhotoToolsTest {

    /** The host's storage and media store as StartApp sets them up: a device's has the thumbnail tables Robolectric's lacks. */
    @Before
    public void hostMediaStore() {
        StartApp.provideHostStorage();
    }

    /**
     * Writes a solid-colour bitmap of the given size as a PNG. The fixed name "photo.png" means
     * each call overwrites the previous file. The width and height set the aspect ratio that later
     * checks rely on.
     */
    private static File photo(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(210, 160, 140));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect and the pixels are saved
            // exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Lets time run until the condition holds (the editors work on their own threads). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks once before looping, so a condition that already holds costs no time.
        boolean met = condition.getAsBoolean();
        // Runs at most 300 rounds, each advancing the looper's clock by 100 ms and sleeping 20 ms.
        // That gives posted work about 30 s of simulated time and worker threads about 6 s of real
        // time.
        for (int i = 0; i < 300 && !met; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            met = condition.getAsBoolean();
        }
        // Fails with no message if the condition never held within those rounds.
        assertTrue(met);
    }

    @Test
    public void editorHeightensThePhotoAndSavesIt() throws Exception {
        // Starts with a 60x120 source, so the height-to-width ratio is exactly 2 before
        // heightening.
        File source = photo(60, 120);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class).putExtra("filepath", source.getPath());
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        // The compare button shows once auto beauty has run.
        waitFor(() -> edit.findViewById(R.id.tv_compare).getVisibility() == View.VISIBLE);

        // The shoes button starts the heighten sub-editor for a result, which is read back here
        // instead of being launched.
        edit.findViewById(R.id.btn_shoes).performClick();
        ShadowActivity.IntentForResult sub = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(HeightenActivity.class.getName(), sub.intent.getComponent().getClassName());
        HeightenActivity heighten = Robolectric.buildActivity(HeightenActivity.class, sub.intent).setup().get();
        // The stretch view lays out its bands when first drawn.
        View taller = heighten.findViewById(R.id.hv_taller);
        // Drawing into an offscreen bitmap of the view's laid-out size runs its first draw; a
        // width or height of 0 would make createBitmap throw, so layout from setup() must already
        // have run.
        taller.draw(new Canvas(Bitmap.createBitmap(taller.getWidth(), taller.getHeight(), Bitmap.Config.ARGB_8888)));
        SeekBar stretch = heighten.findViewById(R.id.sb_taller);
        // The listener calls follow the order of a real drag: start, a change flagged as from the
        // user, then stop.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(stretch).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(stretch);
        stretch.setProgress(40);
        drag.onProgressChanged(stretch, 40, true);
        drag.onStopTrackingTouch(stretch);
        // Saving must close the sub-editor with RESULT_OK, and its result intent is the only way
        // the editor receives the stretched photo.
        shadowOf(heighten).clickMenuItem(R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(heighten).getResultCode());
        shadowOf(edit).receiveResult(sub.intent, Activity.RESULT_OK, shadowOf(heighten).getResultIntent());

        // Drops intents still queued from earlier steps, so the poll below sees only what the save
        // starts.
        shadowOf(edit).clearNextStartedActivities();
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // The one-element array lets the lambda both poll for the intent and keep it for the
        // checks that follow.
        Intent[] preview = new Intent[1];
        waitFor(() -> (preview[0] = shadowOf(edit).getNextStartedActivity()) != null);
        assertEquals(PhotoPreviewActivity.class.getName(), preview[0].getComponent().getClassName());
        // decodeFile returns null when the path is missing or is not an image, and that case fails
        // the next assertion.
        Bitmap saved = BitmapFactory.decodeFile(preview[0].getStringExtra("filepath"));
        assertNotNull(saved);
        // The source is twice as high as wide; heightened, it is higher still.
        assertTrue(saved.getWidth() + "x" + saved.getHeight(), saved.getHeight() > 2 * saved.getWidth());
    }

    @Test
    public void backgroundEditorCropsThePortraitAndSavesTheComposite() throws Exception {
        // Uses an 80x160 portrait, the same 1:2 shape as the heighten test.
        File portrait = photo(80, 160);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangeBackgroundActiviy.class)
                .putExtra("filepath", portrait.getPath());
        ChangeBackgroundActiviy compose = Robolectric.buildActivity(ChangeBackgroundActiviy.class, intent).setup().get();
        // Runs what onCreate and onResume posted before the cut button is clicked.
        ShadowLooper.idleMainLooper();

        // The cut button opens the crop screen for a result.
        compose.findViewById(R.id.btn_cut).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(CropActivity.class.getName(), crop.intent.getComponent().getClassName());
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(cropper).clickMenuItem(R.id.action_save);
        // The crop screen finishes after its save completes off the main thread, so the test waits
        // on isFinishing before reading the result.
        waitFor(cropper::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Intent cropped = shadowOf(cropper).getResultIntent();
        // The crop result carries its path under "filePath", while the editors' input and the
        // preview use "filepath".
        assertTrue(new File(cropped.getStringExtra("filePath")).exists());
        shadowOf(compose).receiveResult(crop.intent, Activity.RESULT_OK, cropped);

        shadowOf(compose).clearNextStartedActivities();
        shadowOf(compose).clickMenuItem(R.id.action_save);
        Intent[] preview = new Intent[1];
        waitFor(() -> (preview[0] = shadowOf(compose).getNextStartedActivity()) != null);
        assertEquals(PhotoPreviewActivity.class.getName(), preview[0].getComponent().getClassName());
        // Only checks that the composite decodes as an image; its content is not compared.
        assertNotNull(BitmapFactory.decodeFile(preview[0].getStringExtra("filepath")));
    }

    /**
     * Builds a touch event with down time, event time and meta state all 0. Dispatching it through
     * dispatchTouchEvent makes the view's listeners and onTouchEvent handle it as a real touch.
     */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void cutOutIsSavedToTheHistoryThatOffersTheCamera() throws Exception {
        // Uses a 100x160 source for the cut-out.
        File source = photo(100, 160);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GrabCutActivity.class)
                .putExtra("filepath", source.getPath()).putExtra("UseFor", "ChangeBackground");
        GrabCutActivity cut = Robolectric.buildActivity(GrabCutActivity.class, intent).setup().get();
        View canvas = cut.findViewById(R.id.gcv_grab);
        // One real draw sets up the view's size-dependent state before any stroke arrives.
        canvas.draw(new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888)));
        // The stroke is a 60 px diagonal through the centre; on a 400x600 view it runs from
        // (170,270) to (230,330).
        float x = canvas.getWidth() / 2f;
        float y = canvas.getHeight() / 2f;
        // One foreground stroke across the middle of the photo.
        touch(canvas, MotionEvent.ACTION_DOWN, x - 30, y - 30);
        touch(canvas, MotionEvent.ACTION_MOVE, x, y);
        touch(canvas, MotionEvent.ACTION_MOVE, x + 30, y + 30);
        touch(canvas, MotionEvent.ACTION_UP, x + 30, y + 30);
        // The stroke is cut on a worker thread; its step then makes undo available.
        ImageView undo = cut.findViewById(R.id.iv_undo);
        // The undo icon is compared by the resource its drawable was created from; it switches to
        // the enabled image once a step is recorded.
        waitFor(() -> shadowOf(undo.getDrawable()).getCreatedFromResId() == R.drawable.graph_matting_able_undo);

        // Next saves the cut-out and opens the preview on the saved file.
        cut.findViewById(R.id.tv_next).performClick();
        Intent[] preview = new Intent[1];
        waitFor(() -> (preview[0] = shadowOf(cut).getNextStartedActivity()) != null);
        assertEquals(PhotoPreviewActivity.class.getName(), preview[0].getComponent().getClassName());
        File portrait = new File(preview[0].getStringExtra("filepath"));
        // getPortraitDir ends in a slash, so the parent path plus "/" must equal it for the file
        // to count as saved in the portrait folder.
        assertEquals(FileStorage.getPortraitDir(), portrait.getParent() + "/");
        assertTrue(portrait.exists());

        // Building the history screen fresh makes it list the portrait folder as it is after the
        // save.
        PhotoCutActivity history = Robolectric.buildActivity(PhotoCutActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Adapter listed = ((GridView) history.findViewById(R.id.gv_history)).getAdapter();
        boolean shown = false;
        // ORs over every item, so the order of the items does not matter; File.equals compares the
        // paths.
        for (int i = 0; i < listed.getCount(); i++) {
            shown |= portrait.equals(listed.getItem(i));
        }
        assertTrue(shown);
        // The camera button must start the camera with the same UseFor value.
        history.findViewById(R.id.btn_camera).performClick();
        Intent camera = shadowOf(history).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("ChangeBackground", camera.getStringExtra("UseFor"));
    }
}
