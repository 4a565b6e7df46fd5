package yo.core.options

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import rs.core.json.JsonHelper

/** Settings of the app's own features kept in the options: the landscape's water, the screensaver, shake, landscape choice. */
object AppOptions : OptionsGroup("app") {
    private var waterEnabled = true
    private var screensaverDisabled = false
    private var accelerometerEnabled = true
    private var landscapeSelected = false
    private val nativeLandscapeHistory = NativeLandscapeHistory()

    /** The native landscapes the user has chosen, each once, oldest first. */
    class NativeLandscapeHistory {
        internal val ids = ArrayList<String>()

        fun add(landscapeId: String) {
            if (ids.contains(landscapeId)) return
            ids.add(landscapeId)
            AppOptions.invalidate()
        }
    }

    /** Whether landscapes show their water animated (on unless turned off). */
    fun isWaterEnabled(): Boolean = waterEnabled

    fun setWaterEnabled(value: Boolean) {
        invalidateOnChange(waterEnabled, value)
        waterEnabled = value
    }

    fun isScreensaverDisabled(): Boolean = screensaverDisabled

    fun setScreensaverDisabled(value: Boolean) {
        invalidateOnChange(screensaverDisabled, value)
        screensaverDisabled = value
    }

    /** Whether shaking the device is listened to (on unless turned off). */
    fun isAccelerometerEnabled(): Boolean = accelerometerEnabled

    /** The user has chosen a landscape once. */
    fun setLandscapeSelected(value: Boolean) {
        invalidateOnChange(landscapeSelected, value)
        landscapeSelected = value
    }

    fun nativeLandscapeHistory(): NativeLandscapeHistory = nativeLandscapeHistory

    override fun doReadJson(json: JsonObject?) {
        waterEnabled = JsonHelper.getBoolean(json, "waterEnabled", true)
        screensaverDisabled = JsonHelper.getBoolean(json, "screensaverDisabled", false)
        accelerometerEnabled = JsonHelper.getBoolean(json, "accelerometerEnabled", true)
        landscapeSelected = JsonHelper.getBoolean(json, "landscapeSelected", false)
        nativeLandscapeHistory.ids.clear()
        JsonHelper.getArray(json, "nativeLandscapeHistory")?.forEach { nativeLandscapeHistory.ids.add(it.jsonPrimitive.content) }
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putBooleanIfChanged(parent, "waterEnabled", waterEnabled, true)
        JsonHelper.putBooleanIfChanged(parent, "screensaverDisabled", screensaverDisabled, false)
        JsonHelper.putBooleanIfChanged(parent, "accelerometerEnabled", accelerometerEnabled, true)
        JsonHelper.putBooleanIfChanged(parent, "landscapeSelected", landscapeSelected, false)
        if (nativeLandscapeHistory.ids.isNotEmpty()) {
            parent["nativeLandscapeHistory"] = JsonArray(nativeLandscapeHistory.ids.map { JsonPrimitive(it) })
        }
    }
}
