package color

/**
 * Colour transforms are arrays of 8 floats: red, green, blue and alpha multipliers, then red, green,
 * blue and alpha offsets (0..1). A colour c becomes c * multiplier + offset per channel.
 */
object ColorTransformUtils {
    /** The identity transform: multipliers 1, offsets 0. */
    fun create(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    /** Lights the object with the colour 0xRRGGBB: the channels are multiplied by it, with no offset. */
    fun applyLight(ct: FloatArray, color: Int) {
        ct[0] = (color shr 16 and 0xFF) / 255f
        ct[1] = (color shr 8 and 0xFF) / 255f
        ct[2] = (color and 0xFF) / 255f
        ct[3] = 1f
        ct[4] = 0f; ct[5] = 0f; ct[6] = 0f; ct[7] = 0f
    }

    fun copy(src: FloatArray?, dst: FloatArray?) {
        if (src == null || dst == null) return
        System.arraycopy(src, 0, dst, 0, 8)
    }

    /** Writes into out the transform that applies ct first and then parent. */
    fun concat(ct: FloatArray?, parent: FloatArray?, out: FloatArray?) {
        if (ct == null || parent == null || out == null) return
        for (i in 0..3) {
            val m = ct[i] * parent[i]
            val o = ct[i + 4] * parent[i] + parent[i + 4]
            out[i] = m
            out[i + 4] = o
        }
    }
}
