package com.torrodor.integration;

/**
 * Calls setCapturePaused(false) every 50 ms until dock code 407 clears reversePlaying; an
 * interrupt is printed and does not end the loop.
 */
class DockReversePollThread extends Thread {
    final DockCommandHandler commandHandler;

    DockReversePollThread(DockCommandHandler dockCommandHandler) {
        this.commandHandler = dockCommandHandler;
    }

    @Override
    public void run() {
        while (this.commandHandler.reversePlaying) {
            this.commandHandler.main.setCapturePaused(false);
            try {
                Thread.sleep(50L);
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
        }
    }
}
