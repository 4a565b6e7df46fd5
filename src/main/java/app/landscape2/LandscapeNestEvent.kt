package app.landscape2

import rs.core.event.Event

/** An event a landscape view's nest passes to its landscape controller. */
class LandscapeNestEvent(type: String) : Event(type)
