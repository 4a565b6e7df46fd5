/*
 * Tracks load and visibility state for one map tile overlay. The tile loader reports each tile
 * through onTileLoading and onTileLoaded, which record pending tiles per zoom level under an
 * x_y_zoom key and update the observable loaded flag. When a tile finishes while the overlay is
 * shown and tiles were pending, the wrapper marks a reset as needed. A later show then clears the
 * overlay's tile cache. hide, show and reset need an attached overlay.
 */
package radar.tile

import maps.TileOverlay
import radar.log.RadarLog
import rs.core.event.ObservableValue

class TileOverlayWrapper(
    private val id: String,
    loadingInit: Boolean
) {
    /**
     * Assigning the overlay clears any pending reset and sets both flags from nullness. A non-null
     * overlay counts as shown and attached, and null counts as detached.
     */
    var overlay: TileOverlay? = null
        set(value) {
            needsReset = false
            isShown = (value != null)
            field = value
            isDetached = (value == null)
        }

    private var loading = true
    var isShown = false
        private set
    var isDetached = false
        private set
    var needsReset = false

    private val loadingTileMap = mutableMapOf<String, MutableMap<String, TileParams>>()
    /**
     * Starts at true and is then set to loadingInit, so observers see the caller's initial value.
     */
    val loaded = ObservableValue(true).apply {
        set(loadingInit)
    }

    private fun loadingTilesFor(tileParams: TileParams) = getOrCreateMap(tileParams.zoom.toString())

    private fun getOrCreateMap(key: String): MutableMap<String, TileParams> {
        return loadingTileMap.getOrPut(key) { mutableMapOf() }
    }

    private fun setOverlayVisible(visible: Boolean) {
        // Throws IllegalStateException when no overlay is attached.
        checkNotNull(overlay).setVisible(visible)
    }

    /**
     * Enforces that loaded is true exactly when no tile is pending. Either mismatch throws, naming
     * this overlay's id.
     */
    private fun validateState() {
        if (!(loaded.get()) && !hasLoadingTiles()) {
            throw IllegalStateException("Validation failed for $id")
        }

        if (loaded.get() && hasLoadingTiles()) {
            throw IllegalStateException("Validation failed for $id")
        }
    }

    fun isOverlayVisible() = overlay?.isVisible ?: false

    fun hasLoadingTiles(): Boolean = loadingTileMap.values.any { it.isNotEmpty() }

    /**
     * Also creates an empty entry for this zoom if none exists.
     */
    fun isLayerEmpty(zoom: Int): Boolean = getOrCreateMap(zoom.toString()).isEmpty()

    fun hide() {
        RadarLog.debug(TAG, "hide: $id")
        setOverlayVisible(false)
    }

    fun detach() {
        isShown = false
        isDetached = true
        overlay?.remove()
        overlay = null
        loading = true
    }

    fun reset() {
        RadarLog.debug(TAG, "reset: $id")
        checkNotNull(overlay).clearTileCache()
        needsReset = false
    }

    fun setLoading(value: Boolean) {
        loading = value
    }

    fun onTileLoaded(params: TileParams) {
        loading = false

        // Captured before removal, so finishing the last pending tile still counts as having had
        // tiles loading.
        val hadTilesLoading = hasLoadingTiles()

        val loadingTiles = loadingTilesFor(params)
        // Removing a key that was never registered does nothing.
        loadingTiles.remove(tileKey(params))

        val needReset = isShown && hadTilesLoading

        // loaded flips to true only when the last pending tile at any zoom finishes. For example,
        // with tiles 1_1_5 and 2_1_5 pending, the first completion leaves loaded false.
        if (!hasLoadingTiles() && !(loaded.get())) {
            loaded.set(true)
            RadarLog.debug(TAG, "setTileLoaded: $params. All tiles loaded, needsReset=$needReset")
        }

        // The flag is only raised here, never cleared. Clearing happens on reset or when a new
        // overlay is assigned.
        if (needReset) {
            needsReset = true
        }

        validateState()
    }

    fun onTileLoading(params: TileParams) {
        loading = false

        val loadingTiles = loadingTilesFor(params)
        val oldValue = loaded.get()
        // The same tile reported twice takes one entry, because the key depends only on x, y and
        // zoom.
        loadingTiles[tileKey(params)] = params

        if (oldValue) {
            RadarLog.debug(TAG, "setTileLoading: %s. Overlay loading ...", params)
        }

        // Any new pending tile marks the whole overlay as not loaded.
        loaded.set(false)

        validateState()
    }

    fun show() {
        // Read before reset, which clears the field.
        val needsReset = needsReset
        val isOverlayVisible = isOverlayVisible()

        RadarLog.debug(TAG, "show: $id visible=$isOverlayVisible, needsReset=$needsReset")

        // isShown is set only when visibility actually changes. If the overlay is already visible,
        // the flag is left as it was.
        if (!isOverlayVisible) {
            setOverlayVisible(true)
            isShown = true
        }
        if (needsReset) {
            reset()
        }
    }

    override fun toString(): String {
        return "loaded=" + loaded.get() + ",shown=" + isShown + ",visible=" + isOverlayVisible() + ",loadingTileMap=" + loadingTileMap
    }

    companion object {
        private const val TAG = "Radar::TileOverlayWrapper"

        /**
         * For x=3, y=5 and zoom=7 the key is "3_5_7". Time moment and layer are not part of it.
         */
        fun tileKey(tileParams: TileParams): String {
            return "${tileParams.x}_${tileParams.y}_${tileParams.zoom}"
        }
    }
}
