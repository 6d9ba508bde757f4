package com.galnovio.graphlibray.view.pen.core;

import android.graphics.Canvas;

/**
 * A pen that turns touches into a stroke and draws it.
 */
public interface Painter {
    void touchDown(float x, float y);

    void touchMove(float x, float y);

    void touchUp(float x, float y);

    void draw(Canvas canvas);

    /** Whether the stroke has moved far enough to count. */
    boolean isDrawn();
}
