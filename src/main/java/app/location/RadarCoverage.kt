package app.location

import yo.lib.mp.model.YoModel

/** The regions the radar map covers: the remote config's "radar_regions", region ids separated by commas. */
object RadarCoverage {
    fun isCovered(regionId: String?): Boolean {
        if (regionId == null) return false
        val regions = YoModel.remoteConfig.getString("radar_regions") ?: return false
        return regions.split(',').any { it.trim() == regionId }
    }
}
