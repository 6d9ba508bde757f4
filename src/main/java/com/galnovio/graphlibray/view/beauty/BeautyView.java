/*
 * Interactive image-editing view that draws a source bitmap scaled to fit and lets a brush shape
 * collect touches. It sends each edit the brush reports to native BeautyJni routines on a
 * background thread. mode picks which brush createBrush builds and which native call the callback
 * or the seekbar triggers. dispatchTouch hands touch events to the brush, or to zoom while a
 * second finger is down. Each edit reads resultBitmap when present, else sourceBitmap, replaces
 * resultBitmap, records the step and landmarks in the GrabCutSession for undo and redo, then
 * invalidates on the UI thread. setImageBitmap and setType should come before the first draw,
 * since onDraw runs layoutImage, which builds jni and the brush for the current mode.
 */
package com.galnovio.graphlibray.view.beauty;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galnovio.graphlibray.file.FileUtils;
import com.galnovio.graphlibray.jni.BeautyJni;
import com.galnovio.graphlibray.view.GrabCutSession;
import com.galnovio.wonderfie.WFApp;

import java.util.Map;

public class BeautyView extends View {

	/**
	 * Receives a finished brush gesture as a map of named values; the view's own implementation
	 * routes it by mode.
	 */
	public interface Callback {
		void onEdit(Map<String, Object> data);
	}

	/**
	 * Selects the tool: 2014120800 and 2014120802 use a MagnifierShape and editPoint, 2014120801
	 * an ArrowShape and editLine, and 2015010900 a DualHandleSelector and finishSeekbar.
	 */
	private int mode = 2014120800;
	/**
	 * Pinch zoom factor, clamped to 1..5 by zoom(); together with scale it maps view pixels back
	 * to image pixels.
	 */
	private float zoom = 1.0F;
	private int brushSize = 10;
	private int thumbnailBackgroundColor = 0xFF000000;
	private int thumbnailBorderColor = 0xFFFFFFFF;
	private int circleColor = Color.parseColor("#ff2d9d");
	private int breastBorderColor = 0xFFFFFFFF;
	private int lineColor = 0xFFFFFFFF;
	private int lineType = 2017081600;
	private Bitmap circleBitmap = null;

	private Bitmap sourceBitmap;
	private Bitmap resultBitmap;

	/**
	 * Where the image is drawn, in view pixels. createBrush passes this same Rect reference to the
	 * brush, and zoom() updates its fields in place rather than replacing it.
	 */
	private Rect displayRect;
	/**
	 * View pixels per image pixel at zoom 1, set by layoutImage.
	 */
	private float scale;

	/**
	 * Finger span at the previous pinch step; each zoom step multiplies zoom by the new span
	 * divided by this one.
	 */
	private float pinchDistance;
	/**
	 * 2015011500 means single-finger brush input and 2015011501 a two-finger pinch; the brush
	 * overlay is drawn only in the first.
	 */
	private int touchMode = 2015011500;
	private PointF pointer1 = new PointF();
	private PointF pointer2 = new PointF();
	private PointF midPoint = new PointF();

	private BaseShape brush;

	/**
	 * Stays false until layoutImage runs with a source bitmap, so layout is retried on every draw
	 * until an image is set.
	 */
	private boolean initialized = false;
	private int imageWidth;
	private int imageHeight;
	private int viewWidth;
	private int viewHeight;

	private boolean compare = false;

	private GrabCutSession cacheHandle;
	private BeautyJni jni;

	private Callback callback = new Callback() {

		@Override
		public void onEdit(Map<String, Object> data) {
			// Until an image is set there is nothing to edit.
			if(sourceBitmap==null && resultBitmap==null)
				return;
			if(mode == 2014120800 || mode == 2014120802) {
				editPoint(data);
				return;
			}
			if(mode == 2014120801) {
				editLine(data);
				return;
			}
		}
	};


	public BeautyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BeautyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void midpoint(PointF point, MotionEvent event) {
		float x = (event.getX(0) + event.getX(1)) / 2;
		float y = (event.getY(0) + event.getY(1)) / 2;
		point.set(x, y);
	}

	private void savePointers(MotionEvent event) {
		pointer1.set(event.getX(0), event.getY(0));
		pointer2.set(event.getX(1), event.getY(1));
	}

	/**
	 * Applies the enlarge or acne-removal edit at the brush centre. cx and cy are view coordinates
	 * and radius an Integer in view pixels. Example: with displayRect.left 40, scale 0.5, zoom 2
	 * and cx 140, tx = 100/0.5/2 = 100 image pixels.
	 */
	private void editPoint(final Map<String, Object> data) {
		WFApp.getInstance().showProgress((Activity) getContext(), "", "", false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				float cx = (Float) data.get("cx");
				float cy = (Float) data.get("cy");
				// A tap outside the drawn image only dismisses the progress dialog that was shown
				// before the thread started.
				if(displayRect.contains((int) cx, (int) cy)) {
					Bitmap targetBitmap;
					float tx = (cx - displayRect.left)/scale/zoom;
					float ty = (cy - displayRect.top)/scale/zoom;
					int radius_d = (int)((Integer) data.get("radius")/scale/zoom);
					// Edits stack, because each one applies to the previous result.
					if(resultBitmap == null)
						targetBitmap = sourceBitmap;
					else 
						targetBitmap = resultBitmap;
					if(mode == 2014120802) {
						resultBitmap = jni.applyAcneRemoval(targetBitmap, (int)tx, (int)ty, radius_d);
					} else if(mode == 2014120800) {
						resultBitmap = jni.applyEnlarge(targetBitmap, (int)tx, (int)ty, radius_d);
					}
					// Records the new bitmap and landmarks so that undo and redo can bring them
					// back through restoreFromCache.
					cacheHandle.saveStep(resultBitmap, null, null);
					cacheHandle.saveLandmarks(jni.getFeatureTmp());
					((Activity) getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							WFApp.getInstance().dismissProgress();
							invalidate();
						}
					});
				} else {
					((Activity) getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							WFApp.getInstance().dismissProgress();
						}
					});
				}
			}
		}).start();
	}

	private float spanDistance(MotionEvent event) {
		float offX = event.getX(0) - event.getX(1);
		float offY = event.getY(0) - event.getY(1);
		float distance = (float) Math.sqrt(offX * offX + offY * offY);
		return distance;
	}

	/**
	 * Maps the selector's two handle circles to image pixels and applies applyBreast with strength
	 * value. It always starts from sourceBitmap, so each seekbar release recomputes from the
	 * original, and no undo step is saved.
	 */
	private void finishSeekbar(final int value) {
		WFApp.getInstance().showProgress((Activity) getContext(), "", "", false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> data = brush.getResult();
				float x1 = (Float) data.get("bx1");
				float y1 = (Float) data.get("by1");
				float radius1 = (Float) data.get("r1");
				float x2 = (Float) data.get("bx2");
				float y2 = (Float) data.get("by2");
				float radius2 = (Float) data.get("r2");

				float radius1_d = 0.0f;
				float radius2_d = 0.0f;
				// A handle with zero radius, or with its centre outside the image, keeps radius 0.
				if(radius1 != 0.0f && displayRect.contains((int) x1, (int) y1)) {
					x1 = (x1 - displayRect.left)/scale;
					y1 = (y1 - displayRect.top)/scale;
					radius1_d = radius1/scale;
				}
				if(radius2 != 0.0f && displayRect.contains((int) x2, (int) y2)) {
					x2 = (x2 - displayRect.left)/scale;
					y2 = (y2 - displayRect.top)/scale;
					radius2_d = radius2/scale;
				}
				// When neither handle counts, the result is dropped so the original shows again.
				if(radius1_d==0 && radius2_d==0) {
					FileUtils.recycleBitmap(resultBitmap);
					resultBitmap = null;
				} else {
					resultBitmap = jni.applyBreast(sourceBitmap, (int)x1, (int)y1, (int)radius1_d, (int)x2, (int)y2, (int)radius2_d, value);
				}
				((Activity) getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WFApp.getInstance().dismissProgress();
						invalidate();
					}
				});
			}
		}).start();
	}

	/**
	 * Applies a slimming drag from (sx,sy) to (ex,ey), using the same view-to-image mapping as
	 * editPoint. A drag with no length, or one starting outside the image, only dismisses the
	 * progress dialog.
	 */
	private void editLine(final Map<String, Object> data) {
		WFApp.getInstance().showProgress((Activity) getContext(), "", "", false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				float sx = (Float) data.get("sx");
				float sy = (Float) data.get("sy");
				float ex = (Float) data.get("ex");
				float ey = (Float) data.get("ey");

				if(sx == ex && sy == ey || !displayRect.contains((int) sx, (int) sy)) {
					((Activity) getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							WFApp.getInstance().dismissProgress();
						}
					});
					return;
				}

				float sx_d = (sx - displayRect.left)/scale/zoom;
				float sy_d = (sy - displayRect.top)/scale/zoom;
				float ex_d = (ex - displayRect.left)/scale/zoom;
				float ey_d = (ey - displayRect.top)/scale/zoom;
				int radius_d = (int)((Integer) data.get("radius")/scale/zoom);
				Bitmap targetBitmap = resultBitmap == null ? sourceBitmap : resultBitmap;
				resultBitmap = jni.applySlimming(targetBitmap, (int)sx_d, (int)sy_d, (int)ex_d, (int)ey_d, radius_d);

				cacheHandle.saveStep(resultBitmap, null, null);
				cacheHandle.saveLandmarks(jni.getFeatureTmp());

				((Activity) getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WFApp.getInstance().dismissProgress();
						invalidate();
					}
				});
			}
		}).start();
	}

	/**
	 * Rescales the image about the pinch midpoint, pans it by how far the fingers moved, then
	 * keeps it covering or centred in the view.
	 */
	private void zoom(MotionEvent event) {
		float distance = spanDistance(event);
		float ratio = distance/pinchDistance;
		zoom *= ratio;
		if(zoom < 1.0f)
			zoom = 1.0f;
		if(zoom > 5.0f)
			zoom = 5.0f;

		//中点拖动
		float width = imageWidth*zoom*scale;
		float height = imageHeight*zoom*scale;
		// The midpoint keeps its relative spot in the image. Example: midpoint x 300, left 100,
		// width 400 gives ratioX 0.5; at a new width of 800, left = 300 - 400 = -100.
		float ratioX = (midPoint.x-displayRect.left)/displayRect.width();
		float ratioY = (midPoint.y-displayRect.top)/displayRect.height();
		float left = midPoint.x-width*ratioX;
		float top = midPoint.y-height*ratioY;
		float right = midPoint.x+(width-width*ratioX);
		float bottom = midPoint.y+(height-height*ratioY);

		PointF pt1 = new PointF(event.getX(0), event.getY(0));
		PointF pt2 = new PointF(event.getX(1), event.getY(1));
		// The image pans along an axis only when both fingers moved in the same direction there;
		// opposite signs mean a pure pinch, so that offset is zeroed.
		float offX = (int)(pt1.x - pointer1.x);
		float offY = (int)(pt1.y - pointer1.y);
		float offX2 = (int)(pt2.x - pointer2.x);
		if(offX*offX2 < 0)
			offX = 0;
		float offY2 = (int)(pt2.y - pointer2.y);
		if(offY*offY2 < 0)
			offY = 0;
		left = left+offX;
		right = right+offX;
		top = top+offY;
		bottom = bottom+offY;

		// Stores the current pointers as the reference for the next step's pan offset.
		savePointers(event);

		// An image wider than the view may not leave a gap at either edge; a narrower one is
		// centred. Example: view 1080, width 800 gives left 140 and right 940.
		if(right-left > viewWidth) {
			if(left > 0) {
				right += 0-left;
				left = 0;
			}
			if(right < viewWidth) {
				left += viewWidth-right;
				right = viewWidth;
			}
		} else {
			left = (viewWidth-(right-left))/2;
			right = viewWidth - left;
		}
		if(bottom-top > viewHeight) {
			if(top > 0) {
				bottom += 0-top;
				top = 0;
			}
			if(bottom < viewHeight) {
				top += viewHeight-bottom;
				bottom = viewHeight;
			}
		} else {
			top = (viewHeight-(bottom-top))/2;
			bottom = viewHeight - top;
		}
		displayRect.left = (int)left;
		displayRect.top = (int)top;
		displayRect.right = (int)right;
		displayRect.bottom = (int)bottom;

		// The next step's ratio is measured against this span.
		pinchDistance = distance;
	}

	/**
	 * In selector mode every event goes straight to the brush, so that mode has no pinch zoom.
	 */
	private void dispatchTouch(MotionEvent event) {
		if(mode == 2015010900) {
			brush.onTouch(event);
			return;
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// ACTION_DOWN falls through into ACTION_MOVE so that the first touch also reaches the
			// brush.
			touchMode = 2015011500;
		case MotionEvent.ACTION_MOVE:
			if(touchMode==2015011500) {
				brush.onTouch(event);
				return;
			} else if(touchMode==2015011501 && event.getPointerCount()>1) {
				zoom(event);
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN: //A Non-primary pointer goes down
			// A second finger switches to pinch, ends the brush's current stroke and saves the
			// pointers, midpoint and span that zoom() starts from.
			touchMode = 2015011501;
			savePointers(event);
			midpoint(midPoint, event);
			pinchDistance = spanDistance(event);
			brush.finish();
			break;
		case MotionEvent.ACTION_UP:
			if(touchMode==2015011500) {
				brush.onTouch(event);
			}
			// After the finger lifts, the next gesture starts in brush mode.
			touchMode = 2015011500;
			break;
		}
	}

	/**
	 * Builds the brush for the current mode with the stored colours and size. Each brush gets the
	 * view size, brush size and shared displayRect, and its gestures are reported to callback.
	 */
	private void createBrush() {
		if(mode == 2014120800 || mode == 2014120802) {
			brush = new MagnifierShape(viewWidth, viewHeight, brushSize, displayRect);
			((MagnifierShape) brush).setColor(circleColor);
			((MagnifierShape) brush).setBackgroundColor(thumbnailBackgroundColor);
			((MagnifierShape) brush).setPanelColor(thumbnailBorderColor);
		} else if(mode == 2014120801) {
			brush = new ArrowShape(viewWidth, viewHeight, brushSize, displayRect);
			((ArrowShape) brush).setLineColor(lineColor);
			((ArrowShape) brush).setDashStyle(lineType);
			((ArrowShape) brush).setIcon(circleBitmap);
		} else if(mode == 2015010900) {
			brush = new DualHandleSelector(viewWidth, viewHeight, brushSize, displayRect);
			((DualHandleSelector) brush).setColor(circleColor);
			((DualHandleSelector) brush).setBorderColor(breastBorderColor);
		}
		brush.setListener(callback);
	}

	/**
	 * Fits the image inside the view and centres it. Example: a 1080x1920 view and a 2000x1000
	 * image give scale min(0.54, 1.92) = 0.54, a 1080x540 image, and rect (0, 690, 1080, 1230).
	 */
	private void layoutImage() {
		viewWidth = getWidth();
		viewHeight = getHeight();
		if(sourceBitmap != null) {
			imageWidth = sourceBitmap.getWidth();
			imageHeight = sourceBitmap.getHeight();
			scale = Math.min((float)viewWidth/imageWidth, (float)viewHeight/imageHeight);
			displayRect = new Rect();
			int width_s = (int)(scale*imageWidth);
			int height_s = (int)(scale*imageHeight);
			int x = (viewWidth-width_s)/2;
			int y = (viewHeight-height_s)/2;
			displayRect.left = x;
			displayRect.top = y;
			displayRect.right = viewWidth-x;
			displayRect.bottom = viewHeight-y;
		}
		// jni and the brush are created on the first draw, when the view size is known.
		// initialized keeps this from repeating once an image is set.
		jni = new BeautyJni();
		jni.resetFeatureTmp();
		createBrush();
		initialized = sourceBitmap != null;
	}

	/**
	 * Reloads resultBitmap and landmarks from the session's current step. When there is nothing
	 * left to undo, it clears the result and resets the landmarks so the original shows.
	 */
	private void restoreFromCache() {
		if(cacheHandle != null) {
			FileUtils.recycleBitmap(resultBitmap);
			resultBitmap = null;
			if(cacheHandle.canUndo()) {
				resultBitmap = cacheHandle.loadCurrentBitmap();
				jni.setFeatureTmp(cacheHandle.readLandmarks());
			} else {
				jni.resetFeatureTmp();
			}
		}
		invalidate();
	}

	/**
	 * Passes the commit on to jni; before the first layout, jni is null and nothing happens.
	 */
	public void commit() {
		if(jni != null) {
			jni.commitFeatureTmp();
		}
	}

	public void setBrushSize(int size) {
		brushSize = size;
		if(brush != null)
			brush.setRadius(size);
		invalidate();
	}

	public void undo() {
		if(cacheHandle != null) {
			cacheHandle.undo();
			restoreFromCache();
		}
	}

	public void redo() {
		if(cacheHandle != null) {
			cacheHandle.redo();
			restoreFromCache();
		}
	}

	/**
	 * Drops the result so the source shows again, and in selector mode also resets the handles;
	 * the undo session is left as it is.
	 */
	public void reset() {
		if(mode == 2015010900) {
			brush.reset();
		}
		FileUtils.recycleBitmap(resultBitmap);
		resultBitmap = null;
		invalidate();
	}

	public Bitmap getBitmap() {
		if(resultBitmap != null)
			return resultBitmap;
		return sourceBitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Layout waits for the first draw because getWidth and getHeight are only known once the
		// view has been measured.
		if(!initialized)
			layoutImage();
		super.onDraw(canvas);
		if(sourceBitmap != null) {
			// Compare mode shows the untouched source and hides the brush overlay.
			if(compare) {
				canvas.drawBitmap(sourceBitmap, null, displayRect, null);
			} else {
				Bitmap bitmap = resultBitmap != null ? resultBitmap : sourceBitmap;
				canvas.drawBitmap(bitmap, null, displayRect, null);
				// The overlay is hidden during a pinch because touchMode is then 2015011501.
				if(brush != null && touchMode==2015011500) {
					brush.drawAll(canvas, bitmap);
				}
			}
		}
	}

	/**
	 * Always consumes the event and redraws after every touch.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		dispatchTouch(event);
		invalidate();
		return true;
	}

	public void setBreastBorderColor(int breastBorderColor) {
		this.breastBorderColor = breastBorderColor;
		if(mode == 2015010900 && brush!=null) {
			((DualHandleSelector) brush).setBorderColor(breastBorderColor);
		}
		invalidate();
	}

	public void setCacheHandle(GrabCutSession cacheHandle) {
		this.cacheHandle = cacheHandle;
	}

	public void setCircleBitmap(Bitmap bitmap) {
		if(bitmap != null && !bitmap.isRecycled()) {
			circleBitmap = bitmap;
			if(mode == 2014120801 && brush!=null) {
				((ArrowShape) brush).setIcon(bitmap);
			}
			invalidate();
		}
	}

	public void setCircleColor(int color) {
		circleColor = color;
		if(brush != null)
			brush.setColor(circleColor);
		invalidate();
	}

	public void setCompare(boolean compare) {
		this.compare = compare;
		invalidate();
	}

	public void setImageBitmap(Bitmap bitmap) {
		sourceBitmap = bitmap;
	}

	public void setLineColor(int color) {
		lineColor = color;
		if(mode == 2014120801 && brush!=null) {
			((ArrowShape) brush).setLineColor(color);
		}
		invalidate();
	}

	public void setLineType(int type) {
		lineType = type;
		if(mode == 2014120801 && brush!=null) {
			((ArrowShape) brush).setDashStyle(type);
		}
		invalidate();
	}

	/**
	 * While true, the brush overlay is hidden.
	 */
	public void setSeekbarChange(boolean change) {
		if(brush != null)
			brush.setHidden(change);
		invalidate();
	}

	/**
	 * Only selector mode reacts to a seekbar release.
	 */
	public void setSeekbarEndProgress(int progress) {
		if(mode == 2015010900) {
			finishSeekbar(progress);
		}
	}

	public void setThumbnailBackgroundColor(int backgroundColor) {
		thumbnailBackgroundColor = backgroundColor;
		if((mode == 2014120802 || mode == 2014120800) && brush!=null) {
			((MagnifierShape) brush).setBackgroundColor(backgroundColor);
		}
		invalidate();
	}

	public void setThumbnailBorderColor(int borderColor) {
		thumbnailBorderColor = borderColor;
		if((mode == 2014120802 || mode == 2014120800) && brush!=null) {
			((MagnifierShape) brush).setPanelColor(borderColor);
		}
		invalidate();
	}

	/**
	 * Only stores the mode; a brush that has already been built is not rebuilt.
	 */
	public void setType(int type) {
		mode = type;
	}
}
