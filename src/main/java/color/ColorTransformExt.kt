package color

/** Makes this (set) transform paint the colour [rgb] (0xRRGGBB): multipliers 0, offsets the colour, alpha kept. */
fun FloatArray?.setColor(rgb: Int) {
    val t = checkNotNull(this)
    t[0] = 0f; t[1] = 0f; t[2] = 0f
    t[4] = (rgb shr 16 and 0xff) / 255f
    t[5] = (rgb shr 8 and 0xff) / 255f
    t[6] = (rgb and 0xff) / 255f
}

/** Applies [other] after this transform, in place. */
fun FloatArray?.multiply(other: FloatArray) = ColorTransformUtils.concat(checkNotNull(this), other)
