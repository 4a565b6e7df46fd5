package color

import curve.ColorStop

/** A colour (0xRRGGBB) by key: blended channel by channel between the stops, the end colours beyond. */
open class ColorCurveBase(stops: Array<ColorStop>) {
    private val keys = FloatArray(stops.size) { stops[it].key }
    private val colors = IntArray(stops.size) { (stops[it].value as Number).toInt() }

    fun interpolate(key: Float): Int {
        val n = keys.size
        if (key <= keys[0]) return colors[0]
        if (key >= keys[n - 1]) return colors[n - 1]
        var i = 1
        while (key > keys[i]) i++
        val k0 = keys[i - 1]
        val k1 = keys[i]
        if (k1 == k0) return colors[i]
        return ColorConverter.blend(colors[i - 1], colors[i], (key - k0) / (k1 - k0))
    }
}
