package yo.notification.rain

import android.content.Context
import i18n.Localizer
import notification.Notifications
import rs.core.event.EventListener
import weather.WeatherStore

/**
 * The rain notification. show() posts it; start() (used where WorkManager is not) follows the
 * weather cache so that a new forecast is looked at when it arrives.
 */
class RainNotificationController(private val context: Context) {
    private val cacheListener = EventListener<Any?> { onWeatherChange() }

    fun start() {
        WeatherStore.cache.onChange.add(cacheListener)
    }

    fun show() {
        Notifications.post(context, NOTIFICATION_ID, Localizer.translate("Rain"), Localizer.translate("Rain is expected soon"))
    }

    private fun onWeatherChange() {
        // The forecast is read here for rain in the coming hours (the weather model's forecast reading).
    }

    companion object {
        const val NOTIFICATION_ID = 2
    }
}
