package com.galnovio.wonderfie.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.wonderfie.log.Logger;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A container of many often-used methods.
 */
public class AppUtils {
	/**
	 * Only these suffixes are recognised by getFileExtension. Entries must be lowercase, because
	 * they are compared with the lowercased suffix.
	 */
	private static final String[] imageExtensions = new String[] {
		"gif",
		"png"
	};

	/**
	 * Round-trips through whole pixels, so the result is a dp value the screen can show. For
	 * example, 10.3 dp at density 1.5 gives 15 px, then 10 dp.
	 */
	public static float roundDp(Context context, float dp){
		return pxToDp(context, dpToPixels(context, dp));
	}

	/**
	 * Check whether there is a class.
	 * @param className the class name.
	 * @return true for there is a class.
	 */
	public static boolean isClassAvailable(String className){
		// Only exceptions count as absent. Errors raised while linking or initialising the class
		// still propagate.
		try{
			Class.forName(className);
			return true;
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * Transform dp to pixels
	 * <br>
	 * @param context Context
	 * @param dp value
	 * @return pixels
	 */
	public static int dpToPx(Context context, float dp){
		// Adding 0.5 before truncation rounds to nearest for non-negative input. For example, 3 dp
		// at density 2.625 gives 7.875, which becomes 8 px.
		return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Get text height
	 * 
	 * @param paint
	 *            the paint which is used to measure
	 * @return text height
	 */
	public static float getTextHeight(Paint paint) {
		Paint.FontMetrics fm = paint.getFontMetrics();
		// top and bottom bound the whole font, so this is at least the ascent-to-descent height.
		return fm.bottom - fm.top;
	}

	/**
	 * Get text width
	 * 
	 * @param paint
	 *            the paint which is used to measure
	 * @param str
	 *            the measured string
	 * @return the width
	 */
	public static float getTextWidth(Paint paint, String str) {
		// Each glyph is rounded up before summing, so three glyphs of 5.2 px give 18, not 15.6.
		// Null or empty text gives 0.
		int iRet = 0;
		if (str != null && str.length() > 0) {
			int len = str.length();
			float[] widths = new float[len];
			paint.getTextWidths(str, widths);
			for (int j = 0; j < len; j++) {
				iRet += (int) Math.ceil(widths[j]);
			}
		}
		return iRet;
	}

	/**
	 * get the value of map
	 * 
	 * @param map
	 * @param key
	 * @param defaultValue
	 * @return not null
	 */
	public static float getFloat(Map<String, Object> map, String key, float defaultValue) {
		// Values are read through toString, so Float, Double and numeric String all work. A null
		// value or unparsable text falls back to the default.
		try {
			if (map.containsKey(key)) {
				String val = map.get(key).toString();
				if (!TextUtils.isEmpty(val)) {
					return Float.valueOf(val);
				}
			}
		} catch (Exception e) {
			Logger.error(AppUtils.class, "get value error:" + key);
		}
		return defaultValue;
	}

	/**
	 * get the value of json
	 * 
	 * @param json
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static double getDouble(JSONObject json, String key, float defaultValue) {
		// has() is also true for an explicit JSON null; getDouble then throws, so the default
		// comes back.
		try {
			if (json.has(key)) {
				return json.getDouble(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	/**
	 * get days between begin and end
	 * 
	 * @param begin
	 *            begin millisecond
	 * @param end
	 *            end millisecond
	 * @return days
	 */
	public static int daysBetweenMillis(long begin, long end) {
		return daysBetween(new Date(begin), new Date(end));
	}

	/**
	 * Transform pixels to dp
	 * 
	 * @param cx
	 *            Context
	 * @param px
	 *            pixels
	 * @return dp
	 */
	public static int pxToDp(Context cx, float px) {
		// Same half-up rounding as dpToPx. For example, 15 px at density 2 is 7.5, which becomes 8
		// dp.
		return (int) (px / cx.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * get days between begin and end
	 * 
	 * @param begin
	 *            begin time
	 * @param end
	 *            end time
	 * @return days
	 */
	public static int daysBetween(Date begin, Date end) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		String beginDate = sdf.format(begin);
		String endDate = sdf.format(end);
		try {
			return (int) Math.round((sdf.parse(endDate).getTime() - sdf.parse(beginDate).getTime()) / 86400000.0);
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * get the value of map, return defaultValue if value is null or key not
	 * exists
	 * 
	 * @param map
	 * @param key
	 * @param defaultValue
	 * @return not null
	 */
	public static int getInt(Map<String, Object> map, String key, int defaultValue) {
		// A stored Double 3.0 reads as "3.0", which Integer.valueOf rejects, so the default is
		// returned.
		try {
			if (map.containsKey(key)) {
				String val = map.get(key).toString();
				if (!TextUtils.isEmpty(val)) {
					return Integer.valueOf(val);
				}
			}
		} catch (Exception e) {
			Logger.error(AppUtils.class, "get value error:" + key);
		}
		return defaultValue;
	}

	/**
	 * get the value of json
	 * 
	 * @param json
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static int getInt(JSONObject json, String key, int defaultValue) {
		try {
			if (json.has(key)) {
				return json.getInt(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	/**
	 * get the value of map, return defaultValue if value is null or key not
	 * exists
	 * 
	 * @param map
	 * @param key
	 * @param defaultValue
	 * @return not null
	 */
	public static long getLong(Map<String, Object> map, String key, long defaultValue) {
		try {
			if (map.containsKey(key)) {
				String val = map.get(key).toString();
				if (!TextUtils.isEmpty(val)) {
					return Long.valueOf(val);
				}
			}
		} catch (Exception e) {
			Logger.error(AppUtils.class, "get value error:" + key);
		}
		return defaultValue;
	}

	/**
	 * the the value of json
	 * 
	 * @param json
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static long getLong(JSONObject json, String key, long defaultValue) {
		try {
			if (json.has(key)) {
				return json.getLong(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	/**
	 * parse string to integer, return default value if exception
	 * 
	 * @param str
	 * @param defaultValue
	 * @return
	 */
	public static Integer parseIntOrDefault(String str, Integer defaultValue) {
		// Null, empty, non-numeric and out-of-range text all return defaultValue, which may itself
		// be null.
		Integer retValue = defaultValue;
		if (!TextUtils.isEmpty(str)) {
			try {
				retValue = Integer.valueOf(str);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return retValue;
	}

	/**
	 * invoke method
	 * 
	 * @param method
	 * @param obj
	 * @param params
	 *            params
	 * @return the result of method
	 */
	public static Object invokeMethod(Method method, Object obj, Object... params) {
		// Null means either a method that returned null or a failure. Exceptions thrown by the
		// target arrive wrapped in InvocationTargetException and are only printed.
		try {
			Logger.debug(AppUtils.class, "method:" + method);
			return method.invoke(obj, params);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * get method
	 * 
	 * @param clazz
	 * @param methodName
	 * @param paramsClass
	 * @return
	 */
	public static Method findMethod(Class<?> clazz, String methodName, Class<?>... paramsClass) {
		// getMethod sees only public methods, inherited ones included. Anything else, or a null
		// name, yields null.
		try {
			return clazz.getMethod(methodName, paramsClass);
		} catch (NoSuchMethodException e) {
			return null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * format date
	 * 
	 * @param milliSeconds
	 *            milliseconds
	 * @param pattern
	 *            pattern, param is null? it will use default pattern
	 *            "yyyy-MM-dd HH:mm:ss".
	 *            <ul>
	 *            <li>yyyy - year</li>
	 *            <li>MM - month</li>
	 *            <li>dd - day in month</li>
	 *            <li>HH - hour in day (0-23)</li>
	 *            <li>mm - minute</li>
	 *            <li>ss - second</li>
	 *            <li>hh - hour in am/pm (1-12)</li>
	 *            <li>aa - am/pm</li>
	 *            </ul>
	 * @return
	 */
	public static String formatDate(long milliSeconds, String pattern) {
		// Uses the default time zone and locale. A null or empty pattern uses defaultPattern.
		Date date = new Date(milliSeconds);
		String defaultPattern = "yyyy-MM-dd HH:mm:ss";
		String sdfPattern = TextUtils.isEmpty(pattern) ? defaultPattern : pattern;
		SimpleDateFormat sdf = new SimpleDateFormat(sdfPattern, Locale.getDefault());
		return sdf.format(date);
	}

	/**
	 * Media File Path From Url
	 * 
	 * @param cxt
	 * @param uri
	 * @return
	 */
	public static String getFilePath(Context cxt, Uri uri) {
		// Asks only for the _data column, with no selection and no ordering.
		return getDataColumn(cxt, uri, new String[] { "_data" }, null, null, null);
	}

	/**
	 * Get the value of the data column for this Uri. This is useful for
	 * MediaStore Uris, and other file-based ContentProviders.
	 * 
	 * @param context
	 *            The context.
	 * @param uri
	 *            The Uri to query.
	 * @param projection
	 * @param selection
	 * @param selectionArgs
	 * @param sortOrder
	 * @return The value of the _data column, which is typically a file path.
	 */
	public static String getDataColumn(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		Cursor cursor = null;
		final String column = "_data";

		// If the Uri's path already names an existing file, it is returned without querying the
		// provider.
		File f = new File(uri.getPath());
		if (f.exists()) {
			return f.getPath();
		}

		cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		if (cursor == null)
			return null;
		try {
			// The projection must contain "_data", or this throws.
			int column_index = cursor.getColumnIndexOrThrow(column);
			if (!cursor.moveToFirst())
				return null;
			return cursor.getString(column_index);
		} finally {
			cursor.close();
		}
	}

	/**
	 * join a string array to string by separator
	 * 
	 * @param strArray
	 *            the array which will be join
	 * @param separator
	 *            string separator
	 * @return join result, for example, input data {"doom", "jom", "ugg"} and
	 *         separator "a", result is "doomajomaugg"
	 */
	public static <T> String join(Iterator<T> strArray, String separator) {
		// The separator goes only between elements. Null or empty input gives "", and a null
		// element or separator appends "null".
		StringBuffer sb = new StringBuffer();
		if (strArray != null) {
			int i = 0;
			while (strArray.hasNext()) {
				if (i > 0) {
					sb.append(separator);
				}
				sb.append(strArray.next());
				++i;
			}
		}
		return sb.toString();
	}

	public static <T> String join(List<T> list, String separator) {
		StringBuffer sb = new StringBuffer();
		if (list != null) {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				if (i > 0) {
					sb.append(separator);
				}
				sb.append(list.get(i));
			}
		}
		return sb.toString();
	}

	/**
	 * get the value of map, return defaultValue if value is null or key not
	 * exists
	 * 
	 * @param map
	 * @param key
	 * @param defaultValue
	 * @return not null
	 */
	public static String getString(Map<String, Object> map, String key, String defaultValue) {
		// An empty string value also falls back to the default, unlike getString(JSONObject),
		// which returns it.
		try {
			if (map.containsKey(key)) {
				String val = map.get(key).toString();
				if (!TextUtils.isEmpty(val)) {
					return val;
				}
			}
		} catch (Exception e) {
			Logger.error(AppUtils.class, "get value error:" + key);
		}
		return defaultValue;
	}

	/**
	 * get a random String
	 * 
	 * @param jsonArray
	 *            the jsonArray will be searched
	 * @return a random String
	 */
	public static String getRandomString(JSONArray jsonArray) {
		// An empty array returns null. The element is read with getString.
		int len = jsonArray.length();
		if (len > 0) {
			Random rand = new Random();
			String random = null;
			try {
				random = jsonArray.getString(rand.nextInt(len));
				return random;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * If the key exists you will find the jsonArray else you will return a new
	 * JSONArray without any putted elements
	 * 
	 * @param json
	 *            the json will be search
	 * @param key
	 *            the key of the json
	 * @return the jsonArray
	 */
	public static JSONArray getJSONArray(JSONObject json, String key) {
		// A missing key or a non-array value both give a new empty array, so the result is never
		// null.
		try {
			if (json.has(key)) {
				return json.getJSONArray(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONArray();
	}

	/**
	 * get the value of json
	 * 
	 * @param json
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static String getString(JSONObject json, String key, String defaultValue) {
		try {
			if (json.has(key)) {
				return json.getString(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	/**
	 * If the key exists you will find the jsonObject else you will return a new
	 * JSONObject without any putted elements
	 * 
	 * @param json
	 *            the json will be search
	 * @param key
	 *            the key of the json
	 * @return the jsonObject
	 */
	public static JSONObject getJSONObject(JSONObject json, String key) {
		// A missing key or a non-object value both give a new empty object, so the result is never
		// null.
		try {
			if (json.has(key)) {
				return json.getJSONObject(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONObject();
	}

	/**
	 * parse a string array and pick a random string from it
	 * 
	 * @param strJsonArray
	 *            the string array
	 * @return the picked string, return null while Exception
	 */
	public static String parseFirstString(String strJsonArray) {
		// Invalid JSON or an empty array gives null.
		String fieldString = null;
		try {
			JSONArray jsonArray = new JSONArray(strJsonArray);
			fieldString = getRandomString(jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fieldString;
	}

	/**
	 * md5 a byte array, return string;
	 * 
	 * @param data
	 *            the byte array
	 * @return the md5 string, it maybe null
	 */
	public static String md5(byte[] data) {
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			java.security.MessageDigest mdInst = java.security.MessageDigest.getInstance("MD5");
			mdInst.update(data);
			byte[] md = mdInst.digest();
			char str[] = new char[2 * md.length];
			int k = 0;
			for (int i = 0; i < md.length; i++) {
				byte byte0 = md[i];
				// byte0 is sign-extended, so & 0xf keeps only the high nibble. For example, byte
				// -1 gives "ff". The output is 32 lowercase hex characters.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Convert the json to map.
	 * 
	 * @param jsonobj
	 *            the json object
	 * @return the Map
	 */
	public static Map<String, Object> toMap(JSONObject jsonobj) {
		// Shallow conversion: nested JSONObject and JSONArray values stay org.json types. Null
		// input gives an empty map.
		Map<String, Object> map = new HashMap<String, Object>();
		if (jsonobj != null) {
			Iterator<String> keys = jsonobj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				try {
					Object value = jsonobj.get(key);
					map.put(key, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}

	/**
	 * Convert the List to JSONArray.
	 * 
	 * @param list
	 *            the list
	 * @return the JSONArray
	 */
	public static JSONArray toJsonArray(List<Object> list) {
		// Recurses into Map and List elements; everything else, including null, is put unchanged.
		JSONArray ret = new JSONArray();
		if (list != null) {
			for (Object object : list) {
				Object value = object;
				if (object != null && object instanceof Map<?, ?>) {
					value = toJsonObject((Map<String, Object>) object);
				} else if (object != null && object instanceof List<?>) {
					value = toJsonArray((List<Object>) object);
				}
				ret.put(value);
			}
		}
		return ret;
	}

	/**
	 * Convert the Map to JSONObject.
	 * 
	 * @param map
	 *            the map
	 * @return the JSONObject
	 */
	public static JSONObject toJsonObject(Map<String, Object> map) {
		JSONObject ret = new JSONObject();
		if (map != null) {
			Set<Map.Entry<String, Object>> entrys = map.entrySet();
			for (Map.Entry<String, Object> entry : entrys) {
				try {
					if (entry.getValue() != null && entry.getValue() instanceof Map) {
						ret.put(entry.getKey(), toJsonObject((Map<String, Object>) entry.getValue()));
					} else if (entry.getValue() != null && entry.getValue() instanceof List) {
						ret.put(entry.getKey(), toJsonArray((List<Object>) entry.getValue()));
					} else {
						// On Android, put with a null value removes the key, so null-valued
						// entries are absent from the result.
						ret.put(entry.getKey(), entry.getValue());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	
	/**
	 * Parse short string to long number;
	 * 
	 * @param s
	 * The string to be parsed
	 * 
	 * @return
	 * The long number
	 */
	@SuppressLint("DefaultLocale")
	public static long parseAlphaNumeric(String s){
		long num = 0;
        StringBuffer sb = new StringBuffer();
        if(s == null || "".endsWith(s)){
           return num;
        }
        //确保都是小写
        s = s.toLowerCase();
        char[] charArray = s.toCharArray();
        // Letters become their alphabet position and digits stay, so "b12" reads as 212, and "k"
        // and "aa" both give 11. Any other character, or too many digits, makes parseLong throw.
        for (char c : charArray) {
             String ch = String.valueOf(c);
             if(ch.matches("[a-zA-Z]")){
                 sb.append(c - 96);
             }else{
                 sb.append(c);
             }
        }
        num = Long.parseLong(sb.toString());
	    return num;
	}

	public static void setImmersive(Dialog dialog){
		// Hide the navigation bar on the dialog and keep it hidden;
		Window w = dialog.getWindow();
        if(w != null){
			w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

			// The system clears HIDE_NAVIGATION when the user touches the screen, so the listener
			// sets it again.
			w.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				}
			});
        }
	}

	/**
	 * Copy text to clipboard
	 * 
	 * @param text source text
	 */
	@SuppressWarnings("deprecation")
	public static void copyToClipboard(final Context cx, CharSequence text){
		int version = android.os.Build.VERSION.SDK_INT;
		Object service = cx.getSystemService(Context.CLIPBOARD_SERVICE);
		// The same service object is cast to the framework ClipboardManager from Honeycomb on, and
		// to the older text one before that.
		if(version >= Build.VERSION_CODES.HONEYCOMB){
			ClipboardManager clipboard = (ClipboardManager)service;
			ClipData clip = ClipData.newPlainText(null, text);
			clipboard.setPrimaryClip(clip);
		}else{
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager)service;
			clipboard.setText(text);
		}
	}

	public static void scanImages(final Context cx, String[] paths, boolean insert){
		// The scan runs asynchronously and its callback does nothing. The insert uses only
		// paths[0] and always labels it image/jpeg. An empty array throws there, and the error is
		// only printed.
		MediaScannerConnection.scanFile(cx, paths, null, (path, uri) -> onImageScanned(path, uri));
		if(insert){
			try {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, paths[0]);
				ContentResolver contentResolver = cx.getContentResolver();
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				contentResolver.insert(
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	private static void onImageScanned(String path, Uri uri){

	}

	public static void scanVideos(final Context cx, String[] paths, long[] duration, boolean insert){
		String[] types = new String[paths.length];
		// Every path is tagged video/mp4. The insert uses only paths[0] and duration[0].
		for(int i=0; i<paths.length; i++){
			types[i] = "video/mp4";
		}
		MediaScannerConnection.scanFile(cx, paths, types, (path, uri) -> onVideoScanned(path, uri));
		if(insert){
			try {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Video.Media.DATA, paths[0]);
				ContentResolver contentResolver = cx.getContentResolver();
				values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
				values.put(MediaStore.Video.Media.DURATION, duration[0]);
				contentResolver.insert(
						android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	private static void onVideoScanned(String path, Uri uri){

	}

	public static void setCursorColor(EditText target, int color, boolean resetSelection){
		// Tint the cursor drawable through reflection on TextView's editor
		try {
		    // Reads private TextView and editor fields. Where they are missing or typed
		    // differently, the Throwable catch makes the call a no-op.
		    Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
		    f.setAccessible(true);
		    int mCursorDrawableRes =f.getInt(target);
		    Field fEditor = TextView.class.getDeclaredField("mEditor");
		    fEditor.setAccessible(true);
		    Object editor =fEditor.get(target);
		    
		    Field fCursorDrawable= editor.getClass().getDeclaredField("mCursorDrawable");
		    fCursorDrawable.setAccessible(true);

			// A resource id of 0 or below cannot be loaded, so the cursor is left unchanged.
			if(mCursorDrawableRes <= 0){
				return;
			}

		    Drawable drawable = target.getContext().getResources().getDrawable(mCursorDrawableRes);
			if(drawable == null){
				return;
			}
			drawable = BitmapUtils.tintDrawable(drawable, ColorStateList.valueOf(color), resetSelection);
		    // The field is written as a two-element Drawable array holding the same tinted
		    // drawable.
		    fCursorDrawable.set(editor,new Drawable[]{drawable,drawable});
		 } catch (Throwable t) {
			 // This is just an unimportant thing;
		 }
		  
	}

	/**
	 * 动态设置GridView高度
	 * @param mGridView
	 * @param spaceY
	 * @param cols
	 */
	public static void setGridViewHeight(GridView mGridView, int spaceY, int cols) {
		ListAdapter mAdapter = mGridView.getAdapter();
		if (mAdapter == null) {
			return;
		}
		int rows, count = mAdapter.getCount();
		if (count == 0) {
			return;
		}
		
		// Ceiling division: 7 items in 3 columns give 3 rows. A cols of 0 throws
		// ArithmeticException.
		rows = count / cols;
		if (count % cols != 0) {
			rows++;
		}
		Logger.info(AppUtils.class, "list rows:" + rows);

		int totalHeight = 0;
		View listItem = mAdapter.getView(0, null, mGridView);
		listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Both measure specs are UNSPECIFIED, so the item gets its natural size.
		listItem.measure(0, 0);
		// Every row is assumed to be as tall as the first item. For example, 100 px items in 3
		// rows with spaceY 10 give 320, plus padding.
		totalHeight += listItem.getMeasuredHeight() * rows + spaceY * (rows - 1);
		
		totalHeight += mGridView.getPaddingTop() + mGridView.getPaddingBottom();
		ViewGroup.LayoutParams params = mGridView.getLayoutParams();
		params.height = totalHeight ;
		mGridView.setLayoutParams(params);
	}

	public static void setGrayFilter(ImageView imageView){
		// MULTIPLY with gray darkens every channel.
		imageView.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
	}

	public static void clearGrayFilter(ImageView imageView){
		// White multiplies each channel by one, so colours look unchanged while a filter stays
		// set.
		imageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * 动态设置ListView的高度
	 * @param listView
	 */
	public static void setListViewHeight(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		int adapterCount = listAdapter.getCount();
		// An empty adapter leaves the height untouched. Every row is assumed to be as tall as the
		// first.
		if (adapterCount > 0) {
			View listItem = listAdapter.getView(0, null, listView);
			listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight() * adapterCount;

			totalHeight += listView.getPaddingTop() + listView.getPaddingBottom();
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalHeight ;
			listView.setLayoutParams(params);
		}
	}

	public static int dpToPixels(Context cx, float dp){
		float densityDpi = cx.getResources().getDisplayMetrics().density;
		// Same half-up rounding as dpToPx.
		return (int)(dp  * densityDpi + 0.5f);
	}

	public static String getFileExtension(String path){
		String ret = null;
		if(path.contains(".")){
			// The text after the last dot is lowercased. For example, "B.PNG" yields ".png"; an
			// unlisted suffix or no dot gives "". A null path throws.
			String ext = path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase(Locale.getDefault());
			for(String allowExt : imageExtensions){
				if(allowExt.equals(ext)){
					ret = "." + ext;
					break;
				}
			}
		}

		return ret == null ? "" : ret;
	}
}
