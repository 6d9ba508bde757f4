package com.torrodor.integration;

/**
 * Calls access$28800(main, false) every 50 ms until forwardPlaying is cleared; an interrupt is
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
            Main.access$28800(this.commandHandler.main, false);
            try {
                Thread.sleep(50L);
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
        }
    }
}
