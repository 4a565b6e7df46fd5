package util

import android.location.Location
import geo.GeoLocation

/** Conversions between the program's plain types and Android's. */
object AndroidUtil {
    /** An Android location at the given point; the accuracy is copied when it is known. */
    @JvmStatic
    fun toAndroidLocation(location: GeoLocation): Location {
        val result = Location("")
        result.latitude = location.latitude
        result.longitude = location.longitude
        if (!location.accuracy.isNaN()) result.accuracy = location.accuracy
        return result
    }
}
