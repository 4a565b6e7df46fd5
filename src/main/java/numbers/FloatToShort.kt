package numbers

/** Packs 0..1 floats into unsigned normalized 16-bit values (0 gives 0, 1 gives 0xFFFF). */
object FloatToShort {
    fun fromFloat(value: Float): Short = (value.coerceIn(0f, 1f) * 65535f + 0.5f).toInt().toShort()
}
