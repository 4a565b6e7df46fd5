package device

/**
 * Memory held by map tile overlays, shown by the debug NanoMonitor. No tile overlay keeps
 * GL memory outside the texture manager in this build, so the count is 0.
 */
object TileOverlayController {
    fun getMemoryBytes(): Long = 0L
}
