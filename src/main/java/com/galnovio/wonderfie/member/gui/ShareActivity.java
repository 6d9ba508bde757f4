/*
 * Hosts a Facebook share through FBDelegate in an activity that ignores input, including back
 * presses. startShare launches it with TYPE 1 and a Link parcelable. onCreate then shares that
 * link, or a bitmap loaded on a worker thread from a "localImage" path, and otherwise finishes at
 * once. Results from the Facebook screens return through onActivityResult to the delegate, whose
 * callback reports the outcome and finishes. onDestroy releases the delegate.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.galnovio.common.util.ScreenUtil;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.thirdpart.api.FBDelegate;
import com.galnovio.wonderfie.member.thirdpart.api.ThirdPartLogin;
import com.galnovio.wonderfie.util.ImageDisplayer;

public class ShareActivity extends Activity {
	
	private FBDelegate facebookDelegate;
	
	public static void startShare(Context context, FBDelegate.Link link) {
		Intent shareIntent = new Intent(context, ShareActivity.class);
		// NEW_TASK lets a non-activity context, such as the application, start this screen. The
		// extra key is the Link class's canonical name, which onCreate looks up.
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shareIntent.putExtra("TYPE", 1);
		shareIntent.putExtra(FBDelegate.Link.class.getCanonicalName(), link);
		
		context.startActivity(shareIntent);
		
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch is consumed and dropped, and back presses do nothing, so the screen closes
		// only through finish().
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarding lets FBDelegate turn the Facebook screen's result into a call on the share
		// callback. The delegate is null unless TYPE was 1.
		if (facebookDelegate != null) {
			facebookDelegate.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// FLAG_NOT_TOUCHABLE means this window never receives touch events. The flags are set
		// before super.onCreate, together with ScreenUtil's window setup.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		ScreenUtil.setupWindow(this.getWindow());
		
		// A missing TYPE reads as 0, which skips sharing and falls through to finish().
		int type = getIntent().getIntExtra("TYPE", 0);
		
		super.onCreate(savedInstanceState);
		
		if (type == 1) {
			facebookDelegate = new FBDelegate();
			facebookDelegate.init();
			
			// The outcome is broadcast as ThirdPartLogin.SHARE_SUCCESS or SHARE_FAILED, and the
			// transparent screen closes once the share ends.
			final FacebookCallback<Sharer.Result> callback = new FacebookCallback<Sharer.Result>() {
				@Override
				public void onSuccess(Sharer.Result result) {
					WFApp.getInstance().sendAction(ThirdPartLogin.SHARE_SUCCESS);
					finish();
				}
				
				@Override
				public void onCancel() {
					WFApp.getInstance().sendAction(ThirdPartLogin.SHARE_FAILED);
					finish();
				}
				
				@Override
				public void onError(FacebookException error) {
					WFApp.getInstance().sendAction(ThirdPartLogin.SHARE_FAILED);
					finish();
				}
			};
			 // When both extras are present, the link is shared and the image is ignored.
			 if (getIntent().hasExtra(FBDelegate.Link.class.getCanonicalName())) {
				 FBDelegate.Link link = getIntent().getParcelableExtra(FBDelegate.Link.class.getCanonicalName());
				 facebookDelegate.shareLink(this, link, callback);
				 return;
			 } else  if (getIntent().hasExtra("localImage")) {
				 final String imagePath = getIntent().getStringExtra("localImage");
				 // A progress dialog covers the bitmap decoding, which runs off the UI thread. The
				 // share itself is started back on the UI thread.
				 WFApp.getInstance().showProgress(this, "", "", false);
				 new Thread(new Runnable() {
					 @Override
					 public void run() {
						 ImageDisplayer imageDisplayer = new ImageDisplayer();
						 final Bitmap bitmap = imageDisplayer.loadBitmap(imagePath);
						 runOnUiThread(new Runnable() {
							 @Override
							 public void run() {
								 WFApp.getInstance().dismissProgress();
								 facebookDelegate.sharePhoto(ShareActivity.this, bitmap, callback);
							 }
						 });
					 }
				 }).start();
				 
				 return;
			 }
		}
		
		// Reached when TYPE is not 1 or neither extra is present, so the screen never stays open
		// without a share in progress.
		finish();
	}
	
	@Override
	protected void onDestroy() {
		if (facebookDelegate != null) {
			facebookDelegate.release();
		}
		super.onDestroy();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
