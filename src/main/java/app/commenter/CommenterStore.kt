package app.commenter

import platform.Platform

/**
 * The signed-in commenter of the comment server, kept in the program's preferences: its id (hex)
 * and its token, null when signed out.
 */
object CommenterStore {
    private const val KEY_COMMENTER_HEX = "commenterHex"
    private const val KEY_COMMENTER_TOKEN = "commenterToken"

    var commenterHex: String?
        get() = Platform.prefs.getString(KEY_COMMENTER_HEX, null)
        set(value) {
            Platform.prefs.edit().putString(KEY_COMMENTER_HEX, value).apply()
        }

    var commenterToken: String?
        get() = Platform.prefs.getString(KEY_COMMENTER_TOKEN, null)
        set(value) {
            Platform.prefs.edit().putString(KEY_COMMENTER_TOKEN, value).apply()
        }
}
