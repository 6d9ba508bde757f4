/* Stand-in for the camera app's panorama MosaicRenderer, a GL renderer whose warping shaders live in the native mosaic
   library. It makes the preview texture and tells its listener when the surface is created (with the texture id) and when
   it changed. */
package com.android.camera.panorama;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MosaicRenderer implements GLSurfaceView.Renderer {

    public interface MosaicSurfaceCreateListener {
        void onMosaicSurfaceChanged();

        void onMosaicSurfaceCreated(int textureId);
    }

    private MosaicSurfaceCreateListener listener;

    public void setMosaicSurfaceCreateListener(MosaicSurfaceCreateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        if (listener != null) {
            listener.onMosaicSurfaceCreated(textures[0]);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        if (listener != null) {
            listener.onMosaicSurfaceChanged();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
