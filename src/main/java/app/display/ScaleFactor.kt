package app.display

import rs.lib.mp.pixi.DpiUtils

class ScaleFactor(val zoomLevel: Int, val uiScale: Float = 1f) {
    /** The zoom level, as an index into the dpi tables (DpiUtils). */
    val id: Int get() = zoomLevel

    // Recomputed on every read from the zoom level and the UI scale.
    val pixelScale: Float get() = DpiUtils.scales()[zoomLevel] * uiScale

    companion object {
        var current: ScaleFactor? = null
    }

    /** The zoom level, as an index into the dpi tables. */
    fun index(): Int = zoomLevel
}
