/*
 * Reposts each PositionSequencer position callback to main.mainHandler as a ResultTask holding its
 * index, and carries captureMode and count for that task.
 */
package com.torrodor.integration;

import com.torrodor.gimbal.GimbalPose;
import com.torrodor.gimbal.PositionSequencer;

class ResultCallback implements PositionSequencer.PositionListener {
    final Main main;
    final int captureMode;
    final int count;

    ResultCallback(Main main, int captureMode, int count) {
        this.main = main;
        this.captureMode = captureMode;
        this.count = count;
    }

    @Override
    public void onPositionReached(int index, GimbalPose gimbalPose) {
        this.main.mainHandler.post(new ResultTask(this, index));
    }
}
