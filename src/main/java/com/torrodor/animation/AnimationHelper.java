package com.torrodor.animation;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

public class AnimationHelper {
	public static void fadeOutAndHide(Context context,final View view) {

		// 改變背景顏色為半透明黑色
		view.setBackgroundColor(Color.parseColor("#CC000000"));
		final Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(300); // Sets a duration for your animation
		animation.setRepeatCount(0); // Play once, no repeat
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// Hiding at the end is what keeps the view gone. The alpha animation has no
			// fill-after, so the view would otherwise snap back to opaque.
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}
		});
		view.startAnimation(animation);

	}
	
	public static void playFadeScale(View view)
	{
		// set which animations are to be included in the group 
		AnimationSet group = new AnimationSet(true);

		// create an alpha animation
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f); 
		fadeOut.setDuration(500); //ms
		fadeOut.setStartOffset(100); //ms

		ScaleAnimation zoomOut = new ScaleAnimation(
				1.0f, 2.0f, 1.0f, 2.0f, 
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f); 

		zoomOut.setDuration(500); //ms
		zoomOut.setStartOffset(100); //ms

		// add all animation objects to the group which needs to be applied
		group.addAnimation(fadeOut);
		group.addAnimation(zoomOut);

		// keep the end state after the animation finishes
		group.setFillBefore(false);
		// Both parts wait 100 ms, then run for 500 ms. Fill-after leaves the view transparent and
		// doubled in size about its centre, but its visibility is never changed.
		group.setFillAfter(true); 
		
		view.startAnimation(group);
	}
}
