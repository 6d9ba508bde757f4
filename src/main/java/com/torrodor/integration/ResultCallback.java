package com.torrodor.integration;

import com.torrodor.gimbal.GimbalPose;
import com.torrodor.gimbal.PositionSequencer;

/**
 * Hands each reached position index to mainHandler, so ResultTask always runs on that handler's
 * thread.
 */
class ResultCallback implements PositionSequencer.PositionListener {
    final Main main;
    final int position;
    final int count;

    ResultCallback(Main main, int n, int n2) {
        this.main = main;
        this.position = n;
        this.count = n2;
    }

    @Override
    public void onPositionReached(int n, GimbalPose gimbalPose) {
        this.main.mainHandler.post(new ResultTask(this, n));
    }
}
