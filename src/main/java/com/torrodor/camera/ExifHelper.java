/*
 * Writes the last known location into an image's EXIF GPS tags, and toExifRational turns a decimal
 * coordinate into the degrees, minutes and seconds rational form that EXIF uses. writeGpsExif
 * reads the fix from the LocationTracker, writes zero coordinates when there is none, and saves
 * the attributes back to the same file. I/O errors are printed and not rethrown.
 */
package com.torrodor.camera;

import android.location.Location;
import android.media.ExifInterface;

import com.torrodor.lib.Logger;

import java.io.IOException;
import java.util.Locale;

public class ExifHelper {

    public static String toExifRational(double coordinate) {
        double coord = coordinate;
        // The sign is dropped here and direction goes in the separate Ref tags; for example, -33.5
        // becomes "33/1,30/1,0/1000".
        boolean negative = coord < 0;
        if (negative)
            coord = coord * -1;
        String result = Integer.toString((int) coord) + "/1,";
        coord = (coord % 1) * 60;
        result += Integer.toString((int) coord) + "/1,";
        // seconds, in thousandths
        coord = (coord % 1) * 60000;
        result += Integer.toString((int) coord) + "/1000";
        return result;
    }

    public static void writeGpsExif(LocationTracker locationTracker, String imagePath) {
        Location location = locationTracker.getLastLocation();
        try {
            ExifInterface photoOut = new ExifInterface(imagePath);
            if (location != null) {
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                // A fix at exactly 0,0 is treated the same as no fix and gets the zero tags below.
                if (lat != 0.0 || lng != 0.0) {
                    photoOut.setAttribute("GPSAltitude", location.hasAltitude() ? Double.toString(location.getAltitude()) : "0");
                    photoOut.setAttribute("GPSLatitude", ExifHelper.toExifRational(lat));
                    photoOut.setAttribute("GPSLatitudeRef", lat > 0 ? "N" : "S");
                    photoOut.setAttribute("GPSLongitude", ExifHelper.toExifRational(lng));
                    photoOut.setAttribute("GPSLongitudeRef", lng > 0 ? "E" : "W");
                    photoOut.setAttribute("GPSProcessingMethod", location.getProvider().toUpperCase());
                    if (location.getTime() != 0) {
                        // Written as the UTC time of day (hh:mm:ss) of the fix time in milliseconds.
                        long daySeconds = (location.getTime() / 1000) % 86400;
                        // For example, a fix time of 90061000 ms is 90061 s, which is 3661 s into
                        // the day and is written as 01:01:01.
                        photoOut.setAttribute("GPSTimeStamp", String.format(Locale.US, "%02d:%02d:%02d", daySeconds / 3600, (daySeconds / 60) % 60, daySeconds % 60));
                    }
                } else {
                    photoOut.setAttribute("GPSLongitude", "0");
                    photoOut.setAttribute("GPSLatitude", "0");
                }
            } else {
                photoOut.setAttribute("GPSLongitude", "0");
                photoOut.setAttribute("GPSLatitude", "0");
            }
            // The attributes set above reach the file only through this call.
            photoOut.saveAttributes();
            logMessage("setPhotoExifGps");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void logMessage(final String text) {
        Logger.logDebug(text);
    }
}
