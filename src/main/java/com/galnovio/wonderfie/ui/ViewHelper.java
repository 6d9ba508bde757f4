/*
 * Small static UI helpers: a touch-press gray effect, title styling that depends on the device
 * maker, and access to photo-screen state and to its activity class.
 */
package com.galnovio.wonderfie.ui;

import android.os.Build;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.photo.PhotoUtils;
import com.galnovio.wonderfie.photo.gui.PhotoActivity;
import com.galnovio.wonderfie.util.AppUtils;

public class ViewHelper {

	/**
	 * The filter is cleared only when UP or CANCEL reaches this listener. That requires the view
	 * itself to consume the gesture, for example by being clickable; otherwise the image can stay
	 * gray after DOWN.
	 */
	public static void attachPressEffect(View view, final ImageView imageView) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					AppUtils.setGrayFilter(imageView);
				}
				
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					AppUtils.clearGrayFilter(imageView);
				}
				
				return false; // the onClick will be fired
			}
		});
	}
	
	/**
	 * Alpha and dip text size depend on Build.MANUFACTURER, and Oppo devices also get software
	 * rendering. Fake bold applies to every device.
	 */
	public static void styleTitle(TextView title) {
		if (Build.MANUFACTURER.equalsIgnoreCase("Lenovo")) {
			title.setAlpha(0.9f);
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 250.0f);
		} else if (Build.MANUFACTURER.equalsIgnoreCase("Oppo")) {
			title.setAlpha(0.7f);
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 150.0f);
			title.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} else {
			title.setAlpha(0.7f);
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 200.0f);
		}
		
		TextPaint pt = title.getPaint();
		pt.setFakeBoldText(true);
	}
	
	/**
	 * True whenever the photo activity is not currently open.
	 */
	public static boolean isPhotoUnavailable() {
		return !PhotoUtils.isPhotoActivityOpen();
	}
	
	public static Class<?> getPhotoActivityClass() {
		return PhotoActivity.class;
	}
}
