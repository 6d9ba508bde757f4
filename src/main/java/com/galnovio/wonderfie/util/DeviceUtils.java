/*
 * Static helpers that read device and app state through Android system services and the WFApp
 * singleton: screen and status-bar sizes, network, keyguard and foreground checks, locale,
 * keyboard control, and date parsing and formatting. Several size helpers use reflection and fall
 * back to DisplayMetrics or to 0 when the reflected member is unavailable, and getContentHeight
 * combines these results. getDeviceId keeps one generated identifier in shared preferences and
 * mirrors it, AES-encrypted, in a file so it can be recovered when the preference is empty. The
 * class holds no state of its own; each call queries the system afresh.
 */
package com.galnovio.wonderfie.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Logger;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class DeviceUtils {
	/**
	 * Get screen height
	 * 
	 * @param activity
	 * @return
	 */
	public static int getRawScreenHeight(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int screenHeight = 0;
		// Display.getRawHeight is looked up by reflection; any failure, such as the method being
		// absent, falls back to DisplayMetrics.heightPixels of the same display.
		try {
			Class<?> c = Class.forName("android.view.Display");
			Method method = c.getMethod("getRawHeight");
			screenHeight = (Integer) method.invoke(display);
		} catch (Exception e) {
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			screenHeight = metrics.heightPixels;
		}
		return screenHeight;
	}
	
	
	/**
	 * Height in pixels from the default display's DisplayMetrics; getActivityScreenHeight and
	 * getContentHeight build on this value.
	 */
	public static int getScreenHeight(Context context){
	    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);       
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}
	
	/**
	 * 根据字符串时间获取时间戳
	 * 
	 * @param time
	 * @return
	 */
	public static long parseDateTime(String time) {
		// Returns 0 when the text does not match yyyy-MM-dd HH:mm:ss, so a caller can't tell a
		// parse failure from the epoch instant; parsing uses the default time zone and locale.
		long timeAt = 0;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date date = formatter.parse(time);
			timeAt = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return timeAt;
	}

	/**
	 * 格式化时间戳
	 * 
	 * @param date
	 * @param formatRule
	 * @return
	 */
	public static String formatDate(Date date, String formatRule) {
		// A new SimpleDateFormat is built on each call, so no formatter instance is shared between
		// callers; formatRule uses SimpleDateFormat pattern syntax.
		SimpleDateFormat formatter = new SimpleDateFormat(formatRule);
		return formatter.format(date);
	}

	/*
	 * 隐藏键盘
	 */
	public static void hideKeyboard(View view) {
		// The application's input method service is used, so only the view's window token ties the
		// call to a particular window.
		InputMethodManager imm = (InputMethodManager) WFApp.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	/**
	 * 判断网络是否是链接的
	 * @return
	 */
    public static boolean isNetworkConnected() {
    	ConnectivityManager connectivityManager = (ConnectivityManager) WFApp.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A single network in the CONNECTED state is enough for true; a missing connectivity
        // service or network list gives false.
        if (connectivityManager != null) {
            NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
            if (networkInfos != null) {
                for (int i = 0; i < networkInfos.length; i++) {
                    if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    //判断是否安装了某个APP
	public static boolean isPackageInstalled(Context context, String packageName) {
		PackageInfo packageInfo = null;
		try {
			// Flags 0 asks for basic package info only; an unknown package throws
			// NameNotFoundException, which is printed and leaves packageInfo null, so the result
			// is false.
			packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo != null;
	}

	public static int getActivityScreenHeight(Activity activity) {
		// Delegates to getScreenHeight with the activity as the context, so the result is the
		// default display's height.
		return getScreenHeight (activity);
	}
	
	public static int getScreenWidth(Context context){
	    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);       
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
	
	public static int getActivityScreenWidth(Activity activity) {
		return getScreenWidth(activity);
	}
	
	/**
	 * get top activity name
	 * 
	 * @return
	 */
	public static String getTopActivityName() {
		ActivityManager am = (ActivityManager) WFApp.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		// The first in the list of RunningTasks is always the foreground task.
		java.util.List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		// getRunningTasks(1) asks for at most one task; a null or empty list, or a task without a
		// top activity, yields an empty string rather than null.
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
			return "";
		}
		ActivityManager.RunningTaskInfo foregroundTaskInfo = tasks.get(0);
		return foregroundTaskInfo.topActivity.getClassName();
	}

	/**
	 * check the sdcard whether is usable
	 * 
	 * @return
	 */
	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts as usable; every other state, including a read-only mount,
		// returns false.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取 android 设备唯一ID，没有则生成UUID并保存
	 * 
	 * @return
	 */
	public static String getDeviceId() {

		// Lookup order is the cached preference, then the encrypted file, then a new random UUID;
		// when preferences are empty, the value found or created is stored there, so later calls
		// stop at the first step.
		SharedPreferences prefs = WFApp.getInstance().getPreferences();
		String uuidString = prefs.getString("android_device_id", "");

		if (TextUtils.isEmpty(uuidString)) {

			//AES128加密密钥分别取自製造商（Build.MANUFACTURER）、型號（Build.MODEL和Build.BRAND）、開發指令（Build.DEVICE）。
			//取這4個數值進行字符串拼接後做MD5處理，將32位MD5的處理結果的16進位制表達中取前16個字符用作密鑰。
			byte[] AES_KEY = com.blankj.utilcode.util.EncryptUtils.encryptMD5ToString(Build.MANUFACTURER + Build.MODEL + Build.BRAND + Build.DEVICE).toLowerCase().substring(0, 16).getBytes();
			// The IV is derived like the key, from a fixed string: the first 16 lowercase hex
			// characters of its MD5, as bytes, give the 16 bytes AES/CBC needs; the key depends on
			// build fields, so the file decrypts only under the same build values.
			byte[] AES_IV = com.blankj.utilcode.util.EncryptUtils.encryptMD5ToString("examplevendor").toLowerCase().substring(0, 16).getBytes();
			// The file sits in the app-specific external files directory inside a dot-prefixed
			// folder; its hex content, if present, is decrypted with the same key and IV.
			File uuidDir = new File(WFApp.getInstance().getExternalFilesDir(null), ".examplevendor");
			File filePath = new File(uuidDir, "UUID");
			// read uuid
			String uuid = FileStorage.readFileText(filePath.getAbsolutePath(),true);
			if (!TextUtils.isEmpty(uuid)) {
				uuidString = new String(com.blankj.utilcode.util.EncryptUtils.decryptHexStringAES(uuid, AES_KEY, "AES/CBC/PKCS5Padding", AES_IV));
			}
			// generate uuid
			if (TextUtils.isEmpty(uuidString)) {
				uuidString = UUID.randomUUID().toString();
				FileStorage.writeFile(filePath.getAbsolutePath(), com.blankj.utilcode.util.EncryptUtils.encryptAES2HexString(uuidString.getBytes(), AES_KEY, "AES/CBC/PKCS5Padding", AES_IV));
			}

			// save uuid
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("android_device_id", uuidString);
			// apply writes to disk asynchronously, but the in-memory preference already holds the
			// value for the next call.
			editor.apply();
		}
		Logger.debug(DeviceUtils.class, "uuid=" + uuidString);
		return uuidString;
	}

	public static int getStatusBarHeight() {
		try {
			// Reads the status_bar_height resource id from the platform's internal R$dimen class
			// by reflection and converts it to pixels with the app's resources; any failure along
			// the way returns 0.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int resourceId = Integer.parseInt(field.get(obj).toString());
			return WFApp.getInstance().getResources().getDimensionPixelSize(resourceId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static boolean isStatusBarHidden() {
		// A failed lookup in getStatusBarHeight also yields 0, so that case is reported as hidden
		// too.
		return getStatusBarHeight() == 0;
	}

	public static int getContentHeight(Activity activity) {
		// Example: on an extra-large screen with activity height 1200 and raw height 1280, 1200 is
		// returned unchanged; in other cases the status bar is subtracted, e.g. 1920 - 72 = 1848.
		if (getActivityScreenHeight(activity) != getRawScreenHeight(activity) && isXLargeScreen()) {
			// extra-large screen whose activity height differs from the raw height: status bar not subtracted
			return getActivityScreenHeight(activity);
		}

		return getActivityScreenHeight(activity) - getStatusBarHeight();
	}

	public static boolean isKeyguardLocked() {
		// true: keyguard/screen locked
		KeyguardManager km = (KeyguardManager) WFApp.getInstance().getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
		return km.inKeyguardRestrictedInputMode();
	}

	public static boolean isAppInForeground() {
		// A locked screen counts as not in the foreground, even when this app's activity is on
		// top.
		if (isKeyguardLocked()) {
			return false;
		}

		ActivityManager am = (ActivityManager) WFApp.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is fetched; a null or empty list, or a missing top activity, means not
		// in the foreground.
		java.util.List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
			return false;
		}
		ActivityManager.RunningTaskInfo topTask = tasks.get(0);
		ComponentName topActivity = topTask.topActivity;
		String top = topActivity.getPackageName();
		String pack = WFApp.getInstance().getPackageName();

		Logger.info(DeviceUtils.class, top + " pack=" + pack);
        // Foreground means the top activity's package equals this app's package name; the log line
        // above records both values.
        return topActivity.getPackageName().equals(WFApp.getInstance().getPackageName());
	}

	public static boolean isXLargeScreen() {
		boolean flag = false;

		// Below Honeycomb the check is skipped and false is returned; otherwise
		// Configuration.isLayoutSizeAtLeast is called by reflection with SCREENLAYOUT_SIZE_XLARGE,
		// and any failure also leaves false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final Configuration cfg = WFApp.getInstance().getResources().getConfiguration();

			try {
				Method method = cfg.getClass().getMethod("isLayoutSizeAtLeast", int.class);
				flag = (Boolean) method.invoke(cfg, Configuration.SCREENLAYOUT_SIZE_XLARGE);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return flag;
	}
	
	public static String getCountryCode(){
		Locale locale = Locale.getDefault();
		// Country of the default locale, e.g. US for en_US; the string is empty when the locale
		// has no country.
		return locale.getCountry();
	}
	
	/**
	 * 打开／关闭软键盘
	 */
	public static void toggleKeyboard(){
		InputMethodManager imm = (InputMethodManager)WFApp.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The toggle is only issued while the input method manager reports an active view.
		if(imm.isActive()){
			imm.toggleSoftInput(1, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * 获得sdk版本
	 */
	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * 根据语言包判断当前地区是否为中国地区
	 */
	public static boolean isChineseLocale() {
		// Uses WFApp's country code rather than getCountryCode of this class, and matches it
		// case-insensitively against a fixed list of codes; a null value matches none of them,
		// giving false.
		String lc = WFApp.getInstance().getCountryCode();
		if ("zh-cn".equalsIgnoreCase(lc)) {
			return true;
		}
		if ("86".equalsIgnoreCase(lc)) {
			return true;
		}
		if ("cn".equalsIgnoreCase(lc)) {
			return true;
		}
		if ("zh_cn".equalsIgnoreCase(lc)) {
			return true;
		}
		if ("zh-hans".equalsIgnoreCase(lc)) {
			return true;
		}
		if ("zh-hans-cn".equalsIgnoreCase(lc)) {
			return true;
		}
		if ("zh-hans-hk".equalsIgnoreCase(lc)) {
			return true;
		}
		if ("zh-hans-sg".equalsIgnoreCase(lc)) {
			return true;
		}
		if ("zh-hans-my".equalsIgnoreCase(lc)) {
			return true;
		}
		if ("zh-my".equalsIgnoreCase(lc)) {
			return true;
		}
		return false;
	}
	

	/**
	 * check if current process runs in main thread
	 * 
	 * @return
	 */
	public static boolean isMainThread() {
		// True only when the calling thread's Looper is the main Looper; a thread without a Looper
		// gets null and so false.
		return Looper.myLooper() == Looper.getMainLooper();
	}
	
}
