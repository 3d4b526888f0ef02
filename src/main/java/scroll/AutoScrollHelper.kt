/*
 * Auto-scrolls a list while a drag stays near its edge, with the speed eased in and out over time.
 */
package scroll

import android.view.View
import android.widget.ListView
import kotlin.math.sign

/** Scrolls [listTarget] on its own while a drag holds near its edge; TaskRunnable kind 21 is one step. */
class AutoScrollHelper(val listTarget: ListView) {
    val targetView: View = listTarget
    val clampedScroller = ClampedScroller(500, 500)
    var animating = false
    var needsReset = false
    var needsCancel = false

    /** True while the list can still scroll the way the scroller moves. */
    fun shouldAnimate(): Boolean = clampedScroller.velocityY.let { it != 0f && listTarget.canScrollList(sign(it).toInt()) }
}

/** Eases the scroll speed in after [startTime] and out again over [rampDown] ms after [stopTime]. */
class ClampedScroller(val rampUp: Int, val rampDown: Int) {
    var startTime = 0L
    /**
     * A value of -1 means not stopped, so the ramp-up branch applies.
     */
    var stopTime = -1L
    var deltaTime = 0L
    var stopValue = 0f
    var velocityY = 0f

    /** Rises from 0 to 0.5 over [rampUp] ms, then from 1 - [stopValue] to 1 over [rampDown] ms. */
    fun getValueAt(time: Long): Float = when {
        // With rampUp and rampDown of 500, startTime 0, a stop at 1000 and stopValue 0.5: 0.25 at
        // 250, 0.5 from 500, then 0.5 at 1000, 0.75 at 1250 and 1 from 1500.
        time < startTime -> 0f
        stopTime < 0 || time < stopTime -> .5f * ((time - startTime) / rampUp.toFloat()).coerceIn(0f, 1f)
        else -> 1 - stopValue + stopValue * ((time - stopTime) / rampDown.toFloat()).coerceIn(0f, 1f)
    }
}
