package com.torrodor.integration;

/**
 * Calls setCapturePaused(false) every 50 ms until reversePlaying is cleared; an interrupt is
 * printed and does not end the loop.
 */
class ReversePollThread extends Thread {
    final CommandHandler commandHandler;

    ReversePollThread(CommandHandler commandHandler) {
        this.commandHandler = commandHandler;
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
