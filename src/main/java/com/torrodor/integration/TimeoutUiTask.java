/*
 * Runs on the UI thread and applies the default quality when no second press came.
 */
package com.torrodor.integration;

class TimeoutUiTask
implements Runnable {
    final TimeoutTask task;

    TimeoutUiTask(TimeoutTask timeoutTask) {
        this.task = timeoutTask;
    }

    @Override
    public void run() {
        this.task.commandHandler.main.applyDefaultQuality();
    }
}
