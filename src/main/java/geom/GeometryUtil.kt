package geom

import geometry.Line
import geometry.Point2

/** Plane geometry the village's scenes import from `geom`. */
object GeometryUtil {
    /** Whether [point] lies right of [line] seen from its start to its end (the line's outer side). */
    fun isBehind(line: Line, point: Point2): Boolean {
        val a = line.start.values
        val p = point.values
        return line.dx * (p[1] - a[1]) - line.dy * (p[0] - a[0]) > 0f
    }
}
