/* Stand-in for the camera app's panorama Util: openCamera, the camera's sensor orientation, and roundOrientation (snap to
   90 degrees with hysteresis). */
package com.android.camera.panorama;

import android.app.Activity;
import android.hardware.Camera;

public class Util {
    private static final int ORIENTATION_HYSTERESIS = 5;

    public static Camera openCamera(Activity activity, int cameraId)
            throws CameraHardwareException, CameraDisabledException {
        // The activity argument is ignored, so no device-policy check is made, unlike the camera
        // app's Util, which throws CameraDisabledException when policy disables the camera.
        return CameraHolder.instance().open(cameraId);
    }

    public static int getCameraOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.orientation;
    }

    public static int roundOrientation(int orientation, int orientationHistory) {
        boolean changeOrientation;
        if (orientationHistory == -1) {
            changeOrientation = true;
        } else {
            int dist = Math.abs(orientation - orientationHistory);
            dist = Math.min(dist, 360 - dist);
            changeOrientation = (dist >= 45 + ORIENTATION_HYSTERESIS);
        }
        if (changeOrientation) {
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHistory;
    }
}
