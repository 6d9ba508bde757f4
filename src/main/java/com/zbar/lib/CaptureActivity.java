/*
 * Scans one frame at a time. A one-shot preview callback hands a frame to onPreviewFrame, which
 * posts it to the decode thread. The result comes back to the main handler as decode_succeeded or
 * decode_failed, and decode_failed asks for the next frame. The camera opens only when the surface
 * exists and the permission is granted, from whichever of onResume, surfaceCreated or the
 * permission result finds both true; onPause and surfaceDestroyed close it. The decode thread
 * lives from onResume to onPause, and a separate auto_focus message loop refocuses every 1.5
 * seconds while the camera is open.
 */
package com.zbar.lib;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * QR code scanner: shows the camera preview in the layout's capture_preview SurfaceView, decodes
 * preview frames with ZXing on a worker thread and hands each decoded text to handleDecode(String). When handleDecode()
 * returns false, or after restartScan(), scanning goes on with the next frame.
 */
public abstract class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final int REQUEST_CAMERA = 2001;

    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private boolean surfaceReady;
    /**
     * Gate for requestFrame: while it is false, no further frame is requested. This is how a
     * decoded result pauses scanning until restartScan.
     */
    private boolean scanning;
    /**
     * Set on the first permission request and never cleared, so onResume asks for the camera
     * permission at most once per activity instance. A refusal leaves the preview closed.
     */
    private boolean permissionRequested;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    /**
     * One reader, configured in onInitViews and used from the decode thread; decode resets it
     * after each frame.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == R.id.decode_succeeded) {
                // Scanning stops before handleDecode runs, so no frame is requested while the
                // subclass handles the text. A false return restarts scanning through restartScan.
                scanning = false;
                if (!handleDecode((String) msg.obj)) {
                    restartScan();
                }
            } else if (msg.what == R.id.decode_failed || msg.what == R.id.restart_preview) {
                // Both a failed decode and a restart ask for one more frame, which keeps the
                // frame-by-frame chain going.
                requestFrame();
            } else if (msg.what == R.id.auto_focus) {
                autoFocus();
            }
        }
    };

    /**
     * Called on the main thread with each decoded text. Returns true when the text was taken;
     * false scans on. By default the text is returned to the caller as "result".
     */
    protected boolean handleDecode(String decoded) {
        Intent intent = new Intent();
        intent.putExtra("result", decoded);
        setResult(RESULT_OK, intent);
        finish();
        return true;
    }

    /** The main-thread handler of this scanner. */
    public Handler getHandler() {
        return handler;
    }

    /** Starts scanning again after a result was handled. */
    public void restartScan() {
        scanning = true;
        handler.sendEmptyMessage(R.id.restart_preview);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_qr_scan;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Only QR codes are searched for. TRY_HARDER trades speed for a more thorough search of
        // each frame.
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
        SurfaceView preview = (SurfaceView) findViewById(R.id.capture_preview);
        if (preview != null) {
            surfaceHolder = preview.getHolder();
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        decodeThread = new HandlerThread("qr-decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        // Before Android 6.0 the install-time grant is enough. From 6.0 on, without the permission
        // the camera is not opened here, and onRequestPermissionsResult opens it once the
        // permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!permissionRequested) {
                permissionRequested = true;
                requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
            }
        } else if (surfaceReady) {
            openCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && surfaceReady) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        // The camera is closed before queued main-thread messages are dropped. Clearing
        // decodeHandler makes any later onPreviewFrame return without posting.
        closeCamera();
        handler.removeCallbacksAndMessages(null);
        if (decodeThread != null) {
            decodeThread.quit();
            decodeThread = null;
            decodeHandler = null;
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        closeCamera();
    }

    private void openCamera() {
        // Reached from up to three places, so a call while the camera is already open does
        // nothing.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            if (camera == null) {
                return;
            }
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            scanning = true;
            requestFrame();
            autoFocus();
        } catch (Exception e) {
            e.printStackTrace();
            // A failure while opening releases whatever was opened and leaves camera null, so a
            // later resume or surface creation can try again.
            closeCamera();
        }
    }

    private void closeCamera() {
        scanning = false;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void requestFrame() {
        if (camera != null && scanning) {
            // A one-shot callback delivers a single frame, so each further frame has to be
            // requested again after the previous one is decoded.
            camera.setOneShotPreviewCallback(this);
        }
    }

    private void autoFocus() {
        if (camera == null) {
            return;
        }
        try {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera focused) {
                    // Whether focusing succeeded or not, the next focus is scheduled 1.5 seconds
                    // later. The loop continues until onPause removes the message or the camera is
                    // closed.
                    handler.sendEmptyMessageDelayed(R.id.auto_focus, 1500);
                }
            });
        } catch (RuntimeException e) {
            // fixed-focus cameras refuse autoFocus
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera previewCamera) {
        // Frames that arrive after onPause, or that have no data, are dropped and no next frame is
        // requested, so the chain stops.
        if (decodeHandler == null || data == null || previewCamera == null) {
            return;
        }
        // The preview size is captured before posting, so the decode thread works from the width
        // and height alone and does not call the camera.
        final Camera.Size size = previewCamera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                String text = decode(data, width, height);
                if (text != null) {
                    Message.obtain(handler, R.id.decode_succeeded, text).sendToTarget();
                } else {
                    handler.sendEmptyMessage(R.id.decode_failed);
                }
            }
        });
    }

    /** Decodes a QR code from an NV21 preview frame; null when there is none. */
    String decode(byte[] data, int width, int height) {
        // Uses the first width*height bytes of the NV21 frame, its luminance plane, over the whole
        // frame with no horizontal flip. For example, a 640x480 preview reads 307200 bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            Result result = reader.decodeWithState(bitmap);
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // The reader is reset in every case, so state kept by decodeWithState does not carry
            // over to the next frame.
            reader.reset();
        }
    }
}
