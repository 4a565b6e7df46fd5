package yo.core.options

import platform.Platform

/** When the user last chose to rate the program. */
object RateOptions {
    fun recordRateTime(time: Long) {
        Platform.prefs.edit().putLong("rateTime", time).apply()
    }
}
