/*
 * Tests a point against consecutive pairs of the given points, in array order; the last point is
 * not paired with the first.
 */
package app.landscape2

import geometry.Point2

class PolygonContainment(
    private val points: Array<Point2>
) {

    fun contains(target: Point2): Boolean {
        var inside = false
        var previous: Point2? = null
        for (point in points) {
            if (previous != null) {
                // Only segments whose first coordinate rises from previous to point and spans the
                // target are tested. For (0,0)→(10,10) and target (5,6), the interpolated value is
                // 5, and 6 > 5 returns true at once.
                if (target.values[0] >= previous.values[0] && target.values[0] <= point.values[0]) {
                    val x = previous.values[1] + (target.values[0] - previous.values[0]) * (point.values[1] - previous.values[1]) / (point.values[0] - previous.values[0])

                    if (target.values[1] > x) {
                        inside = true
                        break
                    }
                }
            }
            previous = point
        }
        return inside
    }
}
