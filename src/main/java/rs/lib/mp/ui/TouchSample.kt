/*
 * Records one pointer sample along the scroll axis; the deltas stay 0 for the first sample of a
 * gesture.
 */
package rs.lib.mp.ui

import geometry.Point2

class TouchSample(val timestamp: Long, val point: Point2) {
    var deltaTime: Float = 0f
    var deltaX: Float = 0f
}
