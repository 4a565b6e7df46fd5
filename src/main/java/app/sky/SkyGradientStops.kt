package app.sky

import curve.ColorStop
import gradient.GradientPoint

/**
 * Builds colour stops from the temperature curve source: one stop per ratio,
 * coloured with the last point of the matching stop series.
 */
object SkyGradientStops {

    private val source = TemperatureCurves()

    /**
     * Returns one [ColorStop] per ratio of the curve source.
     */
    val stops: Array<ColorStop>

        get() {
            // Both lists are read fresh on each access, so every call allocates a new array.
            val ratios = source.ratios()
            val stopArrays = source.stopPoints()

            // Each stop takes the colour of the last point in its series.
            return ratios.mapIndexed { i, ratio ->
                val series = stopArrays[i] as ArrayList<GradientPoint>
                ColorStop(ratio, series[series.lastIndex].color)
            }.toTypedArray()
        }

    fun buildStops(): Array<ColorStop> = stops
}
