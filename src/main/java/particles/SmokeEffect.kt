package particles

import math.MathUtils
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SubTextureImage
import rs.lib.mp.pixi.TextureRegion
import kotlin.random.Random

/**
 * Chimney smoke: puffs of [textures] leave the origin, rise, drift with the wind, grow and fade.
 * The colder the air, the more often a puff leaves. Runs on the stage's clock while it plays.
 */
class SmokeEffect(private val textures: Array<TextureRegion>) : DisplayObjectContainer() {
    /** Plays and emits as soon as the effect is on stage. */
    var autoPlay = true

    private var play = false
    private var emitting = false
    private var temperature = 10f
    private var wind = 0f
    private var sinceEmit = 0L
    private val puffs = ArrayList<Puff>()

    private class Puff(val image: SubTextureImage) {
        var age = 0L
    }

    private val tickListener: (Any?) -> Unit = { onTick(it as Long) }

    fun isPlay(): Boolean = play

    /** Pauses or resumes the puffs in the air (and the emission). */
    fun setPlay(value: Boolean) {
        play = value
    }

    /** Starts emitting puffs. */
    fun start() {
        emitting = true
    }

    /** Stops emitting; the puffs in the air finish rising. */
    fun stop() {
        emitting = false
    }

    /** Wind speed, m/s; positive blows to the right. */
    fun getWind(): Float = wind

    fun setWind(value: Float) {
        wind = value
    }

    /** Air temperature, degrees Celsius. */
    fun setTemperature(value: Float) {
        temperature = value
    }

    /** Milliseconds between puffs: 200 at -20 °C and below, 1000 at 20 °C and above. */
    private val emitInterval: Long
        get() = (600f + MathUtils.clamp(temperature, -20f, 20f) * 20f).toLong()

    override fun doStageAdded() {
        super.doStageAdded()
        stage?.renderer?.clock?.onTick?.add(tickListener)
        if (autoPlay) {
            play = true
            emitting = true
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        stage?.renderer?.clock?.onTick?.remove(tickListener)
    }

    private fun emit() {
        if (textures.isEmpty()) return
        val image = SubTextureImage(textures[Random.nextInt(textures.size)])
        image.pivotX = image.width / 2f
        image.pivotY = image.height / 2f
        image.rotation = Random.nextFloat() * 6.2831855f
        addChild(image)
        puffs.add(Puff(image))
    }

    private fun onTick(deltaMs: Long) {
        if (!play) return
        if (emitting) {
            sinceEmit += deltaMs
            if (sinceEmit >= emitInterval) {
                sinceEmit = 0L
                emit()
            }
        }
        val dt = deltaMs / 1000f
        val i = puffs.iterator()
        while (i.hasNext()) {
            val puff = i.next()
            puff.age += deltaMs
            val t = puff.age / LIFE_MS.toFloat()
            if (t >= 1f) {
                removeChild(puff.image)
                puff.image.dispose()
                i.remove()
                continue
            }
            // Rises RISE_SPEED px/s, drifts 4 px/s per m/s of wind, grows from 0.3 to 1.5.
            puff.image.y -= RISE_SPEED * dt
            puff.image.x += wind * 4f * dt
            puff.image.scale = 0.3f + 1.2f * t
            puff.image.alpha = 1f - t
        }
    }

    override fun dispose() {
        stage?.renderer?.clock?.onTick?.remove(tickListener)
        puffs.clear()
        super.dispose()
    }

    companion object {
        private const val LIFE_MS = 4000L
        private const val RISE_SPEED = 12f
    }
}
