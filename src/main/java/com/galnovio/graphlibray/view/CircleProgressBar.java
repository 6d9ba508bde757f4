/*
 * Draws a circular progress indicator: a background disc, a filled wedge that starts at the top
 * and sweeps clockwise in proportion to progress over max, and a stroked border ring. Color and
 * width setters change the three paints at once. setProgress stores the value and calls invalidate
 * so onDraw repaints. setProgressAnimator steps setProgress through a 500 ms ValueAnimator. The
 * color, width and max setters do not invalidate, so their changes appear on the next redraw.
 */
package com.galnovio.graphlibray.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.galnovio.wonderfie.util.AppUtils;

/**
 * 繪制圓形進度條
 */
public class CircleProgressBar extends View {

    private Paint progressPaint;
    private Paint backgroundPaint;
    private Paint borderPaint;
    /**
     * With the default 360, one unit of progress equals one degree of sweep.
     */
    private int maxProgress = 360;
    private int progress = 0;

    private int progressColor = Color.RED;
    private int backgroundColor = Color.GREEN;
    private int borderColor = Color.YELLOW;

    /**
     * Stroke width in pixels. onDraw insets the border circle by half of it so the whole stroke
     * stays inside the view.
     */
    private int borderWidth;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * 初始化画笔
     */

    private void initPaints() {
        //進度畫筆
        progressPaint = new Paint();
        progressPaint.setColor(this.progressColor);
        progressPaint.setAntiAlias(true);

        //背景畫筆
        backgroundPaint = new Paint();
        backgroundPaint.setColor(this.backgroundColor);
        backgroundPaint.setAntiAlias(true);

        //邊框畫筆
        borderPaint = new Paint();
        borderPaint.setColor(this.borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderWidth = AppUtils.dpToPixels(getContext(), 1.5f);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setAntiAlias(true);

    }

    /**
     * 繪制進度條動畫
     */
    private void animateProgress(int start, int end) {
        // Each animated integer goes through setProgress, so the view is invalidated on every
        // frame until the end value is reached.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(start, end);
        valueAnimator.setDuration(500);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int progress = (int) animation.getAnimatedValue();
                setProgress(progress);
            }
        });
        valueAnimator.start();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //計算角度
        float angle = 360 * ((float) progress / (float) maxProgress);

        // also skips NaN when max is 0
        if (!(angle > 0)) {
            // Zero or negative progress returns before anything is drawn, including the background
            // disc and border.
            return;
        }

        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // The radius is the smaller half-dimension so the circle fits. For example, a 200x100 view
        // gives center (100,50) and radius 50.
        float radius = (centerX > centerY) ? centerY : centerX;


        // The oval is inset one pixel per side to match the radius-1 background disc. Angle 270 is
        // the top in Android's clockwise-from-three-o'clock system, and useCenter true fills a pie
        // wedge.
        RectF rectF = new RectF(1 + centerX - radius, 1 + centerY - radius, centerX + radius - 1, centerY + radius - 1);
        //背景
        canvas.drawCircle(centerX, centerY, radius - 1, backgroundPaint);
        //進度
        canvas.drawArc(rectF, 270, angle, true, progressPaint);
        //畫邊框
        canvas.drawCircle(centerX, centerY, radius - (borderWidth / 2f), borderPaint);
    }


    /*
    * 以下是對外常用方法
    * */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        backgroundPaint.setColor(this.backgroundColor);
    }

    public void setBackgroundColor(String backgroundColor) {
        if (TextUtils.isEmpty(backgroundColor)) {
            return;
        }
        if (!backgroundColor.startsWith("#")) {
            backgroundColor = "#" + backgroundColor;
        }
        // A missing "#" is added first, so "FF0000" becomes "#FF0000". Color.parseColor throws
        // IllegalArgumentException on text it cannot parse.
        this.backgroundColor = Color.parseColor(backgroundColor);
        backgroundPaint.setColor(this.backgroundColor);
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        borderPaint.setColor(this.borderColor);
    }

    public void setBorderColor(String borderColor) {
        if (TextUtils.isEmpty(borderColor)) {
            return;
        }
        if (!borderColor.startsWith("#")) {
            borderColor = "#" + borderColor;
        }
        // Same rule as the string background setter: empty or null input leaves the color
        // unchanged.
        this.borderColor = Color.parseColor(borderColor);
        borderPaint.setColor(this.borderColor);
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        // The value is taken as raw pixels, not dp.
        borderPaint.setStrokeWidth(this.borderWidth);
    }

    public void setMax(int max) {
        // The value is not clamped. Progress above max gives a sweep of 360 or more, which drawArc
        // draws as a full oval.
        this.maxProgress = max;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressAnimator(int progress) {
        // The animation starts from the currently stored progress. If another animation is
        // running, that is its latest frame value.
        animateProgress(this.progress, progress);
    }

    public void setProgressColor(int color) {
        this.progressColor = color;
        progressPaint.setColor(color);
    }

    public void setProgressColor(String progressColor) {
        if (TextUtils.isEmpty(progressColor)) {
            return;
        }
        if (!progressColor.startsWith("#")) {
            progressColor = "#" + progressColor;
        }
        // The "#" prefix and parse rules match the other string color setters.
        this.progressColor = Color.parseColor(progressColor);
        progressPaint.setColor(this.progressColor);
    }
}
