package com.torrodor.device3;

import android.app.Activity;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class StoragePaths {
    public static boolean initialized;
    public static String rootDir, videoDir, imageDir, videoIconDir, imageIconDir;
    public static String partyVideoDir, partyImageDir, captureDir, panoramaDir;

    public static File externalStorageDir() {
        return Environment.getExternalStorageDirectory();
    }

    public static void initDefault(Activity act) {
        initDirectories(act, null, null, null, null, null, null, null);
    }

    public static void initDirectories(Activity act, String root, String video, String videoIcon,
                                       String image, String imageIcon, String capture, String panorama) {
        // Runs once per process. Later calls change nothing, even when they pass other paths.
        if(!initialized) {
            File root1 = externalStorageDir();
            // A null or empty argument falls back to a DockCam folder under the external storage
            // root.
            rootDir = (TextUtils.isEmpty(root)) ? String.format("%s/%s", root1, "DockCam") : root;
            ensureDirectory(rootDir);
            videoDir = (TextUtils.isEmpty(video)) ? String.format("%s/%s/Video", root1, "DockCam") : video;
            ensureDirectory(videoDir);
            videoIconDir = (TextUtils.isEmpty(videoIcon)) ? String.format("%s/%s/VideoIcon", root1, "DockCam") : videoIcon;
            ensureDirectory(videoIconDir);
            imageDir = (TextUtils.isEmpty(image)) ? String.format("%s/%s/Image", root1, "DockCam") : image;
            ensureDirectory(imageDir);
            imageIconDir = (TextUtils.isEmpty(imageIcon)) ? String.format("%s/%s/ImageIcon", root1, "DockCam") : imageIcon;
            ensureDirectory(imageIconDir);
            captureDir = (TextUtils.isEmpty(capture)) ? String.format("%s/%s/Capture", root1, "DockCam") : capture;
            ensureDirectory(captureDir);
            panoramaDir = (TextUtils.isEmpty(panorama)) ? String.format("%s/%s/Panorama", root1, "DockCam") : panorama;
            ensureDirectory(panoramaDir);

            // The Party parent is created first because mkdir makes only the last path level, so
            // the Party subfolders would fail without it.
            ensureDirectory(String.format("%s/%s/Party", root1, "DockCam"));
            partyVideoDir = String.format("%s/%s/Party/Video", root1, "DockCam");
            ensureDirectory(partyVideoDir);
            partyImageDir = String.format("%s/%s/Party/Image", root1, "DockCam");
            ensureDirectory(partyImageDir);

            initialized = true;
        }
    }

    /**
     * A failed mkdir is ignored; the path is still stored and handed out.
     */
    private static void ensureDirectory(String path) {
        File mfile = new File(path);
        if (!mfile.exists()) {
            mfile.mkdir();
        }
    }
}
