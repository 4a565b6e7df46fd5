package records

import kotlinx.serialization.json.JsonObject

/**
 * A loaded weather record: [weather] is the server's "current" or "forecast" node, [alerts] the
 * alert feed that came with the current weather, [providerId] the provider that made it.
 */
class WeatherRecordLoaded(
    locationId: String,
    requestId: String,
    val weather: JsonObject,
    val providerId: String?,
    val alerts: JsonObject?,
) : WeatherRecord(locationId, requestId) {
    override val isLoaded: Boolean
        get() = true
}
