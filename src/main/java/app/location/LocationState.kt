package app.location

import platform.Platform
import time.Clock

/**
 * Where the device was last found: its position, the place there ([locationId]), when it moved to
 * that place and when the position was last confirmed. Setters change the state in memory;
 * [commit] keeps it in the preferences for the next start.
 */
class LocationState {
    var latitude = Double.NaN
        private set
    var longitude = Double.NaN
        private set
    var altitude = Double.NaN
        private set
    var accuracy = Float.NaN
        private set
    var locationId: String? = null
        private set

    /** When the device came to [locationId], ms GMT; 0 when unknown. */
    var locationChangeTime = 0L
        private set

    /** When the position was last confirmed, ms GMT; 0 when never. */
    var updateTime = 0L
        private set

    init {
        val prefs = Platform.prefs
        locationId = prefs.getString(PREFIX + "id", null)
        latitude = prefs.getString(PREFIX + "lat", null)?.toDoubleOrNull() ?: Double.NaN
        longitude = prefs.getString(PREFIX + "lon", null)?.toDoubleOrNull() ?: Double.NaN
        altitude = prefs.getString(PREFIX + "altitude", null)?.toDoubleOrNull() ?: Double.NaN
        accuracy = prefs.getFloat(PREFIX + "accuracy", Float.NaN)
        locationChangeTime = prefs.getLong(PREFIX + "changeTime", 0L)
        updateTime = prefs.getLong(PREFIX + "updateTime", 0L)
    }

    fun setLatLon(lat: Double, lon: Double) {
        latitude = lat
        longitude = lon
    }

    fun setAltitude(value: Double) {
        altitude = value
    }

    fun setAccuracy(value: Float) {
        accuracy = value
    }

    fun setLocationId(value: String?) {
        locationId = value
    }

    fun setLocationChangeTime(value: Long) {
        locationChangeTime = value
    }

    fun setUpdateTime(value: Long) {
        updateTime = value
    }

    fun commit() {
        Platform.prefs.edit()
            .putString(PREFIX + "id", locationId)
            .putString(PREFIX + "lat", latitude.toString())
            .putString(PREFIX + "lon", longitude.toString())
            .putString(PREFIX + "altitude", altitude.toString())
            .putFloat(PREFIX + "accuracy", accuracy)
            .putLong(PREFIX + "changeTime", locationChangeTime)
            .putLong(PREFIX + "updateTime", updateTime)
            .apply()
    }

    fun dump(): String =
        "locationId=$locationId, lat=$latitude, lon=$longitude, altitude=$altitude, accuracy=$accuracy, " +
            "changed=${Clock.format(locationChangeTime)}, updated=${Clock.format(updateTime)}"

    private companion object {
        const val PREFIX = "locationState."
    }
}
