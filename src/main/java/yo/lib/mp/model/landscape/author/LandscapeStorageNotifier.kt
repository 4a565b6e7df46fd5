package yo.lib.mp.model.landscape.author

import rs.core.event.EventSignal

/** Tells of major changes of the landscape storage (landscapes moved to another storage). */
object LandscapeStorageNotifier {
    val onMajorChange = EventSignal()

    fun dispatchMajorChange() {
        onMajorChange.dispatch()
    }
}
