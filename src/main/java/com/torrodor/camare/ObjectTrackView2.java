/*
 * A drag builds a selection rectangle, normalized by updateSelection and shown with corner
 * brackets while the finger is down; every touch event invalidates. The track rectangle is drawn
 * either as brackets or under the stretched lose nine-patch with a shadowed hint string.
 * initPaints loads both bitmaps, and until it yields the nine-patch, drawNinePatch draws nothing.
 */
package com.torrodor.camare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.torrodor.ui.R;

/**
 * Lets the user drag out a selection rectangle and draws corner brackets or a nine-patch frame
 * with a hint text around hintRect, the track rectangle that setTrackRectf sets and getTrackRectf
 * returns.
 */
public class ObjectTrackView2 extends BaseObjectTrackView {

    static {
        com.galnovio.common.loader.LibraryLoader.loadLibrary("HvSob");
        com.galnovio.common.loader.LibraryLoader.loadLibrary("HvTracker");

        org.opencv.android.OpenCVLoader.initDebug();
    }

    private NinePatch loseNinePatch;
    private Bitmap normalBitmap, loseBitmap;

    private Context context;
    /**
     * Only 0 and 270 produce hint text in drawTrack; other values draw none.
     */
    private int uiRotation;
    /**
     * Fixed corner of the drag, set on ACTION_DOWN; the current finger position is the opposite
     * corner.
     */
    private PointF touchStart = new PointF();
    private boolean touching = false;
    private RectF selection = new RectF();
    private boolean armed = false;
    private com.galnovio.tracker.RectF trackRect = null;
    private Paint cornerPaint = new Paint();
    private Paint boxPaint = new Paint();
    private Paint textPaint = new Paint();


    private float cornerLength = 25;
    /**
     * 1 draws hintRect as brackets; any other value draws it with the nine-patch.
     */
    private int drawMode = 0;
    /**
     * Null until setTrackRectf. drawTrack reads it without a check and is reached here only
     * through onDraw's non-null test.
     */
    private RectF hintRect = null;

    public ObjectTrackView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ObjectTrackView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaints();
    }

    /**
     * Keeps left <= right and top <= bottom whichever way the finger moves. Example: start (300,
     * 200) and end (100, 250) give left 100, top 200, right 300, bottom 250.
     */
    private void updateSelection(float endX, float endY) {
        selection.left = Math.min(endX, touchStart.x);
        selection.top = Math.min(endY, touchStart.y);
        selection.right = selection.left + Math.abs(endX - touchStart.x);
        selection.bottom = selection.top + Math.abs(endY - touchStart.y);
    }

    public NinePatch createNinePatch(Bitmap bitmap) {
        byte[] chunk = bitmap.getNinePatchChunk();

        if (NinePatch.isNinePatchChunk(chunk)) {
            return new NinePatch(bitmap, chunk, null);
        }
        return null;
    }

    public void initPaints() {
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(44);
        textPaint.setTextAlign(Paint.Align.CENTER);

        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(6);
        boxPaint.setAntiAlias(true);
        boxPaint.setColor(Color.GREEN);

        cornerPaint.setAntiAlias(true);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(4);
        cornerPaint.setColor(Color.rgb(255, 165, 0));

        // Any exception while decoding or building is logged and clears both bitmaps;
        // loseNinePatch is assigned last, so it is then still null.
        try {
            normalBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.object_target_normal);
            loseBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.object_target_lose);
            createNinePatch(normalBitmap);
            loseNinePatch = createNinePatch(loseBitmap);
        } catch (Exception e) {
            e.printStackTrace();
            normalBitmap = null;
            loseBitmap = null;
        }
    }

    @Override
    protected void drawTrack(Canvas canvas) {
        // For 270 the canvas is centred and rotated, so a text point (x, y) lands on screen at
        // (centre x + y, centre y - x). The shadow call therefore lands at (hintRect.right + 48,
        // hintRect.centerY() + 4), reading upward.
        if (uiRotation == 270) {
            canvas.save();
            canvas.translate(getWidth() / 2, getHeight() / 2);
            canvas.rotate(uiRotation);
            // Each string is drawn twice, dark gray offset by 4 px and then white, to give a drop
            // shadow.
            textPaint.setColor(Color.DKGRAY);
            canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip), getHeight() / 2 - hintRect.centerY() - 4, hintRect.right + 48 - getWidth() / 2, textPaint);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip), getHeight() / 2 - hintRect.centerY(), hintRect.right + 44 - getWidth() / 2, textPaint);
            canvas.restore();
        } else if (uiRotation == 0) {

            textPaint.setColor(Color.DKGRAY);
            // At rotation 0 the text is centred under hintRect, with its baseline 44 px below the
            // bottom edge.
            canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip), hintRect.centerX() + 4, hintRect.bottom + 48, textPaint);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip), hintRect.centerX(), hintRect.bottom + 44, textPaint);

        }
    }


    /**
     * Draws an L-shaped bracket at each corner as separate subpaths of one path, stroked with
     * boxPaint. Sides shorter than 2 × cornerLength make opposite brackets overlap.
     */
    public void drawCorners(Canvas canvas, RectF rect) {
        Path path = new Path();
        path.moveTo(rect.left, rect.top + cornerLength);
        path.lineTo(rect.left, rect.top);
        path.lineTo(rect.left + cornerLength, rect.top);

        path.moveTo(rect.right - cornerLength, rect.top);
        path.lineTo(rect.right, rect.top);
        path.lineTo(rect.right, rect.top + cornerLength);

        path.moveTo(rect.right, rect.bottom - cornerLength);
        path.lineTo(rect.right, rect.bottom);
        path.lineTo(rect.right - cornerLength, rect.bottom);

        path.moveTo(rect.left + cornerLength, rect.bottom);
        path.lineTo(rect.left, rect.bottom);
        path.lineTo(rect.left, rect.bottom - cornerLength);
        path.moveTo(rect.left, rect.top + cornerLength);
        canvas.drawPath(path, boxPaint);
    }

    public void drawNinePatch(Canvas canvas, RectF r) {
        if (loseNinePatch != null) {
            loseNinePatch.draw(canvas, r);
            drawTrack(canvas);
        }
    }


    @Override
    protected RectF getTrackRectf() {
        return hintRect;
    }

    @Override
    protected void setTrackRectf(RectF rect) {
        hintRect = rect;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // touching is cleared on ACTION_UP and ACTION_CANCEL, so the dragged selection shows only
        // while the finger is down.
        if (touching) {
            drawCorners(canvas, selection);
        }
        if (drawMode == 1 && hintRect != null) {
            drawCorners(canvas, hintRect);
        } else if (hintRect != null) {
            drawNinePatch(canvas, hintRect);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A second finger's down and up arrive as pointer actions, which fall through the switch
        // unhandled.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                touchStart.x = event.getX();
                touchStart.y = event.getY();
                // Collapses the selection to the touch point so the previous rectangle is not
                // drawn before the first move.
                selection.left = event.getX();
                selection.top = event.getY();
                selection.right = event.getX();
                selection.bottom = event.getY();

                break;
            case MotionEvent.ACTION_MOVE:
                touching = true;
                updateSelection(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                touching = false;
                // Stores the lift position, but with touching false onDraw no longer shows the
                // selection.
                updateSelection(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                break;
        }

        invalidate();
        // Returning true for every event keeps the rest of the gesture coming after ACTION_DOWN.
        return true;
    }


    public void setUiRotation(int rotation) {
        uiRotation = rotation;
    }

}
