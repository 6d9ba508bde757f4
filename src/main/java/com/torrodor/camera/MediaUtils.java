/*
 * Hands captured or saved files to the media scanner and, for captures, also inserts a MediaStore
 * image row. Each scan completion reruns scanImages, which queries external images and writes the
 * first row's path, name, type and size to the debug log; it changes nothing.
 */
package com.torrodor.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

public class MediaUtils {

    public static void scanImages(final Context context) {

        ContentResolver cr = context.getContentResolver();
        // No selection or sort order is given, so the provider decides which row comes first.
        String[] IMAGE_PROJECTION = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE};

        Cursor c =
                cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        IMAGE_PROJECTION,
                        null, null, null);

        if (c == null) {
            log("cursor null");
            return;
        }

        // An empty result is logged and the cursor closed; rows after the first are never read.
        if (!c.moveToPosition(0)) {
            log("moveToPosition return fails, maybe table not created!!!");
            c.close();
            return;
        }
        log("colNum:" + c.getColumnCount() + ",rowNum:" + c.getCount());

        String file_path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
        String file_name = c.getString(c.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
        String mime_type = c.getString(c.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
        String file_size = c.getString(c.getColumnIndex(MediaStore.Images.Media.SIZE));

        log("file_path: " + file_path);
        log("file_name: " + file_name);
        log("mime_type: " + mime_type);
        log("file_size: " + file_size);
        c.close();
        return;
    }

    /**
     * Runs once for each path the scanner finishes.
     */
    private static void onScanCompleted(Context context, String path, Uri uri) {
        log("onScanCompleted path:" + path);
        scanImages(context);
    }

    public static void scanAndInsert(Context context, final String[] paths, boolean isCapture) {
        // The scan runs asynchronously, and a null mime array lets the scanner infer types from
        // file extensions, so the insert below can run before any scan completes.
        MediaScannerConnection.scanFile(context, paths, null, (path, uri) -> onScanCompleted(context, path, uri));
        if (isCapture) {
            try {
                ContentResolver localContentResolver = context.getContentResolver();
                ContentValues localContentValues = new ContentValues();
                // Only paths[0] is inserted, so paths must not be empty when isCapture is true.
                localContentValues.put(MediaStore.Images.Media.DATA, paths[0]);
                localContentValues.put("mime_type", "image/jpeg");
                localContentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, localContentValues);
                log("localContentResolver insert");
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    public static void logDebug(String message) {
        Log.d("TorroDor", message);
    }

    private static void log(String message) {
        logDebug(message);
    }
}
