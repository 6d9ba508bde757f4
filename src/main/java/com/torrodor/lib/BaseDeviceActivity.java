/*
 * A base activity that calls exitApp when onScreenEvent reports system dialogs closing or the
 * screen turning off. It forwards content setup to the abstract setupContent and logs hardware key
 * presses.
 */
package com.torrodor.lib;

import android.os.Bundle;
import android.view.KeyEvent;

public abstract class BaseDeviceActivity extends BaseCommonActivity {

    @Override
    protected void onScreenEvent(boolean closeDialogs, boolean screenOff, boolean screenOn) {
        super.onScreenEvent(closeDialogs, screenOff, screenOn);

        if (closeDialogs || screenOff) {
            exitApp();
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

    protected abstract void setupContent(Bundle savedInstanceState);

    //event key press
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The parent's result is ignored. Back, both volume keys and the camera key return true as
        // consumed; unlike CustomActivity, volume presses are consumed here too. Every other key
        // returns false.
        super.onKeyDown(keyCode, event);

        logMessage("keyCode:" + keyCode);

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            logMessage("KEYCODE_BACK");

        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

            logMessage("KEYCODE_VOLUME_UP");

        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

            logMessage("KEYCODE_VOLUME_DOWN");
        } else if (keyCode == KeyEvent.KEYCODE_CAMERA) {

            logMessage("KEYCODE_CAMERA");

        } else {

            return false;

        }

        return true;

    }

}
