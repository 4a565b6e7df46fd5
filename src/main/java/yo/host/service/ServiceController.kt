package yo.host.service

import android.content.Intent
import androidx.core.content.ContextCompat
import app.system.SystemContext
import notification.OngoingNotificationController

/** Starts the program's services as the settings ask: the ongoing notification service while that notification is on, else stops it. */
class ServiceController {
    private val ongoingNotification = OngoingNotificationController()

    fun start() {
        update()
    }

    fun update() {
        val context = SystemContext.requireInstance().appContext
        val intent = Intent(context, OngoingNotificationService::class.java)
        if (ongoingNotification.isEnabled) {
            ContextCompat.startForegroundService(context, intent)
        } else {
            context.stopService(intent)
        }
    }
}
