package motion

import kotlin.math.abs
import kotlin.math.sqrt

/** Wind formulas for swaying landscape objects. */
object WindMath {
    /** Sway amplitude in radians for a wind speed (m/s): [degreesPerRootSpeed] degrees per square root of the speed. */
    fun computeShift(speed: Float, degreesPerRootSpeed: Float): Float {
        return degreesPerRootSpeed * sqrt(abs(speed)) * (Math.PI / 180.0).toFloat()
    }
}
