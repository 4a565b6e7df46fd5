package util

// Linear mapping of values between ranges
object Interpolator {

  // Maps x from x0..x1 onto y0..y1, clamped to the ends: interpolate(5, 0, 10, 0.4, 0.7) is 0.55,
  // and any x past x1 gives y1. x0 above x1 works too.
  @JvmStatic
  fun interpolate(x: Float, x0: Float, x1: Float, y0: Float, y1: Float): Float {
    if (x0 == x1) {
      return if (x < x0) y0 else y1
    }
    var t = (x - x0) / (x1 - x0)
    if (t < 0.0f) t = 0.0f
    if (t > 1.0f) t = 1.0f
    return y0 + (y1 - y0) * t
  }

  /** Sine ease-in-out: 0 at 0, 1 at 1, flat at both ends; periodic outside 0..1. */
  @JvmStatic
  fun interpolate(x: Float): Float = (0.5 - 0.5 * Math.cos(Math.PI * x)).toFloat()

  @JvmStatic
  fun toRadians(degrees: Float): Float {
    return (degrees * Math.PI / 180.0).toFloat()
  }

  /**
   * Launch schedule of a guide or reminder declined [count] times: it is offered at counts 0, 1, 2,
   * 4, 8..., so it comes back ever more rarely.
   */
  @JvmStatic
  fun shouldLaunch(count: Int): Boolean = (count and (count - 1)) == 0

  /** [interpolate] under the name the landscapes use. */
  @JvmStatic
  fun map(x: Float, x0: Float, x1: Float, y0: Float, y1: Float): Float = interpolate(x, x0, x1, y0, y1)

  /** 1 for direction 2 (right), -1 otherwise, as `DirectionUtils.sign`. */
  fun directionSign(direction: Int): Float = DirectionUtils.sign(direction)
}

/** Interpolator.interpolate, as a function. */
fun interpolate(x: Float, x0: Float, x1: Float, y0: Float, y1: Float): Float = Interpolator.interpolate(x, x0, x1, y0, y1)
