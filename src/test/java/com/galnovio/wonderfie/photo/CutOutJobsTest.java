package com.galnovio.wonderfie.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.galnovio.graphlibray.view.GrabCutView;
import com.galnovio.wonderfie.gui.GrabCutActivity;
import com.galnovio.wonderfiegraph.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

/**
 * The portrait cut-out editor, whose strokes reach its mask as pixels: the canvas draws for real here (the OpenCV
 * natives bind to one sandbox a JVM, so the whole class runs in this graphics mode).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CutOutJobsTest {

    /** The cut runs on its own thread and answers through the main looper. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean met = done.getAsBoolean();
        for (int i = 0; i < 500 && !met; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            met = done.getAsBoolean();
        }
        assertTrue(met);
    }

    @Before
    public void useTheDeviceMediaStore() {
        com.galnovio.fiedora_cn.StartApp.provideHostStorage();
    }

    private static File savePng(Bitmap picture, File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Opens the cut-out editor on the picture as the portrait history's gallery pick does, draws the finger's path
     * (picture pixels) with the select pen or the outline tool, then taps Next; returns the saved portrait.
     */
    private static Bitmap cutOut(File picture, boolean outline, float[] path) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GrabCutActivity.class)
                .putExtra("filepath", picture.getPath()).putExtra("UseFor", "ChangeBackground");
        Activity cut = Robolectric.buildActivity(GrabCutActivity.class, intent).setup().get();
        if (outline) {
            cut.findViewById(R.id.btn_curve).performClick();
        }
        GrabCutView canvas = cut.findViewById(R.id.gcv_grab);
        Rect shown = canvas.getRect();
        float scale = shown.width() / (float) BitmapFactory.decodeFile(picture.getPath()).getWidth();
        for (int i = 0; i < path.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == path.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            canvas.dispatchTouchEvent(MotionEvent.obtain(0, i, action, shown.left + path[i] * scale, shown.top + path[i + 1] * scale, 0));
        }
        // The cut runs on a worker thread; its step then makes undo available.
        View undo = cut.findViewById(R.id.iv_undo);
        waitFor(undo::isClickable);
        cut.findViewById(R.id.tv_next).performClick();
        Intent[] preview = new Intent[1];
        waitFor(() -> (preview[0] = shadowOf(cut).getNextStartedActivity()) != null);
        return BitmapFactory.decodeFile(preview[0].getStringExtra("filepath"));
    }

    /**
     * A stroke across the picture that a parent takes over half way (a cancel, not a lift) still makes a step, with
     * the select pen (the cut view) and with the brush (the matting view).
     */
    @Test
    public void strokeEndedByACancelStillMakesAStep() throws Exception {
        Bitmap picture = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GRAY);
        File source = savePng(picture, new File(RuntimeEnvironment.getApplication().getFilesDir(), "grey.png"));
        for (int tool : new int[]{R.id.btn_select, R.id.btn_brush}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), GrabCutActivity.class)
                    .putExtra("filepath", source.getPath()).putExtra("UseFor", "ChangeBackground");
            Activity cut = Robolectric.buildActivity(GrabCutActivity.class, intent).setup().get();
            cut.findViewById(tool).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            View canvas = cut.findViewById(tool == R.id.btn_select ? R.id.gcv_grab : R.id.mv_matting);
            Rect shown = cut.<GrabCutView>findViewById(R.id.gcv_grab).getRect();
            int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL};
            for (int i = 0; i < actions.length; i++) {
                canvas.dispatchTouchEvent(MotionEvent.obtain(0, i, actions[i], shown.centerX() + i * 10, shown.centerY(), 0));
            }
            waitFor(cut.findViewById(R.id.iv_undo)::isClickable);
        }
    }

    @Test
    public void cutOutKeepsTheMarkedDiscAndDropsItsBackground() throws Exception {
        // A red disc (radius 40 about 60,80) on a grey ground.
        Bitmap picture = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GRAY);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(picture).drawCircle(60, 80, 40, red);
        File source = savePng(picture, new File(RuntimeEnvironment.getApplication().getFilesDir(), "disc.png"));

        // The select pen strokes across the disc's middle: the whole disc is kept, the ground dropped.
        Bitmap selected = cutOut(source, false, new float[]{45, 80, 60, 80, 75, 80});
        assertEquals(Color.RED, selected.getPixel(60, 110));
        assertEquals(0, Color.alpha(selected.getPixel(5, 5)));
        assertEquals(0, Color.alpha(selected.getPixel(60, 30)));

        // The outline tool draws round the disc with ground inside: the disc alone is kept.
        Bitmap outlined = cutOut(source, true, new float[]{10, 10, 110, 10, 110, 150, 10, 150, 10, 12});
        assertEquals(Color.RED, outlined.getPixel(60, 80));
        assertEquals(Color.RED, outlined.getPixel(60, 115));
        assertEquals(0, Color.alpha(outlined.getPixel(60, 30)));
        assertEquals(0, Color.alpha(outlined.getPixel(5, 5)));
    }
}
