package rs.lib.mp.pixi

import color.ColorTransformUtils

/**
 * A filled rectangle from (0, 0) to (width, height), white until coloured. Its colour comes from
 * its colour transform combined with its ancestors' (color sets a flat colour), its opacity from
 * alpha.
 */
open class ColorQuad : DisplayObject(), Shape {
    /** Corner positions x, y, clockwise from the top left. */
    val positions = FloatArray(8)

    /** Red, green, blue and alpha of each corner, in the order of positions. */
    val colors = FloatArray(16) { 1f }

    private var composite: FloatArray? = null

    override var width: Float = 0f
        set(value) {
            field = value
            updatePositions()
        }

    override var height: Float = 0f
        set(value) {
            field = value
            updatePositions()
        }

    init {
        isRenderable = true
    }

    override fun updateColorTransform() {
        val own = colorTransform
        val inherited = parent?.compositeColorTransform
        val ct = when {
            own == null -> inherited
            inherited == null -> own
            else -> {
                val out = composite ?: ColorTransformUtils.create().also { composite = it }
                ColorTransformUtils.concat(own, inherited, out)
                out
            }
        }
        isColorTransformInvalid = false
        for (i in 0..3) {
            for (c in 0..3) {
                // White transformed: the multiplier plus the offset of each channel.
                colors[i * 4 + c] = if (ct == null) 1f else (ct[c] + ct[c + 4]).coerceIn(0f, 1f)
            }
        }
    }

    private fun updatePositions() {
        positions[2] = width
        positions[4] = width
        positions[5] = height
        positions[7] = height
    }

    /** Sets width and height at once, in whole pixels. */
    fun resize(w: Int, h: Int) {
        width = w.toFloat()
        height = h.toFloat()
    }
}
