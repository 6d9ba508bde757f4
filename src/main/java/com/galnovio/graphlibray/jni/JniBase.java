/*
 * Loads the native libraries once, when any subclass is first initialized, and provides a Mat
 * release that ignores null.
 */
package com.galnovio.graphlibray.jni;

import com.galnovio.graphlibray.GraphManager;

import org.opencv.core.Mat;

public class JniBase {
    static {
        GraphManager.getInstance().loadNativeLibraries();
    }

    public void releaseMat(Mat mat) {
        if (mat != null) {
            mat.release();
        }
    }
}
