package com.galnovio.wonderfie;

/**
 * Told when the app comes back to the foreground and when it leaves it (BaseActivity). Each class
 * named in triggers is built by its no-argument constructor.
 */
public interface IAppTrigger {

    String[] triggers = {};

    void foreground();

    void background();
}
