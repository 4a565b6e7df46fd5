package math

import geometry.Point2

// Small numeric helpers for animation timing
object MathUtils {

  // Where x lies between from and to, as 0..1 clamped: progress(0.5, 0, 2) is 0.25. from above to
  // counts down, so progress(0.95, 1, 0.9) is 0.5.
  @JvmStatic
  fun progress(x: Float, from: Float, to: Float): Float {
    if (from == to) {
      return if (x < from) 0.0f else 1.0f
    }
    return clamp((x - from) / (to - from), 0.0f, 1.0f)
  }

  // Smooth 0..1 ramp (3t^2 - 2t^3) of x between edge0 and edge1
  @JvmStatic
  fun smoothStep(x: Float, edge0: Float, edge1: Float): Float {
    val t = progress(x, edge0, edge1)
    return t * t * (3.0f - 2.0f * t)
  }

  /** Clamps [value] to 0..[max]. */
  fun clamp(value: Float, max: Float): Float = clamp(value, 0f, max)

  @JvmStatic
  fun clamp(value: Float, min: Float, max: Float): Float {
    if (value < min) return min
    if (value > max) return max
    return value
  }

  // Area under the straight segment from a to b down to y = 0 (x as time, y as speed gives the
  // distance covered): segmentArea((0.4, 2), (0.8, 0)) is 0.4.
  @JvmStatic
  fun segmentArea(a: Point2, b: Point2): Float {
    return (b.x - a.x) * (a.y + b.y) / 2.0f
  }

  // Distance between the points (x1, y1) and (x2, y2)
  @JvmStatic
  fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
    return kotlin.math.hypot(x2 - x1, y2 - y1)
  }

  /** A time that is not set (Clock's NaN). */
  fun isNaN(value: Long): Boolean = time.Clock.isNaN(value)

  // Where x lies between from and to (the inverse of a linear interpolation), as progress does
  @JvmStatic
  fun inverseProgress(x: Float, from: Float, to: Float): Float = progress(x, from, to)
  /** The angle (radians) [t] of the way from [a] to [b], turning the short way round. */
  fun lerpAngle(a: Float, b: Float, t: Float): Float {
    val twoPi = (2.0 * Math.PI).toFloat()
    var d = (b - a) % twoPi
    if (d > Math.PI) d -= twoPi
    if (d < -Math.PI) d += twoPi
    return a + d * t
  }
}
