/* Stand-in for the camera app's panorama CameraDisabledException: thrown when the device policy disables the camera. */
package com.android.camera.panorama;

public class CameraDisabledException extends Exception {
}
