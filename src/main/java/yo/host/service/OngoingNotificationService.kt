/*
 * Keeps an ongoing notification on screen as a foreground service. The notification's title is the
 * translated "Temperature" and its text is empty. ServiceController starts and stops the service.
 */
package yo.host.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import i18n.Localizer
import notification.Notifications
import rs.core.log

/** Foreground service that keeps the ongoing temperature notification shown. */
class OngoingNotificationService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (isDebug) log("notification", "OngoingNotificationService.onStartCommand()")
        startForeground(NOTIFICATION_ID, Notifications.build(this, Localizer.translate("Temperature"), "", ongoing = true))
        // START_STICKY asks the system to restart the service after killing it, which runs this
        // again.
        return START_STICKY
    }

    companion object {
        const val NOTIFICATION_ID = 1

        @JvmField
        var isDebug = false
    }
}
