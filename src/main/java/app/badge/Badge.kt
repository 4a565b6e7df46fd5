package app.badge

import app.hud.Control
import rs.core.event.EventSignal

/**
 * A badge of the BadgePanel: a control that is shown only while active and dispatches a
 * BadgeEvent on [onChange] when its active state may have changed.
 */
abstract class Badge : Control() {
    val onChange = EventSignal()

    abstract fun isActive(): Boolean

    /** Called by the panel before it first reads [isActive]. */
    open fun start() {
    }
}
