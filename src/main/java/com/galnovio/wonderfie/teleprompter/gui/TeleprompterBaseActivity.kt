/*
 * Builds the teleprompter screen in code: a black frame whose container a subclass fills in
 * initDisplay, with a half-transparent bar of play and settings buttons over it. Settings are read
 * from shared preferences before anything is built, pushed to the subclass through the
 * onSettingChanged hooks once the display exists, and written back on each change from the dialog
 * or the speed keys. Play asks isRunning to choose between onTimerStopped and onTimerStarted, and
 * shows or hides the bar and system bars with it. Remote keys go to the subclass's stepping
 * methods, to the speed steps or to the same play click.
 */
package com.galnovio.wonderfie.teleprompter.gui

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.galnovio.wonderfie.teleprompter.R
import com.galnovio.wonderfie.widget.Setting
import com.galnovio.wonderfie.widget.Setting2

/**
 * Common screen of the teleprompters: the display area a subclass fills, a bar with play and
 * settings buttons, the settings dialog (saved across runs), and the remote control keys (up and
 * down step the text, left and right change the speed, enter plays or pauses).
 */
abstract class TeleprompterBaseActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Views built by createBaseBinding rather than inflated; container takes the subclass's
     * display, and controlBar is the bar that play hides.
     */
    class BaseBinding(
        val root: FrameLayout,
        val container: FrameLayout,
        val controlBar: LinearLayout,
        val playButton: Button,
        val settingButton: Button
    )

    companion object {
        /**
         * Bounds shared by speedUp, slowDown and the speed seek bar, which has MAX_SPEED -
         * MIN_SPEED = 9 steps.
         */
        private const val MIN_SPEED = 1
        private const val MAX_SPEED = 10
        /**
         * Each row is used as background colour first and text colour second, both in the sample
         * buttons and in ColorSetting; colorIndex picks a row.
         */
        private val COLORS = arrayOf(
            intArrayOf(Color.BLACK, Color.WHITE),
            intArrayOf(Color.WHITE, Color.BLACK),
            intArrayOf(Color.BLACK, Color.YELLOW),
            intArrayOf(Color.BLACK, Color.GREEN)
        )
    }

    /**
     * Set in onCreate before initDisplay runs, so subclasses can use it from initDisplay on.
     */
    protected lateinit var baseBinding: BaseBinding
    /**
     * Stays unset when the subclass finishes the activity inside initDisplay, because onCreate
     * returns before building it.
     */
    lateinit var settingsDialog: AlertDialog

    /**
     * Lazy because an activity cannot reach its shared preferences until it is attached to a
     * context, which happens after construction.
     */
    private val prefs by lazy { getSharedPreferences("teleprompter", Context.MODE_PRIVATE) }
    /**
     * These start values are the defaults loadSettings keeps when a key has never been saved.
     */
    private var textSize = 32f
    private var lineSpace = 1.2f
    private var speed = 3
    private var margin = 16
    private var colorIndex = 0
    private var mirror = false
    private var highlight = true

    /**
     * Called once from onCreate with the empty container; finishing the activity here skips the
     * rest of setup.
     */
    abstract fun initDisplay(container: FrameLayout)

    /** The remote's down key: one step. Returns whether it was handled. */
    abstract fun onRewind(): Boolean

    /** The remote's up key: one step the other way. */
    abstract fun onFastForward(): Boolean

    /**
     * Chooses what the play button does: true makes a click stop the timer.
     */
    abstract fun isRunning(): Boolean

    abstract fun onTimerStarted()

    abstract fun onTimerStopped()

    open fun onSettingChanged(type: Setting) {}

    open fun onSettingChanged(type: Setting2) {}

    /** The settings dialog was closed. */
    open fun onDismissed() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Settings have to be loaded before the dialog is built, because its seek bars and check
        // boxes take their start positions from these fields.
        loadSettings()
        baseBinding = createBaseBinding()
        setContentView(baseBinding.root)
        // The display is built before applyAllSettings, so the subclass has views to apply the
        // stored values to.
        initDisplay(baseBinding.container)
        // If initDisplay called finish, the dialog, the settings push and the button state are all
        // skipped.
        if (isFinishing) {
            return
        }
        settingsDialog = createSettingsDialog()
        applyAllSettings()
        // Gives the play button its text, which createBaseBinding leaves empty, and shows the bar.
        resetPlayback()
    }

    private fun createBaseBinding(): BaseBinding {
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)
        val container = FrameLayout(this)
        // The container is added before the bar, so the bar is drawn over the top of the display
        // instead of pushing it down.
        root.addView(container, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val bar = LinearLayout(this)
        bar.orientation = LinearLayout.HORIZONTAL
        bar.setBackgroundColor(Color.argb(128, 0, 0, 0))
        val barParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        barParams.gravity = Gravity.TOP
        root.addView(bar, barParams)
        val playButton = Button(this)
        playButton.id = R.id.teleprompter_play
        playButton.setOnClickListener(this)
        val settingButton = Button(this)
        settingButton.id = R.id.teleprompter_settings
        settingButton.setText(R.string.wf_teleprompter_settings)
        settingButton.setOnClickListener(this)
        // Width 0 with weight 1 on both buttons splits the bar into two equal halves.
        val buttonParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        bar.addView(playButton, buttonParams)
        bar.addView(settingButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        return BaseBinding(root, container, bar, playButton, settingButton)
    }

    /**
     * Also gets clicks from any other view the subclass gives this activity as its listener; those
     * toggle the control bar.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.teleprompter_play -> {
                if (isRunning()) {
                    onTimerStopped()
                    resetPlayback()
                } else {
                    baseBinding.playButton.setText(R.string.wf_teleprompter_pause)
                    // The bar stays hidden while playing; a tap on a view routed here brings it
                    // back through the else branch.
                    baseBinding.controlBar.visibility = View.GONE
                    hideSystemUi()
                    // a text already at its end resets the button again at once
                    onTimerStarted()
                }
            }
            R.id.teleprompter_settings -> settingsDialog.show()
            else -> baseBinding.controlBar.visibility =
                if (baseBinding.controlBar.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

    /** Shows the stopped state: the play button and the control bar. */
    fun resetPlayback() {
        // The system bars hidden by hideSystemUi stay hidden; only the button text and the bar are
        // restored.
        baseBinding.playButton.setText(R.string.wf_teleprompter_play)
        baseBinding.controlBar.visibility = View.VISIBLE
    }

    @Suppress("DEPRECATION")
    fun hideSystemUi() {
        // Sticky immersive mode hides the status and navigation bars, and a swipe shows them only
        // for a short time. The LAYOUT flags lay content out as if the bars were absent, so it
        // does not move when they reappear.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    fun isMirror(): Boolean {
        return mirror
    }

    fun speedUp() {
        // At a bound nothing happens, with no save and no callbacks: speed 10 stays 10 here, and
        // speed 1 stays 1 in slowDown.
        if (speed < MAX_SPEED) {
            changeSpeed(speed + 1)
        }
    }

    fun slowDown() {
        if (speed > MIN_SPEED) {
            changeSpeed(speed - 1)
        }
    }

    /**
     * The new value is saved before either setting hook sees it.
     */
    private fun changeSpeed(newSpeed: Int) {
        speed = newSpeed
        saveSettings()
        onSettingChanged(Setting.SpeedSetting(speed))
        onSettingChanged(Setting2.SpeedSetting(speed))
    }

    /**
     * Up, page up and media rewind call onFastForward; down, page down and media fast forward call
     * onRewind. When the hook returns false, the key falls through to the default handling at the
     * end. Left and right are always consumed, even at a speed bound.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_MEDIA_REWIND ->
                if (onFastForward()) return true
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ->
                if (onRewind()) return true
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                slowDown()
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                speedUp()
                return true
            }
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_SPACE,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                // performClick runs onClick with the play button, so a remote key and a tap take
                // the same path.
                baseBinding.playButton.performClick()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun loadSettings() {
        // Each read falls back on the field's current value, which at this point is its default.
        textSize = prefs.getFloat("textSize", textSize)
        lineSpace = prefs.getFloat("lineSpace", lineSpace)
        speed = prefs.getInt("speed", speed)
        margin = prefs.getInt("margin", margin)
        // Only colorIndex is clamped, because it indexes COLORS: a stored 7 becomes 3.
        colorIndex = prefs.getInt("colorIndex", colorIndex).coerceIn(0, COLORS.size - 1)
        mirror = prefs.getBoolean("mirror", mirror)
        highlight = prefs.getBoolean("highlight", highlight)
    }

    private fun saveSettings() {
        // Every field is written on each call, so one change rewrites the others too; apply
        // updates the in-memory values at once and writes to disk in the background.
        prefs.edit()
            .putFloat("textSize", textSize)
            .putFloat("lineSpace", lineSpace)
            .putInt("speed", speed)
            .putInt("margin", margin)
            .putInt("colorIndex", colorIndex)
            .putBoolean("mirror", mirror)
            .putBoolean("highlight", highlight)
            .apply()
    }

    private fun applyAllSettings() {
        // Sends each stored value once so the new display starts in the saved state; Setting2 only
        // gets speed and mirror.
        onSettingChanged(Setting.TextSizeSetting(textSize))
        onSettingChanged(Setting.LineSpaceSetting(lineSpace))
        onSettingChanged(Setting.SpeedSetting(speed))
        onSettingChanged(Setting.MarginSetting(margin))
        // Background and text come from the same COLORS row; index 2, for example, gives black and
        // yellow.
        onSettingChanged(Setting.ColorSetting(COLORS[colorIndex][0], COLORS[colorIndex][1]))
        onSettingChanged(Setting.MirrorSetting(mirror))
        onSettingChanged(Setting.HighlightSetting(highlight))
        onSettingChanged(Setting2.SpeedSetting(speed))
        onSettingChanged(Setting2.MirrorSetting(mirror))
    }

    private fun addSeekBar(panel: LinearLayout, label: Int, max: Int, progress: Int, onChange: (Int) -> Unit) {
        val title = TextView(this)
        title.setText(label)
        panel.addView(title)
        val seekBar = SeekBar(this)
        // max is set before progress because progress is clamped to the current max.
        seekBar.max = max
        seekBar.progress = progress
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, value: Int, fromUser: Boolean) {
                // Only moves by the user count, so the start position set above neither saves nor
                // notifies.
                if (fromUser) {
                    onChange(value)
                    saveSettings()
                }
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}

            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        panel.addView(seekBar)
    }

    private fun createSettingsDialog(): AlertDialog {
        val panel = LinearLayout(this)
        panel.orientation = LinearLayout.VERTICAL
        val padding = DisplayUtils.dpToPxInt(16)
        panel.setPadding(padding, padding, padding, padding)
        // text size 12..96 sp, line spacing 1.0..3.0, speed 1..10, margin 0..64 dp
        addSeekBar(panel, R.string.wf_teleprompter_text_size, 84, (textSize - 12).toInt()) {
            textSize = 12f + it
            onSettingChanged(Setting.TextSizeSetting(textSize))
        }
        // Progress counts tenths above 1.0: a bar at 5 gives 1.5, and the end at 20 gives 3.0.
        addSeekBar(panel, R.string.wf_teleprompter_line_space, 20, ((lineSpace - 1f) * 10).toInt()) {
            lineSpace = 1f + it / 10f
            onSettingChanged(Setting.LineSpaceSetting(lineSpace))
        }
        // Progress is speed - MIN_SPEED, so the default speed 3 starts the bar at 2.
        addSeekBar(panel, R.string.wf_teleprompter_speed, MAX_SPEED - MIN_SPEED, speed - MIN_SPEED) {
            speed = MIN_SPEED + it
            onSettingChanged(Setting.SpeedSetting(speed))
            onSettingChanged(Setting2.SpeedSetting(speed))
        }
        // Margin is the progress itself, so it needs no offset.
        addSeekBar(panel, R.string.wf_teleprompter_margin, 64, margin) {
            margin = it
            onSettingChanged(Setting.MarginSetting(margin))
        }
        val colorTitle = TextView(this)
        colorTitle.setText(R.string.wf_teleprompter_color)
        panel.addView(colorTitle)
        val colorRow = LinearLayout(this)
        colorRow.orientation = LinearLayout.HORIZONTAL
        // One sample button per COLORS row, drawn in that row's colours; i is captured separately
        // for each button, so each click picks its own row.
        for (i in COLORS.indices) {
            val sample = Button(this)
            sample.text = "Aa"
            sample.setBackgroundColor(COLORS[i][0])
            sample.setTextColor(COLORS[i][1])
            sample.setOnClickListener {
                colorIndex = i
                saveSettings()
                onSettingChanged(Setting.ColorSetting(COLORS[i][0], COLORS[i][1]))
            }
            colorRow.addView(sample, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        panel.addView(colorRow)
        val mirrorBox = CheckBox(this)
        mirrorBox.setText(R.string.wf_teleprompter_mirror)
        // The checked state is set before the listener is attached, so the start value does not
        // cause a save.
        mirrorBox.isChecked = mirror
        mirrorBox.setOnCheckedChangeListener { _, checked ->
            mirror = checked
            saveSettings()
            onSettingChanged(Setting.MirrorSetting(mirror))
            onSettingChanged(Setting2.MirrorSetting(mirror))
        }
        panel.addView(mirrorBox)
        val highlightBox = CheckBox(this)
        highlightBox.setText(R.string.wf_teleprompter_highlight)
        highlightBox.isChecked = highlight
        highlightBox.setOnCheckedChangeListener { _, checked ->
            highlight = checked
            saveSettings()
            onSettingChanged(Setting.HighlightSetting(highlight))
        }
        panel.addView(highlightBox)
        val scroll = ScrollView(this)
        scroll.addView(panel)
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.wf_teleprompter_settings)
            .setView(scroll)
            .create()
        // Any close of the dialog, including by the back key or a tap outside it, reaches
        // onDismissed.
        dialog.setOnDismissListener { onDismissed() }
        return dialog
    }
}
