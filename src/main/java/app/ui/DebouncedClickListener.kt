/*
 * Wraps a click listener and drops any click that comes within 300 ms of the last click it passed
 * on.
 */
package app.ui

import android.os.SystemClock
import android.view.View

class DebouncedClickListener(
    private val delegate: View.OnClickListener
) : View.OnClickListener {
    private var lastClickTime = 0L

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        // The window is measured from the last accepted click, not the last tap: clicks at 1000,
        // 1200 and 1350 ms pass, drop, pass (1350 − 1000 = 350). Monotonic elapsedRealtime keeps
        // wall-clock changes from affecting the check.
        if (now - lastClickTime < 300) return
        lastClickTime = now
        delegate.onClick(v)
    }
}
