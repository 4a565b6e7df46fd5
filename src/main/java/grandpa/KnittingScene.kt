/*
 * Grandma's bench knitting scene. On start it queues the sit-down clips and gives grandma a
 * KnittingActivity that she shares with the cat. On each idle, either that activity runs as the
 * interaction, or one default knitting loop plays and is counted. Once the count passes the limit,
 * the scene queues the end clip, a pinned walk home and an exit.
 */
package grandpa

import bench.BenchController
import app.cat.Cat
import app.village.grandma.GrandmaScript
import app.village.human.GoTargetHumanCommand
import app.grandma.KnittingActivity
import script.Script
import app.arena.ArenaTarget
import village.HomeTarget
import village.Villager
import actor.command.ExitCommand
import kotlin.random.Random

class KnittingScene : GrandmaScript("grandma_knit") {

    private lateinit var knitInteraction: KnittingActivity
    /**
     * The end is queued on the idle whose count exceeds this value, which is after 11 counted
     * default loops.
     */
    private var knitLimit = 10
    private var knitCount = 0
    /**
     * This is drawn once per scene, so the two endings are equally likely.
     */
    private var useFatality = Random.nextDouble() < 0.5

    override fun isNonRotationAnim(baseAnim: String): Boolean {
        return false
    }

    private fun finishKnitting() {
        addPlay(if (useFatality) "bench/knitting/fatality" else "bench/knitting/end")
        addPlay("bench/end")
        val v = HomeTarget()
        v.setPinned(true)
        add(GoTargetHumanCommand(v))
        add(ExitCommand())
    }


    private fun getKnitInfo(): Cat {
        return arena.cat
    }

    override fun onIdle() {
        if (knitInteraction.mode == KnittingActivity.KnitMode.FINISH) {
            addPlay("bench/knitting/default")
            knitCount += 1
            if (knitCount > knitLimit) {
                finishKnitting()
            }

        } else {

            val activity = knitInteraction.activityName
            if (!getKnitInfo().isActivityActive(activity)) {
                getKnitInfo().tryActivity(activity)
            }
            // Throws IllegalStateException if grandma is not doing the activity this scene built
            // for her.
            check(arena.grandma.activity == activity)
            // The shared interaction runs only when the cat has taken up the same activity.
            // Otherwise grandma knits alone, and that loop counts toward the end.
            if (getKnitInfo().activity == activity) {
                interaction = knitInteraction
            } else {
                addPlay("bench/knitting/default")
                knitCount += 1
                if (knitCount > knitLimit) {
                    finishKnitting()
                }

            }
        }
    }

    override fun onStart() {
        arena.grandma.resetState()
        setActorDirection(1)
        // When flag 1 is set, the sit-down and knitting-start clips are skipped.
        if (!hasFlag(1)) {
            addPlay("bench/start")
            addPlay("bench/knitting/start")
        }
        knitInteraction = KnittingActivity(arena.grandma, getKnitInfo())
        arena.grandma.pendingCommand = knitInteraction
    }

    class KnittingSceneInfo : ArenaTarget() {
        init {
            setNodeId(34)
            xOffset = BenchController.seatOffsets.getValue(Villager.GRANDMA)

            zOffset = 65f
            setPinned(true)
        }

        override fun createRenderer(): Script {
            return KnittingScene()
        }
    }

    companion object {

    }
}
