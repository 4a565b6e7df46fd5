package logging

import android.util.Log

/**
 * A tagged logger of the payment sheet; messages are built lazily, only when written.
 */
class Logger(val tag: String) {

    fun log(message: () -> String) {
        Log.d(tag, message())
    }

    fun w(message: () -> String) {
        Log.w(tag, message())
    }

    fun e(e: Throwable? = null, message: () -> String) {
        Log.e(tag, message(), e)
    }
}
