package geometry

import android.graphics.RectF
import maps.MapProjection
import radar.tile.TileParams
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/** The map's tile grid (Web Mercator, 2^zoom tiles a side): the tile of a position and a tile's corners. */
object TileGeometry {
    fun tileX(lon: Double, zoom: Int): Int = floor((lon + 180.0) / 360.0 * (1 shl zoom)).toInt()

    fun tileY(lat: Double, zoom: Int): Int {
        val r = Math.toRadians(lat)
        return floor((1.0 - ln(tan(r) + 1.0 / kotlin.math.cos(r)) / PI) / 2.0 * (1 shl zoom)).toInt()
    }

    fun lon(x: Int, zoom: Int): Double = x.toDouble() / (1 shl zoom) * 360.0 - 180.0

    fun lat(y: Int, zoom: Int): Double = Math.toDegrees(atan(Math.sinh(PI * (1.0 - 2.0 * y / (1 shl zoom)))))

    /** Where the tile lies on the view. */
    fun getScreenRect(projection: MapProjection, params: TileParams): RectF {
        val nw = projection.toScreenLocation(maps.GeoPoint(lat(params.y, params.zoom), lon(params.x, params.zoom)))
        val se = projection.toScreenLocation(maps.GeoPoint(lat(params.y + 1, params.zoom), lon(params.x + 1, params.zoom)))
        return RectF(nw.x, nw.y, se.x, se.y)
    }
}
