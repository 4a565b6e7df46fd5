/*
 * Base class for street creatures that can play a random sound and do a one-shot vertical hop. The
 * sound is panned by screen x and its volume drops with depth. The hop is driven by tick.
 * startBounce stores the current worldY as the rest height. Each later tick waits out the delay,
 * moves the creature along the arc, and snaps it back to the rest height when the hop ends. The
 * duration, delay and height setters are read on every tick, so changing them mid-hop alters that
 * hop.
 */
package app.street.creature

import creature.Creature
import random.RandomUtil
import kotlin.math.abs

abstract class StreetCreature(private val streetCreatureContext: StreetCreatureContext) :
    Creature(streetCreatureContext) {
    override var scale = 1f
    private var bouncing: Boolean = false
    private var bounceElapsed: Float = 0f
    private var baseWorldY: Float = 0f
    private var bounceHeight = 40f
    private var bounceDuration = 250f
    private var bounceDelay = 0f
    var spriteNames: Array<String>? = null

    fun getStreetLife() = streetCreatureContext.streetLife


    /**
     * Picks one entry of spriteNames, adds the "core/" prefix and plays it through the landscape's
     * sound manager. Does nothing if the manager or the names are null. With referenceDistance 10,
     * worldZ 20 and scale 1, the volume is 1 × 100 / 400 = 0.25.
     */
    protected fun drawSprite() {
        val b = landscapeView.landscapeContext.soundManager ?: return
        val names = spriteNames ?: return
        val d = RandomUtil.pick(names) as String

        val e = this.scale
        // Volume falls off with the square of the distance from the reference depth
        val s = if (!java.lang.Float.isNaN(getStreetLife().referenceDistance)) {
            this.scale * (getStreetLife().referenceDistance * getStreetLife().referenceDistance / (worldZ * worldZ))
        } else e
        // Pan from -1 (left edge) to 1 (right edge)
        val c = ((screenX / (landscapeView.viewWidth))) * 2 - 1

        // Clamps the volume to 0..1 and the pan to -1..1, so a creature beyond a screen edge pans
        // fully to that side.
        val b0 = 1f.coerceAtMost(0f.coerceAtLeast(s))
        val c0 = 1f.coerceAtMost((-1f).coerceAtLeast(c))
        val e0 = "core/" + d
        b.play(e0, b0, c0)

    }

    fun setBounceDuration(value: Float) {
        bounceDuration = value
    }

    fun setBounceDelay(value: Float) {
        bounceDelay = value
    }

    fun setBounceHeight(value: Float) {
        bounceHeight = value
    }

    override fun tick(deltaTime: Long) {
        if (isDisposed) return
        super.tick(deltaTime)
        if (bouncing) {
            bounceElapsed += deltaTime.toFloat()
            val elapsed = bounceElapsed - bounceDelay
            if (elapsed < 0f) {
                return
            }
            // With duration 250 and delay 0, 125 ms gives t = 0.5, where s = 1 and the creature
            // sits a full bounceHeight above its rest height.
            var t = elapsed / bounceDuration
            // Resets the timer for the next startBounce and restores the exact rest height rather
            // than the last value on the arc.
            if (t > 1) {
                bounceElapsed = 0f
                bouncing = false
                this.worldY = baseWorldY
            } else {
                // Rises to bounceHeight at the midpoint, then falls back
                t = t - 0.5f
                val s = 2 * (0.5f - abs(t))
                worldY = baseWorldY + s * bounceHeight
            }

        }
    }

    fun startBounce() {
        // Ignored mid-hop, so the rest height is never taken from an airborne position.
        if (bouncing) return
        baseWorldY = worldY
        bouncing = true
        bounceElapsed = 0f
    }
}
