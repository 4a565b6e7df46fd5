/*
 * Converts tile state info to a display state. A loaded tile wins over the error and loading
 * checks, and its highRes flag picks the variant.
 */
package radar.tile

import tiles.TileStateInfo

fun TileStateInfo.toTileState(): TileDisplayState = when {
    isLoaded() && tileParams.highRes -> TileDisplayState.LOADED_HIGH_RES
    isLoaded() && !tileParams.highRes -> TileDisplayState.LOADED_LOW_RES
    isError() -> TileDisplayState.ERROR
    isLoading() -> TileDisplayState.LOADING
    else -> TileDisplayState.DEFAULT
}
