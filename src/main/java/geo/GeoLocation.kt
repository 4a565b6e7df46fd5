package geo

/** A position on the earth, as the device's location service gives it: degrees, meters. NaN when unknown. */
class GeoLocation {
    var latitude = Double.NaN
    var longitude = Double.NaN
    var altitude = Double.NaN

    /** Radius of the likely position, meters. */
    var accuracy = Float.NaN

    override fun toString(): String = "GeoLocation($latitude, $longitude, altitude=$altitude, accuracy=$accuracy)"
}
