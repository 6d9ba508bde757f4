/*
 * A RelativeLayout that paints its own background: a rounded rectangle with a triangular pointer
 * hanging below it, both in edgeColor. The pointer size and position come from styled attributes
 * or the setters, and each setter redraws. The constructor adds edgeLength to the bottom padding
 * so the children stay inside the rectangle. The pointer spans edgeStart to edgeEnd when start is
 * below end. Otherwise it is centered on edgeMid with width edgeWidth, and it is dropped when it
 * would reach past the margins.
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
import android.view.View;
import android.widget.RelativeLayout;

import com.galnovio.wonderfiebasic.R;

public class BubbleLayout extends RelativeLayout {

    private float edgeLength = 0;
    private float edgeStart = 0;
    private float edgeEnd = 0;
    private int edgeColor;
    /**
     * An x position in the view. setMidByView fills it from the global coordinates of another
     * view.
     */
    private float edgeMid = 0;
    private float edgeWidth = 0;
    /**
     * Stays 0 here, so the margin check only rejects a pointer that reaches the view's edges.
     */
    private int edgeMargin = 0;

    private Paint bubblePaint = new Paint();
    private Paint edgePaint = new Paint();

    public BubbleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.BubbleLayout, defStyle, 0);

        // Only the attributes actually given are visited, so any missing one keeps its field
        // default. A missing color leaves edgeColor at 0, which is transparent.
        int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.BubbleLayout_edgeLength) {
                edgeLength = a.getDimension(attr, 0);
            } else if (attr == R.styleable.BubbleLayout_edgeStart) {
                edgeStart = a.getDimension(attr, 0);
            } else if (attr == R.styleable.BubbleLayout_edgeEnd) {
                edgeEnd = a.getDimension(attr, 0);
            } else if(attr == R.styleable.BubbleLayout_edgeColor){
                edgeColor = a.getColor(attr, Color.BLACK);
            }else if(attr == R.styleable.BubbleLayout_edgeMid){
                edgeMid = a.getDimension(attr, 0);
            }else if(attr == R.styleable.BubbleLayout_edgeWidth){
                edgeWidth = a.getDimension(attr, 0);
            }
        }
        a.recycle();
        // leave room below the children for the edge triangle
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), (int) (getPaddingBottom() + edgeLength));

        bubblePaint.setAntiAlias(true);
        // The same paint fills both the rectangle and the triangle. The color is fixed here and
        // has no setter.
        bubblePaint.setColor(edgeColor);
        // ViewGroups skip onDraw by default, and without this call the bubble would never be
        // painted.
        setWillNotDraw(false);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // RelativeLayout places children by its padding, which holds the room for the edge triangle
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rectangle leaves out the bottom strip of edgeLength, where the triangle is drawn.
        // The corner radius is a fixed 30 px.
        int h = (int) (getHeight() - edgeLength);
        int w = getWidth();
        RectF rect = new RectF(0, 0, w, h);
        float rx = 30;
        float ry = 30;

        canvas.drawRoundRect(rect, rx, ry, bubblePaint);
        Path trianglePath = new Path();

        if (edgeLength > 0) {

            // Example: edgeStart 20, edgeEnd 60, edgeLength 15 and h 100 give the points (20,100),
            // (40,115) and (60,100).
            if (edgeStart<edgeEnd) {
                float pointAX = 0 + edgeStart;
                float pointAY = h;

                trianglePath.moveTo(pointAX, pointAY);
                float pointBX = pointAX + (edgeEnd - edgeStart) / 2;
                float pointBY = pointAY + edgeLength;
                trianglePath.lineTo(pointBX, pointBY);
                float pointCX = edgeEnd;
                float pointCY = pointAY;
                trianglePath.lineTo(pointCX, pointCY);
            }else{
                // The path is still empty here, so drawing it paints nothing and only the
                // rectangle shows.
                if((edgeWidth==0 || edgeMid==0)){
                    canvas.drawPath(trianglePath, bubblePaint);
                    return;
                }
                // Example with w 300 and edgeWidth 40: an edgeMid of 10 gives a left point of -10
                // <= 0, so there is no pointer. An edgeMid of 150 spans 130 to 170 and is drawn.
                if((edgeMid-edgeWidth/2)<=edgeMargin || (edgeWidth/2+edgeMid)>=(w-edgeMargin)){
                    canvas.drawPath(trianglePath, bubblePaint);
                    return;
                }
                float pointAX = edgeMid-edgeWidth/2;
                float pointAY = h;

                trianglePath.moveTo(pointAX, pointAY);
                float pointBX = edgeMid;
                float pointBY = pointAY+edgeLength;
                trianglePath.lineTo(pointBX, pointBY);
                float pointCX = edgeMid+edgeWidth/2;
                float pointCY = pointAY;
                trianglePath.lineTo(pointCX, pointCY);
            }

            canvas.drawPath(trianglePath, bubblePaint);
        }

    }

    public void setEdgeEnd(float end) {
        this.edgeEnd = end;
        invalidate();
    }

    /**
     * Uses the center x of the other view's visible rect in global coordinates. Example: left 100,
     * right 161 gives a width of 61, (int)61 / 2 = 30, and an edgeMid of 130. The value is stored
     * without converting it to this layout's coordinates.
     */
    public void setMidByView(View view){
        final Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        if(!rect.isEmpty()){
            edgeMid =rect.right-rect.left;
            edgeMid = (int) edgeMid / 2;
            edgeMid += rect.left;

        }else{
            // An empty rect, as for a view that is not visible, sets 0, and onDraw then skips the
            // centered pointer.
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
