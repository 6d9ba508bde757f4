/*
 * Spawns an ImageView at the bottom centre of a container, moves it along a cubic Bézier curve to
 * a random point on the top edge while its alpha animates down to zero, then removes it.
 * setDrawables and setImageSize should be called before floatImage. floatImage looks up the
 * drawable by key, adds and sizes the view, and builds two control points and an end point from a
 * Random with a fixed seed. It then runs the path and alpha animators together for 3000 ms.
 * BezierPointEvaluator supplies the PointF for each frame of the path animation.
 */
package com.torrodor.gui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Random;

public class FloatingImageAnimator {

	/**
	 * Maps the type keys passed to floatImage to the drawable shown; a key absent from the map
	 * makes get return null.
	 */
	HashMap<String, Drawable> drawables = new HashMap<>();
	Context context;
	RelativeLayout container;
	/**
	 * Pixel size given to every spawned view; it also scales the control points and the end-point
	 * range, so floatImage relies on it being set first.
	 */
	int imageWidth, imageHeight;
	private final Random random;

	public FloatingImageAnimator (Context ctx, RelativeLayout container) {			
		this.context = ctx;
		this.container = container;
		
		// fixed seed: every instance produces the same sequence of positions
		random = new Random(5);
	}

	/**
	 * Must run after addView: RelativeLayout generates RelativeLayout.LayoutParams for a child
	 * added without params, which makes the cast hold.
	 */
	private void applySize (ImageView view) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
		layoutParams.width = imageWidth;
		layoutParams.height = imageHeight;
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
	}
	
	public void setImageSize (int width, int height) {
		this.imageHeight = height;
		this.imageWidth = width;
	}
	
	public void floatImage (String type) {
		int containerWidth = container.getWidth();
		int containerHeight = container.getHeight();
		
		if (drawables == null || container == null) {
			return;
		}
		final ImageView imageView = new ImageView(context);
		imageView.setImageDrawable(drawables.get(type));
		
		container.addView(imageView);
		applySize(imageView);

		
		// Control points sit two image widths left and right of centre at mid-height, one pushed
		// down and one pushed up by a random amount below imageHeight, which bends the path into
		// an S; with a container of 1000x2000 and an image width of 50 they are (400, 1000+r1) and
		// (600, 1000-r2).
		PointF control1 = new PointF(containerWidth / 2 - imageWidth * 2, containerHeight / 2 + random.nextInt(imageHeight));
		PointF control2 = new PointF(containerWidth / 2 + imageWidth * 2, containerHeight / 2 - random.nextInt(imageHeight));

		// Starts at bottom centre (containerWidth/2, containerHeight) and ends on y 0 at an x in
		// [imageWidth, containerWidth - imageWidth); for widths 1000 and 50 that is
		// nextInt(900)+50, so x runs from 50 to 949.
		ValueAnimator anim = ValueAnimator.ofObject(new BezierPointEvaluator(control1, control2),
														 new PointF(containerWidth / 2, containerHeight),
														 new PointF(random.nextInt(containerWidth - imageWidth * 2) + imageWidth, 0));
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// setX and setY place the view's top-left corner on the curve point each frame.
				PointF point = (PointF) animation.getAnimatedValue();
				imageView.setX(point.x);
				imageView.setY(point.y);
			}
		});
		anim.setDuration(3000);
		ObjectAnimator imageFadeInAnim = ObjectAnimator.ofFloat(imageView, "alpha", 2, 0);
		imageFadeInAnim.setDuration(3000);
		imageFadeInAnim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}
			@Override
			public void onAnimationEnd(Animator animation) {
				// The two animators share a 3000 ms duration and start together, so the view is
				// removed when the path also finishes.
				container.removeView(imageView);
			}
			@Override
			public void onAnimationCancel(Animator animation) {
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		final AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(anim, imageFadeInAnim);
		animatorSet.start();
	}
	
	public void setDrawables(HashMap<String, Drawable> drawables) {
		this.drawables = drawables;
	}
	
	private class BezierPointEvaluator implements TypeEvaluator {
		private PointF control1;
		private PointF control2;

		public BezierPointEvaluator(PointF control1, PointF control2) {
			this.control1 = control1;
			this.control2 = control2;
		}

		/**
		 * Cubic Bézier (1-t)^3·start + 3(1-t)^2·t·c1 + 3(1-t)·t^2·c2 + t^3·end, with t=0 giving
		 * start and t=1 giving end; at t=0.5 the four weights are 0.125, 0.375, 0.375 and 0.125.
		 */
		public PointF interpolate(float time, PointF start, PointF end) {
			float x1 = start.x, y1 = start.y;
			float cx1 = control1.x, cy1 = control1.y;
			float cx2 = control2.x, cy2 = control2.y;
			float x2 = end.x, y2 = end.y;
			float timeSubtracted = 1 - time;
			PointF point = new PointF();

			point.x = (timeSubtracted * timeSubtracted * timeSubtracted) * (x1) +
					(3 * timeSubtracted * timeSubtracted * time) * (cx1) +
					(3 * timeSubtracted * time * time) * (cx2) +
					(time * time * time) * (x2);

			point.y = (timeSubtracted * timeSubtracted * timeSubtracted) * (y1) +
					(3 * timeSubtracted * timeSubtracted * time) * (cy1) +
					(3 * timeSubtracted * time * time) * (cy2) +
					(time * time * time) * (y2);

			return point;
		}

		@Override
		public Object evaluate(float time, Object startValue, Object endValue) {
			// ValueAnimator calls this with the interpolated fraction; the casts hold because
			// ofObject was given PointF start and end values.
			return interpolate(time, (PointF) startValue, (PointF) endValue);
		}
	}
}
