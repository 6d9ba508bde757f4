/*
 * Lets the user pick a point while a loupe panel at the top of the view shows the background
 * bitmap, shifted so that the finger's position sits at the panel's center. onTouch tracks the
 * finger in point and toggles idle. While a touch is active, the guide circle follows the finger
 * and the loupe is drawn; on release, cx, cy and radius go to the listener. When hidden, only a
 * circle at the view's center is drawn.
 */
package com.galnovio.graphlibray.view.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class MagnifierShape extends BaseShape {
    private Paint circlePaint;
    private Paint panelPaint;

    private int backgroundColor = Color.BLACK;

    private int loupeWidth;
    private int loupeHeight;
    private int loupeX = 0;

    public MagnifierShape(int width, int height, int radius, Rect bounds) {
        super(width, height, radius, bounds);
        circlePaint = new Paint();
        circlePaint.setColor(Color.parseColor("#FF2D9D"));
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(AppUtils.dpToPixels(WFApp.getInstance(), 2.0F));
        circlePaint.setAntiAlias(true);

        panelPaint = new Paint();
        panelPaint.setColor(Color.WHITE);

        // The panel is a third of the width wide and 0.7 of size/2 tall, with the integer division
        // done first; a width of 1080 gives 360 by 378.
        loupeWidth = width / 3;
        loupeHeight = (int) (size / 2 * 0.7);
    }

    @Override
    public void setColor(int color) {
        circlePaint.setColor(color);
    }

    @Override
    public void drawContent(Canvas canvas) {
        canvas.drawCircle(size / 2, half / 2, radius, circlePaint);
    }

    @Override
    public void drawMagnifier(Canvas canvas, Bitmap background) {
        if (!idle) {
            // The panel moves only when the finger is within its height: under the left third it
            // jumps to the right edge, under the right third to the left edge, and in the middle
            // it stays put, since loupeX persists between draws.
            if (point.y < loupeHeight) {
                if (point.x < loupeWidth) {
                    loupeX = size - loupeWidth;
                } else if (point.x > size - loupeWidth) {
                    loupeX = 0;
                }
            }
            canvas.drawRect(loupeX, 0, loupeX + loupeWidth, loupeHeight, panelPaint);
            // A 10-pixel inset is left outside the clip so the panel color frames the magnified
            // image.
            canvas.clipRect(loupeX + 10, 10, loupeX + loupeWidth - 10, loupeHeight - 10);
            canvas.drawColor(backgroundColor);
            // Shifts the bitmap so the touch point lands at the panel center. With loupeX 720,
            // loupeWidth 360, loupeHeight 378 and point (100, 200), offsetX is 800 and offsetY is
            // -11.
            int offsetX = (int) (loupeWidth / 2 - point.x + loupeX);
            int offsetY = (int) (loupeHeight / 2 - point.y);
            canvas.drawBitmap(background, null, new Rect(bounds.left + offsetX, bounds.top + offsetY, bounds.right + offsetX, bounds.bottom + offsetY), null);
            // The circle at the panel center marks the picked point.
            canvas.drawCircle(loupeX + (loupeWidth / 2), loupeHeight / 2, radius, circlePaint);
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        point.x = event.getX();
        point.y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("cx", point.x);
                    map.put("cy", point.y);
                    map.put("radius", radius);
                    listener.onEdit(map);
                }
                idle = true;
                break;
            case MotionEvent.ACTION_DOWN:
                idle = false;
                break;
            default:
                break;
        }
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    @Override
    public void drawGuide(Canvas canvas) {
        if (!idle) {
            canvas.drawCircle(point.x, point.y, radius, circlePaint);
        }
    }

    public void setPanelColor(int color) {
        panelPaint.setColor(color);
    }
}
