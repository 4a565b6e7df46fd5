package debug

import rs.core.MpLogger

/** Debug messages for the log. */
object DebugLog {
    fun log(tag: String, message: String) = rs.core.log(tag, message)

    fun warn(tag: String, message: String) = MpLogger.write(android.util.Log.WARN, tag, message)
}
