/*
 * Vertical layout of a bold title and a content TextView that share text size, spacing and colour
 * settings. startScroll animates translationY linearly from its current value to the point where
 * the layout's bottom meets the parent's bottom, with a duration derived from the speed level.
 * stopScroll cancels that animation, and setScrollSpeed restarts it so a new speed takes effect.
 * The bottom callback fires when the animation finishes without being cancelled, or at once when
 * nothing is left to scroll.
 */
package com.galnovio.wonderfie.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The teleprompter's text: a title and the content, moved up (translationY) at the set speed
 * until the end of the text reaches the bottom of the parent.
 */
public class MirrorLinearLayout extends LinearLayout {

    public interface ScrollBottomCallback {
        void onScrollBottom();
    }

    private final TextView titleView;
    private final TextView contentView;
    private ScrollBottomCallback scrollBottomCallback;
    /**
     * The running animator, or null; each startScroll replaces it and stopScroll clears it.
     */
    private ObjectAnimator animator;
    private int scrollSpeed = 3;
    private boolean mirror;

    public MirrorLinearLayout(Context context) {
        this(context, null);
    }

    public MirrorLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        contentView = new TextView(context);
        addView(titleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(contentView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setTexts(String title, String content) {
        titleView.setText(title);
        contentView.setText(content);
    }

    /** Height of one text line in px, the step of a remote rewind or forward. */
    public int getLineHeight() {
        // TextView line height, which already includes the spacing multiplier set by setLineSpace.
        return contentView.getLineHeight();
    }

    /** Height of the whole text in px. */
    public int getScrollHeight() {
        // This is only valid after layout; before that it returns 0, which makes startScroll treat
        // the text as already at the bottom.
        return getHeight();
    }

    public boolean isScrolling() {
        return animator != null && animator.isRunning();
    }

    public void setOnScrollBottomCallback(ScrollBottomCallback callback) {
        scrollBottomCallback = callback;
    }

    public void setTextSize(float sp) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    public void setLineSpace(float multiplier) {
        titleView.setLineSpacing(0f, multiplier);
        contentView.setLineSpacing(0f, multiplier);
    }

    public void setMargin(int dp) {
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        // Only left and right padding change; top and bottom keep their current values.
        setPadding(px, getPaddingTop(), px, getPaddingBottom());
    }

    public void setTextBgColor(int color) {
        setBackgroundColor(color);
    }

    public void setTextColor(int color) {
        titleView.setTextColor(color);
        contentView.setTextColor(color);
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public boolean isMirror() {
        return mirror;
    }

    /** Speed level 1 to 10; a running scroll continues at the new speed. */
    public void setScrollSpeed(int speed) {
        scrollSpeed = Math.max(1, speed);
        if (isScrolling()) {
            // Restarting from the current translationY keeps the position and gives the remaining
            // distance a duration at the new speed.
            stopScroll();
            startScroll();
        }
    }

    private float pixelsPerSecond() {
        return scrollSpeed * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
    }

    /** Scrolls from the current position to the end of the text. */
    public void startScroll() {
        stopScroll();
        View parent = (View) getParent();
        int parentHeight = parent != null ? parent.getHeight() : 0;
        // Example: a parent of 1000 px and text of 3000 px give end -2000. Text shorter than the
        // parent gives 0, so the text never moves down. Without a parent, end is minus the full
        // height.
        float end = Math.min(0f, parentHeight - getScrollHeight());
        float start = getTranslationY();
        if (start <= end) {
            if (scrollBottomCallback != null) {
                scrollBottomCallback.onScrollBottom();
            }
            return;
        }
        // Example: start 0, end -2000 and speed 3 at density 2 (72 px/s) give about 27777 ms; the
        // 1 ms floor below keeps a tiny distance from getting a zero duration.
        long duration = (long) ((start - end) * 1000 / pixelsPerSecond());
        animator = ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, start, end);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(Math.max(1, duration));
        animator.addListener(new AnimatorListenerAdapter() {
            // Kept per animation because cancel also triggers onAnimationEnd, and the callback
            // must not fire for a cancelled scroll.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && scrollBottomCallback != null) {
                    scrollBottomCallback.onScrollBottom();
                }
            }
        });
        animator.start();
    }

    public void stopScroll() {
        if (animator != null) {
            ObjectAnimator running = animator;
            // Cleared before cancel so isScrolling already reports false while the cancel
            // listeners run.
            animator = null;
            running.cancel();
        }
    }
}
