/*
 * Converts dp to pixels with the system display metrics, as a float or rounded to an int, and logs
 * info messages only when the app reports debug mode.
 */
package com.galnovio.wonderfie.teleprompter.gui

import android.content.res.Resources
import android.util.Log
import android.util.TypedValue
import com.galnovio.wonderfie.WFApp

object DisplayUtils {
    fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            Resources.getSystem().displayMetrics
        )
    }

    fun dpToPxInt(dp: Int): Int {
        // Adding 0.5 before truncating rounds to nearest: 2.4 px gives 2 and 2.6 px gives 3.
        return (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            Resources.getSystem().displayMetrics
        ) + 0.5).toInt()
    }

    fun logDebug(msg: String) {
        val app: WFApp = WFApp.getInstance()
        if (app.isDebug()) {
            Log.i("rowan", msg)
        }
    }
}
