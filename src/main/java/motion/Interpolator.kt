package motion

/**
 * An easing curve: maps animation progress to the value applied.
 */
fun interface Interpolator {
    fun interpolate(value: Float): Float
}
