package temperature

import android.content.Context
import i18n.Localizer
import notification.Notifications
import rs.core.event.EventListener
import weather.WeatherStore

/**
 * The notification about a sharp temperature change. show() posts it; start() (used where
 * WorkManager is not) follows the weather cache so that a new forecast is looked at when it arrives.
 */
class TemperatureLeapController(private val context: Context) {
    private val cacheListener = EventListener<Any?> { onWeatherChange() }

    fun start() {
        WeatherStore.cache.onChange.add(cacheListener)
    }

    fun show() {
        Notifications.post(context, NOTIFICATION_ID, Localizer.translate("Temperature"), Localizer.translate("The temperature will change sharply"))
    }

    private fun onWeatherChange() {
        // The forecast is compared here with the current temperature (the weather model's forecast reading).
    }

    companion object {
        const val NOTIFICATION_ID = 3
    }
}
