/*
 * Holds an x, y, width and height rectangle that lives on the native side and is reached only
 * through a long handle. Every getter and setter forwards to a native call with that handle, and
 * getHandle lets KCFTracker read or fill the same rectangle in native code.
 */
package com.galnovio.tracker;

public class RectF {
    private long handle = 0L;

    private static native long nativeCreateObject();

    private static native float nativeGetHeight(long handle);

    private static native float nativeGetWidth(long handle);

    private static native float nativeGetX(long handle);

    private static native float nativeGetY(long handle);

    /**
     * The float returned by each native setter is dropped by the public setters below.
     */
    private static native float nativeSetHeight(long handle, float height);

    private static native float nativeSetWidth(long handle, float width);

    private static native float nativeSetX(long handle, float x);

    private static native float nativeSetY(long handle, float y);

    public RectF() {
        this.handle = nativeCreateObject();
    }

    public float getX() {
        return nativeGetX(handle);
    }

    public void setX(float x) {
        nativeSetX(handle, x);
    }

    public float getY() {
        return nativeGetY(handle);
    }

    public void setY(float y) {
        nativeSetY(handle, y);
    }

    public float getWidth() {
        return nativeGetWidth(handle);
    }

    public void setWidth(float width) {
        nativeSetWidth(handle, width);
    }

    public float getHeight() {
        return nativeGetHeight(handle);
    }

    public void setHeight(float height) {
        nativeSetHeight(handle, height);
    }

    /**
     * KCFTracker passes this handle to native code, which fills in the box during update.
     */
    public long getHandle() {
        return handle;
    }
}
