package yo.lib.mp.model.options

import platform.Platform

/** The egg hunt game's saved state (JSON of the eggs found) and whether its welcome was seen. */
object EggHuntOptions {
    private const val KEY_JSON = "eggHunt.json"
    private const val KEY_WELCOME_SEEN = "eggHunt.welcomeSeen"

    var jsonString: String?
        get() = Platform.prefs.getString(KEY_JSON, null)
        set(value) {
            Platform.prefs.edit().putString(KEY_JSON, value).apply()
        }

    var isWelcomeSeen: Boolean
        get() = Platform.prefs.getBoolean(KEY_WELCOME_SEEN, false)
        set(value) {
            Platform.prefs.edit().putBoolean(KEY_WELCOME_SEEN, value).apply()
        }
}
