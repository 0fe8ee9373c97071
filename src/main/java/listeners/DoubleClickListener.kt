/*
 * Recognises a double click from the time between two clicks on the uptime clock, which
 * sleep-independent wall-clock changes cannot shift.
 */
package listeners

import android.os.SystemClock
import android.view.View

/**
 * Calls onDoubleClick when a second click follows the first within DOUBLE_CLICK_TIME_DELTA ms.
 */
abstract class DoubleClickListener : View.OnClickListener {
    private var lastClickTime = 0L

    override fun onClick(v: View?) {
        val clickTime = SystemClock.uptimeMillis()
        if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
            // Resetting to 0 makes a third quick click start a new pair instead of firing again.
            lastClickTime = 0L
            onDoubleClick(v)
        } else {
            lastClickTime = clickTime
        }
    }

    abstract fun onDoubleClick(v: View?)

    companion object {
        const val DOUBLE_CLICK_TIME_DELTA = 300L
    }
}
