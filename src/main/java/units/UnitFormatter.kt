package units

import kotlin.math.roundToInt

/** Formats measured values (metric, as the weather model keeps them) in the selected unit system. */
object UnitFormatter {
    /**
     * The value of an aspect ("temperature", "wind_speed", ...) converted to the selected system's
     * unit and rounded, e.g. "+5"; with [withUnit] the unit follows, e.g. "+5°C".
     */
    fun formatValue(aspect: String, value: Float, withUnit: Boolean): String {
        // A value not known yet (NaN) shows as a question mark.
        if (value.isNaN()) return "?"
        val unit = UnitSystems.getSelected().getUnit(aspect)
        val converted = when (unit) {
            "f" -> value * 9f / 5f + 32f
            "kmh" -> value * 3.6f
            "mph" -> value * 2.2369363f
            "knots" -> value * 1.9438445f
            "inHg" -> value * 0.02953f
            "mmHg" -> value * 0.7500617f
            "mile" -> value * 0.6213712f
            "in" -> if (aspect == "snow_level") value / 2.54f else value / 25.4f
            else -> value
        }
        val rounded = converted.roundToInt()
        var text = if (aspect == "temperature" && rounded > 0) "+$rounded" else rounded.toString()
        if (withUnit && unit != null) {
            text += when (unit) {
                "c" -> "°C"
                "f" -> "°F"
                else -> " $unit"
            }
        }
        return text
    }
}
