/*
 * Shows a bitmap with two draggable horizontal lines and stretches the band between them through
 * BeautyJni. The first draw that has a bitmap runs init, which fits the image into the view and
 * places the lines at 60% and 80% of its height. Touches grab the nearer line, move it within
 * cropRect and set needReload. heighten then turns the band into source rows, takes the native
 * result, and re-centres cropRect and the lines on the taller image. reset, commit and release
 * pass through to the native temp, commit and release calls.
 */
package com.galnovio.graphlibray.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galnovio.graphlibray.jni.BeautyJni;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.AppUtils;

public class HeightenView extends View {
	private BeautyJni beautyJni;
	/**
	 * imageBitmap is the source; resultBitmap holds the latest stretched output and is recycled
	 * when replaced; lineBitmap is an optional handle drawn at the right end of each line.
	 */
	private Bitmap imageBitmap, resultBitmap, lineBitmap;
	/**
	 * imageRect is where the original is drawn; cropRect is where the result is drawn and bounds
	 * the lines; tmpRect keeps cropRect as it was at the last reload.
	 */
	private Rect imageRect, cropRect, tmpRect = new Rect();
	private Paint linePaint, textPaint, rectPaint;
	private float lineStartX;
	private float lineEndX;
	/**
	 * View-pixel Y of each line; either line may be the higher one, so code orders them before
	 * use.
	 */
	private float upperLineY;
	private float lowerLineY;
	/**
	 * Y of the previous touch event, so each move adds only the change since then.
	 */
	private float downY;
	private float textX;
	private float textY;
	private float textHeight;
	private int lineColor = Color.WHITE;
	/**
	 * Selected band in view pixels and in source rows, kept from the last reload and reused while
	 * needReload is false.
	 */
	private float selectTop, selectBottom;
	private int cropTop, cropBottom;
	/**
	 * 0 means no line grabbed, 1 the upper line, 2 the lower line.
	 */
	private int touchMode = 0;
	private int touchSlop = 20;// 在上下线附近触摸的范围
	/**
	 * Source bitmap pixels per view pixel, fixed in init.
	 */
	private float scale;
	/**
	 * View height in bitmap pixels, the limit clampOffset keeps imageHeight plus an offset under.
	 */
	private int scaledHeight;
	private boolean initialized = false;
	/**
	 * True at start, after reset and after any line move; heighten then recomputes the band and
	 * asks the native side to reload it.
	 */
	private boolean needReload = true;
	private boolean compareMode = false;

	private boolean changeMode = false;
	private HeightenListener listener;

	private String tipsText;
	private int viewWidth, viewHeight, imageHeight;


	public HeightenView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HeightenView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void moveLine(MotionEvent event) {
		float tmpY = event.getY();
		float delta = tmpY - downY;
		if (touchMode == 1) {// 移动上面的线
			upperLineY = upperLineY + delta;
		} else {
			lowerLineY = lowerLineY + delta;
		}
		// Both lines are clamped, not just the moved one, so neither leaves the drawn image.
		if (upperLineY < cropRect.top) {
			upperLineY = cropRect.top;
		} else if (upperLineY > cropRect.bottom) {
			upperLineY = cropRect.bottom;
		}
		if (lowerLineY < cropRect.top) {
			lowerLineY = cropRect.top;
		} else if (lowerLineY > cropRect.bottom) {
			lowerLineY = cropRect.bottom;
		}
		downY = tmpY;
		needReload = true;

		invalidate();
	}

	/**
	 * Runs once, from the first draw that has a bitmap, because the view size is only known after
	 * layout.
	 */
	private void init() {
		viewWidth = getWidth();
		viewHeight = getHeight();
		imageRect = new Rect();
		cropRect = new Rect();
		scale = 1f;

		int imageWidth = imageBitmap.getWidth();
		imageHeight = imageBitmap.getHeight();

		// Height is fitted against 80% of the view. Example: image 2000x1000 in a 1000x1000 view
		// gives scaleW 2 and scaleH 1.25, so scale is 2.
		float scaleW = (float) imageWidth / viewWidth;
		float scaleH = (float) imageHeight / (viewHeight * 0.8f);
		if (scaleW > 1 || scaleH > 1) {// 宽或高大于view大小
			if (scaleW > 1 && scaleH > 1) {// 宽或高大于view大小，全部显示
				scale = scaleW > scaleH ? scaleW : scaleH;
			} else {
				if (scaleW > 1) {
					scale = scaleW;
				} else if (scaleH > 1) {
					scale = scaleH;
				}
			}
		} else if (scaleW < 1 && scaleH < 1) {// 宽和高小于view大小，全部显示
			scale = scaleW > scaleH ? scaleW : scaleH;
		}
		float tScale = scale;
		// Centred symmetrically. With the example above the image is drawn at 1000x500: left 0,
		// top 250, right 1000, bottom 750.
		imageRect.left = (viewWidth - (int) (imageWidth / tScale)) / 2;
		imageRect.top = (viewHeight - (int) (imageHeight / tScale)) / 2;// 居中显示
		imageRect.right = viewWidth - imageRect.left;
		imageRect.bottom = viewHeight - imageRect.top;
		cropRect.set(imageRect);
		scaledHeight = (int) (viewHeight * tScale);

		linePaint = new Paint();
		linePaint.setColor(lineColor);// 线的颜色
		linePaint.setStrokeWidth(3);

		rectPaint = new Paint();
		rectPaint.setColor(Color.parseColor("#800072e6"));

		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(50);
		textPaint.setAntiAlias(true);

		// Initial band covers 60% to 80% of the drawn image height.
		upperLineY = imageRect.top + (imageRect.bottom - imageRect.top) * 0.6f;
		lowerLineY = imageRect.top + (imageRect.bottom - imageRect.top) * 0.8f;

		lineStartX = (viewWidth * 0.05f);
		// The right end is pulled in by the handle width so the handle bitmap fits inside the
		// view.
		lineEndX = viewWidth - lineStartX
				- (lineBitmap != null ? lineBitmap.getWidth() : 0);

		if (!TextUtils.isEmpty(tipsText)) {
			// Tips text is measured only here, so text set after the first draw is not
			// re-measured.
			textX = getWidth() / 2f - AppUtils.getTextWidth(textPaint, tipsText) / 2f;

			Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
			textHeight = fontMetrics.bottom - fontMetrics.top;
			// Added to a band's centre Y, this offset centres the text box on it.
			textY = textHeight / 2f - fontMetrics.bottom;
		}
		beautyJni = new BeautyJni();
		beautyJni.resetFeatureTmp();
		initialized = true;
	}

	/**
	 * Returns offset unless the taller image would pass scaledHeight, then the largest offset that
	 * fits. Example: scaledHeight 2000, imageHeight 1800, offset 300 returns 200.
	 */
	public int clampOffset(int offset) {
		if (imageHeight + offset <= scaledHeight) {
			return offset;
		} else {
			return scaledHeight - imageHeight;
		}
	}

	/**
	 * 恢复图片
	 */
	public void reset() {
		BitmapUtils.recycleBitmap(resultBitmap);
		resultBitmap = null;
		// Drops the stretched result and restores the layout init made, including the native temp
		// state.
		imageHeight = imageBitmap.getHeight();

		upperLineY = imageRect.top + (imageRect.bottom - imageRect.top) * 0.6f;
		lowerLineY = imageRect.top + (imageRect.bottom - imageRect.top) * 0.8f;
		cropRect.set(imageRect);

		if (beautyJni != null) {
			beautyJni.resetFeatureTmp();
		}
		needReload = true;
		invalidate();
	}

	public void release() {
		if (beautyJni != null) {
			beautyJni.releaseHeighten();
		}
	}

	/**
	 * Stretches the band by value source pixels, applied to the previous result when one exists.
	 */
	public void heighten(int value) {
		Bitmap srcBitmap = resultBitmap == null ? imageBitmap : resultBitmap;
		if (needReload) {
			imageHeight = srcBitmap.getHeight();
			tmpRect.set(cropRect);

			// Example: cropRect.top 250, lines at 550 and 650, scale 2 give cropTop 600 and
			// cropBottom 800.
			selectTop = upperLineY < lowerLineY ? upperLineY : lowerLineY;
			selectBottom = upperLineY < lowerLineY ? lowerLineY : upperLineY;
			cropTop = (int) ((selectTop - cropRect.top) * scale);
			cropBottom = (int) ((selectBottom - cropRect.top) * scale);
		}
		Bitmap bm = beautyJni
				.applyHeighten(srcBitmap, cropTop, cropBottom, value, needReload);
		BitmapUtils.recycleBitmap(resultBitmap);
		resultBitmap = bm;
		
		// The result is re-centred: a 1200-row result at scale 2 is 600 view pixels tall, so in a
		// 1000 view deltaY is 200.
		int resultViewHeight = (int) (resultBitmap.getHeight() / scale);
		int deltaY = (viewHeight - resultViewHeight)/2;
		// The upper line keeps its offset from the image top; the lower line adds the band height
		// plus the stretch converted to view pixels.
		upperLineY = selectTop - tmpRect.top + deltaY;
		lowerLineY = upperLineY + selectBottom - selectTop + value/scale;
		cropRect.top = deltaY;
		cropRect.bottom = viewHeight - deltaY;

		needReload = false;
		invalidate();
	}

	public void commit() {
		if(beautyJni != null) {
			beautyJni.commitFeatureTmp();
		}
	}

	/**
	 * Latest stretched bitmap, or the original if heighten has not run since reset.
	 */
	public Bitmap getTaller() {
		return resultBitmap != null ? resultBitmap : imageBitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (imageBitmap == null) {
			return;
		}
		if (!initialized) {
			init();
		}
		// Compare mode shows only the original, without lines.
		if (compareMode) {
			canvas.drawBitmap(imageBitmap, null, imageRect, null);
			return;
		}
		Bitmap drawBm = resultBitmap != null ? resultBitmap : imageBitmap;
		Rect drawRect = resultBitmap != null ? cropRect : imageRect;
		canvas.drawBitmap(drawBm, null, drawRect, null);

		// Change mode shows the image without lines or band.
		if (changeMode) {// 变形
			return;
		}
		// The shaded band and tips text appear only while a line is being dragged, and the text
		// only when the band is at least 20 px taller than it.
		if (touchMode != 0) {// 触摸的是变形框
			Rect r = new Rect();
			r.left = cropRect.left;
			r.top = (int) (upperLineY < lowerLineY ? upperLineY : lowerLineY);
			r.right = cropRect.right;
			r.bottom = (int) (upperLineY < lowerLineY ? lowerLineY
					: upperLineY);
			canvas.drawRect(r, rectPaint);// 画上下两线中间的矩形

			if (!TextUtils.isEmpty(tipsText)) {
				if (r.height() > textHeight + 20) {
					canvas.drawText(tipsText, textX, r.centerY() + textY,
							textPaint);
				}
			}
		}
		canvas.drawLine(lineStartX, upperLineY, lineEndX, upperLineY, linePaint);// 画上线
		canvas.drawLine(lineStartX, lowerLineY, lineEndX, lowerLineY, linePaint);// 画下线

		if (lineBitmap != null) {
			// Each handle is centred vertically on its line.
			canvas.drawBitmap(lineBitmap, lineEndX, upperLineY
					- lineBitmap.getHeight() / 2, null);
			canvas.drawBitmap(lineBitmap, lineEndX, lowerLineY
					- lineBitmap.getHeight() / 2, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			touchMode = 0;
			// The nearer line wins, a tie goes to the upper one, and it is grabbed only if the
			// touch lies strictly within touchSlop of it.
			if (Math.abs(upperLineY - downY) > Math.abs(lowerLineY - downY)) {// 手指触摸点与哪一条线接近
				if (downY > lowerLineY - touchSlop
						&& downY < lowerLineY + touchSlop) {
					touchMode = 2;
				}
			} else {
				if (downY > upperLineY - touchSlop
						&& downY < upperLineY + touchSlop) {
					touchMode = 1;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchMode > 0) {
				moveLine(event);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (touchMode > 0) {
				moveLine(event);
			}
			// needReload stays true until the next heighten, so a release in that span reports
			// onAdjusted even for a plain tap.
			if (needReload && listener != null) {
				listener.onAdjusted();
			}
			touchMode = 0;
			break;
		}
		return true;
	}

	public void setChange(boolean isChange) {
		this.changeMode = isChange;
		invalidate();
	}

	public void setCompare(boolean compare) {
		this.compareMode = compare;
		invalidate();
	}

	public void setImageBitmap(Bitmap bitmap) {
		// Layout is computed from the bitmap present at the first draw; initialized is not cleared
		// here.
		this.imageBitmap = bitmap;
	}

	public void setLineBitmap(Bitmap bitmap) {
		// Its width is subtracted from lineEndX in init, so it should be set before the first
		// draw.
		this.lineBitmap = bitmap;
	}

	public void setLineColor(int color) {
		this.lineColor = color;// 线的颜色
		if (linePaint != null) {
			linePaint.setColor(lineColor);
		}
	}

	public void setOnLinstener(HeightenListener listener) {
		this.listener = listener;
	}

	public void setTipsText(String text) {
		this.tipsText = text;
	}

	public interface HeightenListener {
		void onAdjusted();
	}
}
