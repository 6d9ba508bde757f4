package com.torrodor.integration;

class ResultTask
implements Runnable {
    final ResultCallback callback;
    final int position;

    ResultTask(ResultCallback resultCallback, int n) {
        this.callback = resultCallback;
        this.position = n;
    }

    @Override
    public void run() {
        // Index 0 begins capture and index count - 1 ends it; middle indices do nothing. With
        // count 1, only the first branch runs.
        if (this.position == 0) {
            this.callback.main.beginCapture(this.callback.position);
        } else if (this.position == this.callback.count - 1) {
            this.callback.main.stopRecording(false);
            this.callback.main.showMoveFastEndDialog();
        }
    }
}
