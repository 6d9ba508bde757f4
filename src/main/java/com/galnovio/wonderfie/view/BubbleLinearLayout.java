/*
 * A LinearLayout that paints a rounded rectangle with a triangular pointer below it, both in
 * edgeColor, from styled attributes or setters. The margin and corner radius are 4 dp and 8 dp.
 * Room for the pointer is reserved only when applyBottomPadding is called. edgeMid is kept in
 * global coordinates and converted to a local x on every draw by subtracting this layout's own
 * global left. A start-to-end span is drawn through drawEdge, which also drops a span closer than
 * 5 px to either side. Otherwise a pointer is centered on the converted mid.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfiebasic.R;

public class BubbleLinearLayout extends LinearLayout {

    private float edgeLength = 0;
    private float edgeStart = 0;
    private float edgeEnd = 0;
    private int edgeColor;

    private float edgeMid = 0;
    private float edgeWidth = 0;
    private int edgeMargin = 0;
    /**
     * Both edgeMargin and cornerRadius are set in the constructor from dp values, not from
     * attributes.
     */
    private float cornerRadius = 0;

    private Paint bubblePaint = new Paint();

    public BubbleLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleLinearLayout, defStyle, 0);

        int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.BubbleLinearLayout_edgeLength) {
                edgeLength = a.getDimension(attr, 0);
            } else if (attr == R.styleable.BubbleLinearLayout_edgeStart) {
                edgeStart = a.getDimension(attr, 0);
            } else if (attr == R.styleable.BubbleLinearLayout_edgeEnd) {
                edgeEnd = a.getDimension(attr, 0);
            } else if(attr == R.styleable.BubbleLinearLayout_edgeColor){
                edgeColor = a.getColor(attr, Color.BLACK);
            }else if(attr == R.styleable.BubbleLinearLayout_edgeMid){
                edgeMid = a.getDimension(attr, 0);
            }else if(attr == R.styleable.BubbleLinearLayout_edgeWidth){
                edgeWidth = a.getDimension(attr, 0);
            }
        }
        a.recycle();

        bubblePaint.setAntiAlias(true);
        bubblePaint.setColor(edgeColor);
        // ViewGroups skip onDraw by default, and this call is needed for the bubble to appear.
        setWillNotDraw(false);

        edgeMargin = AppUtils.dpToPixels(context, 4.0F);
        cornerRadius = AppUtils.dpToPixels(context, 8.0F);
    }

    /**
     * Reserves edgeLength below the content for the pointer and centers the children. Example:
     * edgeLength 12 and bottom 8 give a bottom padding of 20.
     */
    public void applyBottomPadding(int bottom) {
        setGravity(Gravity.CENTER);
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), (int) (edgeLength + bottom));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The triangle uses the bottom edgeLength strip, and the rectangle ends above it.
        int h = (int) (getHeight() - edgeLength);
        int w = getWidth();
        RectF rect = new RectF(0, 0, w, h);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, bubblePaint);

        Path trianglePath = new Path();
        Rect r = new Rect();
        // The global rect is read on every draw, so moving the layout shifts where edgeMid lands.
        // Example: edgeMid 250 and r.left 100 give a local mid of 150.
        getGlobalVisibleRect(r);
        // convert the global x of the edge middle to local coordinates
        float mid = edgeMid - r.left;
        if (edgeLength > 0) {
            if (edgeStart < edgeEnd) {
                drawEdge(0, 0, w, h, trianglePath);
            } else {
                // mid is 0 when edgeMid equals this layout's own left or was cleared, and only the
                // rectangle is then shown.
                if (edgeWidth == 0 || mid == 0) {
                    canvas.drawPath(trianglePath, bubblePaint);
                    return;
                }
                // Example with w 300, a 4 dp margin of 8 px and edgeWidth 40: a mid of 25 gives a
                // left point of 5 <= 8, so there is no pointer. A mid of 150 is drawn.
                if ((mid - edgeWidth / 2) <= edgeMargin || (edgeWidth / 2 + mid) >= (w - edgeMargin)) {
                    canvas.drawPath(trianglePath, bubblePaint);
                    return;
                }
                float pointAX = mid - edgeWidth / 2;
                float pointAY = h;
                trianglePath.moveTo(pointAX, pointAY);
                float pointBX = mid;
                float pointBY = pointAY + edgeLength;
                trianglePath.lineTo(pointBX, pointBY);
                float pointCX = mid + edgeWidth / 2;
                float pointCY = pointAY;
                trianglePath.lineTo(pointCX, pointCY);
            }
            canvas.drawPath(trianglePath, bubblePaint);
        }
    }

    /**
     * Leaves the path empty when edgeEnd is beyond w-5, edgeStart is below 5, or edgeEnd is
     * less than edgeStart.
     */
    public void drawEdge(float left, float top, int w, int h, Path trianglePath) {
        if (edgeEnd>w-5 || edgeStart<5 || edgeEnd<edgeStart) {
            return;
        }
        float pointAX = left + edgeStart;
        float pointAY = top + h;
        trianglePath.moveTo(pointAX, pointAY);
        // The apex sits halfway between start and end and edgeLength below the rectangle's bottom.
        // Example: start 20, end 60 and h 100 give an apex at (40, 100 + edgeLength).
        float pointBX = pointAX + (edgeEnd - edgeStart) / 2;
        float pointBY = pointAY + edgeLength;
        trianglePath.lineTo(pointBX, pointBY);
        float pointCX = left + edgeEnd;
        float pointCY = pointAY;
        trianglePath.lineTo(pointCX, pointCY);
    }

    public void setEdgeEnd(float end) {
        this.edgeEnd = end;
        invalidate();
    }

    /**
     * Stores the center x of the other view's visible rect in global coordinates. onDraw subtracts
     * this layout's global left, so the pointer lines up under that view. An empty rect clears the
     * value to 0.
     */
    public void setMidByView(View view) {
        final Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        if (!rect.isEmpty()) {
            edgeMid = rect.right - rect.left;
            edgeMid = (int) edgeMid / 2;
            edgeMid += rect.left;
        } else {
            edgeMid = 0;
        }
        invalidate();
    }

    public void setEdgeMid(float mid) {
        this.edgeMid = mid;
        invalidate();
    }

    public void setEdgeStart(float start) {
        this.edgeStart = start;
        invalidate();
    }

    public void setEdgeWidth(float width) {
        this.edgeWidth = width;
        invalidate();
    }
}
