/*
 * Keeps user weather settings (how long weather is kept, a report counter and whether the report
 * button shows) and loads them from and saves them to JSON. The report button flag is tracked
 * together with whether it was ever set. An unset flag is left out of the JSON, and the UI then
 * shows the button.
 */
package yo.lib.mp.model.options

import rs.core.json.JsonHelper
import yo.core.options.OptionsGroup
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object UserWeatherOptions : OptionsGroup("userWeather") {
    /**
     * 15 minutes: 15 × 60 × 1000 = 900,000 ms.
     */
    private const val KEEP_WEATHER_MS = 15L * 60 * 1000

    var keepWeatherMs: Long = KEEP_WEATHER_MS
        set(value) {
            // The old field value is passed in before it is replaced, so the change check sees
            // both the old and the new value.
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * True once the flag was assigned or read from JSON that has the key; it decides whether the
     * flag is written and what the UI gets.
     */
    private var isReportButtonVisibleSet: Boolean = false
    private var isReportButtonVisibleValue: Boolean = false
    var isReportButtonVisible: Boolean
        get() {
            return isReportButtonVisibleValue
        }
        set(it) {
            // Setting the current value of a flag that was already set changes nothing.
            if (isReportButtonVisibleSet && isReportButtonVisible == it) return
            // The first assignment always marks the flag as set and invalidates, even when it
            // equals the stored false.
            isReportButtonVisibleSet = true
            isReportButtonVisibleValue = it
            invalidate()
        }

    var reportCount: Long = 0L
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    override fun doReadJson(json: JsonObject?) {
        isReportButtonVisibleValue = JsonHelper.getBoolean(json, "showReportButton", false)
        // A null JSON or a missing key leaves the flag unset.
        isReportButtonVisibleSet = json?.containsKey("showReportButton")?:false
        keepWeatherMs = JsonHelper.getLongOrDefault(json, "keepWeatherMs", KEEP_WEATHER_MS)
        reportCount = JsonHelper.getLongOrDefault(json, "reportCount", 0L)
    }
    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        if (isReportButtonVisibleSet) {
            JsonHelper.putBoolean(parent, "showReportButton", isReportButtonVisibleValue)
        }
        JsonHelper.putLong(parent, "keepWeatherMs", keepWeatherMs)
        JsonHelper.putLong(parent, "reportCount", reportCount)
    }

    fun isReportButtonVisibleForUi(): Boolean {
        // An unset flag shows the button even though the stored value is false; with no
        // "showReportButton" key this returns true.
        if (isReportButtonVisibleSet) return isReportButtonVisible
        return true
    }
}
