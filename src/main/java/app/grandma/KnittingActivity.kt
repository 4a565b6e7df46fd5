/*
 * Runs a knitting activity shared by grandma and the cat on the bench. Each thinking pass
 * increments the shared counter, clears the actor's queue and queues the animations for the
 * current mode. onCounterStep picks the next mode at random until halfCounter passes maxTurns, and
 * then FINISH makes both scripts call extractAI. KnitAction places the cat beside grandma's bench
 * seat, and its CatKnitState either keeps the cat knitting or walks it away once the activity is
 * over.
 */
package app.grandma

import actor.command.CommandGo
import app.arena.ScriptArenaActor
import app.command.ClearCommand
import app.village.grandma.GrandmaActor
import app.village.grandma.GrandmaScript
import app.walk.LevelLookup
import animal.CatPose
import animal.LevelTarget
import bench.BenchController
import geometry.Point2
import kotlin.random.Random
import util.DirectionUtils
import app.cat.Cat
import app.cat.CatScript
import script.Script
import landscape.spine.SpineActor
import village.Villager

class KnittingActivity(private val grandma: GrandmaActor, cat: Cat) :
    VillageActorBase(grandma, cat) {
    companion object {
        /**
         * The x value is added to grandma's seat offset and the y value plus 65 becomes zOffset,
         * so with (-110, 0) the cat sits 110 units left of grandma's seat with a zOffset of 65.
         */
        private val offset = Point2(-110f, 0f)
    }

    /**
     * Id that CatKnitState.onIdle checks against both grandma and the cat.
     */
    val activityName = "activity_knit"

    enum class KnitMode { LOOP, FINISH, PLAY_HARD, PLAY_EASY, PLAY_TANGLED }

    var mode = KnitMode.LOOP
        private set
    /**
     * Number of tangled_loop repeats in PLAY_TANGLED. Nothing in this class changes it, so exactly
     * one loop plays.
     */
    private var tangleCount = 1
    /**
     * onCounterStep compares halfCounter against this limit. Once halfCounter exceeds 10, the mode
     * becomes FINISH.
     */
    private val maxTurns = 10

    /**
     * Maps an actor's name to its knitting animation folder. getValue throws for any name other
     * than "grandma" or "cat".
     */
    private fun SpineActor.getPrefix(): String =
        mapOf("grandma" to "cat/knitting", "cat" to "grandma/knitting").getValue(requireName())

    override fun thinkingA(s: ScriptArenaActor) {
        require(s is GrandmaScript)
        val s2 = s.arenaActor.getPrefix()
        setCounter(counter + 1)
        // Clearing first drops whatever the previous mode queued, so only the current mode's
        // animations run.
        s.add(ClearCommand())
        if (mode == KnitMode.FINISH) {
            // FINISH queues nothing more and hands the actor back through extractAI.
            s.extractAI()
            return
        }
        if (mode == KnitMode.LOOP) {
            // LOOP uses a fixed bench path instead of the name-based prefix.
            s.addPlay("bench/knitting/default")
        } else if (mode == KnitMode.PLAY_EASY) {
            s.addPlay("$s2/play_easy")
        } else if (mode == KnitMode.PLAY_HARD) {
            s.addPlay("$s2/clew_playing")
        } else if (mode == KnitMode.PLAY_TANGLED) {
            s.addPlay("$s2/tangled_start")
            for (i in 0 until tangleCount) {
                s.addPlay("$s2/tangled_loop")
            }
            s.add(ClearCommand())
            s.addPlay("$s2/tangled_end")
            // After the tangle, grandma replays the bench start and knitting start animations. The
            // cat's version leaves these out.
            s.addPlay("bench/start")
            s.addPlay("bench/knitting/start")
        }
    }

    override fun thinkingB(s: ScriptArenaActor) {
        require(s is CatScript)
        val s2 = s.arenaActor.getPrefix()
        setCounter(counter + 1)
        s.add(ClearCommand())
        if (mode == KnitMode.FINISH) {
            s.extractAI()
            return
        }
        if (mode == KnitMode.LOOP) {
            s.addPlay("$s2/default")
        } else if (mode == KnitMode.PLAY_EASY) {
            s.addPlay("$s2/play_easy")
        } else if (mode == KnitMode.PLAY_HARD) {
            s.addPlay("$s2/clew_playing")
        } else if (mode == KnitMode.PLAY_TANGLED) {
            s.addPlay("$s2/tangled_start")
            for (i in 0 until tangleCount) {
                s.addPlay("$s2/tangled_loop")
            }
            s.add(ClearCommand())
            s.addPlay("$s2/tangled_end")
        }
    }

    override fun onCounterStep() {
        // Example: with maxTurns 10, a halfCounter of 11 gives FINISH, while 10 still rolls a new
        // mode.
        if (halfCounter > maxTurns) {
            mode = KnitMode.FINISH
            return
        }
        mode = KnitMode.LOOP
        // Two independent draws decide the mode: 10% PLAY_TANGLED, then 0.9 × 0.3 = 27% hard or
        // easy play, and the remaining 63% stays LOOP.
        if (Random.nextFloat() < 0.1f) {
            mode = KnitMode.PLAY_TANGLED
        } else if (Random.nextFloat() < 0.3f) {
            mode = app.ids.Random.pick(arrayOf(KnitMode.PLAY_HARD, KnitMode.PLAY_EASY))
        }
    }

    inner class KnitAction : LevelTarget(LevelLookup.AreaType.BENCH) {
        override fun createRenderer(): CatScript = CatKnitState()

        init {
            setNodeId(34)
            // For example, a seat offset of 0 puts the cat at x = -110.
            xOffset = BenchController.seatOffsets.getValue(Villager.GRANDMA) + offset.values[0]
            zOffset = offset.values[1] + 65f
            setDirection2(2)
            setPinned(true)
            setSnapEnabled(true)
        }

        inner class CatKnitState : CatScript("CatKnit") {
            override fun onIdle() {
                val prefix = cat.getPrefix()
                // The cat leaves if either actor has dropped the activity or the mode has reached
                // FINISH.
                if (!grandma.isActivityActive(activityName) ||
                    !cat.isActivityActive(activityName) || mode == KnitMode.FINISH
                ) {
                    // The target is 100 units ahead in the direction the cat faces, with the bench
                    // level's size as the second coordinate.
                    val grandpa1 = cat.worldX + DirectionUtils.sign(cat.direction) * 100f
                    val pos = Point2(grandpa1, sceneState.requireLevel(LevelLookup.AreaType.BENCH).size)
                    val command = CommandGo(pos)
                    add(command)
                    startScript()
                } else {
                    check(cat.activity == activityName)
                    // While grandma is not yet in the activity, the cat runs a separate idle
                    // script that loops its default knitting animation.
                    if (grandma.activity != activityName) {
                        cat.runScript(CatKnitIdleState(prefix))
                    }
                }
            }

            private inner class CatKnitIdleState(private val prefix: String) :
                CatScript("CatKnitIdle") {
                override fun onIdle() {
                    addPlay("$prefix/default")
                }
            }

            fun onSitDone(a: CatKnitState, it: Script) {
                // The sit callback requires the cat to be alive before it enters its pending
                // activity.
                check(!cat.isDisposed)
                cat.enterGoingActivity()
            }

            override fun onAttach() {
                // Puts the cat's depth one unit below the y position of its bench node.
                cat.pseudoZ = soundPlayer.getNode(getNodeId()).position.values[1] - 1f
                // With flag 1 the sitting pose is set at once. Otherwise the sit animation plays.
                if (hasFlag(1)) {
                    cat.pose = CatPose.SIT
                } else {
                    playPose(CatPose.SIT)
                }
                // onSitDone enters goingActivity, so it must be set before the script attaches.
                checkNotNull(cat.goingActivity) { "cat has no goingActivity" }
                addCallback {
                    onSitDone(this, it as Script)
                }
            }

            override fun onExit() {
                // NaN removes the depth override set in onAttach.
                cat.pseudoZ = Float.NaN
            }
        }
    }
}
