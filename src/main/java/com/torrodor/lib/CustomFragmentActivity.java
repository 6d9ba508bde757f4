/*
 * A base fragment activity for a fullscreen screen that stays on and exits the app on an incoming
 * call, the home key or the screen turning off. onCreate sets the window flags, calls
 * setupContent, and registers the receivers and call listener; onDestroy unregisters them. On a
 * fresh start it saves the user's brightness and auto mode to the "TorroDor" preferences, then
 * forces full manual brightness. exitApp restores the saved brightness; for recognised package
 * names it then opens the home screen and ends the process, and otherwise it only finishes the
 * activity.
 */
package com.torrodor.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.torrodor.camera.BrightnessHelper;

public abstract class CustomFragmentActivity extends FragmentActivity {

    /**
     * Only a ringing phone acts; the idle and off-hook states are ignored.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            super.onCallStateChanged(state, incomingNumber);

            switch (state) {

                case TelephonyManager.CALL_STATE_IDLE:
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;

                case TelephonyManager.CALL_STATE_RINGING:

                    logMessage("CALL_STATE_RINGING");

                    exitApp();

                    break;

                default:
                    break;

            }

        }
    };
    /**
     * ACTION_CLOSE_SYSTEM_DIALOGS carries a "reason" extra. Only the "homekey" reason exits; any
     * other reason or a missing extra does nothing.
     */
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {

                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);

                if (reason != null) {

                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {

                        // home key is pressed

                        exitApp();
                    }
                }
            }
        }
    };
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter admits only screen off and screen on, so action is one of the two.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {

                //screen off
                logMessage("ACTION_SCREEN_OFF");

                exitApp();

            }

            // Screen on is only logged.
            if (action.equals(Intent.ACTION_SCREEN_ON)) {

                //screen on
                logMessage("ACTION_SCREEN_ON");

            }
        }
    };
    //for HOME and Power button
    private void registerReceivers() {

        //宣告一個IntentFilter物件過濾資訊

        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Registered in onCreate and unregistered in onDestroy, so the receivers stay active while
        // the activity is paused or stopped.
        registerReceiver(homeKeyReceiver, filter);

        //監聽螢幕亮暗

        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, screenStateFilter);

        //telephone triggered exit
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
    private void backupBrightness() {
        logMessage("取得亮度");

        // Saved into the "TorroDor" preferences under the keys that restoreBrightness reads back.
        int initBrightness = BrightnessHelper.getBrightness(this);
        PrefUtils.putPreference(this, "TorroDor", "Lightness", initBrightness, false);

        boolean isAutoBright = BrightnessHelper.isAutoBrightness(this);
        PrefUtils.putPreference(this, "TorroDor", "AutoBrightness",
                isAutoBright, false);

        // The backup runs before forcing, so the saved values are the user's own settings.
        forceMaxBrightness();
    }
    private void forceMaxBrightness() {
        logMessage("設定亮度");

        //若不為最亮，設為最亮
        if (BrightnessHelper.getBrightness(this) < 255) {
            BrightnessHelper.setBrightness(this, 255);
        }

        //若為自動調整亮度，改為手動
        if (BrightnessHelper.isAutoBrightness(this)) {
            // Switching to manual keeps auto mode from moving the brightness away from full.
            BrightnessHelper.setManualBrightness(this);
        }
    }
    /**
     * Reads the same "TorroDor" file and keys that backupBrightness writes. With no saved
     * values it uses 255 with auto mode on.
     */
    protected void restoreBrightness() {
        logMessage("恢復亮度");

        SharedPreferences prefs = getSharedPreferences("TorroDor", Context.MODE_PRIVATE);

        int brightness = prefs.getInt("Lightness", 255);

        logMessage("亮度:" + brightness);

        // The level is set before the mode, so a saved auto mode then takes over from it.
        BrightnessHelper.setBrightness(this, brightness);

        if (prefs.getBoolean("AutoBrightness", true)) {
            logMessage("亮度自動調整");
            BrightnessHelper.setAutoBrightness(this);
        } else {
            logMessage("亮度不自動調整");
            BrightnessHelper.setManualBrightness(this);
        }
    }

    protected abstract void setupContent(Bundle savedInstanceState);

    protected void logMessage(final String msg) {
        Logger.logDebug(msg);
    }

    protected void exitApp() {
        if (PackageChecker.isKnownTorrodorApp(this)) {
            onBeforeExit();
        }

        // Runs on every exit path, before the activity finishes or the process ends.
        restoreBrightness();

        if (PackageChecker.isKnownTorrodorApp(this)) {
            // go to the home screen and terminate the process

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            // System.exit ends the process at once, so lifecycle callbacks still pending after
            // finish, onDestroy included, do not run.
            System.exit(0);
        } else {
            finish();
        }
    }

    protected void onBeforeExit() {
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // REQUEST FEATURES of a WINDOW:
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setupContent(savedInstanceState);

        registerReceivers();

        // A non-null state means the activity is being recreated. Skipping the backup then keeps
        // the forced maximum from overwriting the user's saved values.
        if (savedInstanceState == null) {
            backupBrightness();
        } else {
            forceMaxBrightness();
        }

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (homeKeyReceiver != null) {
            unregisterReceiver(homeKeyReceiver);
            // Nulling the field prevents a second unregister, which would throw
            // IllegalArgumentException.
            homeKeyReceiver = null;
        }

        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE stops all call-state callbacks for this listener.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }
}
