/*
 * Runs a panorama capture in which a motorized dock turns the phone while the camera preview feeds
 * a mosaic builder. onResume opens the back camera and the mosaic, the renderer's surface callback
 * creates the preview SurfaceTexture, and each frame is either drawn plainly or, while capturing,
 * warped and handed to the mosaic. The first frame schedules startCapture, which plans the dock
 * moves and calls advanceStep; advanceStep is then re-entered by a dock command or by a timer and
 * works through optional stop moves, the capturing moves and optional tail moves before
 * finishCapture. Ending a capture builds a quick mosaic for a review image, then a waiting build
 * whose JPEG is saved with an EXIF orientation. Worker threads, the GL queue and the dock
 * callbacks share the busy, stitching, saveRequested, finishing, paused and captureMode flags, and
 * results return to the UI thread as uiHandler messages.
 */
package com.torrodor.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.camera.panorama.MosaicRendererSurfaceView;
import com.android.camera.panorama.CameraDisabledException;
import com.android.camera.panorama.CameraHardwareException;
import com.android.camera.panorama.CameraHolder;
import com.android.camera.panorama.MosaicFrameProcessor;
import com.android.camera.panorama.MosaicRenderer;
import com.android.camera.panorama.Storage;
import com.android.camera.panorama.Util;
import com.torrodor.config.TextFormatter;
import com.torrodor.dock.BleClient;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.device3.DeviceCapabilities;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.device3.SoundPlayer;
import com.torrodor.dialog.RotateDialog;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.ActivityStack;
import com.galnovio.wonderfie.gui.ToggleListener;
import com.galnovio.wonderfie.photo.PhotoUtils;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.FileStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens for SurfaceTexture frames and for the mosaic renderer's surface events; the two
 * ToggleListener callbacks are left empty.
 */
public class PanoramaActivity extends Activity implements
        SurfaceTexture.OnFrameAvailableListener,
        MosaicRenderer.MosaicSurfaceCreateListener, ToggleListener {

    private static final String TAG = "PanoramaActivity";

    /**
     * Public and static, so every planSteps call overwrites it for all readers; it holds the sweep
     * in degrees derived from the step plan.
     */
    public static int panoramaSweepAngle = 360;
	
	/**
	 * Set in beginCapture; saveImage uses it both as the file name prefix and as the image time.
	 */
	private long captureStartTime;
	/**
	 * Non-null only while the stitch-failure dialog exists; both of its buttons clear it.
	 */
	private RotateDialog retryDialog;
	
	/**
	 * Device orientation in degrees as rounded by Util.roundOrientation; kept current by
	 * OrientationListener.
	 */
	private int deviceOrientation;
	/**
	 * Snapshot of deviceOrientation taken when capturing starts, so turning the phone later does
	 * not change the saved orientation.
	 */
	private int captureOrientation;
	/**
	 * Mounting orientation of the back camera, added to captureOrientation when saving.
	 */
	private int sensorOffset;
	int screenRotation;
	/**
	 * True from runAsync until a handler message calls resetBusy; while set, surface changes do
	 * not restart the preview, the mosaic is neither cleared nor re-initialized, and the progress
	 * poller keeps running.
	 */
	private boolean busy;
	/**
	 * Passed to reportProgress by the polling thread; onDestroy sets it only while a waiting
	 * stitch runs.
	 */
	private boolean destroyRequested;
	/**
	 * Set by stopCapture and kept only when a mosaic build was queued; finishCapture leaves
	 * finishing to the stitch path while it is set.
	 */
	private boolean saveRequested = false;
	/**
	 * True only around the waiting buildResult call in stitchInBackground.
	 */
	private boolean stitching = false;
	private boolean paused;
	protected Camera camera;
    /**
     * 0 means no preview is running, 1 means startPreview succeeded.
     */
    private int previewState;
    private int previewWidth;
    private int previewHeight;
    /**
     * Camera field of view in degrees, read in configureParameters; planSteps picks one of the two
     * by display rotation.
     */
    private float horizontalViewAngle;
    private float verticalViewAngle;
	/**
	 * Set by planSteps for one dock type; moveBy then pauses before a reversal, and advanceStep is
	 * paced by stepRunnable instead of by the dock.
	 */
	protected boolean gimbalMode=false;
	/**
	 * Milliseconds per step unit before stepRunnable fires on its own; 0 leaves pacing to dock
	 * command 210.
	 */
	protected long stepDelay = 0;
	int displayRotation;
	/**
	 * Set by planSteps and cleared in onPause; advanceStep does nothing while it is false.
	 */
	protected boolean running = false;

	private MosaicRendererSurfaceView previewView;
	private ProgressBar progressBar;
	private RelativeLayout reviewLayout;
	private ImageView reviewImage;
	private ProgressBar saveProgressBar;
	private SoundPlayer hintPlayer;
	protected DockRemoteManager deviceManager;
    
	private OrientationListener orientationListener;
	private MosaicFrameProcessor mosaicBuilder;
	private RotateLayout rotateLayout;
	/**
	 * Filled on the GL thread from getTransformMatrix and read by preprocess in both frame paths.
	 */
	private float[] textureMatrix;
	
	/**
	 * 0 shows the preview only; 1 feeds warped frames into the mosaic and lets dock status changes
	 * cancel the capture.
	 */
	protected int captureMode;
	private Handler uiHandler;
	private SurfaceTexture previewTexture;
	
	/**
	 * Timed advance posted by moveBy when stepDelay is set; advanceStep removes it first, so a
	 * dock-driven advance and a timed one cannot both run for the same move.
	 */
	private Runnable stepRunnable = new Runnable(){
		@Override
		public void run() {
			advanceStep();
		}
	};
	/**
	 * Never reset, so only the first frame after creation schedules startCapture.
	 */
	private boolean frameRequested = false;
	/**
	 * Set once per run by finishCapture and cleared by startCapture; MSG_FINISH_CAPTURE only
	 * closes the activity while it is set.
	 */
	private boolean finishing = false;
	
	/**
	 * Step plan from planSteps: stopSteps run first, then stepCount capturing moves of stepSize,
	 * then tailSteps; the index and counter fields track progress through each part.
	 */
	protected int stepSize;
	protected int stepCount;
	protected int progressSteps;
	protected int[] stopSteps;
	protected int stopIndex;
	protected int[] tailSteps;
	protected int tailIndex;
	protected int captureModeId;
	
	/**
	 * Signed size of the last move sent; moveBy compares its sign with the next move's sign to
	 * detect a reversal.
	 */
	int lastAngle = 0;

    // Constant values for uiHandler messages.
    private static final int MSG_PANORAMA_READY = 1;
    private static final int MSG_STITCH_FAILED = 3;
    private static final int MSG_PANORAMA_CANCELLED = 4;
    private static final int MSG_HIDE_NAVIGATION_BAR = 5;
    private static final int MSG_FINISH_CAPTURE = 6;
	
	/**
	 * Runs only from handler messages, so busy is cleared on the UI thread after a worker has
	 * reported back.
	 */
	private void resetBusy() {
        busy = false;
    }

    /**
     * Adds the display rotation in degrees to the device orientation. Example: device 90 with
     * ROTATION_0 gives screenRotation 90 and displayRotation 270, so the rotate layout turns;
     * device 180 gives displayRotation 180, which leaves the layout as it was.
     */
    private void updateOrientation() {
        int displayOrientation = 0;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0: //0
                displayOrientation = 0;
                break;
            case Surface.ROTATION_90: //1
                displayOrientation = 90;
                break;
            case Surface.ROTATION_180: //2
                displayOrientation = 180;
                break;
            case Surface.ROTATION_270: //3
                displayOrientation = 270;
                break;
        }
        screenRotation = (deviceOrientation + displayOrientation) % 360;
        displayRotation = (360 - screenRotation) % 360;
        if(displayRotation==270||displayRotation==0){
        	updateRotateLayout();
        }
        if (retryDialog != null) {
            retryDialog.setOrientation(screenRotation);
        }
    }
    
    private void updateRotateLayout() {
        if (rotateLayout != null) {
            rotateLayout.setOrientation(screenRotation);
        }
    }

    // Works out the dock moves for the current capture mode (10, 20 or 40) and dock type.
    private void planSteps() {
    	// Clears the previous plan, so a retry from the failure dialog starts from the first stop
    	// step.
    	progressSteps = 0;
    	tailIndex = 0;
    	stopIndex = 0;
    	stopSteps = null;
    	tailSteps = null;
		running = true;
		gimbalMode=false;
		stepDelay = 0;
    	// Horizontal angle when the display is at 0 or 180, vertical otherwise; a camera that
    	// reports 0 is treated as 60 degrees.
    	float angle = (displayRotation==0 || displayRotation==180) ? horizontalViewAngle:verticalViewAngle;
    	if(angle==0)angle = 60;
    	// && binds tighter than ||, so this reads as (that dock name with version at most 16) or
    	// any dock reported as a gimbal.
    	if("FieBot-Dock".equals(deviceManager.getDockConnection().getName()) && deviceManager.getDockVersion() <= 16 || DeviceCapabilities.isGimbalDockInfo(deviceManager.getDockConnection())){
    		if("GIMBAL_22".equalsIgnoreCase(deviceManager.getDockConnection().getName())){
    			gimbalMode = true;
    			// 180*4 = 720 ms per step unit, so a move of 5 units waits 3600 ms before
    			// stepRunnable advances.
    			stepDelay = 180*4;
    			// Mode 10 takes this half-turn plan on the GIMBAL_22 dock.
    			if(captureModeId == 10){
    	    		// Each capturing move is taken as 30 degrees; the half turn left after the
    	    		// first view is rounded up. Example: angle 60 leaves 120, giving 4 moves and
    	    		// 6-4 = 2 tail moves; angle 50 leaves 130, giving 5 moves and 1 tail move.
    	    		stepSize = 5;
    	    		float remind = 180 - angle;
    	    		stepCount = (int) (remind/30);
    	    		if(remind%30>0)stepCount++;
    	    		tailSteps = new int[6-stepCount];
    	        	for(int i=0;i<tailSteps.length;i++){
    	        		tailSteps[i] = stepSize;
    	        	}

    	    	}
    	    	else if(captureModeId == 20){
    	    		// The remainder only adds a move when it exceeds 10 degrees. Example: angle 60
    	    		// leaves 300, giving 10 moves and 2 tail moves; angle 45 leaves 315, remainder
    	    		// 15, giving 11 moves and 1 tail move.
    	    		stepSize = 5;
    	    		float remind = 360 - angle;
    	    		stepCount = (int) (remind/30);
    	    		if(remind%30>10)stepCount++;
    	    		tailSteps = new int[12-stepCount];
    	        	for(int i=0;i<tailSteps.length;i++){
    	        		tailSteps[i] = stepSize;
    	        	}
    	    	}
    	    	else if(captureModeId == 40){
    	    		// Three backward moves, six forward capturing moves, then three backward
    	    		// moves.
    	    		stopSteps = new int[]{-5,-5,-5};
    	    		stepSize = 5;
    	    		stepCount = 6;
    	    		tailSteps = new int[]{-5,-5,-5};
    	    	}
    		}
    		else{
	    		// Same arithmetic as the branch above but with moves of 9, which moveBy sends as
	    		// single-byte commands.
	    		if(captureModeId == 10){
	    			stepSize = 9;
	    			float remind = 180 - angle;
	    			stepCount = (int) (remind/30);
	    			if(remind%30>0)stepCount++;
	    			tailSteps = new int[6-stepCount];
	    	    	for(int i=0;i<tailSteps.length;i++){
	    	    		tailSteps[i] = stepSize;
	    	    	}
	
	    		}
	    		else if(captureModeId == 40){
	    			stopSteps = new int[]{-9,-9,-9};
	    			stepSize = 9;
	    			stepCount = 6;
	    			tailSteps = new int[]{-9,-9,-9};
	    		}
	    		else if(captureModeId == 20){
	    			stepSize = 9;
	    			float remind = 360 - angle;
	    			stepCount = (int) (remind/30);
	    			if(remind%30>10)stepCount++;
	    			tailSteps = new int[12-stepCount];
	    	    	for(int i=0;i<tailSteps.length;i++){
	    	    		tailSteps[i] = stepSize;
	    	    	}
	    		}
    		}
    	}
    	else{
    		// Moves of 1 unit; the sweep formula below counts each unit as 6 degrees.
    		if(!DeviceCapabilities.isDcMotorInfo(deviceManager.getDockConnection())){
    			if(captureModeId == 10){
    				stepSize = 1;
    				stepCount = 30;
    			}
    			else if(captureModeId == 40){
    				stopSteps = new int[]{-5,-5,-5};
    				stepSize = 1;
    				stepCount = 30;
    				tailSteps = new int[]{-5,-5,-5};
    			}
    			else if(captureModeId == 20){
    				stepSize = 1;
    				// Tail moves fill up to 60 units in chunks of 5 with a shorter last chunk.
    				// Example: angle 60 gives 50 moves and tail [5,5]; angle 47 gives 313/6 = 52
    				// moves, 8 units left, tail [5,3].
    				stepCount = (int) ((360-angle)/6);
    	    		int ts = 60 - stepCount;
    	    		int temp = ts / 5;
    	    		int temp2 = ts % 5;
    	    		if(temp2>0)temp++;
    	    		tailSteps = new int[temp];
    	    		for(int i=0;i<temp;i++){
    	    			if(i==temp-1 && temp2>0)tailSteps[i] = temp2;
    	    			else tailSteps[i] = 5;
    	    		}
    			}
    		}
    		else{
    			// Fixed move counts; mode 20 has no tail here.
    			if(captureModeId == 10){
    				stepSize = 1;
        			stepCount =  16;
    	    	}
    	    	else if(captureModeId == 40){
    	    		stopSteps = new int[]{-5,-5};
    	    		stepSize = 1;
    	    		stepCount = 16;
    	    		tailSteps = new int[]{-5,-5};
    	    	}
    	    	else if(captureModeId == 20){
    	    		stepSize = 1;
    	    		stepCount = 34;
    	    	}
    		}
    	}
    	
    	// Small moves count 6 degrees per unit, others 30 degrees per move. Example: 30 moves of 1
    	// give 180; 4 moves of 5 give 120; 6 moves of 9 give 180. A mode other than 10, 20 or 40
    	// leaves stepCount 0 and a sweep of 0.
    	if(stepSize>=-5 && stepSize<=5){
    		panoramaSweepAngle = stepCount * 6 * stepSize;
    	}
    	else{
    		panoramaSweepAngle = stepCount * 30;
    	}
    }

    
    /**
     * Builds the dialog only once; Yes clears the field and runs startCapture again, Cancel clears
     * it and closes the activity.
     */
    private void showRetryDialog(){
		if(null == retryDialog){
			retryDialog=new RotateDialog(this, R.layout.custom_rotate_dialog);
			retryDialog.setOrientation(screenRotation);
			retryDialog.setContent(TextFormatter.getPanoramaTitle(this, captureModeId),this.getString(R.string.Stitch_fail_retry), 
					this.getString(android.R.string.yes),
					new Runnable(){
						@Override
						public void run() {
							retryDialog=null;
							startCapture();
						}
			}, this.getString(R.string.Cancel),
					new Runnable(){
						@Override
						public void run() {
							retryDialog=null;
							finish();
						}
			});
		}
	}
    
    private void startCapture(){
        // Cleared so finishCapture can run again for this new run.
        finishing = false;
    	if (deviceManager.isDockConnected() && DeviceSettings.isChoiceGimbal(this)){ 
    		deviceManager.getDockConnection().sendSimpleCommand();
        }
    	// Waits on a worker thread so the UI thread is not blocked: while the named dock reports
    	// version 0 or less it polls once a second, and it stops waiting if the connection goes
    	// away.
    	new Thread(new Runnable(){
            @Override
            public void run() {
            	// Old docks report no version until they are ready.
            	while((deviceManager.getDockConnection() != null) && ("FieBot-Dock".equals(deviceManager.getDockConnection().getName()) && deviceManager.getDockVersion() <= 0)){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
            	}
            	
            	// Planning and the first move run on the UI thread one second later, and only if
            	// the activity is not closing; exposure is locked before the first move so the
            	// frames share one exposure.
            	uiHandler.postDelayed(new Runnable(){
        			@Override
        			public void run() {
					   if (!PanoramaActivity.this.isFinishing()) {
						   PanoramaActivity.this.planSteps();
						   PanoramaActivity.this.lockExposure();
						   PanoramaActivity.this.advanceStep();
					   }
        			}
        		}, 1000);
            }
    	}).start();
    }
    
    /**
     * Returns x if x is between min and max; otherwise, it returns max or min
     * depending on which one is closest.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }
    
	/**
	 * Returns null when there is no data or Storage.addImage fails; on success the path is rebuilt
	 * from the same prefix to write EXIF data and start a media scan.
	 */
	private Uri saveImage(byte[] imageData, int w, int h, int orientation) {
        Uri uri = null;
        if (imageData != null) {
            String Prefix="fiebot_" + captureStartTime + "_pano";

            uri = Storage.addImage(
				this.getContentResolver(),FileStorage.getCameraDir(), Prefix, captureStartTime, null
				, orientation, imageData, w, h);

            if (uri != null) {
		    	String filepath=Storage.generateFilepath(FileStorage.getCameraDir(),Prefix);
                // Orientation 0 needs no EXIF tag; other values must be 90, 180 or 270, since
                // orientationToExif throws AssertionError on anything else.
                if(orientation!=0){
                	ExifInterface exif;
					try {
						exif = new ExifInterface(filepath);
						exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientationToExif(orientation));
						exif.saveAttributes();
					} catch (IOException e) {
						Log.e(TAG, "cannot set exif data: " + filepath);
					}
                }
                AppUtils.scanImages(WFApp.getInstance(), new String[]{filepath}, true);
                PhotoUtils.notifyPhotosChanged();
            }
        }
        return uri;
	}
    
    /**
     * A null bitmap keeps the image already shown; either way the save progress bar replaces the
     * capture progress bar.
     */
    private void showReview(Bitmap bitmap) {
        if (bitmap != null) {
            reviewImage.setImageBitmap(bitmap);
        }
        reviewLayout.setVisibility(View.VISIBLE);

        saveProgressBar.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }
	
    /**
     * Releases the camera before rethrowing, so a failed setup leaves no camera open.
     */
    private void setPreviewTexture(SurfaceTexture surface) {
        try {
            camera.setPreviewTexture(surface);
        } catch (Throwable ex) {
            releaseCamera();
            throw new RuntimeException("setPreviewTexture failed", ex);
        }
    }
    
    private void configureParameters(Camera.Parameters parameters) {
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

        // Select preview size.
        if (!chooseSize(previewSizes, true, true)) {
            Log.w(TAG, "No 4:3 ratio preview size supported.");
            if (!chooseSize(previewSizes, false, true)) {
                Log.w(TAG, "Can't find a supported preview size smaller than 960x720.");
                chooseSize(previewSizes, false, false);
            }
        }
        Log.v(TAG, "preview h = "+previewHeight+" , w = "+previewWidth);
        
        parameters.setPreviewSize(previewWidth, previewHeight);
        List<int[]> fps = parameters.getSupportedPreviewFpsRange();
        // Takes the last range in the supported list, for both the minimum and the maximum.
        int previewMinFps= fps.get(fps.size() - 1)[0];
        int previewMaxFps= fps.get(fps.size() - 1)[1];
        parameters.setPreviewFpsRange(previewMinFps,previewMaxFps);
        Log.v(TAG, "preview fps: " + previewMinFps + ", " + previewMaxFps);

        // Focus mode preference is continuous video, then continuous picture, then auto with a
        // centered focus area.
        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        String mFocusMode = null;
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            mFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            parameters.setFocusMode(mFocusMode);
        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            mFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
            parameters.setFocusMode(mFocusMode);
        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            mFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
            parameters.setFocusMode(mFocusMode);
            if (!applyFocusAreas(createFocusAreas())) {
                parameters.setFocusMode(mFocusMode);
            }
        }

        // Set video hint to false so that warping feedback is possible.
        parameters.setRecordingHint(false);
        
        // Stored for planSteps, which turns the field of view into a number of moves.
        horizontalViewAngle = parameters.getHorizontalViewAngle();
        verticalViewAngle = parameters.getVerticalViewAngle();
    }
    
    private void runAsync(Thread runnable) {
        // busy is set before the thread starts, so callers see it as soon as runAsync returns.
        busy = true;
        runnable.start();
    }
    
    /**
     * Works on fresh parameters read from the camera, not on the ones being configured. Focus
     * areas are set only in auto or macro focus on a camera that supports them, metering areas
     * whenever supported; the result says whether focus areas were set, and it is false with no
     * camera.
     */
    private boolean applyFocusAreas(List<Camera.Area> areas) {
        boolean stateChanged = false;
        if (camera == null) return false;
        Camera.Parameters params = camera.getParameters();
        if (params.getMaxNumFocusAreas() != 0 && isAutoFocus()) {
            params.setFocusAreas(areas);
            stateChanged = true;
            if (params.getMaxNumMeteringAreas() != 0) {
                params.setMeteringAreas(areas);
            }
        } else {
            if (params.getMaxNumMeteringAreas() != 0) {
                params.setMeteringAreas(areas);
            }
        }
        camera.setParameters(params);
        return stateChanged;
    }
    
    private boolean chooseSize(List<Camera.Size> supportedPreviewSizes, boolean onlyValues43, boolean onlyBelowMaxPreviewSize) {
        boolean sizeSelected = false;
        // 960x720 pixels
        int finalDiff = 691200;

        for (Camera.Size size : supportedPreviewSizes) {
            // Compares areas with 691200 = 960*720. Example: 640x480 differs by 383880 and passes
            // the 4:3 test because 4*480 == 3*640; 960x720 differs by 0 and wins. Sizes that
            // differ by 691200 or more, such as 1920x1080, are never chosen, and ties keep the
            // first size seen.
            int areaDiff = 691200 - size.height * size.width;
            if (onlyBelowMaxPreviewSize && areaDiff < 0) continue;
            if (onlyValues43 && 4 * size.height != 3 * size.width) continue;
            if (Math.abs(areaDiff) < finalDiff) { // smaller diff from max size
                finalDiff = Math.abs(areaDiff);
                previewWidth = size.width;
                previewHeight = size.height;
                sizeSelected = true;
            }
        }
        return sizeSelected;
    }

    private void applyParameters(Camera.Parameters param) {
        camera.setParameters(param);
    }

    /**
     * Maps 0, 90, 180 or 270 degrees to the EXIF orientation constant as a decimal string; any
     * other value throws AssertionError.
     */
    private static String orientationToExif(int orientation) {
        int exif = -1;
        switch (orientation) {
            case 0:
                exif = ExifInterface.ORIENTATION_NORMAL;
                break;
            case 90:
                exif = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case 180:
                exif = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case 270:
                exif = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            default:
                throw new AssertionError("invalid: " + orientation);
        }
        return String.valueOf(exif);
    }
    
    private void findViews() {
    	RelativeLayout mainLayout =(RelativeLayout) findViewById(R.id.capture_layout);
        previewView = (MosaicRendererSurfaceView) findViewById(R.id.camera_preview);
        // Registers this activity for the renderer's surface callbacks, which create
        // previewTexture.
        previewView.getRenderer().setMosaicSurfaceCreateListener(this);
        rotateLayout = (RotateLayout) findViewById(R.id.rotate_layout);
        progressBar = (ProgressBar) findViewById(R.id.pano_progress_bar);
         
        reviewLayout= (RelativeLayout) findViewById(R.id.review_layout);
        reviewImage = (ImageView) findViewById(R.id.iv_review);

        saveProgressBar = (ProgressBar) findViewById(R.id.save_progress_bar);
        saveProgressBar.setMax(100);
    }
    
    /**
     * Creates the dock manager and sends op6 at once when a dock is already connected.
     */
    private void initDevice() {
        // Check device
        deviceManager = new DockRemoteManager(this);

        if (deviceManager.isDockConnected()) {
            deviceManager.getDockConnection().sendOp6();
        }
    }
    
    /**
     * Run on each onResume. Dock command 210 drives the next move; any status change cancels and
     * closes when the dock is gone or a capture is running; remote commands other than 61 and 92
     * close the activity.
     */
    private void registerCallbacks() {
        if (deviceManager != null) {
            deviceManager
                    .setDockCommandListener(new DockRemoteManager.CommandListener() {
                        @Override
                        public boolean acceptPacket(byte[] assemblingPacket) {
                            return false;
                        }

                        @Override
                        public void onCommand(int command, byte[] data) {
                            if (command == 210) {
                                advanceStep();
                            }
                        }
                    });

            deviceManager.addDockStatusListener(new BleClient.StatusListener() {
                @Override
                public void onStatus(int status) {
                    if (!deviceManager.isDockConnected()||captureMode == 1) {
                        stopCapture(true);
                        finish();
                    }
                }
            });

            deviceManager.setRemoteCommandListener(new DockRemoteManager.CommandListener() {
                @Override
                public boolean acceptPacket(byte[] packet) {
                    return false;
                }

                @Override
                public void onCommand(int command, byte[] data) {
                    switch (command) {
                        case 61:
                        case 92:
                            break;

                        default:
                            finish();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Order matters: the camera must be open before its parameters are read, configured and
     * written back; focus areas go on last because applyFocusAreas reads the applied focus mode.
     */
    private void setupCamera() throws CameraHardwareException, CameraDisabledException {
        acquireCamera();
        Camera.Parameters param = camera.getParameters();
        configureParameters(param);
        applyParameters(param);
        if (isAutoFocus() || Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(param.getFocusMode())) {
            applyFocusAreas(createFocusAreas());
        }
    }
    
    /**
     * Resets previewState, so a later startPreview does not try to stop a preview on a released
     * camera.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallbackWithBuffer(null);
            CameraHolder.instance().release();
            camera = null;
            previewState = 0;
        }
    }
    
    /**
     * Always the back camera; its mounting orientation is kept for the saved image.
     */
    private void acquireCamera() throws CameraHardwareException, CameraDisabledException {
        int id = CameraHolder.instance().getBackCameraId();
        camera = Util.openCamera(this, id);
        sensorOffset = Util.getCameraOrientation(id);
    }
    
    /**
     * Runs the restart on the UI thread, and skips it while paused or while a worker holds the
     * mosaic.
     */
    @Override
    public void onMosaicSurfaceChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!paused  && !busy) {
                    startPreview();
                }
            }
        });
    }
    
    /**
     * Replaces and releases any earlier texture; the frame listener is attached only while
     * resumed, and resetViews attaches it again later.
     */
    @Override
    public void onMosaicSurfaceCreated(final int textureId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (previewTexture != null) {
                    previewTexture.release();
                }
                previewTexture = new SurfaceTexture(textureId);
                if (!paused) {
                    previewTexture.setOnFrameAvailableListener(PanoramaActivity.this);
                }
            }
        });
    }

    /**
     * A 400x400 square from -200 to 200 around the center of the -1000..1000 camera space, weight
     * 1000; the clamps keep the edges within that space.
     */
    private List<Camera.Area> createFocusAreas() {
        Rect touchRect = new Rect();

        // Area around the center of the -1000..1000 camera space.
        final int centerX = 0;
        final int centerY = 0;

        touchRect.left = clamp(centerX - 200, -1000, 1000);
        touchRect.top = clamp(centerY - 200, -1000, 1000);
        touchRect.right = clamp(centerX + 200, -1000, 1000);
        touchRect.bottom = clamp(centerY + 200, -1000, 1000);

        ArrayList<Camera.Area> focusList = new ArrayList<Camera.Area>();
        (focusList).add(new Camera.Area(touchRect, 1000));

        return focusList;
    }

    private boolean isAutoFocus() {
        if (camera != null) {
            String focusMode = camera.getParameters().getFocusMode();
            return focusMode != null && (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)
                    || focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO));
        }
        return false;
    }

    /**
     * Stops a running preview first; a failed start releases the camera and rethrows, and
     * previewState becomes 1 only after success.
     */
    private void startPreview() {
        if (previewState != 0) {
            stopPreview();
        }

        camera.setDisplayOrientation(0);
        
        setPreviewTexture(previewTexture);

        try {
            Log.v(TAG, "startPreview");
            camera.startPreview();
        } catch (Throwable ex) {
            releaseCamera();
            throw new RuntimeException("startPreview failed", ex);
        }
        previewState = 1;
    }
    
    /**
     * previewState is reset even with no camera, so the state always reads stopped afterwards.
     */
    private void stopPreview() {
        if (camera != null && previewState != 0) {
            Log.v(TAG, "stopPreview");
            camera.stopPreview();
        }
        previewState = 0;
    }

    /**
     * Called from the mosaic progress listener; the bar shows moves made out of stepCount, the
     * maximum set in beginCapture.
     */
    private void renderFrame() {
    	previewView.setReady();
    	previewView.requestRender();
    	progressBar.setProgress(progressSteps);
    }
    
    /**
     * Also runs after every handler message, so a clear skipped while a worker was busy happens
     * once resetBusy has run.
     */
    private void pauseMosaic() {
        if (paused && !busy) {
            mosaicBuilder.clear();
        }
    }
    
    private void resumeMosaic() {
        if (!paused && !busy) {
            // Created once from the preview size of the first resume; later resumes re-initialize
            // the same instance.
            if (mosaicBuilder == null) {
                mosaicBuilder = new MosaicFrameProcessor(previewWidth, previewHeight, computeBufferSize());
            }
            mosaicBuilder.initialize();
        }
    }

    /**
     * Back to preview-only mode; also re-attaches the frame listener that stopCapture removed, so
     * it needs mosaicBuilder and previewTexture to exist.
     */
    private void resetViews() {
        captureMode = 0;
        reviewLayout.setVisibility(View.GONE);
        saveProgressBar.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        mosaicBuilder.reset();
        previewTexture.setOnFrameAvailableListener(this);
    }
    
    private void restartCapture() {
        resetViews();
        if (!paused) {
            startPreview();
        }
    }
    
    /**
     * Result of a mosaic build: the no-argument form marks failure with valid false; the other
     * holds JPEG bytes and their size.
     */
    private class CaptureResult {
        public final byte[] data;
        public final int width;
        public final int height;
        public final boolean valid;

        public CaptureResult() {
            this.data = null;
            this.width = 0;
            this.height = 0;
            this.valid = false;
        }

        public CaptureResult(byte[] data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
            this.valid = true;
        }
    }
    
    /**
     * Stops capturing frames and, unless cancelled or already busy, starts
     * building the panorama in the background.
     *
     * @param cancelled Should the process be cancelled or prepared for final
     *            stitching
     */
    protected void stopCapture(boolean cancelled) {
        // Set before anything else and cleared below when no build is queued, so finishCapture
        // only defers to a build that really exists.
        saveRequested = true;
        captureMode = 0;
        mosaicBuilder.setProgressListener(null);
        stopPreview();

        // We want no more captured frames as we is stitching them.
        previewTexture.setOnFrameAvailableListener(null);

        // When a worker is already busy it owns the mosaic, so no second build starts.
        if (cancelled || busy) {
            saveRequested = false;
        } else {
            // Queue an async task to generate the panorama image.
            runAsync(new Thread(){
                @Override
                public void run() {
                    // Quick non-waiting build for the review image; a null result is reported as a
                    // stitch failure here, unlike stitchInBackground, where null means cancelled.
                    CaptureResult result = buildResult( /* wait */ false);
                    if (result != null && result.valid) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(result.data, 0, result.data.length);
                        uiHandler.sendMessage(uiHandler.obtainMessage(MSG_PANORAMA_READY, bitmap));
                    } else {
                        uiHandler.sendMessage(uiHandler.obtainMessage(MSG_STITCH_FAILED));
                    }
                }
            });
        }
    }
    
    /**
     * Builds the final mosaic as a JPEG.
     * @param waitUntilDone whether to wait for the stitcher to finish.
     * @return null if stitcher was destroyed, valid == false if failed, or final result.
     */
    public CaptureResult buildResult( boolean waitUntilDone) {
        final int result = mosaicBuilder.createMosaic(waitUntilDone);
        if (result == -2) {
            return null;
        }

        if (result == -1) {
            return new CaptureResult();
        }

        // Make the final result.
        byte[] finalMosaicNV21 = mosaicBuilder.getFinalMosaicNV21();
        if (finalMosaicNV21 == null) {
            Log.e(TAG, "getFinalMosaicNV21() returned null.");
            return new CaptureResult();
        }

        // The last 8 bytes hold the width and height of the mosaic.
        int imLength = finalMosaicNV21.length - 8;
        // Big-endian ints from the trailer; only the first byte is left unmasked, so it carries
        // the sign. Example: bytes 00 00 05 00 give 1280.
        int W = ((finalMosaicNV21[imLength + 0] << 24) + ((finalMosaicNV21[imLength + 1] & 0xFF) << 16) + ((finalMosaicNV21[imLength + 2] & 0xFF) << 8) + (finalMosaicNV21[imLength + 3] & 0xFF));
        int H = ((finalMosaicNV21[imLength + 4] << 24) + ((finalMosaicNV21[imLength + 5] & 0xFF) << 16) + ((finalMosaicNV21[imLength + 6] & 0xFF) << 8) + (finalMosaicNV21[imLength + 7] & 0xFF));
        Log.v(TAG, "ImLength = " + imLength + ", W = " + W + ", H = " + H);
        if (W <= 0 || H <= 0) {
            Log.e(TAG, "width|height <= 0!!, len = " + imLength + ", W = " + W + ", H = " + H);
            return new CaptureResult();
        }

        // The whole array, trailer included, is passed; only the W by H pixels it describes are
        // read for the JPEG, at quality 100.
        YuvImage yuvimage = new YuvImage(finalMosaicNV21, ImageFormat.NV21, W, H, null);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        yuvimage.compressToJpeg(new Rect(0, 0, W, H), /* quality */ 100, stream);

        try {
            stream.close();
        } catch (Exception e) {
            Log.e(TAG, "Exception in storing final mosaic", e);
            return new CaptureResult();
        }

        return new CaptureResult(stream.toByteArray(), W, H);
    }
    
    /**
     * Lock the auto-exposure and auto-white-balance values.
     */
    public void lockExposure() {
        // Does nothing without a camera, and locks only what the camera supports.
        if (camera != null) {
            Camera.Parameters param = camera.getParameters();
            if (param.isAutoExposureLockSupported()) {
                param.setAutoExposureLock(true);
            }
            if (param.isAutoWhiteBalanceLockSupported()) {
                param.setAutoWhiteBalanceLock(true);
            }
            camera.setParameters(param);
        }
    }
    
    protected void moveBy(final int steps) {
        // Shares the activity monitor with onFrameAvailable, so dock moves and frame handling do
        // not interleave.
        synchronized (this) {
            if (deviceManager.isDockConnected()) {
            	if(gimbalMode){
            		// Changing direction: wait before sending the move.
	            	if((lastAngle*steps)<0){
	            		if(deviceManager.getDockConnection().sendOp41()){
	            			uiHandler.postDelayed(new Runnable(){
	                			@Override
	                			public void run() {
	                				moveBy(lastAngle = steps);
	                			}
	                		},60);
	            		}
	            		else uiHandler.postDelayed(new Runnable(){
                			@Override
                			public void run() {
                				moveBy(steps);
                			}
                		},60);
	            		return;
	            	}
            	}
            	lastAngle = steps;
                // Moves of exactly 9 or -9 use single-byte commands, other sizes send the
                // magnitude as an int with the same byte, and a move of 0 sends nothing.
                if (steps == 9) {
                    deviceManager.getDockConnection().sendByteCommand((byte)33);
                } else if (steps == -9) {
                    deviceManager.getDockConnection().sendByteCommand((byte)35);
                }
                else if(steps>0){
            		deviceManager.getDockConnection().sendByteIntCommand((byte)33,steps);
            	}
            	else if(steps <0){
            		deviceManager.getDockConnection().sendByteIntCommand((byte)35,-steps);
            	}

                // Example: stepDelay 720 and a move of -5 schedule the next advance in 3600 ms.
                if(stepDelay>0)uiHandler.postDelayed(stepRunnable, stepDelay * Math.abs(steps));
            }
        }
    }
    
    // Estimate how big our internal buffers should be. Note, this may be wildly inaccurate if the
    // driver decides to pad the image lengths for whatever reason, however it is a good first
    // estimate for the buffer sizes.
    public int computeBufferSize() {
        PixelFormat pixelFormat = new PixelFormat();
        PixelFormat.getPixelFormatInfo(camera.getParameters().getPreviewFormat(), pixelFormat);
        // Example: 960x720 at 12 bits per pixel gives 1036800 + 32 = 1036832 bytes. The camera
        // must be open.
        int frameSize = previewWidth * previewHeight * pixelFormat.bitsPerPixel /8 + 32; //We unfortunately have no choice but to pad it to be large enough.
        return frameSize;
    }

    @Override
    public void onReset() {
        // not used
    }

    @Override
    public void onToggle(boolean snapped) {
        // not used
    }
    
    /**
     * Runs from advanceStep on the first capturing move. Switching to mode 1 sends frames through
     * the warped path; the progress listener stops the capture when the mosaic reports done and
     * redraws otherwise.
     */
    protected void beginCapture(){
    	destroyRequested = false;
        captureStartTime = System.currentTimeMillis();

        captureMode = 1;
        mosaicBuilder.setProgressListener(new MosaicFrameProcessor.ProgressListener() {
            @Override
            public void onProgress(boolean done, float motionSpeed, float motionDirectionX, float motionDirectionY, float motionDirectionScore) {
                if (done) {
                    stopCapture(false);
                }
                else {
                    renderFrame();
                }
            }
        });

        progressBar.setProgress(0);
        progressBar.setMax(stepCount);
        progressBar.setVisibility(View.VISIBLE);
        captureOrientation = deviceOrientation;
        progressSteps = 0;
        
        // The start sound plays only when the shutter-sound preference is off.
        if (hintPlayer != null && !PreferenceStore.getShutterSound(this)) {
            hintPlayer.playSound(6);
        }
    }
    
    /**
     * Preview-only path: draws the frame without feeding the mosaic.
     */
    public void showUnwarpedFrame() {
        previewView.setWarping(false);
        previewView.preprocess(textureMatrix);
        previewView.setReady();
        previewView.requestRender();
    }

    /**
     * Capture path: waits until the warped frame has been copied from the GPU before processFrame,
     * so the mosaic reads a complete frame.
     */
    public void showWarpedFrame() {
        previewView.setWarping(true);
        previewView.preprocess(textureMatrix);
        previewView.lockPreviewReadyFlag();
        previewView.transferGPUtoCPU();
        previewView.waitUntilPreviewReady();
        mosaicBuilder.processFrame();
    }
	
	@Override
	public void finish() {
		this.overridePendingTransition(0,0);
	    super.finish();
	    ActivityStack.getInstance().remove(this);
	}
    
    /**
     * Polls every 100 ms until busy clears, posting progress to the UI thread only while a handler
     * exists and the activity is not closing.
     */
    public void startProgressPolling() {
        saveProgressBar.setProgress(0);
        new Thread(){

            @Override
            public void run() {
                while (busy) {
                    Log.e("","");
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (busy) {
                        final int progress = mosaicBuilder.reportProgress(true, destroyRequested);
                        if (null != uiHandler && !isFinishing()) {
                            uiHandler.post(new Runnable(){
                                @Override
                                public void run() {
                                    saveProgressBar.setProgress(progress);
                                }
                            });
                        }
                    }
                }
            }
        }.start();
    }
	
    
    /**
     * Starts after MSG_PANORAMA_READY cleared busy, so runAsync can set it again for the full
     * build.
     */
    public void stitchInBackground() {
        runAsync(new Thread() {
            @Override
            public void run() {
                stitching = true;
                // The build is now running, so finishCapture no longer needs to wait on
                // saveRequested; stitching covers the rest.
                saveRequested = false;
                CaptureResult result = null;
                try {
                    result = buildResult(/* wait */ true);
                } finally {
                    stitching = false;
                }
                
                // A destroyed stitcher counts as cancelled and a failed build as a stitch failure;
                // a good result is saved, then the activity is told to finish.
                if (result == null) {
                    uiHandler.sendEmptyMessage(MSG_PANORAMA_CANCELLED);
                } else if (!result.valid) {
                	Log.i("pano_debug", "合成失败");
                    uiHandler.sendEmptyMessage(MSG_STITCH_FAILED);
                } else {
                	// Example: captured at 90 with a sensor offset of 90 gives 180.
                	int orientation = (captureOrientation + sensorOffset) % 360;
                	saveImage(result.data, result.width, result.height, orientation);
                    uiHandler.sendEmptyMessage(MSG_FINISH_CAPTURE);
                }
            }
        });
        // Started after runAsync, so busy is already true when the poller first checks it.
        startProgressPolling();
    }
	
	/**
	 * Each call sends at most one move and returns; the next call comes from dock command 210,
	 * from stepRunnable, or from the delayed runnables below. The first call after planSteps
	 * starts capturing once the stop moves are done.
	 */
	protected void advanceStep() {
		uiHandler.removeCallbacks(stepRunnable);
		if(!running)return;
		if(stopSteps!=null && stopIndex<stopSteps.length){
			// This dock type gets one triple command instead of the stop moves; clearing stopSteps
			// lets the re-entry three seconds later go on to the capturing moves.
			if(DeviceCapabilities.isPicbotDockBle(deviceManager.getDockConnection())){
				stopSteps = null;
				deviceManager.getDockConnection().sendOp39Triple(1, 0, 1);
				uiHandler.postDelayed(new Runnable(){
        			@Override
        			public void run() {
        				deviceManager.getDockConnection().sendOp41();
        				advanceStep();
        			}
        		},3000);
				return;
			}
			else{
				moveBy(stopSteps[stopIndex]);
				stopIndex++;
				return;
			}
		}
		else if(progressSteps < stepCount){
        	// progressSteps is 0 only on the first capturing move, so beginCapture runs once per
        	// run.
        	if(progressSteps == 0)beginCapture();
        	moveBy(stepSize);
            progressSteps++;
            return;
        }
        else if(tailSteps!=null && tailIndex<tailSteps.length){
        	if(tailIndex==0 && captureMode == 1){// stop the panorama capture while the dock keeps turning
        		stopCapture(false);
        	}
        	// Same replacement for the tail moves with a 2.5 second wait; with tailSteps null the
        	// re-entry reaches finishCapture, and captureMode is already 0, so stopCapture is not
        	// called again.
        	if(DeviceCapabilities.isPicbotDockBle(deviceManager.getDockConnection())){
				tailSteps = null;
				deviceManager.getDockConnection().sendOp39Triple(1, 0, 1);
				uiHandler.postDelayed(new Runnable(){
        			@Override
        			public void run() {
        				deviceManager.getDockConnection().sendOp41();
        				advanceStep();
        			}
        		},2500);
				return;
			}
			else{
				moveBy(tailSteps[tailIndex]);
				tailIndex++;
				return;
			}
        }
        else if(tailSteps == null && captureMode == 1){// stop the panorama capture at the end of the turn
        	stopCapture(false);
        }
        // Reached once all parts of the plan are used up; a plan with no moves comes straight
        // here.
        finishCapture();
	}
    
    /**
     * Runs at most once per run. The dock is refreshed and, 60 ms later, sent op47Alt when the
     * gimbal choice is set. While a build is queued or stitching, the stitch path sends
     * MSG_FINISH_CAPTURE itself.
     */
    protected void finishCapture(){
    	if(finishing)return;
    	finishing = true;
    	if(deviceManager.isDockConnected()) {
    		deviceManager.refreshDock();
	    	uiHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					if(deviceManager.isDockConnected() && DeviceSettings.isChoiceGimbal(PanoramaActivity.this)){
			    		deviceManager.getDockConnection().sendOp47Alt();
			    	}
				}
	    	},60);
    	}
    	if (saveRequested || stitching) {
    		return;
    	}
    	uiHandler.sendEmptyMessage(MSG_FINISH_CAPTURE);
    }
    
    private class OrientationListener extends OrientationEventListener {
        public OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Unknown readings are ignored, and layout updates happen only when the rounded value
            // changes.
            if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
            int newOrientation = Util.roundOrientation(orientation,
                    deviceOrientation);
            if (deviceOrientation != newOrientation) {
                deviceOrientation = newOrientation;
                updateOrientation();
            }
        }
    }
    
	@Override
	protected void onCreate(Bundle bundle) {
		// Pushed before any other setup; finish removes it again.
		ActivityStack.getInstance().push(this);
		super.onCreate(bundle);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.gw_activity_pano);
        // Any mode other than 10, 20 or 40, including the default 0, plans no moves, so the run
        // goes straight to finishCapture.
        this.captureModeId = this.getIntent().getIntExtra("mode", 0);
        orientationListener = new OrientationListener(this);
        textureMatrix = new float[16];
        getResources().getColor(R.color.pano_progress_indication);
        getResources().getColor(R.color.pano_progress_indication_fast);
        findViews();
        updateOrientation();
        initDevice();
        hintPlayer=new SoundPlayer(this);
        // Sound ids 6 and 7 are played at the start and end of a capture.
        hintPlayer.loadSound(6, R.raw.gw_panorama_start);
        hintPlayer.loadSound(7, R.raw.gw_panorama_end);
		// Created on the UI thread, so every worker result and delayed step below runs there.
		uiHandler=new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Clears the save and busy flags, returns to preview and offers a retry.
                    case MSG_STITCH_FAILED:
                    	saveRequested = false;
                        resetBusy();
						restartCapture();
                    
                        showRetryDialog();
                    	break;
                        
                    case MSG_PANORAMA_CANCELLED:
                        // No dialog to dismiss.
                        resetBusy();
						restartCapture();
                        break;

                    case MSG_HIDE_NAVIGATION_BAR:
                        // Lets the screen turn off again.
                        PanoramaActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        break;
                        
                    // busy is cleared before stitchInBackground so the full build can claim it
                    // again.
                    case MSG_PANORAMA_READY:
                    	resetBusy();
                        showReview((Bitmap) msg.obj);
                        stitchInBackground();
                        break;

                    case MSG_FINISH_CAPTURE:
                    	// Only acts once finishCapture has run, so a stitch that ends first does
                    	// not close the activity early.
                    	if(finishing){
                    		if(hintPlayer != null && !PreferenceStore.getShutterSound(PanoramaActivity.this))hintPlayer.playSound(7);
                    		
                    		resetBusy();
                    		mosaicBuilder.reset();
                    		finish();
                    	}
                        break;

                }
				pauseMosaic();
            }
        };
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Flag read by the polling thread while a waiting stitch is still running.
        if (stitching) destroyRequested = true;
    }
    
	@Override
	public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Frames arriving while paused are dropped, both here and again on the GL queue.
        if (paused) { // we're not supposed to be handling raw callbacks.
            return;
        }
		// The texture update runs on the GL thread, where the texture belongs; the matrix it fills
		// is used by the frame paths below.
		previewView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (paused) {  // we're shutting down or not in mosaic mode.
                    return;
                }
                previewTexture.updateTexImage();
                previewTexture.getTransformMatrix(textureMatrix);
            }
        });
		
		if(captureMode == 0){
			showUnwarpedFrame();
		}
		else{
        	showWarpedFrame();
		}
        
        // The first frame starts the capture after a short delay.
        if(!frameRequested){
        	frameRequested = true;
        	uiHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					if (!PanoramaActivity.this.isFinishing()) {
						PanoramaActivity.this.startCapture();
					}
				}
        	},1000);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Set first, so frame callbacks and GL events stop before the camera goes.
        paused = true;
        
        // A running capture is cancelled without building a mosaic, and the views return to
        // preview mode.
        if(captureMode == 1) {
        	stopCapture(true);
        	resetViews();
        }
        finishCapture();
        releaseCamera();
        previewView.onPause();
        pauseMosaic();
        orientationListener.disable();
		
        // Later dock commands and timers can no longer move the dock.
        running = false;
        
        System.gc();
    }
	
	@Override
    protected void onResume() {
		super.onResume();
        paused = false;
		
        // Listeners are set on every resume, before the camera is opened.
        registerCallbacks();

        if(deviceManager != null)deviceManager.disconnectRemote();

        orientationListener.enable();

        // Starts in preview-only mode; camera failures close the activity, and the preview view
        // resumes only after the camera and mosaic are ready.
        captureMode = 0;
        try {
            setupCamera();
            resumeMosaic();
            previewView.onResume();
        } catch (CameraDisabledException e) {
            Log.e(TAG, "Camera disabled", e);
            finish();
        } catch (CameraHardwareException e) {
            Log.e(TAG, "Cannot open camera", e);
            finish();
        }
    }
	
	@Override
    protected void onStop() {
        super.onStop();
        // Drops queued dock work once the activity is no longer visible.
        if(deviceManager != null)deviceManager.cancelPendingTasks();
    }
}
