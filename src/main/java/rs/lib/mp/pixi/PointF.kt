/*
 * Mutable 2D float point that can copy another point's coordinates.
 */
package rs.lib.mp.pixi

class PointF constructor(@JvmField var x: Float = 0f, @JvmField var y: Float = 0f) {
    fun copyFrom(ob: PointF) {
        x = ob.x
        y = ob.y
    }
}
