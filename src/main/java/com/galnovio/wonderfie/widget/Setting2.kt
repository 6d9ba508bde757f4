package com.galnovio.wonderfie.widget

/**
 * A changed setting of the scrolling-picture teleprompter.
 */
sealed class Setting2 {
    /** Scroll speed level, 1 (slowest) to 10. */
    class SpeedSetting(val speed: Int) : Setting2()

    class MirrorSetting(val mirror: Boolean) : Setting2()
}
