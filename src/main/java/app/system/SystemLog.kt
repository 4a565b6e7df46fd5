package app.system

import android.util.Log

/** The system log of the program: lines and errors go to android.util.Log. */
object SystemLog {
    private const val TAG = "yo"

    @JvmStatic
    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    @JvmStatic
    fun warn(message: String) {
        Log.w(TAG, message)
    }

    @JvmStatic
    fun error(e: Throwable) {
        Log.e(TAG, e.toString(), e)
    }
}
