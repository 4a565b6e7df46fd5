package location

import app.location.RadarCoverage

/** Which regions the radar covers (RadarCoverage). */
object AuthState {
    fun isRadarRegion(regionId: String?): Boolean = RadarCoverage.isCovered(regionId)
}
