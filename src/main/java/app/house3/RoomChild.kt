/*
 * Base for objects drawn inside a Room: subclasses load and unload their graphics and react to
 * visibility and color changes. setVisible calls its hook only on a real change, while
 * setColorTransforms calls its hook every time.
 */
package app.house3

abstract class RoomChild(val room: Room) {

    var disposed = false
        private set
    @JvmField
    protected var visible = false
    /**
     * Identity until setColorTransforms gives the house's arrays (a lit room may show before).
     */
    protected var colorTransform: FloatArray = color.ColorTransformUtils.create()
    protected var airColorTransform: FloatArray = color.ColorTransformUtils.create()
    val house get() = room.house

    abstract fun load()
    abstract fun unload()
    fun setVisible(value: Boolean) {
        if (visible == value) return
        visible = value
        onVisibilityChanged(value)
    }

    protected abstract fun onVisibilityChanged(value: Boolean)
    protected abstract fun onColorChanged()

    open fun dispose() {
        disposed = true
    }

    fun setColorTransforms(
        ct: FloatArray,
        airCt: FloatArray,
    ) {
        // Keeps the caller's arrays by reference rather than copying them, so a house passing its
        // own arrays shares them with every child.
        colorTransform = ct
        airColorTransform = airCt
        onColorChanged()
    }

}
