package yo.lib.gl.effect.fir

import rs.lib.mp.pixi.DisplayObjectContainer
import kotlin.math.sin

/**
 * A fir tree of the landscape's picture: its branches (the container's children) sway with the
 * wind while it plays, and take the light of the moment (snow colours in winter, lit at night).
 */
class Fir(private val tree: DisplayObjectContainer, stageX: Float, private val isWinter: Boolean, private var isNight: Boolean) {
    var windSpeedMs = Float.NaN
    private var play = false
    private var phase = stageX / 100f
    private val tickListener: (Any?) -> Unit = { tick() }
    private val clock = tree.stage?.renderer?.clock

    init {
        clock?.onTick?.add(tickListener)
    }

    fun setPlay(value: Boolean) {
        play = value
    }

    fun updateLight(base: FloatArray, snow: FloatArray, light: FloatArray, night: Boolean) {
        isNight = night
        tree.setColorTransform(if (isWinter) snow else base)
        tree.getChildByNameOrNull("light")?.setColorTransform(light)
    }

    /** Up to 3 degrees at 20 m/s, one sway a second or so. */
    private fun tick() {
        if (!play || windSpeedMs.isNaN()) return
        phase += (clock?.deltaMs ?: 0L) / 1000f * 2f * Math.PI.toFloat()
        val amplitude = (windSpeedMs / 20f).coerceIn(0f, 1f) * 3f * Math.PI.toFloat() / 180f
        tree.children.forEachIndexed { i, branch -> branch.rotation = amplitude * sin(phase + i) }
    }

    fun dispose() {
        clock?.onTick?.remove(tickListener)
    }
}
