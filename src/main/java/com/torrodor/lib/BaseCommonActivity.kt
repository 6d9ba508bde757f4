/*
 * Base for full-screen activities that keep the screen on and turn system screen and phone-call
 * events into hooks that subclasses can override. onCreate sets the window flags, calls the
 * subclass's initContent, and then registers a broadcast receiver and a call-state listener.
 * onDestroy unregisters both and clears their fields. Each screen or call event reaches its hook
 * with exactly one of the three flags set to true. Subclasses may call saveBrightnessSettings to
 * record brightness and raise it, and later call restoreBrightnessSettings to put it back.
 */
package com.torrodor.lib

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.Window
import android.view.WindowManager
import com.torrodor.application.BluetoothManager2
import com.torrodor.camera.BrightnessHelper
import kotlin.system.exitProcess

abstract class BaseCommonActivity : Activity() {

    // 廣播接收器
    private var screenReceiver: BroadcastReceiver? = null

    // 通話狀態監聽器
    private var phoneStateListener: PhoneStateListener? = null

    /** 註冊廣播接收器 */
    private fun registerReceivers() {
        // 螢幕變化
        if (screenReceiver == null) {
            // The receiver is kept in a field so onDestroy can unregister this same instance.
            screenReceiver = object : BroadcastReceiver() {

                private val extraReason = "reason"
                private val reasonHomeKey = "homekey"

                /** 螢幕事件  */
                override fun onReceive(context: Context?, intent: Intent?) {
                    // Screen on sets screenOn and screen off sets screenOff. Close-system-dialogs
                    // sets closeDialogs only when its reason extra equals homekey; any other
                    // reason is ignored.
                    when (intent?.action) {
                        Intent.ACTION_SCREEN_ON -> {
                            onScreenEvent(false, false, true)
                            logMessage("ACTION_SCREEN_ON")
                        }
                        Intent.ACTION_SCREEN_OFF -> {
                            logMessage("ACTION_SCREEN_OFF")
                            onScreenEvent(false, true, false)
                        }
                        Intent.ACTION_CLOSE_SYSTEM_DIALOGS ->
                            if (intent?.getStringExtra(extraReason) == reasonHomeKey) {
                                onScreenEvent(true, false, false)
                            }
                    }
                }
            }
        }

        // The filter lists exactly the three actions handled above; an action left out here would
        // never reach onReceive.
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        registerReceiver(screenReceiver, filter)

        // 註冊 PhoneStateListener 監聽通話狀態
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The field keeps this object so onDestroy can pass the same listener with LISTEN_NONE to
        // stop its callbacks.
        phoneStateListener = object : PhoneStateListener() {

            /** 電話呼叫事件  */
            override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                super.onCallStateChanged(state, incomingNumber)
                // Ringing maps to ringing, off-hook to offHook, and idle to idle. Any other state
                // value triggers no hook.
                when (state) {
                    TelephonyManager.CALL_STATE_RINGING -> {
                        logMessage("CALL_STATE_RINGING")
                        onCallEvent(true, false, false)
                    }
                    TelephonyManager.CALL_STATE_OFFHOOK -> {
                        logMessage("CALL_STATE_OFFHOOK")
                        onCallEvent(false, false, true)
                    }
                    TelephonyManager.CALL_STATE_IDLE -> {
                        logMessage("CALL_STATE_IDLE")
                        onCallEvent(false, true, false)
                    }
                }
            }
        }
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    /** 螢幕事件  */
    protected open fun onScreenEvent(closeDialogs: Boolean, screenOff: Boolean, screenOn: Boolean) {

    }

    /** 電話事件  */
    protected open fun onCallEvent(ringing: Boolean, idle: Boolean, offHook: Boolean) {

    }

    /** 設定最大亮度  */
    private fun setMaxBrightness() {
        logMessage("設定亮度")

        // Brightness is written only when it is below 255. After that, automatic mode, if it is
        // on, is switched to manual.
        if (BrightnessHelper.getBrightness(this) < 255)
            BrightnessHelper.setBrightness(this, 255)

        if (BrightnessHelper.isAutoBrightness(this))
            BrightnessHelper.setManualBrightness(this)
    }

    /** 記錄亮度到 Preferences  */
    protected fun saveBrightnessSettings() {
        logMessage("取得亮度")
        // The current level and auto flag are saved before setMaxBrightness changes them. A second
        // call before restoring would therefore save the already raised values.
        PrefUtils.putPreference(this, "TorroDor", "Lightness", BrightnessHelper.getBrightness(this), false)
        PrefUtils.putPreference(this, "TorroDor", "AutoBrightness", BrightnessHelper.isAutoBrightness(this), false)

        setMaxBrightness()
    }

    /** 恢復原本螢幕亮度設定  */
    protected fun restoreBrightnessSettings() {
        logMessage("恢復亮度")
        val sp = getSharedPreferences("TorroDor", Context.MODE_PRIVATE)

        // If nothing was saved, the defaults are brightness 255 with automatic mode on.
        val lightness = sp.getInt("Lightness", 255)
        logMessage("亮度:$lightness")
        // The saved level is applied first, and then the mode is chosen from the saved flag.
        BrightnessHelper.setBrightness(this, lightness)
        if (sp.getBoolean("AutoBrightness", true)) {
            logMessage("亮度自動調整")
            BrightnessHelper.setAutoBrightness(this)
        } else {
            logMessage("亮度不自動調整")
            BrightnessHelper.setManualBrightness(this)
        }
    }

    /** 釋放資源  */
    protected fun releaseResources() {
        // Both the dock client and the remote client are disconnected.
        BluetoothManager2.getInstance().getDockClient(this).disconnect()
        BluetoothManager2.getInstance().getRemoteClient(this).disconnect()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Only landscape and portrait are logged; any other orientation logs nothing.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            logMessage("ORIENTATION_LANDSCAPE")
        else if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
            logMessage("ORIENTATION_PORTRAIT")
    }

    /** 離開 App  */
    protected open fun exitApp() {
        // If PackageChecker does not recognise the app, only this activity finishes. Otherwise the
        // home screen is started as a new task, the activity finishes, and exitProcess(0) ends the
        // whole process, so no code runs after it.
        if (!PackageChecker.isKnownTorrodorApp(this)) {
            finish()
        } else {
            logMessage("removeAllPackage")
            val startHome = Intent(Intent.ACTION_MAIN)
            startHome.addCategory(Intent.CATEGORY_HOME)
            startHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(startHome)
            finish()
            exitProcess(0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must be called before content is set, so it comes before
        // initContent.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // 保持螢幕恆亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // initContent runs before registerReceivers, so no screen or call hook can fire before the
        // subclass has built its content.
        initContent(savedInstanceState)
        registerReceivers()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Each field is checked for null and then cleared, so repeating this cleanup does nothing.
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver)
            screenReceiver = null
        }

        if (phoneStateListener != null) {
            val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
            phoneStateListener = null
        }
    }

    /**
     * Called once from onCreate, after the window features and flags are set.
     */
    protected abstract fun initContent(savedInstanceState: Bundle?)

    /** Activity 內訊息紀錄  */
    open fun logMessage(msg: String) {
        // Each message is tagged with the simple class name of the runtime subclass.
        Logger.logDebugWithTag(msg, javaClass.simpleName)
    }
}
