/*
 * Shared base for stork scripts: non-looping, with the actor exposed as StorkActor, plus two
 * commands. FlyLoopAnim plays fly_loop for 500 with a flap sound. NestAnim plays a named stork
 * animation and at the same time starts tracks/<anim>_<actor name> on the nest's NestIdleLife.
 * Father uses track 1, every other name track 2, and "snd" events become flap sounds.
 */
package stork

import geometry.Point2
import ag.SpineAnimationCommand
import app.arena.ScriptArenaActor
import app.command.NamedAnimationCommand

abstract class StorkBase : ScriptArenaActor("Stork") {
    val stork: StorkActor
        get() = arenaActor as StorkActor

    inner class FlyLoopAnim(trackIndex: Int = -1) :
        SpineAnimationCommand("fly_loop", 65f / 200) {
        init {
            duration = 500
            this.trackIndex = trackIndex
        }

        override fun playFlapSound() {
            this@StorkBase.stateMachine.playSound("stork_flap.ogg", volume = 0.5f)
        }
    }

    inner class NestAnim(private val nest: ChicksNest, animName: String) :
        NamedAnimationCommand(animName) {
        override fun start() {
            super.start()
            // Assumes the nest is run by NestIdleLife; any other script makes this cast throw.
            val nestIdleLife = nest.script as NestIdleLife
            val trackIndex = if (actor.name == "father") 1 else 2
            nestIdleLife.tracker.playNamed(trackIndex, "tracks/" + animName + "_" + actor.name, false)
            setOnEvent { playSoundEvent(it) }
        }

        private fun playSoundEvent(name: String) {
            if (name == "snd") {
                this@StorkBase.stateMachine.playSound("stork_flap.ogg", volume = 0.5f)
            }
        }

    }

    init {
        setLoop(false)
    }


    companion object {
        val leftEdgeOffset = Point2(-402f, -213f)
        val rightEdgeOffset = Point2(456f, -246f)
    }
}
