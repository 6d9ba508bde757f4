/*
 * Base view for overlays that keep a tracking rectangle, leaving its storage, redraw and drawing
 * to subclasses through one getter and one setter.
 */
package com.torrodor.camare;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public abstract class TrackView extends View {
    public TrackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract RectF getTrackRectf();

    public abstract void setTrackRectf(RectF rect);
}
