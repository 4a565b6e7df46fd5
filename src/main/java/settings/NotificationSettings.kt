package settings

import android.os.Build
import platform.Platform

/** The user's notification settings, kept in the application's preferences. */
object NotificationSettings {
    /** The notification showing the current temperature. Off until the user turns it on. */
    @JvmField
    val temperature = NotificationSetting("notification.temperature")

    /** Notifications can be shown here: the platform has its services; from Android 8 through channels. */
    @JvmStatic
    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Platform.hasServices()

    class NotificationSetting(private val key: String) {
        fun isEnabled(): Boolean = Platform.prefs.getBoolean(key, false)
    }
}
