/*
 * Head activity for a cattle that runs its commands on animation track 1. HeadLiftCommand plays a
 * head track and records the result in isHeadDown. queueEatUp lowers the head and adds a looping
 * HeadGrazeActivity, which plays a random eat animation each time it idles. The grazeEatQueued
 * flag blocks a second queue until that sub-script finishes.
 */
package village.cattle

import app.command.NamedAnimationCommand
import app.ids.Random

class CattleHead : CattleActivity("head_cattle") {

    lateinit var animGrazeHeadEat: Array<String>

    lateinit var animGrazeHeadEatUp: Array<String>

    private var grazeEatQueued = false

    init {
        needsInit = false
    }

    override fun think() {
        if (isPaused()) {
            paused = true
        }
        super.think()
    }

    fun queueEatUp(): CattleActivity? {
        // Returns null when a graze is already queued or already running as the sub-script.
        // Otherwise the mode 4 lift is queued ahead of the graze script.
        if (!grazeEatQueued && subScript !is HeadGrazeActivity) {
            add(HeadLiftCommand(4))
            grazeEatQueued = true
            val script = HeadGrazeActivity()
            addScript(script)
            return script
        } else {
            return null
        }
    }

    class HeadLiftCommand(private val mode: Int) : NamedAnimationCommand() {

        val cattle: Cattle
            get() = script.arenaActor as Cattle

        override val name: String
            get() = "headLift"

        init {
            setTrackIndex(1)
        }

        override fun start() {
            val headDown = cattle.isHeadDown
            // Mode 4 targets the head being down. If the head is already in the target state, the
            // command skips the animation, but finish still sets isHeadDown.
            if (headDown == (mode == 4)) {
                finish()
                return
            }

            val s = if (mode == 4) "graze/tracks/head/start" else "graze/tracks/head/end"
            // Throws IllegalArgumentException if the skeleton lacks the animation.
            require(cattle.spine.state.hasAnimation(s))

            animations = listOf(s)
            super.start()
        }

        override fun finish() {
            // The state is written only on finish, so while the animation plays isHeadDown still
            // holds the old value.
            cattle.isHeadDown = (mode == 4)
            super.finish()
        }
    }

    inner class HeadEatUpCommand : NamedAnimationCommand() {
        override val name: String
            get() = "headEatUp"

        init {
            setTrackIndex(1)
        }

        override fun start() {
            // Starting with the head up throws IllegalArgumentException.
            require(cattle.isHeadDown)
            animations = listOf(Random.pick(animGrazeHeadEatUp) as String)
            super.start()
        }
    }

    inner class HeadGrazeActivity : CattleActivity("head_graze") {
        init {
            // The loop makes onIdle run again and again, each time adding one random eat
            // animation.
            setLoop(true)
        }

        override fun onIdle() {
            add(NamedAnimationCommand(1, Random.pick(animGrazeHeadEat) as String))
        }

        override fun doFinish() {
            // Clearing the flag lets queueEatUp queue a new graze.
            grazeEatQueued = false
        }
    }
}
