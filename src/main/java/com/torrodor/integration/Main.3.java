package com.torrodor.integration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.torrodor.acoustooptical.FocusController;
import com.torrodor.animation.AnimationHelper;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.camare.TrackerManager;
import com.torrodor.camera.CameraControl;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.FaceSurfaceView;
import com.torrodor.camera.FaceView;
import com.torrodor.camera.face.FaceTrackingListener;
import com.torrodor.camera.face.RectPair;
import com.torrodor.config.AppConfig;
import com.torrodor.config.GaTracker;
import com.torrodor.device3.DeviceSettings;
import com.torrodor.dialog.DialogHelper;
import com.torrodor.dialog.LoadingDialog;
import com.torrodor.lib.CustomActivity;
import com.torrodor.lib.PackageChecker;
import com.torrodor.live.LiveComment;
import com.torrodor.panorama.PanoramaRecorder;
import com.torrodor.rotate.ui.Orientable;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.settings.ExposureController;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.Settings;
import com.galnovio.wonderfie.gui.ToggleListener;
import com.galnovio.wonderfie.photo.PhotoUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageLoader;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera activity that wires software face tracking, the tracking-mode callbacks, panorama
 * recording and the placement of alert bubbles next to the side bars.
 */
public class Main extends CustomActivity implements ToggleListener {

    DockRemoteManager bleDevice;

    CameraView cameraView;
    private FaceView faceView;
    private FaceSurfaceView faceSurfaceView;
    private TextView captureTextView;
    private ImageView captureIconView;
    CameraControl cameraController2;
    int lastMode;
    int lastRequestCode;
    private ExposureController cameraModeHelper;

    private long startTimeMillis;
    private long lastTickMillis;
    private int elapsedSeconds;
    private boolean isRecording;
    private ImageLoader imageLoader;
    private boolean faceTrackingEnabled;
    private DialogHelper closerTipDialog;
    private LoadingDialog captureTask;
    TextView countdownText;
    PanoramaRecorder panoramaController;
    private DisplayMetrics displayMetrics;

    Handler mainHandler = new Handler();
    Handler delayHandler = new Handler();
    private FocusController acoustoOpticalHelper;
    private int orientation = 0;
    private int dialogOrientation = 0;
    private ViewGroup leftBar;
    private ViewGroup menuContainer;
    RelativeLayout overlayLayout2;
    private View boundView;
    private View pendingView = null;
    private RotateLayout tipRotateLayout;
    private RotateLayout alertRotateLayout;

    private ImageView thumbnailView;
    private ImageView modeIconView;
    private ImageView settingsButton;
    private ImageView flashButton;
    private ImageView timerButton;
    private ImageView recordButton;
    ImageView focusIndicator;
    ImageView cameraButton;

    private TextView countTextView;

    private ListView pointList;
    private PrepareListAdapter prepareAdapter;

    private void setupFaceTracking() {
        faceSurfaceView = (FaceSurfaceView) findViewById(R.id.sfv_face);
        // Drawn on top of the preview with a translucent surface so face frames overlay the camera
        // image.
        faceSurfaceView.setZOrderOnTop(true);
        faceSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        faceSurfaceView.setCameraView(cameraView);
        faceSurfaceView.setBLEDevice(bleDevice);
        faceSurfaceView.setCaptureTxt(captureTextView);
        boolean isHideCaptureImage = AppConfig.getInstance().isHideCaptureImage();
        // When capture images are hidden, the surface gets null instead of the icon view.
        if (isHideCaptureImage) {
            faceSurfaceView.setCaptureImg(null);
        } else {
            faceSurfaceView.setCaptureImg(captureIconView);
        }

        faceSurfaceView.setAcoustoOptical(acoustoOpticalHelper);
        // GA
        faceSurfaceView.setOnFaceTrackingListener(new FaceTrackingListener() {
            @Override
            public void onSingleFace() {
                GaTracker.getInstance().logTakePicAutoSingle(bleDevice.getDockConnection());
            }

            @Override
            public void onDoubleFace() {
                GaTracker.getInstance().logTakePicAutoDouble(bleDevice.getDockConnection());
            }

            @Override
            public void onMultiFace() {
                GaTracker.getInstance().logTakePicAutoMulti(bleDevice.getDockConnection());
            }
        });

        if (Settings.isGraphLateBeauty()) {
            View view = LayoutInflater.from(this).inflate(R.layout.gw_swfacetracking_frame_beauty, null);
            faceSurfaceView.setFaceFrameView(view);
        } else {
            // A resource id of zero or less means no frame layout is found, and no frame view is
            // set.
            int resId = WFApp.getInstance().getLayoutId("gw_swfacetracking_frame");
            if (resId > 0) {
                View view = LayoutInflater.from(this).inflate(resId, null);
                faceSurfaceView.setFaceFrameView(view);
            }
        }

        cameraView.setSWFaceDetection(new CameraView.SwFaceListener() {
            @Override
            public void onSwFaceSizeChanged(int maxFaces, int faces) {
                if (faceSurfaceView != null) {
                    faceSurfaceView.updateScale(maxFaces, faces);
                }
            }

            @Override
            public void onSwFacesDetected(RectPair[] rectsAndWeights, Camera camera) {
                Rect[] faces = null;
                int cameraId = cameraView.getCameraId();
                // Camera id 1 is treated as the front camera, matching isFrontCamera().
                boolean isFrontCamera = 1 == cameraId;
                // A null result passes null faces on; only the rectangles are kept, the weights
                // are dropped.
                if (rectsAndWeights != null) {
                    faces = new Rect[rectsAndWeights.length];
                    for (int i = 0; i < rectsAndWeights.length; i++) {
                        faces[i] = rectsAndWeights[i].first;
                    }
                }
                if (faceSurfaceView != null) {
                    faceSurfaceView.onFacesDetected(faces, isFrontCamera, isCameraReady());
                }
            }
        });
        cameraView.setSWFaceSurfaceSize(new CameraView.SwSurfaceSizeListener() {
            @Override
            public void onSurfaceSizeChanged(final int w, final int h) {
                // Layout changes go through runOnUiThread so they are applied on the UI thread
                // whichever thread reports the new size.
                Main.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // faceSurfaceView
                        RelativeLayout.LayoutParams param2 = (RelativeLayout.LayoutParams) faceSurfaceView.getLayoutParams();
                        param2.width = w;
                        param2.height = h;
                        // Centers the oversized preview on the screen with negative margins, e.g.
                        // w=1920 on a 1080-pixel-wide screen gives leftMargin -(1920-1080)/2 =
                        // -420.
                        param2.leftMargin = -(param2.width - displayMetrics.widthPixels) / 2;
                        param2.topMargin = -(param2.height - displayMetrics.heightPixels) / 2;
                        faceSurfaceView.setLayoutParams(param2);

                        // cameraView
                        AbsoluteLayout.LayoutParams param = (AbsoluteLayout.LayoutParams) cameraView.getLayoutParams();
                        param.width = w;
                        param.height = h;
                        // Same centering as the face surface, so the face frames stay aligned with
                        // the preview pixels; both views must get identical offsets.
                        param.x = -(param.width - displayMetrics.widthPixels) / 2;
                        param.y = -(param.height - displayMetrics.heightPixels) / 2;
                        cameraView.setLayoutParams(param);
                    }
                });
            }
        });

        faceSurfaceView.setCloserTip(new FaceSurfaceView.DistanceListener() {
            @Override
            public void onTooFar() {
                closerTipDialog.show();
            }

            @Override
            public void onCloseEnough() {
                closerTipDialog.cancel();
            }
        });
    }

    private void pauseFaceTracking() {
        if (faceView != null) {
            faceView.updateScaleRatio();
        }
        if (faceSurfaceView != null) {
            faceSurfaceView.updateFrameScale();
        }
    }

    private void resumeFaceTracking() {
        if (faceView != null) {
            faceView.updateAcceptZone();
        }
        if (faceSurfaceView != null) {
            faceSurfaceView.updateTrackRect();
        }
    }

    /**
     * Returns false while no camera view exists.
     */
    final boolean isFrontCamera() {
        if (cameraView == null) return false;
        return 1 == cameraView.getCameraId();
    }

    private void setupTrackingMode() {
        cameraController2 = new CameraControl(this, bleDevice, cameraView, faceView, faceSurfaceView);
        cameraController2.setListener(new CameraControl.ControlListener() {

            @Override
            public void onModeChanged(int oldMode) {
                // Mode 700 skips the tracking reset and icon change.
                if (oldMode != 700) {
                    resetFaceTracking();
                    setModeIconEnabled(oldMode, false);
                }
            }

            @Override
            public void onModeResult(int calledMode, int resultCode) {
                cameraModeHelper.resume();

                // Mode 600 never opens the overlay panel or marks a mode icon, and it bypasses the
                // connection check below.
                if (calledMode != 600) {
                    if (overlayLayout2.getVisibility() == View.GONE) {
                        overlayLayout2.setVisibility(View.VISIBLE);
                        showSmartPicPanel();
                        cameraButton.setSelected(true);
                        overlayLayout2.setTag("FaceTracking");
                    }
                    setModeIconEnabled(calledMode, true);
                    lastRequestCode = calledMode;
                }
                if (!isCameraActive() && calledMode != 600) {
                    showConnectDialog();
                } else {
                    // A non-OK result shows the same alert with a "(Resume)" prefix; mode 504 on
                    // OK alerts only while the tracker is not running, but on resume it always
                    // alerts.
                    if (resultCode == RESULT_OK) {
                        switch (calledMode) {
                            case 501:
                                showFaceAlert(getString(R.string.Single_Mode), getString(R.string.Auto_tracking_single_face), R.drawable.gw_face_tracking_single);
                                break;
                            case 502:
                                showFaceAlert(getString(R.string.Couple_Mode), getString(R.string.Auto_tracking_couple_face), R.drawable.gw_face_tracking_double);
                                break;
                            case 503:
                                showFaceAlert(getString(R.string.Auto_Mode), getString(R.string.Auto_tracking_multiple_face), R.drawable.gw_face_tracking_multi);
                                break;
                            case 600:
                                showFaceAlert(getString(R.string.IR_Mode), getString(R.string.Auto_tracking_remotes_IR), R.drawable.gw_face_tracking_ir);
                                break;
                            case 504:
                                if (!TrackerManager.getInstance().isRunning()) {
                                    showFaceAlert(getString(R.string.Tracking_Mode), getString(R.string.Tracking_single_face_only), R.drawable.gw_face_tracking_no_take);
                                }
                                break;
                        }
                    } else {
                        switch (calledMode) {
                            case 501:
                                showFaceAlert("(" + getString(R.string.Resume) +")" + getString(R.string.Single_Mode), getString(R.string.Auto_tracking_single_face), R.drawable.gw_face_tracking_single);
                                break;
                            case 502:
                                showFaceAlert("(" + getString(R.string.Resume) + ")" + getString(R.string.Couple_Mode), getString(R.string.Auto_tracking_couple_face), R.drawable.gw_face_tracking_double);
                                break;
                            case 503:
                                showFaceAlert("(" + getString(R.string.Resume) + ")" + getString(R.string.Auto_Mode), getString(R.string.Auto_tracking_multiple_face), R.drawable.gw_face_tracking_multi);
                                break;
                            case 600:
                                showFaceAlert("(" + getString(R.string.Resume) + ")" + getString(R.string.IR_Mode), getString(R.string.Auto_tracking_remotes_IR), R.drawable.gw_face_tracking_ir);
                                break;
                            case 504:
                                showFaceAlert("(" + getString(R.string.Resume) + ")" + getString(R.string.Tracking_Mode), getString(R.string.Tracking_single_face_only), R.drawable.gw_face_tracking_no_take);
                                break;
                        }
                    }
                    // Face modes 501 to 504 turn face refresh off; 600 and any other mode turn it
                    // on.
                    if (calledMode == 501
                            || calledMode == 502
                            || calledMode == 503
                            || calledMode == 504) {
                        disableFaceRefresh();
                    } else {
                        enableFaceRefresh();
                    }
                }
            }

            @Override
            public void onManualMode() {
                showFaceAlert(getString(R.string.Manual_Mode), getString(R.string.Exit_manual_mode_by_taking_picture), R.drawable.allproj_menu_03_hover_selfie);
            }
        });
    }

    private void setupPanorama() {
        panoramaController = new PanoramaRecorder(this, cameraView, bleDevice);
        if (DeviceSettings.isChoiceGimbal(this)) {
            panoramaController.setRestoreCamera(AppConfig.getInstance().isGimbalPanoramaRecoverCameraFacing());
        }
        panoramaController.setDoneCallback(new PanoramaRecorder.RecorderDoneCallback() {
            @Override
            public void onDone() {
                // Skipped while finishing; the alert is posted through delayHandler, which belongs
                // to the thread that created the activity.
                if (!isFinishing() && delayHandler != null) {
                    delayHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showFaceAlert(getString(R.string.Stop), getString(R.string.Interrupt_Panorama), -1);
                        }
                    });
                }
            }
        });
    }

    private void showFaceTrackingError() {
        // With a gimbal selected and its error toast disabled, nothing is shown.
        if (DeviceSettings.isChoiceGimbal(this) && ! AppConfig.getInstance().isGimbalShowFaceTrackingErrorToast()) {
            return;
        }

        // The dialog is created once and reused, so its orientation is the dialogOrientation at
        // first creation.
        LoadingDialog dialog = captureTask;
        if (dialog == null) {
            dialog = new LoadingDialog(this, getString(R.string.faceTracking_Error), dialogOrientation);
            captureTask = dialog;
        }
        dialog.display();
    }

    private void rotateViewById(int viewId, int rotation) {
        View view = findViewById(viewId);
        setViewRotation(view, rotation);
    }

    private void rotateChildViewById(int viewId, int rotation, View parent) {
        View view = parent.findViewById(viewId);
        setViewVisibility(view, rotation);
    }

    private void setViewSelectedById(int viewId, boolean selected) {
        View view = findViewById(viewId);
        setViewSelected(view, selected);
    }

    private void showAndSavePhoto(Bitmap bitmap) {
        // The file name carries the current time in milliseconds under the camera directory.
        String fileName = FileStorage.getCameraDir() + File.separator + "fiebot_" + System.currentTimeMillis() + ".jpg";

        // The thumbnail is shown before the JPEG is written.
        if (thumbnailView != null) {
            thumbnailView.setImageBitmap(bitmap);
            thumbnailView.setVisibility(View.VISIBLE);
        }

        PhotoUtils.saveBitmapAsJpeg(bitmap, fileName, "");
    }

    private void setClickListeners(View.OnClickListener listener, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
    }

    /**
     * The view must have a parent; pendingView is cleared whichever view is removed.
     */
    private void removeViewFromParent(View view) {
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.removeView(view);
            pendingView = null;
        }
    }

    private void setViewRotation(View view, int rotation) {
        if (view != null) {
            view.setRotation(rotation);
        }
    }

    /**
     * The anchor must sit in leftBar, menuContainer or a descendant of one, and alertView must
     * carry RelativeLayout params; otherwise the walk below runs off the tree.
     */
    private void attachAlertView(View view, View alertView) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) alertView.getLayoutParams();

        alertView.measure(params.width, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.height = alertView.getMeasuredHeight();

        View indicatorView;
        // Vertical center of the anchor, first in its parent's coordinates, then shifted into the
        // coordinates of the bar's direct child.
        int top = (view.getTop() + view.getBottom()) / 2;

        int left = 0, right = 0;

        if (view.getParent() == leftBar) {
            left = leftBar.getWidth();
        } else if (view.getParent() == menuContainer) {
            right = menuContainer.getWidth();
        } else {
            // Walk up to the child of the left bar or the menu container, adding the offsets
            ViewGroup parent = (ViewGroup) view.getParent();
            while (parent.getParent() != leftBar && parent.getParent() != menuContainer) {
                top += parent.getTop();
                parent = (ViewGroup) parent.getParent();
            }
            top += parent.getTop();
            // With several children in the bar the bubble clears the whole bar; with a single
            // child it is offset from that child's own edge instead.
            if (((ViewGroup) parent.getParent()).getChildCount() > 1) {
                if (parent.getParent() == leftBar) {
                    left = leftBar.getWidth();
                } else if (parent.getParent() == menuContainer) {
                    right = menuContainer.getWidth();
                }
            } else if (parent.getParent() == leftBar) {
                left += parent.getRight();
            } else if (parent.getParent() == menuContainer) {
                right = menuContainer.getWidth() - parent.getLeft();
            }
        }
        params.leftMargin = left;
        params.rightMargin = right;
        // Centers the bubble on the anchor, e.g. top=300 and height=80 give topMargin 260.
        params.topMargin = top - params.height / 2;
        overlayLayout2.addView(alertView);
        // A positive left margin means the anchor is on the left bar, so the indicator points
        // left; a zero left margin selects the right indicator.
        if (params.leftMargin > 0) {
            indicatorView = LayoutInflater.from(this).inflate(R.layout.gw_alert_bar_indicator_left, overlayLayout2, false);
        } else {
            indicatorView = LayoutInflater.from(this).inflate(R.layout.gw_alert_bar_indicator_right, overlayLayout2, false);
        }
        params = (RelativeLayout.LayoutParams) indicatorView.getLayoutParams();
        // An indicator with no positive size is not added, and the bubble keeps its unshifted
        // margins.
        if (params.height <= 0 && params.width <= 0) {
            // Not load image
        } else {
            params.topMargin = top - params.height / 2;
            params.leftMargin = ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).leftMargin;
            params.rightMargin = ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).rightMargin;
            // Pushes the bubble outward by the indicator width so the indicator sits between the
            // bar and the bubble.
            if (((RelativeLayout.LayoutParams) alertView.getLayoutParams()).leftMargin > 0) {
                ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).leftMargin += params.width;
            } else {
                ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).rightMargin += params.width;
            }
            overlayLayout2.addView(indicatorView);
        }

        // Under face tracking at 90 or 270 degrees the bubble is rotated about its center, so it
        // is shifted by (height - width)/2, e.g. height 100 and width 300 give -100; this branch
        // skips the vertical clamp.
        if (faceTrackingEnabled) {
            if (orientation == 90 || orientation == 270) {
                if (((RelativeLayout.LayoutParams) alertView.getLayoutParams()).leftMargin > 0) {
                    ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).leftMargin += (((RelativeLayout.LayoutParams) alertView.getLayoutParams()).height
                            - ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).width) / 2;
                } else {
                    ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).rightMargin += (((RelativeLayout.LayoutParams) alertView.getLayoutParams()).height
                            - ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).width) / 2;
                }
            } else if (((RelativeLayout.LayoutParams) alertView.getLayoutParams()).topMargin < 0) {
                ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).topMargin = 0;
            } else if (((RelativeLayout.LayoutParams) alertView.getLayoutParams()).topMargin + ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).height > menuContainer.getBottom()) {
                ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).topMargin = menuContainer.getBottom()
                        - ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).height;
            }
            // Rotation is applied only after the margins are final, and only when face tracking is
            // enabled.
            setViewRotation(alertView, orientation);
        } else if (((RelativeLayout.LayoutParams) alertView.getLayoutParams()).topMargin < 0) {
            ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).topMargin = 0;
        } else if (((RelativeLayout.LayoutParams) alertView.getLayoutParams()).topMargin + ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).height > menuContainer.getBottom()) {
            ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).topMargin = menuContainer.getBottom()
                    - ((RelativeLayout.LayoutParams) alertView.getLayoutParams()).height;
        }
    }

    private void setViewSelected(View view, boolean selected) {
        if (view != null) {
            view.setSelected(selected);
        }
    }

    private void flipView(View view, boolean flipX, boolean flipY) {
        if (view == null) {
            return;
        }
        // Scales are reset first so an earlier flip never carries over.
        view.setScaleX(1.0F);
        view.setScaleY(1.0F);
        // With flipX set, the X axis mirrors only when flipY is also set; otherwise the Y axis
        // mirrors when flipY is set.
        if (flipX) {
            view.setScaleX(flipY ? -1.0F : 1.0F);
        } else {
            view.setScaleY(flipY ? -1.0F : 1.0F);
        }
    }

    private void showTipText(TextView textView, int duration) {
        AnimationHelper.playFadeScale(textView);
        if (acoustoOpticalHelper != null) {
            acoustoOpticalHelper.startTimedNotify(duration);
        }
    }

    private void addListItem(ClipEntry entry) {
        // The entry is always stored; the adapter is refreshed and the list scrolled to the newest
        // entry only while pointList exists.
        moveItems.add(entry);
        if (pointList != null) {
            prepareAdapter.notifyDataSetChanged();
            pointList.setSelection(moveItems.size());
        }
    }

    private void setRotateLayoutOrientation(Orientable view, int rotation) {
        if (view != null) {
            view.setOrientation(rotation);
        }
    }

    private class ClipEntry {
        String imagePath;
        int count;
        int frameStart;
    }

    private void showExitDialog(String title, String msg) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button acts: known apps exit the whole app, others just finish
                // this activity.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (PackageChecker.isKnownTorrodorApp(Main.this)) {
                        exitApp();
                    } else {
                        finish();
                    }
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.OK), listener);
        // The dialog cannot be dismissed without pressing OK, and it is not shown to an activity
        // that is already finishing.
        builder.setCancelable(false);
        if (!isFinishing()) {
            builder.show();
        }
    }

    private void showFaceAlert(String title, String msg, int icon) {
        // Every face alert uses the fixed duration value 1000.
        showTimedDialog(title, msg, icon, 1000);
    }

    private List<LiveComment> liveItems = new ArrayList<>();
    private List<ClipEntry> moveItems;

}
