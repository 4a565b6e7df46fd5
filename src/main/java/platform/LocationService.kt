package platform

import app.location.IdUtils

/** How this platform serves locations: the form of the ids it gives the server, and its weather data. */
class LocationService {
    /** The id as the server knows it: the "gn " prefix of older ids dropped. */
    fun resolveId(locationId: String): String = IdUtils.requireNormalized(locationId)

    /** A URL of weather data to fetch along with a location; this platform has none. */
    fun weatherDataUrl(): String? = null
}
