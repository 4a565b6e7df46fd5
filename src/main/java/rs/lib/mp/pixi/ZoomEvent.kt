package rs.lib.mp.pixi

import rs.core.event.Event

/**
 * A pinch-zoom step on a stage, dispatched on its glEvents: [state] 1 when the gesture begins, 2
 * when it ends, 0 in between; [scale] is the step's scale factor around the focus point.
 */
class ZoomEvent(val state: Int, val scale: Float, val focusX: Float, val focusY: Float) : Event("zoom")
