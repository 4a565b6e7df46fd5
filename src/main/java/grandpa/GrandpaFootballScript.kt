/*
 * Runs a football routine for an actor: after "football/start", each time the command queue
 * empties, onQueueEmpty picks the next segment at random. The routine switches between foot and
 * head juggling loops, tracked in stance, and eventually plays a finish animation and completes.
 * onSpineEvent turns kick events from the Spine animation into sounds. The placement is an inner
 * FootballPlayer that stands still on one of two spots with a random facing and reports this
 * script as its own.
 */
package grandpa

import anim.LoopAnimationCommand
import landscape.Placement
import time.units.AnimationNames
import nav.Direction
import rs.lib.mp.spine.SpineTrackEntry
import script.DoScriptResult
import util.RandomPick
import kotlin.random.Random

class GrandpaFootballScript : ActorSceneBase("grandpa_football") {
    /**
     * Counts queue-empty callbacks; it is pre-incremented before the test, so the first callback
     * sees 1 and cannot finish the routine.
     */
    private var loopCount = 0

    private val footballPlayer by lazy {
        FootballPlayer()
    }

    /**
     * Records whether the current loop is on the foot or the head, so the matching transition
     * animation runs before any switch.
     */
    private var stance = Stance.FOOT

    init {
        setActivity("activity_pullups")
    }

    override fun acceptsBaseAnimation(baseAnim: String) = false

    override fun placement(): Placement = footballPlayer

    override fun onSpineEvent(track: SpineTrackEntry, eventName: String) {
        // Only event names that are keys of kickSounds make a sound; others return here.
        // "power_kick" plays at full volume, the other kicks at 0.2.
        val sound = kickSounds[eventName] ?: return
        soundPlayer().play(
            sound,
            volume = if (eventName == "power_kick") 1f else .2f
        )
    }

    override fun onQueueEmpty() {
        // From the second callback on, each callback has a 30% chance to end; when on the head,
        // "head_to_foot" runs first so the finish starts from the foot.
        if (++loopCount > 1) {
            if (Random.nextFloat() < .3f) {
                if (stance == Stance.HEAD) {
                    runAnimation("football/head_to_foot")
                }
                runAnimation(finishAnimations.random())
                complete()
                return
            }
        }

        if (stance == Stance.FOOT) {
            // From the foot there is a 40% chance to move to the head: transition, then a random
            // head loop on track 1 at half speed; the return skips the foot loop.
            if (Random.nextFloat() < .4f) {
                stance = Stance.HEAD
                runAnimation("football/foot_to_head")
                with(LoopAnimationCommand(headLoopAnimations.random())) {
                    track = 1
                    timeScale = .5f
                    this@GrandpaFootballScript.append(this)
                }
                return
            }
        }

        // A head stance always reverts here, so it lasts one segment before the foot loop resumes
        // at 0.8 speed.
        if (stance == Stance.HEAD) {
            stance = Stance.FOOT
            runAnimation("football/head_to_foot")
        }
        with(LoopAnimationCommand("football/loop_foot")) {
            track = 1
            timeScale = .8f
            this@GrandpaFootballScript.append(this)
        }

        // 80% of foot segments add a kick, split evenly between "football/kick_ass" and
        // "football/kick_heel".
        if (Random.nextFloat() < .8f) {
            runAnimation("football/kick_" + if (Random.nextFloat() < .5f) "ass" else "heel")
        }
    }

    override fun onStart() {
        runAnimation("football/start")
    }

    private inner class FootballPlayer : Placement() {
        init {
            // The spot is one of the two values 5 or 46.
            setSpot(RandomPick.element(arrayOf(5, 46)))
            setFacing(Direction.random())
            setMovable(false)
        }

        override fun script(): DoScriptResult = this@GrandpaFootballScript
    }

    private enum class Stance {
        FOOT, HEAD
    }

    companion object {
        private val headLoopAnimations = AnimationNames.numbered("football/loop_head_", 2, 1)
        private val finishAnimations = AnimationNames.numbered("football/finish_", 2, 1)
        /**
         * All three events share one sound; membership in this map alone decides which events are
         * audible.
         */
        private val kickSounds = mapOf(
            "kick" to "core/soccer_kick",
            "power_kick" to "core/soccer_kick",
            "kick_ass" to "core/soccer_kick"
        )
    }
}
