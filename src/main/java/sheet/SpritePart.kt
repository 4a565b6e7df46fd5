package sheet

import app.landscape2.LandscapePart
import geometry.Rect2
import rs.lib.mp.pixi.DisplayObjectContainer
import scene.UpdateDelta

/**
 * A landscape part of moving water sheets (a river, a sea) in [sheetContainer], which is clipped
 * to the water's rectangle: subclasses create the sheets, tune them by the weather, and still them
 * under snow and ice. The sheets move while the landscape plays.
 */
abstract class SpritePart(path: String, anchorName: String?) : LandscapePart(path, anchorName) {
    val sheetContainer = SheetContainer()
    private var layer = 0
    private var width = 0f
    private var height = 0f
    private val tickListener: (Any?) -> Unit = { tick(context.engine.clock.deltaMs) }

    /** Whether the sheets have reflections (off on limited devices). */
    val hasReflection: Boolean get() = !app.landscape2.Landscape.isLite()

    class SheetContainer : DisplayObjectContainer() {
        @JvmName("setClipRectValue")
        fun setClipRect(r: Rect2) {
            clipRect = r
        }

        val sheets: List<SheetActor> get() = children.filterIsInstance<SheetActor>()

        fun last(): SheetActor? = sheets.lastOrNull()

        fun addChildAt(child: SheetActor) = addChildAt(child, 0)
    }

    fun setLayer(value: Int) {
        layer = value
    }

    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    protected abstract fun createChildren()

    protected abstract fun updateSheet(msheet: SheetActor)

    protected open fun updateSnow() {}

    protected fun isSnowy(): Boolean = context.seasonId == "winter"

    protected fun createReflection(sheet: SheetActor): SheetActor = sheet.copy().also { it.scaleY = -sheet.scaleY }

    override fun onAttach() {
        getContainer().addChild(sheetContainer)
        createChildren()
        refreshSheets()
        context.engine.clock.onTick.add(tickListener)
    }

    override fun onDetach() {
        context.engine.clock.onTick.remove(tickListener)
        sheetContainer.removeChildren()
        sheetContainer.parent?.removeChild(sheetContainer)
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all || delta.weather || delta.season) refreshSheets()
    }

    private fun refreshSheets() {
        sheetContainer.sheets.forEach { updateSheet(it) }
        if (isSnowy()) updateSnow()
    }

    private fun tick(dt: Long) {
        if (!isPlaying()) return
        sheetContainer.sheets.forEach { it.tick(dt) }
    }
}
