package geometry

// functions for interacting with geometry
object Geometry {
    // Returns the parameter along the first segment (a1 -> a2) and the parameter along the second segment (b1 -> b2)
    // at which their lines cross, or null if the segments are parallel
    fun intersect(a1: Point2, a2: Point2, b1: Point2, b2: Point2): Pair<Float, Float>? {
        val v1 = Point2(b1.values[0] - a1.values[0], b1.values[1] - a1.values[1])
        val v2 = Point2(a2.values[0] - a1.values[0], a2.values[1] - a1.values[1])
        val v3 = Point2(b2.values[0] - b1.values[0], b2.values[1] - b1.values[1])

        val c1 = v1.values
        val c2 = v2.values
        val c3 = v3.values

        // Cross product of the two direction vectors; zero means parallel or degenerate segments.
        val denominator = c2[0] * c3[1] - c2[1] * c3[0]
        // Float division by zero gives infinity or NaN without throwing, and those values are
        // dropped by the null return below. Example: (0,0)->(2,0) and (1,-1)->(1,1) give
        // denominator 4, t1 0.5, t2 0.5.
        val t1 = ((c1[0] * c3[1] - c1[1] * c3[0])) * (1.0f / denominator)
        val t2 = ((c1[0] * c2[1] - c1[1] * c2[0])) * (1.0f / denominator)
        if (denominator == 0.0f) {
            return null
        } else {
            return Pair(t1, t2)
        }
    }

    // Even-odd test whether (x, y) lies inside the polygon given as interleaved x, y coordinates
    fun containsPoint(x: Double, y: Double, points: DoubleArray): Boolean {
        var c: Boolean = false

        // Values are read as x, y pairs, and a trailing odd value is ignored.
        val npol = (points.size / 2.0f).toInt()

        // j starts at the last vertex, so the first edge checked closes the polygon.
        var j = npol - 1
        var i = 0
        while (i < npol) {
            // The half-open y test counts a vertex on the ray once. It also ensures the two y
            // values differ before the division.
            if (
                ((points[i * 2 + 1] < y && points[j * 2 + 1] >= y) || (points[j * 2 + 1] < y && points[i * 2 + 1] >= y)) &&
                ((points[i * 2] <= x) || (points[j * 2] <= x)) &&
                (points[i * 2] + (y - points[i * 2 + 1]) / (points[j * 2 + 1] - points[i * 2 + 1]) * (points[j * 2] - points[i * 2]) < x)
            ) {
                c = !c
            }
            j = i++
        }
        return c
    }

    fun isLeftOfLine(vector: Line, p: Point2): Boolean {
        val a = vector.start.values
        val b = vector.end.values
        val point = p.values
        // Sign of the cross product of (end - start) and (p - start). Points exactly on the line
        // return false.
        if ((b[0] - a[0]) * (point[1] - a[1]) > (b[1] - a[1]) * (point[0] - a[0])) {
            return true
        }
        return false
    }
}
