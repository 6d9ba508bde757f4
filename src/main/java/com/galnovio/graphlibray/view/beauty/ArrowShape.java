/*
 * Draws an arrow that the user drags out with one finger on top of a view, and reports its two
 * ends when the finger lifts. onTouch stores the press position in startPoint, keeps the current
 * position in the inherited point, and toggles idle. While idle is false, drawGuide reads both
 * points and draws a marker at each end, then a line with a filled triangular head. When hidden,
 * drawContent shows only one marker at the view's center. Line color and dashing come from
 * setLineColor and setDashStyle, not from setColor.
 */
package com.galnovio.graphlibray.view.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class ArrowShape extends BaseShape {
    // 虚线样式
    private static final int LINE_STYLE_DASH = 2017081601;

    /**
     * Position of the ACTION_DOWN that began the current drag; the drag's end is kept in the
     * inherited point.
     */
    private PointF startPoint = new PointF();
    private PointF centerPoint;

    private Paint shadowPaint = new Paint();
    private Paint linePaint;
    /**
     * Keeps the default FILL style, so the closed head path is drawn filled; it also strokes the
     * crosshair arms in drawPoint.
     */
    private Paint headPaint;

    /**
     * Distance from the tip back to the head's base, 8 dp through AppUtils.dpToPixels.
     */
    private float arrowLength;
    /**
     * Half the head's base width: the two base corners sit this far either side of the shaft.
     */
    private float arrowWidth;

    /**
     * Optional marker image; when null, drawPoint falls back to a disc and crosshair.
     */
    private Bitmap endIcon;

    public ArrowShape(int width, int height, int radius, Rect bounds) {
        super(width, height, radius, bounds);
        shadowPaint.setColor(Color.parseColor("#72000000"));
        shadowPaint.setAntiAlias(true);

        headPaint = new Paint();
        headPaint.setColor(Color.WHITE);
        headPaint.setStrokeWidth(AppUtils.dpToPixels(WFApp.getInstance(), 2.0F));
        headPaint.setAntiAlias(true);

        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(AppUtils.dpToPixels(WFApp.getInstance(), 2.0F));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);

        centerPoint = new PointF((float) width / 2, (float) height / 2);
        arrowLength = AppUtils.dpToPixels(WFApp.getInstance(), 8.0F);
        arrowWidth = AppUtils.dpToPixels(WFApp.getInstance(), 7.0F) / 2.0F;
    }

    /**
     * Draws a marker sized by radius at point: either the icon scaled into the 2*radius square
     * centered there, or a shadow disc with four crosshair arms. The arms leave a gap of
     * radius*0.2 at the center and at the rim, so with radius 50 the left arm runs from x-40 to
     * x-10.
     */
    private void drawPoint(Canvas canvas, PointF point) {
        if (endIcon != null) {
            float sx = point.x - radius;
            float sy = point.y - radius;
            float ex = point.x + radius;
            float ey = point.y + radius;
            canvas.drawBitmap(endIcon, null, new RectF(sx, sy, ex, ey), null);
        } else {
            canvas.drawCircle(point.x, point.y, radius, shadowPaint);
            float diff = radius * 0.2f;
            canvas.drawLine(point.x - radius + diff, point.y, point.x - diff, point.y, headPaint);
            canvas.drawLine(point.x + diff, point.y, point.x + radius - diff, point.y, headPaint);
            canvas.drawLine(point.x, point.y - radius + diff, point.x, point.y - diff, headPaint);
            canvas.drawLine(point.x, point.y + diff, point.x, point.y + radius - diff, headPaint);
        }
    }

    private void drawArrow(Canvas canvas, PointF sp, PointF ep) {
        // Gets the head's half-angle and the tip-to-base-corner distance; with arrowLength 8 and
        // arrowWidth 6, a is about 36.87 degrees and h is 10.
        double a = Math.atan(arrowWidth / arrowLength);
        double h = Math.sqrt(arrowWidth * arrowWidth + arrowLength * arrowLength);
        // Rotates the shaft vector by +a and -a and scales each result to length h; subtracting
        // these from the tip gives the base corners. For sp (0,0) and ep (100,0) with the numbers
        // above, (100,0) rotates to (80,60) and scales to (8,6), so the corners are (92,-6) and
        // (92,6).
        double[] x1 = rotatePoint((int) (ep.x - sp.x), (int) (ep.y - sp.y), a, true, h);
        double[] x2 = rotatePoint((int) (ep.x - sp.x), (int) (ep.y - sp.y), -a, true, h);
        double xx1 = ep.x - x1[0];
        double yy1 = ep.y - x1[1];
        double xx2 = ep.x - x2[0];
        double yy2 = ep.y - x2[1];
        // The corners are truncated to whole pixels before the path is built.
        int fromX2 = new Double(xx1).intValue();
        int fromY2 = new Double(yy1).intValue();
        int toX2 = new Double(xx2).intValue();
        int toY2 = new Double(yy2).intValue();
        // The shaft is drawn first so that the head covers its end.
        canvas.drawLine(sp.x, sp.y, ep.x, ep.y, linePaint);

        Path path = new Path();
        path.moveTo(ep.x, ep.y);
        path.lineTo(fromX2, fromY2);
        path.lineTo(toX2, toY2);
        path.close();
        canvas.drawPath(path, headPaint);
    }

    /**
     * Applies a standard 2D rotation of (fromX, fromY) by angle; with endPoint true the result is
     * rescaled to length h, otherwise the returned array stays {0, 0}.
     */
    private double[] rotatePoint(int fromX, int fromY, double angle, boolean endPoint, double h) {
        double toX = fromX * Math.cos(angle) - fromY * Math.sin(angle);
        double toY = fromX * Math.sin(angle) + fromY * Math.cos(angle);
        double[] ret = new double[2];
        if (endPoint) {
            double r = Math.sqrt(toX * toX + toY * toY);
            ret[0] = toX / r * h;
            ret[1] = toY / r * h;
        }
        return ret;
    }

    /**
     * Ignored; arrow colors come from setLineColor.
     */
    @Override
    public void setColor(int color) {
        // 不做处理
    }

    public void setIcon(Bitmap icon) {
        // Null or recycled bitmaps are dropped, so drawPoint uses the crosshair instead of drawing
        // a recycled image.
        endIcon = (icon == null || icon.isRecycled()) ? null : icon;
    }

    @Override
    public void drawContent(Canvas canvas) {
        drawPoint(canvas, centerPoint);
    }

    @Override
    public void drawMagnifier(Canvas canvas, Bitmap background) {
        // 不做处理
    }

    @Override
    public void onTouch(MotionEvent event) {
        // The inherited point follows every event, moves included, so drawGuide always sees the
        // latest finger position.
        point.x = event.getX();
        point.y = event.getY();
        // Masking drops the pointer-index bits; secondary-finger actions become
        // ACTION_POINTER_DOWN or ACTION_POINTER_UP and match no case.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                // Reports the drag as sx/sy (press) and ex/ey (release) together with the marker
                // radius, then marks the touch as finished.
                if (listener != null) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("sx", startPoint.x);
                    map.put("sy", startPoint.y);
                    map.put("ex", point.x);
                    map.put("ey", point.y);
                    map.put("radius", radius);
                    listener.onEdit(map);
                }
                idle = true;
                break;
            case MotionEvent.ACTION_DOWN:
                idle = false;
                startPoint.x = event.getX();
                startPoint.y = event.getY();
                break;
        }
    }

    /**
     * Colors both shaft and head; the markers keep their shadow color.
     */
    public void setLineColor(int color) {
        linePaint.setColor(color);
        headPaint.setColor(color);
    }

    @Override
    public void drawGuide(Canvas canvas) {
        // Nothing is drawn between gestures, and this order puts the markers under the arrow.
        if (!idle) {
            drawPoint(canvas, startPoint);
            drawPoint(canvas, point);
            drawArrow(canvas, startPoint, point);
        }
    }

    public void setDashStyle(int style) {
        if (style == LINE_STYLE_DASH) {
            // Uses dashes of 10 pixels on and 10 off, applied only to the shaft; the head keeps
            // its solid fill.
            linePaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        } else {
            linePaint.setPathEffect(null);
        }
    }
}
