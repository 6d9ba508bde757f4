/*
 * Turns the numeric codes that DockRemoteManager hands to this CommandListener into actions on the
 * shared Main activity and into GaTracker analytics events. onCommand drops every code while
 * main.cameraView is null, then switches on the code, and most branches begin with
 * dismissPanorama. Codes 31 and 41 set forwardPlaying or reversePlaying and start a
 * ForwardPollThread or ReversePollThread, which repeat their call until code 50 clears both flags.
 * Code 10 is the only label without its own return, so it falls out of the switch into the capture
 * path at the end of the method.
 */
package com.torrodor.integration;

import android.view.View;

import com.torrodor.config.AppConfig;
import com.torrodor.config.GaTracker;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.ui.R;

class CommandHandler implements DockRemoteManager.CommandListener {
    /**
     * Set by code 31 and used as the loop condition of every running ForwardPollThread; code 50
     * clears it.
     */
    boolean forwardPlaying;
    /**
     * Set by code 41 and used as the loop condition of every running ReversePollThread; code 50
     * clears it.
     */
    boolean reversePlaying;
    final Main main;

    CommandHandler(Main main) {
        this.main = main;
    }

    @Override
    public boolean acceptPacket(byte[] packet) {
        // Returns false for every packet and, unlike DockCommandHandler, logs nothing.
        return false;
    }

    @Override
    public void onCommand(int command, byte[] packet) {
        // Every code is ignored until main.cameraView is set, including codes such as 100 that
        // never touch the camera view.
        if (this.main.cameraView == null) {
            return;
        }
        switch (command) {
            default: {
                return;
            }
            case 100: {
                // startBleScan runs even when deviceManager is null; the reset and refresh below
                // need it.
                this.main.startBleScan(true);
                if (this.main.deviceManager == null) return;
                this.main.deviceManager.setRemoteAddress(null);
                this.main.deviceManager.notifyDataChanged();
                this.main.startDeviceListScan(true);
                return;
            }
            case 101: {
                // Starts the remote's ISP with a listener from main.createFirmwareUpdateListener,
                // and leaves any panorama open.
                this.main.bleDevice.startRemoteIsp(this.main.createFirmwareUpdateListener());
                return;
            }
            case 50: {
                this.main.dismissPanorama();
                // Clearing both flags ends any running poll thread once its current 50 ms sleep is
                // over.
                this.forwardPlaying = false;
                this.reversePlaying = false;
                return;
            }
            // Codes 70 to 78 share the same two calls with the code passed through; only 78 logs no
            // analytics event.
            case 71: {
                this.main.dismissPanorama();
                this.main.setCameraMode(command);
                this.main.stopObjectTracking(command);
                GaTracker.getInstance().logRemoteArrowClickDown(this.main.bleDevice.getDockConnection());
                return;
            }
            case 70: {
                this.main.dismissPanorama();
                this.main.setCameraMode(command);
                this.main.stopObjectTracking(command);
                GaTracker.getInstance().logRemoteArrowClickUp(this.main.bleDevice.getDockConnection());
                return;
            }
            case 72: {
                this.main.dismissPanorama();
                this.main.setCameraMode(command);
                this.main.stopObjectTracking(command);
                GaTracker.getInstance().logRemoteArrowClickLeft(this.main.bleDevice.getDockConnection());
                return;
            }
            case 73: {
                this.main.dismissPanorama();
                this.main.setCameraMode(command);
                this.main.stopObjectTracking(command);
                GaTracker.getInstance().logRemoteArrowClickRight(this.main.bleDevice.getDockConnection());
                return;
            }
            case 74: {
                this.main.dismissPanorama();
                this.main.setCameraMode(command);
                this.main.stopObjectTracking(command);
                GaTracker.getInstance().logRemoteArrowLongClickUp(this.main.bleDevice.getDockConnection());
                return;
            }
            case 75: {
                this.main.dismissPanorama();
                this.main.setCameraMode(command);
                this.main.stopObjectTracking(command);
                GaTracker.getInstance().logRemoteArrowLongClickDown(this.main.bleDevice.getDockConnection());
                return;
            }
            case 76: {
                this.main.dismissPanorama();
                this.main.setCameraMode(command);
                this.main.stopObjectTracking(command);
                GaTracker.getInstance().logRemoteArrowLongClickLeft(this.main.bleDevice.getDockConnection());
                return;
            }
            case 77: {
                this.main.dismissPanorama();
                this.main.setCameraMode(command);
                this.main.stopObjectTracking(command);
                GaTracker.getInstance().logRemoteArrowLongClickRight(this.main.bleDevice.getDockConnection());
                return;
            }
            case 78: {
                this.main.dismissPanorama();
                this.main.setCameraMode(command);
                this.main.stopObjectTracking(command);
                return;
            }
            case 60: {
                this.main.dismissPanorama();
                // The countdown text is cleared only when a countdown is showing, and this happens
                // before IR mode is entered.
                if (this.main.cameraControl.isCountdownShowing()) {
                    this.main.countdownText.setText("");
                    // Gone, so the cleared countdown also takes no layout space.
                    this.main.countdownText.setVisibility(View.GONE);
                }
                this.main.cameraControl.enterIrMode();
                // fullscreen is set to true just above, so only the icon selection decides the two
                // checks below; with both icons selected, both kinds of tracking stop and the
                // alert is shown twice.
                this.main.fullscreen = true;
                if (this.main.fullscreen && this.main.centerIcon.isSelected()) {
                    this.main.stopTracking();
                    this.main.showFaceAlert(this.main.getString(R.string.IR_Mode),
                            this.main.getString(R.string.Auto_tracking_remotes_IR),
                            R.drawable.allproj_connection_02_hover);
                }
                if (this.main.fullscreen && this.main.bottomIcon.isSelected()) {
                    this.main.stopObjectTracking();
                    this.main.showFaceAlert(this.main.getString(R.string.IR_Mode),
                            this.main.getString(R.string.Auto_tracking_remotes_IR),
                            R.drawable.allproj_connection_02_hover);
                }
                GaTracker.getInstance().logRemoteIr(this.main.bleDevice.getDockConnection(), true);
                return;
            }
            case 61: {
                this.main.dismissPanorama();
                // With centerIcon selected, code 61 leaves IR mode, fullscreen and the analytics
                // untouched.
                if (this.main.centerIcon.isSelected()) return;
                {
                    this.main.cameraControl.exitIrMode();
                    this.main.fullscreen = false;
                    GaTracker.getInstance().logRemoteIr(this.main.bleDevice.getDockConnection(), false);
                    return;
                }
            }
            case 41: {
                this.main.dismissPanorama();
                // The flag must be true before start(), or the new thread would read false and end
                // at once. Each further 41 starts another thread that runs on the same flag.
                this.reversePlaying = true;
                new ReversePollThread(this).start();
                GaTracker.getInstance().logRemoteZoomLongClick(this.main.bleDevice.getDockConnection(), false);
                return;
            }
            case 40: {
                this.main.dismissPanorama();
                // A short press calls setCapturePaused(true) once, while the long press (41)
                // repeats setCapturePaused(false) every 50 ms.
                this.main.setCapturePaused(true);
                GaTracker.getInstance().logRemoteZoomClick(this.main.bleDevice.getDockConnection(), false);
                return;
            }
            case 31: {
                this.main.dismissPanorama();
                // Set before start() for the same reason as in code 41.
                this.forwardPlaying = true;
                new ForwardPollThread(this).start();
                GaTracker.getInstance().logRemoteZoomLongClick(this.main.bleDevice.getDockConnection(), true);
                return;
            }
            case 30: {
                this.main.dismissPanorama();
                this.main.switchRecording(true);
                GaTracker.getInstance().logRemoteZoomClick(this.main.bleDevice.getDockConnection(), true);
                return;
            }
            case 90: {
                // Passes true where the dock's code 220 passes false, and does not dismiss the
                // panorama.
                this.main.showIspUpdateDialog(true);
                return;
            }
            case 20: {
                this.main.dismissPanorama();
                // While recording, a video press only applies the default quality; nothing below
                // runs and no event is logged.
                if (this.main.cameraView.recording) {
                    this.main.applyDefaultQuality();
                    return;
                }
                this.main.hideTrackingOverlay();
                this.main.dismissMoveFastPopups();
                this.main.cameraControl.prepareVideo();
                this.main.resetViews();
                // In prepare mode the press toggles uiState: 0 calls startRecordingMode(1) and 1
                // goes back to 0. Any other state does nothing, and this path logs no video event.
                if (AppConfig.getInstance().isRemoteVideoPrepare()) {
                    if (this.main.uiState == 0) {
                        this.main.startRecordingMode(1);
                        return;
                    }
                    if (this.main.uiState == 1) {
                        this.main.setUiState(0);
                        return;
                    }
                    return;
                }
                this.main.startRecordingIfIdle(1);
                if (AppConfig.getInstance().isVideoFaceTrackingAuto()) {
                    // RefreshTask turns on auto tracking through bleDevice 2000 ms later.
                    this.main.delayHandler.postDelayed(new RefreshTask(this), 2000L);
                }
                GaTracker.getInstance().logRemoteVideo(this.main.bleDevice.getDockConnection(), this.main.isFrontCamera());
                return;
            }
            // This is the last label and has no body, so code 10 leaves the switch. Every other
            // case returns, so only 10 reaches the lines below.
            case 10: 
        }
        this.main.dismissPanorama();
        // In mode 1 a capture press only starts a countdown with pendingMode and logs nothing.
        if (this.main.uiState == 1) {
            this.main.startRecordingIfIdle(this.main.pendingMode);
            return;
        }
        // The raw code, 10, is passed to startCountdown.
        this.main.startCountdown(command);
        GaTracker.getInstance().logRemoteTakePic(this.main.bleDevice.getDockConnection(), this.main.isFrontCamera());
    }
}
