package com.torrodor.integration;

/**
 * Calls access$29100(main, false) every 50 ms until reversePlaying is cleared; an interrupt is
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
            Main.access$29100(this.commandHandler.main, false);
            try {
                Thread.sleep(50L);
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
        }
    }
}
