/*
 * Shared base for native detectors that loads the native libraries when the class is initialized.
 * It also gives subclasses helpers to wipe a model directory and refill it from app assets.
 * Subclass constructors call checkVersion before copyAssetToFile, because a copy skips any file
 * that already exists and only the version check clears stale ones. release and detect do nothing
 * here and are overridden by the subclasses.
 */
package com.galnovio.objectdetect;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnovio.common.loader.LibraryLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;

public class BaseDetector {
    // Native libraries required by the detectors
    static {
        LibraryLoader.loadLibrary("opencv_java3");
        LibraryLoader.loadLibrary("openblas");
        LibraryLoader.loadLibrary("HvObjDetect");
    }

    // Clears the model directory when the stored model version differs from the current one
    protected void checkVersion(Context context, String key, int currentVersion, String modelName) {
        SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // The default of -1 differs from the versions passed by the subclasses here, so the first
        // run always clears the directory and records the version. Deleting a directory that does
        // not exist just returns false.
        int lastVersion = sp.getInt(key, -1);
        if (currentVersion != lastVersion) {
            deletePath(modelName);
            // commit writes synchronously, so the new version is stored before the copies begin.
            sp.edit().putInt(key, currentVersion).commit();
        }
    }

    protected void copyAssetToFile(Context context, String modelDir, String assetName, String fileName) throws IOException {
        File dir = new File(modelDir);
        if (!dir.exists()) {
            // mkdir creates only the last path element, so the parent must already exist.
            dir.mkdir();
        }

        final String modelPath = modelDir + "/" + fileName;
        File file = new File(modelPath);
        if (file.exists()) {
            return;
        }

        boolean copied = false;
        // Both streams close before the finally block runs. A failed read or write therefore
        // deletes a closed partial file, and the IOException still reaches the caller.
        try (OutputStream os = new FileOutputStream(modelPath);
             InputStream is = context.getAssets().open(assetName + "/" + fileName)) {
            byte[] buffer = new byte[1024];
            int readlen;
            while ((readlen = is.read(buffer)) > 0) {
                os.write(buffer, 0, readlen);
            }
            os.flush();
            copied = true;
        } finally {
            // A copy cut short leaves no partial file behind.
            if (!copied) {
                file.delete();
            }
        }
    }

    protected boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }

        return false;
    }

    protected boolean deleteDirectory(String dirPath) {
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        File dirFile = new File(dirPath);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        boolean flag = true;
        File[] files = dirFile.listFiles();
        // Deletes children depth first and stops at the first failure, leaving the rest in place
        // and returning false. The directory itself is removed only after it is emptied.
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            } else {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
        }
        if (!flag) {
            return false;
        }
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false for a missing path; otherwise it dispatches to single-file or recursive
     * directory deletion.
     */
    protected boolean deletePath(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }

        if (file.isFile()) {
            return deleteFile(path);
        }

        return deleteDirectory(path);
    }

    public void release() {

    }

    public void detect(Mat frameRgb, MatOfRect pose) {

    }
}
