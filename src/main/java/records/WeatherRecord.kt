package records

import rs.core.RsError
import time.Clock

/**
 * One weather answer kept in the weather cache: a location's current weather (requestId
 * "current") or forecast ("forecast"). A record that is not loaded only tells of the last load's
 * error; a loaded one is a [WeatherRecordLoaded].
 */
open class WeatherRecord(val locationId: String, val requestId: String) {
    open val isLoaded: Boolean
        get() = false

    /** The last load's error, null after a successful load. */
    var error: RsError? = null

    /** When the weather was downloaded, ms GMT; 0 when never. */
    var downloadTime: Long = 0L

    /** When the server says the weather goes stale, ms GMT; 0 when unknown. */
    var expirationTime: Long = 0L

    /** Loaded and not yet stale. */
    fun isUpdated(): Boolean = isLoaded && !Clock.isNaN(expirationTime) && Clock.now() < expirationTime

    override fun toString(): String =
        "WeatherRecord(locationId=$locationId, requestId=$requestId, loaded=$isLoaded, error=$error, " +
            "expires=${Clock.format(expirationTime)})"
}
