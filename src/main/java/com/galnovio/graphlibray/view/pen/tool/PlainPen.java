/*
 * Freehand pen that keeps BasePen's behaviour unchanged; toString gives a tab-separated
 * description with the renderer tag, drawn flag, size and style.
 */
package com.galnovio.graphlibray.view.pen.tool;

import android.graphics.Paint;

import com.galnovio.graphlibray.view.pen.core.Painter;

public class PlainPen extends BasePen implements Painter {

    public PlainPen(int size, int color, Paint.Style style) {
        super(size, color, style);
    }

    @Override
    public String toString() {
        return "\tplainPen: \t" +
                "shap: " + renderer + "\t" +
                "hasDraw: " + isDrawn() + "\t" +
                "size: " + this.size + "\t" +
                "style:" + style
                ;
    }
}
