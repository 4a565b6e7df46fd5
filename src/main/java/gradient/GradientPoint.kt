package gradient

/**
 * One point of a colour gradient: colour (0xRRGGBB) and alpha at a position 0..255. The sky data
 * also gives each point an interpolation mode and a tag, which the program does not read.
 */
class GradientPoint(var color: Int, var position: Float, var alpha: Float, mode: Int = 0, tag: Any? = null) {
    fun copy(): GradientPoint = GradientPoint(color, position, alpha)

    override fun toString(): String = "#" + Integer.toHexString(color) + " at " + position + ", alpha=" + alpha
}
