package app.ui2

import android.content.Intent

/**
 * Intent extra keys shared by notification senders and NotificationIntentHandler.
 */
object NotificationExtras {
    /**
     * Optional title of the notification.
     */
    @JvmField
    val TITLE_KEY = "title"

    /**
     * Optional message of the notification.
     */
    @JvmField
    val MESSAGE_KEY = "message"

    /**
     * Optional identifier of the notification
     */
    @JvmField
    val ID_KEY = "id"


    /**
     * Notification origin: For instance, Firebase
     */
    @JvmField
    val ORIGIN_KEY = "origin"


    /**
     * Firebase notification constant
     */
    @JvmField
    val FIREBASE_NOTIFICATION = "firebase-notification"

    @JvmStatic
    fun isFirebaseNotification(intent: Intent): Boolean {
        // Requires both a MAIN action and the firebase origin extra; either alone is not enough.
        return Intent.ACTION_MAIN == intent.action &&
                intent.getStringExtra(ORIGIN_KEY) == FIREBASE_NOTIFICATION
    }
}
