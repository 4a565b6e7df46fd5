package app.football

import rs.lib.mp.pixi.SubTextureImage
import kotlin.math.sqrt

/**
 * The game's ball: falls under gravity, bounces off the side edges, is kicked up by the foot
 * (each kick scores a goal) and is lost once it drops below the play area.
 */
class Ball(private val screen: FootballScreen, val image: SubTextureImage) {
    var radius = 0f
        private set
    private var hitRadius = 0f
    /** Time factor of the current level: 2 runs the ball twice as fast. */
    var speed = 1f
    private var vx = 0f
    private var vy = 0f
    private var isDisposed = false

    var x: Float
        get() = image.x
        set(value) {
            image.x = value
        }

    var y: Float
        get() = image.y
        set(value) {
            image.y = value
        }

    fun setRadius(value: Float) {
        radius = value
    }

    fun setHitRadius(value: Float) {
        hitRadius = value
    }

    private val gravity: Float
        get() = GRAVITY * screen.pixelScale

    /** Kicks the ball up when the foot touches it while it is falling. */
    fun kick() {
        if (isDisposed || vy < 0f) return
        val foot = screen.foot.image
        val dx = x - foot.x
        val dy = y - foot.y
        val reach = hitRadius + foot.width * 0.25f
        if (dx * dx + dy * dy > reach * reach) return
        val level = screen.level
        // Rises to about 60% of the play height; an off-centre hit sends it sideways.
        vy = -sqrt(2f * gravity * screen.playHeight * 0.6f)
        vx = dx / reach * SIDE_SPEED * screen.pixelScale * level.bounceScale
        screen.onGoal()
    }

    fun update(t: Long) {
        if (isDisposed) return
        val dt = t * speed
        vy += gravity * dt
        x += vx * dt
        y += vy * dt
        if (radius > 0f) {
            image.rotation += vx * dt / radius
        }
        val decay = 1f - screen.level.decay
        if (x < radius) {
            x = radius
            vx = -vx * decay
        } else if (x > screen.width - radius) {
            x = screen.width - radius
            vx = -vx * decay
        }
        if (y - radius > screen.playHeight) {
            screen.onBallLost(this)
        }
    }

    fun dispose() {
        isDisposed = true
    }

    companion object {
        /** Pixels per ms² at pixel scale 1. */
        private const val GRAVITY = 0.0012f
        /** Pixels per ms at pixel scale 1, for a hit at the edge of the reach. */
        private const val SIDE_SPEED = 0.3f
    }
}
