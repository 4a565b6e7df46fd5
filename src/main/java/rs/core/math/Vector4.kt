/*
 * Stores four components in one float array that the x, y, z and w properties and the two pair
 * properties read and write.
 */
package rs.core.math

import geometry.Point2

/** Four floats: a position pair (x, y) and a second pair (z, w), kept in [data]. */
class Vector4(x: Float, y: Float, z: Float, w: Float) {
    constructor(value: Float) : this(value, value, value, value)

    val data = floatArrayOf(x, y, z, w)

    var x: Float
        get() = data[0]
        set(value) { data[0] = value }
    var y: Float
        get() = data[1]
        set(value) { data[1] = value }
    var z: Float
        get() = data[2]
        set(value) { data[2] = value }
    var w: Float
        get() = data[3]
        set(value) { data[3] = value }

    /**
     * The getters build a new Point2 on each call, and the setters copy its x and y into the
     * array.
     */
    var xy: Point2
        get() = Point2(x, y)
        set(value) { x = value.x; y = value.y }
    var zw: Point2
        get() = Point2(z, w)
        set(value) { z = value.x; w = value.y }

    fun copy(): Vector4 = Vector4(x, y, z, w)

    operator fun times(other: Vector4): Vector4 = Vector4(x * other.x, y * other.y, z * other.z, w * other.w)

    /**
     * Equality and the hash follow the array contents element by element, as Arrays.equals does,
     * so NaN equals NaN and 0f differs from -0f.
     */
    override fun equals(other: Any?): Boolean = other is Vector4 && data.contentEquals(other.data)

    override fun hashCode(): Int = data.contentHashCode()

    override fun toString(): String = "Vector4(${data.joinToString()})"
}
