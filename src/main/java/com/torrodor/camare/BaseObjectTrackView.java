/*
 * Abstract view for drawing a tracked object: subclasses draw the track on a canvas and keep the
 * tracked region as a RectF through the setter and getter pair.
 */
package com.torrodor.camare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public abstract class BaseObjectTrackView extends View {
    public BaseObjectTrackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseObjectTrackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected abstract void drawTrack(Canvas canvas);

    protected abstract void setTrackRectf(RectF rectF);

    protected abstract RectF getTrackRectf();
}
