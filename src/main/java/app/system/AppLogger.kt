package app.system

import rs.core.log

/** The program's log for errors that are reported and passed over. */
object AppLogger {
    @JvmStatic
    fun error(tag: String, message: String) {
        log(tag, "error: $message")
    }
}
