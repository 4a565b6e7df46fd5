package util

/** Sizes in pixels. */
object DimensionUtils {
    /** The nearest whole pixel (0 for NaN). */
    @JvmStatic
    fun toPixels(value: Float): Int = Math.round(value)

    /** A distance given in meters, in the selected unit system's distance unit, e.g. "5 km". */
    @JvmStatic
    fun formatDistance(meters: Float): String = units.UnitFormatter.formatValue("distance", meters / 1000f, true)

    /** The nearest whole pixel, as a size. */
    @JvmStatic
    fun round(value: Float): Int = Math.round(value)

    /** The nearest whole pixel (toPixels). */
    @JvmStatic
    fun toPx(value: Float): Int = toPixels(value)
}
