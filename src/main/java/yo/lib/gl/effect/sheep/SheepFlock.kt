package yo.lib.gl.effect.sheep

import app.landscape2.Landscape
import projection.Projector
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A flock of sheep grazing in [area], drawn in [container]: [populate] places the sheep the
 * factory makes at random points of the pasture; they wander while the landscape plays.
 */
class SheepFlock(val landscape: Landscape, val container: DisplayObjectContainer?, val area: SheepArea) {
    interface ActorFactory {
        fun create(): Sheep
    }

    /** Pixels per unit of the pasture's outline. */
    var vectorScale = 1f
    var projector: Projector? = null
        private set
    private var factory: ActorFactory? = null
    val sheep = ArrayList<Sheep>()
    private val tickListener: (Any?) -> Unit = { tick(landscape.context.engine.clock.deltaMs) }

    fun setActorFactory(value: ActorFactory) {
        factory = value
    }

    fun setProjector(value: Projector) {
        projector = value
    }

    fun populate(count: Int) {
        val factory = checkNotNull(factory)
        repeat(count) {
            val s = factory.create()
            val (x, y) = area.randomPoint()
            s.moveTo(x, y)
            sheep.add(s)
            container?.addChild(s)
        }
        landscape.context.engine.clock.onTick.add(tickListener)
    }

    private fun tick(dt: Long) {
        if (!landscape.isPlay()) return
        sheep.forEach { it.tick(dt) }
    }

    fun dispose() {
        landscape.context.engine.clock.onTick.remove(tickListener)
        sheep.forEach { it.parent?.removeChild(it) }
        sheep.clear()
    }
}
