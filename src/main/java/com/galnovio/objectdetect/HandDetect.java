/*
 * Hand detector with the same life cycle as the face detector. After a version check, the
 * constructor copies the det1 to det3 bin and param pairs from the hand_model assets into external
 * storage. It then creates the native object with the hand count and keeps its handle for detect
 * and release.
 */
package com.galnovio.objectdetect;

import android.content.Context;

import java.io.IOException;

import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;

public class HandDetect extends BaseDetector {
    public HandDetect(Context applicationContext, int width, int height, int handCount) {
        super();
        String modelPath = applicationContext.getExternalFilesDir("hand_model").getAbsolutePath();
        int handModelVersion = 1;
        // Clears the hand model directory when the stored HAND_MODEL_VERSION differs from 1, so
        // that changed assets are copied afresh.
        checkVersion(applicationContext, "HAND_MODEL_VERSION", handModelVersion, modelPath);
        try {
            copyAssetToFile(applicationContext, modelPath, "hand_model", "det1.bin");
            copyAssetToFile(applicationContext, modelPath, "hand_model", "det1.param");
            copyAssetToFile(applicationContext, modelPath, "hand_model", "det2.bin");
            copyAssetToFile(applicationContext, modelPath, "hand_model", "det2.param");
            copyAssetToFile(applicationContext, modelPath, "hand_model", "det3.bin");
            copyAssetToFile(applicationContext, modelPath, "hand_model", "det3.param");
        } catch (IOException e) {
            e.printStackTrace();
        }
        nativeHandle = nativeCreateObject(width, height, handCount, modelPath);
    }

    @Override
    public void release() {
        // Frees the native object and zeroes the handle, so a later detect passes 0.
        nativeDestroyObject(nativeHandle);
        nativeHandle = 0;
    }

    @Override
    public void detect(Mat frame, MatOfRect result) {
        nativeDetect(nativeHandle, frame.getNativeObjAddr(), result.getNativeObjAddr());
    }

    private native static long nativeCreateObject(int width,int height,int classNum,String modelPath);
    private native static void nativeDestroyObject(long objPtr);
    private native static void nativeDetect(long objPtr, long frame, long result);

    /**
     * Handle returned by nativeCreateObject, or 0 before construction finishes and after release.
     */
    private long nativeHandle = 0;
}
