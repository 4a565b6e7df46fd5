package creature

import app.slot.Armature
import app.slot.ArmatureFactory

/**
 * A creature's body: its armatures by name ("Profile", "SitUp", ...), built once each, the one shown
 * in the creature's container and the animation that it plays.
 */
abstract class ArmatureBody(val creature: Creature, protected val armatureFactory: ArmatureFactory) {
    private val armatures = HashMap<String, Armature>()
    var current: Armature? = null
        private set

    protected abstract fun createArmature(name: String): Armature

    /** Shows the armature [name] in place of the current one, keeping the animation that plays. */
    fun setAnimation(name: String) {
        val next = armatures.getOrPut(name) { createArmature(name) }
        val previous = current
        if (next === previous) return
        previous?.container?.let { creature.getContainer().removeChild(it) }
        creature.getContainer().addChild(next.container)
        previous?.animation?.name?.let { next.animation.play(it) }
        current = next
    }

    fun playAnimation(name: String) {
        current?.animation?.play(name)
    }

    val isPlaying: Boolean get() = current?.animation?.name != null

    fun isReady(): Boolean = current != null

    fun advance(dt: Long) {
        current?.advance(dt)
    }

    fun update(dt: Long) = advance(dt)
}
