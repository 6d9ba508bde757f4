package com.galnovio.graphlibray.view.pen.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.galnovio.graphlibray.view.pen.core.PainterHost;
import com.galnovio.graphlibray.view.pen.core.PainterStrategy;

/**
 * Renderer bound to one pen; each draw picks up the pen's current path.
 */
public abstract class BaseRenderer implements PainterStrategy {
    protected final PainterHost owner;
    protected Path path;

    public BaseRenderer(PainterHost owner) {
        this.owner = owner;
        this.path = owner.getPath();
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        path = owner.getPath();
    }
}
