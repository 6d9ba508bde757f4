package com.torrodor.integration;

/**
 * Calls access$28800(main, false) every 50 ms until dock code 407 clears forwardPlaying; an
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
            Main.access$28800(this.commandHandler.main, false);
            try {
                Thread.sleep(50L);
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
        }
    }
}
