package gradient

import color.ColorConverter
import curve.ColorStop

/**
 * A gradient by key: each stop's value is a list of [GradientPoint]. Between two stops with the
 * same number of points the points are blended one by one; otherwise the nearer stop's gradient
 * is used. The result is a fresh copy the caller may change.
 */
open class GradientCurveBase(stops: Array<ColorStop>) {
    private val keys = FloatArray(stops.size) { stops[it].key }

    @Suppress("UNCHECKED_CAST")
    private val gradients: List<List<GradientPoint>> = stops.map { it.value as List<GradientPoint> }

    fun getGradient(key: Float): ArrayList<GradientPoint> {
        val n = keys.size
        if (key <= keys[0]) return copy(gradients[0])
        if (key >= keys[n - 1]) return copy(gradients[n - 1])
        var i = 1
        while (key > keys[i]) i++
        val a = gradients[i - 1]
        val b = gradients[i]
        val t = if (keys[i] == keys[i - 1]) 1f else (key - keys[i - 1]) / (keys[i] - keys[i - 1])
        if (a.size != b.size) return copy(if (t < 0.5f) a else b)
        val result = ArrayList<GradientPoint>(a.size)
        for (j in a.indices) {
            result.add(GradientPoint(
                ColorConverter.blend(a[j].color, b[j].color, t),
                a[j].position + (b[j].position - a[j].position) * t,
                a[j].alpha + (b[j].alpha - a[j].alpha) * t
            ))
        }
        return result
    }

    private fun copy(points: List<GradientPoint>): ArrayList<GradientPoint> =
        points.mapTo(ArrayList(points.size)) { it.copy() }

    /** The curve's keys, in order. */
    fun ratios(): List<Float> = keys.toList()

    /** The gradient of each key. */
    fun stopPoints(): List<ArrayList<GradientPoint>> = gradients.map { ArrayList(it) }
}
