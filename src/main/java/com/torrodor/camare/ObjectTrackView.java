/*
 * Lets the user drag a box over the camera preview, then follows that region frame by frame with a
 * KCF tracker and draws the result. PreviewFrameReceiver copies preview bytes into one of two Mats
 * under frameLock and wakes TrackingLoop, which runs processFrame off the UI thread; processFrame
 * converts and shrinks each frame, feeds it to the tracker and maps the box back into view pixels
 * in scaledRect. trackState links the steps: a touch sets -1, commitSelection sets 0, and the
 * first processed frame initialises the tracker and sets 1. onDraw then hands the region to a
 * TrackingController or draws a lost-target patch.
 */
package com.torrodor.camare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.torrodor.acoustooptical.FocusController;
import com.torrodor.animation.AnimationHelper;
import com.torrodor.camera.CameraMarker;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.face.DisplayGeometry;
import com.torrodor.config.AppConfig;
import com.torrodor.device3.DeviceCapabilities;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.ui.R;
import com.galnovio.common.loader.LibraryLoader;
import com.galnovio.tracker.KCFTracker;
import com.galnovio.tracker.RectF;
import com.galnovio.wonderfie.util.AppUtils;

import java.util.ArrayList;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ObjectTrackView extends View {
	static {
		// Native libraries and OpenCV are loaded once when the class loads, before any constructor
		// creates Mats or a KCFTracker.
		LibraryLoader.loadLibrary("HvSob");
		LibraryLoader.loadLibrary("HvTracker");
		org.opencv.android.OpenCVLoader.initDebug();
	}

	/**
	 * When true, onDraw outlines the controller's cropRect, and updateTracker also refreshes its
	 * ratio and redraws.
	 */
	public static boolean debugDraw = false;

	/**
	 * Default preview size used for the first frame buffers; onFrameProcessed replaces it with the
	 * camera's real preview size.
	 */
	private int previewHeight = 480; // default value
	private int previewWidth = 640;
	private float zoomLevel;
	private TrackingController tracker;
	private Mat[] frameBuffers;
	private Object frameLock;
	private DisplayMetrics displayMetrics;
	private Paint highlightPaint;
	private TextView countDownView;
	private TextView countTextView;

	private CameraView cameraView;
	private DockRemoteManager bleDevice;
	private Context appContext;

	private boolean stopped;
	private android.graphics.RectF trackRect;
	private Paint textPaint;
	private Paint borderPaint;
	private KCFTracker kcfTracker;
	private float displayScale;
	private float aspectScale;

	private DisplayGeometry geometry;
	private Mat smallFrame;
	private Mat grayFrame;
	/**
	 * Factor the gray frame is shrunk by before tracking; initialize sets it to 10, so a 640x480
	 * preview becomes 64x48.
	 */
	private int downscale;
	/**
	 * Selected region in shrunk-frame pixels, written by commitSelection and updated in place by
	 * the tracker.
	 */
	private RectF kcfRect;
	/**
	 * Tracked region mapped back into view pixels; this is the box onDraw draws.
	 */
	private android.graphics.RectF scaledRect;
	private PointF touchDownPoint;
	/**
	 * -1 means idle or selecting, 0 means a selection is committed and waits for tracker init, and
	 * 1 or more means tracking.
	 */
	private int trackState;
	private int trackMode;
	/**
	 * Index of the buffer the loop reads next; it stays -1 until the first frame arrives.
	 */
	private int bufferIndex;
	private FocusController acoustoOptical;
	/**
	 * Preview pixels per camera-view pixel, set on touch-down and while the guide is shown.
	 */
	private float scaleX, scaleY;
	private boolean dragging;

	private int currentRotation;
	private float cornerLength;

	private boolean forceBiaxial;
	private boolean tracking;
	private boolean targetFound;

	public volatile boolean guideVisible;
	private CountDownTimer countDownTimer;
	private Thread loopThread;
	private long countDownSeconds;
	private NinePatch targetPatch;
	private Bitmap targetBitmap;
	private Bitmap loseBitmap;

	private boolean biaxial;
	private boolean initialized;

	public ObjectTrackView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ObjectTrackView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		new ArrayList<>();
		// Left false so that the first onDraw, once the view has a size, calls updateTracker.
		initialized = false;
		appContext =context;
		initialize();
	}

	/**
	 * Spans trackRect between the touch-down point and the current point, so a drag up or to the
	 * left still gives a positive width and height.
	 */
	private void updateSelection(float motionX, float motionY) {
		trackRect.left = Math.min(motionX, touchDownPoint.x);
		trackRect.top = Math.min(motionY, touchDownPoint.y);
		trackRect.right = trackRect.left + Math.abs(motionX - touchDownPoint.x);
		trackRect.bottom = trackRect.top + Math.abs(motionY - touchDownPoint.y);
	}

	private void drawSettingTip(Canvas canvas) {
		// Only rotations 270 and 0 get a tip. The text is drawn twice, first in dark gray shifted
		// 4 pixels as a shadow, then in white; for 270 the canvas is rotated about the camera
		// view's centre, so the coordinates are in that rotated frame.
		if (currentRotation == 270) {
			canvas.save();
			canvas.translate(cameraView.getWidth() / 2, cameraView.getHeight() / 2);
			canvas.rotate(currentRotation);
			textPaint.setColor(Color.DKGRAY);
			canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip),
					cameraView.getHeight() / 2 - scaledRect.centerY() - 4, scaledRect.right + 48 - cameraView.getWidth() / 2, textPaint);
			textPaint.setColor(Color.WHITE);
			canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip), cameraView.getHeight() / 2
					- scaledRect.centerY(), scaledRect.right + 44 - cameraView.getWidth() / 2, textPaint);
			canvas.restore();
		}
		else if (currentRotation == 0) {
			textPaint.setColor(Color.DKGRAY);
			canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip), scaledRect.centerX() + 4,
					scaledRect.bottom + 48, textPaint);
			textPaint.setColor(Color.WHITE);
			canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip), scaledRect.centerX(),
					scaledRect.bottom + 44, textPaint);
		}
	}

	// Process frame in a separate thread
	private void processFrame(final Mat frame) {
		// A negative state means no committed selection, so frames are dropped until
		// commitSelection sets 0.
		if (trackState < 0)
			return;

		// Convert the preview frame, resize to kcf patch size and update tracker
		Imgproc.cvtColor(frame, grayFrame, 92);
		// Integer division: a 640x480 gray frame with downscale 10 becomes 64x48, and kcfRect is
		// in these units.
		Imgproc.resize(grayFrame, smallFrame, new Size(grayFrame.cols() / downscale, grayFrame.rows() / downscale));

		// Front-camera frames are flipped around the vertical axis (flip code 1) before tracking.
		if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			Core.flip(smallFrame, smallFrame, 1);
		}

		// The state is checked again inside the lock because ACTION_DOWN resets it to -1 under the
		// same monitor; without the recheck, a touch landing between the two checks could still
		// start the tracker on the old box.
		if (trackState == 0) {
			synchronized (this) {
				if (trackState == 0) {
					kcfTracker.init(smallFrame, kcfRect);
					trackState = 1;
				}
			}
		}
		else if (kcfTracker.update(smallFrame, kcfRect)) {
			// Maps the tracker box back to view pixels, the inverse of commitSelection: with
			// scaleX 0.5, downscale 10 and both display scales 1, a box x of 20 becomes
			// 20*1*10/0.5 = 400.
			scaledRect.left = (int) (kcfRect.getX() * displayScale * downscale / scaleX / aspectScale);
			scaledRect.top = (int) (kcfRect.getY() * displayScale * downscale / scaleY / aspectScale);
			scaledRect.right = (int) ((kcfRect.getX() + kcfRect.getWidth()) / scaleX * displayScale * downscale / aspectScale);
			scaledRect.bottom = (int) ((kcfRect.getY() + kcfRect.getHeight()) / scaleY * displayScale * downscale / aspectScale);
			targetFound = true;
		} else {
			// A failed update keeps the last scaledRect, and onDraw then draws the lost-target
			// patch there.
			targetFound = false;
		}

		// postInvalidate is used because this runs on the loop thread, not the UI thread.
		postInvalidate();
	}

	private void startSelection(float x, float y) {
		trackRect.left = x;
		trackRect.top = y;
		trackRect.right = x;
		trackRect.bottom = y;
	}

	private void initialize() {
		stopped = false;
		displayScale = 1;
		aspectScale = 1;
		dragging = false;
		// Starting at -1 makes the loop ignore frames until a selection is committed.
		trackState = -1;
		downscale = 10;
		touchDownPoint = new PointF();
		cornerLength = 25f;
		guideVisible = true;
		countDownSeconds = 0;

		initFrameBuffers();
		getScreenParams();
		kcfRect = new RectF();
		scaledRect = new android.graphics.RectF();
		bufferIndex = -1;
		frameLock = new Object();
		smallFrame = new Mat();
		grayFrame = new Mat();
		kcfTracker = new KCFTracker();
		touchDownPoint = new PointF();
		trackRect = new android.graphics.RectF();
		borderPaint = new Paint();
		textPaint = new Paint();
		highlightPaint = new Paint();
		initTextPaint();
		initBorderPaint();
		initHighlightPaint();
		loadTargetBitmaps();
	}


	/**
	 * A decode failure leaves both bitmaps null. targetPatch comes from loseBitmap and stays null
	 * when that image has no nine-patch chunk, in which case drawTargetPatch draws nothing.
	 */
	private void loadTargetBitmaps() {
		try {
			targetBitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.object_target_normal);
			loseBitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.object_target_lose);
			createNinePatch(targetBitmap);
			targetPatch = createNinePatch(loseBitmap);
		}
		catch (Exception e) {
			e.printStackTrace();
			targetBitmap = null;
			loseBitmap = null;
		}
	}

	private void initHighlightPaint() {
		highlightPaint.setAntiAlias(true);
		highlightPaint.setStyle(Paint.Style.STROKE);
		highlightPaint.setStrokeWidth(4);
		highlightPaint.setColor(Color.rgb(255, 165, 0 ));
	}

	/**
	 * geometry starts at ROTATION_0 from the resource display metrics; setCurrentRotation and
	 * updateTracker adjust it later.
	 */
	private void getScreenParams() {
		displayMetrics = new DisplayMetrics();

		displayMetrics = getResources().getDisplayMetrics();
		geometry = new DisplayGeometry(displayMetrics, Surface.ROTATION_0);
	}

	private void initBorderPaint() {
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(6);
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(Color.GREEN);
	}

	private void initTextPaint() {
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextSize(44);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	private void initFrameBuffers() {
		// Must make two frame buffers, for frameLock swap
		frameBuffers = new Mat[2];
		// Single-channel buffers with height plus half height rows: 480 gives 720 rows of 640
		// columns, the same layout onFrameProcessed reallocates with.
		frameBuffers[0] = new Mat(previewHeight + previewHeight / 2, previewWidth, CvType.CV_8UC1);
		frameBuffers[1] = new Mat(previewHeight + previewHeight / 2, previewWidth, CvType.CV_8UC1);
	}

	/**
	 * True when forceBiaxial is set or the connected dock's name is a supported model, and false
	 * when there is no dock.
	 */
	private boolean isBleReady() {
		if (forceBiaxial) {
			return true;
		}
		else if (bleDevice != null) {
			return DeviceCapabilities.isSupportedModel(bleDevice.getDockConnection().getName());
		}
		else {
			return false;
		}
	}

	/**
	 * Returns null when the bitmap carries no valid nine-patch chunk.
	 */
	public NinePatch createNinePatch(Bitmap bitmap) {
		byte[] chunk = bitmap.getNinePatchChunk();
		boolean result = NinePatch.isNinePatchChunk(chunk);
		return result ? new NinePatch(bitmap, chunk, null) : null;
	}

	/**
	 * Converts trackRect from view pixels to shrunk-frame pixels: with previewWidth 640 over a
	 * 1280-wide camera view, scaleX is 0.5, so a left edge of 400 gives 400*0.5/1/10 = 20. Setting
	 * trackState to 0 makes the next processed frame initialise the tracker. scaleX and scaleY
	 * must already be set, which the touch-down and guide paths do.
	 */
	public void commitSelection() {
		trackState = 0;
		kcfRect.setX(trackRect.left * scaleX / displayScale / downscale);
		kcfRect.setY(trackRect.top * scaleY / displayScale / downscale);
		kcfRect.setWidth(trackRect.width() * scaleX / displayScale / downscale);
		kcfRect.setHeight(trackRect.height() * scaleY / displayScale / downscale);
	}

	/**
	 * Draws only an L of cornerLength pixels at each of the four corners; each L starts with
	 * moveTo, so the sides between the corners stay open.
	 */
	public void drawCorners(Canvas canvas, android.graphics.RectF scaledRect) {
		// Draw corner rect
		Path path = new Path();
		path.moveTo(scaledRect.left, scaledRect.top + cornerLength);
		path.lineTo(scaledRect.left, scaledRect.top);
		path.lineTo(scaledRect.left + cornerLength, scaledRect.top);
		path.moveTo(scaledRect.right - cornerLength, scaledRect.top);
		path.lineTo(scaledRect.right, scaledRect.top);
		path.lineTo(scaledRect.right, scaledRect.top + cornerLength);
		path.moveTo(scaledRect.right, scaledRect.bottom - cornerLength);
		path.lineTo(scaledRect.right, scaledRect.bottom);
		path.lineTo(scaledRect.right - cornerLength, scaledRect.bottom);
		path.moveTo(scaledRect.left + cornerLength, scaledRect.bottom);
		path.lineTo(scaledRect.left, scaledRect.bottom);
		path.lineTo(scaledRect.left, scaledRect.bottom - cornerLength);
		path.moveTo(scaledRect.left, scaledRect.top + cornerLength);
		canvas.drawPath(path, borderPaint);
	}

	/**
	 * Each call starts a new loop thread. A loop exits when stopTracking or a frame wakes it after
	 * stopped is set.
	 */
	public void startTracking(int mode) {
		// The loop thread releases and nulls kcfTracker when it exits, so a restart needs a new
		// one.
		if (kcfTracker == null) {
			kcfTracker = new KCFTracker();
		}
		tracking = true;
		stopped = false;
		guideVisible = true;

		loopThread = new Thread(new TrackingLoop());
		loopThread.start();
		tracker = new TrackingController(this.getContext(), this.bleDevice, this.biaxial,
				this.zoomLevel, this.getWidth(), this.getHeight(), this.geometry, this.cameraView
		);
		// Runs after tracker is assigned, since updateTracker skips the geometry push while
		// tracker is null.
		this.updateTracker();
		tracker.updateRatio();
		tracker.setListener(acoustoOptical);
		tracker.setHintView(countTextView);
		tracker.createOverlay();
		tracker.setMode(mode);
	}

	public void stopTracking() {
		if (tracker != null) {
			tracker.notifyLost();
			// The overlay is hidden here only in mode 1.
			if (tracker.getMode() == 1) {
				tracker.hideOverlay();
			}
		}
		tracking = false;
		trackState = -1;
		// stopped is set under frameLock and notifyAll wakes a loop blocked in wait, so the loop
		// sees the flag and exits instead of waiting for another frame.
		synchronized (frameLock) {
			stopped = true;
			frameLock.notifyAll();
		}
		// Waits for the loop to release kcfTracker, so a restart right after does not get it released.
		if (loopThread != null) {
			try {
				loopThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			loopThread = null;
		}

		invalidate();
		// Cancelling the guide countdown keeps its onFinish from committing a selection after
		// stopping.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		countDownTimer=null;
	}

	public void startPhotoTracking(int mode) {
		// The controller always runs in mode 2 here; the given mode goes into trackMode, where 100
		// turns on the beta guide box in onDraw.
		startTracking(2);
		trackMode = mode;
	}

	public void drawTargetPatch(Canvas canvas, android.graphics.RectF rect) {
		if (targetPatch != null) {
			targetPatch.draw(canvas, rect);
			drawSettingTip(canvas);
		}
	}

	public boolean isTracking() {
		return tracking;
	}

	private class TrackingLoop implements Runnable {
		@Override
		public void run() {
			// Each pass waits for a frame notify unless already stopped, processes the buffer at
			// bufferIndex outside the lock, then flips to the other buffer, so the receiver's next
			// copy goes into the buffer just read.
			for (;;) {
				synchronized (frameLock) {
					try {
						if (!stopped) {
							frameLock.wait();
						}
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (!stopped) {
					// An empty Mat is skipped, but the index still flips.
					if (!frameBuffers[bufferIndex].empty()) {
						processFrame(frameBuffers[bufferIndex]);
					}
					bufferIndex = 1 - bufferIndex;
				}

				if (stopped) {
					break;
				}
			}

			// stop update thread and release kcf tracker
			if (kcfTracker != null) {
				kcfTracker.release();
				kcfTracker = null;
			}
		}
	}

	/**
	 * Pushes the view's width, height and rotation into the shared geometry and makes the
	 * controller recompute its crop rect; with no controller, only the debug redraw applies.
	 */
	public void updateTracker() {

		if (tracker != null) {
			geometry.setLongSide(this.getWidth());
			geometry.setShortSide(this.getHeight());
			tracker.setGeometry(geometry);
			tracker.setOrientation(currentRotation);
			tracker.computeCropRect();
		}

		if (debugDraw) {
			if (tracker != null) {
				tracker.updateRatio();
			}
			invalidate();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return super.dispatchTouchEvent(event);
	}

	public DockRemoteManager getBLEDevice() {
		return bleDevice;
	}

	public boolean getBiaxial() {
		return biaxial;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (debugDraw && tracker != null) {
			if (tracker.cropRect != null) {
				canvas.drawRect(tracker.cropRect, highlightPaint);
			}
		}

		// The first draw happens after layout, so getWidth and getHeight are real sizes when
		// updateTracker reads them.
		if (!initialized) {
			this.initialized = true;
			this.updateTracker();
		}

		// Beta guide for trackMode 100: draws a centred square dpToPixels(150) wide and starts a
		// five-second countdown that ticks every second. If that gives 450 on a 1080-wide camera
		// view, offsetX is 315 and endX 765. When the countdown finishes, the square is committed
		// as the selection and the guide is hidden.
		if (AppConfig.getInstance().isBetaOptionOpen() && guideVisible && trackMode==100) {
			// Recomputed here because commitSelection in onFinish needs these scales without a
			// touch-down.
			scaleY = ((float) previewHeight) / (cameraView.getHeight() * 1.0f);
			scaleX = ((float) previewWidth) / (cameraView.getWidth() * 1.0f);
			float offsetX = ((cameraView.getWidth() - AppUtils.dpToPixels(appContext, 150.0F)) / 2);
			float endX = offsetX + AppUtils.dpToPixels(appContext, 150.0F);
			float offsetY = (cameraView.getHeight() - AppUtils.dpToPixels(appContext, 150.0F)) / 2;
			float endY = offsetY + AppUtils.dpToPixels(appContext, 150.0F);
			trackRect.set(offsetX,offsetY,endX,endY);
			canvas.drawRect(trackRect,borderPaint);

			// The null check keeps each redraw from starting another timer; onFinish clears the
			// field.
			if(countDownTimer==null) {
				countDownTimer =new CountDownTimer(5000, 1000) {
					@Override
					public void onFinish() {
						commitSelection();
						guideVisible=false;
						countDownTimer =null;
						countDownView.setVisibility(GONE);
						postInvalidate();
					}
					@Override
					public void onTick(long millisUntilFinished) {
						countDownSeconds = millisUntilFinished/1000;
						countDownView.setText("" + countDownSeconds);
						countDownView.setVisibility(VISIBLE);
						AnimationHelper.playFadeScale(countDownView);
					}
				}.start();
			}
		}

		// Draw tracking rect
		if (dragging && isTracking())

		{
			// Corners of the live selection are shown while the finger is down.
			drawCorners(canvas, trackRect);
		}

		// Once the tracker is initialised, a found target goes to the controller as its region,
		// while a lost one is reported and the lost patch is drawn over the last known box.
		if (trackState>=1)

		{
			if (targetFound) {
				tracker.setRegion(scaledRect);
				drawCorners(canvas, scaledRect);

			} else {
				tracker.notifyLost();
				tracker.hideOverlay();
				drawTargetPatch(canvas, scaledRect);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch cancels a running guide countdown, even when not tracking.
		if(countDownTimer!=null){
			countDownTimer.cancel();
		}
		// Returning false leaves the event unconsumed, so the rest of this gesture does not come
		// here.
		if (!tracking) {
			return false;
		}
		// Clearing the flag stops onDraw from drawing the guide square.
		guideVisible=false;

		float motionX = event.getX();
		float motionY = event.getY();

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_UP:
				dragging = false;
				updateSelection(motionX, motionY);
				// Accepts the box only if both sides exceed 25 display-scaled pixels and neither
				// side is 32 or more times the other: 300x20 fails on height, and 900x27 fails on
				// its ratio of 33.3.
				if (trackRect.width() / displayScale > 25.0F
						&& trackRect.height() / displayScale > 25.0F && trackRect.width() / trackRect.height() < 32
						&& trackRect.height() / trackRect.width() < 32) {

					commitSelection();

					// Init scaled rect with first dragged rect on screen
					scaledRect.left = (int) (kcfRect.getX() * displayScale * downscale / scaleX);
					scaledRect.top = (int) (kcfRect.getY() * displayScale * downscale / scaleY);
					scaledRect.right = (int) ((kcfRect.getX() + kcfRect.getWidth()) * displayScale * downscale / scaleX);
					scaledRect.bottom = (int) ((kcfRect.getY() + kcfRect.getHeight()) * displayScale * downscale / scaleY);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				dragging = true;
				updateSelection(motionX, motionY);
				break;

			case MotionEvent.ACTION_DOWN:
				dragging = true;
				touchDownPoint.x = motionX;
				touchDownPoint.y = motionY;
				startSelection(motionX, motionY);
				// A running track is reported lost before the reset, and the reset is under the
				// same monitor as the init in processFrame.
				if (trackState > 0 && tracker != null) {
					tracker.notifyLost();
				}
				synchronized (this) {
					trackState = -1;
				}
				// Scales are taken at touch-down so that commitSelection on release uses the
				// current preview and camera view sizes.
				scaleY = ((float) previewHeight) / (cameraView.getHeight() * 1.0f);
				scaleX = ((float) previewWidth) / (cameraView.getWidth() * 1.0f);
				break;

			case MotionEvent.ACTION_CANCEL:
				// Cancel ends the drag without committing the box.
				dragging = false;
				break;

			default:
				break;
		}

		invalidate();
		return true;
	}

	public void setAcoustoOptical(FocusController afCtrl) {
		this.acoustoOptical = afCtrl;
	}

	public void setBLEDevice(DockRemoteManager device) {
		this.bleDevice = device;
	}

	public void setBiaxial(boolean biaxial) {
		this.biaxial = biaxial;
		// A supported dock or forceBiaxial turns biaxial on whatever value is passed. Reapplying
		// the rotation then refreshes the tracker geometry.
		if (isBleReady()) {
			this.biaxial = true;
		}
		this.setCurrentRotation(this.currentRotation);
	}

	public void setCountDownTv(TextView countDown) {
		countDownView =countDown;
	}

	public void setCountTextView(TextView countText) {
		countTextView = countText;
	}

	public void setCurrentRotation(int rotation) {
		// Rotation drives both drawSettingTip and the geometry handed to the controller.
		currentRotation = rotation;
		geometry.setRotation(rotation);
		this.updateTracker();
	}

	public void setLockFrameView(View frameView) {
	}

	public void setTakePhoto(CameraMarker marker) {
		if (tracker != null) {
			tracker.onCameraEvent(marker);
		}
	}

	public void setTrackFrameView(View frameView) {
	}

	public void setCameraView(CameraView view) {
		this.cameraView = view;
		if (view != null) {
			// Registers the receiver that feeds preview frames into the double buffer.
			view.setOnPreviewFrameListenerForObjectTrack(new PreviewFrameReceiver());
		}
	}

	public class PreviewFrameReceiver implements CameraView.PreviewFrameListener {
		@Override
		public void onFrameProcessed(byte[] data, Camera camera) {
			// Frames are copied only while tracking, under frameLock, and notify wakes the waiting
			// loop once the copy is done.
			if (tracking) {
				synchronized (frameLock) {
					if (camera != null) {
						Camera.Size previewSize = camera.getParameters().getPreviewSize();
						// Buffers are reallocated only when the preview width changes: a 1280x720
						// preview gives Mats of 1080 rows by 1280 columns.
						if (previewWidth != previewSize.width) {
							previewWidth = previewSize.width;
							previewHeight = previewSize.height;
							frameBuffers[0] = new Mat(previewHeight + previewHeight / 2, previewWidth, CvType.CV_8UC1);
							frameBuffers[1] = new Mat(previewHeight + previewHeight / 2, previewWidth, CvType.CV_8UC1);
						}
					}

					// On the first frame both buffers get the same data, so whichever one the loop
					// reads first is filled.
					if (-1 == bufferIndex) {
						bufferIndex = 0;
						frameBuffers[bufferIndex].put(0, 0, data);
					}

					// The copy goes into the buffer opposite bufferIndex.
					frameBuffers[1 - bufferIndex].put(0, 0, data);
					frameLock.notify();
				}
			}
		}
	}


}
