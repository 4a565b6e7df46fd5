/*
 * build makes sure the channel exists, then assembles a notification with the weather icon, title
 * and text. post returns early when the user has turned notifications off; otherwise it builds one
 * and shows it under the caller's id, so a later post with the same id replaces it. Channel
 * creation runs on every build but does nothing once the channel exists.
 */
package notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import yo.app.R

/** Posts the program's weather notifications in one channel ("weather"), made on first use. */
object Notifications {
    const val CHANNEL_ID = "weather"

    @JvmStatic
    fun build(context: Context, title: String, text: String, ongoing: Boolean = false): android.app.Notification {
        createChannel(context)
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.weather_icon)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(ongoing)
            .build()
    }

    @JvmStatic
    fun post(context: Context, id: Int, title: String, text: String) {
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return
        try {
            manager.notify(id, build(context, title, text))
        } catch (e: SecurityException) {
            // Android 13+ without the notification permission.
            logging.Log.error(e)
        }
    }

    private fun createChannel(context: Context) {
        // Channels exist only from API 26; on earlier versions notifications are built without
        // one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Weather", NotificationManager.IMPORTANCE_DEFAULT))
    }
}
