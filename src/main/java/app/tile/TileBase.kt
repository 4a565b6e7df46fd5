/*
 * Tile result that keeps its request parameters and prints them together with success and whether
 * it holds data.
 */
package app.tile

import radar.tile.TileParams

abstract class TileBase(val tileParams: TileParams) : TileResult() {
    override fun toString(): String {
        val bytes = data() as ByteArray?
        val hasData = bytes != null && bytes.isNotEmpty()
        return "$tileParams, success=${isSuccess()}, hasData=$hasData"
    }
}
