package args

import android.os.Bundle

/** A screen's launch arguments (an intent's extras); a missing key gives the default. */
class Arguments(private val bundle: Bundle?) {
    fun getInt(key: String, default: Int): Int = bundle?.getInt(key, default) ?: default

    fun getBoolean(key: String, default: Boolean): Boolean = bundle?.getBoolean(key, default) ?: default
}
