package physics

import kotlin.math.pow

object MathUtil {
    /** [value] rounded to [digits] digits after the point (1.23456 to 3 digits is 1.235); NaN (unknown) rounds to 0. */
    fun round(value: Float, digits: Float): Float {
        val scale = 10.0.pow(digits.toDouble())
        return (Math.round(value * scale) / scale).toFloat()
    }
}
