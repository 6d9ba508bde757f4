/*
 * Animates letterbox bars around the camera preview when the photo ratio changes. setRatio gets
 * centring offsets from PreviewSizeCalculator, passes the ratio to the CameraView, then animates
 * the top view pair to offsetY tall and the side pair to offsetX wide over 300 ms. setCameraView
 * must be called before setRatio, and setViews before any bar can move.
 */
package com.torrodor.camare;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torrodor.camera.CameraView;

public class PreviewResizer {
    private CameraView cameraView;

    private View topView, topPanel, sideView, sidePanel;


    private PreviewSizeCalculator layoutCalculator;
    private ValueAnimator widthAnimator;
    private ValueAnimator heightAnimator;

    public PreviewResizer(Context context) {
        // An empty ratio makes the calculator use the full display, so the initial offsets are
        // zero.
        layoutCalculator = new PreviewSizeCalculator(context,"");
    }

    private ViewGroup.LayoutParams safeLayoutParams(View view) {
        ViewGroup.LayoutParams params = null;
        if (view != null)
            params = view.getLayoutParams();
        return params;
    }

    public void setViews(View topView, View topPanel, View sideView, View sidePanel) {
        this.topView = topView;
        this.topPanel = topPanel;
        this.sideView = sideView;
        this.sidePanel = sidePanel;


    }

    public void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    public void setRatio(String ratio) {
        layoutCalculator.setRatio(ratio);
        // With an empty ratio the calculator keeps its previous offsets, so the bars animate to
        // the last computed sizes.
        int offsetX = layoutCalculator.getOffsetX();
        int offsetY = layoutCalculator.getOffsetY();

        cameraView.setPhotoRatio(ratio);
        // Cancelling stops an earlier call's animation from writing sizes after this one starts.
        // Each new animation starts from the current laid-out size.
        if (heightAnimator != null)
            heightAnimator.cancel();
        if (widthAnimator != null)
            widthAnimator.cancel();
        if (topView != null && topPanel != null) {
            ViewGroup.LayoutParams topParams = topView.getLayoutParams();
            ViewGroup.LayoutParams bottomParams = topPanel.getLayoutParams();
            heightAnimator = ValueAnimator.ofInt(topView.getHeight(), offsetY);
            heightAnimator.setDuration(300);
            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Both views get the same value, so the pair stays equal in size.
                    topParams.height = (Integer) valueAnimator.getAnimatedValue();
                    bottomParams.height = (Integer) valueAnimator.getAnimatedValue();
                    topView.setLayoutParams(topParams);
                    topPanel.setLayoutParams(bottomParams);
                }
            });
        }

        if (sideView != null && sidePanel != null) {
            ViewGroup.LayoutParams leftParams = safeLayoutParams(sideView);
            ViewGroup.LayoutParams rightParams = safeLayoutParams(sidePanel);
            // Clamped at zero because a square ratio on a portrait 1080×1920 screen gives offsetX
            // (1080 - 1920) / 2 = -420.
            widthAnimator = ValueAnimator.ofInt(sideView.getWidth(), Math.max(0, offsetX));
            widthAnimator.setDuration(300);
            widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    leftParams.width = (Integer) valueAnimator.getAnimatedValue();
                    rightParams.width = (Integer) valueAnimator.getAnimatedValue();
                    sideView.setLayoutParams(leftParams);
                    sidePanel.setLayoutParams(rightParams);
                }
            });

        }
        if (widthAnimator != null)
            widthAnimator.start();
        if (heightAnimator != null) {
            heightAnimator.start();
        }
    }

}
