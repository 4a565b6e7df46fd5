/*
 * Runs the cow's ice skating show as a repeating animation, with a possible pig judge. onStart
 * loads the skate sounds and attaches skates. It then puts the cow at its target X or, if that X
 * is inside the viewport, off-screen with a walk in, and queues "skates/start". Each onIdle queues
 * one back-and-forth run between the start point and a far point, with turns and random skate
 * frames. beforeStart queues "skates/end", re-attaches the skates, clears the cow's skate flag and
 * ends with an instant go command. Every animation passes through playAnimation, which wraps it
 * for the skate sound helper.
 */
package app.cow

import actor.command.CommandGo
import app.village.human.SkateSoundHelper
import app.raltenia.PigActor
import app.raltenia.PigJudgeScript
import app.arena.ArenaLevel
import village.VillageArena
import village.RandomRepeatAnimation
import geometry.Point2
import time.units.AnimationNames
import kotlin.random.Random

class CowIceSkating: RandomRepeatAnimation("cowIceSkating") {
    private val cow: Cow
        get() = actor as Cow

    val villageArena: VillageArena
        get() = actorModel as VillageArena

    private val pig: PigActor
        get() = villageArena.pig

    /**
     * Created on first use. onStart calls loadSounds on it before queueing any skate animation.
     */
    val skateController: SkateSoundHelper by lazy { createSkateController() }


    init {
        setExclusive(true)
        setMinRepeats(3)
        setRepeatChance(0.5f)
    }

    override fun beforeStart() {
        val direction = cow.direction
        // Requires direction 2, the facing each onIdle run ends in; any other direction throws
        // IllegalStateException.
        check(direction == 2)
        // The leading leg is read now, while queueing, and restored in the callback after the end
        // animation.
        val leadingLeg = cow.toDirectionalValue(2)

        addCallback {
            cow.worldX = startPosition.values[0]
        }

        playAnimation("skates/end")

        addCallback {
            // After "skates/end", the cow is moved 1819.9 × projectorScale right of the start X,
            // and its tracks are cleared before the skates are re-attached.
            cow.worldX = startPosition.values[0] + 1819.9f * cow.projectorScale
            cow.clearAllTracks()
            attachSkates()
            cow.setSkateFlag(false)
            cow.leadingLeg = leadingLeg
        }

        val cmd = CommandGo().apply {
            setLeadingLeg(leadingLeg)
            setInstantMove(true)
        }

        add(cmd)
    }


    override fun onIdle() {
        cow.worldX = startPosition.values[0]

        val pig = this.pig

        // The pig judge can only start on the first repeat, while the pig isn't attached, with a
        // 50% chance.
        if (!pig.isAttached && getPlayedRepeats() == 0 && Random.nextFloat() < 0.5f) {
            pig.runScript(PigJudgeScript())
        }

        // Every repeat except the last remaining one opens with a turn to direction 1. The last
        // one starts its first skate frame without that turn.
        if (getRemainingRepeats() != 1) {
            addCallback {
                cow.direction = 1
            }
            playAnimation("skates/turn")
        }

        playAnimation(skateFrames.random(Random))

        addCallback {
            // The far point is 2948 × projectorScale from the start, signed by directionSign. For
            // example, scale 0.5 and sign 1 give 940 + 1474 = 2414.
            cow.worldX = startPosition.values[0] + 2948.0f * cow.projectorScale * cow.directionSign
            cow.direction = 2
        }

        playAnimation("skates/turn")

        playAnimation(skateFrames.random(Random))
    }


    override fun onStart() {
        skateController.loadSounds()
        if (!cow.isAttached) {
            cow.activate()
        }

        cow.direction = 1
        cow.isHeadDown = false
        cow.clearAllTracks()

        // With flag 1, the cow is only placed at the start point and nothing is queued, not even
        // "skates/start".
        if (hasFlag(1)) {
            val pos = startPosition
            cow.worldPositionXZ = pos
            return
        }

         // The start point's second value is used as world Z, and the level is set to undefined.
         cow.worldZ = startPosition.values[1]
         cow.levelId = ArenaLevel.LevelId.UNDEFINED_ID

        attachSkates()

        // The target X lies 1572 × projectorScale right of the start. If it is already past the
        // off-viewport X, the cow is placed there directly. Otherwise it starts off-screen and
        // walks in.
        val moveToX = startPosition.values[0] + 1572.0f * cow.projectorScale
        val offViewportX = cow.getOffViewportWorldX(2)

        if (moveToX > offViewportX) {
            cow.worldX = moveToX
        } else {
            val leadingLeg = cow.toDirectionalValue(1)
            // Throws when the cow has no gait transition.
            val legOffset = (cow.gaitTransition?.evaluate(leadingLeg) ?: throw IllegalStateException("Required value was null.")).toFloat()
            val walkCycleDistance = cow.cycleDistance
            // The cow starts a whole number of walk cycles past moveToX, the first such count that
            // clears offViewportX, plus the leg offset. For example, moveToX 1726, offViewportX
            // 2000 and cycle 100 give times 2 and a start of 2026 plus the offset.
            val times = ((offViewportX - moveToX) / walkCycleDistance).toInt()
            var pos = moveToX + (times + 1) * walkCycleDistance
            pos += legOffset
            cow.worldX = pos
            val cmd = CommandGo(moveToX)
            cmd.setLeadingLeg(leadingLeg)
            add(cmd)
        }

        playAnimation("skates/start")
    }

    /**
     * Every animation in this script comes through here as a SkateAnimation tied to the skate
     * controller.
     */
    override fun playAnimation(name: String) {
        val cmd = SkateSoundHelper.SkateAnimation(skateController, name)
        add(cmd)
    }

    private fun createSkateController(): SkateSoundHelper {
        return SkateSoundHelper(villageArena)
    }

    private fun attachSkates() {
        // Covers slots skate_1 to skate_4.
        for (i in 1 until 5) {
            cow.spine.setAttachment("skate_$i", "skate")
        }
    }

    companion object {
        private val startPosition = Point2(940f, 1070f)
        private val skateFrames = AnimationNames.buildNames("skates/default_", 5, 1)
    }
}
