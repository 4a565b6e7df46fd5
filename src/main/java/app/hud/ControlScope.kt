/*
 * Event carrying a control, used by Control as the payload of its sizeSignal.
 */
package app.hud

import rs.core.event.Event

class ControlScope(private val control: Control) : Event("rsControl")
