package curve

/**
 * A number by key: linear between the stops, the end values beyond them. Keys and values may be
 * rewritten in place (same count).
 */
open class CurveBase(stops: Array<ColorStop>) {
    val keys = FloatArray(stops.size) { stops[it].key }
    val values = FloatArray(stops.size) { (stops[it].value as Number).toFloat() }

    fun interpolate(key: Float): Float {
        val n = keys.size
        if (key <= keys[0]) return values[0]
        if (key >= keys[n - 1]) return values[n - 1]
        var i = 1
        while (key > keys[i]) i++
        val k0 = keys[i - 1]
        val k1 = keys[i]
        if (k1 == k0) return values[i]
        return values[i - 1] + (values[i] - values[i - 1]) * (key - k0) / (k1 - k0)
    }
}
