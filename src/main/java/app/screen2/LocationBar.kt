package app.screen2

/**
 * The HUD's record of the location the window is selecting: [startUpdate] marks a selection
 * started (GL thread), [setLocationId] names the location (main thread) and ends the update.
 */
class LocationBar {
    @Volatile
    var selectedId: String? = null
        private set

    @Volatile
    var isUpdating = false
        private set

    fun startUpdate() {
        isUpdating = true
    }

    fun setLocationId(id: String?) {
        selectedId = id
        isUpdating = false
    }
}
