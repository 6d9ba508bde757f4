/* Stand-in for the camera app's panorama MosaicRendererSurfaceView (GL preview of the mosaic; its native warping is not
   served): a GLSurfaceView driving the MosaicRenderer stand-in, with the preview-ready handshake the activity waits on. */
package com.android.camera.panorama;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class MosaicRendererSurfaceView extends GLSurfaceView {
    private final MosaicRenderer renderer = new MosaicRenderer();
    private final Object previewLock = new Object();
    private boolean warping;
    private boolean previewReady = true;

    public MosaicRendererSurfaceView(Context context) {
        this(context, null);
    }

    public MosaicRendererSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public MosaicRenderer getRenderer() {
        return renderer;
    }

    public void setWarping(boolean warping) {
        this.warping = warping;
    }

    /**
     * Empty in this stub; the camera app's view hands the matrix to native preprocessing.
     */
    public void preprocess(float[] transformMatrix) {
    }

    public void setReady() {
        synchronized (previewLock) {
            previewReady = true;
            previewLock.notifyAll();
        }
    }

    public void lockPreviewReadyFlag() {
        synchronized (previewLock) {
            previewReady = false;
        }
    }

    /**
     * Copies no pixels to the CPU here, only redraws and marks the preview ready.
     */
    public void transferGPUtoCPU() {
        requestRender();
        setReady();
    }

    public void waitUntilPreviewReady() {
        synchronized (previewLock) {
            while (!previewReady) {
                try {
                    previewLock.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
