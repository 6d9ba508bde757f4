/* Stand-in for the camera app's panorama CameraHardwareException (the panorama mosaic and its native library are not served):
   thrown when the camera cannot be opened. */
package com.android.camera.panorama;

public class CameraHardwareException extends Exception {
    public CameraHardwareException(Throwable cause) {
        super(cause);
    }
}
