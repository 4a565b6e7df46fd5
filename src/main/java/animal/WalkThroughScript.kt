package animal

import actor.command.ScriptedWalk
import util.DirectionUtils

/**
 * Looping walk across the view at a set speed, with a 10 second delay before each start.
 */
class WalkThroughScript(private val animation: String?) : AnimalScript("walk_through") {
    var speed = 200.0f
    init {
        setLoop(true)
    }

    override fun beforeStart() {
        addDelay(10000L)
    }

    override fun resumeWalk() {
        animal.setGait("walk")
    }

    override fun execute() {
        if (animal.isActivated().not()) animal.activate()
        animation?.let { animal.setGait(it) }
        arenaActor.faceDefaultDirectionX()
        if (!hasFlag(1)) {
            // Start one step behind so the walk enters smoothly.
            actor.worldX -= DirectionUtils.dirX(actorDirection) * speed
        }
        arenaActor.setWalkSpeed(speed)
        val script1 = ScriptedWalk()
        script1.setArrived(true)
        script1.setStopTrack(true)
        queueScript(script1)
    }

    // Each round, when the last walk is done: the delay, then the walk across.
    override fun onIdle() {
        beforeStart()
        execute()
    }

    companion object
}
