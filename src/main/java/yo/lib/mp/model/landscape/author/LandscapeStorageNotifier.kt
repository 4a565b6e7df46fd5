package yo.lib.mp.model.landscape.author

import rs.core.event.EventSignal

/** Tells that the landscape storage changed as a whole (moved, granted, revoked). */
object LandscapeStorageNotifier {
    val onMajorChange = EventSignal()

    fun dispatchMajorChange() {
        onMajorChange.dispatch()
    }
}
