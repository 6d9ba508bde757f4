/*
 * Posted by the dock's code 401 with a 2000 ms delay; it enables auto tracking through
 * main.bleDevice.
 */
package com.torrodor.integration;

class RetryTask
implements Runnable {
    final DockCommandHandler commandHandler;

    RetryTask(DockCommandHandler dockCommandHandler) {
        this.commandHandler = dockCommandHandler;
    }

    @Override
    public void run() {
        this.commandHandler.main.bleDevice.enableAutoTracking();
    }
}
