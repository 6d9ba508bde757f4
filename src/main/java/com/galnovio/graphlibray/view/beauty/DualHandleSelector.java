/*
 * Lets the user place two circular regions on a view, each a Handle that can be dragged, resized
 * from its corner zoom icon, or closed by a quick tap on its corner close icon. On each
 * ACTION_DOWN, selectHandle decides which handle is selected, and onTouch forwards that event and
 * the ones after it to the single active handle. drawAll paints the active handle last so its
 * selection square and icons sit on top. getResult reports both centers and radii, with radius 0
 * for a closed handle, and reset lays the handles out again and reopens them.
 */
package com.galnovio.graphlibray.view.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.ActivityStack;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.ImageDisplayer;

import java.util.HashMap;
import java.util.Map;

/**
 * 双圆手柄调节器
 */
public class DualHandleSelector extends BaseShape {

    // 手柄按下的位置：关闭图标、缩放图标、其它区域
    private static final int TOUCH_CLOSE = 2015010900;
    private static final int TOUCH_ZOOM = 2015010901;
    private static final int TOUCH_NONE = 2015010902;

    private Handle leftHandle;
    private Handle rightHandle;

    private Paint circlePaint;
    private Paint rectPaint;

    private Bitmap closeIcon;
    private Bitmap zoomIcon;

    public DualHandleSelector(int size, int half, int radius, Rect bounds) {
        super(size, half, radius, bounds);
        // Both outline paints share this 2 dp stroke width.
        int diff = AppUtils.dpToPixels(WFApp.getInstance(), 2.0F);
        circlePaint = new Paint();
        circlePaint.setColor(Color.parseColor("#FF2D9D"));
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(diff);
        circlePaint.setAntiAlias(true);
        rectPaint = new Paint();
        rectPaint.setColor(Color.WHITE);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(diff);
        rectPaint.setAntiAlias(true);
        // Sizing the handles needs the bounds that the superclass constructor has just stored.
        layoutHandles();
    }

    /**
     * 选取手柄
     */
    private void selectHandle(MotionEvent event) {
        // The currently active handle is hit-tested first, so where both handles cover the touch
        // it keeps the selection. If neither is hit, both end up unselected and no handle receives
        // events until a later press lands on one.
        Handle active = rightHandle.isActive() ? rightHandle : leftHandle;
        final Handle inactive = leftHandle == active ? rightHandle : leftHandle;
        if (active.hitTest(event)) {
            active.setSelected(true);
            inactive.setSelected(false);
        } else {
            // hitTest ignores visibility, so a closed handle can become selected, but isActive
            // still returns false for it and onTouch forwards nothing to it.
            boolean hit = inactive.hitTest(event);
            active.setSelected(false);
            if (hit) {
                inactive.setSelected(true);
            } else {
                inactive.setSelected(false);
            }
        }
    }

    /**
     * 设置手柄位置
     */
    private void layoutHandles() {
        // Icons are loaded once, with the top activity's screen size as the target size, and are
        // reused on later layouts.
        if (closeIcon == null || zoomIcon == null) {
            BaseActivity activity = ActivityStack.getInstance().getTop();
            ImageDisplayer imageDisplayer = new ImageDisplayer();
            ImageSize imageSize = new ImageSize(DeviceUtils.getActivityScreenWidth(activity), DeviceUtils.getActivityScreenHeight(activity));
            if (closeIcon == null) {
                int closeIconId = WFApp.getInstance().getDrawableId("basic_ic_border_close");
                closeIcon = imageDisplayer.loadBitmapWithOptions(closeIconId, imageSize);
            }
            if (zoomIcon == null) {
                int zoomIconId = WFApp.getInstance().getDrawableId("basic_ic_border_zoom");
                zoomIcon = imageDisplayer.loadBitmapWithOptions(zoomIconId, imageSize);
            }
        }

        // The handle radius is a tenth of the shorter side of bounds, and the two centers sit two
        // radii left and right of the point (size/2, half/2). For 1080 by 720 bounds with size
        // 1080 and half 1920, the radius is 72 and the centers are (396, 960) and (684, 960).
        float shorterSide = bounds.width() > bounds.height() ? bounds.height() : bounds.width();
        float handleRadius = shorterSide / 10;
        float centerX = size / 2.0F;
        float centerY = half / 2.0F;
        float offset = handleRadius * 2;
        float x;
        float y;

        // 初始化左手柄
        x = centerX - offset;
        y = centerY;
        // Icons are attached only when a handle is created; later layouts just move and resize it.
        if (leftHandle == null) {
            leftHandle = new Handle(handleRadius, new PointF(x, y));
            leftHandle.setIcons(closeIcon, zoomIcon);
        } else {
            leftHandle.setRadius(handleRadius);
            leftHandle.setCenter(new PointF(x, y));
        }
        // Reopens a handle that was closed earlier and makes the left one the starting selection.
        leftHandle.setVisible(true);
        leftHandle.setSelected(true);

        // 初始化右手柄
        x = centerX + offset;
        y = centerY;
        if (rightHandle == null) {
            rightHandle = new Handle(handleRadius, new PointF(x, y));
            rightHandle.setIcons(closeIcon, zoomIcon);
        } else {
            rightHandle.setRadius(handleRadius);
            rightHandle.setCenter(new PointF(x, y));
        }
        rightHandle.setVisible(true);
        rightHandle.setSelected(false);
    }

    @Override
    public Map<String, Object> getResult() {
        // Centers are reported whether or not a handle is visible; only the radius drops to 0 for
        // a closed one.
        Map<String, Object> map = new HashMap<>();

        PointF cl = leftHandle.getCenter();
        float rl = leftHandle.getRadius();
        map.put("bx1", cl.x);
        map.put("by1", cl.y);
        map.put("r1", rl);

        PointF cr = rightHandle.getCenter();
        float rr = rightHandle.getRadius();
        map.put("bx2", cr.x);
        map.put("by2", cr.y);
        map.put("r2", rr);
        return map;
    }

    @Override
    public void setColor(int color) {
        // Sets the outline circle color; the selection square uses setBorderColor instead.
        circlePaint.setColor(color);
    }

    @Override
    public void drawContent(Canvas canvas) {
        // 不作处理
    }

    @Override
    public void drawMagnifier(Canvas canvas, Bitmap background) {
        // 不作处理
    }

    @Override
    public void onTouch(MotionEvent event) {
        // Any touch unhides the handles.
        hidden = false;
        // getAction is not masked, so multi-touch actions that carry a pointer index go to
        // default; they are forwarded without reselecting, and Handle.onTouch ignores them.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                selectHandle(event);
                // 继续交给当前手柄处理

            default:
                // Left is checked first and each branch returns, so at most one handle gets the
                // event; selectHandle never leaves both selected.
                if (leftHandle.isActive()) {
                    leftHandle.onTouch(event);
                    return;
                }
                if (rightHandle.isActive()) {
                    rightHandle.onTouch(event);
                    return;
                }
                break;
        }
    }

    @Override
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public void reset() {
        // Puts both handles back in their starting places and sizes, undoing any moves, resizes
        // and closes.
        layoutHandles();
        hidden = false;
    }

    public void setBorderColor(int color) {
        rectPaint.setColor(color);
    }

    @Override
    public void drawGuide(Canvas canvas) {
        // 不作处理
    }

    @Override
    public void drawAll(Canvas canvas, Bitmap background) {
        // Unlike the base drawAll, nothing is drawn while hidden, and the guide and magnifier are
        // not used. The inactive handle is painted first so the active one overlaps it.
        if (!hidden) {
            Handle top = rightHandle.isActive() ? rightHandle : leftHandle;
            Handle bottom = leftHandle == top ? rightHandle : leftHandle;
            bottom.draw(canvas);
            top.draw(canvas);
        }
    }

    /**
     * 调节手柄
     */
    private class Handle {
        /**
         * A closed handle is invisible: it is not drawn, is never active, and reports radius 0.
         */
        private boolean visible = true;
        private boolean selected = false;
        /**
         * Records which part of the handle the current press began on; updateState sets it on
         * ACTION_DOWN.
         */
        private int state = TOUCH_NONE;

        /**
         * Press time, used to tell a quick close tap from a drag.
         */
        private long downTime;

        private float radius;
        private PointF center;
        /**
         * Previous touch position; moveBy moves the center by the difference from it and then
         * replaces it.
         */
        private PointF lastTouch = new PointF();

        /**
         * How far each corner icon reaches beyond the handle's bounding square: half of touchSlop
         * when that icon exists, 0 otherwise.
         */
        private float leftExtent = 0;
        private float topExtent = 0;
        private float rightExtent = 0;
        private float bottomExtent = 0;

        private Bitmap closeIcon;
        private Bitmap zoomIcon;
        private int touchSlop;

        public Handle(float r, PointF c) {
            radius = r;
            center = c;
            // 25 dp; each corner icon is drawn as a square with this side, centered on a corner.
            touchSlop = AppUtils.dpToPixels(WFApp.getInstance(), 25.0F);
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public boolean isActive() {
            if (!visible) {
                return false;
            }
            return selected;
        }

        public void setSelected(boolean flag) {
            selected = flag;
        }

        public PointF getCenter() {
            return center;
        }

        public void setCenter(PointF point) {
            center = point;
        }

        public float getRadius() {
            if (!visible) {
                return 0;
            }
            return radius;
        }

        public void setRadius(float r) {
            radius = r;
        }

        public void setIcons(Bitmap close, Bitmap zoom) {
            closeIcon = close;
            zoomIcon = zoom;
            if (closeIcon != null) {
                leftExtent = touchSlop / 2.0F;
                topExtent = leftExtent;
            } else {
                topExtent = leftExtent = 0;
            }
            if (zoomIcon != null) {
                rightExtent = touchSlop / 2.0F;
                bottomExtent = rightExtent;
            } else {
                bottomExtent = rightExtent = 0;
            }
        }

        /**
         * Draws the outline whenever the handle is visible, and the selection square plus icons
         * only when it is selected. The close icon's square is centered on the top-left corner of
         * the bounding square and the zoom icon's on the bottom-right.
         */
        public void draw(Canvas canvas) {
            if (!visible) {
                return;
            }
            canvas.drawCircle(center.x, center.y, radius, circlePaint);
            if (selected) {
                canvas.drawRect(center.x - radius, center.y - radius, center.x + radius, center.y + radius, rectPaint);
                if (closeIcon != null) {
                    float sx = center.x - radius - leftExtent;
                    float sy = center.y - radius - topExtent;
                    float ex = center.x - radius + leftExtent;
                    float ey = center.y - radius + topExtent;
                    canvas.drawBitmap(closeIcon, null, new Rect((int) sx, (int) sy, (int) ex, (int) ey), null);
                }
                if (zoomIcon != null) {
                    float sx = center.x + radius - rightExtent;
                    float sy = center.y + radius - bottomExtent;
                    float ex = center.x + radius + rightExtent;
                    float ey = center.y + radius + bottomExtent;
                    canvas.drawBitmap(zoomIcon, null, new Rect((int) sx, (int) sy, (int) ex, (int) ey), null);
                }
            }
        }

        /**
         * Tests against the bounding square grown by the icon extents on each side. With center
         * (100,100), radius 40 and extents 30, a touch counts from 30 to 170 on each axis; with no
         * icons the range is 60 to 140.
         */
        public boolean hitTest(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            float sx = center.x - radius - leftExtent;
            float sy = center.y - radius - topExtent;
            float ex = center.x + radius + rightExtent;
            float ey = center.y + radius + bottomExtent;
            return x >= sx && x <= ex && y >= sy && y <= ey;
        }

        public void onTouch(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouch.x = event.getX();
                    lastTouch.y = event.getY();
                    // Decides once per press whether this gesture closes, resizes or drags the
                    // handle.
                    updateState();
                    if (state == TOUCH_CLOSE) {
                        downTime = System.currentTimeMillis();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (state == TOUCH_CLOSE) {
                        // 按下时间小于300ms判定为关闭图标的点击事件
                        if (System.currentTimeMillis() - downTime < 300) {
                            visible = false;
                            break;
                        }
                    } else if (state == TOUCH_ZOOM) {
                        // The release point sets the final radius.
                        updateRadius(event);
                        break;
                    }
                    // 其余情况按拖动处理
                case MotionEvent.ACTION_MOVE:
                    // A press on the zoom icon resizes for the whole gesture; presses on the close
                    // icon or elsewhere move the handle.
                    if (state == TOUCH_ZOOM) {
                        updateRadius(event);
                        break;
                    }
                    moveBy(event);
                default:
                    break;
            }
        }

        /**
         * The close icon's area is tested first, so where the two icon squares overlap, which
         * happens once radius is no more than an extent, a press there closes rather than zooms.
         */
        private void updateState() {
            PointF tl;
            PointF bl;
            PointF tr;
            PointF br;

            // 关闭图标
            if (closeIcon != null) {
                tl = new PointF(center.x - radius - leftExtent, center.y - radius - topExtent);
                bl = new PointF(center.x - radius + leftExtent, center.y - radius + topExtent);
                if (lastTouch.x >= tl.x && lastTouch.x <= bl.x && lastTouch.y >= tl.y && lastTouch.y <= bl.y) {
                    state = TOUCH_CLOSE;
                    return;
                }
            }

            // 缩放图标
            if (zoomIcon != null) {
                tr = new PointF(center.x + radius - rightExtent, center.y + radius - bottomExtent);
                br = new PointF(center.x + radius + rightExtent, center.y + radius + bottomExtent);
                if (lastTouch.x >= tr.x && lastTouch.x <= br.x && lastTouch.y >= tr.y && lastTouch.y <= br.y) {
                    state = TOUCH_ZOOM;
                    return;
                }
            }
            state = TOUCH_NONE;
        }

        private void updateRadius(MotionEvent event) {
            float dx = event.getX() - center.x;
            float dy = event.getY() - center.y;
            // The radius is the touch distance divided by the square root of 2, which puts the
            // touch on the bounding square's corner where the zoom icon sits. Dragging the icon to
            // dx = dy = 60 gives radius 60; a touch at (30, 40) from the center gives about 35.36.
            radius = (float) Math.sqrt((dx * dx + dy * dy) / 2);
        }

        private void moveBy(MotionEvent event) {
            float currX = event.getX();
            float currY = event.getY();
            // Moves by the change since the last event, then stores this event, so no delta is
            // ever applied twice.
            float offsetX = currX - lastTouch.x;
            float offsetY = currY - lastTouch.y;
            center.x += offsetX;
            center.y += offsetY;
            lastTouch.x = currX;
            lastTouch.y = currY;
        }
    }
}
