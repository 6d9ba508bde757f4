/*
 * Draws a drawable resource inline in text as a span, scaled to a target height while keeping its
 * aspect ratio. The span is centred vertically in the line it occupies. getDrawable loads the
 * resource once and sets its bounds and an offset that draw then uses to position it.
 */
package com.galnovio.emoji;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

import java.lang.ref.WeakReference;

class EmojiSpan extends DynamicDrawableSpan {

  private final Context context;
  private final int resourceId;
  private final int targetHeight;
  private final int containerHeight;
  private Drawable drawable;
  private int drawWidth;
  private int drawHeight;
  private WeakReference<Drawable> drawableRef;
  private int verticalOffset;

  public EmojiSpan(Context context, int resourceId, int targetHeight, int containerHeight) {
    super(DynamicDrawableSpan.ALIGN_BASELINE);
    this.context = context;
    this.resourceId = resourceId;
    this.targetHeight = targetHeight;
    // Square default sizes that stay in use until getDrawable loads the real image.
    drawHeight = targetHeight;
    drawWidth = targetHeight;
    this.containerHeight = containerHeight;
  }

  private Drawable getCachedDrawable() {
    if (drawableRef == null || drawableRef.get() == null) {
      // getDrawable keeps a strong reference in the drawable field, so this weak reference keeps
      // resolving while the span exists.
      drawableRef = new WeakReference<Drawable>(getDrawable());
    }
    return drawableRef.get();
  }

  @Override
  public void draw(Canvas canvas, CharSequence text, int start, int end,
                   float x, int top, int y, int bottom, Paint paint) {
    Drawable drawable = getCachedDrawable();
    canvas.save();
    int transY = bottom - drawable.getBounds().bottom;
    // The constructor always passes ALIGN_BASELINE, so the centring branch is the one taken.
    // Subtracting verticalOffset cancels the offset already built into the bounds' top.
    if (mVerticalAlignment == DynamicDrawableSpan.ALIGN_BASELINE) {
      // 在行内垂直居中
      transY = top + (bottom - top) / 2 - (drawable.getBounds().bottom - drawable.getBounds().top) / 2 - verticalOffset;
    }
    canvas.translate(x, transY);
    drawable.draw(canvas);
    canvas.restore();
  }

  @Override
  public Drawable getDrawable() {

    if (drawable == null) {
      try {
        drawable = context.getResources().getDrawable(resourceId);
        drawHeight = targetHeight;
        // Keeps the aspect ratio. A 72x64 image with a target of 40 gets a width of 45.
        drawWidth = drawHeight * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
        // Centres the image within containerHeight. A container of 60 with a target of 40 gives an
        // offset of 10, so the bounds run from 10 to 50.
        verticalOffset = (containerHeight - drawHeight) / 2;
        drawable.setBounds(0, verticalOffset, drawWidth, drawHeight + verticalOffset);
      } catch (Exception e) {
      }
    }
    return drawable;
  }
}
