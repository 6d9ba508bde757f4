/*
 * Turns a tracked face region into move commands for a dock. setRegion runs updateTracking, which
 * gets step sizes from FocusRects. Nonzero steps go to processRect, which suppresses the move when
 * the face is inside cropRect or the dock reports a limit, then to updateCode, which sends only
 * changed results through dispatchCode's 60 ms gate. Zero steps refresh the dock as lost and may
 * start the overlay. computeCropRect must run before the first region, and createOverlay after
 * setHintView and setListener.
 */
package com.torrodor.camare;

import android.content.Context;
import android.graphics.RectF;
import android.widget.TextView;

import com.torrodor.acoustooptical.FocusController;
import com.torrodor.camera.CameraMarker;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.CountdownOverlay;
import com.torrodor.camera.face.DirectionCalculator;
import com.torrodor.camera.face.DisplayGeometry;
import com.torrodor.camera.face.FocusRects;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.device3.DeviceCapabilities;
import com.torrodor.lib.PreferenceStore;

/**
 * 跟踪控制器
 * 负责方向计算、指令发送、跟踪速度控制
 */
public class TrackingController {

    private DockRemoteManager host;
    private float ratio;
    private static float ratioLow = 0.05f;    // 低速
    private static float ratioMid = 0.1f;    // 中速
    private static float ratioHigh = 0.2f;    // 高速
    private int orientation;
    private boolean biaxial;
    private int viewWidth, viewHeight;
    private int mode;
    private boolean forced = false;
    private DisplayGeometry geometry;
    private Context context;
    private TextView hintView;
    private CountdownOverlay overlay;
    /**
     * Cleared when the overlay starts and set again by the next move, so the overlay starts once
     * per spell without movement.
     */
    private boolean idle = true;

    private int lastFaceWidth, lastFaceHeight;
    /**
     * Shared by dispatchCode and notifyLost, so a lost refresh also holds off the next move for 60
     * ms.
     */
    private long lastTickMs = 0;
    private byte lastCode;
    public RectF cropRect;
    private FocusController listener;
    private RectF region;
    /**
     * Set when a result is not sent as a move; while it differs from wasPending, updateCode sends
     * even an unchanged move.
     */
    private boolean pending;
    private boolean wasPending;
    private CameraView cameraView;


    public TrackingController(Context context, DockRemoteManager host, boolean biaxial,
                              float ratio, int width, int height, DisplayGeometry geometry, CameraView cameraView) {
        this.host = host;
        this.biaxial = biaxial;
        this.ratio = ratio;
        this.viewWidth = width;
        this.viewHeight = height;
        this.geometry = geometry;
        this.context = context;
        this.cameraView = cameraView;

    }

    /**
     * Sends only when the steps, the code or the pending flag changed, so repeated identical
     * results send nothing. Within dispatchCode's 60 ms window nothing is recorded, so the next
     * result sends the move.
     */
    private void updateCode(byte code, int steppedFaceWidth, int steppedFaceHeight, int stepMultiplier) {
        if (lastFaceWidth != steppedFaceWidth
                || lastFaceHeight != steppedFaceHeight
                || lastCode != code
                || wasPending != pending) {
            if (!dispatchCode(code, steppedFaceWidth, steppedFaceHeight, stepMultiplier)) {
                return;
            }
            // pending and wasPending both end false, so only a later lost or reset can force a
            // repeat send.
            pending = false;
            lastFaceWidth = steppedFaceWidth;
            lastFaceHeight = steppedFaceHeight;
            lastCode = code;
            wasPending = pending;
        }
    }


    private void processRect(RectF faceRect, int scanOffset, int stepW, int stepH, int stepMultiplier, float yOffset, RectF guideRect, RectF labelRect) {

        byte code = DirectionCalculator.moveDirection(faceRect, cropRect, orientation, cameraView.getCameraId());

        // A face already inside the crop needs no move: the dock is refreshed and pending forces
        // the next move out.
        if (isInside(cropRect, faceRect)) {
            notifyLost();
            pending = true;
            return;
        }

        // With dockLimitState 1 and stepW 0, codes 37 and 38 are dropped the same way; state 2
        // does this for 39 and 40.
        if (host.dockLimitState == 1 && stepW == 0 && (code == 37 || code == 38)) {
            notifyLost();
            pending = true;
            return;
        }
        if (host.dockLimitState == 2 && stepW == 0 && (code == 39 || code == 40)) {
            notifyLost();
            pending = true;
            return;
        }

        updateCode(code, stepW, stepH, stepMultiplier);
    }

    private boolean isInside(RectF outer, RectF inner) {
        if (!isTrackingEnabled()) {
            return false;
        }
        // Inside if fully contained or if only the centre is: crop (100, 100, 500, 500) and face
        // (400, 200, 560, 300) have centre (480, 250), so the overhanging face counts. Always
        // false when tracking is disabled.
        return outer.contains(inner) || outer.contains(inner.centerX(), inner.centerY());
    }

    /**
     * Sends at most one command per 60 ms. Calls inside that window are dropped, not queued, and
     * return false.
     */
    private boolean dispatchCode(byte code, int length, int count, int delay) {
        if (System.currentTimeMillis() - lastTickMs < 60) {
            return false;
        }
        lastTickMs = System.currentTimeMillis();
        if (host != null) {
            host.getDockConnection().sendFourByteCommand(code, length, count, delay);
        }
        return true;
    }

    private boolean isTrackingEnabled() {
        if (forced) {
            return true;
        }
        if (host == null) return false;
        return DeviceCapabilities.isGimbalDockInfo(host.getDockConnection());
    }

    /**
     * Counters go to zero, so the next nonzero step cannot match them and is sent.
     */
    private void resetState() {
        pending = true;
        wasPending = true;
        resetCounters();
    }

    // ========== 公开方法 ==========

    public void updateTracking() {
        RectF adjustedRegion = region;
        int scanOffset = 11;
        // ratio keeps the constructor value until updateRatio picks a custom speed level.
        int[] steps = FocusRects.offsetSteps(biaxial, viewWidth, viewHeight, ratio, geometry, adjustedRegion,cropRect);
        int stepW = steps[0];
        int stepH = steps[1];
        if (stepW != 0 || stepH != 0) {
            processRect(adjustedRegion, scanOffset, stepW, stepH, 1, 0, null, null);
            idle = true;
            if (mode == 1 && overlay != null) {
                overlay.stop();
            }
        } else {
            notifyLost();
            resetState();
            // Starts on the first movement-free call after a move, or the very first one, then not
            // again until a move resets idle.
            if (idle && mode == 1) {
                if (overlay != null) {
                    overlay.start();
                    idle = false;
                }
            }
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setRegion(RectF region) {
        if (region != null && !region.isEmpty()) {
            this.region = region;
            updateTracking();
        }
    }

    public void setHintView(TextView view) {
        this.hintView = view;
    }

    public void setGeometry(DisplayGeometry geometry) {
        this.geometry = geometry;
    }

    /** The UI rotation (0/90/180/270) the move directions are computed for. */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void onCameraEvent(CameraMarker event) {
    }

    public void setListener(FocusController listener) {
        this.listener = listener;
    }

    /**
     * Gimbal docks or forced mode get the default crop, others a preview rect with margins. Only
     * this method sets cropRect, so it is not recomputed when geometry changes.
     */
    public void computeCropRect() {
        RectF newCropRect = null;
        if (isTrackingEnabled()) {
            newCropRect = FocusRects.defaultRect(context, geometry);
        } else {
            newCropRect = FocusRects.previewRectMargin(context, biaxial, geometry);
        }

        cropRect = newCropRect;

    }

    public void notifyLost() {
        // A repeated lost within 60 ms is skipped, but one right after a move goes through.
        // Example: a move at t=0 and a lost at t=20 refresh the dock; another lost at t=50 is
        // skipped since 50 - 20 < 60.
        if (System.currentTimeMillis() - lastTickMs < 60 && lastCode == 0) {
            return;
        }
        lastTickMs = System.currentTimeMillis();
        lastCode = 0;
        if (host != null) {
            host.refreshDock();
        }
    }

    public void resetCounters() {
        lastFaceWidth = 0;
        lastFaceHeight = 0;
        lastCode = 0;
    }

    public void updateRatio() {
        // With custom speed off, or a level outside 0 to 2, ratio stays unchanged.
        boolean faceTracking = PreferenceStore.isTrackingSpeedCustom(context);
        if (faceTracking) {
            int level = PreferenceStore.getTrackingSpeed(context);
            switch (level) {
                case 0:
                    ratio = ratioLow;
                    break;
                case 1:
                    ratio = ratioMid;
                    break;
                case 2:
                    ratio = ratioHigh;
                    break;
            }
        }
    }

    public void createOverlay() {
        // Captures hintView, listener and cameraView as they are now; updateTracking and
        // hideOverlay skip the overlay until this has run.
        overlay = new CountdownOverlay(context, hintView, listener, cameraView);
    }

    public void hideOverlay() {
        if (overlay != null) {
            overlay.stop();
        }
    }

    public int getMode() {
        return this.mode;
    }
}
