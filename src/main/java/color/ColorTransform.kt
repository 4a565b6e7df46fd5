package color

/** A colour transform as an object: [values] holds the multipliers and offsets (see ColorTransformUtils). */
class ColorTransform(val values: FloatArray = ColorTransformUtils.create()) {
    /** The alpha multiplier. */
    fun alpha(): Float = values[3]
}
