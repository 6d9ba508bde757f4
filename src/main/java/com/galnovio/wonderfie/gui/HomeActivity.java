/*
 * Hosts the home fragment in a layout with a left drawer and starts the app's background work. On
 * init it finds the drawer and adds the fragment, or finds it again by the tag "home". It then
 * starts push setup, message tasks for a logged-in member, an optional version check, book sync, a
 * member info fetch on its own thread, and thumbnail preloading. Back closes an open drawer first,
 * does nothing while the fragment is in edit mode, and exits only on a second press within two
 * seconds.
 */
package com.galnovio.wonderfie.gui;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.activity.VersionChecker;
import com.galnovio.wonderfie.apn.ApnInitializer;
import com.galnovio.wonderfie.book.upload.BookSyncHelper;
import com.galnovio.wonderfie.book.upload.BookUploadManager;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.photo.loader.ThumbnailPreloader;
import com.galnovio.wonderfie.template.downloader.DownloadManager;
import com.galnovio.wonderfiehome.R;
import com.galnovio.wonderfiemsg.MsgManager;

public class HomeActivity extends MemberLoginBaseActivity {

	private DrawerLayout drawerLayout;
	private long lastBackPressTime = 0;
	private HomeFragment homeFragment;
	
	@Override
	protected int getLayoutResId() {
		return R.layout.home;
	}

	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		findViews();
		setupHomeFragment(savedInstanceState);
		initServices();
	}

	private void findViews() {
		drawerLayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);
	}

	private void setupHomeFragment(Bundle savedInstanceState) {
		// After recreation the fragment manager has already restored the fragment, so it is looked
		// up by tag instead of added a second time.
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			homeFragment = new HomeFragment();
			ft.replace(R.id.id_center, homeFragment, "home").commit();
		} else {
			homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("home");
		}
	}
	
	/**
	 * Unlocks the left drawer. lockDrawer locks it closed.
	 */
	public void  unlockDrawer(){
		if (drawerLayout != null)
		{
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED,Gravity.LEFT);
		}
	}
	public void  lockDrawer(){
		if (drawerLayout != null)
		{
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,Gravity.LEFT);
		}
	}
	private void initServices() {
		ApnInitializer.init(this);
		if(MemberManager.getInstance().isLoggedIn()) {
			MsgManager.getInstance().startGetMsgTask();
			MsgManager.getInstance().startSendMsgTask();
		}
		if(VersionChecker.getInstance().isVersionCheckOpen()){
			VersionChecker.getInstance().checkInBackground(this);
		}
		BookSyncHelper.startSync();
		
		new Thread(new Runnable() {
			public void run() {
				MemberApi.getMemberInfo();
			}
		}).start();
		
		ThumbnailPreloader.preloadThumbnails(this);
	}
	
	/** 打开抽屉 */
	public void openDrawer() {
		if (drawerLayout != null) {
			drawerLayout.openDrawer(Gravity.LEFT);
		}
	}
	
	/** 关闭抽屉 */
	public void closeDrawer() {
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(Gravity.LEFT);
		}
	}
	
	@Override
	public void onBackPressed() {
		if(drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			drawerLayout.closeDrawer(Gravity.LEFT);
		}else {
			if(homeFragment != null && homeFragment.isEditable()) {
				return;
			}
			// For example, a press at t shows the toast and stores t. A second press at t+1500 ms
			// exits, while one at t+2500 ms only shows the toast again.
			if(System.currentTimeMillis() - lastBackPressTime > 2000) {
				Toast.makeText(this, R.string.wf_home_exit, Toast.LENGTH_SHORT).show();
				lastBackPressTime = System.currentTimeMillis();
			}else {
				exitApp();
			}
		}
	}
	
	/**
	 * Clears the image memory cache, cancels downloads and upload notifications, and stops sync.
	 * It then finishes and ends the process with System.exit, which also stops any threads still
	 * running.
	 */
	private void exitApp() {
		ImageDisplayer.clearMemoryCache();
		DownloadManager.getInstance().cancelAll();
		BookUploadManager.getInstance().cancelAllNotifications();
		BookSyncHelper.stopSync();
		finish();
		System.exit(0);
	}
	
	@Override
	protected String getPageName() {
		return getString(R.string.ga_home);
	}
}
