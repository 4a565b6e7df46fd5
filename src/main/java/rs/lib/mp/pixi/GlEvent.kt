package rs.lib.mp.pixi

import rs.core.event.Event

/** An event of a stage's GL side, dispatched on the stage's glEvents. */
class GlEvent(type: String) : Event(type)
