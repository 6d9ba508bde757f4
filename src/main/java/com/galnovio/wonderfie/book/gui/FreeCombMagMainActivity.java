/*
 * Hosts the page list fragment in a left drawer and the editor fragment in the center, and passes
 * state between them. The list fragment's first bundle creates the editor, or finds it again after
 * recreation. Opening the drawer copies edits from the editor into the list when the editor is
 * modified, and closing it copies list changes into the editor when the list is dirty. Back opens
 * the drawer first, then leaves the list's edit mode, and only then deletes temporary files and
 * finishes.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.nineoldandroids.view.ViewHelper;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfiebook.R;

public class FreeCombMagMainActivity extends BaseActivity {

	Handler handler = new Handler();
	private DrawerLayout drawerLayout;
	private FreeCombMagListFragment listFragment;
	private FreeCombMagEditFragment editFragment;

	@Override
	protected String getPageName() {
		return getString(R.string.ga_freecombmag);
	}

	@Override
	protected void onInitViews(final Bundle savedInstanceState) {
		setupDrawer();
		setupListFragment(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (listFragment != null) {
			listFragment.onActivityResult(requestCode, resultCode, data);
		}
		if (editFragment != null) {
			editFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.freecombmag_main;
	}

	/**
	 * After recreation the fragment manager has already restored the editor, so it is looked up by
	 * tag instead of being added again.
	 */
	private void setupEditFragment(Bundle savedInstanceState, Bundle data) {
		if (savedInstanceState == null) {
			editFragment = new FreeCombMagEditFragment();
			editFragment.setArguments(data);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.id_center, editFragment, "freecombEdit")
					.commit();
		} else {
			editFragment = (FreeCombMagEditFragment) getSupportFragmentManager()
					.findFragmentByTag("freecombEdit");
		}
		// When the editor reports it is finished, the page list is shown by opening the drawer.
		editFragment.setFinishCallback(new MessageCallback() {
			@Override
			public void handleCallBack(Message sendMessage, Message receiveMessage) {
				if (drawerLayout != null) {
					drawerLayout.openDrawer(Gravity.LEFT);
				}
			}
		});
		if (data.getBoolean("openLeft", false)) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (drawerLayout != null) {
						drawerLayout.openDrawer(Gravity.LEFT);
					}
				}
			}, 500);
		}
	}

	private void setupListFragment(final Bundle savedInstanceState) {
		// The list fragment comes from the layout, and its width becomes the screen width minus 70
		// dp, leaving a strip of the content visible.
		listFragment = (FreeCombMagListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.id_left_menu);
		listFragment.getView().getLayoutParams().width = DeviceUtils
				.getActivityScreenWidth(this)
				- AppUtils.dpToPixels(getApplicationContext(), 70.0f);
		// Runs once the list has loaded, which is when the editor first gets its data.
		listFragment.setBundleCallback(new MessageCallback() {
			@Override
			public void handleCallBack(Message sendMessage, Message receiveMessage) {
				Bundle data = (Bundle) receiveMessage.obj;
				setupEditFragment(savedInstanceState, data);
			}
		});
		listFragment.setItemClickCallback(new MessageCallback() {

			@Override
			public void handleCallBack(Message sendMessage, Message receiveMessage) {
				// Picking a page closes the drawer so the editor becomes visible again.
				drawerLayout.closeDrawer(Gravity.LEFT);
			}
		});
	}

	private void setupDrawer() {
		drawerLayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);
		// 手势不能打开左侧菜单
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
				Gravity.LEFT);
		// 滑动动画
		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerStateChanged(int state) {
			}

			@Override
			public void onDrawerOpened(View view) {
				if (view.getTag().equals("LEFT") && editFragment != null
						&& listFragment != null) { // 打开左侧影集
					// The modified flag is cleared before copying so the same edits are not pulled
					// in twice.
					if (editFragment.isModified()) {
						editFragment.clearModified();
						listFragment.restoreState(editFragment
								.getStateBundle());
					}
				}
			}

			@Override
			public void onDrawerClosed(View view) {
				if (view.getTag().equals("LEFT") && editFragment != null
						&& listFragment != null) {
					if (listFragment.isDirty()) {
						listFragment.clearDirtyFlag();
						Bundle dataArgs = listFragment.getStateBundle();
						editFragment.reloadFromBundle(dataArgs);
					}
					// Closing the drawer also leaves the list's edit mode and discards uncommitted
					// reordering.
					listFragment.showAddControls();
				}

			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				final float value = slideOffset;
				View parentView = drawerLayout.getChildAt(0);
				// Worked example at slideOffset 0.5: the drawer scales to 0.85 with alpha 0.8, and
				// the content scales to 0.9 about its left edge and vertical center while moving
				// right by half the drawer width.
				float scaleFactor = 0.8f + 0.2f * (1 - value);
				if (drawerView.getTag().equals("LEFT")) {
					float scale = 1 - 0.3f * (1 - value);
					ViewHelper.setScaleX(drawerView, scale);
					ViewHelper.setScaleY(drawerView, scale);
					ViewHelper.setAlpha(drawerView, 0.6f + 0.4f * value);
					ViewHelper.setTranslationX(parentView, drawerView.getMeasuredWidth() * value);
					ViewHelper.setPivotX(parentView, 0);
					float pivy = (float) (parentView.getMeasuredHeight() / 2);
					ViewHelper.setPivotY(parentView, pivy);
					parentView.invalidate();

					ViewHelper.setScaleX(parentView, scaleFactor);
					ViewHelper.setScaleY(parentView, scaleFactor);
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// With the drawer closed, back only opens it. With the drawer open, the list's edit mode
		// is left first, and only after that are the temporary files deleted before finishing.
		if (drawerLayout != null && !drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			drawerLayout.openDrawer(Gravity.LEFT);
		} else {
			if (listFragment != null) {
				if (listFragment.handleBackPress()) {
					return;
				}
			}
			if (listFragment != null) {
				listFragment.deleteTempFiles();
			}
			finish();
		}
	}
}
