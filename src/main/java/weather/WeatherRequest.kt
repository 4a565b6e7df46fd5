package weather

/** What a weather load asks for: the location and the kind of weather ("current" or "forecast"). */
class WeatherRequest(private val locationId: String, val requestId: String) {
    /** The provider picked for this location and kind, null for the server's choice. */
    var providerId: String? = null

    /** Sent to the server as the "citem" parameter. */
    var clientItem: String? = null

    /** True for loads the user did not ask for. */
    var background = false

    /** Who asked, for the log. */
    var source: String? = null
    var requester: String? = null

    fun getLocationId(): String = locationId

    override fun toString(): String =
        "locationId=$locationId, requestId=$requestId, providerId=$providerId, background=$background"
}
