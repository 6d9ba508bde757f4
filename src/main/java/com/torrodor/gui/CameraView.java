/*
 * Shows a live camera preview inside a TextureView using the legacy Camera API. The view's surface
 * callbacks drive the lifecycle. When the SurfaceTexture becomes available it is kept, and
 * startPreviewIfReady opens the camera only if none is open and the CAMERA permission is held. A
 * size change restarts the preview with a new orientation and size, and destruction releases the
 * camera. The camera field is shared state: startCamera opens only when it is null, and stopCamera
 * releases it and resets it to null so a later start can reopen it.
 */
package com.torrodor.gui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.galnovio.common.permission.PermissionUtil;

import java.io.IOException;

public class CameraView extends TextureView implements TextureView.SurfaceTextureListener {

    private Camera camera;
    private int cameraId;
    private boolean front;

    private SurfaceTexture surfaceTexture;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Sets front after init, so views built from XML keep front false until setIsFront is called;
     * the flag is read only when the camera is next opened.
     */
    public CameraView(Context context, boolean front) {
        super(context);
        init();
        this.front = front;
    }

    protected void init() {
        setSurfaceTextureListener(this);
    }

    public void startCamera() {
        try {
            if (camera == null) {
                // Camera index 1 is opened when front is set, otherwise index 0.
                cameraId = front ? 1 : 0;
                camera = Camera.open(cameraId); //打开当前选中的摄像头
                Camera.Parameters parameters = camera.getParameters();
                // Asks for the supported size whose long-to-short side ratio is closest to 16:9,
                // regardless of the view's current size.
                Camera.Size size = choosePreviewSize(16, 9);
                parameters.setPreviewSize(size.width, size.height);
                camera.setParameters(parameters);
                camera.setDisplayOrientation(computeDisplayOrientation(cameraId));
                camera.setPreviewTexture(surfaceTexture); //通过SurfaceTexture显示取景画面
                camera.startPreview(); //开始预览
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Combines the camera sensor's mounting angle with the display rotation, and mirrors the front
     * camera result by subtracting from 360. Example: a front sensor at 270 with the display at 90
     * gives (270+90)%360=0, then (360-0)%360=0; a back sensor at 90 with the display at 0 gives
     * (90-0+360)%360=90.
     */
    private int computeDisplayOrientation(int cameraId) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        // The view's context must be an Activity, or this cast throws.
        Activity activity = (Activity) getContext();
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result = 0;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (cameraInfo.orientation - degrees + 360) % 360;
        }

        return result;
    }

    /**
     * Compares aspect ratios as long side over short side, so the order of w and h does not
     * matter. Example with 16 and 9: the target is 1.778, so 1280x720 scores 0 and 640x480 scores
     * about 0.444. The lowest score wins, and on a tie the earlier listed size is kept because the
     * comparison is strict.
     */
    private Camera.Size choosePreviewSize(int w, int h) {
        Camera.Parameters parameters = camera.getParameters();

        float ac = (float) Math.max(w, h) / (float) Math.min(w, h);

        Camera.Size cs = null;
        float acCs = -1;
        float acX;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            acX = Math.abs((float) Math.max(size.width, size.height) / (float) Math.min(size.width, size.height) - ac);
            // The first size seeds the best candidate, since acCs starts at -1.
            if (acCs < 0) {
                acCs = acX;
                cs = size;
            }
            if (acX < acCs) {
                acCs = acX;
                cs = size;
            }
        }

        return cs;
    }

    /**
     * Called both from the surface callback and from the activity's resume, so the camera opens on
     * whichever arrives last once the texture is ready.
     */
    public void startPreviewIfReady() {
        if (camera == null && surfaceTexture != null) {
            if (PermissionUtil.hasPermission(getContext(), Manifest.permission.CAMERA)) {
                startCamera();
            }
        }
    }

    public void stopCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release(); //释放相机资源
            camera = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The first texture is kept; on later callbacks the stored texture is reattached so the
        // camera keeps drawing into the same one.
        if (this.surfaceTexture == null) {
            this.surfaceTexture = surfaceTexture;
        } else {
            setSurfaceTexture(this.surfaceTexture);
        }

        startPreviewIfReady();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        // Each step catches any exception, so a failure here, including having no open camera, is
        // logged instead of thrown.
        try {
            camera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            camera.setDisplayOrientation(computeDisplayOrientation(cameraId));
            camera.setPreviewTexture(this.surfaceTexture);

            Camera.Parameters parameters = camera.getParameters();
            // Here the view's own width and height set the target ratio rather than 16:9.
            Camera.Size size = choosePreviewSize(width, height);
            parameters.setPreviewSize(size.width, size.height);
            camera.setParameters(parameters);
            camera.startPreview();
        } catch (Exception e) {
            Log.d("CameraPreview", "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        stopCamera();
        // Returning false tells TextureView not to release the SurfaceTexture, which is what lets
        // the stored texture be reattached when the surface comes back.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    public void setIsFront(boolean front) {
        this.front = front;
    }
}
