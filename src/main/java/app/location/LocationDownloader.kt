package app.location

import geo.GeoLocation

/** Turns a device position into the location info of the place there. */
abstract class LocationDownloader {
    /** Starts finding the place at [location]; with [updateLocationInfo] the place's info is reloaded. */
    abstract fun download(location: GeoLocation, updateLocationInfo: Boolean)

    abstract fun isDownloading(): Boolean
}
