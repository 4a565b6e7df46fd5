package app.commenter

import platform.Platform

/** The signed-in commenter of the comment server, kept in the program's preferences: its id (hex), null when signed out. */
object CommenterStore {
    private const val KEY_COMMENTER_HEX = "commenterHex"

    var commenterHex: String?
        get() = Platform.prefs.getString(KEY_COMMENTER_HEX, null)
        set(value) {
            Platform.prefs.edit().putString(KEY_COMMENTER_HEX, value).apply()
        }
}
