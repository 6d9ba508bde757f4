// Stand-in for org.opencv.android.OpenCVLoader (OpenCV's Android SDK, not served). It loads the desktop OpenCV natives
// that org.openpnp:opencv carries (nu.pattern.OpenCV.loadLocally) instead of the Android libopencv_java.
package org.opencv.android;

import nu.pattern.OpenCV;

public class OpenCVLoader {
    private static boolean loaded;

    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable e) {
                return false;
            }
        }
        return true;
    }
}
