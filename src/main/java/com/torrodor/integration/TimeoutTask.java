/*
 * Runs on main.pollTimer's thread 1000 ms after a first 400 press while recording; it clears
 * main.busy and moves the UI work to TimeoutUiTask.
 */
package com.torrodor.integration;

import java.util.TimerTask;

class TimeoutTask
extends TimerTask {
    final DockCommandHandler commandHandler;

    TimeoutTask(DockCommandHandler dockCommandHandler) {
        this.commandHandler = dockCommandHandler;
    }

    @Override
    public void run() {
        this.commandHandler.main.busy = false;
        this.commandHandler.main.runOnUiThread(new TimeoutUiTask(this));
    }
}
