package color

import geometry.Color2

// Color transforms are FloatArrays of 8: red, green, blue and alpha multipliers, then red, green,
// blue and alpha offsets (0..1). A colour c becomes c * multiplier + offset.
object ColorTransformUtils {

  // Multipliers 1 and alpha, offsets 0: create() leaves colours unchanged, create(0f) hides
  @JvmStatic
  @JvmOverloads
  fun create(alpha: Float = 1.0f): FloatArray {
    return floatArrayOf(1.0f, 1.0f, 1.0f, alpha, 0.0f, 0.0f, 0.0f, 0.0f)
  }

  // Copies src into dst, or into a new array when dst is null, and returns it
  @JvmStatic
  @JvmOverloads
  fun copy(src: FloatArray, dst: FloatArray? = null): FloatArray {
    val out = dst ?: FloatArray(8)
    System.arraycopy(src, 0, out, 0, 8)
    return out
  }

  // Applies a, then b: out multipliers are a's times b's, out offsets are a's offsets times b's
  // multipliers plus b's offsets. out may be a or b.
  @JvmStatic
  @JvmOverloads
  fun concat(a: FloatArray, b: FloatArray, out: FloatArray = a) {
    for (i in 0..3) {
      val m = a[i] * b[i]
      val o = a[i + 4] * b[i] + b[i + 4]
      out[i] = m
      out[i + 4] = o
    }
  }

  // A new transform whose multipliers and offsets are those of ct times the colour's r, g, b, a
  @JvmStatic
  fun multiply(ct: FloatArray, color: Color2): FloatArray {
    val out = FloatArray(8)
    for (i in 0..3) {
      out[i] = ct[i] * color.values[i]
      out[i + 4] = ct[i + 4] * color.values[i]
    }
    return out
  }

  // Multipliers set to the RGB colour (0xRRGGBB) and alpha, offsets 0
  @JvmStatic
  @JvmOverloads
  fun setColor(ct: FloatArray, color: Int, alpha: Float = 1.0f) {
    ct[0] = (color shr 16 and 0xFF) / 255.0f
    ct[1] = (color shr 8 and 0xFF) / 255.0f
    ct[2] = (color and 0xFF) / 255.0f
    ct[3] = alpha
    ct[4] = 0.0f
    ct[5] = 0.0f
    ct[6] = 0.0f
    ct[7] = 0.0f
  }

  // Blends colours toward the RGB colour by amount: 0 leaves them, 1 paints them in the colour
  @JvmStatic
  @JvmOverloads
  fun setTint(ct: FloatArray, color: Int, amount: Float = 1.0f) {
    val keep = 1.0f - amount
    ct[0] = keep
    ct[1] = keep
    ct[2] = keep
    ct[3] = 1.0f
    ct[4] = (color shr 16 and 0xFF) / 255.0f * amount
    ct[5] = (color shr 8 and 0xFF) / 255.0f * amount
    ct[6] = (color and 0xFF) / 255.0f * amount
    ct[7] = 0.0f
  }

  // A new transform t of the way from a to b: 0 gives a, 1 gives b
  @JvmStatic
  fun interpolate(a: FloatArray, b: FloatArray, t: Float): FloatArray {
    return FloatArray(8) { i -> a[i] + (b[i] - a[i]) * t }
  }

  // Multipliers from the colour's r, g, b, a, offsets 0
  @JvmStatic
  fun fromColor(color: Color2): FloatArray {
    return floatArrayOf(color.values[0], color.values[1], color.values[2], color.values[3], 0.0f, 0.0f, 0.0f, 0.0f)
  }

  /** A new identity colour transform. */
  @JvmStatic
  fun createColorTransform(): FloatArray = create()

  /** Applies a, then b, into out (concat under the name the landscape's parts use). */
  @JvmStatic
  fun multiply(a: FloatArray, b: FloatArray, out: FloatArray) = concat(a, b, out)

  /** A new identity colour transform. */
  fun newColorArray(): FloatArray = create()

  // Multipliers 1, offsets 0: leaves colours unchanged
  @JvmStatic
  fun zeroOffsets(): FloatArray = create()

  // Lit by the RGB colour [light] and blended toward the colour [tint] (0xAARRGGBB) by its alpha
  @JvmStatic
  fun fill(ct: FloatArray, light: Int, tint: Int) {
    val a = (tint ushr 24 and 0xFF) / 255.0f
    setColor(ct, light)
    for (i in 0..2) {
      val shift = 16 - 8 * i
      ct[i] *= 1.0f - a
      ct[i + 4] = (tint shr shift and 0xFF) / 255.0f * a
    }
  }

  // As create(alpha)
  @JvmStatic
  fun createTransform(alpha: Float): FloatArray = create(alpha)

  // As multiply(ct, color)
  @JvmStatic
  fun multiplyColor(ct: FloatArray, color: Color2): FloatArray = multiply(ct, color)
  /** Gives [dst] the colour transform [src]. */
  fun applyColorTransform(src: FloatArray, dst: FloatArray) {
    copy(src, dst)
  }
}
