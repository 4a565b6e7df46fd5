package color

import geometry.Vector3

/** Conversions of packed colours. */
object ColorConverter {
    /** 0xRRGGBB as red, green and blue in 0..1. */
    fun toRgb(color: Int): Vector3 =
        Vector3((color shr 16 and 0xFF) / 255f, (color shr 8 and 0xFF) / 255f, (color and 0xFF) / 255f)
}
