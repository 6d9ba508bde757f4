/*
 * Shows the picture from the launching intent's URI in a zoomable image view inside an
 * auto-scrolling layout, serving as an image teleprompter. initDisplay must run first, because it
 * assigns the lateinit views that every other method uses. Playback state is simply the layout's
 * scrolling flag: timer callbacks start and stop scrolling, and rewind or fast-forward animate the
 * image centre by half a view height, resuming scrolling afterwards only if it was running. A
 * state listener turns each new centre into the shared offset and, once the image's lower edge
 * reaches the view's during playback, stops scrolling, resets playback and half a second later
 * returns to scale 1.
 */
package com.galnovio.wonderfie.teleprompter.gui

import android.graphics.PointF
import android.widget.FrameLayout
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.ImageViewState
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.galnovio.wonderfie.teleprompter.R
import com.galnovio.wonderfie.teleprompter.gui.DisplayUtils
import com.galnovio.wonderfie.widget.AutoScrollLayout
import com.galnovio.wonderfie.widget.Setting2

/**
 * The IMAGE type teleprompter.
 */
class TeleprompterPicActivity : TeleprompterBaseActivity() {

    private lateinit var scrollView: AutoScrollLayout
    private lateinit var scaleImageView: SubsamplingScaleImageView
    /**
     * Shared mutable point: it is the initial state's point in initDisplay, the listener's
     * computed screen translation, and the reset centre after reaching the bottom.
     */
    private val offset = PointF()

    // Moves the image by half a view height (up when fastForward, down otherwise)
    private fun shiftImage(fastForward: Boolean): Boolean {
        // Returns false, doing nothing, while the view reports no centre.
        val center = scaleImageView.center ?: return false
        // Captured before stopping, so onComplete restarts only scrolling that was active before
        // the jump.
        val wasRunning = isRunning()
        if (wasRunning) {
            scrollView.stopScroll()
        }
        val point = PointF(center.x, center.y - scaleImageView.height / 2f)
        point.x = center.x
        // With centre y 1500 and view height 1000, fast forward targets y 1000 and rewind targets
        // y 2000.
        point.y = if (fastForward) center.y - scaleImageView.height / 2f else center.y + scaleImageView.height / 2f
        // Keeps the current scale and runs a 200 ms non-interruptible animation; only onComplete
        // resumes scrolling, so an interrupted animation leaves it stopped.
        scaleImageView.animateScaleAndCenter(scaleImageView.scale, point)?.withOnAnimationEventListener(object : SubsamplingScaleImageView.OnAnimationEventListener {
            override fun onComplete() {
                if (wasRunning) {
                    scrollView.scheduleScroll(0L)
                }
            }

            override fun onInterruptedByNewAnim() {}

            override fun onInterruptedByUser() {}
        })?.withDuration(200L)?.withInterruptible(false)?.start()
        return true
    }

    override fun initDisplay(container: FrameLayout) {
        val view = layoutInflater.inflate(R.layout.teleprompter_layout_pic, container, true)
        scrollView = view.findViewById<AutoScrollLayout>(R.id.scrollView)!!
        scaleImageView = view.findViewById<SubsamplingScaleImageView>(R.id.displayView)!!
        val picUri = intent.data
        // Without an image URI the activity closes before any listener is set.
        if (picUri == null) {
            finish()
            return
        }
        offset.x = 0f
        offset.y = 0f
        scaleImageView.setImage(ImageSource.uri(picUri), ImageViewState(1f, offset, 0))
        scaleImageView.maxScale = 5f
        scaleImageView.minScale = 1f
        scaleImageView.setOnStateChangedListener(object : SubsamplingScaleImageView.OnStateChangedListener {
            override fun onCenterChanged(newCenter: PointF, origin: Int) {
                // Translation from centre: view half-size minus scale times centre. With a 1000 px
                // view height, scale 1 and centre y 1500, offset.y = 500 - 1500 - 0.5 = -1000.5.
                offset.x = scaleImageView.width / 2f - scaleImageView.scale * newCenter.x - 0.5f
                offset.y = scaleImageView.height / 2f - scaleImageView.scale * newCenter.y - 0.5f
                // The bottom is reached when the image's lower edge is at or above the view's
                // lower edge. For example, with a 1000 px view, a 3000 px image and scale 1, that
                // is when offset.y ≤ -2000.
                if (offset.y < 0 && offset.y <= -scaleImageView.scale * scaleImageView.sHeight + scaleImageView.height) {
                    DisplayUtils.logDebug("到底")
                    if (isRunning()) {
                        scrollView.stopScroll()
                        resetPlayback()
                        // Runs 500 ms later through the view's message queue, after scrolling has
                        // already stopped.
                        scaleImageView.postDelayed(object : Runnable {
                            override fun run() {
                                offset.x = 0f
                                offset.y = 0f
                                scaleImageView.setScaleAndCenter(1f, offset)
                            }
                        }, 500)
                    }
                }
            }

            override fun onScaleChanged(newScale: Float, origin: Int) {}
        })
    }

    override fun onSettingChanged(type: Setting2) {
        super.onSettingChanged(type)
        if (type is Setting2.SpeedSetting) {
            scrollView.setScrollSpeed(type.speed)
        } else if (type is Setting2.MirrorSetting) {
            scrollView.setMirror(type.mirror)
        }
        if (type is Setting2.SpeedSetting) {
            scrollView.setScrollSpeed(type.speed)
        }
    }

    override fun onRewind(): Boolean {
        return shiftImage(false)
    }

    override fun onFastForward(): Boolean {
        return shiftImage(true)
    }

    /**
     * Running means only that the layout is currently scrolling.
     */
    override fun isRunning(): Boolean {
        return scrollView.isScrolling
    }

    override fun onTimerStarted() {
        // Starts scrolling with zero delay.
        scrollView.scheduleScroll(0L)
    }

    override fun onTimerStopped() {
        scrollView.stopScroll()
    }
}
