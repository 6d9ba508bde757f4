/*
 * Draws a background image and a mask bitmap into cropRect, lets one finger paint on the mask with
 * an eraser or region pen, and lets two fingers zoom and pan. Touch points are taken relative to
 * cropRect, then divided by zoomScale and multiplied by bitmapScale to get mask pixels. Each
 * ACTION_DOWN binds drawCanvas to the current mask and builds a fresh painter from the current pen
 * settings. Finished strokes are saved to a GrabCutSession, whose undo and redo reload the mask.
 * While a stroke is in progress, a panel at the top of the view shows the area under the finger.
 */
package com.galnovio.graphlibray.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.galnovio.graphlibray.GraphColors;
import com.galnovio.graphlibray.file.FileUtils;
import com.galnovio.graphlibray.view.pen.core.Painter;
import com.galnovio.graphlibray.view.pen.core.PainterHost;
import com.galnovio.graphlibray.view.pen.core.PainterStrategy;
import com.galnovio.graphlibray.view.pen.render.CurveRenderer;
import com.galnovio.graphlibray.view.pen.tool.EraserPen;
import com.galnovio.graphlibray.view.pen.tool.RegionPen;
import com.galnovio.wonderfie.util.ImageDisplayer;

public class MattingView extends View {
	private String backGroundPath;
	/**
	 * bitmapWidth and bitmapHeight are the background's pixel size, taken from whichever bitmap
	 * was last loaded or set.
	 */
	private int bitmapWidth, bitmapHeight, viewWidth, viewHeight, backGroundId,
			backGroundColor;
	private Bitmap backGroundImage, maskBitmap;
	private MattingListener touchListener;
	private Paint maskPaint, bgPaint, borderPaint;

	private Canvas drawCanvas = null;

	private Painter painter = null;
	private PainterStrategy painterStrategy = null;

	private int penColor = GraphColors.PRIMARY_COLOR, penSize = 5,
			shapeType = 0, touchState = 0;
	/**
	 * 2 is the eraser and 5 the region pen; createPainter builds nothing for other values.
	 */
	int painterType = 2;

	private Paint.Style penStyle = Paint.Style.STROKE;
	/**
	 * idle is false only during a one-finger stroke, and onDraw shows the magnifier panel then.
	 */
	private boolean idle = true, multiTouchEnabled = true;
	private Rect cropRect = new Rect();
	/**
	 * sizeScale is background pixels per view pixel at fit, bitmapScale is mask pixels per fitted
	 * view pixel, and zoomScale is the user zoom, held between 1 and 5.
	 */
	private float oldSpacing, bitmapScale = 1f, sizeScale = 1f,
			zoomScale = 1f;
	/**
	 * firstPoint and secondPoint are the finger positions at the previous pinch event; midPoint is
	 * fixed when the second finger lands.
	 */
	private PointF firstPoint = new PointF(), secondPoint = new PointF(),
			midPoint = new PointF(), touchPoint = new PointF();

	private GrabCutSession cacheHandle;

	private boolean modified;
	/**
	 * Makes onSizeChanged do its setup only on the first size change.
	 */
	boolean sizeInitialized;

	/**
	 * magnifierOffsetX keeps its last value, so the panel stays on the side it last moved to.
	 */
	private int magnifierWidth, magnifierHeight, magnifierOffsetX;
	private ImageDisplayer imageLoader;

	public MattingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		sizeInitialized = false;
		modified = false;
		init();
	}

	public MattingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		sizeInitialized = false;
		modified = false;
		init();
	}

	private void computeMidpoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	private void recordTouchPoints(MotionEvent event) {
		firstPoint.set(event.getX(0), event.getY(0));
		secondPoint.set(event.getX(1), event.getY(1));
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Zoom is multiplied by the ratio of finger spacing to the previous spacing, so each event
	 * applies only the change since the last one.
	 */
	private void zoom(MotionEvent event) {
		float newDist = spacing(event);
		zoomScale = zoomScale * (newDist / oldSpacing);
		if (zoomScale < 1) {
			zoomScale = 1;
		}
		if (zoomScale > 5) {
			zoomScale = 5;
		}
		// 缩放后图片的大小
		float newW = bitmapWidth * zoomScale / sizeScale;
		float newH = bitmapHeight * zoomScale / sizeScale;
		// 两个中心点到图片左边和上边的相对距离比例
		float horizontalRatio = (midPoint.x - cropRect.left)
				/ cropRect.width();
		float verticalRatio = (midPoint.y - cropRect.top) / cropRect.height();
		// 图片的左边和上边的位置，使图片跟随手指移动
		int left = (int) (midPoint.x - horizontalRatio * newW);
		int top = (int) (midPoint.y - verticalRatio * newH);
		// 图片的右边和下边的位置，图片的大小是新的大小
		int right = (int) (midPoint.x + (newW - horizontalRatio * newW));
		int bottom = (int) (midPoint.y + (newH - verticalRatio * newH));

		int deltaX = 0, deltaY = 0;
		// 两个手指移动后的新位置
		PointF newFirst = new PointF(event.getX(0), event.getY(0));
		PointF newSecond = new PointF(event.getX(1), event.getY(1));
		// 两个手指各自各个方向的移动距离
		int firstMoveX = (int) (newFirst.x - firstPoint.x);
		int secondMoveX = (int) (newSecond.x - secondPoint.x);
		// 同向移动时才平移
		if (secondMoveX * firstMoveX >= 0) {
			deltaX = firstMoveX;
		}
		int firstMoveY = (int) (newFirst.y - firstPoint.y);
		int secondMoveY = (int) (newSecond.y - secondPoint.y);
		// 同向移动时才平移
		if (secondMoveY * firstMoveY >= 0) {
			deltaY = firstMoveY;
		}
		recordTouchPoints(event);

		// Wider than the view: pan, then push back so no gap shows at either edge. Example: left
		// 50 after panning moves to 0 and right drops by 50.
		if (right - left > viewWidth) {// 图片的宽度大于窗口的宽度，不能居中
			// 移动图片
			left = left + deltaX;
			right = right + deltaX;
			if (left > 0) {// 不能有空白
				right = right + 0 - left;
				left = 0;
			}
			if (right < viewWidth) {
				left = left + viewWidth - right;
				right = viewWidth;
			}
		} else {// 居中显示
			// Not wider than the view: centre horizontally and ignore the pan.
			left = (viewWidth - (right - left)) / 2;
			right = viewWidth - left;
		}

		if (bottom - top > viewHeight) {// 图片的高度大于窗口的高度，不能居中
			top = top + deltaY;
			bottom = bottom + deltaY;
			if (top > 0) {
				bottom = bottom + 0 - top;
				top = 0;
			}
			if (bottom < viewHeight) {
				top = top + viewHeight - bottom;
				bottom = viewHeight;
			}
		} else {// 居中显示
			top = (viewHeight - (bottom - top)) / 2;
			bottom = viewHeight - top;
		}
		cropRect.left = left;
		cropRect.top = top;
		cropRect.right = right;
		cropRect.bottom = bottom;

		// Stored so the next event's ratio is relative to this one.
		oldSpacing = newDist;
	}

	/**
	 * 初始化函数
	 */
	private void init() {
		// drawCanvas gets a bitmap only on ACTION_DOWN, when it is pointed at the mask.
		drawCanvas = new Canvas(); // 画布
		maskPaint = new Paint(Paint.DITHER_FLAG);
		painterType = 2;// 默认为橡皮
		shapeType = 1;// 曲线

		bgPaint = new Paint();
		bgPaint.setColor(Color.WHITE);

		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStyle(Paint.Style.STROKE);

		createPainter();// 将画笔的属性应用到画笔
	}

	/**
	 * 绑定画笔 （使用了策略模式）
	 */
	private void bindPainter() {
		// Only PainterHost painters take a renderer, and shape 1 (curve) is the only one that
		// builds a CurveRenderer.
		if (painter instanceof PainterHost) {
			if (shapeType == 1) { // 处理画笔形状-曲线
				painterStrategy = new CurveRenderer((PainterHost) painter);
			}
			((PainterHost) painter).setRenderer(painterStrategy); // 处理画笔形状
		}
	}

	private void loadBackground() {
		// Before the first size change there is no target size, so loading waits for
		// onSizeChanged.
		if (viewWidth == 0) {
			return;
		}
		if (imageLoader == null) {
			imageLoader = new ImageDisplayer(Bitmap.Config.ARGB_8888);
		}
		ImageSize size = new ImageSize(viewWidth, viewHeight);
		// A resource id takes priority over a path; the loader gets the view size as its target.
		if (backGroundId > 0) {
			backGroundImage = imageLoader.loadBitmapWithOptions(backGroundId,
					size);
		} else if (!TextUtils.isEmpty(backGroundPath)) {
			backGroundImage = imageLoader.loadBitmapWithOptions(backGroundPath,
					size);
		}
		// Sizes are updated only when a bitmap was loaded, so a failed load keeps the old values.
		if (backGroundImage != null) {
			bitmapWidth = backGroundImage.getWidth();
			bitmapHeight = backGroundImage.getHeight();
		}
	}

	private void refreshMask() {
		if (cacheHandle != null) {
			FileUtils.recycleBitmap(maskBitmap);
			// With nothing left to undo, the mask becomes a blank transparent bitmap of the old
			// mask's size; otherwise the session's current step is loaded. If allocation fails the
			// mask is null and onDraw skips it.
			if (!cacheHandle.canUndo()) {
				int bitmapWidth = maskBitmap.getWidth();
				int bitmapHeight = maskBitmap.getHeight();
				try {
					maskBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
							Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					maskBitmap = null;
				}
			} else {
				maskBitmap = cacheHandle.loadCurrentBitmap();
			}
		}
		modified = true;
		invalidate();
	}

	/**
	 * 创建画笔
	 */
	void createPainter() {
		switch (painterType) {// 处理画笔
		case 2:
			// The width is converted to mask pixels so a stroke looks penSize wide on screen.
			// Example: penSize 20, bitmapScale 2, zoomScale 4 gives 10 mask pixels, which display
			// as 20.
			painter = new EraserPen((int) (penSize * bitmapScale / zoomScale));
			break;
		case 5:
			painter = new RegionPen(
					(int) (penSize * bitmapScale / zoomScale), penColor,
					penStyle);
			break;
		default:
			painter = null;
			break;
		}
		// Built again on each ACTION_DOWN, so pen size, color, type and shape changes apply from
		// the next stroke.
		bindPainter();
	}

	public void undo() {
		if (cacheHandle != null) {
			cacheHandle.undo();
			refreshMask();
		}
	}

	public void redo() {
		if (cacheHandle != null) {
			cacheHandle.redo();
			refreshMask();
		}
	}

	public int getBackGroundColor() {
		return backGroundColor;
	}

	public Bitmap getBackGroundImage() {
		return backGroundImage;
	}

	public int getCurrentPainter() {
		return painterType;
	}

	public Bitmap getMaskBitmap() {
		return maskBitmap;
	}

	public boolean getModife() {
		return modified;
	}

	public int getPenColor() {
		return penColor;
	}

	public int getPenSize() {
		return penSize;
	}

	public Rect getRect() {
		// Returns the live Rect that zoom updates, not a copy.
		return cropRect;
	}

	public float getScale() {
		return zoomScale;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Background first, then the mask over it, both scaled into cropRect.
		canvas.drawColor(backGroundColor); // 背景颜色
		if (backGroundImage != null) {
			canvas.drawBitmap(backGroundImage, null, cropRect, maskPaint);
		}
		if (maskBitmap != null) {
			canvas.drawBitmap(maskBitmap, null, cropRect, maskPaint);
		}

		if (!idle) {
			// 放大镜的位置
			if (touchPoint.y + cropRect.top < magnifierHeight) {
				if (touchPoint.x + cropRect.left < magnifierWidth) {
					magnifierOffsetX = viewWidth - magnifierWidth;
				} else if (touchPoint.x + cropRect.left > viewWidth
						- magnifierWidth) {
					magnifierOffsetX = 0;
				}
			}
			// White fill first; after the clip, the black fill leaves a 10-pixel white border.
			canvas.drawRect(magnifierOffsetX, 0, magnifierOffsetX
					+ magnifierWidth, magnifierHeight, bgPaint);// 在屏幕上部画一个白色矩形
			// Shifts a cropRect-sized copy so the touch point sits at the panel centre, at the
			// same scale as the main image.
			int xDalta = (int) (magnifierWidth / 2 - touchPoint.x);
			int yDalta = (int) (magnifierHeight / 2 - touchPoint.y);
			Rect newRect = new Rect(xDalta + magnifierOffsetX, yDalta, xDalta
					+ cropRect.width() + magnifierOffsetX, yDalta
					+ cropRect.height());

			canvas.clipRect(10 + magnifierOffsetX, 10, -10 + magnifierWidth
					+ magnifierOffsetX, magnifierHeight - 10);// 裁剪矩形
			canvas.drawColor(Color.BLACK);// 留出白色边框
			if (backGroundImage != null) {
				canvas.drawBitmap(backGroundImage, null, newRect, maskPaint);
			}
			if (maskBitmap != null) {
				canvas.drawBitmap(maskBitmap, null, newRect, maskPaint);
			}
			// 画笔大小
			canvas.drawCircle(magnifierWidth / 2 + magnifierOffsetX, magnifierHeight / 2,
					penSize / 2, borderPaint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!sizeInitialized) {
			// The panel is a third of the view wide and 0.35 of the view width tall; a 1080-wide
			// view gives 360x378.
			viewWidth = getWidth();
			viewHeight = getHeight();

			magnifierWidth = viewWidth / 3;
			magnifierHeight = (int) (viewWidth / 2 * 0.7);
			loadBackground();
			// 比较背景图片和窗口的大小
			float scaleW = (float) bitmapWidth / viewWidth;
			float scaleH = (float) bitmapHeight / viewHeight;

			if (scaleW > 1 || scaleH > 1) {// 宽或高大于view大小
				if (scaleW > 1 && scaleH > 1) {// 宽或高大于view大小，全部显示
					sizeScale = scaleW > scaleH ? scaleW : scaleH;
				} else {
					if (scaleW > 1) {
						sizeScale = scaleW;
					} else if (scaleH > 1) {
						sizeScale = scaleH;
					}
				}
			} else if (scaleW < 1 && scaleH < 1) {// 宽和高小于view大小，全部显示
				sizeScale = scaleW > scaleH ? scaleW : scaleH;
			}
			int bW = (int) (bitmapWidth / sizeScale);

			if (maskBitmap != null) {
				// The mask can differ in size from the background. Example: background 2000 wide
				// in a 1000 view gives bW 1000, and a 500-wide mask gives bitmapScale 0.5. With no
				// mask set yet, bitmapScale stays 1.
				bitmapScale = maskBitmap.getWidth() / (float) (bW);
			}

			sizeInitialized = true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Example: event x 300, cropRect.left 100, zoomScale 2, bitmapScale 0.5 map to mask x 50.
		float touchX = event.getX() - cropRect.left;
		float touchY = event.getY() - cropRect.top;
		touchPoint.set(touchX, touchY);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touchState = 1;
			drawCanvas.setBitmap(maskBitmap);
			createPainter();
			painter.touchDown(touchX / zoomScale * bitmapScale, touchY
					/ zoomScale * bitmapScale);
			idle = false;
			if (touchListener != null) {
				touchListener.onTouchDown();
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			// touchUp is sent only when a one-finger stroke is active.
			if (touchState == 1) {
				painter.touchUp(touchX / zoomScale * bitmapScale, touchY
						/ zoomScale * bitmapScale);
			}
			painter.draw(drawCanvas);

			// A step is saved only when the painter reports that it drew something.
			if (painter.isDrawn()) {
				modified = true;
				if (cacheHandle != null) {
					cacheHandle.saveStep(maskBitmap, null, null);
				}
			}
			if (touchListener != null) {
				touchListener.onTouchUp();
			}
			invalidate();
			touchState = 0;
			idle = true;
			return true;
		}
		case MotionEvent.ACTION_POINTER_DOWN: {
			// A second finger ends the stroke display and switches to pinch mode, so a later
			// release skips touchUp.
			idle = true;
			if (multiTouchEnabled) {
				touchState = 2;
				recordTouchPoints(event);
				computeMidpoint(midPoint, event);
				oldSpacing = spacing(event);
			}
			return true;
		}
		case MotionEvent.ACTION_MOVE: {
			if (touchState == 1) {
				painter.touchMove(touchX / zoomScale * bitmapScale, touchY
						/ zoomScale * bitmapScale);
				// Both supported pens draw on every move, so the mask updates while the finger
				// travels.
				if (painterType == 2
						|| painterType == 5) {
					painter.draw(drawCanvas);
				}
			} else if (touchState == 2) {
				// After a finger lifts, touchState stays 2, so single-finger moves do nothing
				// until the next ACTION_DOWN.
				if (event.getPointerCount() > 1) {
					zoom(event);
				}
			}
			break;
		}
		// Other actions, such as a non-primary finger lifting, return without redrawing.
		default:
			return true;
		}
		invalidate();
		return true;
	}

	public void setBackGroundColor(int bgColor) {
		backGroundColor = bgColor;
		invalidate();
	}

	public void setBackGroundId(int id) {
		FileUtils.recycleBitmap(backGroundImage);
		backGroundId = id;
		backGroundPath = "";
		loadBackground();
		invalidate();
	}

	public void setBackGroundImage(Bitmap bitmap) {
		// Clearing id and path keeps a later loadBackground from replacing this bitmap.
		backGroundImage = bitmap;
		backGroundId = 0;
		backGroundPath = "";
		bitmapWidth = backGroundImage.getWidth();
		bitmapHeight = backGroundImage.getHeight();

		invalidate();
	}

	public void setBackGroundPath(String path) {
		FileUtils.recycleBitmap(backGroundImage);
		backGroundImage = null;
		backGroundId = 0;
		backGroundPath = path;
		loadBackground();
		invalidate();
	}

	public void setCacheHandle(GrabCutSession cacheHandle) {
		this.cacheHandle = cacheHandle;
	}

	/**
	 * 设置画笔类型：
	 * 
	 * @param painterType
	 *            只支持2和5，其他值按2处理
	 */
	public void setCurrentPainterType(int painterType) {
		// Takes effect at the next ACTION_DOWN, when createPainter runs.
		if (painterType == 2
				|| painterType == 5) {
			this.painterType = painterType;
		} else {
			this.painterType = 2;
		}
	}

	/**
	 * 设置画笔形状：
	 * 
	 * @param shapeType
	 *            1：曲线，其他值按1处理
	 */
	public void setCurrentShapType(int shapeType) {
		if (shapeType == 1) {
			this.shapeType = shapeType;
		} else {
			this.shapeType = 1;
		}
	}

	public void setMaskBitmap(Bitmap maskBitmap) {
		this.maskBitmap = maskBitmap;
	}

	public void setModife(boolean modife) {
		this.modified = modife;
	}

	public void setOnMyTouchListener(MattingListener touchListener) {
		this.touchListener = touchListener;
	}

	public void setPenColor(int penColor) {
		this.penColor = penColor;
	}

	public void setPenSize(int penSize) {
		this.penSize = penSize;
	}

	public void setPenStyle(Paint.Style penStyle) {
		this.penStyle = penStyle;
	}

	public void setRect(Rect cropRect) {
		// Stores the caller's Rect itself, so zoom changes it in place.
		this.cropRect = cropRect;
	}

	public void setScale(float scal) {
		// Changes only stroke and pen-size conversion; cropRect is not resized here.
		this.zoomScale = scal;
	}

    public interface MattingListener {
        void onTouchUp();

        void onTouchDown();
    }
}
