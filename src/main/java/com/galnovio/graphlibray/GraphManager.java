/*
 * Shared holder for one bitmap, plus one-time setup of graph processing. It loads two native
 * libraries and copies filter asset files into app storage. getInstance creates the single
 * instance lazily. filterPath is resolved from the application's files directory when the class
 * loads.
 */
package com.galnovio.graphlibray;

import android.graphics.Bitmap;
import android.util.Log;

import com.galnovio.graphlibray.file.FileUtils;
import com.galnovio.wonderfie.WFApp;

import java.io.File;

public class GraphManager {

    private static GraphManager instance;
    private Bitmap bitmap;
    private boolean opencvLoaded = false;
    private boolean filtersLoaded = false;

    /**
     * The application instance must already exist before this class is first used.
     */
    public static String filterPath = WFApp.getInstance().getFilesDir() + "/Filter/";

    public static GraphManager getInstance() {
        if (instance == null)
            instance = new GraphManager();
        return instance;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * 确保Filter相关文件夹内文件存在，若不存在则拷贝
     */
    public void ensureFilterFile(String fromFilePath, String toFilePath, String fileName) {
        File file = new File(toFilePath, fileName);
        // Copies only when the target is missing, so a file that is already there is never
        // overwritten.
        if (!file.exists()) {
            FileUtils.copyAssetFile(WFApp.getInstance(), fromFilePath + fileName, toFilePath, fileName);
        }
    }

    /**
     * 加载native库
     */
    public void loadNativeLibraries() {
        if (!opencvLoaded) {
            Log.d("", "Graph loadLibrary opencv_java HvJni");
            try {
                // Loads opencv_java3 before HvJni. The flag is set only after both loads succeed,
                // so a failed load is retried on the next call.
                System.loadLibrary("opencv_java3");
                System.loadLibrary("HvJni");
                opencvLoaded = true;
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
    }

    public void loadFilterAssets() {
        if (filtersLoaded) {
            return;
        }

        // The flag is set before copying, so the six filter files are processed at most once per
        // instance.
        filtersLoaded = true;
        ensureFilterFile("filter/", filterPath, "LomoMask");
        ensureFilterFile("filter/", filterPath, "phbackground");
        ensureFilterFile("filter/", filterPath, "LightleaksMask");
        ensureFilterFile("filter/", filterPath, "sharedboard");
        ensureFilterFile("filter/", filterPath, "sharedoverlay");
        ensureFilterFile("filter/", filterPath, "sharedvignette");
    }
}
