package particles

import random.RandomSource
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SubTextureImage
import rs.lib.mp.pixi.TextureRegion
import geometry.Point2
import time.Timer
import util.Bounds
import kotlin.math.cos
import kotlin.math.sin

/**
 * Puffs of smoke or steam. While [emitting], every [minInterval] to [maxInterval] ms (divided by
 * [rate]) it sends a puff, one of [textures], from where it stands into [puffContainer]: the puff
 * rises at an angle from [angleRange] (radians off the vertical), grows through [sizeRange] (its
 * own pixels, times its scale), drifts with the wind ([windSpeed] m/s towards [windDirection]) and
 * by [driftX]/[driftY] (pixels a second) and fades from [opacity] out. Time runs while [play] is on.
 */
class SmokeEmitter(private val textures: Array<TextureRegion>, private val puffContainer: DisplayObjectContainer) : DisplayObjectContainer() {
    var windSpeed = 0f
    var windDirection = 0f
    var driftX = 0f
    var driftY = 0f
    var emitting = true
    var rate = 1f
    var minInterval = 300L
    var maxInterval = 600L
    var sizeRange = Bounds(10f, 40f)
    var angleRange = Bounds(-0.2f, 0.2f)
    var opacity = 0.6f

    private val puffs = DisplayObjectContainer().apply { name = "puffs" }
    private val timer = Timer(33)
    private var nextPuff = 0L

    private class Puff(val image: SubTextureImage, val vx: Float, val vy: Float, val startScale: Float, val endScale: Float) {
        var age = 0L
    }

    private val live = ArrayList<Puff>()

    var play = false
        set(value) {
            field = value
            if (value && puffs.parent != null) timer.start() else timer.stop()
        }

    init {
        timer.onTick.add { _: Any? -> tick(timer.deltaMs) }
    }

    /** The display the puffs are in, whose colour transform tints them. */
    fun requireDisplay(): DisplayObjectContainer = puffs

    fun start() {
        if (puffs.parent == null) puffContainer.addChild(puffs)
        if (play) timer.start()
    }

    private fun tick(dt: Long) {
        if (emitting && rate > 0f && textures.isNotEmpty()) {
            nextPuff -= dt
            if (nextPuff <= 0) {
                emit()
                nextPuff = ((minInterval + RandomSource.nextFloat() * (maxInterval - minInterval)) / rate).toLong()
            }
        }
        val wind = if (windDirection.isNaN()) 0f else windSpeed * WIND_PIXELS * cos(windDirection)
        val iterator = live.iterator()
        while (iterator.hasNext()) {
            val puff = iterator.next()
            puff.age += dt
            val k = puff.age.toFloat() / LIFE
            if (k >= 1f) {
                puffs.removeChild(puff.image)
                iterator.remove()
                continue
            }
            val image = puff.image
            image.x += (puff.vx + (driftX + wind) * scaleX) * dt / 1000f
            image.y += (puff.vy + driftY * scaleY) * dt / 1000f
            image.scale = puff.startScale + (puff.endScale - puff.startScale) * k
            image.alpha = opacity * (1f - k)
        }
    }

    private fun emit() {
        val texture = textures[(RandomSource.nextFloat() * textures.size).toInt().coerceAtMost(textures.size - 1)]
        val image = SubTextureImage(texture)
        image.pivotX = image.width / 2 / image.scale
        image.pivotY = image.height / 2 / image.scale
        val p = puffs.globalToLocal(localToGlobal(Point2(0f, 0f)))
        image.x = p.values[0]
        image.y = p.values[1]
        val width = image.width / image.scale
        val angle = angleRange.min + RandomSource.nextFloat() * (angleRange.max - angleRange.min)
        val speed = RISE * scaleY
        puffs.addChild(image)
        live.add(Puff(image, speed * sin(angle), -speed * cos(angle), sizeRange.min * scaleX / width, sizeRange.max * scaleX / width))
    }

    override fun doDispose() {
        timer.stop()
        puffs.removeFromParent()
        live.clear()
        super.doDispose()
    }

    private companion object {
        /** How long a puff lives, ms. */
        const val LIFE = 3000f
        /** How fast a puff leaves, pixels a second before the emitter's scale. */
        const val RISE = 40f
        /** Pixels a second a puff drifts for each m/s of wind. */
        const val WIND_PIXELS = 10f
    }
}
