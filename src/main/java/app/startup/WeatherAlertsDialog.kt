package app.startup

import android.app.Activity
import android.app.AlertDialog
import app.alerts.Alert
import app.alertstate.AlertStateHolder
import app.location.LocationInfoCache
import rs.core.json.JsonHelper
import time.Clock
import java.text.DateFormat
import java.util.Date
import java.util.TimeZone
import yo.app.R

/**
 * The weather alerts of a place (the HUD's warning button): each alert in force with its title,
 * text and time, in the place's local time, the most severe first; the one the button named first.
 */
class WeatherAlertsDialog(private val activity: Activity) {
    fun show(locationId: String, alertId: String?): AlertDialog {
        val state = AlertStateHolder(locationId)
        val alerts = state.feed?.sortedAlerts.orEmpty().sortedByDescending { it.id == alertId }
        state.dispose()
        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.alerts_title)
            .setPositiveButton(android.R.string.ok, null)
        if (alerts.isEmpty()) {
            builder.setMessage(R.string.alerts_none)
        } else {
            val format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
            JsonHelper.getString(LocationInfoCache.get(locationId)?.toJson(), "tz")?.let { format.timeZone = TimeZone.getTimeZone(it) }
            builder.setItems(alerts.map { describe(it, format) }.toTypedArray(), null)
        }
        return builder.show()
    }

    /** Title, text and from when to when (its end, else its expiry), one line each. */
    private fun describe(alert: Alert, format: DateFormat): String {
        val end = if (Clock.isNaN(alert.ends)) alert.effectiveExpires else alert.ends
        val time = listOf(alert.onset, end).filterNot { Clock.isNaN(it) }.joinToString(" – ") { format.format(Date(it)) }
        return listOfNotNull(alert.title, alert.description ?: alert.summary, time).joinToString("\n")
    }
}
