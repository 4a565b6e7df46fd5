package app.sky

import color.ColorAlpha
import kotlin.math.exp

/**
 * The colour of the air between the viewer and a point [distance] meters away: light haze whose
 * alpha grows with distance (1 - e^(-distance / visibility)).
 */
class ColorTimeline {
    /** Meters at which the haze reaches 1 - 1/e. */
    var visibility: Float = 20000f

    var color: Int = 0xFFFFFF

    fun fillColor(distance: Float, out: ColorAlpha) {
        out.color = color
        out.alpha = 1f - exp(-distance / visibility)
    }
}
