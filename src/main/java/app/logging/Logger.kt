/*
 * Formats messages and sends them under one fixed tag, gated by the enabled flag: printLog writes
 * to rs.core's log, logInfo to SystemLog.info, and logDebug passes its line on to printLog, which
 * prefixes it a second time.
 */
package app.logging

import app.system.SystemLog
import rs.core.log
import java.util.Locale

object Logger {
    @JvmField
    var enabled = true

    // Every line is prefixed with the caller's tag and then logged under one fixed tag.
    @JvmStatic
    fun printLog(tag: String?, message: String, vararg args: Any?) {
        if (!enabled) {
            return
        }
        var line = message
        // Args are applied only when present, so a bare message keeps any literal % signs, and too
        // few args for the format specifiers throws here.
        if (args.isNotEmpty()) {
            line = String.format(Locale.US, message, *args)
        }
        line = String.format("[%s]: %s", tag, line)
        log("AuthorLandscape.SkyEraser", line)
    }

    @JvmStatic
    fun logInfo(tag: String?, message: String, vararg args: Any?) {
        if (!enabled) {
            return
        }
        var line = message
        if (args.isNotEmpty()) {
            line = String.format(Locale.US, message, *args)
        }
        line = String.format("[%s]: %s", tag, line)
        SystemLog.info("AuthorLandscape.SkyEraser", line)
    }

    @JvmStatic
    fun logThrowable(tr: Throwable) {
        SystemLog.error(tr)
    }

    @JvmStatic
    fun logDebug(message: String) = logDebug(null, message)

    fun logDebug(tag: String?, message: String, vararg args: Any?) {
        if (!enabled) {
            return
        }
        var line = message
        if (args.isNotEmpty()) {
            line = String.format(Locale.US, message, *args)
        }
        line = String.format("[%s]: %s", tag, line)
        // With tag "Net" and "x=%d", 5 the line becomes "[Net]: x=5", and printLog then wraps that
        // in another bracketed prefix holding the fixed tag.
        printLog("AuthorLandscape.SkyEraser", line)
    }

    fun logInfo(message: String) = logInfo(null, message)
}
