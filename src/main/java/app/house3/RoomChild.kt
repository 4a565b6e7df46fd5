package app.house3

abstract class RoomChild(val room: Room) {

    var disposed = false
        private set
    @JvmField
    protected var visible = false
    /**
     * These are set only by setColorTransforms, so reading them earlier throws.
     */
    protected lateinit var colorTransform: FloatArray
    protected lateinit var airColorTransform: FloatArray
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
        // The house's arrays are kept by reference, so later changes to them are seen here without
        // another call.
        colorTransform = ct
        airColorTransform = airCt
        onColorChanged()
    }

}
