package yo.lib.mp.model.options

import platform.Platform

/** Ad-related state: when the PSI screen was last shown, ms (0 = never). */
object AdsSettings {
    private const val KEY_PSI_DISPLAY = "ads.psiDisplayTimestamp"

    var psiDisplayTimestamp: Long
        get() = Platform.prefs.getLong(KEY_PSI_DISPLAY, 0L)
        set(value) {
            Platform.prefs.edit().putLong(KEY_PSI_DISPLAY, value).apply()
        }
}
