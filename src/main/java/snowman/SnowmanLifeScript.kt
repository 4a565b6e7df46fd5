/*
 * Queues one idle round for the snowman. It first pauses 10 to 40 seconds, then shows the idle
 * pose if the actor is still visible. Track 2 then plays either a bucket animation, when nextFloat
 * is below 0.3, or a head turn right followed by a turn left after 1 to 6 seconds.
 */
package snowman

import app.arena.ScriptArenaActor
import app.command.NamedAnimationCommand
import app.ids.Random
import random.RandomSource

class SnowmanLifeScript : ScriptArenaActor("snowman_life") {
    override fun onIdle() {
        val startDelay = Random.range(10f, 40f)
        addDelay((startDelay * 1000).toLong())
        addCallback { s -> if (actor.isVisible) playIdle() }
        if (RandomSource.nextFloat() < 0.3f) {
            add(NamedAnimationCommand(2, "bucket"))
        } else {
            add(NamedAnimationCommand(2, "head/to_right"))
            val delay = Random.range(1f, 6f)
            addDelay((delay * 1000).toLong())
            add(NamedAnimationCommand(2, "head/to_left"))
        }
    }

    override fun playIdle() {
        arenaActor.setAnimation(2, "idle")
        arenaActor.poseAnimation = "idle"
    }
}
