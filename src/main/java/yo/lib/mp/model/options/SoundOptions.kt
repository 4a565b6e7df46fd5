package yo.lib.mp.model.options

import platform.Platform

/** Sound settings of the landscape: the volume, 0..1. */
object SoundOptions {
    private const val KEY_VOLUME = "sound.volume"

    var volume: Float
        get() = Platform.prefs.getFloat(KEY_VOLUME, 1f)
        set(value) {
            Platform.prefs.edit().putFloat(KEY_VOLUME, value).apply()
        }
}
