package util

object MathUtil {
    /** [value] mapped linearly from [from1]..[to1] onto [from2]..[to2] (not clamped). */
    @JvmStatic
    fun map(value: Float, from1: Float, to1: Float, from2: Float, to2: Float): Float =
        from2 + (value - from1) * (to2 - from2) / (to1 - from1)
}
