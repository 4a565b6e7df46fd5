package app.location

import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonHelper

/**
 * The source of a place's name and summary (the location server's "provider" node): its id (a
 * place kind such as "PPLX" or "ADM1"), and whether the name came from a fallback source.
 */
class LocationNameProvider(private val node: JsonObject?) {
    fun getProviderId(): String? = JsonHelper.getString(node, "id")

    fun isFallback(): Boolean = JsonHelper.getBoolean(node, "fallback")
}
