package com.galnovio.graphlibray.view.pen.tool;

/**
 * Where a stroke started and where it is now.
 */
public class PenInfo {
    public float downX;
    public float downY;
    public float currentX;
    public float currentY;
}
