/*
 * Holds the id of the chosen geo-location service in the "geoLocation" group. Reading replaces it
 * with the stored string, and writing stores it back.
 */
package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper

/** The geo-location service the user picked; null for the default one. */
object GeoLocationOptions : OptionsGroup("geoLocation") {
    private var serviceId: String? = null

    fun getServiceId(): String? = serviceId

    override fun doReadJson(json: JsonObject?) {
        // An absent key leaves serviceId null, which stands for the default service.
        serviceId = JsonHelper.getString(json, "serviceId")
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putString(parent, "serviceId", serviceId)
    }
}
