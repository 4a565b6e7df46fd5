package logging

import android.util.Log

/**
 * A tagged logger of the payment sheet; messages are built lazily, only when written.
 */
class Logger(val tag: String) {

    fun log(message: () -> String) {
        Log.d(tag, message())
    }

    fun i(message: () -> String) {
        Log.i(tag, message())
    }

    fun w(message: () -> String) {
        Log.w(tag, message())
    }

    fun e(e: Throwable? = null, message: () -> String) {
        Log.e(tag, message(), e)
    }

    /** Tagged lines written at once, for callers that keep no Logger of their own. */
    companion object {
        @JvmStatic
        fun debug(tag: String, message: String) {
            Log.d(tag, message)
        }

        @JvmStatic
        fun info(tag: String, message: String) {
            Log.i(tag, message)
        }

        @JvmStatic
        fun warning(tag: String, message: String) {
            Log.w(tag, message)
        }

        @JvmStatic
        fun error(tag: String, message: String) {
            Log.e(tag, message)
        }

        /** A debug line whose message takes %s-style arguments. */
        @JvmStatic
        fun log(tag: String, format: String, vararg args: Any?) {
            Log.d(tag, String.format(format, *args))
        }
    }
}
