package app.util

import android.os.SystemClock

/** A steady millisecond clock for measuring how long work takes. */
object TimeSource {
    fun now(): Long = SystemClock.uptimeMillis()
}
