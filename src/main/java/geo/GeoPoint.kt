package geo

/** A point on the earth: latitude and longitude in degrees. */
class GeoPoint(private val latitude: Double, private val longitude: Double) {
    fun getLatitude(): Double = latitude

    fun getLongitude(): Double = longitude

    override fun equals(other: Any?): Boolean =
        other is GeoPoint && other.latitude == latitude && other.longitude == longitude

    override fun hashCode(): Int = latitude.hashCode() * 31 + longitude.hashCode()

    override fun toString(): String = "($latitude, $longitude)"
}
