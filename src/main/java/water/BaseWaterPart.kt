package water

import rs.lib.mp.pixi.DisplayObject

/**
 * A water part under the names the river's layer uses: [getSheets] is the water layer,
 * [setupWaterSheets] builds its sheets and [updateSheetAnim] sets the main sheet each frame.
 */
abstract class BaseWaterPart(path: String, anchorName: String?) : WaterPart(path, anchorName) {
    /** The water's clip: the part's sprite. */
    val waterClip: DisplayObject?
        get() = sprite

    fun getSheets(): WaterLayer = waterLayer

    fun setWaterType(type: WaterType) = setMode(type)

    @JvmName("isFrozenNow")
    fun isFrozen(): Boolean = isFrozen

    fun copySheet(sheet: WaterSheet): WaterSheet = cloneSheet(sheet)

    fun setDistanceRange(near: Float, far: Float) = setDepthRange(near, far)

    fun setReflectionDistance(value: Float) = setReflectionZ(value)

    protected abstract fun setupWaterSheets()

    override fun createSheets() = setupWaterSheets()

    protected open fun updateSheetAnim() {}

    override fun updateMainSheet() = updateSheetAnim()
}
