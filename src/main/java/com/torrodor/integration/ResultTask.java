/*
 * Runs on main.mainHandler for one reached position: index 0 begins capture with captureMode and
 * index count-1 stops recording and shows the end dialog.
 */
package com.torrodor.integration;

class ResultTask
implements Runnable {
    final ResultCallback callback;
    final int index;

    ResultTask(ResultCallback callback, int index) {
        this.callback = callback;
        this.index = index;
    }

    @Override
    public void run() {
        if (this.index == 0) {
            this.callback.main.beginCapture(this.callback.captureMode);
        } else if (this.index == this.callback.count - 1) {
            this.callback.main.stopRecording(false);
            this.callback.main.showMoveFastEndDialog();
        }
    }
}
