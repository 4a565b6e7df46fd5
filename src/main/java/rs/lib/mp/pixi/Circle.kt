package rs.lib.mp.pixi

/**
 * A filled circle, drawn as a quad of side twice the radius centred on the object's position.
 */
class Circle : ColorQuad() {
    fun setRadius(value: Float) {
        setSize(2 * value, 2 * value)
        pivotX = value
        pivotY = value
    }
}
