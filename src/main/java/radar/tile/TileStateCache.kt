/*
 * Stores a display state per tile and guards which changes are allowed. Tiles without an entry
 * read as DEFAULT. The key joins coordinates, time moment and layer id. A rejected change throws
 * in debug builds. In other builds it is reported and the stored state is kept.
 */
package radar.tile

import debug.DebugFlags
import logging.Log

class TileStateCache {
    private val states = HashMap<String, TileDisplayState>()

    private fun keyOf(tileParams: TileParams): String {
        // Unlike tileKey, this key includes the time moment and layer id, so the same x, y and
        // zoom in another period or layer gets its own state.
        return "${tileParams.x}, ${tileParams.y}, ${tileParams.zoom}, ${tileParams.timeMoment}, ${tileParams.api.layerId}"
    }

    fun getState(tileParams: TileParams): TileDisplayState {
        return states[keyOf(tileParams)] ?: TileDisplayState.DEFAULT
    }

    fun setState(tileParams: TileParams, state: TileDisplayState) {
        val key = keyOf(tileParams)
        val currentState = states[key] ?: TileDisplayState.DEFAULT

        // Setting the current state again is a no-op and is never reported.
        if (currentState == state) return

        val isCurrentHighRes = currentState == TileDisplayState.LOADED_HIGH_RES
        val isCurrentLowRes = currentState == TileDisplayState.LOADED_LOW_RES

        // A high-res tile may not move to LOADING, LOADED_LOW_RES, DEFAULT or ERROR. A low-res
        // tile may not move to DEFAULT or ERROR, but it can still go to LOADING or
        // LOADED_HIGH_RES.
        val isInvalidChange = (
                isCurrentHighRes && (state == TileDisplayState.LOADING || state == TileDisplayState.LOADED_LOW_RES || state == TileDisplayState.DEFAULT || state == TileDisplayState.ERROR)
                ) || (
                isCurrentLowRes && (state == TileDisplayState.DEFAULT || state == TileDisplayState.ERROR)
                )

        if (isInvalidChange) {
            val error = IllegalStateException("Invalid state change $currentState -> $state")
            if (DebugFlags.isDebug) {
                throw error
            }
            Log.report(error)
            return
        }

        states[key] = state
    }
}
