/* Stand-in for the wlmedia player's com.ywl5320.wlmedia.surface.WlTextureView: a TextureView that hands its surface
   to the player and tells its listener when the surface is made or resized. */
package com.ywl5320.wlmedia.surface;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.ywl5320.wlmedia.WlMedia;
import com.ywl5320.wlmedia.listener.WlOnVideoViewListener;

public class WlTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private WlMedia wlMedia;
    private WlOnVideoViewListener onVideoViewListener;
    private Surface surface;

    public WlTextureView(Context context) {
        this(context, null);
    }

    public WlTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setWlMedia(WlMedia wlMedia) {
        this.wlMedia = wlMedia;
        if (surface != null) wlMedia.setSurface(surface);
    }

    public void setOnVideoViewListener(WlOnVideoViewListener listener) {
        onVideoViewListener = listener;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (wlMedia != null) wlMedia.setSurface(surface);
        if (onVideoViewListener != null) {
            onVideoViewListener.onViewCreated(surface);
            onVideoViewListener.onViewChanged(width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        if (onVideoViewListener != null) onVideoViewListener.onViewChanged(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (wlMedia != null) wlMedia.onSurfaceDestroy();
        if (surface != null) surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
