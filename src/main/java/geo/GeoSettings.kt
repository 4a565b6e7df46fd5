package geo

/** The region a landscape context shows regional decorations for; the context's commit() announces a change. */
class GeoSettings {
    var geoId: GeoId = GeoId.createDefault()
        private set

    fun setGeoId(value: GeoId) {
        geoId = value
    }
}
