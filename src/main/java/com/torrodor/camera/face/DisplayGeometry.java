/*
 * Holds the screen's long and short side in pixels, a rotation in degrees and a margin fraction
 * that FocusRects reads when sizing target rectangles. Both constructors also store a ninth of the
 * long side and a fifth of the short side, which the side setters do not recompute.
 */
package com.torrodor.camera.face;

import android.util.DisplayMetrics;

public class DisplayGeometry
{
    private int longSide;
    private int shortSide;

    private int longUnit;
    private int shortUnit;

    private int rotation = 0;

    private float margin = 0.0F;

    public DisplayGeometry()
    {
    }

    /**
     * Orders the sides whatever the orientation, so 1080x1920 and 1920x1080 both give longSide
     * 1920 and shortSide 1080, with units 213 and 216 by integer division.
     */
    public DisplayGeometry(DisplayMetrics display, int rotation)
    {
        int tmpLong = 0;
        int tmpShort = 0;
        if (display.heightPixels > display.widthPixels) {
            tmpShort = display.widthPixels;
            tmpLong = display.heightPixels;
        } else {
            tmpShort = display.heightPixels;
            tmpLong = display.widthPixels;
        }
        this.longSide = tmpLong;
        this.shortSide = tmpShort;

        this.longUnit = (tmpLong / 9);
        this.shortUnit = (tmpShort / 5);

        this.rotation = rotation;

        this.margin = 0.0F;
    }

    /**
     * Keeps the smaller display side (width when equal) and scales it by w/h, so a 1080 short side
     * with w=4, h=3 gives longSide 1440 regardless of the display's own long side.
     */
    public DisplayGeometry(DisplayMetrics display, int rotation, int w, int h)
    {
        int tmpLong = 0;
        int tmpShort = 0;
        if (display.widthPixels > display.heightPixels) {
            tmpShort = display.heightPixels;
            tmpLong = (int) ((float) (w * tmpShort) / h);
        } else {
            tmpShort = display.widthPixels;
            tmpLong = (int) ((float) (w * tmpShort) / h);
        }
        this.longSide = tmpLong;
        this.shortSide = tmpShort;

        this.longUnit = (tmpLong / 9);
        this.shortUnit = (tmpShort / 5);

        this.rotation = rotation;

        this.margin = 0.15F;
    }

    public int getLongSide()
    {
        return this.longSide;
    }

    public void setMargin(float margin)
    {
        this.margin = margin;
    }

    public void setLongSide(int longSide)
    {
        this.longSide = longSide;
    }

    public int getShortSide()
    {
        return this.shortSide;
    }

    public void setShortSide(int shortSide)
    {
        this.shortSide = shortSide;
    }

    public int getRotation()
    {
        return this.rotation;
    }

    public void setRotation(int rotation)
    {
        this.rotation = rotation;
    }

    public float getMargin()
    {
        return this.margin;
    }
}
