package wave

import curve.ColorStop

/** How strongly the water waves with the wind: amplitude stops by wind speed (m/s). */
class WavePattern(private val stops: Array<ColorStop>) {
    /** The amplitude at [windSpeed], linear between the stops. */
    fun valueAt(windSpeed: Float): Float {
        val first = stops.first()
        if (windSpeed <= first.key) return (first.value as Number).toFloat()
        for (i in 1 until stops.size) {
            val a = stops[i - 1]
            val b = stops[i]
            if (windSpeed <= b.key) {
                val t = (windSpeed - a.key) / (b.key - a.key)
                return (a.value as Number).toFloat() + t * ((b.value as Number).toFloat() - (a.value as Number).toFloat())
            }
        }
        return (stops.last().value as Number).toFloat()
    }
}
