/*
 * Static helpers that decode a byte array into an int, write or remove one typed value in any
 * named preferences file, read the selected remote address, dock address and flash mode from the
 * "TorroDor" file, and style a TextView by device manufacturer. The methods share no state, and
 * each call opens its own preferences file.
 */
package com.torrodor.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.torrodor.device2.DeviceInfo;

public class PrefUtils {

    public static int BUFFER_SIZE = 1024;

    /**
     * Folds the bytes most significant first, so {0x01, 0x02} gives (0x01 << 8) | 0x02 = 258. An
     * empty array returns 0. With more than four bytes, the earlier ones are shifted out and only
     * the last four count.
     */
    public static int bytesToInt(final byte[] b) {
        int value = 0;
        for (byte aB : b) {
            int shift = 8;
            // The 0xFF mask stops a negative byte such as 0x80 from sign-extending into the upper
            // bits of the int.
            value = (value << shift) | (aB & 0xFF);
        }
        return value;
    }

    public static void putPreference(Context context, String prefName, String key, Object value, boolean isDelValue) {
        SharedPreferences shref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shref.edit();
        // Removal happens only when the flag is set and the key exists. With the flag set and the
        // key absent, the chain below still writes the value.
        if (isDelValue && shref.contains(key)) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, Boolean.parseBoolean(value.toString()));
        } else if (value instanceof Integer) {
            editor.putInt(key, Integer.parseInt(value.toString()));
        } else if (value instanceof Long) {
            editor.putLong(key, Long.parseLong(value.toString()));
        } else if (value instanceof Float) {
            editor.putFloat(key, Float.parseFloat(value.toString()));
        } else if (value instanceof String) {
            editor.putString(key, value.toString());
        }
        // commit writes synchronously on the calling thread, and its success result is discarded.
        editor.commit();
    }

    //------------------------------------------------------------

    public static boolean isSelectRemoteAddress(Context context, String address) {
        String select_address = getSelectRemoteAddress(context);
        // A missing or empty stored address never matches, even when the given address is empty
        // too.
        return !TextUtils.isEmpty(select_address) && select_address.equals(address);
    }

    public static String getSelectRemoteAddress(Context context) {
        SharedPreferences pre = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
        return pre.getString("Select_Remote_Address", null);
    }

    public static boolean isSelectDockAddress(Context context, String address) {
        String select_address = getSelectDockAddress(context);
        return !TextUtils.isEmpty(select_address) && select_address.equals(address);
    }

    public static String getSelectDockAddress(Context context) {
        SharedPreferences pre = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
        return pre.getString("Select_Dock_Address", null);
    }

    public static int getFlashMode(Activity activity) {
        SharedPreferences pre = activity.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
        return pre.getInt("Flash_Mode", 0x01);
    }

    public static void applyTextStyle(TextView text) {
        // The manufacturer is matched case-insensitively. Each branch sets its own alpha and a
        // text size in dip, and fake bold is applied after every branch.
        if (DeviceInfo.MANUFACTURER.equalsIgnoreCase("Lenovo")) {
            text.setAlpha(0.9f);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 250.0f);
        }else if (DeviceInfo.MANUFACTURER.equalsIgnoreCase("OPPO")) {
            text.setAlpha(0.7f);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 150.0f);
            text.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            text.setAlpha(0.7f);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 200.0f);
        }
        TextPaint tp = text.getPaint();
        tp.setFakeBoldText(true);
    }
}
