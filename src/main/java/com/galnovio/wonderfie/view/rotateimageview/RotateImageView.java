/*
 * An image view that draws its drawable rotated by an angle, animating toward a target at a fixed
 * 270 degrees per second, and swaps in thumbnail bitmaps with a cross-fade. rotateTo records the
 * target, the start angle, the start and end times and the direction. onDraw derives the current
 * angle from elapsed time and keeps invalidating until the end time passes. A touch listener tints
 * the drawable gray while a clickable view is pressed and reports press and release to an optional
 * PressListener. setBitmap reuses the animated flag last set by rotateTo to decide whether to fade
 * from the previous image.
 */
package com.galnovio.wonderfie.view.rotateimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

public class RotateImageView extends TwoStateImageView {
    private int displayDegree = 0; // The displayed rotation degree.
    private int startDegree = 0; // The orientation before the rotation.
    private int targetDegree = 0; // The orientation after the rotation.
    /**
     * Chosen in rotateTo by the shortest way round; onDraw uses it to pick the sign of the elapsed
     * time.
     */
    private boolean rotatingClockwise = false;
    private static final int rotationDuration = 1000; // milliseconds
    /**
     * Shared by rotateTo and setBitmap, so the last rotateTo call also decides whether setBitmap
     * cross-fades.
     */
    private boolean animated = true;
    /**
     * Both times come from the AnimationUtils clock; onDraw compares the current time of that
     * clock with animEndTime.
     */
    private long animStartTime = 0;
    private long animEndTime = 0;

    public interface PressListener {
        public void onPress();
        public void onRelease();
    }
    private PressListener pressListener;

    private TransitionDrawable transition;
    /**
     * Slot 0 holds the previous image and slot 1 the current one; the TransitionDrawable fades
     * between them.
     */
    private Drawable[] drawables;
    private Bitmap bitmap;

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTouchListener();
    }

    public void setOnTouch (PressListener listener) {
        pressListener = listener;
    }

    private void setupTouchListener () {
        // Returning false leaves the event unconsumed, so the view's normal click and long-click
        // handling still runs.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction()==MotionEvent.ACTION_DOWN) {
                    if (isClickable() || isLongClickable()) {
                        applyColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                    }
                    if (pressListener != null) {
                        pressListener.onPress();
                    }
                }
                if (event.getAction()==MotionEvent.ACTION_UP) {
                    if (isClickable() || isLongClickable()) {
                        // Multiplying by white leaves every color unchanged, which removes the
                        // gray press tint.
                        applyColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    }
                    if (pressListener != null) {
                        pressListener.onRelease();
                    }
                }
                // A cancelled touch clears the tint but does not call onRelease on the listener.
                if (event.getAction()==MotionEvent.ACTION_CANCEL) {
                    if (isClickable() || isLongClickable()) {
                        applyColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    }
                }
                return false;
            }
        });
    }

    private void applyColorFilter(int filterColor, PorterDuff.Mode multiply) {
        if (getDrawable() != null) {
            getDrawable().setColorFilter(filterColor, multiply);
        }
    }

    public void rotateTo(int target, boolean animated) {
        this.animated = animated;
        // Java's remainder keeps the sign, so negative angles are shifted up: -90 gives -90 + 360
        // = 270, and 450 gives 90.
        target = (target>=0 ? target%360 : target%360+360);
        // A repeated target returns before invalidating, but the animated flag has already been
        // updated.
        if (target == targetDegree) {
            return;
        }
        targetDegree = target;

        if (this.animated) {
            // Starting from the angle on screen lets a new target interrupt a running animation
            // without a jump.
            startDegree = displayDegree;
            animStartTime = AnimationUtils.currentAnimationTimeMillis();

            int diff = targetDegree - displayDegree;
            // These two steps pick the shorter way round: from 350 to 10, diff is -340, then 20,
            // so it turns 20 degrees forward; from 10 to 350 it ends at -20.
            diff = (diff < 0 ? diff+360 : diff);
            diff = (diff > 180 ? diff-360 : diff);
            rotatingClockwise = (diff >= 0);

            // A 90 degree turn lasts 90 * 1000 / 270 = 333 ms, and a 180 degree turn lasts 666 ms.
            animEndTime = animStartTime+Math.abs(diff)*rotationDuration/270; // Assume that the rotation speed is 270 degrees/sec.
        } else {
            displayDegree = target;
        }

        invalidate();
    }

    /**
     * Returns the target angle, not the angle currently drawn while an animation runs.
     */
    protected int getDegree () {
        return targetDegree;
    }

    /**
     * Calculate the rotation degree according to the progress and
     * then rotate the canvas before the view draws its drawable.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        Rect bounds = drawable.getBounds();
        int w = bounds.right-bounds.left;
        int h = bounds.bottom-bounds.top;

        // A drawable with zero-width or zero-height bounds is not drawn at all.
        if (w == 0 || h == 0) {
            return;
        }

        if (displayDegree != targetDegree) {
            long time = AnimationUtils.currentAnimationTimeMillis();
            if (time < animEndTime) {
                int deltaTime = (int)(time-animStartTime);
                // Starting at 0 and 200 ms in, the step is 200 * 270 / 1000 = 54; turning backward
                // it is -54, which the next line maps to 306.
                int degree = startDegree+(rotatingClockwise ? deltaTime : -deltaTime)*270/1000; // Assume that the rotation speed is 270 degrees/sec.
                displayDegree = (degree>=0 ? degree%360 : degree%360+360);
                // Each frame requests another draw until the end time passes, which drives the
                // animation.
                invalidate();
            } else {
                // Once the end time passes, the angle snaps exactly to the target, and no further
                // frames are requested.
                displayDegree = targetDegree;
            }
        }

        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();
        int width = getWidth()-left-right;
        int height = getHeight()-top-bottom;

        int saveCount = canvas.getSaveCount();
        // Only FIT_CENTER scales, and only down: content 100x100 with a 200x100 drawable gives
        // min(0.5, 1.0) = 0.5.
        if (getScaleType()==ScaleType.FIT_CENTER && (width<w || height<h)) {
            float scale = Math.min((float)width/w, (float)height/h);
            canvas.scale(scale, scale, (float)width/2, (float)height/2);
        }
        // Moves the origin to the centre of the padded area, rotates about it, then shifts back by
        // half the drawable so it stays centred; Canvas.rotate turns clockwise for positive
        // degrees, so the image turns against the growth of displayDegree.
        canvas.translate(left+width/2, top+height/2);
        canvas.rotate(-displayDegree);
        canvas.translate(-w/2, -h/2);
        drawable.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    public void setBitmap (Bitmap bitmap) {
        // Clearing also drops the stored drawables, so the next bitmap is shown directly, without
        // a fade.
        if (bitmap == null) {
            this.bitmap = null;
            this.drawables = null;
            setImageDrawable(null);
            setVisibility(GONE);
            return;
        }
        ViewGroup.LayoutParams lp = this.getLayoutParams();
        // The target size is the layout params' width and height minus padding;
        // ThumbnailUtils.extractThumbnail scales and centre-crops the bitmap to that size.
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, lp.width-this.getPaddingLeft()-this.getPaddingRight(), lp.height-this.getPaddingTop()-this.getPaddingBottom());
        this.bitmap = thumbnail;
        // A fade needs an earlier image from a previous call and animation turned on.
        if (drawables != null && animated) {
            // The old current image moves to slot 0 so the transition fades from it to the new
            // one.
            drawables[0] = drawables[1];
            drawables[1] = new BitmapDrawable(this.getContext().getResources(), thumbnail);
            transition = new TransitionDrawable(drawables);
            this.setImageDrawable(transition);
            // Fades from slot 0 to slot 1 over 500 ms.
            transition.startTransition(500);
        } else {
            // Slot 0 stays null here; the next call with animation on fills it by shifting slot 1.
            drawables = new Drawable[2];
            drawables[1] = new BitmapDrawable(this.getContext().getResources(), thumbnail);
            this.setImageDrawable(drawables[1]);
        }
        setVisibility(VISIBLE);
    }
}
