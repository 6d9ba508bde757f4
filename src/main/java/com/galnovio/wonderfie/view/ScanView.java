/*
 * Draws a translucent dark overlay and a scan-net image scaled to the view's width. The image
 * slides down by a fixed step on every redraw and wraps back near the top once its bottom passes
 * the view height minus marginBottom. A repeating one-second ValueAnimator only requests redraws,
 * so the sweep speed depends on the frame rate, not on the animated value. Geometry is set up
 * lazily on the first draw, when the view's size is known, and that first draw also starts the
 * animator once.
 */
package com.galnovio.wonderfie.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.galnovio.wonderfiegraph.R;

public class ScanView extends View {
    private Drawable scanImage;
    private int scanStep;
    private int scanLimit;
    private int marginBottom = 0;
    private int scaledHeight;
    private ValueAnimator scanAnimator;
    private Rect scanRect;
    private boolean animationStarted = false;
    
    public ScanView(Context context) {
        super(context);
    }

    public ScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    /**
     * Scales the image height to the view width while keeping the aspect ratio: width 1080 and a
     * 540x300 image give 600. The rect starts with its bottom at 10, so only its lowest 10 px
     * show. scanLimit is computed only here, so setMarginBottom must be called before the first
     * draw.
     */
    private void initScanRect() {
        scanImage = getResources().getDrawable(R.drawable.graph_scan_net);
        int vWidth = this.getWidth();
        scanLimit = this.getHeight() - marginBottom;
        int scanWidth = scanImage.getIntrinsicWidth();
        int scanHeight = scanImage.getIntrinsicHeight();
        scaledHeight = (vWidth * scanHeight) / scanWidth;
        scanStep = 11;
        scanRect = new Rect();
        scanRect.left = 0;
        scanRect.right = vWidth;
        scanRect.bottom = 10;
        scanRect.top = scanRect.bottom - scaledHeight;
    }
    
    public void startScan() {
        scanAnimator = ValueAnimator.ofInt(0, 100);
        scanAnimator.setDuration(1000);
        scanAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scanAnimator.setInterpolator(new LinearInterpolator());
        scanAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                invalidate();
            }
        });
        scanAnimator.start();
    }
    
    public void stopScan() {
        if (scanAnimator != null) {
            scanAnimator.cancel();
            scanAnimator = null;
        }
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts an animator that was cancelled on detach. After stopScan the reference is null,
        // so nothing restarts here.
        if (scanAnimator != null && !scanAnimator.isStarted()) {
            scanAnimator.start();
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        if (scanAnimator != null) {
            scanAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (scanImage == null) {
            initScanRect();
        }
        else {
            // Each redraw moves the image down 11 px. Once its bottom passes scanLimit it returns
            // to 10, and the top is recomputed to keep the scaled height.
            scanRect.bottom += scanStep;
            if (scanRect.bottom > scanLimit)
                scanRect.bottom = 10; // scroll from the beginning
            scanRect.top = scanRect.bottom - scaledHeight;
        }
        
        canvas.drawColor(Color.parseColor("#88000000"));
        scanImage.setBounds(scanRect);
        scanImage.draw(canvas);
        
        // animationStarted lets this automatic start happen only once, so later draws do not undo
        // a stopScan.
        if (scanAnimator == null && !animationStarted) {
            animationStarted = true;
            startScan();
        }
    }
    
    public void setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
    }
}
