/*
 * Builds the app's media folder layout under external storage and creates each folder, storing the
 * paths in static fields for other code to read. initDirectories takes an optional override for
 * each main folder. A null or empty override falls back to a default under a fixed folder in the
 * storage root. The two Party folders always use defaults. Once initialized is set, later calls do
 * nothing, so the first call's paths stay in effect.
 */
package com.torrodor.device3;

import android.app.Activity;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class StoragePaths {
    /**
     * Set only after every folder has been processed; until then each path field is null.
     */
    public static boolean initialized;
    public static String rootDir, videoDir, imageDir, videoIconDir, imageIconDir;
    public static String partyVideoDir, partyImageDir, captureDir, panoramaDir;

    public static File externalStorageDir() {
        return Environment.getExternalStorageDirectory();
    }

    public static void initDefault(Activity act) {
        // Passes null for every override, so every folder gets its default location.
        initDirectories(act, null, null, null, null, null, null, null);
    }

    public static void initDirectories(Activity act, String root, String video, String videoIcon,
                                       String image, String imageIcon, String capture, String panorama) {
        if(!initialized) {
            File storageRoot = externalStorageDir();
            // File's toString supplies the path. If the storage root is "/sdcard", the default
            // root becomes "/sdcard/DockCam". The other defaults are built from the storage root,
            // not from this root, so overriding only the root leaves them where they were.
            rootDir = (TextUtils.isEmpty(root)) ? String.format("%s/%s", storageRoot, "DockCam") : root;
            ensureDirectory(rootDir);
            videoDir = (TextUtils.isEmpty(video)) ? String.format("%s/%s/Video", storageRoot, "DockCam") : video;
            ensureDirectory(videoDir);
            videoIconDir = (TextUtils.isEmpty(videoIcon)) ? String.format("%s/%s/VideoIcon", storageRoot, "DockCam") : videoIcon;
            ensureDirectory(videoIconDir);
            imageDir = (TextUtils.isEmpty(image)) ? String.format("%s/%s/Image", storageRoot, "DockCam") : image;
            ensureDirectory(imageDir);
            imageIconDir = (TextUtils.isEmpty(imageIcon)) ? String.format("%s/%s/ImageIcon", storageRoot, "DockCam") : imageIcon;
            ensureDirectory(imageIconDir);
            captureDir = (TextUtils.isEmpty(capture)) ? String.format("%s/%s/Capture", storageRoot, "DockCam") : capture;
            ensureDirectory(captureDir);
            panoramaDir = (TextUtils.isEmpty(panorama)) ? String.format("%s/%s/Panorama", storageRoot, "DockCam") : panorama;
            ensureDirectory(panoramaDir);

            // The Party parent is created first because ensureDirectory creates only one level,
            // and the two subfolders below need their parent to exist.
            ensureDirectory(String.format("%s/%s/Party", storageRoot, "DockCam"));
            partyVideoDir = String.format("%s/%s/Party/Video", storageRoot, "DockCam");
            ensureDirectory(partyVideoDir);
            partyImageDir = String.format("%s/%s/Party/Image", storageRoot, "DockCam");
            ensureDirectory(partyImageDir);

            initialized = true;
        }
    }

    private static void ensureDirectory(String path) {
        File directory = new File(path);
        if (!directory.exists()) {
            // mkdir creates only the last path segment, so an override path whose parent folders
            // are missing is not created.
            directory.mkdir();
        }
    }
}
