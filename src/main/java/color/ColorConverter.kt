package color

import geometry.Vector3

/** Conversions of packed colours. */
object ColorConverter {
    /** 0xRRGGBB as red, green and blue in 0..1. */
    fun toRgb(color: Int): Vector3 =
        Vector3((color shr 16 and 0xFF) / 255f, (color shr 8 and 0xFF) / 255f, (color and 0xFF) / 255f)

    /** [a] blended toward [b] by [t] (0 gives a, 1 gives b), channel by channel; 0xRRGGBB. */
    fun blend(a: Int, b: Int, t: Float): Int {
        fun ch(shift: Int): Int {
            val x = a shr shift and 0xFF
            val y = b shr shift and 0xFF
            return (x + (y - x) * t + 0.5f).toInt().coerceIn(0, 255) shl shift
        }
        return ch(16) or ch(8) or ch(0)
    }

    /** A light flicker factor at [time] seconds: a sine of [frequency] radians per second dimming by up to [amount] (1 - amount..1). */
    fun flicker(time: Float, frequency: Float, amount: Float): Float =
        1f - amount * (0.5f + 0.5f * kotlin.math.sin(time * frequency))

    /** Daylight brightness 0..1 for a sun elevation in degrees: 0 below -6 (civil twilight), 1 above 6. */
    fun toBrightness(sunElevation: Float): Float = ((sunElevation + 6f) / 12f).coerceIn(0f, 1f)

    /** 0xRRGGBB with [alpha] (0..1) as its top byte: 0xAARRGGBB. */
    fun withAlpha(color: Int, alpha: Float): Int =
        ((alpha.coerceIn(0f, 1f) * 255 + 0.5f).toInt() shl 24) or (color and 0xFFFFFF)

    /** A glow's strength [time] seconds in: from [from] up to 1 over [duration] seconds, then 1. */
    fun interpolate(time: Float, duration: Float, from: Float): Float = from + (1f - from) * (time / duration).coerceIn(0f, 1f)
}
