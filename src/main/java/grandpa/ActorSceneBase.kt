package grandpa

import app.village.human.ScriptHuman

/**
 * A scene played by one village human: it queues its commands when it starts and is stepped every tick until they end.
 */
abstract class ActorSceneBase(id: String) : ScriptHuman(id) {

    /** Called when the scene starts, before [onEnter]: sets up the actor. */
    open fun initialize() {}

    /** Called when the scene finishes, before [onEnd]. */
    open fun updateSequence() {}

    /** Called when the scene starts; by default queues the scene's commands with [buildSequence]. */
    open fun onEnter() {
        buildSequence()
    }

    /** Queues the commands the scene plays. */
    open fun buildSequence() {}

    /** Called every tick with the tick time in milliseconds. */
    open fun onUpdate(dt: Long) {}

    /** Called once when the scene finishes. */
    open fun onEnd() {}

    /** Moves the actor along its facing by the current animation's speed over [dt] seconds. */
    fun applySpeed(dt: Float) {
        arenaActor.worldX += arenaActor.getCurrentAnimationSpeed() * dt * arenaActor.directionSign
    }

    override fun onStart() {
        super.onStart()
        initialize()
        onEnter()
    }

    override fun doTick(delta: Long) {
        super.doTick(delta)
        onUpdate(delta)
    }

    override fun doFinish() {
        super.doFinish()
        updateSequence()
        onEnd()
    }
}
