package log

import rs.core.log

/** The radar's log: debug messages while [enabled], traces while [traceEnabled]; messages may take %s arguments. */
object RadarLog {
    var enabled = false
    var traceEnabled = false

    fun debug(tag: String, message: String, vararg args: Any?) {
        if (enabled) log(tag, if (args.isEmpty()) message else String.format(message, *args))
    }

    fun trace(tag: String, message: String) {
        if (traceEnabled) log(tag, message)
    }
}
