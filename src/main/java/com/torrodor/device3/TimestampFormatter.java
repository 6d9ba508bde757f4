/*
 * Formats the current time as a 17-digit string, four-digit year through milliseconds, without
 * separators.
 */
package com.torrodor.device3;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimestampFormatter {
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.TRADITIONAL_CHINESE);

    public String currentTimestamp() {
        return formatter.format(new Date());
    }
}
