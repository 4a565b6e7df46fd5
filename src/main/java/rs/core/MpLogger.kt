package rs.core

import android.util.Log

private const val TAG = "rs"

/** The program's debug log: lines go to the Android log, and to a buffer while logToString is set. */
object MpLogger {
    /** Developer mode: debug choices and limits off. */
    @JvmField
    var rd = false

    @JvmField
    var logToString = false

    private val buffer = StringBuilder()

    /**
     * The most characters a reader asks for (the support report's 100000, or more once asked);
     * older text beyond this is dropped.
     */
    private var keepChars = 100000

    /** The buffered log, its last limit characters at most. */
    @JvmStatic
    @JvmOverloads
    fun buildLimitedLog(limit: Int = 20000): String = synchronized(buffer) {
        if (limit > keepChars) keepChars = limit
        if (buffer.length <= limit) buffer.toString() else buffer.substring(buffer.length - limit)
    }

    internal fun write(priority: Int, tag: String, message: String) {
        Log.println(priority, tag, message)
        if (logToString) {
            synchronized(buffer) {
                buffer.append(tag).append(": ").append(message).append('\n')
                if (buffer.length > keepChars) buffer.delete(0, buffer.length - keepChars)
            }
        }
    }
}

/** A debug line. */
fun p(message: String) = MpLogger.write(Log.DEBUG, TAG, message)

fun p(tag: String, message: String) = MpLogger.write(Log.DEBUG, tag, message)

fun d(tag: String, message: String) = p(tag, message)

/** An information line. */
fun log(message: String) = MpLogger.write(Log.INFO, TAG, message)

fun log(tag: String, message: String) = MpLogger.write(Log.INFO, tag, message)

/** A state the code does not expect; it is logged and the program goes on. */
fun severe(message: String) = MpLogger.write(Log.ERROR, TAG, message)

fun severe(e: Throwable) = MpLogger.write(Log.ERROR, TAG, e.formatStackTrace())

fun Throwable.formatStackTrace(): String = stackTraceToString()

