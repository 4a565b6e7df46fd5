package weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.EventSignal
import rs.core.json.JsonHelper
import yo.lib.mp.model.YoModel

/**
 * The weather settings kept in options.json: the provider picked for each kind of weather
 * ("current", "forecast"), by default and per location. Dispatches [observe] when they change.
 */
object WeatherStore {
    val observe = EventSignal()

    /** The loaded weather records. */
    val cache = WeatherCache()

    /** The user's alert filters. */
    val alertFilters = AlertFilters()

    /** requestId -> provider id, for every location without its own choice. */
    private val defaultProviders = LinkedHashMap<String, String>()

    /** locationId -> (requestId -> provider id). */
    private val locationProviders = LinkedHashMap<String, MutableMap<String, String>>()

    fun createRequest(locationId: String, requestId: String): WeatherRequest {
        val request = WeatherRequest(locationId, requestId)
        request.providerId = getProviderId(locationId, requestId)
        return request
    }

    fun getProviderId(locationId: String, requestId: String): String? =
        locationProviders[resolve(locationId)]?.get(requestId) ?: defaultProviders[requestId]

    /** getProviderId, as the support report names it. */
    fun findProviderId(locationId: String, requestId: String): String? = getProviderId(locationId, requestId)

    /**
     * Picks the provider of [requestId] weather for the location (null: the server's choice) and
     * tells [observe] with the location's resolved id.
     */
    fun setProviderId(locationId: String, requestId: String, providerId: String?) {
        val id = resolve(locationId)
        val map = locationProviders.getOrPut(id) { LinkedHashMap() }
        if (map[requestId] == providerId) return
        if (providerId == null) map.remove(requestId) else map[requestId] = providerId
        if (map.isEmpty()) locationProviders.remove(id)
        observe.dispatch(id)
    }

    private fun resolve(locationId: String): String = YoModel.locationManager.resolveId(locationId) ?: locationId


    fun readJson(json: JsonObject?) {
        defaultProviders.clear()
        locationProviders.clear()
        readProviders(JsonHelper.getObjectAtPath(json, "provider"), defaultProviders)
        val locations = JsonHelper.getObjectAtPath(json, "location") ?: return
        for (locationId in locations.keys) {
            val map = LinkedHashMap<String, String>()
            readProviders(JsonHelper.getObjectAtPath(JsonHelper.getObjectAtPath(locations, locationId), "provider"), map)
            if (map.isNotEmpty()) locationProviders[locationId] = map
        }
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        if (defaultProviders.isNotEmpty()) JsonHelper.putObject(parent, "provider", providersJson(defaultProviders))
        if (locationProviders.isEmpty()) return
        val locations = LinkedHashMap<String, JsonElement>()
        for ((locationId, map) in locationProviders) {
            JsonHelper.putObject(locations, locationId, JsonObject(mapOf("provider" to providersJson(map))))
        }
        JsonHelper.putObject(parent, "location", JsonObject(locations))
    }

    private fun readProviders(json: JsonObject?, map: MutableMap<String, String>) {
        if (json == null) return
        for (requestId in json.keys) JsonHelper.getString(json, requestId)?.let { map[requestId] = it }
    }

    private fun providersJson(map: Map<String, String>): JsonObject {
        val out = LinkedHashMap<String, JsonElement>()
        for ((k, v) in map) JsonHelper.putString(out, k, v)
        return JsonObject(out)
    }

    /** Station names by provider id, as the providers list names the stations near a place. */
    val stationNames = HashMap<String, String>()

    fun getStationName(id: String): String? = stationNames[id]
}
