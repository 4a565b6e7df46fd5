package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper
import yo.core.options.OptionsGroup

/** The sound volume of the landscapes, 0 to 1. */
object SoundOptions : OptionsGroup("sound") {
    private var volumeValue = 1f

    var volume: Float
        get() = volumeValue
        set(value) {
            invalidateOnChange(volumeValue, value)
            volumeValue = value
        }

    override fun doReadJson(json: JsonObject?) {
        volumeValue = if (JsonHelper.containsKey(json, "volume")) JsonHelper.getFloat(json, "volume") else 1f
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putFloatIfChanged(parent, "volume", volume, 1f)
    }
}
