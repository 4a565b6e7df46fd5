package units

/** The selected unit system and values formatted in it, as the weather info widgets name them. */
object UnitManager {
    fun formatValue(aspect: String, value: Float, withUnit: Boolean): String = UnitFormatter.formatValue(aspect, value, withUnit)

    fun getUnitSystem(): UnitSystem = UnitSystems.getSelected()
}
