package radar

import app.location.LocationInfo
import app.location.LocationManager
import geo.GeoLocation

/** The server info of a location is held by the location's info itself. */
internal val LocationInfo.serverInfo: LocationInfo
    get() = this

internal val LocationInfo.earthPosition: GeoLocation
    get() = getEarthPosition()

internal val LocationManager.isGeoLocationEnabled: Boolean
    get() = isGeoLocationEnabled()
