/*
 * Overlays a tap-to-focus marker and an exposure-compensation gauge on a camera preview, and turns
 * drags into exposure changes. attachView inflates the overlay once into the camera view's parent
 * and sends its touches through a GestureDetector. Each gesture is first offered to an optional
 * TouchListener, and the controller acts only when that hook returns false. A tap records the
 * touch point, then either toggles manual mode (show or hide) or focuses there, as AppConfig
 * selects. attachView must run before show, hide, layoutFocusView or setRotation, because they use
 * the inflated views.
 */
package com.torrodor.settings;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.torrodor.camera.CameraView;
import com.torrodor.config.AppConfig;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.ui.R;

public class ExposureController {

    private CameraView cameraView;
    private View rootView;
    private View focusView;
    private View exposureUpView;
    private View exposureSunView;
    private LinearLayout exposureLayout;

    /**
     * Last tap point in rootView coordinates; the marker is centred here and it is also the focus
     * target.
     */
    private float touchX, touchY;
    /**
     * Drag offset in compensation steps accumulated during the current gesture; a value of 0 marks
     * the start of a drag.
     */
    private float scrollOffset = 0;
    private int baseExposure = 0;
    private boolean manualEnabled;
    private Context context;
    private TouchListener listener;
    /**
     * Rotation in degrees; layoutFocusView mirrors the marker only for 0, 90, 180 and 270.
     */
    private int rotation;

    public ExposureController(Context context, CameraView cameraView) {
        this.context = context;
        this.cameraView = cameraView;
    }

    private void setTouchPoint(float x, float y) {
        this.touchX = x;
        this.touchY = y;
    }

    /**
     * Acts only while the marker is visible and the root has a height, which keeps the divisor
     * below non-zero; returns true in that case even without a camera, so the scroll counts as
     * handled.
     */
    private boolean adjustExposure(float distanceX, float distanceY) {
        boolean ret = false;
        if (this.focusView.getVisibility() == View.VISIBLE && this.rootView.getHeight() > 0) {
            Camera camera = cameraView.getCamera();
            if (camera != null) {
                Camera.Parameters params = camera.getParameters();
                params.getMaxExposureCompensation();
                // At 0 or 180 degrees the screen's vertical drag is distanceY; at 90 or 270 it
                // arrives as distanceX.
                float dy = (rotation % 180 == 0) ? distanceY : distanceX;
                int min = params.getMinExposureCompensation();
                int max = params.getMaxExposureCompensation();
                int v = params.getExposureCompensation();
                // On the first scroll of a drag the current value becomes the base, so the offset
                // is applied relative to where the drag began.
                if (scrollOffset == 0) baseExposure = v;
                // A drag of half the root height spans the whole range; with min -12, max 12 and
                // height 1000, a 50 px drag adds 50*24/500 = 2.4 steps. Dragging up gives a
                // positive distance and raises exposure.
                scrollOffset += dy * 1f * (max - min) / (rootView.getHeight() * 0.5f);
                // Rounded and then clamped to [min, max]; a base of 0 plus 2.4 gives 2.
                int newV = Math.round(baseExposure + scrollOffset);
                if (newV > max) newV = max;
                else if (newV < min) newV = min;
                params.setExposureCompensation(newV);
                camera.setParameters(params);
                // Redraws the gauge so it shows the new value.
                layoutFocusView();
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Applies manualEnabled to visibility; the tap handler flips the flag first, and resume calls
     * this to re-show the marker.
     */
    private void toggle() {
        if (!manualEnabled) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Later calls do nothing once rootView exists.
     */
    public void attachView() {
        if (null == rootView) {
            ViewGroup group = (ViewGroup) cameraView.getParent();
            rootView = LayoutInflater.from(context).inflate(R.layout.gw_manual_camera, group, false);
            focusView = rootView.findViewById(R.id.viewFocus);
            exposureLayout = (LinearLayout) rootView.findViewById(R.id.llExposure);
            exposureUpView = exposureLayout.findViewById(R.id.viewExposureUp);
            exposureSunView = exposureLayout.findViewById(R.id.viewExposureSun);
            // Uses the camera view's layout params so the overlay covers the same area as the
            // preview.
            group.addView(rootView, cameraView.getLayoutParams());
            //init touch gesture
            final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onDown(MotionEvent e) {
                    boolean ret = false;
                    if (listener != null) {
                        ret = listener.onDown2(e);
                    }
                    if (!ret) {
                    }
                    // Returning true on every down keeps the detector tracking the gesture, so
                    // scroll and tap events still arrive when the listener declines.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    if (listener != null) {
                        listener.onLongPress2(e);
                    }
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    Log.i("leon", "onScroll distanceX:" + distanceX + "distanceY:" + distanceY);
                    boolean ret = false;
                    if (listener != null) {
                        ret = listener.onScroll2(e1, e2, distanceX, distanceY);
                    }
                    if (ret) {
                        return true;
                    }
                    // Exposure changes only when the listener did not consume the scroll.
                    return adjustExposure(distanceX, distanceY);
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    Log.i("leon", "onSingleTapUp x:" + e.getX() + " y:" + e.getY());
                    boolean ret = false;
                    if (listener != null) {
                        ret = listener.onSingleTap(e);
                    }
                    if (!ret) {
                        setTouchPoint(e.getX(), e.getY());
                        // Manual camera mode takes precedence over manual focus.
                        if (AppConfig.getInstance().isManualCamera()) {
                            manualEnabled = !manualEnabled;
                            toggle();
                        } else if (AppConfig.getInstance().isManualFocus()) {
                            cameraView.focusAt(touchX, touchY);
                        }
                    }
                    return true;
                }

            });

            rootView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Reset before the detector sees the event, so the next drag reads a fresh
                    // base exposure.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        scrollOffset = 0;
                    }
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
        layoutFocusView();
    }

    public void setListener(TouchListener listener) {
        this.listener = listener;
    }

    /**
     * Re-shows the marker and refocuses if manual mode was on; otherwise only turns continuous
     * focus off.
     */
    public void resume() {
        if (manualEnabled && AppConfig.getInstance().isManualCamera()) {
            toggle();
        } else {
            cameraView.disableContinuousFocus();
        }
    }

    public void show() {
        manualEnabled = true;
        focusView.setVisibility(View.VISIBLE);
        layoutFocusView();
        cameraView.focusAt(touchX, touchY);
    }

    public void layoutFocusView() {
        if (focusView.getVisibility() == View.VISIBLE) {
            FrameLayout.LayoutParams rlp = (FrameLayout.LayoutParams) focusView.getLayoutParams();
            // Margins centre the marker on the touch point; width 100 at touchX 300 gives a left
            // margin of 250.
            rlp.setMargins((int) (touchX - rlp.width / 2), (int) (touchY - rlp.height / 2), 0, 0);
            focusView.setLayoutParams(rlp);

            FrameLayout.LayoutParams glp = (FrameLayout.LayoutParams) exposureLayout.getLayoutParams();
            LinearLayout.LayoutParams dlp = (LinearLayout.LayoutParams) exposureUpView.getLayoutParams();
            LinearLayout.LayoutParams tlp = (LinearLayout.LayoutParams) exposureSunView.getLayoutParams();

            Camera camera = cameraView.getCamera();
            if (camera != null) {
                Camera.Parameters params = camera.getParameters();
                int range = params.getMaxExposureCompensation() - params.getMinExposureCompensation();
                // cameras without exposure compensation report an empty range
                if (range != 0) {
                    // The upper bar's height grows with the distance of the current value below
                    // max, which moves the sun icon down as exposure falls; with glp 200, tlp 40,
                    // range 24 and current 6, it is 160*6/24 = 40.
                    dlp.height = (glp.height - tlp.height) * (params.getMaxExposureCompensation() - params.getExposureCompensation())
                            / range;
                    exposureUpView.setLayoutParams(dlp);
                }
            }

            // Earlier flips are cleared before the new rotation and flip are chosen.
            focusView.setRotationX(0);
            focusView.setRotationY(0);
            focusView.setRotation(rotation);
            // Width is 0 before layout; after it, the marker is mirrored when it would cross the
            // screen edge on the side set by the rotation, for example past the right edge at 0
            // degrees.
            if (rootView.getWidth() > 0) {
                if (rotation == 0) {
                    if (touchX + rlp.width / 2 > rootView.getWidth()) {
                        focusView.setRotationY(180);
                    }
                } else if (rotation == 90) {
                    if (touchY + rlp.height / 2 > rootView.getHeight()) {
                        focusView.setRotationX(180);
                    }
                } else if (rotation == 180) {
                    if (touchX - rlp.width / 2 < 0) {
                        focusView.setRotationY(180);
                    }
                } else if (rotation == 270) {
                    if (touchY - rlp.height / 2 < 0) {
                        focusView.setRotationX(180);
                    }
                }
            }
        }
    }

    public void hide() {
        manualEnabled = false;
        focusView.setVisibility(View.GONE);
        // Puts back the exposure stored in PreferenceStore, discarding changes made by dragging.
        cameraView.setExposureCompensationIndex(PreferenceStore.getExposureValue(context));
        cameraView.disableContinuousFocus();
    }

    /**
     * Hooks return true to consume a gesture; by default they return false. The return value of
     * onLongPress2 is ignored.
     */
    public static abstract class TouchListener {
        public boolean onDown2(MotionEvent e) {
            return false;
        }

        public boolean onScroll2(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        public boolean onSingleTap(MotionEvent e) {
            return false;
        }

        public boolean onLongPress2(MotionEvent e) {
            return false;
        }
    }
}
