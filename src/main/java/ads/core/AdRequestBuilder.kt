package ads.core

import geo.GeoLocation

/**
 * Builds an ad request for one network's unit: an optional location to target, and whether the
 * ads must be non-personalized (when the user gave no consent to personalized ads).
 */
interface AdRequestBuilder {
    fun setLocation(location: GeoLocation)

    fun setNonPersonalized()

    fun build(): AdRequest
}
