package rs.lib.mp.pixi

/** A display object with a size of its own that can be set. */
interface Shape {
    var width: Float
    var height: Float

    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }
}
