/*
 * A base activity that tracks whether it is in the foreground. On a dialog-close or screen-off
 * event it exits the app when resumed, and otherwise only calls releaseResources. Its exitApp runs
 * the onProductApp hook for recognised package names, restores brightness, then hands over to the
 * parent's exitApp.
 */
package com.torrodor.lib;

import android.os.Bundle;
import android.view.KeyEvent;

public abstract class CustomActivity extends BaseCommonActivity {

    /**
     * Set true at the start of onResume and false at the start of onPause, before the parent's
     * code runs, so the parent already sees the new state during those callbacks.
     */
    private boolean resumed = false;

    protected abstract void setupContent(Bundle savedInstanceState);

    @Override
    protected void onScreenEvent(boolean closeDialogs, boolean screenOff, boolean screenOn) {
        super.onScreenEvent(closeDialogs, screenOff, screenOn);

        if (closeDialogs || screenOff) {
            if (resumed) {
                exitApp();
            } else {
                releaseResources();
            }
        }
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setupContent(savedInstanceState);
    }

    @Override
    protected void onCallEvent(boolean ringing, boolean idle, boolean offHook) {
        super.onCallEvent(ringing, idle, offHook);
    }

    /**
     * An empty hook for subclasses. exitApp calls it only when PackageChecker recognises the
     * package name.
     */
    protected void onProductApp() {
    }

    @Override
    protected void exitApp() {
        if (PackageChecker.isKnownTorrodorApp(this)) {
            onProductApp();
        }
        // Brightness is put back before the parent's exitApp runs.
        restoreBrightnessSettings();
        super.exitApp();
    }

    protected boolean isForeground() {
        return resumed;
    }

    //event key press
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);

        logMessage("keyCode:" + keyCode);

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            logMessage("KEYCODE_BACK");

        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

            logMessage("KEYCODE_VOLUME_UP");

            // Returning false lets volume presses fall through to default key handling.
            return false;

        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

            logMessage("KEYCODE_VOLUME_DOWN");

            return false;

        } else if (keyCode == KeyEvent.KEYCODE_CAMERA) {

            logMessage("KEYCODE_CAMERA");

        } else {

            return false;

        }

        return true;

    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
    }

}
