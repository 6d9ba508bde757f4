/*
 * Full-screen photo capture screen. onInitViews wires up the CameraView, the buttons and an
 * orientation listener, and registers a CameraListener whose callbacks size the preview, hide the
 * loading overlay and handle captured frames. Device tilt is snapped to 0, 90, 180 or 270 degrees
 * in the shared rotation field. That value rotates the buttons, the caption and the camera output,
 * and later decides how captured bytes are rotated or mirrored. A capture is processed on a
 * background thread through ImageProcessor, then on the UI thread opens the next screen chosen by
 * useFor, passing the resulting file paths. onResume and onPause start and stop the camera and the
 * listener.
 */
package com.galnovio.wonderfie.gui;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.graphlibray.file.FileUtils;
import com.galnovio.graphlibray.view.CameraView;
import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.Settings;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.gallery.PhotoGridAdapter;
import com.galnovio.wonderfie.gwbrand.GwHomeChooser;
import com.galnovio.wonderfie.imageprocess.ImageProcessor;
import com.galnovio.wonderfie.imageprocess.ImageTask;
import com.galnovio.wonderfie.ui.ViewHelper;
import com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.view.horizontallist.AdapterView;
import com.galnovio.wonderfie.view.multiview.MultiTouchView;
import com.galnovio.wonderfie.view.multiview.PinchWidget;
import com.galnovio.wonderfie.view.rotateimageview.RotateImageView;
import com.galnovio.wonderfiedock.model.DockManager;
import com.galnovio.wonderfiegraph.R;

public class CameraActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    private CameraView cameraView;
    private MultiTouchView pinchView;
    private LinearLayout loadingLayout;
    private MyImageView okButton;
    private RotateImageView closeButton;
    private RotateImageView switchButton;
    private RotateImageView dockButton;
    private TextView captureText;
    
    private PhotoGridAdapter thumbnailAdapter;
    private ImageDisplayer imageLoader;
    
    private int screenWidth;
    private int screenHeight;
    /**
     * Height in pixels of the 4:3 preview area, derived from the screen width in onInitViews.
     */
    private int previewHeight;
    /**
     * Current snapped device rotation in degrees, one of 0, 90, 180 or 270; written by the
     * orientation listener and read by the capture thread.
     */
    private int rotation = 0;
    private OrientationEventListener orientationListener;
    
    /**
     * Chooses the screen opened after a capture: "Normal", "Edit" or "ChangeBackground"; any other
     * value opens nothing.
     */
    private String useFor = "Edit";
    /**
     * True on extra-large screens, where the rotation is shifted by -90 degrees before it is
     * applied to views and the camera.
     */
    private boolean needsRotationOffset;
    private boolean hasMultipleCameras;
    
    /**
     * Wraps the bitmap in a half-transparent, borderless, labelled PinchWidget sized to the pinch
     * view, makes it the active widget and redraws the view.
     */
    private void showPinchWidget(Bitmap bm, String name)
    {
        PinchWidget pinchWidget = new PinchWidget(bm);
        pinchWidget.resize(pinchView.getWidth(), pinchView.getHeight());
        pinchWidget.setInactiveBorderColor(Color.TRANSPARENT);
        pinchWidget.setHalfAlpha(0x80);
        pinchWidget.setLabel(name);
        pinchView.setPinchWidget(pinchWidget);
        pinchWidget.setActive(true);
        pinchView.invalidate();
    }
    private void showPhoto(String filePath)
    {
        Bitmap bm = imageLoader.loadBitmap(filePath);
        showPinchWidget(bm, filePath);
    }

    /**
     * After switching, the current rotation value is applied to the camera view again.
     */
    private void switchCamera()
    {
        cameraView.switchCamera();
        cameraView.setRotate(rotation);
    }
    
    /**
     * The OK button stays unclickable until the capture thread's UI runnable, or its out-of-memory
     * handler, re-enables it.
     */
    private void takePhoto()
    {
        okButton.setClickable(false);
        cameraView.takePhoto();
    }
    
    @Override
    protected String getPageName()
    {
        return getString(R.string.ga_graph_camera);
    }
    
    @Override
    protected int getLayoutResId()
    {
        return R.layout.graph_camera;
    }

    @Override
    protected void addActions(IntentFilter intentFilter)
    {
        addActionIfPresent("com.galnovio.wonderfie.action.history.refresh", intentFilter);
    }

    /**
     * If a widget is present, the most recent one is removed before the tapped photo is shown, so
     * each tap replaces the overlay instead of stacking another one.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id)
    {
        if(null != thumbnailAdapter)
        {
            if(pinchView.getWidgetCount() > 0)
            {
                pinchView.removeLast();
            }
            
            showPhoto(thumbnailAdapter.getPathAt(position));
        }    
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState)
    {
        // Keeps the screen awake while the camera is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = 1.0f;
        
        imageLoader = new ImageDisplayer();
        
        Bundle bunlde = getIntent().getExtras();
        if(bunlde != null)
        {
            useFor = bunlde.getString("UseFor");
        }
        // Bundle.getString returns null for a missing key, and isEmpty treats null as empty, so a
        // missing or blank "UseFor" both fall back to "Edit".
        if(TextUtils.isEmpty(useFor))
        {
            useFor = "Edit";
        }
        
        // Extra-large screens start at 90 degrees, so the -90 offset below yields 0 before the
        // first sensor reading arrives.
        needsRotationOffset = DeviceUtils.isXLargeScreen();
        if(needsRotationOffset)
        {
            rotation = 90;
        }
        
        cameraView = (CameraView) findViewById(R.id.cv_camera);
        loadingLayout = (LinearLayout) findViewById(R.id.ll_loading);
        
        okButton = ((MyImageView) findViewById(R.id.iv_ok));
        okButton.setOnClickListener(this);
        
        closeButton = ((RotateImageView) findViewById(R.id.iv_close));
        closeButton.setOnClickListener(this);
        
        dockButton = ((RotateImageView) findViewById(R.id.iv_dock));
        dockButton.setOnClickListener(this);
        
        switchButton = ((RotateImageView) findViewById(R.id.iv_switch));
        switchButton.setOnClickListener(this);
        
        captureText = ((TextView) findViewById(R.id.tv_capture));
        ViewHelper.styleTitle(captureText);
        
        orientationListener = new OrientationEventListener(this) {  
            @Override  
            public void onOrientationChanged(int orientation) {
                boolean isChanged = false;
                // Readings are bucketed in 60-degree windows centred on each quarter turn. Values
                // in the gaps, such as 45 or 135, and the -1 reported for an unknown orientation
                // leave rotation unchanged. This gives hysteresis near the boundaries.
                if ((orientation >= 0 && orientation <= 30) || (orientation >= 330&&orientation <= 360))
                {  
                    if(rotation != 0)
                    {
                        rotation = 0;
                        isChanged = true;
                    }
                } 
                else if(orientation >= 60 && orientation <= 120)
                {  
                    if(rotation != 90)
                    {
                        rotation = 90;
                        isChanged = true;
                    }
                } 
                else if(orientation >= 150 && orientation <= 210)
                {  
                    if(rotation != 180)
                    {
                        rotation = 180;
                        isChanged = true;
                    }
                } 
                else if(orientation >= 240 && orientation <= 300)
                {  
                    if(rotation != 270)
                    {
                        rotation = 270;
                        isChanged = true;
                    }
                }
                
                // Views and the camera are updated only when the bucket changes, not on every
                // sensor event.
                if(isChanged)
                {
                    if(needsRotationOffset)
                    {
                        // Example: a rotation of 180 is applied as 90, and a rotation of 0 becomes
                        // -90.
                        int offsetRotation = rotation - 90;
                        closeButton.rotateTo(offsetRotation, true);
                        switchButton.rotateTo(offsetRotation, true);
                        dockButton.rotateTo(offsetRotation, true);
                        captureText.setRotation(offsetRotation);
                        
                        cameraView.setRotate(offsetRotation);
                    }
                    else
                    {
                        closeButton.rotateTo(rotation, true);
                        switchButton.rotateTo(rotation, true);
                        dockButton.rotateTo(rotation, true);
                        // The caption gets 360 minus the rotation, so 90 becomes 270, while the
                        // buttons receive the raw value.
                        captureText.setRotation(360 - rotation);
                        
                        cameraView.setRotate(rotation);
                    }
                }
            }  
        };
        // Enabled here and in onResume; onPause disables it.
        orientationListener.enable();
        
        screenWidth = DeviceUtils.getScreenWidth(this);
        screenHeight = FileUtils.getUsableScreenHeight(this);
        // preview area uses a 4:3 ratio
        previewHeight = (int) (screenWidth * 1.3333334F);
        
        // The tool panel gets the height left below the preview, minus 45dp. Example: 2200 - 1440
        // - 135 (45dp at density 3) = 625px.
        int sliderRealHeight = screenHeight - previewHeight - AppUtils.dpToPixels(this, 45.0F);
        View view = findViewById(R.id.view_tools);
        RelativeLayout.LayoutParams toolsParams = (android.widget.RelativeLayout.LayoutParams) view.getLayoutParams();
        toolsParams.height = sliderRealHeight;
        view.setLayoutParams(toolsParams);
        
        // Reports whether more than one camera exists; used below to hide the switch button.
        hasMultipleCameras = cameraView.findCameras();
        if(Settings.isSystemBeep())
        {
            cameraView.setCameraSound(R.raw.camera_sound);
        }
        
        cameraView.setFocusBitmapResource(R.drawable.graph_camera_focus);
        if (Settings.isGraphLateBeauty())
        {
            cameraView.setFaceBitmapResource(R.drawable.basic_bg_face_beauty);
        }
        cameraView.setScreenSize(DeviceUtils.getScreenWidth(this), DeviceUtils.getActivityScreenWidth(this));
        cameraView.setScreenOrientation(2015071400);
        cameraView.setRotate(rotation);
        cameraView.setCaptureText(captureText);
        cameraView.setCaptureSoundRes(R.raw.camera_countdown);
        // A fresh ImageTask's default save flag decides whether captured picture sizes are
        // limited.
        if (! new ImageTask().isSaveEnabled())
        {
            cameraView.setPicSizeLimit(true);
        }
        cameraView.setCallback(new CameraView.CameraListener()
        {
            @Override
            public void onPreviewSizeChosen(final Camera.Size previewSize, Camera.Size pictureSize)
            {
                // Layout changes are posted to the UI thread because this callback is not
                // guaranteed to arrive on it.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Camera sizes are landscape, so the preview width is matched against the
                        // preview height and the preview height against the screen width. The
                        // smaller ratio makes the scaled view cover the whole preview area.
                        // Example: a 1920x1080 preview with previewHeight 1440 and screenWidth
                        // 1080 gives ratios 1.33 and 1.0, so the ratio is 1.0 and the view is
                        // 1080x1920.
                        float ratio = Math.min(
                            (float) previewSize.width / previewHeight,
                            (float) previewSize.height / screenWidth
                        );
                        int newWidth = (int) (previewSize.height / ratio);
                        int newHeight = (int) (previewSize.width / ratio);
                        
                        android.widget.AbsoluteLayout.LayoutParams params = 
                                (AbsoluteLayout.LayoutParams) cameraView.getLayoutParams();
                        params.width = newWidth;
                        params.height = newHeight;
                        // Negative offsets centre the oversized view and crop equally on both
                        // sides. In the example above, x = 0 and y = -(1920 - 1440) / 2 = -240.
                        params.x = -(newWidth - screenWidth) / 2;
                        params.y = -(newHeight - previewHeight) / 2;
                        
                        cameraView.setLayoutParams(params);
                    }
                });
            }
            
            @Override
            public void onPictureCaptured(final byte[] data, final Camera.Size captureSize, Camera.Size pictureSize)
            {
                // Decoding, transforming and saving run on a new thread to keep them off the UI
                // thread.
                new Thread(new Runnable()
                {   
                    @Override
                    public void run()
                    {
                        final ImageTask task = new ImageTask();

                        Camera.Size beautySize = cameraView.getBeautySize();
                        // The output target comes from the beauty size's height and the maximum
                        // size from its width.
                        task.setTargetSize(beautySize.height);
                        task.setMaxSize(beautySize.width);

                        cameraView.isFrontCamera();
                        task.setThumbnailQuality(98);

                        try
                        {
                            // On the listed manufacturers, except at rotation 270, a back-camera
                            // frame is saved with rotation + 90. A front-camera frame is decoded,
                            // rotated by rotation + 270 and flipped vertically. Example: at
                            // rotation 0 the back camera gets 90, and the front camera gets a flip
                            // followed by a 270-degree turn.
                            if(    (Build.MANUFACTURER.equalsIgnoreCase("samsung")
                                || Build.MANUFACTURER.equalsIgnoreCase("Sony")
                                || Build.MANUFACTURER.equalsIgnoreCase("Asus"))
                                && rotation != 270
                            )
                            {
                                if(!cameraView.isFrontCamera())
                                {
                                    task.setRotation(rotation + 90);
                                    ImageProcessor.getInstance().saveAndProcess(task, data);
                                }
                                else
                                {
                                    // The front-camera frame is decoded so the matrix can be
                                    // applied; the decoded source is recycled once the transformed
                                    // copy exists, freeing its memory.
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                    Matrix matrix = new Matrix();
                                    matrix.postRotate(rotation + 270);
                                    matrix.preScale(1, -1);
                                    task.setBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
                                    bitmap.recycle();
                                    
                                    ImageProcessor processor = ImageProcessor.getInstance();
                                    processor.processTask(task);
                                }
                            }
                            else
                            {
                                // On other devices, front-camera frames are only mirrored
                                // horizontally, and back-camera bytes are passed through
                                // unchanged.
                                if(cameraView.isFrontCamera())
                                {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                    Matrix matrix = new Matrix();
                                    matrix.preScale(-1, 1);
                                    task.setBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
                                    bitmap.recycle();
                                    
                                    ImageProcessor processor = ImageProcessor.getInstance();
                                    processor.processTask(task);
                                }
                                else
                                {
                                    ImageProcessor.getInstance().saveAndProcess(task, data);
                                }
                            }
                        }
                        catch (OutOfMemoryError e)
                        {
                            // On out-of-memory the task is released, the progress dialog is closed
                            // and OK is re-enabled; no screen is opened.
                            e.printStackTrace();
                            task.recycle();
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    WFApp.getInstance().dismissProgress();
                                    okButton.setClickable(true);
                                }
                            });
                            return;
                        }

                        task.recycle();   

                        System.gc();
                        
                        runOnUiThread(new Runnable()
                        {
                            
                            @Override
                            public void run()
                            {
                                WFApp.getInstance().dismissProgress();
                                okButton.setClickable(true);
                                
                                Bundle bundle = new Bundle();
                                // A processed task reports its secondary path as "filepath", plus
                                // the primary path as "originalpath" when saving is on. An
                                // unprocessed task reports only the primary path as "filepath".
                                if(task.isProcessEnabled())
                                {
                                    bundle.putString("filepath", task.getSecondaryPath());
                                    if(task.isSaveEnabled())
                                    {
                                        bundle.putString("originalpath", task.getPrimaryPath());
                                    }
                                }
                                else
                                {
                                    bundle.putString("filepath", task.getPrimaryPath());
                                }
                                PageState pageState = new PageState();
                                pageState.setSavedState(bundle);
                                
                                // Each branch adds its own extras to the bundle before launching:
                                // a preview screen for "Normal", the editor for "Edit", and the
                                // cut-out screen for "ChangeBackground".
                                if(useFor.equals("Normal"))
                                {
                                    bundle.putBoolean("ChooseUse", true);
                                    bundle.putBoolean("ShowHome", true);
                                    bundle.putString("Title", getString(R.string.wf_basic_camera));
                                    launchClassWithParams(pageState, PhotoPreviewActivity.class); 
                                }
                                else if(useFor.equals("Edit"))
                                {
                                    bundle.putBoolean("fromCamera", true);
                                    launchClassWithParams(pageState, EditActivity.class); 
                                }
                                else if(useFor.equals("ChangeBackground"))
                                {
                                    bundle.putString("UseFor", "ChangeBackground");
                                    launchClassWithParams(pageState, GrabCutActivity.class); 
                                }
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void onCameraReady()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The loading overlay covers the screen until the camera reports it is
                        // ready.
                        loadingLayout.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onPreviewStarted()
            {
                // Face detection is enabled only after the preview has started.
                cameraView.enableFaceDetection();
            }

            @Override
            public void onCaptureStarting()
            {
                // A progress dialog is shown when capture begins; both completion paths on the
                // capture thread dismiss it.
                WFApp.getInstance().showProgress(CameraActivity.this, "", "", true);
            }
        });
        
        if(!hasMultipleCameras)
        {
            // With a single camera there is nothing to switch to.
            switchButton.setVisibility(View.GONE);
        }
        
        if(!DockManager.getInstance().isAvailable())
        {
            // When no dock is available, brand URLs are loaded in the background ahead of the
            // chooser that the dock button opens.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    GwHomeChooser.getInstance().loadBrandUrls();    
                }
            }).start();    
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Null checks cover lifecycle calls that may run before onInitViews has assigned these
        // fields.
        if(null != cameraView)
        {
            cameraView.stopCamera();
        }
        
        if(null != orientationListener)
        {
            orientationListener.disable();
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        if(null != cameraView)
        {
            // Restarts the camera released in onPause and resumes orientation tracking.
            cameraView.startCamera();
        }
        
        if(null != orientationListener)
        {
            orientationListener.enable();
        }
    }

    @Override
    public void onClick(View v)
    {
        // The tapped view is unclickable while its action runs, which blocks repeated taps during
        // the handling.
        v.setClickable(false);
        int id = v.getId();
        if(id == R.id.iv_close)
        {
            finish();
        }
        else if (id == R.id.iv_switch)
        {
            switchCamera();
        }
        else if(id == R.id.iv_dock)
        {
            trackEventById(R.string.ga_graph_camera_dock);
            // Opens the dock list when a dock is available; otherwise shows the brand chooser.
            if(DockManager.getInstance().isAvailable())
            {
                DockManager.getInstance().openDockList(this);
            }
            else
            {
                GwHomeChooser.getInstance().showChooser(this);
            }
        }
        v.setClickable(true);
        
        // This check sits after the re-enable on purpose. takePhoto disables the OK button
        // until the capture callback re-enables it. Moving this branch above the
        // setClickable(true) call would undo that lock and allow a second capture during
        // processing.
        if(id == R.id.iv_ok)
        {
            // Records whether the capture used the front or the back camera.
            trackEvent(R.string.ga_graph_camera_ok, cameraView.isFrontCamera() ? "frontCamera" : "backCamera");
            WFApp.getInstance().showProgress(CameraActivity.this, "", "", true);
            takePhoto();
        }
    }
}
