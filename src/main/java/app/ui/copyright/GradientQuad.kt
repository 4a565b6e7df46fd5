package app.ui.copyright

import rs.lib.mp.pixi.ColorQuad

/**
 * The copyright bar's background: a quad fading from transparent at its start edge to
 * [gradientAlpha] at its end edge. Direction 1 fades left to right, 2 right to left, 3 top to
 * bottom, 4 bottom to top. Gradient stops of 0 and 0 turn the fade off (plain quad).
 */
class GradientQuad : ColorQuad() {
    private var direction = 1

    /** Share of the length that fades in, then the share that stays solid; they add up to 1. */
    val gradientStops = floatArrayOf(0f, 0f)

    /** Alpha at the solid end of the fade. */
    var gradientAlpha = 0.5f

    fun setDirection(value: Int) {
        direction = value
        invalidateColorTransform()
    }

    override fun updateColorTransform() {
        super.updateColorTransform()
        if (gradientStops[0] == 0f && gradientStops[1] == 0f) return
        // Corners run clockwise from the top left; the two on the start edge are transparent.
        val start = when (direction) {
            1 -> intArrayOf(0, 3)
            2 -> intArrayOf(1, 2)
            3 -> intArrayOf(0, 1)
            else -> intArrayOf(2, 3)
        }
        for (i in 0..3) colors[i * 4 + 3] *= if (i in start) 0f else gradientAlpha
    }
}
