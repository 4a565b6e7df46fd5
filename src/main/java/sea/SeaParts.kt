package sea

import app.landscape2.LandscapePart
import id.LandscapeContext
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorProjector
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.GlRenderStage
import time.Ticker

/* The sea's parts and the forms its parts call each other by. */

/** The yachts of the sea: the wake controller launches them and keeps their count. */
typealias YachtsPart = SeaWakeController

/**
 * A lane of the sea before a steep (headland) of its picture: boats cross it from [startX] to
 * [endX] (m) at a depth from [minZ] to [maxZ]; its channel lies under [anchorName] (the steep that
 * hides the boats behind it), or over the sea without one. [startY] and [endY] are its shore's
 * heights at its ends.
 */
class SeaSteep(
    val startX: Float, val endX: Float, val startY: Float, val endY: Float,
    val minZ: Float, val maxZ: Float, val anchorName: String? = null
)

/** A boat on the sea: an actor in a channel, placed by the sea's perspective ([scroller]). */
class VesselActor(dob: DisplayObject) : Actor(dob) {
    var scroller: ActorProjector?
        get() = projector
        set(value) {
            projector = value
        }

    val screenX: Float
        @JvmName("screenXValue") get() = getScreenX()

    @JvmName("setScaleValue")
    fun setScale(value: Float) {
        scale = value
    }

    @JvmName("setWorldYValue")
    fun setWorldY(value: Float) {
        worldY = value
    }

    fun setVelocityX(value: Float) {
        vx = value
    }
}

/** The sailing vessels' picture of the sea. */
class SeaVesselsPart : LandscapePart("vessels_mc")

/** The boats' picture of the sea, near the shore. */
class SeaBoatsPart : LandscapePart("boats_mc")

/**
 * Gulls over the sea: while flying they cross it and come back from the other side; [height] is
 * their height over the water (px).
 */
class SeaBirdsPart : LandscapePart("seaBirds_mc") {
    var height = 200f
    private var flying = true
    private val tickListener: (Any?) -> Unit = { tick(context.engine.clock.deltaMs) }

    fun setFlying(value: Boolean) {
        flying = value
    }

    override fun onAttach() {
        getContainer().children.forEach { it.y = -height }
        context.engine.clock.onTick.add(tickListener)
    }

    override fun onDetach() {
        context.engine.clock.onTick.remove(tickListener)
    }

    private fun tick(dt: Long) {
        if (!flying || !isPlaying()) return
        val width = getRequiredPart().landscapeWidth
        for (bird in getContainer().children) {
            bird.x += SPEED * pixelsPerMeter * dt / 1000f
            if (width > 0 && bird.x > width) bird.x = 0f
        }
    }

    companion object {
        /** m/s */
        private const val SPEED = 8f
    }
}

/** The sea's perspective is centred on the sea's width. */
fun Sea.setSeaWidth(value: Float) {
    scroller.centerX = value / 2
}

/** The engine the sea's boats run on; its [time] ticks every frame. */
internal val LandscapePart.stage: GlRenderStage get() = context.engine

internal val GlRenderStage.time: Ticker get() = clock

/** The landscape's context: its sound manager plays the sea's sounds. */

val SeaWakeController.windForce: Float get() = getWindForce()

val SeaWakeController.seaActor: Sea get() = getSeaActor()

/** A yacht's picture; null when the landscape's tree has none. */
val Yacht.content: DisplayObject? get() = sprite

/** Sets the yacht off from its side of the sea. */
fun Yacht.launch() = placeYacht()

/** Puts the yacht somewhere on its lane (on waking, the yachts are already out). */
fun Yacht.placeOnSea(reflect: Boolean) = placeYacht(reflect)
