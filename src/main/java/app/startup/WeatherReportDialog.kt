package app.startup

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast
import i18n.Localizer
import ugc.UgcWebClient
import yo.lib.mp.model.YoModel

/**
 * The weather report (the menu's "Report weather" and the HUD's report button): the user picks the
 * weather seen now at the selected location and sends it to the user content server. Sending with
 * nothing picked sends an empty report, which the server refuses.
 */
class WeatherReportDialog(private val activity: Activity) {
    /** The choices and the fields each sends: clouds and precipitation, as the weather server names them. */
    private val choices = linkedMapOf(
        "Clear" to mapOf("clouds" to "clear", "precipitation" to "no"),
        "Cloudy" to mapOf("clouds" to "overcast", "precipitation" to "no"),
        "Rain" to mapOf("clouds" to "overcast", "precipitation" to "rain"),
        "Snow" to mapOf("clouds" to "overcast", "precipitation" to "snow"),
    )

    private var selected = -1
    private var client: UgcWebClient? = null

    fun show(): AlertDialog {
        val labels = choices.keys.map { Localizer.translate(it) }.toTypedArray()
        return AlertDialog.Builder(activity)
            .setTitle(Localizer.translate("Report weather"))
            .setSingleChoiceItems(labels, selected) { _, which -> selected = which }
            .setPositiveButton(Localizer.translate("Send")) { _, _ -> send() }
            .setNegativeButton(Localizer.translate("Cancel"), null)
            .show()
    }

    /** Sends the report; the answer shows as a toast. */
    fun send() {
        val fields = HashMap<String, Any>()
        val locationManager = YoModel.locationManager
        locationManager.resolveId(locationManager.selectedId)?.let { fields["locationId"] = it }
        choices.values.elementAtOrNull(selected)?.let { fields.putAll(it) }
        val client = UgcWebClient()
        this.client = client
        client.callback = { ok ->
            val text = if (ok) "Thank you!" else "Error"
            Toast.makeText(activity, Localizer.translate(text), Toast.LENGTH_SHORT).show()
        }
        client.postWeather(fields)
    }
}
