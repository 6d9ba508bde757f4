/*
 * Shows an article as scrolling text and moves it by changing the inner layout's translationY,
 * where 0 shows the start and more negative values show later text. Touches on the outer scroll
 * view go to a GestureDetector: finger drags move the text directly, stylus flings step one line
 * or change speed, and a confirmed single tap presses the play button. Line steps go through
 * onRewind or onFastForward, which share one 350 ms debounce and the clamped scrollBy. A speed
 * change made while the settings dialog is open and playback is stopped starts a preview, and
 * onDismissed puts back the position saved when it began.
 */
package com.galnovio.wonderfie.teleprompter.gui

import android.content.res.Configuration
import android.view.GestureDetector
import android.view.GestureDetector.SimpleOnGestureListener
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.blankj.utilcode.util.BarUtils
import com.galnovio.wonderfie.WFApp
import com.galnovio.wonderfie.teleprompter.R
import com.galnovio.wonderfie.teleprompter.dao.Article
import com.galnovio.wonderfie.widget.HighlightView
import com.galnovio.wonderfie.widget.MirrorLinearLayout
import com.galnovio.wonderfie.widget.MirrorScrollView
import com.galnovio.wonderfie.widget.Setting
import com.galnovio.wonderfie.widget.Setting.ColorSetting
import com.galnovio.wonderfie.widget.Setting.HighlightSetting
import com.galnovio.wonderfie.widget.Setting.LineSpaceSetting
import com.galnovio.wonderfie.widget.Setting.MarginSetting
import com.galnovio.wonderfie.widget.Setting.MirrorSetting
import com.galnovio.wonderfie.widget.Setting.SpeedSetting
import com.galnovio.wonderfie.widget.Setting.TextSizeSetting
import kotlin.math.abs

class TeleprompterTextActivity : TeleprompterBaseActivity() {
    private lateinit var scrollView: MirrorScrollView
    private lateinit var linearLayout: MirrorLinearLayout
    private lateinit var highlightView: HighlightView
    /**
     * Time in ms of the last line step that isDebounced accepted; the initial 0 lets the first
     * step through.
     */
    private var lastActionTime: Long = 0
    /**
     * Position to restore after a speed preview, meaningful only while previewSaved is true.
     */
    private var savedTranslationY = 0f
    private var previewSaved = false

    // One line height as the scroll step; negative for a downward step.
    private fun lineStep(upOrDown: Boolean): Float {
        // Mirroring flips the sign: with lineHeight 40, lineStep(false) gives -40 unmirrored and
        // 40 mirrored, and lineStep(true) gives the reverse.
        return if ((!upOrDown && !isMirror()) || (upOrDown && isMirror())) {
            -linearLayout.lineHeight.toFloat()
        } else {
            linearLayout.lineHeight.toFloat()
        }
    }

    // Returns true while still within 350 ms of the last accepted action.
    private fun isDebounced(): Boolean {
        val now = System.currentTimeMillis()
        if (now - lastActionTime < 350) {
            return true
        }
        // Rejected calls leave the timestamp alone, so presses at 0, 200 and 400 ms accept the
        // first and third, since 400 - 0 is at least 350.
        lastActionTime = now
        return false
    }

    /**
     * Moves the text by distanceY px, positive toward the start and negative toward the end,
     * keeping translationY between min(scrollView.height - scrollHeight, 0) and 0.
     */
    fun scrollBy(distanceY: Float, ease: Boolean) {
        // Any scroll request hides the navigation bar again if it has reappeared, even when the
        // distance is zero.
        if (BarUtils.isNavBarVisible(window)) {
            hideSystemUi()
        }
        if (distanceY == 0f) {
            return
        }
        var nextScrollY = linearLayout.translationY + distanceY
        if (distanceY > 0 && nextScrollY >= 0) {
            nextScrollY = 0f
        } else if (distanceY < 0) {
            val maxScrollY: Float =
                (scrollView.height - linearLayout.scrollHeight).toFloat()
            // Text taller than the view stops at its end: with view 1000 and text 3000 the limit
            // is -2000, so a -40 step from -1980 lands on -2000 instead of -2020.
            if (maxScrollY <= 0) {
                nextScrollY =
                    if (nextScrollY > maxScrollY) nextScrollY else Math.max(nextScrollY, maxScrollY)
            } else {
                nextScrollY = 0f
            }
        }
        // Line steps pass ease=true and animate linearly over 300 ms; finger drags pass false and
        // are applied at once, as is any step while the layout is auto-scrolling.
        if (ease && !linearLayout.isScrolling()) {
            linearLayout.animate().translationY(nextScrollY).setDuration(300)
                .setInterpolator(LinearInterpolator()).start()
        } else {
            linearLayout.translationY = nextScrollY
        }
    }

    /**
     * Inflates the text layout into the container, wires the end-of-text callback and touch
     * handling, fills the layout from the "article" intent extra and, in debug mode, adds a row of
     * test buttons.
     */
    override fun initDisplay(container: FrameLayout) {
        val frameLayout: FrameLayout = LayoutInflater.from(this)
            .inflate(R.layout.teleprompter_layout_text, container, true) as FrameLayout
        scrollView = frameLayout.findViewById<MirrorScrollView>(R.id.scrollView)!!
        linearLayout = frameLayout.findViewById<MirrorLinearLayout>(R.id.displayView)!!
        // While the settings dialog shows a speed preview (previewSaved), reaching the end
        // restarts the preview instead of stopping.
        linearLayout.setOnScrollBottomCallback(object : MirrorLinearLayout.ScrollBottomCallback {
            override fun onScrollBottom() {
                resetPlayback()
                if (previewSaved && settingsDialog.isShowing()) {
                    linearLayout.startScroll()
                }
            }
        })
        highlightView = frameLayout.findViewById<HighlightView>(R.id.guideView)!!
        scrollView.setOnClickListener(this)
        val simpleGesture: SimpleOnGestureListener =
            object : SimpleOnGestureListener() {
                // Only stylus flings act: a nearly vertical one (|velocityX| at most 20) steps a
                // line, upward calling onRewind and downward onFastForward, and a nearly
                // horizontal one (|velocityY| at most 20) changes speed, leftward speeding up.
                // Finger flings are consumed without effect, so fingers move the text only through
                // onScroll.
                override fun onFling(
                    e1: MotionEvent?,
                    e2: MotionEvent,
                    velocityX: Float,
                    velocityY: Float
                ): Boolean {
                    if (e1 != null && e2 != null) {
                        if (e2.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
                            if (abs(velocityX) <= 20 && velocityY != 0f) {
                                if (velocityY < 0) {
                                    onRewind()
                                    return true
                                } else {
                                    onFastForward()
                                    return true
                                }
                            } else if (velocityX != 0f && abs(velocityY) <= 20) {
                                if (velocityX < 0) {
                                    speedUp()
                                    return true
                                } else {
                                    slowDown()
                                    return true
                                }
                            }
                        }
                        return if (e2.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
                            true
                        } else super.onFling(e1, e2, velocityX, velocityY)
                    }
                    return super.onScroll(e1, e2, velocityX, velocityY)
                }

                // GestureDetector gives distanceY as previous minus current y, so a downward
                // finger drag is negative; negating it makes the text follow the finger, and in
                // mirror mode the value is passed unchanged.
                override fun onScroll(
                    e1: MotionEvent?,
                    e2: MotionEvent,
                    distanceX: Float,
                    distanceY: Float
                ): Boolean {
                    if (e1 != null && e2 != null) {
                        if (e2.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
                            if (distanceY != 0f) {
                                scrollBy(if (isMirror()) distanceY else -distanceY, false)
                            }
                            return true
                        }
                        // Stylus drags are consumed, so a stylus moves the text only through
                        // flings.
                        if (e2.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
                            return true
                        }
                        return super.onScroll(e1, e2, distanceX, distanceY)
                    }
                    return super.onScroll(e1, e2, distanceX, distanceY)
                }

                override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
                    baseBinding.playButton.performClick()
                    return super.onSingleTapConfirmed(event)
                }
            }
        // Always returning true consumes every event, so the scroll view never scrolls by itself
        // and only the gesture handlers move the text.
        scrollView.setOnTouchListener(object : View.OnTouchListener {
            var gestureDetector: GestureDetector = GestureDetector(this@TeleprompterTextActivity, simpleGesture)

            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                gestureDetector.onTouchEvent(event)
                return true
            }
        })
        val article: Article? = intent.getParcelableExtra("article")
        if (article != null) {
            linearLayout.setTexts(article.title, article.content)
        }
        val app = WFApp.getInstance()
        if (app.isDebug()) {
            // Four equal buttons along the bottom: left slows down, right speeds up, up calls
            // onFastForward and down calls onRewind.
            val buttonLineLayout = LinearLayout(this)
            buttonLineLayout.orientation = LinearLayout.HORIZONTAL
            val linearLayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            linearLayoutParams.gravity = Gravity.BOTTOM
            buttonLineLayout.layoutParams = linearLayoutParams

            val btnLayoutParams =
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
            // Width 0 with weight 1 splits the row evenly; all four buttons share this one params
            // object.
            btnLayoutParams.weight = 1f
            var btn = Button(this)
            btn.text = "遥控向左"
            btn.setOnClickListener(LeftClickListener(btnLayoutParams, this))
            btn.setLayoutParams(btnLayoutParams)
            buttonLineLayout.addView(btn)
            btn = Button(this)
            btn.text = "遥控向右"
            btn.setOnClickListener(RightClickListener(btnLayoutParams, this))
            btn.setLayoutParams(btnLayoutParams)
            buttonLineLayout.addView(btn)
            btn = Button(this)
            btn.text = "遥控向上"
            btn.setOnClickListener(UpClickListener(btnLayoutParams, this))
            btn.setLayoutParams(btnLayoutParams)
            buttonLineLayout.addView(btn)
            btn = Button(this)
            btn.text = "遥控向下"
            btn.setOnClickListener(DownClickListener(btnLayoutParams, this))
            btn.setLayoutParams(btnLayoutParams)
            buttonLineLayout.addView(btn)
            frameLayout.addView(buttonLineLayout)
        }
    }

    override fun onSettingChanged(type: Setting) {
        super.onSettingChanged(type)
        if (type is TextSizeSetting) {
            linearLayout.setTextSize(type.textSize)
            highlightView.textSize = type.textSize
        } else if (type is LineSpaceSetting) {
            linearLayout.setLineSpace(type.lineSpace)
        } else if (type is SpeedSetting) {
            linearLayout.setScrollSpeed(type.speed)
            // Saves the position for onDismissed before the preview starts. A second speed change
            // during that preview finds the layout already scrolling, so the first saved position
            // is kept.
            if (settingsDialog.isShowing() && !isRunning()) {
                savedTranslationY = linearLayout.translationY
                previewSaved = true
                linearLayout.startScroll()
            }
        } else if (type is MarginSetting) {
            linearLayout.setMargin(type.margin)
        } else if (type is ColorSetting) {
            scrollView.setBackgroundColor(type.textBgColor)
            linearLayout.setTextBgColor(type.textBgColor)
            linearLayout.setTextColor(type.textColor)
        } else if (type is MirrorSetting) {
            scrollView.setMirror(type.mirror)
            linearLayout.setMirror(type.mirror)
        } else if (type is HighlightSetting) {
            highlightView.visibility = if (type.highlight) View.VISIBLE else View.GONE
        }
    }

    /**
     * Steps one line by lineStep(false), which moves toward the end of the text when not mirrored;
     * presses inside the debounce window are ignored but still reported as handled.
     */
    override fun onRewind(): Boolean {
        if (!isDebounced()) {
            val translationY: Float = lineStep(false)
            DisplayUtils.logDebug("遥控向下 $translationY")
            scrollBy(translationY, true)
        }
        return true
    }

    /**
     * Steps one line by lineStep(true), toward the start when not mirrored; it shares
     * lastActionTime with onRewind, so either step within 350 ms of an accepted one is ignored.
     */
    override fun onFastForward(): Boolean {
        if (!isDebounced()) {
            val translationY: Float = lineStep(true)
            DisplayUtils.logDebug("遥控向上 $translationY")
            scrollBy(translationY, true)
        }
        return true
    }

    override fun isRunning(): Boolean {
        return linearLayout.isScrolling()
    }

    /**
     * The base timer's start and stop map directly onto the layout's auto-scroll, which isRunning
     * also reports.
     */
    override fun onTimerStarted() {
        linearLayout.startScroll()
    }

    override fun onTimerStopped() {
        linearLayout.stopScroll()
    }

    /**
     * Only a position saved for a preview stops the preview and is put back. The saved
     * value is cleared either way so the next dialog starts fresh.
     */
    override fun onDismissed() {
        super.onDismissed()
        DisplayUtils.logDebug("onSettingDialogDismiss $savedTranslationY")
        if (previewSaved) {
            // Stopping first keeps the auto-scroll from carrying the text away from the restored
            // position.
            linearLayout.stopScroll()
            linearLayout.translationY = savedTranslationY
        }
        savedTranslationY = 0f
        previewSaved = false
    }

    /**
     * Only a switch to landscape is rechecked: the height is read 50 ms later, and text lying
     * beyond the new end limit is moved to that limit, or to 0 if it now fits. With height 600 and
     * text 3000 the limit is -2400, so -2600 becomes -2400.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientation = newConfig.orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Captured before the delay, so the check uses the position at the moment of rotation.
            val translationY = linearLayout.translationY
            scrollView.postDelayed(object : Runnable {
                override fun run() {
                    val maxScrollY: Float =
                        (scrollView.height - linearLayout.scrollHeight).toFloat()
                    if (translationY < maxScrollY) {
                        linearLayout.translationY = minOf(maxScrollY, 0f)
                    }
                }
            }, 50)
        }
    }

    /**
     * Debug left button: lowers the scroll speed.
     */
    private class LeftClickListener(
        private val params: LinearLayout.LayoutParams,
        private val activity: TeleprompterTextActivity
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            activity.slowDown()
        }
    }

    private class RightClickListener(
        private val params: LinearLayout.LayoutParams,
        private val activity: TeleprompterTextActivity
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            activity.speedUp()
        }
    }

    /**
     * Debug up button: goes through onFastForward, so the 350 ms debounce applies.
     */
    private class UpClickListener(
        private val params: LinearLayout.LayoutParams,
        private val activity: TeleprompterTextActivity
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            activity.onFastForward()
        }
    }

    /**
     * Debug down button: goes through onRewind, with the same debounce.
     */
    private class DownClickListener(
        private val params: LinearLayout.LayoutParams,
        private val activity: TeleprompterTextActivity
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            activity.onRewind()
        }
    }
}
