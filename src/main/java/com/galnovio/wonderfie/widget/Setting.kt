package com.galnovio.wonderfie.widget

/**
 * A changed setting of the scrolling-text teleprompter.
 */
sealed class Setting {
    /** Text size in sp. */
    class TextSizeSetting(val textSize: Float) : Setting()

    /** Line spacing multiplier. */
    class LineSpaceSetting(val lineSpace: Float) : Setting()

    /** Scroll speed level, 1 (slowest) to 10. */
    class SpeedSetting(val speed: Int) : Setting()

    /** Left and right text margin in dp. */
    class MarginSetting(val margin: Int) : Setting()

    class ColorSetting(val textBgColor: Int, val textColor: Int) : Setting()

    class MirrorSetting(val mirror: Boolean) : Setting()

    class HighlightSetting(val highlight: Boolean) : Setting()
}
