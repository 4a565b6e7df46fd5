package graphics

import kotlin.math.PI
import kotlin.math.sin

/** Colour values that change in time. */
object ColorConverter {
    /**
     * A pulse between 1 - [depth] and 1 at [time] seconds, [perMinute] waves a minute (60: one a second), used as an
     * alpha that blinks.
     */
    @JvmStatic
    fun wave(time: Float, perMinute: Float, depth: Float): Float =
        1f - depth + depth * (0.5f + 0.5f * sin(2.0 * PI * time * perMinute / 60.0).toFloat())
}
