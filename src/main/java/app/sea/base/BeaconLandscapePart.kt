package app.sea.base

import app.landscape2.LandscapePart
import geometry.Rect2
import rs.lib.mp.pixi.DisplayObjectContainer
import scene.UpdateDelta

/**
 * A landscape part of sea water at [path], hung before [anchorName] of its parent's picture: its
 * wave sheets (made by [createWaves]) lie in [waveContainer], clipped to the water's rectangle,
 * and move while the landscape plays; subclasses tune them by the wind ([updateWaveSheet] for
 * each, [updateLastSheet] for the farthest) whenever the weather changes. At night the moon's
 * path on the water is a sheet of its own.
 */
abstract class BeaconLandscapePart(path: String, anchorName: String?) : LandscapePart(path, anchorName) {
    private val waves = WaveContainer()
    /** The depth range the waves span. */
    var waveRange = util.Bounds(0f, 0f)
        private set
    private val tickListener: (Any?) -> Unit = { tick(context.engine.clock.deltaMs) }

    /** Whether the water shows the moon's path (off on limited devices). */
    val hasMoon: Boolean get() = !app.landscape2.Landscape.isLite()

    class WaveContainer : DisplayObjectContainer() {
        private val moonSheets = ArrayList<WaveSheet>()

        val sheets: List<WaveSheet> get() = children.filterIsInstance<WaveSheet>()

        @JvmName("setBoundsValue")
        fun setBounds(r: Rect2) {
            clipRect = r
        }

        fun addWaveSheet(sheet: WaveSheet) = addChild(sheet)

        fun addMoonSheet(sheet: WaveSheet) {
            moonSheets.add(sheet)
            addChild(sheet)
        }

        /** The farthest sheet: the last added that is not the moon's. */
        fun lastSheet(): WaveSheet? = sheets.lastOrNull { it !in moonSheets }

        fun isMoonSheet(sheet: WaveSheet): Boolean = sheet in moonSheets

        fun clear() {
            moonSheets.clear()
            removeChildren()
        }
    }

    fun waveContainer(): WaveContainer = waves

    /** The depth range of the waves, from [near] to [far]. */
    fun setWaveRange(near: Float, far: Float) {
        waveRange = util.Bounds(near, far)
    }

    protected fun createMoonSheet(sheet: WaveSheet): WaveSheet = sheet.copy()

    protected abstract fun createWaves()

    protected abstract fun updateWaveSheet(sheet: WaveSheet)

    protected abstract fun updateLastSheet()

    override fun onAttach() {
        getContainer().addChild(waves)
        createWaves()
        refreshSheets()
        context.engine.clock.onTick.add(tickListener)
    }

    override fun onDetach() {
        context.engine.clock.onTick.remove(tickListener)
        waves.clear()
        waves.parent?.removeChild(waves)
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all || delta.weather || delta.light) refreshSheets()
    }

    override fun onSetVisible(visible: Boolean) {
        waves.isVisible = visible
    }

    private fun refreshSheets() {
        val night = context.weather.isNight()
        for (sheet in waves.sheets) {
            if (waves.isMoonSheet(sheet)) {
                sheet.isVisible = night
                continue
            }
            updateWaveSheet(sheet)
        }
        updateLastSheet()
    }

    private fun tick(dt: Long) {
        if (!isPlaying()) return
        waves.sheets.forEach { it.tick(dt) }
    }
}
