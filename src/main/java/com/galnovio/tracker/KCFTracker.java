/*
 * Wraps a native tracker object behind a long handle. The constructor creates the native tracker,
 * init seeds it with a first frame and a RectF, and each later update passes a new frame and
 * writes the tracked box into the given RectF through its handle. Call release once the tracker is
 * no longer needed.
 */
package com.galnovio.tracker;

import org.opencv.core.Mat;

public class KCFTracker {
    /**
     * Zero until the constructor runs, and zero again after release.
     */
    private long handle = 0L;

    public KCFTracker() {
        this.handle = nativeCreateObject();
    }

    private static native long nativeCreateObject();

    private static native void nativeDestroyObject(long handle);

    private static native void nativeInit(long appHandle, long matHandle, long rectHandle, boolean flag);

    private static native boolean nativeUpdate(long appHandle, long matHandle, long rectHandle);

    public void release() {
        nativeDestroyObject(handle);
        handle = 0L;
    }

    /**
     * The native side reads the image and the box through their native addresses, so both must
     * still be alive when this runs.
     */
    public void init(Mat frame, RectF initRect) {
        nativeInit(handle, frame.getNativeObjAddr(), initRect.getHandle(), true);
    }

    public boolean update(Mat frame, RectF retRect) {
        return nativeUpdate(handle, frame.getNativeObjAddr(), retRect.getHandle());
    }
}
