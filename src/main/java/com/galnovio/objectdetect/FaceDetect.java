/*
 * Face detector backed by a native object. The constructor syncs model files from the face_model
 * assets into app external storage, then creates the native detector from that directory and keeps
 * the returned handle for detect and release. After release the handle is 0.
 */
package com.galnovio.objectdetect;

import android.content.Context;

import java.io.IOException;

import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;

public class FaceDetect extends BaseDetector {
    public FaceDetect(Context applicationContext, int width, int height, int faceCount) {
        super();
        String modelPath = applicationContext.getExternalFilesDir("face_model").getAbsolutePath();
        int faceModelVersion = 1;
        // Runs before the copies so that a version change wipes the old model files, which
        // copyAssetToFile would otherwise keep.
        checkVersion(applicationContext, "FACE_MODEL_VERSION", faceModelVersion, modelPath);
        try {
            copyAssetToFile(applicationContext, modelPath, "face_model", "det1-dw20-fast.ncnnbin");
            copyAssetToFile(applicationContext, modelPath, "face_model", "det1-dw20-fast.ncnnparam");
            copyAssetToFile(applicationContext, modelPath, "face_model", "det2-dw24-fast.ncnnbin");
            copyAssetToFile(applicationContext, modelPath, "face_model", "det2-dw24-fast.ncnnparam");
            copyAssetToFile(applicationContext, modelPath, "face_model", "det3-dw48-fast.ncnnbin");
            copyAssetToFile(applicationContext, modelPath, "face_model", "det3-dw48-fast.ncnnparam");
        } catch (IOException e) {
            // A failed copy is only printed; the native object is still created from whatever
            // files exist.
            e.printStackTrace();
        }
        nativeHandle = nativeCreateObject(width, height, faceCount, modelPath);
    }

    @Override
    public void release() {
        nativeDestroyObject(nativeHandle);
        nativeHandle = 0;
    }

    @Override
    public void detect(Mat frame, MatOfRect result) {
        // Hands the handle and the native addresses of both OpenCV Mats to the native detector.
        nativeDetect(nativeHandle, frame.getNativeObjAddr(), result.getNativeObjAddr());
    }

    private native static long nativeCreateObject(int width,int height,int classNum,String modelPath);
    private native static void nativeDestroyObject(long handle);
    private native static void nativeDetect(long handle, long frame, long result);

    /**
     * Stays 0 until the constructor assigns it, and becomes 0 again after release.
     */
    private long nativeHandle = 0;
}
