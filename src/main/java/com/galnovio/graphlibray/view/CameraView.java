/*
 * Runs an Android camera preview on a SurfaceView and adds touch focus, a focus indicator,
 * face-triggered timed capture and automatic exposure correction. Surface callbacks drive
 * startCamera and stopCamera, which pick preview and picture sizes, apply parameters and start a
 * FrameWorker thread that shares two frame buffers with onPreviewFrame. The worker measures frame
 * brightness, and after ten matching readings setExposure moves exposure compensation. Face
 * callbacks feed a window of recent faces; once they stay still, a three-second countdown runs and
 * takePhoto shoots. The JPEG is passed to the CameraListener after the camera is stopped.
 * findCameras must run before the surface appears so a camera id is chosen.
 */
package com.galnovio.graphlibray.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.galnovio.graphlibray.GraphManager;
import com.galnovio.wonderfie.activity.ActivityStack;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.ImageDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PictureCallback, Camera.AutoFocusCallback, Camera.PreviewCallback, Camera.FaceDetectionListener {

    /**
     * 屏幕方向
     */
    private static final int ScreenOrientationPortrait = 2015071400;
    /**
     * setScreenOrientation accepts only these two codes; portrait adds a 90 degree display
     * rotation, changes the setRotate conversion and rotates the face matrix.
     */
    private static final int ScreenOrientationLandscape = 2015071401;

    /**
     * Surface 状态
     */
    private static final int SurfaceStateCreated = 2015050400;
    /**
     * Follows the SurfaceHolder callbacks; startCamera, startFocus, onTouchEvent and onDraw all do
     * nothing while the state is Destroyed.
     */
    private static final int SurfaceStateChanged = 2015050401;
    private static final int SurfaceStateDestroyed = 2015050402;

    /**
     * 抓拍状态值
     */
    private static final int CaptureStateNone = 2015071700;
    /**
     * None means no countdown, WaitCapture means a countdown is running, Capture means it finished
     * and takePhoto was issued; once in Capture, addFace neither starts nor cancels countdowns
     * until enableFaceDetection resets the state.
     */
    private static final int CaptureStateWaitCapture = 2015071701;
    private static final int CaptureStateCapture = 2015071702;

    private int screenOrientation = ScreenOrientationLandscape;

    /**
     * -1 means findCameras found no camera with that facing; cameraId is the camera that
     * startCamera opens.
     */
    private int frontCameraId = -1;
    private int backCameraId = -1;
    private int cameraId = -1;
    /**
     * 屏幕尺寸
     */
    private int screenWidth, screenHeight;
    /**
     * Divides touch coordinates in buildFocusAreas; at 1, view pixels map directly onto preview
     * pixels.
     */
    private float scale = 1f;

    /**
     * 拍照声音资源
     */
    private int cameraSoundRes = -1;
    /**
     * 预览角度（坐标变换）
     */
    private int rotation = 0;

    private SurfaceHolder surfaceHolder;

    private Camera camera;
    private CameraListener callback;
    /**
     * Set after the first successful startCamera and never cleared here; it limits onCameraReady
     * to one call, enables takePhoto, makes switchCamera restart, and makes later surfaceChanged
     * calls start the camera on the caller's thread.
     */
    private boolean previewStarted = false;
    /**
     * Read from the supported focus-mode list on each start; takePhoto uses it to decide whether
     * to focus before shooting, while touch focus checks the current mode through
     * supportsAutoFocus instead.
     */
    private boolean autoFocusSupported = false;

    private int surfaceState = SurfaceStateDestroyed;
    /**
     * 选择最接近屏幕宽高的尺寸
     */
    private boolean pictureSizeLimited = false;

    /**
     * Set by updateSizes on each start; both are reported to the listener again along with the
     * captured JPEG.
     */
    private Camera.Size previewSize, pictureSize;
    /**
     * A 4:3 size from pickSizeByAspect, chosen whatever pictureSizeLimited is; it is exposed only
     * through getBeautySize.
     */
    private Camera.Size beautySize;

    /**
     * 对焦
     **/
    private static final int FocusStateFocusing = 0;
    private static final int FocusStateSuccess = 1;
    private static final int FocusStateFail = 2;
    private static final int FocusStateNone = 3;
    /**
     * Drives the indicator in onDraw; focusStartTime stays -1 while focusing and otherwise holds
     * the time the result arrived, and the indicator is hidden one second after it.
     */
    private int focusState = FocusStateNone;
    private long focusStartTime = -1;
    private Paint framePaint;
    /**
     * Set once a gesture has more than one pointer so its final ACTION_UP skips tap-to-focus; the
     * next single-pointer ACTION_DOWN clears it.
     */
    private boolean longPress = false;
    /**
     * When the tap's focus areas were accepted the indicator is drawn at focusPoint, otherwise at
     * the canvas center.
     */
    private boolean focusPointValid = false;
    private PointF focusPoint = new PointF();
    private int focusRadius = 0;
    private int focusColorNormal = Color.WHITE;
    private int focusColorSuccess = Color.GREEN;
    private int focusColorFail = Color.RED;
    private Bitmap focusBitmap;

    /**
     * 检测到人脸时对焦效果
     */
    private int currentFaceRadius;
    /**
     * Pulse for the focus bitmap: the radius shrinks by radiusStep from focusRadius, then
     * alternates between maxFaceRadius and minFaceRadius on each frame.
     */
    private int minFaceRadius;
    private int maxFaceRadius;
    private boolean shrinking = false;
    private int radiusStep;

    /**
     * 人脸检测
     */
    private boolean faceDetecting = false;
    private Paint borderPaint;
    /**
     * Sliding window holding the largest face from each detection callback, capped at maxFaces;
     * stability is checked only once it is full.
     */
    private List<Camera.Face> faces = new ArrayList<Camera.Face>();
    private RectF faceRect; //人脸截取效果区域
    /**
     * Set only when faceBitmap carries a nine-patch chunk, so the overlay stretches into faceRect
     * and keeps its borders.
     */
    private NinePatch faceNinePatch;
    private Bitmap faceBitmap;

    /**
     * 拍照效果
     */
    private int captureSoundRes = -1;
    private TextView captureText;
    private CountDownTimer countdownTimer;
    private Handler handler = new Handler();
    /**
     * Maps face rectangles from driver coordinates into view pixels; enableFaceDetection rebuilds
     * it from the view size at that moment.
     */
    private Matrix faceMatrix = new Matrix();

    /**
     * Seven consecutive largest-face rectangles must keep pairwise centers within faceTolerance
     * driver units, out of 2000 across the frame, on both axes before a countdown starts.
     */
    private int maxFaces = 7;
    private int faceTolerance = 30;

    //抓拍状态
    private int captureState = CaptureStateNone;

    /**
     * 获取视频帧数据
     */
    private Mat previewBuffers[];
    /**
     * -1 until the first preview frame arrives; after that it is the slot the worker reads next,
     * and onPreviewFrame writes into the other slot.
     */
    private int bufferIndex = -1;
    private Object frameLock = new Object();
    /**
     * Makes FrameWorker leave its loop; stopCamera sets it and notifies frameLock, and startCamera
     * clears it before starting a new worker.
     */
    private boolean stopping;
    private Thread workerThread;

    /*调整曝光度 */
    private int maxExposure = 0;
    private int minExposure = 0;
    private int currentExposure = 0;
    /**
     * Brightness is a ratio from 0 to 1; readings below lowBrightness count as dark (-1), readings
     * above highBrightness count as bright (+1), and the rest count as 0.
     */
    private double lowBrightness = 0.45, highBrightness = 0.65;
    private int exposureAdjustCount = 0;
    /**
     * Holds the last ten classifications; setExposure clears it, so the next adjustment waits for
     * ten fresh frames.
     */
    private List<Integer> brightnessHistory = new ArrayList<Integer>();

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * updateSizes and pickSizeByAspect read these; when the height is 0, updateSizes uses the
     * parent's height instead.
     */
    public void setScreenSize(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    /**
     * 拍照声音
     *
     * @param resId
     */
    public void setCameraSound(int resId) {
        this.cameraSoundRes = resId;
    }

    /**
     * 拍摄照片屏幕方向
     */
    public void setScreenOrientation(int orientation) {
        if (orientation == ScreenOrientationPortrait ||
                orientation == ScreenOrientationLandscape) {
            this.screenOrientation = orientation;
        }
    }

    /**
     * 预览画面角度
     */
    public void setRotate(int degree) {
        // In portrait the requested degree is converted first: the back camera adds 90 and the
        // front camera uses 270 minus it. For example, portrait back with 0 gives 90 and portrait
        // front with 90 gives 180. The result becomes the picture rotation parameter, applied now
        // if a camera is open and again on every start.
        if (screenOrientation == ScreenOrientationPortrait) {
            // correct rotation when front camera
            if (isFrontCamera()) {
                degree = 270 - degree;
            } else {
                degree += 90;
            }
        }
        this.rotation = degree % 360;
        if (camera != null){
            Camera.Parameters parameter = camera.getParameters();
            parameter.setRotation(rotation);
            camera.setParameters(parameter);
        }
    }

    /**
     * 初始化
     */
    private void initView() {
        // Native libraries must be loaded before startCamera creates any Mat buffers.
        GraphManager.getInstance().loadNativeLibraries();

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Half-size of the plain focus square, and the starting radius of the focus-bitmap pulse.
        focusRadius = AppUtils.dpToPx(getContext(), 50.0F);

        //设置人脸识别效果大小范围
        minFaceRadius = AppUtils.dpToPx(getContext(), 30.0F);
        maxFaceRadius = AppUtils.dpToPx(getContext(), 31.0F);
        radiusStep = AppUtils.dpToPx(getContext(), 3.0F);

        //初始化对焦画笔
        framePaint = new Paint();
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(AppUtils.dpToPx(getContext(), 1.0F));
        framePaint.setColor(focusColorNormal);
        framePaint.setAntiAlias(true);

        //初始化画笔
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(AppUtils.dpToPx(getContext(), 2.0F));
        borderPaint.setColor(Color.RED);
        borderPaint.setAntiAlias(true);
    }

    /**
     * 尝试启动相机
     *
     * @return
     */
    private boolean openCamera() {
        try {
            // Opens the selected id on API levels above Gingerbread and the default camera
            // otherwise; any exception counts as failure so startCamera can retry.
            camera = (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) ? Camera.open(this.cameraId) : Camera.open();
            return true;
        } catch (final Exception e) {
            Log.e("", "Camera is not available (in use or does not exist): "
                    + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * 启动相机
     *
     * @return
     */
    public boolean startCamera() {
        // A start while a camera is already open, or while there is no surface, does nothing and
        // returns false.
        if (camera != null || surfaceState == SurfaceStateDestroyed) return false;

        int tryCount = 0;
        // Holds the same lock as stopCamera so opening and releasing never interleave; ten
        // attempts 100 ms apart give another user of the camera about a second to let it go.
        synchronized (this) {
            while (tryCount < 10 && !openCamera()) {
                tryCount++;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (camera != null) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
                    List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
                    //设置照片及预览尺寸
                    updateSizes(previewSizes, pictureSizes);

                    parameters.setPreviewSize(previewSize.width, previewSize.height);
                    parameters.setPictureSize(pictureSize.width, pictureSize.height);
                    parameters.setPictureFormat(ImageFormat.JPEG);

                    parameters.setRotation(rotation);

                    List<String> focusModes = parameters.getSupportedFocusModes();
                    autoFocusSupported = false;
                    for (String mode : focusModes) {
                        if (Camera.Parameters.FOCUS_MODE_AUTO.equalsIgnoreCase(mode)) {
                            autoFocusSupported = true;
                            break;
                        }
                    }

                    // Stored so that recordBrightness can clamp its steps to the driver's range.
                    maxExposure = parameters.getMaxExposureCompensation();
                    minExposure = parameters.getMinExposureCompensation();
                    currentExposure = parameters.getExposureCompensation();

                    camera.setParameters(parameters);

                    camera.setPreviewDisplay(surfaceHolder);

                    if (screenOrientation == ScreenOrientationPortrait) {
                        camera.setDisplayOrientation(90);
                    }

                    camera.setFaceDetectionListener(this);

                    // Brightness tracking runs only when the device offers a real exposure range;
                    // each buffer is a single-channel height-by-width matrix, one byte per preview
                    // pixel, filled from the raw frame bytes.
                    if (maxExposure != minExposure) {
                        previewBuffers = new Mat[2];
                        previewBuffers[0] = new Mat(previewSize.height, previewSize.width, org.opencv.core.CvType.CV_8UC1);
                        previewBuffers[1] = new Mat(previewSize.height, previewSize.width, org.opencv.core.CvType.CV_8UC1);

                        camera.setPreviewCallback(this);
                    }

                    camera.startPreview();
                    stopping = false;

                    // The worker starts even when no buffers exist; it then just waits until
                    // stopCamera wakes it to exit.
                    workerThread = new Thread(new FrameWorker());
                    workerThread.start();

                    if (callback != null) callback.onPreviewStarted();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                return false;
            }
        }

        // onCameraReady fires only after the first successful start; later restarts report only
        // onPreviewStarted.
        if (callback != null && !previewStarted) callback.onCameraReady();
        previewStarted = true;
        return true;
    }


    /**
     * 停止相机
     */
    public void stopCamera() {
        synchronized (this) {
            try {
                // The worker is woken and joined before the camera and buffers are released, so
                // its loop has already exited by then.
                stopping = true;
                synchronized (frameLock) {
                    frameLock.notify();
                }
                if (workerThread != null) workerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                workerThread = null;
            }

            if (camera != null) {
                // Passing false skips the camera's stopFaceDetection call but still cancels a
                // running countdown and clears face state, just before the preview is stopped and
                // released.
                stopFaceDetection(false);
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
            }
            focusState = FocusStateNone;
            focusStartTime = -1;
            longPress = false;
            focusPointValid = false;
            camera = null;
            if (previewBuffers != null) {
                previewBuffers[0].release();
                previewBuffers[1].release();
            }
        }
    }

    /**
     * 切换相机
     */
    public void switchCamera() {
        // Toggles between the back and front ids, and picks back when cameraId matches neither;
        // the camera restarts only if a preview has been started before.
        stopCamera();
        if (this.cameraId == this.backCameraId) {
            this.cameraId = this.frontCameraId;
        } else {
            this.cameraId = this.backCameraId;
        }
        if (previewStarted) startCamera();
    }

    /**
     * 是否是前置摄像头
     *
     * @return
     */
    public boolean isFrontCamera() {
        return this.cameraId == this.frontCameraId && this.cameraId != -1;
    }

    /**
     * 获取摄像头ID
     *
     * @return
     */
    public boolean findCameras() {
        // Where several cameras share a facing, the highest index wins, and the front camera is
        // the default choice. It returns true only when both facings exist; on Gingerbread or
        // older no ids are found and cameraId is left as it was.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            int numberOfCameras = 0;
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

            numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    this.backCameraId = i;
                } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    this.frontCameraId = i;
                }
            }
        }
        if (this.frontCameraId > -1) {
            this.cameraId = this.frontCameraId;
        } else if (this.backCameraId > -1) {
            this.cameraId = this.backCameraId;
        }
        return (this.backCameraId > -1 && this.frontCameraId > -1);
    }

    /**
     * 抓拍照片
     */
    public void takePhoto() {
        // With autofocus, the sound and the shot come from onAutoFocus whatever the focus result;
        // without it, both happen at once. In both cases onPictureTaken stops the camera before
        // handing the JPEG to the listener.
        if (camera != null && previewStarted) {
            if (autoFocusSupported) {
                camera.autoFocus(this);
            } else {
                if (cameraSoundRes > -1) playSound(cameraSoundRes);
                camera.takePicture(null, null, this);
            }
        }
    }

    /**
     * 启用人脸识别功能
     */
    public void enableFaceDetection() {
        if (faceDetecting) return;
        // Needs an open camera that can detect at least one face; starting detection resets the
        // capture state so a new countdown can begin.
        if (camera != null && camera.getParameters().getMaxNumDetectedFaces() > 0) {
            try {
                camera.startFaceDetection();

                faceDetecting = true;
                captureState = CaptureStateNone;

                // Example for a 1080x1920 view in landscape with the back camera: driver point
                // (1000, 1000) scales to (540, 960) and then shifts to (1080, 1920), while (-1000,
                // -1000) lands at (0, 0). The front camera flips x first.
                Matrix matrix = faceMatrix;
                matrix.reset();
                //Camera driver coordinates range from (-1000, -1000) to (1000, 1000).
                //setup camera matrix
                matrix.setScale(isFrontCamera() ? -1 : 1, 1);
                //rotate for portrait orientation
                if (screenOrientation == ScreenOrientationPortrait) {
                    // The rotation is applied before scaling, so the driver's axes are swapped
                    // before they are stretched to view width and height.
                    matrix.postRotate((float) 90);
                }
                // Then, need to map to view coordinates (1000,1000) -> (getWidth(), getHeight())
                matrix.postScale((float) getWidth() / 2000f, (float) getHeight() / 2000f);
                // shift to the center
                matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Camera.Size getBeautySize() {
        return beautySize;
    }

    /**
     * 曝光加
     */
    public int getMaxExposure() {
        return maxExposure;
    }

    /**
     * 曝光减
     */
    public int getMinExposure() {
        return minExposure;
    }

    /**
     * currentExposure is read back from the driver, so it holds the value the driver kept, and the
     * history is cleared so the next automatic step waits for ten frames at the new exposure. A
     * thrown exception leaves both unchanged.
     */
    public void setExposure(int exposure) {
        if (camera != null) {
            try {
                Camera.Parameters parameter = camera.getParameters();
                parameter.setExposureCompensation(exposure);
                camera.setParameters(parameter);
                currentExposure = camera.getParameters().getExposureCompensation();
                brightnessHistory.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置抓拍倒计时声音
     *
     * @param id
     */
    public void setCaptureSoundRes(int id) {
        this.captureSoundRes = id;
    }

    /*设置抓拍文本*/
    public void setCaptureText(TextView captureText) {
        this.captureText = captureText;
    }

    public void setCallback(CameraListener callback) {
        this.callback = callback;
    }

    public void setPicSizeLimit(boolean pictureSizeLimited) {
        this.pictureSizeLimited = pictureSizeLimited;
    }

    /**
     * A null bitmap is ignored; otherwise the previous bitmap is recycled, so callers must not
     * keep drawing it, and a nine-patch is built only when the new bitmap has a chunk.
     */
    public void setFaceBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            if (faceBitmap != null && !faceBitmap.isRecycled()) {
                faceBitmap.recycle();
                faceBitmap = null;
            }

            if (faceNinePatch != null) {
                faceNinePatch = null;
            }

            faceBitmap = bitmap;

            if (faceBitmap.getNinePatchChunk() != null)
                faceNinePatch = new NinePatch(faceBitmap, faceBitmap.getNinePatchChunk(), null);
        }
    }

    public void setFaceBitmapResource(int resourceId) {
        if (resourceId > 0) {
            setFaceBitmap(BitmapFactory.decodeResource(getResources(), resourceId));
        }
    }

    /**
     * Recycles the previous focus bitmap before replacing it; a null argument keeps the current
     * one.
     */
    public void setFocusBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            if (focusBitmap != null && !focusBitmap.isRecycled()) {
                focusBitmap.recycle();
            }
            focusBitmap = bitmap;
        }
    }

    /**
     * 设置对焦图片
     *
     * @param resourceId
     */
    public void setFocusBitmapResource(int resourceId) {
        // Uses the screen size of the top activity as the target size for loading the resource.
        if (resourceId > 0) {
            BaseActivity activity = ActivityStack.getInstance().getTop();
            ImageDisplayer displayer = new ImageDisplayer();
            ImageSize newImageSize = new ImageSize(DeviceUtils.getScreenWidth(activity), DeviceUtils.getScreenHeight(activity));
            setFocusBitmap(displayer.loadBitmapWithOptions(resourceId, newImageSize));
        }
    }

    /**
     * 播放拍照声音
     *
     * @param resId
     */
    private void playSound(final int resId) {
        // The MediaPlayer is created on a new thread so loading the sound does not block the
        // caller; each player releases itself when playback completes, and a null player means
        // nothing plays.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final MediaPlayer player = MediaPlayer.create(getContext(), resId);
                if (player != null) {
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    player.start();
                }
            }
        }).start();
    }

    private void animateCaptureText(TextView textView, int second) {
        // Fades the label out and doubles it around its center over 500 ms after a 100 ms delay;
        // fillAfter keeps it faded until the next tick restarts the animation.
        AnimationSet as = new AnimationSet(true);
        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
        aa.setDuration(500);
        aa.setStartOffset(100);
        ScaleAnimation sa = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa.setDuration(500);
        sa.setStartOffset(100);

        as.addAnimation(aa);
        as.addAnimation(sa);
        as.setFillBefore(false);
        as.setFillAfter(true);

        textView.startAnimation(as);
        if (captureSoundRes > -1) playSound(captureSoundRes);
    }

    /**
     * 选择合适的尺寸
     *
     * @param previewSizes
     * @param pictureSizes
     */
    private void updateSizes(List<Camera.Size> previewSizes, List<Camera.Size> pictureSizes) {
        // Without the limit, the largest exactly 4:3 picture size by pixel count wins, e.g.
        // 4000x3000 over 3264x2448; if no size is exactly 4:3, 320x240 is used.
        if (!pictureSizeLimited) {
            pictureSize = null;
            float aspectRatio = 4f / 3f;
            int maxScore = 0;
            for (Camera.Size size : pictureSizes) {
                if ((float) size.width / (float) size.height == aspectRatio) {
                    int score = size.width * size.height;
                    if (score > maxScore) {
                        maxScore = score;
                        pictureSize = size;
                    }
                }
            }
            if (pictureSize == null)
                pictureSize = camera.new Size(320, 240);
        } else {
            pictureSize = pickSizeByAspect(pictureSizes, 4f / 3f);
        }
        beautySize = pickSizeByAspect(pictureSizes, 4f / 3f);
        // The target preview width is 4/3 of the screen height, or of the parent height when
        // unset. With height 1080 the target is 1440, so of 1920x1080 (480 off) and 1280x720 (160
        // off) the latter wins. Only sizes at least as wide as 4:3 count, unless there are none.
        int h = screenHeight;
        if (h == 0) h = ((ViewGroup) getParent()).getHeight();
        float aim = (float) h * (4f / 3f);
        int min = Integer.MAX_VALUE;
        int index = -1;
        float aspectRatio = 4f / 3f;
        for (int i = 0; i < previewSizes.size(); i++) {
            Camera.Size size = previewSizes.get(i);
            if ((float) size.width / (float) size.height >= aspectRatio) {
                int v = Math.abs(size.width - (int) aim);
                if (v < min) {
                    min = v;
                    index = i;
                }
            }
        }
        if (index == -1) {
            for (int i = 0; i < previewSizes.size(); i++) {
                int v = Math.abs(previewSizes.get(i).width - (int) aim);
                if (v < min) {
                    min = v;
                    index = i;
                }
            }
        }
        previewSize = (index == -1) ? null : previewSizes.get(index);
        // The listener hears the chosen sizes before they are applied to the camera.
        if (callback != null) callback.onPreviewSizeChosen(previewSize, pictureSize);
    }

    /**
     * Three passes over exact-ratio sizes: first the smallest height of at least 1200, then the
     * smallest height of at least screenHeight, then the height closest to screenHeight. For
     * example, heights 960, 1536 and 2448 give 1536 in the first pass. If nothing matches the
     * ratio, 320x240 is used.
     */
    private Camera.Size pickSizeByAspect(List<Camera.Size> sizes, float aspectRatio) {
        Camera.Size target = null;
        int min = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            if ((float) size.width / (float) size.height == aspectRatio) {
                int v = size.height - 1200;
                if (v >= 0 && v < min) {
                    target = size;
                    min = v;
                }
            }
        }
        if (target == null) {
            for (Camera.Size size : sizes) {
                if ((float) size.width / (float) size.height == aspectRatio) {
                    int v = size.height - screenHeight;
                    if (v >= 0 && v < min) {
                        target = size;
                        min = v;
                    }
                }
            }
        }
        if (target == null) {
            for (Camera.Size size : sizes) {
                if ((float) size.width / (float) size.height == aspectRatio) {
                    int v = Math.abs(size.height - screenHeight);
                    if (v < min) {
                        target = size;
                        min = v;
                    }
                }
            }
        }
        if (target == null) {
            target = camera.new Size(320, 240);
        }
        return target;
    }

    /**
     * 计算图片的平均亮度
     *
     * @param frame
     */
    private void computeBrightness(Mat frame) {
        // Sums the first channel and divides by pixel count times 255, giving 0 to 1; a frame of
        // all 128s gives about 0.502, which counts as normal.
        double brightness = Core.sumElems(frame).val[0] / (frame.cols() * 255 * frame.rows());
        recordBrightness(brightness);
    }

    /**
     * 开始对焦
     *
     * @param force
     */
    private void startFocus(boolean force) {
        // Does nothing without an open camera and a live surface.
        if (camera == null || surfaceState == SurfaceStateDestroyed) return;

        if (supportsAutoFocus()) {
            // A separate callback, so touch focus only updates the indicator and never reaches
            // this view's own onAutoFocus, which takes a picture.
            Camera.AutoFocusCallback callback = new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    focusStartTime = System.currentTimeMillis();
                    if (success) {
                        focusState = FocusStateSuccess;
                    } else {
                        focusState = FocusStateFail;
                    }
                }
            };

            focusState = FocusStateFocusing;
            focusStartTime = -1;

            currentFaceRadius = focusRadius;
            shrinking = false;

            try {
                this.camera.autoFocus(callback);
            } catch (Exception e) {
                e.printStackTrace();
                // If autoFocus throws, the attempt is reported as a failure so the indicator turns
                // red and then times out.
                callback.onAutoFocus(false, this.camera);
            }
        } else {
            // Without an auto or macro focus mode, an accepted focus point is shown as an instant
            // success.
            if (focusPointValid) {
                focusState = FocusStateSuccess;
                focusStartTime = System.currentTimeMillis();
            }
        }

        // A forced call redraws right away; otherwise the redraw is posted 100 ms later.
        if (force) {
            invalidate();
        } else {
            postInvalidateDelayed(100);
        }
    }

    /**
     * Converts a view point into driver coordinates from -1000 to 1000 with the axes swapped. With
     * scale 1 and a 1280x720 preview, a tap at x 360 and y 640 gives (0, 0), and a 150 px
     * focusRadius gives a half-size of about 416, so the area is (-416, -416, 416, 416).
     */
    private List<Camera.Area> buildFocusAreas(float x, float y) {
        // view y maps to the sensor's width axis, view x to its height axis
        float _x = y / scale / previewSize.width * 2000 - 1000;
        float _y = x / scale / previewSize.height * 2000 - 1000;
        _x = Math.max(-1000f, Math.min(1000f, _x));
        _y = Math.max(-1000f, Math.min(1000f, _y));

        // The radius is measured against the preview height only, so the area is square in driver
        // units.
        float _r = focusRadius / scale / previewSize.height * 2000;

        Rect rect = new Rect();
        rect.left = clamp((int) (_x - _r), -1000, 1000);
        rect.top = clamp((int) (_y - _r), -1000, 1000);
        rect.right = clamp((int) (_x + _r), -1000, 1000);
        rect.bottom = clamp((int) (_y + _r), -1000, 1000);

        List<Camera.Area> areas = new ArrayList<Camera.Area>();
        areas.add(new Camera.Area(rect, 1000));

        return areas;
    }

    /**
     * Returns true only when focus areas were applied, which needs focus-area support and an auto
     * or macro focus mode; otherwise the areas are still used for metering where supported, and
     * the result is false.
     */
    private boolean applyFocusAreas(List<Camera.Area> areas) {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params.getMaxNumFocusAreas() != 0 && supportsAutoFocus()) {
                params.setFocusAreas(areas);

                if (params.getMaxNumMeteringAreas() != 0) {
                    params.setMeteringAreas(areas);
                }
                this.camera.setParameters(params);
                return true;
            } else {
                if (params.getMaxNumMeteringAreas() != 0) {
                    params.setMeteringAreas(areas);
                    this.camera.setParameters(params);
                }
            }
        }

        return false;
    }

    private int clamp(int value, int min, int max) {
        if (value > max) return max;
        if (value < min) return min;
        return value;
    }

    /**
     * 添加面部对象
     *
     * @param face
     */
    private void addFace(Camera.Face face) {
        // Until the window is full, faces are only collected. After that the oldest face is
        // dropped; a stable window starts a countdown when idle, and an unstable window cancels a
        // running one.
        if (faces.size() < maxFaces) {
            faces.add(face);
        } else {
            faces.remove(0);
            faces.add(face);
            if (captureState != CaptureStateCapture) {
                if (areFacesStable()) {
                    if (captureState == CaptureStateNone) startCountdown();
                } else {
                    if (captureState == CaptureStateWaitCapture)
                        cancelCountdown();
                }
            }
        }
    }

    /**
     * 人脸是否稳定
     *
     * @return
     */
    private boolean areFacesStable() {
        // Compares every pair among the maxFaces entries; with tolerance 30, centers at x 100 and
        // x 131 fail. The caller calls this only when the list is full, so every index exists.
        for (int i = 0; i < maxFaces; i++) {
            Camera.Face f1 = faces.get(i);
            int cX = f1.rect.centerX(), cY = f1.rect.centerY();
            for (int j = i + 1; j < maxFaces; j++) {
                Camera.Face f2 = faces.get(j);
                int absX = Math.abs(f2.rect.centerX() - cX);
                int absY = Math.abs(f2.rect.centerY() - cY);
                if (absX > faceTolerance || absY > faceTolerance) return false;
            }
        }
        return true;
    }

    /**
     * 清除人脸
     *
     * @param dispose
     */
    private void stopFaceDetection(boolean dispose) {
        // Does nothing unless detection is active. With dispose false the camera call is skipped
        // but the countdown, the face window and the overlay are still cleared.
        if (camera != null && faceDetecting) {
            try {
                if (dispose) camera.stopFaceDetection();
                faceDetecting = false;
                if (captureState == CaptureStateWaitCapture) cancelCountdown();
                faces.clear();
                faceRect = null;

                invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 拍照开始倒计时
     */

    private Runnable countdownRunnable = new Runnable() {
        // Holds the last whole second shown; starting at 3 means the label changes only when the
        // rounded remaining time drops to 2, then to 1.
        private int lastSecond;

        @Override
        public void run() {
            lastSecond = 3;
            // 3100 ms with 1000 ms ticks; the extra 100 ms means the first tick rounds to 3 and so
            // does not change the label.
            countdownTimer = new CountDownTimer(3100, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    float second = (float) millisUntilFinished / 1000;
                    if (Math.round(second) != lastSecond) {
                        lastSecond = Math.round(second);
                        if (captureText != null) {
                            animateCaptureText(captureText, lastSecond + 1);
                            captureText.setText(lastSecond + "");
                        }
                    }
                }

                @Override
                public void onFinish() {
                    // cancelCountdown runs before captureState is set to Capture because it resets
                    // the state to None and hides the label.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cancelCountdown();
                            captureState = CaptureStateCapture;
                            if (callback != null)
                                callback.onCaptureStarting();
                            takePhoto();
                        }
                    }, 10);
                }
            };

            countdownTimer.start();
        }
    };

    private void startCountdown() {
        // Removing pending posts first means repeated calls start only one countdown.
        captureState = CaptureStateWaitCapture;
        if (captureText != null) captureText.setVisibility(VISIBLE);
        handler.removeCallbacks(countdownRunnable);
        handler.postDelayed(countdownRunnable, 100);
    }

    private void cancelCountdown() {
        captureState = CaptureStateNone;
        if (captureText != null) captureText.setVisibility(GONE);
        handler.removeCallbacks(countdownRunnable);
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }


    /**
     * 跟踪工作
     */
    private class FrameWorker implements Runnable {
        /**
         * Double buffering: onPreviewFrame writes into slot 1 - bufferIndex and notifies, and the
         * worker reads slot bufferIndex and then flips it. After the first frame, both slots hold
         * it and the worker reads slot 0; the next frame goes to slot 0 while the worker now reads
         * slot 1, so the analysis trails capture by one frame.
         */
        @Override
        public void run() {
            while (true) {
                synchronized (frameLock) {
                    try {
                        // The wait is skipped once stopping is set, so the loop can reach its exit
                        // check.
                        if (!stopping) frameLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (!stopping) {
                    if (!previewBuffers[bufferIndex].empty()) {
                        computeBrightness(previewBuffers[bufferIndex]);
                    }
                    bufferIndex = 1 - bufferIndex;

                    if (stopping) break;
                } else {
                    break;
                }
            }
        }
    }


    /**
     * 调整曝光度
     */
    private int classifyBrightness(double brightness) {
        if (brightness < lowBrightness) return -1;
        if (brightness > highBrightness) return 1;
        return 0;
    }

    /**
     * The step grows with the distance past the threshold: 0.75 past a high of 0.65 is 0.10, which
     * gives 3; 0.40 under a low of 0.45 is 0.05, which is not above 0.05 and gives 1.
     */
    private int exposureStep(double brightness, int direction) {
        if (direction != 0) {
            double diff = (direction == 1) ? brightness - highBrightness : lowBrightness - brightness;
            if (diff > 0.08) return 3;
            if (diff > 0.05) return 2;
            return 1;
        }
        return 0;
    }

    /**
     * The first ten readings only fill the window. After that, exposure changes only when all ten
     * classifications are equal and nonzero.
     */
    private void recordBrightness(double brightness) {
        int amount;
        int add = classifyBrightness(brightness);

        if (brightnessHistory.size() < 10) {
            brightnessHistory.add(add);
            return;
        }

        brightnessHistory.remove(0);
        brightnessHistory.add(add);

        boolean stable = true;
        for (int i = 1; i < brightnessHistory.size(); i++) {
            if (brightnessHistory.get(i) != brightnessHistory.get(i - 1)) {
                stable = false;
                break;
            }
        }

        if (stable && add != 0) {
            amount = exposureStep(brightness, add);
        } else {
            return;
        }

        int newExposure;
        // Dark frames raise exposure and bright frames lower it, clamped to the driver range; for
        // example, current 0 with max 12 and a step of 3 gives 3, and a value already at the limit
        // makes no call.
        if (brightnessHistory.get(0) == -1) {
            if (currentExposure >= maxExposure) {
                return;
            } else {
                newExposure = currentExposure + amount;
                if (newExposure > maxExposure) newExposure = maxExposure;
            }
        } else if (brightnessHistory.get(0) == 1) {
            if (currentExposure <= minExposure) {
                return;
            } else {
                newExposure = currentExposure - amount;
                if (newExposure < minExposure) newExposure = minExposure;
            }
        } else {
            return;
        }

        setExposure(newExposure);
    }


    /**
     * SurfaceView
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceState = SurfaceStateCreated;
        // SurfaceView skips onDraw by default; clearing the flag lets the focus and face overlays
        // draw.
        setWillNotDraw(false);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // The first start runs on a new thread so that opening, with its retries, does not block
        // the UI thread; later surface changes restart the camera directly.
        surfaceState = SurfaceStateChanged;
        if (camera == null) {
            if (!previewStarted) {
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //开启相机
                        startCamera();
                    }
                })).start();
            } else {
                //相机开启
                startCamera();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Losing the surface always releases the camera; surfaceChanged opens it again.
        surfaceState = SurfaceStateDestroyed;
        stopCamera();
    }

    /**
     * 触摸对焦
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch focus is disabled while face detection runs, and the event is still consumed.
        if (camera == null || surfaceState == SurfaceStateDestroyed || faceDetecting)
            return true;

        if (event.getPointerCount() != 1) {
            longPress = true;
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (longPress) return true;

            // Any focus in progress is cancelled before the new areas are applied.
            cancelFocus();
            if (camera != null) {
                focusPointValid = false;

                List<Camera.Area> areas = buildFocusAreas(event.getX(), event.getY());
                if (applyFocusAreas(areas)) {
                    focusPointValid = true;
                    focusPoint.x = event.getX();
                    focusPoint.y = (int) event.getY();
                }
            }

            startFocus(true);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (event.getPointerCount() == 1) {
                longPress = false;
            }
        }

        return true;
    }

    /**
     * 绘制区域
     *
     * @param canvas
     */
    @Override
    public void onDraw(Canvas canvas) {

        // Draws only while a camera is open and the surface exists.
        if (camera == null || surfaceState == SurfaceStateDestroyed) return;

        if (faceDetecting) {
            if (faceBitmap != null && faceRect != null) {
                if (faceNinePatch != null) {
                    faceNinePatch.draw(canvas, faceRect);
                } else {
                    canvas.drawBitmap(faceBitmap, null, faceRect, framePaint);
                }
            }
        } else if (focusState != FocusStateNone) {
            float cX, cY;
            if (focusPointValid) {
                cX = focusPoint.x;
                cY = focusPoint.y;
            } else {
                // Used when the tap's areas were not accepted, or for a focus that had no tap
                // point.
                cX = canvas.getWidth() / 2;
                cY = canvas.getHeight() / 2;
            }

            if (focusBitmap == null || focusBitmap.isRecycled()) {
                if (focusState == FocusStateFocusing) {
                    framePaint.setColor(focusColorNormal);
                } else if (focusState == FocusStateSuccess) {
                    framePaint.setColor(focusColorSuccess);
                } else if (focusState == FocusStateFail) {
                    framePaint.setColor(focusColorFail);
                }
                canvas.drawRect(cX - focusRadius, cY - focusRadius, cX + focusRadius, cY + focusRadius, framePaint);
            } else {
                Rect frameRect = new Rect((int) (cX - currentFaceRadius), (int) (cY - currentFaceRadius),
                        (int) (cX + currentFaceRadius), (int) (cY + currentFaceRadius));
                canvas.drawBitmap(focusBitmap, null, frameRect, framePaint);
                // With the default dp sizes the drawn radius goes 50, 47, ... 32; the next value,
                // 29, is under 30, so it jumps to 31, and from then on it alternates 31, 30, 31.
                if (!shrinking) {
                    currentFaceRadius -= radiusStep;
                    if (currentFaceRadius < minFaceRadius) {
                        shrinking = true;
                        currentFaceRadius = maxFaceRadius;
                    }
                } else {
                    if (currentFaceRadius != minFaceRadius) {
                        currentFaceRadius = minFaceRadius;
                    } else {
                        currentFaceRadius = maxFaceRadius;
                    }
                }
            }

            // The indicator stays up for one second after the focus result; while still focusing
            // the time is -1, so it never expires.
            if (focusStartTime != -1 && System.currentTimeMillis() > focusStartTime + 1000) {
                focusState = FocusStateNone;
            }

            // Keeps redrawing every 70 ms while the indicator is shown; after focusState returns
            // to None the chain stops.
            postInvalidateDelayed(70);
        }

    }


    /**
     * 检测到人脸回调
     *
     * @param faces
     * @param camera
     */
    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        int i;
        Camera.Face largest;
        // Picks the widest face, and on ties the earliest one; its rectangle is mapped to view
        // pixels for the overlay, while addFace keeps it in driver units for stability checks.
        if (faces.length != 0) {
            largest = faces[0];
            for (i = 0; i < faces.length; i++) {
                if (faces[i].rect.width() > largest.rect.width()) {
                    largest = faces[i];
                }
            }

            faceRect = new RectF();
            faceRect.set(largest.rect);
            faceMatrix.mapRect(faceRect);

            addFace(largest);
        } else {
            faceRect = null;
        }
        invalidate();
    }

    /**
     * 照相回调
     *
     * @param bytes
     * @param camera
     */
    @Override
    public void onPictureTaken(byte[] bytes, Camera camera) {
        // The camera is released before the listener gets the JPEG, so a new preview needs another
        // startCamera.
        stopCamera();
        if (callback != null) callback.onPictureCaptured(bytes, previewSize, pictureSize);
    }


    /**
     * 自动对焦回调
     *
     * @param success
     * @param camera
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // The focus result is ignored; the picture is taken either way, and a failing takePicture
        // is only logged.
        if (cameraSoundRes > -1) {
            playSound(cameraSoundRes);
        }
        try {
            this.camera.takePicture(null, null, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 帧数据回调
     *
     * @param frame
     * @param camera
     */
    @Override
    public void onPreviewFrame(byte[] frame, Camera camera) {
        synchronized (frameLock) {
            // On the very first frame bufferIndex is still -1, so slot 0 is also filled to give
            // the worker valid data for its first read.
            if (bufferIndex == -1) {
                bufferIndex = 0;
                previewBuffers[0].put(0, 0, frame);
            }
            previewBuffers[1 - bufferIndex].put(0, 0, frame);
            frameLock.notify();
        }
    }

    /**
     * 取消对焦
     */
    private void cancelFocus() {
        // Only the state is reset here; onDraw then stops showing the indicator.
        if (camera != null) {
            try {
                camera.cancelAutoFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }

            focusState = FocusStateNone;
        }
    }

    /**
     * Checks the current focus mode, not the supported list, so other modes such as continuous
     * focus count as unsupported for touch focus.
     */
    private boolean supportsAutoFocus() {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            String focusMode = params.getFocusMode();
            return focusMode != null && (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO));
        }
        return false;
    }

    /**
     * Interface
     */
    public interface CameraListener {
        void onCameraReady();

        void onCaptureStarting();

        void onPreviewStarted();

        void onPreviewSizeChosen(Camera.Size previewSize, Camera.Size pictureSize);

        void onPictureCaptured(byte[] data, Camera.Size previewSize, Camera.Size pictureSize);

    }
}
