/*
 * Draws a camera-preview overlay and decides when to take a photo. setMode picks the behaviour: in
 * mode 10 onDraw outlines detected faces and fires a capture once the widest face holds still, and
 * in mode 30 it draws a draggable sight and fires when the widest face's centre comes near the
 * sight's centre. Faces arrive through setFace and setHaveFace in camera driver coordinates, and
 * configureMatrix maps them to view pixels. A capture is posted on a Handler, either directly or
 * after an on-screen countdown, and cancelCapture withdraws it. cameraView, captureText and
 * captureImage come from setters and are used without null checks once drawing or capture starts.
 */
package com.torrodor.camera;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Face;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodor.acoustooptical.FocusController;
import com.torrodor.animation.AnimationHelper;
import com.torrodor.lib.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UFOFaceView extends View {

	private CameraView cameraView; // 相機畫面
	private ImageView captureImage;
	private TextView captureText; // 倒數數字
	/**
	 * Stays -1 until setMode; onDraw draws nothing for any value other than 10 or 30.
	 */
	private int mode = -1;
	private Paint facePaint; // 人臉「紅框」常態顯示畫筆
	private Paint targetPaint; // 拍攝時中心紅框的畫筆
	private Bitmap redBitmap = null; // 「紅色」準星，拍攝時顯示
	private Bitmap blueBitmap = null; // 「藍色」準星，正常顯示
	private Bitmap scaledBlueBitmap = null; // 縮小後的「藍色」準星，拖曳準星時顯示
	/**
	 * Set by triggerCapture so a second trigger is ignored while a capture is pending. Cleared by
	 * captureRunnable or cancelCapture.
	 */
	private boolean capturing = false; // 是否正在執行拍攝
	private Handler handler = new Handler();
	private boolean animationRunning; // 動畫正在執行中
	/**
	 * Taken from the real display size whatever the current orientation. longSide is used as the x
	 * extent and shortSide as the y extent, which is a landscape layout.
	 */
	private int shortSide;
	private int longSide;
	private int leftBound; // 如果人臉框超出左邊界 就不會有紅色框出現
	private int rightBound; // 如果人臉框超出右邊界 就不會有紅色框出現
	/**
	 * Only mode 10 reads this, to allow at most one trigger every 2000 ms.
	 */
	private long lastCaptureTime = 0; // 前次觸發進行拍攝
	/**
	 * Mode 10 only: the mapped centre of the widest face, one entry per frame, until the list is
	 * cleared.
	 */
	private ArrayList<PointF> centerPoints = new ArrayList<PointF>();
	/**
	 * Unscaled width of the blue sight. Zero makes drawTrackedFace use its fixed dp thresholds
	 * instead.
	 */
	private int blueWidth = 0; // 藍色準星寬度
	/** 是否進行人臉追蹤 */
	private boolean tracking = false;
	private DisplayMetrics displayMetrics;
	private Callback callback;
	private CountDownTimer countDownTimer;
	private Rect targetRect;
	private RectF faceRect;
	private RectF mappedFaceRect;
	private RectF trackedFaceRect;
	private Face[] faces;
	private boolean haveFace;
	private ArrayList<Face> detectedFaces;
	private Matrix matrix;
	/** 相機縮放倍率 */
	private float zoomScale = 1;
	private Paint bitmapPaint;
	private int rotation = 0;
	private FocusController acoustoOpticalListener;
	private int timerSec = 0;
	/**
	 * Non-empty while a drag that began inside targetRect is in progress. drawCaptureFrame then
	 * shows the smaller translucent sight and stops tracking.
	 */
	private SparseArray<Rect> touchRects = new SparseArray<Rect>(1);
	private int touchOffsetX;
	private int touchOffsetY;
	/** 自拍用mode FaceView手動控制偵測開始結束 */
	private boolean faceTrackingEnabled = false;
	/** 延遲後執行拍照 */
	private Runnable captureRunnable = new Runnable() {
		@Override
		public void run() {
			if (callback != null) {
				callback.onCaptureStart();
			}
			cameraView.takePhoto();
			capturing = false;
			invalidate(); // 更新畫面
			if (callback != null && mode == 30) { // UFO時要通知執行回復
				callback.onCaptureEnd();
			}
			if (mode == 10) { // 人臉模式
				// Starting over with an empty list makes checkCaptureTrigger collect more than 10
				// fresh points before it can fire again.
				centerPoints.clear(); // 清除點 以便重新偵測
			}
		}
	};
	/** 自拍用 倒數顯示 */
	private Runnable timerRunnable = new Runnable() {
		private int lastSecond;

		@Override
		public void run() {
			// With tracking off, drawCaptureFrame draws no sight during the countdown and falls
			// back to drawFaceOverlay.
			setFaceTrackingEnabled(false);

			lastSecond = timerSec;
			// Adds 50 ms per second to the timer. For example, timerSec 3 gives 3150 ms.
			int time = timerSec * 1000 + timerSec * 50;

			// 進行倒數顯示
			countDownTimer = new CountDownTimer(time, 100) {
				public void onTick(long millisUntilFinished) {
					float seconds = millisUntilFinished / 1000f;
					// Rounds the remaining time and shows one more than it. Tracing timerSec 3: at
					// about 3150 ms the value rounds to 3, which equals lastSecond, so nothing
					// changes. At about 2450 ms it rounds to 2 and "3" is shown, then "2" at 1450
					// ms and "1" at 450 ms.
					int second = Math.round(seconds);
					if (second != lastSecond) {
						lastSecond = second;

						// 進行動畫過渡
						showCountdown(captureText, lastSecond + 1);

						// 更新數字顯示
						captureText.setText((lastSecond + 1) + "");
					}
				}

				// cancelCapture afterwards hides the countdown and turns tracking back on. It does
				// this only when capturing is still set.
				public void onFinish() {
					// 倒數計時結束，稍後拍照
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (callback != null) {
								callback.onCaptureStart();
							}
							cameraView.takePhoto();
							if (callback != null && mode == 30) {
								callback.onCaptureEnd();
							}
							cancelCapture();
							if (mode == 10) {
								centerPoints.clear(); // 清除點
							}
						}
					}, 250);
				}

			}.start();
		}
	};

	public UFOFaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Bitmaps are loaded first because loadBitmaps needs nothing from initLayout.
		loadBitmaps(context, attrs);
		initLayout(context, attrs);
	}

	public UFOFaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		loadBitmaps(context, attrs);
		initLayout(context, attrs);
	}

	/**
	 * If either asset is missing under the first names, both are reloaded from the sight/ folder.
	 * blueWidth is read before scaleBitmap, so it holds the unscaled width.
	 */
	private void loadBitmaps(Context context, AttributeSet attrs) {
		redBitmap = loadBitmap(context, "ufo_sight_red.png");
		blueBitmap = loadBitmap(context, "ufo_sight_blue.png");
		if (redBitmap == null || blueBitmap == null) {
			log("載入本機asset檔案");
			redBitmap = loadBitmap(context, "sight/ufo_sight_red.png");
			blueBitmap = loadBitmap(context, "sight/ufo_sight_blue.png");
			blueWidth = blueBitmap.getWidth(); // 藍色bitmap原圖寬度
			scaleBitmap(blueBitmap);
			return;
		}
		blueWidth = blueBitmap.getWidth(); // 藍色bitmap原圖寬度
		scaleBitmap(blueBitmap);
		log("載入library asset檔案");
	}

	/**
	 * Decodes the asset as if it were a 240 dpi resource, so BitmapFactory scales it by
	 * screenDpi/240. A 480 dpi screen doubles each side. Returns null when the asset cannot be
	 * opened.
	 */
	private Bitmap loadBitmap(Context context, String path) {
		final AssetManager assets = context.getAssets();
		InputStream is = null;
		Bitmap bitmap = null;
		try {
			is = assets.open(path);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// 以下為縮放方法
			final TypedValue value = new TypedValue();
			log("TypedValue density:" + value.density);
			// 指定素材的解析度
			value.density = 240;
			if (options.inDensity == 0) {
				if (value.density == 0) {
					options.inDensity = 160;
				} else if (value.density != 65535) { // 65535 為 TypedValue.DENSITY_NONE
					options.inDensity = value.density;
				}
			}
			if (options.inTargetDensity == 0) {
				DisplayMetrics dm = getResources().getDisplayMetrics();
				options.inTargetDensity = dm.densityDpi;
			}
			bitmap = BitmapFactory.decodeStream(is, null, options);
		} catch (IOException e) {
			log("IOException");
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					log("IOException");
				}
			}
		}
		return bitmap;
	}

	private void initLayout(Context context, AttributeSet attrs) {
		displayMetrics = CameraHelper.getRealDisplayMetrics(context);
		// Ensures shortSide gets the smaller dimension in either orientation.
		if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
			shortSide = displayMetrics.widthPixels;
			longSide = displayMetrics.heightPixels;
		} else {
			shortSide = displayMetrics.heightPixels;
			longSide = displayMetrics.widthPixels;
		}
		haveFace = false;
		facePaint = new Paint();
		facePaint.setColor(Color.RED);
		facePaint.setStyle(Style.STROKE);
		facePaint.setStrokeWidth(5 * displayMetrics.density);
		targetPaint = new Paint();
		targetPaint.setColor(Color.RED);
		targetPaint.setStrokeWidth(5 * displayMetrics.density);
		targetPaint.setStyle(Style.STROKE);

		bitmapPaint = new Paint();
		// 153 of 255 is about 60% opaque. Only the scaled sight shown while dragging uses this
		// paint.
		bitmapPaint.setAlpha(100 + 53); // 0 ~ 255 透明度，0為透明 255實色

		faceRect = new RectF();
		targetRect = new Rect();
		mappedFaceRect = new RectF();
		trackedFaceRect = new RectF();

		// 可動準星的左右邊界
		int x = (int) (shortSide * 16 / 9 - shortSide * 1.33f);
		int y = 3;
		int leftRightMargin = x / y + (int) (1 * displayMetrics.density);
		leftBound = leftRightMargin * 1; // 加1寬限值
		rightBound = longSide - leftRightMargin * 2; // 減2寬限值
		updateTargetRect();
	}

	/**
	 * Shrinks each side to 0.9 of the original, e.g. 200x200 becomes 180x180. The smaller copy is
	 * drawn while the sight is dragged.
	 */
	private void scaleBitmap(Bitmap blueBitmap) {
		double pow = scaleFactor; // 縮放倍率
		double scaledWidth = blueBitmap.getWidth() * pow;
		double scaledHeight = blueBitmap.getHeight() * pow;
		scaledBlueBitmap = Bitmap.createScaledBitmap(blueBitmap, (int) scaledWidth, (int) scaledHeight, true);
	}

	private final double scaleFactor = 0.9;
	private final int dimAlpha = 153; // 0 ~ 255 透明度，0為透明
	private ObjectAnimator alignAnimator = null;
	private ObjectAnimator pulseAnimator = null;
	/**
	 * Side of the red square drawn while capturing. Tracking sets it to the mapped width of the
	 * last in-bound face drawn, which is not necessarily the widest face.
	 */
	private int boxSize = 100;

	private void showCountdown(TextView countdownText, int time) { // time: 倒數秒數
		AnimationHelper.playFadeScale(countdownText);
		if (acoustoOpticalListener != null) {
			acoustoOpticalListener.startTimedNotify(time);
		}
	}

	public interface Callback {
		void onCaptureStart();
		void onCaptureEnd(); // UFO 模式拍照後調用此方法
	}

	/**
	 * Mode 10 drawing. It outlines each mapped face that lies between leftBound and rightBound,
	 * and hides the outlines while capturing. It then orders faces widest first and tests for
	 * stillness. With no face reported it cancels any pending capture.
	 */
	private void drawFaces(Canvas canvas) {
		matrix = new Matrix();
		if (haveFace) {
			if (faces == null) {
				return;
			}
			configureMatrix(matrix, 0, getWidth(), getHeight());
			detectedFaces = new ArrayList<Camera.Face>();
			for (int i = 0; i < faces.length; i++) {
				Face theFace = faces[i];
				detectedFaces.add(theFace);
				float x1, x2; // rect.left 是臉框左方 或者 右方 的位置
				// For the front camera the x centre is negated to mirror the box, and its width is
				// kept.
				if (cameraView.getCameraId() == CameraInfo.CAMERA_FACING_BACK) {
					x1 = theFace.rect.centerX() - theFace.rect.width() / 2;
					x2 = theFace.rect.centerX() + theFace.rect.width() / 2;
				} else {
					x1 = -theFace.rect.centerX() - theFace.rect.width() / 2;
					x2 = -theFace.rect.centerX() + theFace.rect.width() / 2;
				}
				float y1 = theFace.rect.centerY() - theFace.rect.height() / 2;
				float y2 = theFace.rect.centerY() + theFace.rect.height() / 2;
				faceRect.set(x1, y1, x2, y2);
				matrix.mapRect(faceRect);

				/** 「寬鬆控制可視範圍顯示」超過邊界就不會顯示 */
				if (faceRect.left <= leftBound || faceRect.right >= rightBound) { // 檢查是否在邊界內
					continue;
				}

				if (capturing) { // 如果執行拍攝 就不要重繪這些紅框
					continue;
				}

				canvas.drawRect(faceRect, facePaint); // 重繪
			}
			// Sorts by width, largest first, so index 0 is the widest face. With widths 300 and
			// 500, compare returns 200 and the 500-wide face comes first.
			Collections.sort(detectedFaces, new Comparator<Face>() {
				public int compareFaceWidth(Face lhs, Face rhs) {
					return rhs.rect.width() - lhs.rect.width();
				}

				@Override
				public int compare(Face lhs, Face rhs) {
					return compareFaceWidth(lhs, rhs);
				}
			});

			checkCaptureTrigger(canvas);
		} else {
			cancelCapture();
			canvas.drawColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Places a fixed 300 px square about the landscape centre, then shifts it by rotation: up 80dp
	 * at 0, down 80dp at 180, left 150dp at 270, and no shift otherwise. For 1920x1080 at density
	 * 3 and rotation 0, the centre is (960,540) and the offset 240, giving the rect
	 * (810,150)-(1110,450).
	 */
	private void updateTargetRect() {
		int halfWidth = 300 / 2;
		int halfHeight = 300 / 2;
		int centerX = longSide / 2; // 用寬度當軸心
		int centerY = shortSide / 2; // 跟著高度一起更新
		log("centerX:" + centerX + "centerY:" + centerY);
		if (rotation == 0) {
			int offset = (int) (80 * displayMetrics.density);
			targetRect.set(centerX - halfWidth, centerY - halfHeight - offset, centerX + halfWidth, centerY + halfHeight - offset);
		} else if (rotation == 180) {
			int offset = (int) (80 * displayMetrics.density);
			targetRect.set(centerX - halfWidth, centerY - halfHeight + offset, centerX + halfWidth, centerY + halfHeight + offset);
		} else if (rotation == 270) {
			int offset = (int) (150 * displayMetrics.density);
			targetRect.set(centerX - halfWidth - offset, centerY - halfHeight, centerX + halfWidth - offset, centerY + halfHeight);
		} else {
			targetRect.set(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
		}
	}

	/**
	 * Relies on the matrix and sorted detectedFaces left by drawFaces. The first point is kept as
	 * the reference until the list is cleared. Past 10 points, a drift under 30dp (90 px at
	 * density 3) triggers and one over 50dp (150 px) cancels and restarts. Anything in between
	 * keeps collecting points.
	 */
	private void checkCaptureTrigger(Canvas canvas) {
		Face theFace = detectedFaces.get(0);

		// 找出紅色框左上與右下的X軸與Y軸
		float x1, x2; // rect.left 是臉框左方 或者 右方 的位置
		if (cameraView.getCameraId() == CameraInfo.CAMERA_FACING_BACK) {
			// 後鏡頭處理
			x1 = theFace.rect.centerX() - theFace.rect.width() / 2;
			x2 = theFace.rect.centerX() + theFace.rect.width() / 2;
		} else {
			// 前鏡頭處理
			x1 = -theFace.rect.centerX() - theFace.rect.width() / 2;
			x2 = -theFace.rect.centerX() + theFace.rect.width() / 2;
		}
		float y1 = theFace.rect.centerY() - theFace.rect.height() / 2;
		float y2 = theFace.rect.centerY() + theFace.rect.height() / 2;
		trackedFaceRect.set(x1, y1, x2, y2);
		matrix.mapRect(trackedFaceRect);

		// 紅色框的中心點
		PointF faceCenterPoint = new PointF();
		faceCenterPoint.x = trackedFaceRect.centerX();
		faceCenterPoint.y = trackedFaceRect.centerY();
		centerPoints.add(faceCenterPoint);// 加入偵測到的中心點陣列

		// 10次偵測後 第一次與最後一次相隔短距離就視為不動
		if (centerPoints.size() > 10) {
			int lastSize = centerPoints.size() - 1;
			PointF lastPoint = centerPoints.get(lastSize);
			PointF firstPoint = centerPoints.get(0);
			float diffX = Math.abs(lastPoint.x - firstPoint.x); // X軸距離差(絕對值)
			float diffY = Math.abs(lastPoint.y - firstPoint.y); // Y軸距離差(絕對值)
			float distance = (float) Math.sqrt((diffX * diffX) + (diffY * diffY)); // 首末點的距離
			// 半徑30 dp 內視為不動
			if (distance < 30 * displayMetrics.density) {

				// 開始觸發拍照動作
				if (System.currentTimeMillis() - lastCaptureTime < 2000) {
					return; // 2000ms內不觸發兩次
				}
				lastCaptureTime = System.currentTimeMillis();
				triggerCapture();
			} else if (distance > 50 * displayMetrics.density) {
				// 半徑50 dp以外視為移動
				// 取消排程中的拍照行為，再重新偵測是否在此範圍內
				cancelCapture();
				centerPoints.clear();
			}
		}
	}

	/**
	 * Stops any animators and any pending or counting-down capture.
	 */
	private void resetState() {
		cancelAnimators();
		cancelCapture();
	}

	/** 動畫執行中時略過人臉追蹤 */
	public void setIsAnimationRunning(boolean isRunning) {
		this.animationRunning = isRunning;
	}

	/**
	 * Mode 30 drawing. The sight is drawn first in one of three states (capturing, idle,
	 * dragging), and the state sets tracking. Only the idle blue sight leads to face evaluation
	 * here.
	 */
	private void drawCaptureFrame(Canvas canvas) {
		if (!faceTrackingEnabled) {
			canvas.drawColor(Color.TRANSPARENT);
			drawFaceOverlay(canvas);
			return;
		}

		// 準星固定在設定的Rect規範中
		if (capturing) {
			int halfWidth = redBitmap.getWidth() / 2;
			int halfHeight = redBitmap.getHeight() / 2;
			// targetRect.left - (halfWidth - 150) equals centerX - halfWidth because the rect is
			// 300 wide. So each sight bitmap is centred on targetRect whatever its size.
			canvas.drawBitmap(redBitmap, targetRect.left - (halfWidth - 150), targetRect.top - (halfHeight - 150), null);

			// 捕捉到臉部時，在畫中心紅色方框
			canvas.drawRect(targetRect.centerX() - (boxSize / 2), targetRect.centerY() - (boxSize / 2), targetRect.centerX() + (boxSize / 2), targetRect.centerY() + (boxSize / 2), targetPaint);
			tracking = false;
		} else if (touchRects.size() <= 0) {
			int halfWidth = blueBitmap.getWidth() / 2;
			int halfHeight = blueBitmap.getHeight() / 2;
			canvas.drawBitmap(blueBitmap, targetRect.left - (halfWidth - 150), targetRect.top - (halfHeight - 150), null);
			tracking = true;
		} else {
			// 拖曳中 以半透明的縮小準星顯示
			int halfWidth = scaledBlueBitmap.getWidth() / 2;
			int halfHeight = scaledBlueBitmap.getHeight() / 2;
			canvas.drawBitmap(scaledBlueBitmap, targetRect.left - (halfWidth - 150), targetRect.top - (halfHeight - 150), bitmapPaint);
			tracking = false;
		}

		// While an animation runs, the sight is still drawn but faces are neither drawn nor
		// evaluated.
		if (animationRunning) {
			return;
		}
		// Repeats the mode 10 outline pass without the capturing check, then compares the widest
		// face with the sight instead of testing for stillness.
		if (tracking) {
			matrix = new Matrix();
			if (haveFace) {
				if (faces == null) {
					return;
				}
				configureMatrix(matrix, 0, getWidth(), getHeight());
				detectedFaces = new ArrayList<Camera.Face>();
				for (int i = 0; i < faces.length; i++) {
					Face theFace = faces[i];
					detectedFaces.add(theFace);
					float x1, x2; // rect.left 是臉框左方 或者 右方 的位置
					if (cameraView.getCameraId() == CameraInfo.CAMERA_FACING_BACK) {
						x1 = theFace.rect.centerX() - theFace.rect.width() / 2;
						x2 = theFace.rect.centerX() + theFace.rect.width() / 2;
					} else {
						x1 = -theFace.rect.centerX() - theFace.rect.width() / 2;
						x2 = -theFace.rect.centerX() + theFace.rect.width() / 2;
					}
					float y1 = theFace.rect.centerY() - theFace.rect.height() / 2;
					float y2 = theFace.rect.centerY() + theFace.rect.height() / 2;
					faceRect.set(x1, y1, x2, y2);
					matrix.mapRect(faceRect);

					/** 「寬鬆控制可視範圍顯示」超過邊界就不會顯示 */
					if (faceRect.left <= leftBound || faceRect.right >= rightBound) { // 檢查是否在邊界內
						continue;
					}

					canvas.drawRect(faceRect, facePaint); // 重繪

					// 中心紅色方框的大小跟隨人臉框寬度
					boxSize = (int) faceRect.width();
				}
				Collections.sort(detectedFaces, new Comparator<Face>() {
					public int compareFaceWidth(Face lhs, Face rhs) {
						return rhs.rect.width() - lhs.rect.width();
					}

					@Override
					public int compare(Face lhs, Face rhs) {
						return compareFaceWidth(lhs, rhs);
					}
				});
				drawTrackedFace(canvas);
			} else {
				cancelCapture();
				canvas.drawColor(Color.TRANSPARENT);
			}
		}
	}

	/**
	 * Maps the widest face and measures its centre's distance from targetRect's centre. The
	 * thresholds leave a gap between fire and cancel, so small jitter in that gap changes nothing.
	 */
	private void drawTrackedFace(Canvas canvas) {
		Face theFace = detectedFaces.get(0);
		// 找出紅色框左上與右下的X軸與Y軸
		float x1, x2; // rect.left 是臉框左方 或者 右方 的位置
		if (cameraView.getCameraId() == CameraInfo.CAMERA_FACING_BACK) {
			// 後鏡頭處理
			x1 = theFace.rect.centerX() - theFace.rect.width() / 2;
			x2 = theFace.rect.centerX() + theFace.rect.width() / 2;
		} else {
			// 前鏡頭處理
			x1 = -theFace.rect.centerX() - theFace.rect.width() / 2;
			x2 = -theFace.rect.centerX() + theFace.rect.width() / 2;
		}
		float y1 = theFace.rect.centerY() - theFace.rect.height() / 2;
		float y2 = theFace.rect.centerY() + theFace.rect.height() / 2;
		mappedFaceRect.set(x1, y1, x2, y2);
		matrix.mapRect(mappedFaceRect);

		// 兩個框中心點的x軸與y軸的距離差
		float diffX;
		float diffY;
		// At 270 the axes are swapped. Any rotation other than 0 or 270 measures the same
		// on-screen differences as rotation 0.
		if (rotation == 0) {
			diffX = Math.abs(mappedFaceRect.centerX() - targetRect.centerX());
			diffY = Math.abs(mappedFaceRect.centerY() - targetRect.centerY());
		} else if (rotation == 270) { // 另一個方向
			diffX = Math.abs(mappedFaceRect.centerY() - targetRect.centerY());
			diffY = Math.abs(mappedFaceRect.centerX() - targetRect.centerX());
		} else { // 其他角度
			diffX = Math.abs(mappedFaceRect.centerX() - targetRect.centerX());
			diffY = Math.abs(mappedFaceRect.centerY() - targetRect.centerY());
		}
		// 兩個框中心點的距離
		float distance = (float) Math.sqrt((diffX * diffX) + (diffY * diffY));
		if (blueWidth == 0) {
			// 沒有準星寬度時使用固定門檻
			if (distance < 20 * displayMetrics.density) {
				triggerCapture();
			} else if (distance > 30.0 * displayMetrics.density) {
				cancelCapture();
			}
		} else {
			// 以藍色準星原圖寬度為門檻
			if (distance < blueWidth / 4 * 3) {
				// 中心點位移門檻 藍色準星邊長3/4
				triggerCapture();
			} else if (distance > blueWidth) {
				cancelCapture();
			}
		}
	}

	/**
	 * Recentres the sight, which discards any dragged position, forgets the current faces and
	 * restores full opacity.
	 */
	private void resetFaces() {
		updateTargetRect();
		faces = null;
		setAlpha(1.0f);
	}

	private void setFaceTrackingEnabled(boolean enabled) {
		faceTrackingEnabled = enabled;
		// Redraws so the overlay switches between the sight and the face-only pass on the next
		// frame.
		invalidate();
	}

	private void triggerCapture() {
		if (capturing) {
			return; // 拍攝已經在進行就不重複
		}
		capturing = true;

		startCapture();
	}

	/**
	 * A zero timer posts captureRunnable after 500 ms. Otherwise it shows the countdown text and
	 * posts timerRunnable after 300 ms. Removing the callback first keeps at most one pending post
	 * of each.
	 */
	public void startCapture() {
		log("startCapture");
		int capturePhotoDelay = 500;
		if (timerSec == 0) {
			handler.removeCallbacks(captureRunnable);
			handler.postDelayed(captureRunnable, capturePhotoDelay);
		} else {

			// 顯示倒數功能
			captureText.setVisibility(View.VISIBLE);

			handler.removeCallbacks(timerRunnable);
			handler.postDelayed(timerRunnable, 300);
		}
	}

	/**
	 * Unlike the other passes, this draws no face outlines and applies no bound filter. It only
	 * sorts and hands the widest face to drawTrackedFace, which may still trigger or cancel a
	 * capture.
	 */
	public void drawFaceOverlay(Canvas canvas) {
		matrix = new Matrix();
		if (haveFace) {
			if (faces == null) {
				return;
			}
			int width = this.getWidth();
			int height = this.getHeight();
			configureMatrix(matrix, 0, width, height);
			detectedFaces = new ArrayList<Camera.Face>();
			for (int i = 0; i < faces.length; i++) {
				Face theFace = faces[i];
				detectedFaces.add(theFace);
			}
			Collections.sort(detectedFaces, new Comparator<Face>() {
				public int compareFaceWidth(Face lhs, Face rhs) {
					return rhs.rect.width() - lhs.rect.width();
				}

				@Override
				public int compare(Face lhs, Face rhs) {
					return compareFaceWidth(lhs, rhs);
				}
			});
			drawTrackedFace(canvas);
		} else {
			cancelCapture();
		}
	}

	/**
	 * Maps driver coordinates in [-1000,1000] onto the view. For width 1920: x -1000 scales to
	 * -960 and shifts to 0, x 0 goes to 960, and x 1000 goes to 1920. The rotation is applied
	 * before scaling.
	 */
	public void configureMatrix(Matrix matrix, int displayOrientation, // 角度，0
			int vWidth, int vHeight) {
		matrix.postRotate(displayOrientation);
		float fixX = vWidth;
		float fixY = vHeight;
		// camera driver coordinates range from (-1000, -1000) to (1000, 1000)
		// width/height are based on original orientation.
		matrix.postScale(fixX / 2000f, fixY / 2000f);
		matrix.postTranslate(fixX / 2f, fixY / 2f);
	}

	/**
	 * Removing listeners after cancel keeps an end callback from acting on a cancelled animation.
	 */
	public void cancelAnimators() {
		if (alignAnimator != null) {
			alignAnimator.cancel();
			alignAnimator.removeAllListeners();
		}
		if (pulseAnimator != null) {
			pulseAnimator.cancel();
			pulseAnimator.removeAllListeners();
		}
	}

	/**
	 * Does nothing unless capturing is set. Otherwise it hides both capture views, withdraws both
	 * runnables, stops any countdown and turns tracking back on.
	 */
	public void cancelCapture() {
		if (capturing) {
			captureText.setText("");
			captureText.setVisibility(View.GONE);
			captureImage.setVisibility(View.GONE);

			capturing = false;
			handler.removeCallbacks(captureRunnable);
			handler.removeCallbacks(timerRunnable);

			// 重置自拍
			if (countDownTimer != null) {
				countDownTimer.cancel();
				countDownTimer = null;
			}

			// 結束拍攝時要開啟偵測
			setFaceTrackingEnabled(true);

			invalidate(); // 讓中心的畫面可以還原初始畫面
		}
	}

	/**
	 * Mode 10 gives face outlines with stillness capture; mode 30 gives the sight with alignment
	 * capture.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (mode == 10) { // 人臉模式
			drawFaces(canvas);
		} else if (mode == 30) { // UFO 模式
			drawCaptureFrame(canvas);
		}
	}

	private void log(String msg) {
		Logger.logDebug(msg);
	}

	/**
	 * A press outside targetRect returns false, so Android delivers no further events of that
	 * gesture and no drag begins. A move keeps the 300 px size and the grab offset. It invalidates
	 * the old and new areas together, then falls through to a full invalidate. Unhandled actions
	 * return true without redrawing.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			clearTouchRects();
			if (!targetRect.contains(x, y)) {
				return false;
			}
			// The stored value is targetRect itself; drawCaptureFrame only checks whether any
			// entry exists.
			touchRects.put(event.getPointerId(0), targetRect);

			touchOffsetX = x - targetRect.left;
			touchOffsetY = y - targetRect.top;
			return true;

		case MotionEvent.ACTION_MOVE:
			Rect rect = new Rect(targetRect);
			targetRect.left = x - touchOffsetX;
			targetRect.top = y - touchOffsetY;
			targetRect.right = targetRect.left + 300;
			targetRect.bottom = targetRect.top + 300;
			rect.union(targetRect);
			invalidate(rect);
			break;

		case MotionEvent.ACTION_UP:
			clearTouchRects();
			break;

		default:
			return true;
		}
		invalidate();
		return true;
	}

	private void clearTouchRects() {
		touchRects.clear();
	}

	public void setAcoustoOptical(FocusController acoustoOptical) {
		acoustoOpticalListener = acoustoOptical;
	}

	public void setCameraView(CameraView camera) {
		this.cameraView = camera;
	}

	public void setCaptureImg(ImageView captureImage) {
		this.captureImage = captureImage;
	}

	/**
	 * Driver zoom ratios are hundredths, so an entry of 150 gives 1.5. An index beyond the list,
	 * an empty list or a missing camera leaves zoomScale unchanged.
	 */
	public void setCaptureTargetScale(int scale) {
		if (cameraView == null) {
			return;
		}
		List<Integer> ratios = cameraView.getZoomRatios();
		if (ratios == null) {
			return;
		}
		if (ratios.size() > 0 && scale < ratios.size()) {
			zoomScale = ratios.get(scale) / 100f; // 倍率是百分比，所以除100
			log("scale:" + zoomScale);
		}
	}

	public void setCaptureTxt(TextView captureText) {
		this.captureText = captureText;
	}

	/**
	 * Recomputing targetRect puts the sight back at its default spot for the new rotation. Any
	 * drag is lost.
	 */
	public void setCurrentRotation(int rotation) {
		this.rotation = rotation;
		if (captureText != null && captureImage != null) {
			captureText.setRotation(rotation);
			captureImage.setRotation(rotation);
		}
		updateTargetRect();
	}

	public void setFace(Face[] faces) {
		this.faces = faces;
	}

	public void setHaveFace(boolean have) {
		haveFace = have;
	}

	public void setIsTracking(boolean tracking) {
		this.tracking = tracking;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * 控管自拍交錯問題
	 * false : 關閉功能
	 */
	public void setStartFaceTracking(boolean enabled) {
		// Always resets the faces and target. Disabling also stops animators and any pending
		// capture. The flag is set without invalidate, so the change appears on the next redraw.
		resetFaces();
		if (!enabled) {
			resetState();
		}
		faceTrackingEnabled = enabled;
	}

	public void setTimerSec(int timerSec) {
		this.timerSec = timerSec;
	}

	public void setUFOFaceViewCallback(Callback callback) {
		this.callback = callback;
	}

}
