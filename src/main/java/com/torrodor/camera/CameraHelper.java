/*
 * Static helpers around the legacy android.hardware.Camera API and the display metrics, with no
 * shared state between calls. The megapixel methods open camera id 0 or 1, take the largest
 * supported picture size and then release the camera, so they cannot run while another client
 * holds that camera open. logIsoValues reads ISO keys out of the flattened parameter string and
 * writes them to the debug log. startPreviewWithFaceDetection applies a preview size and restarts
 * the preview, with face detection when possible.
 */
package com.torrodor.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.torrodor.lib.Logger;

public class CameraHelper {

    /*
     * @return a float representing the largest supported picture size of the
     * back camera in megapixels, or -1 if it supports none.
     */
    public static float getBackCameraMegapixels() {
        // Stays -1 when the camera lists no picture sizes.
        float backCamMegapixels = -1;
        int backCameraId = 0;
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(backCameraId, camInfo);

        Camera backCam = Camera.open(backCameraId);
        Camera.Parameters param = backCam.getParameters();

        long maxPixels = -1;

        // Keeps the largest width times height and divides it by 1,024,000; a 4000x3000 size gives
        // 12,000,000 pixels, returned as 11.71875.
        for (int j = 0; j < param.getSupportedPictureSizes().size(); j++) {
            long pixels = param.getSupportedPictureSizes().get(j).width * param.getSupportedPictureSizes().get(j).height;
            if (pixels > maxPixels) {
                maxPixels = pixels;
                backCamMegapixels = (float) maxPixels / (1024 * 1000);
            }
        }
        backCam.release();
        return backCamMegapixels;
    }

    public static float getFrontCameraMegapixels() {
        // Same steps as getBackCameraMegapixels(), with camera id 1 instead of 0.
        float frontCamMegapixels = -1;
        int frontCameraId = 1;
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(frontCameraId, camInfo);

        Camera frontCam = Camera.open(frontCameraId);
        Camera.Parameters param = frontCam.getParameters();

        long maxPixels = -1;

        for (int j = 0; j < param.getSupportedPictureSizes().size(); j++) {
            long pixels = param.getSupportedPictureSizes().get(j).width * param.getSupportedPictureSizes().get(j).height;
            if (pixels > maxPixels) {
                maxPixels = pixels;
                frontCamMegapixels = (float) maxPixels / (1024 * 1000);
            }
        }
        frontCam.release();
        return frontCamMegapixels;
    }

    /**
     * returns the real size of the display
     */
    public static DisplayMetrics getRealDisplayMetrics(Context ctx) {

        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics dm;

        if (wm != null) {
            dm = new DisplayMetrics();
            // Real metrics include areas used by system decorations, unlike getDisplayMetrics().
            // The resource metrics are the fallback when there is no WindowManager.
            wm.getDefaultDisplay().getRealMetrics(dm);
        } else {
            dm = getDisplayMetrics(ctx);
        }

        return dm;
    }

    /**
     * returns getResources().getDisplayMetrics() wrapped in a method
     */
    public static DisplayMetrics getDisplayMetrics(Context ctx) {
        return ctx.getResources().getDisplayMetrics();
    }

    public static void setPreviewSize(Camera.Parameters params, int x, int y) {
        // Only stores the size in params; it takes effect once the parameters are passed to
        // Camera.setParameters().
        params.setPreviewSize(x, y);
    }

    public static void logIsoValues(Camera camera) {
        if (camera == null)
            return;

        String isoValuesString = null;
        String iso_key = null;
        final Camera.Parameters parameters = camera.getParameters();
        final String flattened = parameters.flatten();
        // The vendor-prefixed key is tested first because its name contains "iso-values", which
        // the next test would also match; the first key found decides both which list is parsed
        // and which key's current value is logged.
        if (flattened.contains("nv-picture-iso-values")) {
            iso_key = "nv-picture-iso";
            isoValuesString = "nv-picture-iso-values";
        } else if (flattened.contains("iso-values")) {
            iso_key = "iso";
            isoValuesString = "iso-values";
        } else if (flattened.contains("iso-mode-values")) {
            iso_key = "iso";
            isoValuesString = "iso-mode-values";
        } else if (flattened.contains("iso-speed-values")) {
            iso_key = "iso-speed";
            isoValuesString = "iso-speed-values";
        }

        if (iso_key != null) {
            // Takes the text after the first "=" following the key, cuts it at the next ";" and
            // splits it on commas; "iso-values=auto,100,200;" logs auto, 100 and 200.
            int isoValuesIndex = flattened.indexOf(isoValuesString);

            String substr = flattened.substring(isoValuesIndex);
            String isoValues_string = substr.substring(substr.indexOf("=") + 1);
            if (isoValues_string.contains(";"))
                isoValues_string = isoValues_string.substring(0, isoValues_string.indexOf(";"));

            String[] isoValuesStrings = isoValues_string.split(",");
            logMessage("iso_keyword:" + camera.getParameters().get(iso_key));
            for (String isoValue : isoValuesStrings) {
                logMessage("isoValues:" + isoValue);
            }
        } else {
            logMessage("iso not supported in a known way");
        }
    }

    public static void startPreviewWithFaceDetection(Camera camera, int wScreen, int hScreen, Camera.FaceDetectionListener faceDetectionListener) {
        // Preview is stopped first because the preview size may only be changed while preview is
        // not running.
        camera.stopPreview();
        Camera.Parameters parameters = camera.getParameters();
        CameraHelper.setPreviewSize(parameters, wScreen, hScreen);

        camera.setParameters(parameters);
        // The listener is set even when null, which replaces any earlier one.
        camera.setFaceDetectionListener(faceDetectionListener);
        camera.startPreview();
        // Face detection may only start after startPreview(), and it starts only when a listener
        // exists and the hardware reports that it can detect at least one face.
        if (faceDetectionListener != null && camera.getParameters().getMaxNumDetectedFaces() > 0) {
            camera.startFaceDetection();
        }
    }

    private static void logMessage(final String text) {
        Logger.logDebug(text);
    }
}
