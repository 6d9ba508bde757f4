package com.torrodor.integration;

/**
 * Calls switchRecording(false) every 50 ms until forwardPlaying is cleared; an interrupt is
 * printed and does not end the loop.
 */
class ForwardPollThread extends Thread {
    final CommandHandler commandHandler;

    ForwardPollThread(CommandHandler commandHandler) {
        this.commandHandler = commandHandler;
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
