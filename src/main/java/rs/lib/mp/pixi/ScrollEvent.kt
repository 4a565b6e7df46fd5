/*
 * Scroll event carrying deltas, modifiers and the related pointer events.
 */
package rs.lib.mp.pixi

import rs.core.event.Event

class ScrollEvent(private val sourceEvent: PointerEvent, val motionEvent: PointerEvent, val deltaX: Float, val deltaY: Float, val modifiers: Int) : Event("RsScrollEvent")
