/*
 * Shows a bitmap fitted to the view and lets two fingers pinch-zoom it between 1x and 5x around
 * the pinch point, and pan it while zoomed. All of its state comes down to displayRect, a
 * rectangle in view coordinates that the bitmap is stretched into. computeDisplayRect sets the
 * fitted rectangle and resets the zoom, and zoom() rescales and shifts it on each two-finger move.
 * A compare bitmap, while set and not recycled, is drawn instead of the image, sharing its
 * rectangle when the sizes match and otherwise fitted on its own. Single-finger drags change
 * nothing.
 */
package com.galnovio.graphlibray.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 支持双指缩放的图片显示控件
 */
public class ZoomImageView extends View {
	// 显示的图片
	private Bitmap image;
	// 对比显示的图片
	private Bitmap compareImage;
	// 图片的宽高
	private int imageWidth, imageHeight;
	// 图片缩放级别
	private float zoomLevel = 1;
	// 初始时使图片框架"fit center"的缩放级别,
	// 需区分图片尺寸大于和小于视图尺寸的情况
	private float baseScale;
	// 图片显示区域
	private Rect displayRect = new Rect();
	// 两只手指上一次记录的位置
	private PointF firstFinger, secondFinger;
	// 两手指中心点
	private PointF midPoint;
	// 模式
	private int mode = 0;
	// 上一次两指间距
	private float lastSpacing;

	private int viewWidth;

	private int viewHeight;


	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		firstFinger = new PointF();
		secondFinger = new PointF();
		midPoint = new PointF();
	}

	/**
	 * 计算两指中心点，写入 point
	 */
	private void computeMidPoint(PointF point, MotionEvent event) {
		float x = (event.getX(0) + event.getX(1)) / 2;
		float y = (event.getY(0) + event.getY(1)) / 2;
		point.set(x, y);
	}

	/**
	 * 记录最新两指所在位置 记录到类变量中
	 */
	private void recordFingers(MotionEvent event) {
		firstFinger.set(event.getX(0), event.getY(0));
		secondFinger.set(event.getX(1), event.getY(1));
	}

	/**
	 * 计算两指间距
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * 计算初始图片显示区域，也是计算初始缩放比例
	 */
	private void computeDisplayRect() {
		// baseScale is the image-to-view ratio. An image larger than the view shrinks by its
		// larger overflowing ratio, and an image smaller in both directions grows by its larger
		// ratio. One that matches in one direction and is smaller in the other stays at 1. E.g.
		// 2000x1000 in a 1000x1000 view gives baseScale 2 and a 1000x500 rectangle at top 250.
		if (image == null || viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		baseScale = 1;
		zoomLevel = 1;
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();
		float widthRatio = imageWidth / (float) viewWidth;
		float heightRatio = imageHeight / (float) viewHeight;
		if (widthRatio > 1 || heightRatio > 1) {
			// 一边超出屏幕
			if (widthRatio > 1 && heightRatio > 1) {
				// 全部超出屏幕
				// 比例
				baseScale = widthRatio > heightRatio ? widthRatio : heightRatio;
			} else if (widthRatio > 1) {
				// 水平方向超出
				baseScale = widthRatio;
			} else if (heightRatio > 1) {
				// 垂直方向超出
				baseScale = heightRatio;
			}

		} else {
			// 未超出屏幕
			if (widthRatio < 1 && heightRatio < 1) {
				// 全部小于屏幕
				// 比例
				baseScale = widthRatio > heightRatio ? widthRatio : heightRatio;
			}
		}
		int height = (int) (imageHeight / baseScale);
		displayRect.left = (viewWidth - (int) (imageWidth / baseScale)) / 2;
		displayRect.top = (viewHeight - height) / 2;
		// Right and bottom mirror left and top, which centres the rectangle.
		displayRect.right = viewWidth - displayRect.left;
		displayRect.bottom = viewHeight - displayRect.top;
	}

	private void zoom(MotionEvent event) {
		float spacing = spacing(event); // 新的两指间距
		float sc = spacing / lastSpacing; // 间距变化比例
		// The zoom changes by the ratio of finger spacing since the last move and is clamped to
		// 1..5 times the fitted size.
		zoomLevel *= sc;
		if (zoomLevel < 1) {
			zoomLevel = 1;
		}
		if (zoomLevel > 5) {
			zoomLevel = 5;
		}
		
		// Rectangle size at the new zoom; e.g. a fitted width of 1000 at zoomLevel 2 gives 2000.
		float tmpWidth = imageWidth * zoomLevel / baseScale;
		float tmpHeight = imageHeight * zoomLevel / baseScale;

		float x = midPoint.x;
		float y = midPoint.y;
		int left, right, top, bottom; // Rect各边初始位置
		float ratioX, ratioY;
		// Where the pinch midpoint sits inside the current rectangle; keeping that same fraction
		// in the new rectangle anchors the zoom there. E.g. x 300 in 0..1000 is 0.3, so at width
		// 2000 left becomes 300 - 600 = -300.
		ratioX = (x - displayRect.left) / displayRect.width();
		ratioY = (y - displayRect.top) / displayRect.height();
		left = (int)(x - tmpWidth * ratioX);
		top = (int)(y - tmpHeight * ratioY);
		right = (int)(x + (tmpWidth - tmpWidth * ratioX));
		bottom = (int)(y + (tmpHeight - tmpHeight * ratioY));

		PointF firstFinger = new PointF(event.getX(0), event.getY(0));
		PointF secondFinger = new PointF(event.getX(1), event.getY(1));
		// The pan step is each finger's movement since the last event; when the two fingers move
		// in opposite directions on an axis, as in a pinch, that axis gets no pan.
		int xStep = (int)(firstFinger.x - this.firstFinger.x);
		int otherX = (int)(secondFinger.x - this.secondFinger.x);
		if (xStep * otherX < 0) {
			xStep = 0;
		}
		int yStep = (int)(firstFinger.y - this.firstFinger.y);
		int otherY = (int)(secondFinger.y - this.secondFinger.y);
		if (yStep * otherY < 0) {
			yStep = 0;
		}

		this.firstFinger = firstFinger;
		this.secondFinger = secondFinger;
		// A rectangle wider than the view pans but is clamped so no gap shows at either edge; a
		// narrower one is centred. E.g. left 50 with width 2000 in a 1000 view becomes 0..2000.
		if (right - left > viewWidth) {
			left += xStep;
			right += xStep;
			if (left > 0) {
				right += (0 - left);
				left = 0;
			}
			if (right < viewWidth) {
				left += (viewWidth - right);
				right = viewWidth;
			}
		} else {
			left = (viewWidth - (right - left)) / 2;
			right = viewWidth - left;
		}
		if (bottom - top > viewHeight) {
			top += yStep;
			bottom += yStep;
			if (top > 0) {
				bottom += (0 - top);
				top = 0;
			}
			if (bottom < viewHeight) {
				top += (viewHeight - bottom);
				bottom = viewHeight;
			}
		} else {
			top = (viewHeight - (bottom - top)) / 2;
			bottom = viewHeight - top;
		}

		displayRect.left = left;
		displayRect.top = top;
		displayRect.right = right;
		displayRect.bottom = bottom;

		// The next move's ratio is then relative to this move, not to the pinch start.
		lastSpacing = spacing;
	}


	/**
	 * 得到对比图片实际显示的矩形
	 */
	private Rect getCompareRect() {
		int w = compareImage.getWidth();
		int h = compareImage.getHeight();
		// A compare image of the same size shares the zoomed displayRect; otherwise it gets its
		// own fitted rectangle, without zoom, using the same ratio rules.
		if (w == imageWidth && h == imageHeight) {
			return displayRect;
		}
		// This call also resets the main image's rectangle and zoom to the fitted state.
		computeDisplayRect();
		float baseScale;
		Rect rect = new Rect();
		float widthRatio = w / (float) viewWidth;
		float heightRatio = h / (float) viewHeight;
		if (widthRatio > 1 || heightRatio > 1) {
			// 一边超出屏幕
			if (widthRatio > 1 && heightRatio > 1) {
				// 全部超出屏幕
				// 比例
				baseScale = widthRatio > heightRatio ? widthRatio : heightRatio;
			} else if (widthRatio > 1) {
				// 水平方向超出
				baseScale = widthRatio;
			} else if (heightRatio > 1) {
				// 垂直方向超出
				baseScale = heightRatio;
			} else {
				baseScale = 1;
			}
		} else {
			// 未超出屏幕
			if (widthRatio < 1 && heightRatio < 1) {
				// 全部小于屏幕
				// 比例
				baseScale = widthRatio > heightRatio ? widthRatio : heightRatio;
			} else {
				baseScale = 1;
			}
		}
		int tempWidth = (int) (w / baseScale);
		int tempHeight = (int) (h / baseScale);
		rect.left = (viewWidth - tempWidth) / 2;
		rect.top = (viewHeight - tempHeight) / 2;
		rect.right = viewWidth - rect.left;
		rect.bottom = viewHeight - rect.top;
		return rect;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap bmp;
		Rect rect;
		// The compare image takes priority; recycled bitmaps are skipped, and nothing is drawn if
		// neither is usable.
		if (compareImage != null && !compareImage.isRecycled()) {
			bmp = compareImage;
			rect = getCompareRect();
		} else if (image != null && !image.isRecycled()) {
			bmp = image;
			rect = displayRect;
		} else {
			return;
		}
		// The whole bitmap is stretched into the rectangle, so the rectangle alone sets the zoom
		// and pan.
		canvas.drawBitmap(bmp, null, rect, null);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (getWidth() > 0) {
			viewWidth = getWidth();
			viewHeight = getHeight();
			// Every resize refits the image and resets the zoom.
			computeDisplayRect();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE:
			// Zoom runs only after a second finger has gone down in this gesture and while two
			// pointers are still present.
			if (mode == 2 && event.getPointerCount() > 1) {
				zoom(event);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			invalidate();
			mode = 0;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Records the baseline for zoom: finger positions for panning, the fixed zoom
			// midpoint, and the spacing for the first ratio.
			mode = 2;
			recordFingers(event);
			computeMidPoint(midPoint, event);
			lastSpacing = spacing(event);
			break;
		}
		// Always consumes the event so that later move events keep arriving.
		return true;
	}

	/**
	 * 设置中间对比图片
	 */
	public void setCompareBitmap(Bitmap bitmap) {
		// Passing null shows the main image again.
		compareImage = bitmap;
		invalidate();
	}

	public void setImageBitmap(Bitmap bitmap) {
		// Refits only when the size differs from the current image, so a same-size replacement
		// keeps the current zoom and pan; the bitmap must not be null.
		image = bitmap;
		if ((image.getWidth() != imageWidth)
				|| (image.getHeight() != imageHeight)) {
			computeDisplayRect();
		}
		invalidate();
	}

}
