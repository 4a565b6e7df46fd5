package app.alertstate

import rs.core.event.Event
import rs.core.event.Signal

/** Tells listeners that the alert state it belongs to changed (onChange carries a "change" Event). */
class EventSource {
    val onChange = Signal<Event>()
}
