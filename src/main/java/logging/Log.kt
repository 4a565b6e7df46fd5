package logging

/**
 * The program's error log. Values put beforehand are written with the next error, so that the
 * error can be read together with the state it happened in. Everything goes to android.util.Log.
 */
object Log {
    private const val TAG = "yo"
    private val values = LinkedHashMap<String, String>()

    @JvmStatic
    fun putString(key: String, value: String?) {
        synchronized(values) { values[key] = value.toString() }
    }

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) = putString(key, value.toString())

    @JvmStatic
    fun putInt(key: String, value: Int) = putString(key, value.toString())

    @JvmStatic
    fun putFloat(key: String, value: Float) = putString(key, value.toString())

    @JvmStatic
    fun error(e: Throwable) {
        val state = synchronized(values) { values.entries.joinToString(", ") }
        android.util.Log.e(TAG, if (state.isEmpty()) e.toString() else "$e; $state", e)
    }

    /** A value written with the next error, like putString. */
    @JvmStatic
    fun setKey(key: String, value: String?) = putString(key, value)

    /** A value written with the next error, as crash reports key it. */
    @JvmStatic
    fun setCustomKey(key: String, value: String?) = putString(key, value)

    /** A value written with the next error, like putString. */
    @JvmStatic
    fun putValue(key: String, value: String?) = putString(key, value)

    /** error, under the short name some screens use. */
    @JvmStatic
    fun e(e: Throwable) = error(e)

    /** error, under the short name some screens use. */
    @JvmStatic
    fun err(e: Throwable) = error(e)

    /** An error that the program handles but that should not have happened. */
    @JvmStatic
    fun reportError(e: Throwable) = error(e)

    @JvmStatic
    fun warning(message: String) {
        android.util.Log.w(TAG, message)
    }

    @JvmStatic
    fun info(message: String) {
        android.util.Log.i(TAG, message)
    }

    /** The log entry that values are put to and that reports. */
    val entry: Log get() = this

    fun put(key: String, value: Float) = putFloat(key, value)

    fun addParam(key: String, value: String?) = putString(key, value)

    /** A value written with the next error, logged now as a warning too. */
    @JvmStatic
    fun warn(key: String, value: String?) {
        putString(key, value)
        warning("$key=$value")
    }


    @JvmStatic
    fun setValue(key: String, value: String?) = putString(key, value)

    /** Errors reported, logged or thrown at the program are written to the log with the state put before. */
    @JvmStatic
    fun report(e: Throwable) = error(e)

    @JvmStatic
    fun logException(e: Throwable) = error(e)

    @JvmStatic
    fun reportException(e: Throwable) = error(e)
}
