/*
 * Reads and writes user preferences in the private SharedPreferences file named settings, one
 * static setter and getter pair per key. Setters save with commit, which writes to disk before
 * returning, except setPrivacyAgreed, which uses apply and returns before the write finishes;
 * getters supply a default when the key has never been stored.
 */
package com.galnovio.wonderfie.activity;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnovio.wonderfie.WFApp;

public class Settings {
	/**
	 * Each accessor goes through this, so all keys live in the one settings file.
	 */
	public static SharedPreferences getPrefs(){
		return WFApp.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}
	
	public static void setAlbumViewType(int albumViewType) {
		SharedPreferences.Editor e = getPrefs().edit();
		e.putInt("album_view_type", albumViewType);
		e.commit();
	}
	
	public static void setSyncRangeTime(long syncRangeTime) {
		SharedPreferences.Editor e = getPrefs().edit();
		e.putLong("sync_range_time", syncRangeTime);
		e.commit();
	}
	
	public static void setNewsAlert(boolean newsALert) {
		SharedPreferences.Editor e = getPrefs().edit();
		e.putBoolean("nofi_newsAlert", newsALert);
		e.commit();
	}
	
	public static void setSystemBeep(boolean systemBeep) {
		SharedPreferences.Editor e = getPrefs().edit();
		e.putBoolean("nofi_systemBeep", systemBeep);
		e.commit();
	}
	
	public static void setSyncWifi(boolean syncWifi) {
		SharedPreferences.Editor e = getPrefs().edit();
		e.putBoolean("sync_wifi", syncWifi);
		e.commit();
	}
	
	public static void setSync(boolean sync) {
		SharedPreferences.Editor e = getPrefs().edit();
		e.putBoolean("sync", sync);
		e.commit();
	}
	
	public static void setGraphLateBeauty(boolean graphLateBeauty) {
		SharedPreferences.Editor e = getPrefs().edit();
		e.putBoolean("graph_late_beauty", graphLateBeauty);
		e.commit();
	}
	
	public static void setGraphLateBeautyWhite(boolean graphLateBeautyWhite) {
		SharedPreferences.Editor e = getPrefs().edit();
		e.putBoolean("graph_late_beauty_white", graphLateBeautyWhite);
		e.commit();
	}
	
	public static void setGraphLateBeautyBlur(boolean graphLateBeautyBlur) {
		SharedPreferences.Editor e = getPrefs().edit();
		e.putBoolean("graph_late_beauty_blur", graphLateBeautyBlur);
		e.commit();
	}
	
	public static void setGraphSaveOriginal(boolean graphSaveOriginal) {
		SharedPreferences.Editor e = getPrefs().edit();
		e.putBoolean("graph_save_original", graphSaveOriginal);
		e.commit();
	}

	public static void setPrivacyAgreed(boolean agreed) {
		SharedPreferences.Editor e = getPrefs().edit();
		if (agreed) {
			// Stores the agreement moment in whole seconds since the epoch, cast to int, for
			// isPrivacyAgreed to compare with its fixed threshold; the else branch removes the
			// key, so that getter falls back to 0 and returns false.
			e.putInt("privacy_agree_time", (int)(System.currentTimeMillis()/1000L));
		} else {
			// 重置或不填表示不同意隐私
			e.remove("privacy_agree_time");
		}
		e.apply();
	}
	
	/**
	 * Defaults to true, so news alerts are on until the user turns them off.
	 */
	public static boolean isNewsAlert() {
		return getPrefs().getBoolean("nofi_newsAlert", true);
	}
	
	public static boolean isSystemBeep() {
		return getPrefs().getBoolean("nofi_systemBeep", true);
	}
	
	/**
	 * sync_wifi defaults to false while sync below defaults to true.
	 */
	public static boolean isSyncWifi() {
		return getPrefs().getBoolean("sync_wifi", false);
	}
	
	public static boolean isSync() {
		return getPrefs().getBoolean("sync", true);
	}
	
	public static boolean isGraphLateBeauty() {
		return getPrefs().getBoolean("graph_late_beauty", false);
	}
	
	/**
	 * The white and blur flags default to true even though graph_late_beauty itself defaults to
	 * false.
	 */
	public static boolean isGraphLateBeautyWhite() {
		return getPrefs().getBoolean("graph_late_beauty_white", true);
	}
	
	public static boolean isGraphLateBeautyBlur() {
		return getPrefs().getBoolean("graph_late_beauty_blur", true);
	}
	
	public static boolean isGraphSaveOriginal() {
		return getPrefs().getBoolean("graph_save_original", false);
	}
	
	public static int getAlbumViewType(){
		// Album view type 0 is returned when none is stored.
		return getPrefs().getInt("album_view_type", 0);
	}
	
	public static long getSyncRangeTime(){
		// -1 comes back when no range has ever been stored.
		return getPrefs().getLong("sync_range_time", -1);
	}
	
	/**
	 * 是否同意隐私声明
	 */
	public static boolean isPrivacyAgreed() {
		// 同意时间须晚于此时间戳
		return getPrefs().getInt("privacy_agree_time", 0) > 1591599380;
	}

}
