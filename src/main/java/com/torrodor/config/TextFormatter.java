/*
 * Turns a duration into clock text, and panorama mode numbers into localized title and hint
 * strings. Modes 10, 40 and 20 each map to their own string. Any other mode, or a string that
 * resolves empty, falls back to a generic panorama string.
 */
package com.torrodor.config;

import android.content.Context;
import android.text.TextUtils;

import com.torrodor.ui.R;

import java.util.Locale;

public class TextFormatter {

    /**
     * Hours are not wrapped at 24. Example: 3723045 ms is 3723 s, which splits into 1 h, 2 min, 3
     * s with 45 ms left over, giving "01:02:03", or "01:02:03.45" when onlySeconds is set.
     */
    public static String formatDuration(long millis, boolean onlySeconds) {
        long second = millis / 1000;
        long hour = second / 3600;
        second = second % 3600;
        long minute = second / 60;
        second = second % 60;
        millis = millis % 1000;
        String clock = String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, minute, second);
        if (onlySeconds) {
            // The leftover milliseconds are appended without padding, so 45 ms reads ".45" and 5
            // ms reads ".5", not as a decimal fraction of a second.
            clock += "." + millis;
        }
        return clock;
    }

    public static String getPanoramaTitle(Context context, int mode) {
        String title = null;
        switch (mode) {
            case 10:
                title = context.getString(R.string.gw_panorama_180);
                break;
            case 40:
                title = context.getString(R.string.gw_panorama_180_center);
                break;
            case 20:
                title = context.getString(R.string.gw_panorama_360);
                break;
        }
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.Panorama);
        }
        return title;
    }

    /**
     * The gimbal and non-gimbal branches use parallel mode switches, each with its own generic
     * fallback string.
     */
    public static String getPanoramaHint(Context context, int mode, boolean isGimbalConnected, boolean isFiebot) {
        String hint = null;
        if (isGimbalConnected) {
            if (isFiebot) {
                // hint is still null here, so when a Fiebot is connected callers receive null and
                // must handle it.
                return hint;
            }
            switch (mode) {
                case 10:
                    hint = context.getString(R.string.gw_panorama_180_gimbal_hint);
                    break;
                case 40:
                    hint = context.getString(R.string.gw_panorama_180_center_gimbal_hint);
                    break;
                case 20:
                    hint = context.getString(R.string.gw_panorama_360_gimbal_hint);
                    break;
            }
            if (TextUtils.isEmpty(hint)) {
                hint = context.getString(R.string.Panorama_gimbal_hint);
            }
        } else {
            switch (mode) {
                case 10:
                    hint = context.getString(R.string.gw_panorama_180_hint);
                    break;
                case 40:
                    hint = context.getString(R.string.gw_panorama_180_center_hint);
                    break;
                case 20:
                    hint = context.getString(R.string.gw_panorama_360_hint);
                    break;
            }
            if (TextUtils.isEmpty(hint)) {
                hint = context.getString(R.string.Panorama_hint);
            }
        }
        return hint;
    }
}
