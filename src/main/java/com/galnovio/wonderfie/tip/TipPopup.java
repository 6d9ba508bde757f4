/*
 * Shows a full-screen dimmed overlay with a centred tip image and a smaller acknowledgement image
 * below it, attached directly to the activity window's decor view. The views are built once in the
 * constructor and reused. showTipWithImages sets both images and attaches the overlay, and
 * dismiss, which a tap on the lower image also triggers, detaches it and releases the bitmaps. The
 * context must be an Activity, because the screen width and the decor view are both taken from it
 * by casting.
 */
package com.galnovio.wonderfie.tip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfiegraph.R;

public class TipPopup {

	private Context context;
	
	private RelativeLayout container;
	private MyImageView knownImage;
	private ImageView tipImage;
	
	public TipPopup(Context context) {
		init(context);
	}
	
	private void init(Context context) {
		this.context = context;
		buildViews();
	}
	
	private void buildViews() {
		container = new RelativeLayout(context);
		container.setGravity(Gravity.CENTER);
		container.setBackgroundColor(Color.parseColor("#cc000000"));
		container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// consumes clicks so they do not reach the views underneath
			}
		});
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		// Widths are capped relative to the screen: on a 1080-pixel-wide screen the tip image gets
		// at most 972 pixels and the lower image 432, and setAdjustViewBounds keeps each aspect
		// ratio when shrunk.
		int sWidth = DeviceUtils.getActivityScreenWidth((Activity) context);
		tipImage = new ImageView(context);
		tipImage.setMaxWidth((int) ((double) sWidth * 0.9));
		tipImage.setAdjustViewBounds(true);
		// The id lets the lower image be placed under the tip with a BELOW rule.
		tipImage.setId(R.id.wf_graph_iv_tip);
		container.addView(tipImage, lp);
		
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		lp.addRule(RelativeLayout.BELOW, tipImage.getId());
		knownImage = new MyImageView(context);
		knownImage.setMaxWidth((int) ((double) sWidth * 0.4));
		knownImage.setAdjustViewBounds(true);
		knownImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		container.addView(knownImage, lp);
	}
	
	public void dismiss() {
		FrameLayout decorView = (FrameLayout) ((Activity) context).getWindow().getDecorView();
		decorView.removeView(container);
		
		if (tipImage != null) {
			// Dropping the images lets their bitmaps be reclaimed while the reused views stay
			// alive.
			tipImage.setImageBitmap(null);
		}
		if (knownImage != null) {
			knownImage.setImageBitmap(null);
		}
	}
	
	public void showTip(int tipImageResId) {
		showTipWithImages(tipImageResId, R.drawable.graph_tip_known);
	}
	
	public void showTipWithImages(int tipImageResId, int knownImageResId) {
		tipImage.setImageResource(tipImageResId);
		knownImage.setImageResource(knownImageResId);
		
		FrameLayout decorView = (FrameLayout) ((Activity) context).getWindow().getDecorView();

		// -1 is MATCH_PARENT for width and height, so the overlay covers the whole window; the
		// container must not already have a parent, so dismiss has to run before the next show.
		decorView.addView(container, -1, -1);
	}
	
}
