package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper

/** Settings of the app's own features kept in the options: the landscape's water, the screensaver. */
object AppOptions : OptionsGroup("app") {
    private var waterEnabled = true
    private var screensaverDisabled = false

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

    override fun doReadJson(json: JsonObject?) {
        waterEnabled = JsonHelper.getBoolean(json, "waterEnabled", true)
        screensaverDisabled = JsonHelper.getBoolean(json, "screensaverDisabled", false)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putBooleanIfChanged(parent, "waterEnabled", waterEnabled, true)
        JsonHelper.putBooleanIfChanged(parent, "screensaverDisabled", screensaverDisabled, false)
    }
}
