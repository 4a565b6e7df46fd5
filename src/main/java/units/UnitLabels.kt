package units

import i18n.Localizer

/** The label shown after a value for each unit id of the unit systems. */
object UnitLabels {
    private val labels = mapOf(
        "c" to "°C", "f" to "°F", "mps" to "m/s", "kmh" to "km/h", "mph" to "mph", "knots" to "kn",
        "hPa" to "hPa", "inHg" to "inHg", "mmHg" to "mmHg", "km" to "km", "mile" to "mi", "mm" to "mm",
        "cm" to "cm", "in" to "in"
    )

    fun getLabel(unit: String): String = Localizer.translate(labels[unit] ?: unit)
}
