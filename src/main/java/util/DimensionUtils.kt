package util

/** Sizes in pixels. */
object DimensionUtils {
    /** The nearest whole pixel (0 for NaN). */
    @JvmStatic
    fun toPixels(value: Float): Int = Math.round(value)
}
