package bitmap

import app.tile.TileBase
import rallelix.radar.RadarTileProvider
import radar.tile.TileParams

/**
 * Loads radar tiles through the tile provider (on the calling thread) and keeps them by tile. A
 * tile whose picture is missing or empty has failed.
 */
class TileBitmapLoader(private val provider: RadarTileProvider, val applyTransparency: Boolean) {
    class Tile(tileParams: TileParams) : TileBase(tileParams)

    private val cache = java.util.concurrent.ConcurrentHashMap<TileParams, Tile>()

    fun find(params: TileParams): Tile? = cache[params]

    fun load(params: TileParams): Tile {
        cache[params]?.takeIf { it.isSuccess() }?.let { return it }
        val bytes = provider.getTile(params.x, params.y, params.zoom, params.api.layerId, params.timeMoment.period)
        val tile = Tile(params)
        tile.setResult(bytes, bytes != null && bytes.isNotEmpty())
        cache[params] = tile
        return tile
    }

    fun forget(params: TileParams) {
        cache.remove(params)
    }

    fun clear() = cache.clear()
}
