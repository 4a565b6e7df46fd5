package radar.tile

/** A radar frame's moment and its layer (radartile's names). */
typealias CouponsListDto = radartile.CouponsListDto
typealias PaymentExtrasConverter = radartile.PaymentExtrasConverter
typealias RadarFrame = radartile.CouponsListDto
typealias RadarProvider = radartile.PaymentExtrasConverter

/** A tile's place in the map's tile grid. */
data class BaseTileParams(val x: Int, val y: Int, val zoom: Int)

/** What a tile shows: nothing yet, loading, a low- or high-resolution picture, or an error. */
enum class TileDisplayState {
    DEFAULT,
    LOADING,
    LOADED_LOW_RES,
    LOADED_HIGH_RES,
    ERROR
}
