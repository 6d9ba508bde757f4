/*
 * Handles the dock's command codes for Main, in the same way as CommandHandler but with its own
 * codes, including gimbal degree replies, presets, ISP dialogs and panorama steps. acceptPacket
 * returns false and only dumps the packet as hex when the app runs in debug mode. onCommand
 * ignores everything while main.cameraView is null. Codes 404 and 406 start dock poll threads,
 * which code 407 stops. Code 400 uses main.busy and main.pollTimer, which it shares with
 * TimeoutTask, to tell a single press from two close presses while recording. Codes 200 and 310 to
 * 312 leave the switch by break and end in main.startPanorama.
 */
package com.torrodor.integration;

import com.torrodor.camare.TrackerManager;
import com.torrodor.config.AppConfig;
import com.torrodor.config.GaTracker;
import com.torrodor.device2.DeviceInfo;
import com.torrodor.gimbal.GimbalDegreeParser;
import com.torrodor.dock.DockRemoteManager;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Logger;

import java.util.Timer;

class DockCommandHandler implements DockRemoteManager.CommandListener {
    /**
     * Set by code 406 and polled by DockReversePollThread; code 407 clears it.
     */
    boolean reversePlaying;
    /**
     * Set by code 404 and polled by DockForwardPollThread; code 407 clears it.
     */
    boolean forwardPlaying;
    final Main main;

    DockCommandHandler(Main main) {
        this.main = main;
    }

    @Override
    public boolean acceptPacket(byte[] packet) {
        // The dump is built only in debug mode; the return value is false either way.
        if (WFApp.getInstance().isDebug()) {
            StringBuilder stringBuilder = new StringBuilder(packet.length);
            for (byte value : packet) {
                // Each byte becomes two uppercase hex digits and a space, so the bytes 0x0A and
                // 0xFF give "0A FF ".
                stringBuilder.append(String.format("%02X ", value));
            }
            Logger.error(DockCommandHandler.class, "dockReadCmd:" + stringBuilder);
        }
        return false;
    }

    @Override
    public void onCommand(int command, byte[] packet) {
        // Every code is dropped until main.cameraView is set.
        if (this.main.cameraView == null) {
            return;
        }
        switch (command) {
            case 400: {
                // Reported to bleDevice before any other check, so every 400 is reported, even
                // when a branch below returns early.
                this.main.bleDevice.notifyCaptureKey();
                this.main.dismissPanorama();
                // In uiState 1 the press starts recording with pendingMode, ahead of the recording
                // checks.
                if (this.main.uiState == 1) {
                    this.main.startRecordingIfIdle(this.main.pendingMode);
                    return;
                }
                // While recording with remote capture mode 1, stopVideoMode 1 sends the press to
                // applyModeSelection(408), the same number as the case below; otherwise
                // applyDefaultQuality runs.
                if (this.main.cameraView.recording && AppConfig.getInstance().getRemoteCaptureMode() == 1) {
                    if (AppConfig.getInstance().getStopVideoMode() == 1) {
                        this.main.applyModeSelection(408);
                        return;
                    }
                    this.main.applyDefaultQuality();
                    return;
                } else if (this.main.cameraView.recording && AppConfig.getInstance().getRemoteCaptureMode() == 2) {
                    // The first press sets busy and schedules TimeoutTask for 1000 ms later; a
                    // second press while busy takes a countdown picture instead. Example: presses
                    // at 0 ms and 600 ms give a countdown, while a single press at 0 ms gives
                    // applyDefaultQuality at 1000 ms through TimeoutTask.
                    if (this.main.busy) {
                        // Cancelled so that TimeoutTask cannot also apply the default quality
                        // after this picture.
                        this.main.pollTimer.cancel();
                        this.main.pollTimer = null;
                        this.main.startCountdown(command);
                        GaTracker.getInstance().logRemoteTakePic(this.main.bleDevice.getDockConnection(), this.main.isFrontCamera());
                        this.main.busy = false;
                        return;
                    }
                    this.main.busy = true;
                    // A new Timer is created for each first press; TimeoutTask clears busy when it
                    // fires.
                    this.main.pollTimer = new Timer();
                    this.main.pollTimer.schedule(new TimeoutTask(this), 1000L);
                    return;
                }
                // Reached when not recording, or when recording with any other capture mode.
                this.main.startCountdown(command);
                GaTracker.getInstance().logRemoteTakePic(this.main.bleDevice.getDockConnection(), this.main.isFrontCamera());
                return;
            }
            case 406: {
                this.main.dismissPanorama();
                // Set before start() so the thread's loop does not end at once.
                this.reversePlaying = true;
                new DockReversePollThread(this).start();
                GaTracker.getInstance().logRemoteZoomLongClick(this.main.bleDevice.getDockConnection(), false);
                return;
            }
            case 405: {
                this.main.dismissPanorama();
                this.main.setCapturePaused(true);
                GaTracker.getInstance().logRemoteZoomClick(this.main.bleDevice.getDockConnection(), false);
                return;
            }
            case 404: {
                this.main.dismissPanorama();
                // Set before start() for the same reason as in code 406.
                this.forwardPlaying = true;
                new DockForwardPollThread(this).start();
                GaTracker.getInstance().logRemoteZoomLongClick(this.main.bleDevice.getDockConnection(), true);
                return;
            }
            case 403: {
                this.main.dismissPanorama();
                this.main.switchRecording(true);
                GaTracker.getInstance().logRemoteZoomClick(this.main.bleDevice.getDockConnection(), true);
                return;
            }
            case 407: {
                this.main.dismissPanorama();
                // Ends both dock poll threads once their current 50 ms sleep is over.
                this.forwardPlaying = false;
                this.reversePlaying = false;
                return;
            }
            case 408: {
                this.main.dismissPanorama();
                // Only sets the camera mode with code 408; unlike CommandHandler's codes 70 to 78,
                // it stops no object tracking and logs nothing.
                this.main.setCameraMode(command);
                return;
            }
            case 402: {
                // Outside recording, code 402 does nothing. While recording, it toggles between
                // pause and resume and does not dismiss the panorama.
                if (!this.main.cameraView.recording) return;
                if (!this.main.cameraView.isRecordingPaused()) {
                    this.main.pauseCapture();
                    return;
                }
                this.main.resumeCapture();
                return;
            }
            case 401: {
                this.main.dismissPanorama();
                // Same flow as CommandHandler's code 20, except that the tracking overlay and
                // move-fast popups are left in place and RetryTask is posted.
                if (this.main.cameraView.recording) {
                    this.main.applyDefaultQuality();
                    return;
                }
                this.main.cameraControl.prepareVideo();
                this.main.resetViews();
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
                    // RetryTask turns on auto tracking through bleDevice 2000 ms later.
                    this.main.delayHandler.postDelayed(new RetryTask(this), 2000L);
                }
                GaTracker.getInstance().logRemoteVideo(this.main.bleDevice.getDockConnection(), this.main.isFrontCamera());
                return;
            }
            case 200: {
                // With manualButton selected, 200 does nothing; otherwise break reaches
                // startPanorama after the switch, the panorama whose tilt correction this answers.
                if (this.main.manualButton.isSelected()) return;
                break;
            }
            case 105: {
                // Pairs with code 104 and acts on gridEnabled and recording as 104 left them.
                this.main.toast.show();
                this.main.detachView(this.main.activeView);
                // Face tracking restarts only if 104 stopped it and uiState is still one of 1 to
                // 4; the flag is then cleared so it restarts once.
                if (this.main.gridEnabled && (this.main.uiState == 4 || this.main.uiState == 2 || this.main.uiState == 1 || this.main.uiState == 3)) {
                    this.main.startFaceTracking();
                    this.main.gridEnabled = false;
                }
                if (!this.main.recording) return;
                {
                    // Replays the camera action for lastRequestCode, then clears the flag so that
                    // a repeated 105 does not replay it.
                    this.main.onCameraAction(this.main.lastRequestCode);
                    this.main.recording = false;
                }
                return;
            }
            case 210: {
                // Ignored unless the panorama controller is running.
                if (!this.main.panoramaController.isRunning()) return;
                this.main.panoramaController.scheduleNext();
                return;
            }
            case 104: {
                // With a ready camera, uiState 1 to 4 sets gridEnabled and any other state sets
                // recording instead; with a camera that is not ready, neither is set. Example: a
                // ready camera in uiState 2 gives gridEnabled true and recording false, so a later
                // 105 restarts face tracking.
                this.main.gridEnabled = this.main.isCameraReady() && (this.main.uiState == 4 || this.main.uiState == 2 || this.main.uiState == 1 || this.main.uiState == 3);
                this.main.recording = this.main.isCameraReady() && !this.main.gridEnabled;
                if (this.main.gridEnabled) {
                    this.main.stopTracking();
                }
                this.main.toast.cancel();
                this.main.dismissPanorama();
                this.main.refreshInfraredLock();
                this.main.alertBarLayout.removeAllViews();
                this.main.deselectControls();
                this.main.resetFaceTracking();
                // Also stops TrackerManager's tracking, not only main's face tracking.
                TrackerManager.getInstance().stop();
                this.main.refreshControlsIfShown();
                // Re-applies the current uiState now that the controls are deselected.
                this.main.setUiState(this.main.uiState);
                return;
            }
            case 240: {
                // The dock's counterpart of CommandHandler's code 101, using startDockIsp.
                this.main.bleDevice.startDockIsp(this.main.createFirmwareUpdateListener());
                return;
            }
            case 230: {
                // Opens the restart dialog with false; code 220 below opens the update dialog with
                // false.
                this.main.showIspRestartDialog(false);
                return;
            }
            case 272: {
                this.main.dismissPanorama();
                this.main.logMessage("RF-\u9ede\u64ca\u5207\u63db\u93e1\u982d");
                // The camera is not switched during recording, although the panorama has already
                // been dismissed and the message logged.
                if (this.main.cameraView.recording) return;
                // The camera views are paused before the switch.
                this.main.pauseCameraViews();
                this.main.onSwitchCamera(true);
                GaTracker.getInstance().logRemoteSwitchCamera(this.main.bleDevice.getDockConnection(), this.main.isFrontCamera());
                return;
            }
            case 220: {
                this.main.showIspUpdateDialog(false);
                return;
            }
            case 261: {
                // The first pan reply after a move-fast start is kept as pointPan. Whichever of
                // this and the tilt reply (262) arrives second posts hideTask. Later replies go to
                // moveFastAnalyzer.
                if (this.main.awaitingPan) {
                    this.main.awaitingPan = false;
                    this.main.pointPan = GimbalDegreeParser.parsePanDegree(packet);
                    if (this.main.awaitingTilt) return;
                    if (this.main.hideTask == null) return;
                    this.main.mainHandler.post(this.main.hideTask);
                    return;
                }
                if (this.main.moveFastAnalyzer == null) return;
                this.main.moveFastAnalyzer.onPanFeedback(packet);
                return;
            }
            case 262: {
                // Tilt mirror of 261; hideTask is posted only if the pan reply has already cleared
                // awaitingPan.
                if (this.main.awaitingTilt) {
                    this.main.awaitingTilt = false;
                    this.main.pointTilt = GimbalDegreeParser.parseTiltDegree(packet);
                    if (this.main.awaitingPan) return;
                    if (this.main.hideTask == null) return;
                    this.main.mainHandler.post(this.main.hideTask);
                    return;
                }
                if (this.main.moveFastAnalyzer == null) return;
                this.main.moveFastAnalyzer.onTiltFeedback(packet);
                return;
            }
            case 267: {
                this.main.refreshControlsIfShown();
                return;
            }
            case 266: {
                this.main.showInfraredDebugStart();
                return;
            }
            case 265: {
                this.main.showInfraredOutOfRange();
                return;
            }
            case 264: {
                if (this.main.moveFastAnalyzer == null) return;
                // The finished notice is dropped when no analyzer exists.
                this.main.moveFastAnalyzer.onTiltFinished();
                return;
            }
            case 263: {
                if (this.main.moveFastAnalyzer == null) return;
                this.main.moveFastAnalyzer.onPanFinished();
                return;
            }
            case 260: {
                // Time since main.lastTimestamp; a stamp taken 120 ms earlier writes "BLE Command
                // Transmission:120ms" followed by a newline.
                long elapsed = System.currentTimeMillis() - this.main.lastTimestamp;
                DeviceInfo.writeDeviceFile("BLE Command Transmission:" + elapsed + "ms\n");
                return;
            }
            case 273: {
                this.main.dismissPanorama();
                this.main.logMessage("RF-\u9ede\u64ca\u74b0\u62cd180");
                // Codes 273, 274 and 275 differ only in the resetMode value (10, 20, 40), the
                // logged message (275 logs none) and the event, and all three stop here while
                // recording.
                if (this.main.cameraView.recording) return;
                this.main.hideTrackingOverlay();
                this.main.dismissMoveFastPopups();
                this.main.resetMode(10);
                GaTracker.getInstance().logRemotePanorama180(this.main.bleDevice.getDockConnection());
                return;
            }
            case 274: {
                this.main.dismissPanorama();
                this.main.logMessage("RF-\u9ede\u64ca\u74b0\u62cd360");
                if (this.main.cameraView.recording) return;
                this.main.hideTrackingOverlay();
                this.main.dismissMoveFastPopups();
                this.main.resetMode(20);
                GaTracker.getInstance().logRemotePanorama360(this.main.bleDevice.getDockConnection());
                return;
            }
            // 310 to 312, the dock's answers to the panorama commands, skip the check used by 200.
            case 310: 
            case 311: 
            case 312: {
                break;
            }
            case 301: {
                this.main.updateFaceButtons();
                this.main.startBleScan(true);
                // The connect dialog is closed before the deviceManager check, so it closes even
                // when there is no deviceManager.
                if (this.main.connectDialog != null) {
                    this.main.connectDialog.dismiss();
                    this.main.connectDialog = null;
                }
                if (this.main.deviceManager == null) return;
                // Clears only the dock address, where CommandHandler's code 100 clears the remote
                // address.
                this.main.deviceManager.setDockAddress((String)null);
                this.main.deviceManager.notifyDataChanged();
                this.main.startDeviceListScan(true);
                return;
            }
            case 300: {
                // Only logged; no state changes.
                this.main.logMessage("DOCK_START_INIT_DONE");
                return;
            }
            case 275: {
                this.main.dismissPanorama();
                if (this.main.cameraView.recording) return;
                this.main.hideTrackingOverlay();
                this.main.dismissMoveFastPopups();
                this.main.resetMode(40);
                GaTracker.getInstance().logRemotePanorama180Center(this.main.bleDevice.getDockConnection());
                return;
            }
            case 271: {
                this.main.dismissPanorama();
                this.main.logMessage("RF-\u9ede\u64ca\u4eba\u81c9\u8ffd\u8e64");
                if (this.main.cameraView.recording) {
                    this.main.logMessage("\u9304\u5f71\u4eba\u81c9\u8ffd\u9ede\ufffd?");
                    // While recording, face tracking is toggled only when no moveFastAnalyzer
                    // exists; otherwise the case returns before the analytics event.
                    if (this.main.moveFastAnalyzer != null) return;
                    this.main.onFaceTrackClick();
                } else {
                    this.main.logMessage("\ufffd?\u822c\u4eba\u81c9\u8ffd\u9ede\u64ca");
                    this.main.hideTrackingOverlay();
                    this.main.dismissMoveFastPopups();
                    this.main.alertBarLayout.removeAllViews();
                    this.main.deselectControls();
                    this.main.resetFaceTracking();
                    this.main.toggleFaceTracking();
                    // stopSmartPicMode runs only when the current layout has an iv_single view.
                    if (this.main.findViewById(R.id.iv_single) != null) {
                        this.main.stopSmartPicMode();
                    }
                }
                // Logged on the non-recording path, and on the recording path when it does not
                // return early.
                GaTracker.getInstance().logRemoteFaceTracking(this.main.bleDevice.getDockConnection(), this.main.isCameraReady());
                return;
            }
            case 410: {
                // Needs at least five bytes, otherwise an ArrayIndexOutOfBoundsException is
                // thrown. Byte 3 is passed on; byte 4 zero picks savePreset, any other value
                // loadPreset.
                byte preset = packet[3];
                if (packet[4] == 0) {
                    this.main.savePreset(preset);
                    return;
                }
                this.main.loadPreset(preset);
                return;
            }
            default: {
                return;
            }
        }
        // reached by 200 (when the button is not selected) and by 310-312: the panorama the tap set up
        this.main.startPanorama();
    }
}
