package notification

import settings.NotificationSettings

/** The ongoing notification with the current temperature: shown while the user has it turned on (NotificationSettings.temperature). */
class OngoingNotificationController {
    val isEnabled: Boolean
        get() = NotificationSettings.isSupported() && NotificationSettings.temperature.isEnabled()
}
