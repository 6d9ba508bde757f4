/*
 * Posted by CommandHandler's code 20 with a 2000 ms delay; it enables auto tracking through
 * main.bleDevice.
 */
package com.torrodor.integration;

class RefreshTask
implements Runnable {
    final CommandHandler commandHandler;

    RefreshTask(CommandHandler commandHandler) {
        this.commandHandler = commandHandler;
    }

    @Override
    public void run() {
        this.commandHandler.main.bleDevice.enableAutoTracking();
    }
}
