/*
 * Holds two mutable Rect values; its text form shows only the first.
 */
package com.torrodor.camera.face;

import android.graphics.Rect;

public class RectPair {
    public Rect first = new Rect();
    public Rect second = new Rect();

    @Override
    public String toString() {
        return first.toString();
    }
}
