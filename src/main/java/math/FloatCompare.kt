package math

import kotlin.math.abs

/** Float comparison that ignores rounding noise; two NaNs are equal. */
object FloatCompare {
    private const val EPSILON = 1e-4f

    @JvmStatic
    fun approxEquals(a: Float, b: Float): Boolean {
        if (a.isNaN() || b.isNaN()) return a.isNaN() && b.isNaN()
        return a == b || abs(a - b) < EPSILON
    }

    @JvmStatic
    fun equal(a: Float, b: Float): Boolean = approxEquals(a, b)
}
