package interpolation

import curve.ColorStop

/**
 * A piecewise-linear curve through key/value stops with Float values, in key order; below the
 * first key and above the last it keeps the end values.
 */
class Gradient(vararg stops: ColorStop) {
    private val keys = FloatArray(stops.size) { stops[it].key }
    private val values = FloatArray(stops.size) { stops[it].value as Float }

    fun valueAt(key: Float): Any = evaluate(key)

    fun evaluate(key: Float): Any {
        val n = keys.size
        if (key <= keys[0]) return values[0]
        if (key >= keys[n - 1]) return values[n - 1]
        var i = 1
        while (key > keys[i]) i++
        val t = (key - keys[i - 1]) / (keys[i] - keys[i - 1])
        return values[i - 1] + (values[i] - values[i - 1]) * t
    }
}
