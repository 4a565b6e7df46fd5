package tiles

import radar.tile.TileParams

/** The load state of one radar tile. */
enum class TileState {
    STATE_DEFAULT,
    STATE_LOADING,
    STATE_LOADED,
    STATE_ERROR
}

/** A tile and its load state. */
class TileStateInfo(val tileParams: TileParams, val state: TileState) {
    fun isLoaded(): Boolean = state == TileState.STATE_LOADED

    fun isError(): Boolean = state == TileState.STATE_ERROR

    fun isLoading(): Boolean = state == TileState.STATE_LOADING
}
