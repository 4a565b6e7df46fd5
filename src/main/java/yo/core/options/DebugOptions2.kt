/*
 * A debug option group, saved under the "debug" key of the options JSON, that holds a server name
 * and a location service id.
 */
package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper

object DebugOptions2 : OptionsGroup("debug") {
    var serverName: String? = null
        set(value) {
            // Compares the old and new value before storing, so only a real change validates and
            // saves the options.
            invalidateOnChange(field, value)
            field = value
        }

    var locationServiceId: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    override fun doReadJson(json: JsonObject?) {
        // The JSON key is "yoserverName", which differs from the property name.
        serverName = JsonHelper.getString(json, "yoserverName")
        locationServiceId = JsonHelper.getString(json, "locationServiceId")
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putString(parent, "yoserverName", serverName)
        JsonHelper.putString(parent, "locationServiceId", locationServiceId)
    }
}
