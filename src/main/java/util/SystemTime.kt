package util

/** The time that runs on while the program runs (not the wall clock), ms, for animations. */
object SystemTime {
    fun millis(): Long = android.os.SystemClock.uptimeMillis()
}
