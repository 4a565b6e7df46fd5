/*
 * Holds a 3D offset whose coordinates stay NaN until set; of sets all three, while ofXZ leaves
 * posY as NaN.
 */
package app.landscape2

class Offset3() {
    @JvmField
    var posX = Float.NaN
    @JvmField
    var posY = Float.NaN
    @JvmField
    var posZ = Float.NaN
    private var pending = Float.NaN

    companion object {
        fun of(x:Float, y: Float, z:Float) = Offset3().also {
            it.posX = x
            it.posY = y
            it.posZ = z
        }
        fun ofXZ(x:Float, z:Float) = Offset3().also {
            it.posX = x
            it.posZ = z
        }
    }
}
