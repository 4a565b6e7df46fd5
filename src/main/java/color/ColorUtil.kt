package color

/** Conversions of 0xRRGGBB colours to hue, saturation and lightness. */
object ColorUtil {
    /** A colour as hue, saturation and lightness, each 0..1. */
    class Hsl {
        var hue = 0f
            private set
        var saturation = 0f
            private set
        var lightness = 0f
            private set

        fun setHue(value: Float) {
            hue = value
        }

        fun setSaturation(value: Float) {
            saturation = value
        }

        fun setLightness(value: Float) {
            lightness = value
        }
    }

    /**
     * Makes [out] paint in [color]: multipliers its red, green and blue, alpha its alpha byte
     * (0xAARRGGBB; a colour given as 0xRRGGBB is opaque).
     */
    fun computeTransform(color: Int, out: ColorTransform) {
        val alpha = color ushr 24
        ColorTransformUtils.setColor(out.values, color, if (alpha == 0) 1f else alpha / 255f)
    }

    /** Writes the hue, saturation and lightness of [color] into [out]. */
    fun toHsl(color: Int, out: Hsl) {
        val r = (color shr 16 and 0xff) / 255f
        val g = (color shr 8 and 0xff) / 255f
        val b = (color and 0xff) / 255f
        val max = maxOf(r, g, b)
        val min = minOf(r, g, b)
        val l = (max + min) / 2
        val d = max - min
        var h = 0f
        var s = 0f
        if (d != 0f) {
            s = if (l > 0.5f) d / (2 - max - min) else d / (max + min)
            h = when (max) {
                r -> (g - b) / d + (if (g < b) 6 else 0)
                g -> (b - r) / d + 2
                else -> (r - g) / d + 4
            } / 6
        }
        out.setHue(h)
        out.setSaturation(s)
        out.setLightness(l)
    }
}
