package geometry

/** Four floats: a colour as red, green, blue and alpha in 0..1, or a 2x2 matrix read column by column. */
class Color2(r: Float, g: Float, b: Float, a: Float) {
    val values = floatArrayOf(r, g, b, a)

    constructor(rgb: Vector3, a: Float) : this(rgb.data[0], rgb.data[1], rgb.data[2], a)
}
