package rs.lib.mp.pixi

import rs.core.event.EventSignal

/** GL objects belong to one GL surface; reset tells their owners that the surface was replaced. */
object GlResources {
    val onReset = EventSignal()

    fun reset() {
        onReset.dispatch()
    }
}
