/* Stand-in for the camera app's panorama CameraHolder: keeps the one open android.hardware.Camera. */
package com.android.camera.panorama;

import android.hardware.Camera;

public class CameraHolder {
    private static final CameraHolder INSTANCE = new CameraHolder();
    private Camera camera;

    public static CameraHolder instance() {
        return INSTANCE;
    }

    /** Opens (or returns the already open) camera with this id. */
    synchronized Camera open(int cameraId) throws CameraHardwareException {
        if (camera == null) {
            try {
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                throw new CameraHardwareException(e);
            }
        }
        return camera;
    }

    public synchronized void release() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public int getBackCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        // With no back-facing camera, this stub gives 0; the camera app's CameraHolder keeps -1
        // for that case.
        return 0;
    }
}
