package geometry

// Four floats: an RGBA colour, or any 4-value quantity (texture coordinates, a 2x2 matrix)
class Color2(r: Float, g: Float, b: Float, a: Float) {

  val values: FloatArray = floatArrayOf(r, g, b, a)

  constructor(rgb: Vector3, a: Float) : this(rgb.x, rgb.y, rgb.z, a)

  // A copy of the values in r, g, b, a order
  fun toRgbaArray(): FloatArray {
    return this.values.copyOf()
  }

  override fun toString(): String {
    return "r:" + this.values[0] + " g:" + this.values[1] + " b:" + this.values[2] + " a:" + this.values[3]
  }
}
