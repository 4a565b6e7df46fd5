/*
 * Identifies one map tile by its base coordinates, a time moment and a layer source, plus a
 * high-resolution flag. Two tiles are equal when base coordinates and time moment match. The layer
 * source and highRes are ignored. The hash uses only the base coordinates, which is consistent
 * with equals because equal tiles always share them.
 */
package radar.tile

open class TileParams(val baseTileParams: BaseTileParams, val timeMoment: CouponsListDto, val api: PaymentExtrasConverter) {
    var highRes: Boolean = false

    /**
     * Copy constructor that also carries over highRes, which the primary constructor leaves false.
     */
    constructor(params: TileParams) : this(params.x, params.y, params.zoom, params.timeMoment, params.api) {
        highRes = params.highRes
    }

    constructor(x: Int, y: Int, zoom: Int, currentTimeMoment: CouponsListDto, api: PaymentExtrasConverter) : this(
        BaseTileParams(x, y, zoom),
        currentTimeMoment,
        api
    )

    val x: Int
        get() = baseTileParams.x
    val y: Int
        get() = baseTileParams.y
    val zoom: Int
        get() = baseTileParams.zoom

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other is TileParams) {
            return this.baseTileParams == other.baseTileParams && this.timeMoment == other.timeMoment
        }

        return false
    }

    override fun hashCode(): Int {
        return baseTileParams.hashCode()
    }

    override fun toString(): String {
        return "$baseTileParams, period=${timeMoment.period}, highRes=$highRes, layerId=${api.layerId}"
    }
}
