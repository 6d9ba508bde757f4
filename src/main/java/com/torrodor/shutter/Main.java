/*
 * Runs a full-screen camera screen that takes photos and records videos by driving a CameraView
 * from on-screen buttons, swipe gestures and hardware keys routed through KeyHandler. setupContent
 * requests permissions, prepares storage folders and sounds, and sizes the side panels from the
 * display height before initViews builds the views. Camera callbacks save each photo on a worker
 * thread, save each video on the calling thread, and refresh the thumbnail. captureMode and
 * flashMode are small integer states shared by the key listener, click listeners and gesture
 * callbacks, and updateModeUi or updateFlashIcon mirrors them in the UI. An
 * OrientationEventListener, enabled in onResume and disabled in onPause, turns device tilt into a
 * rotation applied to each icon.
 */
package com.torrodor.shutter;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.torrodor.animation.AnimationHelper;
import com.torrodor.camera.CameraHelper;
import com.torrodor.camera.CameraView;
import com.torrodor.config.AppConfig;
import com.torrodor.config.IntentFactory;
import com.torrodor.config.KeyHandler;
import com.torrodor.device2.DeviceInfo;
import com.torrodor.device3.SoundPlayer;
import com.torrodor.device3.StoragePaths;
import com.torrodor.gesture.FlingGestureListener;
import com.torrodor.gesture.GestureTouchListener;
import com.torrodor.lib.CustomActivity;
import com.torrodor.lib.PrefUtils;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.ui.R;
import com.galnovio.common.permission.PermissionUtil;
import com.galnovio.wonderfie.activity.ActivityStack;
import com.galnovio.wonderfie.activity.Analytics;
import com.galnovio.wonderfie.gui.ToggleListener;
import com.galnovio.wonderfie.imageprocess.ImageProcessor;
import com.galnovio.wonderfie.photo.PhotoUtils;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.util.AudioRecordChecker;
import com.galnovio.wonderfie.view.VerticalSeekBar;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Also implements ToggleListener, whose onToggle callback does nothing here.
 */
public class Main extends CustomActivity implements ToggleListener {
    private DisplayMetrics displayMetrics;
    private CameraView cameraView;
    /**
     * Pixel width set in setupContent and applied to the left panel by initLeftPanel, so it must
     * be computed before initViews runs.
     */
    private int leftPanelWidth = 0;
    private LinearLayout leftLayout;
    private ImageView volumeIcon;
    private ImageView switchCameraIcon;
    private ImageView flashLightIcon;
    private ImageView captureButton;
    private ImageView photoThumb;
    /**
     * Always equal to leftPanelWidth; also used as the edge of the square thumbnail bitmaps.
     */
    private int rightPanelWidth = 0;
    private VerticalSeekBar zoomSeekBar;
    private LinearLayout rightLayout;
    private TextView zoomText;
    // 1 = auto, 2 = on, 3 = off
    private int flashMode = 1;
    private ImageDisplayer imageLoader;
    private SoundPlayer soundEffects;
    /**
     * Created on the thread that builds the activity and used for zoom retries and posts from the
     * zoom-hide thread. clearReferences nulls it, so code that posts later copies it to a local
     * and checks it first.
     */
    private Handler mainHandler = new Handler();
    /**
     * Read and written while holding the activity's monitor; the zoom bar hides once 3000 ms have
     * passed since this time.
     */
    private long lastZoomShowTime;
    /**
     * Non-null while a zoom-hide watcher thread runs; the thread clears it under the monitor as it
     * exits, so the next showZoomBar starts a fresh one.
     */
    private Thread zoomHideThread;
    /**
     * Last device orientation snapped to 0, 90, 180 or 270 degrees by onDeviceOrientationChanged.
     */
    private int displayRotation = 0;
    private OrientationEventListener orientationListener = null;
    /**
     * displayRotation plus the display's own rotation, modulo 360; passed to the timer overlay and
     * used to derive uiRotation.
     */
    private int uiOrientation = 0;
    private ImageView videoModeIcon;
    private ImageView photoModeIcon;
    private FlingGestureListener gestureHelper;
    // 1 = photo, 2 = video
    private int captureMode = 1;
    private Toast zoomToast;
    /**
     * Runs both the 500 ms delayed recording start and the once-a-second timer chain.
     */
    private Handler timerHandler = new Handler();
    private RotateLayout videoLayout;
    private ImageView videoIconView;
    private TextView videoTimeText;
    /**
     * Set by the delayed start task in startRecording; timerRunnable and stopRecording measure
     * elapsed time from it.
     */
    private Long recordStartTime;
    /**
     * Elapsed milliseconds from the latest timer tick, so it can lag the real length by up to a
     * second; passed to saveRecordedVideo as its serial.
     */
    private long recordDuration;
    /**
     * Mirrors the stored shutter-sound preference; the volume icon is shown selected when sound is
     * off.
     */
    private boolean volumeOn = false;
    /**
     * True from a start request until the delayed start task runs, so extra start requests in that
     * 500 ms window are dropped.
     */
    private boolean startPending = false;

    /**
     * Reschedules itself every 1000 ms until hideVideoTimer removes it. Each tick rewrites the
     * elapsed time and blinks the record icon by switching it between VISIBLE and INVISIBLE.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            Long currentTime = System.currentTimeMillis();
            Long diff = currentTime - recordStartTime;
            recordDuration = diff;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
            // SimpleDateFormat is set to UTC so the default time zone does not shift the elapsed
            // millis, which print as a plain duration. For example, 75000 ms prints "00:01:15".
            // The hour field wraps after 24 hours.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String historyTime = simpleDateFormat.format(new Date(diff));
            videoTimeText.setText(historyTime);
            videoIconView.setVisibility(videoIconView.getVisibility() == View.VISIBLE
                    ? View.INVISIBLE : View.VISIBLE);
            timerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Maps hardware keys onto camera actions; dispatchKeyEvent sends every key code that
     * KeyHandler.isHandledKey accepts here.
     */
    private KeyHandler.KeyListener keyListener = new KeyHandler.KeyListener() {

        @Override
        public void onCenterKey() {
            // The mode flips back to photo even when a recording is running, and the recording is
            // then stopped.
            if (captureMode == 2) {
                toggleCaptureMode();
            }
            if (cameraView.recording) {
                stopRecording();
            }
        }

        @Override
        public void onNextKey() {
            // Starts or stops a recording whatever captureMode is.
            if (cameraView.recording) {
                stopRecording();
            } else {
                startRecording();
            }
        }

        @Override
        public void onMenuKey() {
            // Switching cameras is blocked while recording.
            if (!cameraView.recording)
                switchCamera();
        }

        @Override
        public void onPrevKey() {
            // The max is updated before the progress because SeekBar clamps progress to its
            // current max; with a stale max of 0, setProgress(5) would stay at 0.
            if (cameraView.isZoomSupported()) {
                cameraView.zoomOut(true);
                if (cameraView.getMaxZoom() != zoomSeekBar.getMax()) {
                    zoomSeekBar.setMax(cameraView.getMaxZoom());
                }
                zoomSeekBar.setProgress(cameraView.getCurrentZoom());
            } else {
                showZoomUnsupported();
            }
        }

        @Override
        public void onUpKey() {
            // Same as onPrevKey, zooming in instead of out.
            if (cameraView.isZoomSupported()) {
                cameraView.zoomIn(true);
                if (cameraView.getMaxZoom() != zoomSeekBar.getMax()) {
                    zoomSeekBar.setMax(cameraView.getMaxZoom());
                }
                zoomSeekBar.setProgress(cameraView.getCurrentZoom());
            } else {
                showZoomUnsupported();
            }
        }

        @Override
        public void onEnterKey() {
            // While recording this refreshes the preview with the fade effect; otherwise it takes
            // a photo exactly like the capture button in photo mode.
            if (cameraView.recording) {
                resetPreviewOnUi();
            } else {
                showVideoFade();
            }
        }
    };


    /**
     * Plays the fade animation and asks the camera for a photo; the image comes back through
     * onPhotoTaken and is saved by savePhotoAsync.
     */
    private void showVideoFade() {
        showFadeView();
        cameraView.takePhoto();
    }

    private void showFadeView() {
        ImageView fadeImageView = (ImageView) findViewById(R.id.fadeView);
        AnimationHelper.fadeOutAndHide(this, fadeImageView);
    }

    /**
     * Sets only the photo-mode look and leaves captureMode untouched, so it matches the UI to the
     * initial captureMode of 1.
     */
    private void selectPhotoModeUi() {
        photoModeIcon.setSelected(true);
        videoModeIcon.setSelected(false);
        captureButton.setImageResource(R.drawable.allproj_magicwand_take);
    }

    /**
     * Hides the controls by weight so weighted views keep their space in their LinearLayout; the
     * recording itself starts only after 500 ms.
     */
    private void startRecording() {
        if (startPending)
            return;
        startPending = true;
        AudioRecordChecker.canRecordAudio();
        captureButton.setImageResource(R.drawable.allproj_magicwand_record_stop);
        setViewVisibilityByWeight(photoModeIcon);
        setViewVisibilityByWeight(videoModeIcon);
        setViewVisibilityByWeight(photoThumb);
        setViewVisibilityByWeight(leftLayout);
        setViewVisibilityByWeight(volumeIcon);
        setViewVisibilityByWeight(switchCameraIcon);

        // The timer overlay, camera start, start time and clearing of startPending all happen
        // together in this delayed task.
        timerHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                showVideoTimer();
                cameraView.startRecording();
                startPending = false;
                recordStartTime = System.currentTimeMillis();
                // Any pending tick is removed first so that only one timer chain runs at a time.
                timerHandler.removeCallbacks(timerRunnable);
                timerHandler.postDelayed(timerRunnable, 1000);
            }
        }, 500);
    }

    /**
     * Shows the overlay turned to the current uiOrientation, with the time reset to zero.
     */
    private void showVideoTimer() {
        videoLayout.setVisibility(View.VISIBLE);
        videoLayout.setOrientation(uiOrientation);
        videoTimeText.setText("00:00:00");
    }

    private void findVideoViews() {
        videoLayout = (RotateLayout) findViewById(R.id.videoLay);
        videoIconView = (ImageView) findViewById(R.id.iv_videoIcon);
        videoTimeText = (TextView) findViewById(R.id.tv_videoTxt);
    }

    /**
     * Acts only when more than 2000 ms have passed since the start; for example, a stop at 1500 ms
     * does nothing and the recording goes on. Controls come back with VISIBLE rather than by
     * weight.
     */
    private void stopRecording() {
        Long now = System.currentTimeMillis();
        Long duration = now - recordStartTime;
        if (duration > 2000) {
            cameraView.stopRecording();
            hideVideoTimer();
            photoModeIcon.setVisibility(View.VISIBLE);
            videoModeIcon.setVisibility(View.VISIBLE);
            photoThumb.setVisibility(View.VISIBLE);
            leftLayout.setVisibility(View.VISIBLE);
            // The volume icon is optional in the layout, so it is null-checked here as in
            // initLeftPanel.
            if (volumeIcon != null) {
                volumeIcon.setVisibility(View.VISIBLE);
            }
            switchCameraIcon.setVisibility(View.VISIBLE);

            // Restores the capture icon for the current mode, which the start had swapped for the
            // stop icon.
            updateModeUi();
        }
    }

    private void hideVideoTimer() {
        // Removing timerRunnable ends the once-a-second chain, which otherwise reposts itself
        // forever.
        timerHandler.removeCallbacks(timerRunnable);
        videoLayout.setVisibility(View.GONE);
    }

    /**
     * Sets up the gesture recognizer for the preview.
     */
    private void setupGestures() {
        // A swipe up selects video mode and a swipe down selects photo mode; both are ignored
        // while recording, and each toggles only when the mode differs.
        gestureHelper = new FlingGestureListener();
        gestureHelper.setCallback(new FlingGestureListener.GestureCallback() {
            @Override
            public void onSwipeUp() {
                if (cameraView.recording)
                    return;
                if (captureMode != 2) {
                    toggleCaptureMode();
                }
            }

            @Override
            public void onSwipeDown() {
                if (cameraView.recording)
                    return;
                if (captureMode != 1) {
                    toggleCaptureMode();
                }
            }

            @Override
            public void onLongPressed(MotionEvent e) {
            }

            @Override
            public boolean onTouchDown(MotionEvent arg0) {
                return false;
            }

        });

        // Touches on the camera view reach the detector through GestureTouchListener, and the
        // detector reports flings to gestureHelper.
        GestureDetector gestureDetector = new GestureDetector(gestureHelper);
        GestureTouchListener gestureTouchListener = new GestureTouchListener(gestureDetector);
        cameraView.setOnTouchListener(gestureTouchListener);
    }

    /**
     * Flips between 1 and 2; any other value becomes 1.
     */
    private void toggleCaptureMode() {
        if (captureMode == 1) {
            captureMode = 2;
        } else {
            captureMode = 1;
        }
        updateModeUi();
    }

    /**
     * The video branch leaves photoThumb's visibility as it is; only the photo branch forces it
     * visible.
     */
    private void updateModeUi() {
        if (captureMode == 1) {
            captureButton.setImageResource(R.drawable.allproj_magicwand_take);
            photoThumb.setVisibility(View.VISIBLE);
            photoModeIcon.setSelected(true);
            videoModeIcon.setSelected(false);
        } else {
            captureButton.setImageResource(R.drawable.allproj_magicwand_record);
            photoModeIcon.setSelected(false);
            videoModeIcon.setSelected(true);
        }
    }

    @Override
    public void onProductApp() {
        resetExposureValue();
    }

    /**
     * Stops location updates, then swaps the content for an empty View so the camera layout is
     * detached; cameraView is null-checked because it may already be cleared.
     */
    private void shutdownFeatures() {
        logMessage("所有功能關閉");
        if (cameraView != null) {
            cameraView.stopLocationUpdates();
        }
        setContentView(new View(this));
    }

    private void resetExposureValue() {
        PreferenceStore.setExposureValue(this, 0);
    }

    /**
     * Clears all the fields.
     */
    private void clearReferences() {
        // Only the fields listed here are nulled; others such as zoomSeekBar and videoLayout keep
        // their views. After this mainHandler is null, which later posters check.
        displayMetrics = null;
        cameraView = null;
        leftLayout = null;
        volumeIcon = null;
        switchCameraIcon = null;
        flashLightIcon = null;
        captureButton = null;
        photoThumb = null;
        rightLayout = null;
        zoomText = null;
        mainHandler = null;

        // The content is replaced with an empty View, then garbage collection and finalization are
        // requested; both requests are only hints to the runtime.
        setContentView(new View(this));
        System.gc();
        System.runFinalization();
    }

    /**
     * Screen name sent to Analytics in onResume.
     */
    private String getAnalyticsName() {
        return getString(R.string.ga_shutter);
    }

    /**
     * Ids not found in the layout are skipped, so optional icons need no special handling.
     */
    private void rotateViewById(int id) {
        View view = findViewById(id);
        if (view != null)
            view.setRotation(uiRotation);
    }

    /**
     * Set the visibility of a view according to its weight if available. If the
     * weight is zero, the visibility is set to GONE, otherwise INVISIBLE.
     */
    private void setViewVisibilityByWeight(View view) {
        if (view == null)
            return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int visibility = View.GONE;
        // Only LinearLayout params carry a weight; missing or other params fall back to GONE.
        if (params != null && params instanceof LinearLayout.LayoutParams) {
            visibility = ((LinearLayout.LayoutParams) params).weight > 0 ? View.INVISIBLE
                    : View.GONE;
        }
        view.setVisibility(visibility);
    }

    /**
     * Moves the recorded video into the video folder and shows its thumbnail.
     */
    private void saveRecordedVideo(String path, String videoPath, long serial) {
        // Runs on whatever thread delivers onVideoSaved. The file is renamed into the default
        // video folder as "fiebot_" plus the current millis, keeping its extension.
        File file = new File(path);
        if (file.isFile()) {
            String extension = "mp4";
            // The extension is the text after the last dot in the path, so "/x/clip.3gp" keeps
            // "3gp"; a path with no dot gets "mp4".
            if (path.lastIndexOf(".") > -1)
                extension = path.substring(path.lastIndexOf(".") + 1);
            String filePath = FileStorage.getDefaultVideoDir() + "fiebot_"+System.currentTimeMillis() + "." + extension;
            file.renameTo(new File(filePath));
            // The thumbnail is decoded from the videoPath argument rather than the renamed file,
            // and sized to a square of rightPanelWidth.
            final Bitmap bitmap = imageLoader.loadBitmapWithOptions(videoPath,
                    new ImageSize(rightPanelWidth, rightPanelWidth));
            runOnUiThread(new Runnable() {

                public void run() {
                    photoThumb.setImageBitmap(bitmap);
                }
            });
            // serial here is recordDuration, the elapsed time from the last timer tick.
            PhotoUtils.updateModifiedTime(filePath, serial);
        }
    }

    /**
     * Saves a photo and its thumbnail.
     */
    private void savePhotoAsync(final byte[] photoData) {
        // Works on a new thread. It writes a JPEG named "fiebot_" plus the current millis, then
        // decodes a thumbnail and posts it to the UI thread. Errors thrown after the save are
        // caught and printed, so a failed thumbnail or enqueue does not stop the thread with an
        // exception.
        new Thread(new Runnable() {

            @Override
            public void run() {
                String photoPath = FileStorage.getDefaultImageDir() + "fiebot_"+System.currentTimeMillis() + ".jpg";
                cameraView.savePhoto(photoData, photoPath,-1);
                try {
                    final Bitmap bitmap = imageLoader.loadBitmapWithOptions(photoPath,
                            new ImageSize(rightPanelWidth, rightPanelWidth));

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            photoThumb.setImageBitmap(bitmap);
                            photoThumb.setVisibility(View.VISIBLE);
                        }
                    });
                    // The saved photo is queued for further processing at the screen's width and
                    // height, after the thumbnail update has been posted.
                    ImageProcessor.getInstance().enqueue(photoPath,
                            DeviceUtils.getScreenWidth(Main.this),
                            DeviceUtils.getScreenHeight(Main.this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Rotates all the views.
     */
    private void rotateViews() {
        // Plain views are turned by uiRotation, while the RotateLayout overlay takes uiOrientation
        // through setOrientation.
        if (zoomText != null) {
            zoomText.setRotation(uiRotation);
        }
        rotateViewById(R.id.iv_volume);
        rotateViewById(R.id.iv_timer);
        rotateViewById(R.id.iv_switch_camera);
        rotateViewById(R.id.iv_flashLight);
        rotateViewById(R.id.iv_photo);
        rotateViewById(R.id.iv_camera_capture);
        rotateViewById(R.id.iv_video);
        rotateViewById(R.id.iv_photo_thumb);

        if (videoLayout != null) {
            videoLayout.setOrientation(uiOrientation);
        }
    }

    /**
     * Applies hysteresis: a new orientation counts only when it is more than 60 degrees from the
     * current one, measured the short way around the circle. With displayRotation 0, a reading of
     * 350 gives a difference of 10 and is ignored.
     */
    private void onDeviceOrientationChanged(int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        int diff = Math.abs(orientation - displayRotation);
        if (diff > 180) {
            diff = 360 - diff; // We want the smaller number of degrees to rotate.
        }
        if (diff > 60) { // change only when the degree changes greater than the threshold
            // Snaps to the nearest multiple of 90: 290 gives 335 / 90 * 90 = 270, and 350 gives
            // 360, which the modulo turns into 0.
            orientation = (orientation + 45) / 90 * 90;
            orientation = orientation % 360;
            if (orientation != displayRotation) {
                displayRotation = orientation;
                updateUiRotation();
            }
        }
    }


    @Override
    public void onReset() {

    }

    /**
     * initCamera runs first because the zoom bar and gestures use cameraView, and the panels rely
     * on the widths and imageLoader set earlier in setupContent.
     */
    private void initViews() {
        initCamera();
        initLeftPanel();
        initRightPanel();
        initZoomBar();
        findVideoViews();
        setupGestures();
    }

    /**
     * Initializes the camera view.
     */
    private void initCamera() {
        cameraView = (CameraView) findViewById(R.id.cameraSurfaceView);
        cameraView.setSoundEffectManage(soundEffects);
        cameraView.setCameraCallback(new CameraView.CameraListener() {

            @Override
            public void onCameraOpened(Camera camera) {
                // On the front camera the flash icon is disabled, dimmed and hidden by weight; the
                // back camera restores all three.
                if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // Front camera
                    flashLightIcon.setEnabled(false);
                    flashLightIcon.setAlpha(0.2f);
                    setViewVisibilityByWeight(flashLightIcon);
                } else {
                    // Back camera
                    flashLightIcon.setEnabled(true);
                    flashLightIcon.setAlpha(1f);
                    flashLightIcon.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onVideoSaved(String path, String videoPath) {
                // The duration from the last timer tick is passed along as the serial.
                saveRecordedVideo(path, videoPath, recordDuration);
            }

            @Override
            public void onPhotoTaken(final byte[] photoData) {
                savePhotoAsync(photoData);
            }

            @Override
            public void onPreviewEncoded(byte[] photoData) {
                // Encoded preview frames are saved through the same path as regular photos.
                savePhotoAsync(photoData);
            }
        });
    }

    private void initLeftPanel() {
        // The widths are set on the layout params before the first layout pass, so no extra layout
        // request is needed.
        leftLayout = (LinearLayout) findViewById(R.id.leftLinLay);
        leftLayout.getLayoutParams().width = leftPanelWidth;
        volumeIcon = (ImageView) findViewById(R.id.iv_volume);
        switchCameraIcon = (ImageView) findViewById(R.id.iv_switch_camera);
        flashLightIcon = (ImageView) findViewById(R.id.iv_flashLight);
        volumeOn = PreferenceStore.getShutterSound(Main.this);
        if (volumeIcon != null) {
            volumeIcon.setSelected(!volumeOn);
        }
        // loadFlashMode needs flashLightIcon, which is looked up just above.
        loadFlashMode();

        // The switch and flash icons share one listener that dispatches by view id.
        View.OnClickListener leftClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int viewId = v.getId();
                if (viewId == R.id.iv_switch_camera) {
                    switchCamera();
                } else if (viewId == R.id.iv_flashLight) {
                    toggleFlash();
                }
            }
        };

        if (volumeIcon != null) {
            volumeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("dana", "danaIvVolume:" + v.getId());
                    toggleVolume();
                }
            });
        }
        switchCameraIcon.setOnClickListener(leftClickListener);
        flashLightIcon.setOnClickListener(leftClickListener);
    }

    /**
     * Flips the sound setting and stores it; this listener is only attached when volumeIcon
     * exists, so volumeIcon is non-null here.
     */
    private void toggleVolume() {
        Log.e("dana", "danaChangeVolume");
        volumeOn = !volumeOn;
        volumeIcon.setSelected(!volumeOn);
        PreferenceStore.setShutterSound(this, volumeOn);
    }

    /**
     * loadLatestThumbnail relies on photoThumb, imageLoader and rightPanelWidth, so it runs only
     * after photoThumb is found here.
     */
    private void initRightPanel() {
        rightLayout = (LinearLayout) findViewById(R.id.rightLinLay);
        rightLayout.getLayoutParams().width = rightPanelWidth;
        photoModeIcon = (ImageView) findViewById(R.id.iv_photo);
        videoModeIcon = (ImageView) findViewById(R.id.iv_video);
        captureButton = (ImageView) findViewById(R.id.iv_camera_capture);
        photoThumb = (ImageView) findViewById(R.id.iv_photo_thumb);
        selectPhotoModeUi();
        loadLatestThumbnail();

        View.OnClickListener rightLayListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int viewId = v.getId();
                // While recording, the capture button only stops the recording; otherwise mode 1
                // takes a photo and mode 2 starts a recording.
                if (viewId == R.id.iv_camera_capture) {
                    if (cameraView.recording) {
                        stopRecording();
                    } else {
                        if (captureMode == 1) {
                            showVideoFade();
                        } else {
                            startRecording();
                        }
                    }
                } else if (viewId == R.id.iv_photo_thumb) {
                    openGallery();
                } else if (viewId == R.id.iv_photo) {
                    if (captureMode != 1)
                        toggleCaptureMode();
                } else if (viewId == R.id.iv_video) {
                    if (captureMode != 2)
                        toggleCaptureMode();
                }
            }
        };
        captureButton.setOnClickListener(rightLayListener);
        photoThumb.setOnClickListener(rightLayListener);
        photoModeIcon.setOnClickListener(rightLayListener);
        videoModeIcon.setOnClickListener(rightLayListener);

    }

    private void showZoomUnsupported() {
        // Toasts must be shown from the main thread. From other threads the call is posted through
        // mainHandler, unless the activity is finishing or the handler has been cleared.
        if (DeviceUtils.isMainThread()) {
            showZoomToast();
        } else if (!isFinishing()) {
            Handler handler = mainHandler;
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        showZoomToast();
                    }
                });
            }
        }
    }

    /**
     * Cancels the previous toast so repeated zoom key presses do not queue up a backlog of toasts.
     */
    private void showZoomToast() {
        if (zoomToast != null) {
            zoomToast.cancel();
        }
        zoomToast = Toast.makeText(this, R.string.gw_zoom_not_support,
                Toast.LENGTH_SHORT);
        zoomToast.show();
    }

    /**
     * Initializes the zoom bar.
     */
    private void initZoomBar() {
        zoomSeekBar = (VerticalSeekBar) findViewById(R.id.sb_zoom);
        // getMaxZoom may still be 0 before the camera is ready; updateZoomBar below polls until it
        // is known.
        zoomSeekBar.setMax(cameraView.getMaxZoom());
        cameraView.setCurrentZoom(0);
        zoomSeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // This fires for user drags and for setProgress calls alike. The
                        // comparison skips values the camera already has, such as zoom steps that
                        // the key handlers have already applied.
                        if (cameraView.isZoomSupported()) {
                            showZoomBar();
                            if (progress != cameraView.getCurrentZoom()) {
                                cameraView.setCurrentZoom(progress);
                                Camera.Parameters parameters = cameraView.camera.getParameters();
                                parameters.setZoom(progress);
                                cameraView.camera.setParameters(parameters);
                            }
                        }
                    }
                });
        updateZoomBar();
    }

    /**
     * While getMaxZoom is 0, this retries every 100 ms up to 50 times, then applies whatever max
     * it has; 100 ms plus 50 retries of 100 ms gives a wait of about 5.1 seconds. The retry
     * counter belongs to each posted runnable.
     */
    private void updateZoomBar() {
        if (cameraView.isZoomSupported()) {
            mainHandler.postDelayed(new Runnable() {

                private int retryCount = 50;

                @Override
                public void run() {
                    if (cameraView.getMaxZoom() == 0 && retryCount > 0) {
                        retryCount--;
                        mainHandler.postDelayed(this, 100);
                        return;
                    }
                    zoomSeekBar.setMax(cameraView.getMaxZoom());
                    zoomSeekBar.setProgress(cameraView.getCurrentZoom());
                    showZoomBar();
                }
            }, 100);
        } else {
            zoomSeekBar.setVisibility(View.GONE);
        }
    }

    /**
     * Renews the timestamp and starts at most one watcher thread, which checks once a second and
     * exits after 3000 ms without a new show. With a last show at t=0, the checks at 0, 1 and 2 s
     * pass and the one at about 3 s ends the loop, so the bar hides 3 to 4 seconds after the last
     * show.
     */
    private synchronized void showZoomBar() {
        if (cameraView.isZoomSupported()) {
            lastZoomShowTime = System.currentTimeMillis();
            zoomSeekBar.setVisibility(View.VISIBLE);
            if (zoomHideThread == null) {
                zoomHideThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        while (true) {
                            synchronized (Main.this) {
                                if (System.currentTimeMillis() - lastZoomShowTime >= 3000) {
                                    zoomHideThread = null;
                                    break;
                                }
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        Handler handler = mainHandler;
                        if (!isFinishing() && handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // The time is checked again on the main thread because
                                    // showZoomBar may have run between the watcher exiting and
                                    // this post running.
                                    if (System.currentTimeMillis() - lastZoomShowTime >= 3000)
                                        zoomSeekBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                });
                zoomHideThread.start();
            }
        }

    }

    private void switchCamera() {
        // The other camera may report a different max zoom, so the bar is refreshed after the
        // switch.
        cameraView.switchCamera();
        updateZoomBar();
    }

    /**
     * Cycles 1 to 2 to 3 and back to 1 (auto, on, off); a value outside 1 to 3 is left unchanged
     * but is still sent to the camera.
     */
    private void toggleFlash() {

        if (flashMode == 1) {
            flashMode = 2;
        } else if (flashMode == 2) {
            flashMode = 3;
        } else if (flashMode == 3) {
            flashMode = 1;
        }
        updateFlashIcon();
        cameraView.setFlashLightMode(flashMode);
    }

    private void openGallery() {
        Intent intent = IntentFactory.createPhotoIntent(Main.this);
        startActivity(intent);
    }

    private void updateFlashIcon() {
        // Values outside 1 to 3 leave the icon as it was.
        if (flashMode == 1) {
            flashLightIcon
                    .setImageResource(R.drawable.allproj_magicwand_flash_auto);
        } else if (flashMode == 2) {
            flashLightIcon
                    .setImageResource(R.drawable.allproj_magicwand_flash_on);
        } else if (flashMode == 3) {
            flashLightIcon
                    .setImageResource(R.drawable.allproj_magicwand_flash_off);
        }
    }

    /**
     * Loads the last photo's thumbnail.
     */
    private void loadLatestThumbnail() {
        // Lists the folders and decodes the thumbnail on the calling thread, which is the UI
        // thread when called from initRightPanel or onRestart.
        if (photoThumb != null) {
            File photoDir = new File(FileStorage.getDefaultImageDir());
            File videoDir = new File(FileStorage.getDefaultVideoDir());
            File latestPhoto = null;
            FilenameFilter fiebotFilter = new FilenameFilter() {

                private String prefix = "fiebot_";

                @Override
                public boolean accept(File dir, String filename) {
                    return filename.contains(prefix);
                }
            };
            File[] photoFiles;
            // Only files whose names contain "fiebot_", the prefix used when saving photos and
            // videos, are considered. From each folder the most recently modified entry is taken. The
            // newer of the two by modification time wins.
            if (photoDir.exists() && (photoFiles = photoDir.listFiles(fiebotFilter)) != null && photoFiles.length > 0) {
                latestPhoto = newestFile(photoFiles);
            }
            File latestVideo = null;
            File[] videoFiles;
            if (videoDir.exists() && (videoFiles = videoDir.listFiles(fiebotFilter)) != null && videoFiles.length > 0) {
                latestVideo = newestFile(videoFiles);
            }

            // Get the latest file
            if (latestPhoto != null && latestVideo != null) {
                // When both times are equal the photo is kept, since only a strictly newer video
                // replaces it.
                if (latestPhoto.lastModified() < latestVideo.lastModified()) {
                    latestPhoto = latestVideo;
                }
            } else if (latestPhoto == null) {
                if (latestVideo != null) {
                    latestPhoto = latestVideo;
                }
            }

            // isFile excludes directories whose names happen to match the filter; with no file, or
            // a null decode, the gallery icon is shown.
            if (latestPhoto != null && latestPhoto.isFile()) {
                Bitmap thumbBitmap = imageLoader.loadBitmapWithOptions(latestPhoto,
                        new ImageSize(rightPanelWidth, rightPanelWidth));
                if (thumbBitmap == null) {
                    photoThumb
                            .setImageResource(R.drawable.allproj_media_gallery);
                } else {
                    photoThumb.setImageBitmap(thumbBitmap);
                }
            } else {
                photoThumb
                        .setImageResource(R.drawable.allproj_media_gallery);
            }

        }

    }

    /**
     * Callers pass a non-empty array. Because the comparison is strict, ties keep the first entry
     * in the array's order.
     */
    private static File newestFile(File[] files) {
        File newest = files[0];
        for (File f : files) {
            if (f.lastModified() > newest.lastModified()) {
                newest = f;
            }
        }
        return newest;
    }

    @Override
    public void onToggle(boolean colorOn) {

    }

    /**
     * Loads the flash mode from the settings.
     */
    private void loadFlashMode() {
        // Reads the stored mode and updates the icon; the mode is not sent to the camera here.
        flashMode = PrefUtils.getFlashMode(this);
        updateFlashIcon();
    }

    private void resetPreviewOnUi() {
        // Posts to the UI thread, so it may be called from any thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showFadeView();
                cameraView.requestOneShotPreview();
            }
        });
    }

    /**
     * Counter-rotation applied to each icon so it stays upright; always (360 - uiOrientation) %
     * 360.
     */
    private int uiRotation = 0;

    public void updateUiRotation() {
        int degrees = 0;
        Display display = getWindowManager().getDefaultDisplay();
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // With displayRotation 90 and the display at ROTATION_0, uiOrientation is 90 and
        // uiRotation is 270; with both at 0, uiRotation is 0.
        uiOrientation = (displayRotation + degrees) % 360;
        uiRotation = (360 - uiOrientation) % 360;
        logMessage("ui_rotation:" + uiRotation);
        rotateViews();
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        // Without camera permission, both camera and audio are requested under code 1000, whose
        // result opens the camera or finishes. Otherwise only audio is requested under 1001, which
        // onRequestPermissionsResult does not handle. The views below are built either way.
        if (!PermissionUtil.hasPermission(this, Manifest.permission.CAMERA)) {
            PermissionUtil.requestPermissions(this, new String[]{
                            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                    1000,
                    new PermissionUtil.PermissionCallback() {
                        @Override
                        public void onHasPermission() {

                        }
                    });
        } else {
            PermissionUtil.requestPermission(this,
                    Manifest.permission.RECORD_AUDIO,
                    1001);
        }
        setContentView(R.layout.allproj_shutter_main);
        StoragePaths.initDefault(this);
        imageLoader = new ImageDisplayer();
        ActivityStack.getInstance().push(this);
        StoragePaths.initDirectories(this,
                FileStorage.getExternalStorageDir() + "/Fiedora",
                FileStorage.getVideoDir(false), FileStorage.getVideoIconDir(false),
                FileStorage.getDefaultImageDir(),
                FileStorage.getInternalFilesDir() + "ImageIcon",
                FileStorage.getInternalFilesDir() + "Capture",
                FileStorage.getDefaultImageDir());

        displayMetrics = CameraHelper.getRealDisplayMetrics(this);
        soundEffects = new SoundPlayer(this);
        soundEffects.loadSound(1,
                R.raw.camera_shutter_short);
        soundEffects.loadSound(2,
                R.raw.camera_countdown);
        // Assumes a 4:3 preview inside a height-based 16:9 width, and splits the leftover equally
        // between the two panels. With heightPixels 1080: width 1436, height 1920, margin 484, so
        // each panel is 242.
        int width = (int) (displayMetrics.heightPixels * 1.33f);
        int height = displayMetrics.heightPixels * 16 / 9;
        int margin = height - width;
        int restWidth = margin / 2;
        leftPanelWidth = restWidth;
        rightPanelWidth = leftPanelWidth;

        initViews();

        // Created here but enabled only in onResume; it feeds both this activity's icon rotation
        // and the camera view.
        orientationListener = new OrientationEventListener(Main.this) {

            @Override
            public void onOrientationChanged(int orientation) {
                onDeviceOrientationChanged(orientation);
                cameraView.onOrientationChanged(orientation);
            }
        };

        DeviceInfo.collectDeviceInfo(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Handled keys are consumed here and never reach the default dispatch.
        if (KeyHandler.isHandledKey(event.getKeyCode())) {
            KeyHandler.dispatchKey(event.getKeyCode(), keyListener);
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        super.finish();
        ActivityStack.getInstance().remove(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logMessage("onDestroy");
        ActivityStack.getInstance().remove(this);
        // Location updates are stopped before clearReferences nulls cameraView. resetExposureValue
        // then resets the exposure value to 0.
        shutdownFeatures();
        clearReferences();
        resetExposureValue();
    }

    @Override
    public void onBackPressed() {
        if (cameraView.recording) {
            stopRecording();
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        logMessage("onPause");
        if (AppConfig.getInstance().isIncreaseScreenBrightness()) {
            restoreBrightnessSettings();
        }
        orientationListener.disable();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only code 1000, the camera request, is handled: granted opens the camera, refused
        // finishes the activity.
        if (requestCode == 1000) {
            if (PermissionUtil.hasPermission(this, Manifest.permission.CAMERA))
                cameraView.openCamera();
            else
                finish();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        logMessage("onRestart");
        // Re-scans the folders so the thumbnail reflects files changed while the activity was
        // stopped.
        loadLatestThumbnail();
    }
    @Override
    protected void onResume() {
        super.onResume();
        logMessage("onResume");
        if (AppConfig.getInstance().isIncreaseScreenBrightness()) {
            // Pairs with restoreBrightnessSettings in onPause under the same config flag.
            saveBrightnessSettings();
        }
        String screen = getAnalyticsName();
        if (screen != null) {
            Analytics.getInstance().trackScreen(this, screen);
        }
        // The listener is only enabled when the device can report orientation. updateUiRotation
        // then recomputes the rotation, as the display may have turned while paused.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
        updateUiRotation();

    }

    @Override
    protected void onStart() {
        super.onStart();
        logMessage("onScanStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        logMessage("onStop");

        // Drops every pending post on mainHandler, including zoom retries and zoom-hide posts; it
        // is null-checked because clearReferences may have cleared it.
        if (mainHandler != null)
            mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive sticky mode is re-applied each time focus returns, because the system can
        // clear these flags. The flags need API 19 (KITKAT).
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

}
