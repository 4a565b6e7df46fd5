package app.system

import rs.core.log

/** Start-up trace: steps of the program's start written to the log under the tag "trace". */
object SystemTrace {
    @JvmStatic
    fun trace(message: String) {
        log("trace", message)
    }
}
