package yo.lib.mp.model.options

import platform.Platform

/** Saved state of the games in landscapes. */
object GameOptions {
    /** The football game: its hint seen, the high score, the prize for winning granted. */
    object Football {
        private const val PREFIX = "game.football."

        var isSeen: Boolean
            get() = Platform.prefs.getBoolean(PREFIX + "seen", false)
            set(value) {
                Platform.prefs.edit().putBoolean(PREFIX + "seen", value).apply()
            }

        var highScore: Long
            get() = Platform.prefs.getLong(PREFIX + "highScore", 0L)
            set(value) {
                Platform.prefs.edit().putLong(PREFIX + "highScore", value).apply()
            }

        var isPrizeGranted: Boolean
            get() = Platform.prefs.getBoolean(PREFIX + "prizeGranted", false)
            set(value) {
                Platform.prefs.edit().putBoolean(PREFIX + "prizeGranted", value).apply()
            }
    }
}
