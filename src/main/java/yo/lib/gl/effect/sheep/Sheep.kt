/*
 * Keeps a sheep's place in pasture units and turns it into pixels on each move: the flock's vector
 * scale, then the projector when one is set. The flock calls tick with elapsed milliseconds; the
 * sheep counts down a wait, picks a random point of the pasture, walks there, then waits again.
 * moveTo places it and starts a first wait of up to 20 s.
 */
package yo.lib.gl.effect.sheep

import app.landscape2.LandscapeView
import random.RandomSource
import rs.lib.mp.gl.actor.ActorProjector
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite
import kotlin.math.hypot

/**
 * A grazing sheep: it stands a while, then walks to another point of the pasture at 0.3 m/s.
 * Its place is kept in pasture units; the flock's vector scale gives pixels.
 */
class Sheep(private val flock: SheepFlock, private val view: LandscapeView, shape: Sprite) : DisplayObjectContainer() {
    var worldX = 0f
        private set
    var worldY = 0f
        private set
    private var targetX = 0f
    private var targetY = 0f
    private var waitMs = 0L
    private var baseScale = 1f
    private var actorProjector: ActorProjector? = null

    init {
        addChild(shape)
    }

    @JvmName("setScaleValue")

    fun setScale(value: Float) {
        baseScale = value
        scaleX = value
        scaleY = value
    }

    fun setProjector(value: ActorProjector) {
        actorProjector = value
    }

    fun moveTo(x: Float, y: Float) {
        worldX = x
        worldY = y
        targetX = x
        targetY = y
        waitMs = (RandomSource.nextFloat() * 20000).toLong()
        place()
    }

    private fun place() {
        val s = flock.vectorScale
        val p = actorProjector
        // Without a projector, pasture units only scale to pixels.
        this.x = p?.projectX(worldX * s) ?: (worldX * s)
        this.y = p?.projectY(worldY * s) ?: (worldY * s)
        // Walking left, the sheep faces left.
        if (targetX != worldX) scaleX = if (targetX < worldX) -baseScale else baseScale
    }

    fun tick(dt: Long) {
        if (waitMs > 0) {
            waitMs -= dt
            // The new target is set here, but walking starts on the next tick.
            if (waitMs <= 0) {
                val (x, y) = flock.area.randomPoint()
                targetX = x
                targetY = y
            }
            return
        }
        // Example: 0.3 m/s, 100 px/m, vector scale 2, dt 16 ms gives 0.3 × 100 / 2 × 0.016 = 0.24
        // units.
        val step = SPEED_METERS_PER_SECOND * view.getPixelsPerMeter() / flock.vectorScale * dt / 1000f
        val d = hypot(targetX - worldX, targetY - worldY)
        // Snapping to the target stops an overshoot; the next wait is 5 to 30 s.
        if (d <= step) {
            worldX = targetX
            worldY = targetY
            waitMs = 5000L + (RandomSource.nextFloat() * 25000).toLong()
        } else {
            worldX += (targetX - worldX) / d * step
            worldY += (targetY - worldY) / d * step
        }
        place()
    }

    companion object {
        private const val SPEED_METERS_PER_SECOND = 0.3f
    }
}
