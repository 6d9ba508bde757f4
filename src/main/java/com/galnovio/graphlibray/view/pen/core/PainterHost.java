package com.galnovio.graphlibray.view.pen.core;

import android.graphics.Path;

import com.galnovio.graphlibray.view.pen.tool.PenInfo;

/**
 * A pen whose stroke a renderer draws: it hands out its path and touch positions.
 */
public interface PainterHost {
    Path getPath();

    PenInfo getInfo();

    void setRenderer(PainterStrategy renderer);
}
