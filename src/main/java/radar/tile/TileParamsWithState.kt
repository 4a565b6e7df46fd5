package radar.tile

import tiles.TileState

/**
 * A TileParams tagged with a tile state. It inherits equality, so the state and highRes do not
 * affect equals or hashCode.
 */
class TileParamsWithState(tileParams: TileParams, val state: TileState) :
    TileParams(tileParams.baseTileParams, tileParams.timeMoment, tileParams.api) {

    override fun toString(): String {
        return "x=$x, y=$y, state=$state, period=${timeMoment.period}"
    }
}
