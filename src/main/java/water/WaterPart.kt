/*
 * Shows a landscape's water surface as a stack of sheets in one WaterLayer, which onAttach places
 * in the part's container. Subclasses fill the layer once in createSheets. While attached, each
 * clock tick hides the layer in the frozen season. Otherwise the tick lets updateMainSheet and
 * updateSheet set the sheets, then advances every sheet by the elapsed milliseconds. onAttach and
 * onDetach add and remove the same tick listener, so they must come in pairs.
 */
package water

import app.landscape2.LandscapePart
import geometry.Rect2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A water surface of a landscape: subclasses build its sheets in [createSheets] and set them from
 * the wind each frame in [updateMainSheet] and [updateSheet]; the water is hidden, frozen, in its
 * frozen season.
 */
abstract class WaterPart(path: String, anchorName: String?) : LandscapePart(path, anchorName) {
    enum class Season(val seasonId: String) {
        WINTER("winter")
    }

    /** The sheets of the surface clipped to its bounds, the main one first, with the reflection over them. */
    class WaterLayer : DisplayObjectContainer() {
        private var mainSheet: WaterSheet? = null
        val sheets = ArrayList<WaterSheet>()
        var bounds = Rect2()
            private set
        var reflection: DisplayObject? = null
            private set

        fun setReflection(value: DisplayObject) {
            reflection = value
        }

        fun setBounds(value: Rect2) {
            bounds = value
            x = value.x
            y = value.y
        }

        fun setMainSheet(sheet: WaterSheet) {
            // The old main sheet leaves both the display list and sheets. This keeps the main
            // sheet at index 0 and only once in the list.
            mainSheet?.let { removeChild(it); sheets.remove(it) }
            mainSheet = sheet
            sheets.add(0, sheet)
            // Index 0 draws the main sheet under every sheet that addSheet appends.
            addChildAt(sheet, 0)
        }

        fun getMainSheet(): WaterSheet? = mainSheet

        fun addSheet(sheet: WaterSheet) {
            sheets.add(sheet)
            addChild(sheet)
        }
    }

    val waterLayer = WaterLayer()
    private var mode = WaterMode.POND
    private var frozenSeason: Season? = null
    /**
     * NaN until set, as are nearZ and farZ.
     */
    private var reflectionZ = Float.NaN
    private var nearZ = Float.NaN
    private var farZ = Float.NaN
    protected var hasSecondSheet = false
    /**
     * One stored lambda, so onDetach removes the same listener that onAttach added.
     */
    private val tickListener: (Any?) -> Unit = { tick(context.engine.clock.deltaMs) }

    val vectorScale: Float
        get() = getPixelsPerMeter()

    /** The sun is below the horizon. */
    val isNight: Boolean
        get() = context.getPositions().sun.elevation < 0

    /**
     * With no frozen season set, the water is never frozen.
     */
    val isFrozen: Boolean
        get() = frozenSeason?.seasonId == context.seasonId

    fun setMode(value: WaterMode) {
        mode = value
    }

    fun setFrozenSeason(value: Season) {
        frozenSeason = value
    }

    fun setReflectionZ(value: Float) {
        reflectionZ = value
        // Reaches only a reflection already set; a later setReflection does not get this value.
        waterLayer.reflection?.pseudoZ = value
    }

    fun setDepthRange(near: Float, far: Float) {
        nearZ = near
        farZ = far
        waterLayer.pseudoZ = near
    }

    fun cloneSheet(sheet: WaterSheet): WaterSheet = sheet.copy()

    protected abstract fun createSheets()

    protected open fun updateSheet(msheet: WaterSheet) {}

    protected open fun updateMainSheet() {}

    override fun onAttach() {
        // Sheets are built only while the list is empty, so a second attach does not build them
        // again.
        if (waterLayer.sheets.isEmpty()) createSheets()
        if (waterLayer.parent == null) getContainer().addChild(waterLayer)
        waterLayer.isVisible = !isFrozen
        context.engine.clock.onTick.add(tickListener)
    }

    override fun onDetach() {
        context.engine.clock.onTick.remove(tickListener)
    }

    private fun tick(dt: Long) {
        waterLayer.isVisible = !isFrozen
        // Frozen sheets are not ticked, so their time stays where it was.
        if (isFrozen) return
        val main = waterLayer.getMainSheet()
        if (main != null) updateMainSheet()
        for (s in waterLayer.sheets) {
            // The main sheet was already set by updateMainSheet; every sheet, the main one too,
            // still ticks.
            if (s !== main) updateSheet(s)
            s.tick(dt)
        }
    }
}
