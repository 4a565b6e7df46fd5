package polygon

import random.RandomSource

/** A closed polygon given as x, y pairs. */
class Outline(points: DoubleArray) {
    val xs = FloatArray(points.size / 2) { points[it * 2].toFloat() }
    val ys = FloatArray(points.size / 2) { points[it * 2 + 1].toFloat() }

    /** Even-odd rule. */
    fun contains(x: Float, y: Float): Boolean {
        var inside = false
        var j = xs.size - 1
        for (i in xs.indices) {
            if ((ys[i] > y) != (ys[j] > y) && x < (xs[j] - xs[i]) * (y - ys[i]) / (ys[j] - ys[i]) + xs[i]) inside = !inside
            j = i
        }
        return inside
    }

    /** A random point inside, picked in the bounding box; the first vertex when none is hit. */
    fun randomPoint(): Pair<Float, Float> {
        val minX = xs.min(); val maxX = xs.max(); val minY = ys.min(); val maxY = ys.max()
        repeat(50) {
            val x = minX + RandomSource.nextFloat() * (maxX - minX)
            val y = minY + RandomSource.nextFloat() * (maxY - minY)
            if (contains(x, y)) return Pair(x, y)
        }
        return Pair(xs[0], ys[0])
    }
}
