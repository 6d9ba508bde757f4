/* Stand-in for the camera app's panorama Storage: addImage writes <dir>/<title>.jpg and adds it to the MediaStore;
   generateFilepath gives that path. */
package com.android.camera.panorama;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Storage {

    public static String generateFilepath(String directory, String title) {
        return directory + File.separator + title + ".jpg";
    }

    public static Uri addImage(ContentResolver resolver, String directory, String title, long date, Location location,
                               int orientation, byte[] jpeg, int width, int height) {
        String path = generateFilepath(directory, title);
        new File(directory).mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(jpeg);
        } catch (IOException e) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, title);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title + ".jpg");
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, date);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
        values.put(MediaStore.Images.ImageColumns.DATA, path);
        values.put(MediaStore.Images.ImageColumns.SIZE, jpeg.length);
        values.put(MediaStore.MediaColumns.WIDTH, width);
        values.put(MediaStore.MediaColumns.HEIGHT, height);
        if (location != null) {
            values.put(MediaStore.Images.ImageColumns.LATITUDE, location.getLatitude());
            values.put(MediaStore.Images.ImageColumns.LONGITUDE, location.getLongitude());
        }
        try {
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // When the MediaStore insert gives null or throws, this stub returns the written
            // file's Uri; the camera app's Storage returns null in that case.
            return uri != null ? uri : Uri.fromFile(new File(path));
        } catch (RuntimeException e) {
            return Uri.fromFile(new File(path));
        }
    }
}
