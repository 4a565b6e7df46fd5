/*
 * Rewrites landscape ids that satisfy a caller-supplied predicate, across every cached location
 * info and the current geolocation. For each match, replace supplies the new id, which is logged,
 * assigned and applied on its owner. After the scan, the cache is saved and the location manager
 * updated once per call, even when nothing matched.
 */
package landscape.author

import app.location.LocationInfo
import app.location.LocationInfoCache
import rs.core.log
import time.units.DelegateFactory
import yo.lib.mp.model.YoModel

class LandscapeIdReplacer {

    fun replaceLandscapeIds(condition: (String) -> Boolean, replace: (String) -> String) {
        DelegateFactory.reset()
        for (e in LocationInfoCache.cache) {
            val info: LocationInfo = e.value
            val landscapeId: String? = info.landscapeId
            // Locations without a landscape id are skipped; condition and replace run at most once
            // per entry.
            if (landscapeId == null) continue
            if (!condition(landscapeId)) continue

            // update landscape id
            val newLandscapeId: String = replace(landscapeId)
            log(
                "LandscapeIdReplacer",
                "replace: location landscapeId $landscapeId with $newLandscapeId"
            )
            info.landscapeId = newLandscapeId
            info.apply()
        }
        val locationManager = YoModel.locationManager
        val geoLocation = locationManager.geoLocation
        val landscapeId = geoLocation.landscapeId
        if (landscapeId != null && condition(landscapeId)) {
            val newLandscapeId: String = replace(landscapeId)
            log(
                "LandscapeIdReplacer",
                "replace: geolocation landscapeId $landscapeId with $newLandscapeId"
            )
            geoLocation.landscapeId = newLandscapeId
            geoLocation.apply()
        }
        LocationInfoCache.save()
        locationManager.update()
    }
}
