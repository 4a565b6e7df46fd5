/*
 * Stages the pig as a judge who runs to the fence and shows a score sign. onStart places the pig
 * at a fixed point and sends it to a snapped target. It then queues callbacks and plays in order:
 * an optional false start with a bad sign, the chosen sign, the start, action and end animations,
 * and finally a move to the BENCH level. The run ends with an instant-move CommandGo and
 * startScript. onReset sets the sign attachment to an empty name and the level to UNDEFINED_ID.
 */
package app.raltenia

import actor.command.CommandGo
import time.units.AnimationNames
import animal.AnimalScript
import animal.CatPose
import animal.GoTargetScript
import app.arena.ArenaLevel
import app.arena.ArenaTarget
import geometry.Point2
import app.ids.RandomPicker
import village.VillageLandscape
import app.walk.LevelLookup
import kotlin.random.Random

class PigJudgeScript : AnimalScript("pig_judge") {
    val pig: PigActor
        get() {
            return villageArena.pig
        }

    override fun onReset() {
        pig.spine.setAttachment("sign", "")
        pig.levelId = ArenaLevel.LevelId.UNDEFINED_ID
    }

    override fun onStart() {
        if (!pig.isMirrored) {
            pig.activate()
        }
        pig.direction = 2
        pig.pose = CatPose.STAND
        pig.worldPositionXZ = Point2(-250.0f, 1221f)
        // The target sits at x 250 and 10 units past the fence width; the pig plays "run" while
        // GoTargetScript moves it there.
        ArenaTarget(250.0f, VillageLandscape.fenceWidth() + 10.0f).also { target ->
            target.setSnapEnabled(true)
            pig.playAnimation("run")
            addScript(GoTargetScript(target))
        }
        playPose(CatPose.VERTICAL_FRONT)
        // random is true 80% of the time; mightBeLied needs random and a second 50% draw, so it
        // happens in 0.8 × 0.5 = 40% of runs.
        val random = Random.nextFloat() < 0.8f
        val mightBeLied = random && Random.nextFloat() < 0.5f
        val randomGoodSign = highChanceSigns.pick()
        val randomBadSign = lowChanceSigns.pick()
        val sign: String = if (random) randomGoodSign else randomBadSign
        // On a lied run the bad sign is shown through start_false first, and the good sign
        // replaces it before "start".
        if (mightBeLied) {
            addCallback {
                pig.spine.setAttachment("sign", randomBadSign)
            }
            addPlay("scene/skates_judge/start_false")
        }
        addCallback {
            pig.spine.setAttachment("sign", sign)
        }
        addPlay("scene/skates_judge/start")
        // A good outcome plays a random name from actionNames, otherwise action_bad.
        addPlay(if (random) actionNames.random() else "scene/skates_judge/action_bad")
        addPlay("scene/skates_judge/end")
        addCallback {
            pig.spine.setAttachment("sign", "")
            pig.playAnimation("run")
            // Z is read before levelId changes and written back after, so the pig keeps its Z on
            // the BENCH level.
            val worldZ = pig.worldZ
            pig.levelId = LevelLookup.AreaType.BENCH
            pig.worldZ = worldZ
        }
        val command = CommandGo()
        command.setInstantMove(true)
        command.setWithStop(true)
        addScript(command)
        // Starts the queue only after every step has been added.
        startScript()
    }

    companion object {
        private val actionNames = AnimationNames.buildNames(
            "scene/skates_judge/action_",
            6,
            1
        )
        /**
         * Pairs of weight and sign text; "2" and "3" have equal weight.
         */
        private val lowChanceSigns = RandomPicker(
            arrayOf(
                0.5f to "2",
                0.5f to "3"
            )
        )
        /**
         * "10" has the largest weight, 0.5, and the three picture signs 0.1 each.
         */
        private val highChanceSigns = RandomPicker(
            arrayOf(
                0.1f to "heart",
                0.1f to "smile",
                0.1f to "troll",
                0.2f to "7",
                0.3f to "9",
                0.5f to "10"
            )
        )
    }
}
