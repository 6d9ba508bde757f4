package com.torrodor.integration;

/**
 * Calls switchRecording(false) every 50 ms until dock code 407 clears forwardPlaying; an
 * interrupt is printed and does not end the loop.
 */
class DockForwardPollThread extends Thread {
    final DockCommandHandler commandHandler;

    DockForwardPollThread(DockCommandHandler dockCommandHandler) {
        this.commandHandler = dockCommandHandler;
    }

    @Override
    public void run() {
        while (this.commandHandler.forwardPlaying) {
            this.commandHandler.main.switchRecording(false);
            try {
                Thread.sleep(50L);
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
        }
    }
}
