/*
 * Runs a turn-based play between grandma and the cat. thinkingA drives grandma's script and
 * thinkingB drives the cat's; each bumps the shared counter and picks an animation from
 * halfCounter, maxTurns and the flags rolled in onCounterStep. Catch and end both reset the actor
 * and call extractAI. On a catch the cat also flips, moves beside startX and runs to a flagged
 * target wearing knite_1. The inner tasks place the actors relative to node baseIndex.
 */
package app.grandma

import actor.command.ExitCommand
import animal.CatPose
import animal.GoTargetScript
import animal.LevelTarget
import app.arena.ArenaTarget
import app.arena.ScriptArenaActor
import app.cat.Cat
import app.cat.CatScript
import app.command.ClearCommand
import app.village.grandma.GrandmaActor
import app.village.grandma.GrandmaScript
import app.walk.LevelLookup
import script.Script
import util.DirectionUtils
import app.arena.ArenaLevel
import kotlin.random.Random

class CatPlayScene(internal val grandma: GrandmaActor, internal val cat: Cat) : VillageActorBase(grandma, cat) {

    val playName = "cat_play_grandma"
    private var shouldFall = false
    private var shouldCatch = false
    /**
     * Random.nextInt excludes its upper bound, so the limit is 4 to 9. For example, with 6, a
     * halfCounter of 6 plays the end animation unless a catch is set.
     */
    private val maxTurns = Random.nextInt(4, 10)

    companion object {
        private val baseIndex = 0
    }

    override fun onBeforeStart() {
        cat.spine.setAttachment("mouth_slot", "")
    }

    override fun thinkingA(ar: ScriptArenaActor) {
        require(ar is GrandmaScript)
        // Picks the animation folder by actor name: grandma plays under cat/bow and cat under
        // grandma/bow. getValue throws NoSuchElementException for any other name.
        var prefix = mapOf(
            "grandma" to "cat/bow",
            "cat" to "grandma/bow"
        ).getValue(ar.arenaActor.requireName())
        setCounter(counter + 1)
        // Branches are tried in order, so the first turn always plays start, and a catch wins over
        // both the turn limit and a fall.
        when {
            halfCounter == 0 -> {
                ar.addPlay("$prefix/start")
            }
            shouldCatch -> {
                ar.add(ClearCommand())
                ar.addPlay("$prefix/catch")
                clearMouthLater(ar)
            }
            halfCounter >= maxTurns -> {
                ar.add(ClearCommand())
                ar.addPlay("$prefix/end")
                clearMouthLater(ar)
            }
            shouldFall -> {
                ar.add(ClearCommand())
                // Grandma picks between two fall animations with equal odds, while the cat side
                // always plays fall.
                val animSuffix = if (Random.nextFloat() < .5f) "fall" else "fall_laugh"
                ar.addPlay("$prefix/$animSuffix")
            }
            else -> {
                ar.add(ClearCommand())
                ar.addPlay("$prefix/default")
            }
        }
    }

    private fun clearMouthLater(ar: ScriptArenaActor) {
        ar.addCallback { s -> clearMouth(ar, s) }
    }

    /**
     * Leaves the mouth slot alone: it resets the actor state and calls extractAI, ignoring the
     * callback argument.
     */
    private fun clearMouth(ar: ScriptArenaActor, s: Any?) {
        ar.arenaActor.resetState()
        ar.extractAI()
    }

    override fun thinkingB(ar: ScriptArenaActor) {
        require(ar is CatScript)
        val prefix = mapOf(
            "grandma" to "cat/bow",
            "cat" to "grandma/bow"
        ).getValue(ar.arenaActor.requireName())
        setCounter(counter + 1)
        when {
            halfCounter == 0 -> {
                ar.playPose(CatPose.STAND)
                ar.addPlay("$prefix/start")
            }
            shouldCatch -> {
                // On a catch the cat's queue is: clear, the catch animation, the startBowAndRun
                // callback, an exit command, then the reset-and-extractAI callback.
                ar.add(ClearCommand())
                ar.addPlay("$prefix/catch")
                ar.addCallback { s -> startBowAndRun(this, ar, s) }
                ar.add(ExitCommand())
                clearMouthLater(ar)
            }
            halfCounter >= maxTurns -> {
                ar.add(ClearCommand())
                ar.addPlay("$prefix/end")
                clearMouthLater(ar)
            }
            shouldFall -> {
                ar.add(ClearCommand())
                ar.addPlay("$prefix/fall")
            }
            else -> {
                ar.add(ClearCommand())
                ar.addPlay("$prefix/default")
            }
        }
    }

    private fun startBowAndRun(scene: CatPlayScene, ar: ScriptArenaActor, s: Any?) {
        scene.cat.trackNames[0] = "" // Clear track zero
        scene.cat.direction = DirectionUtils.opposite(scene.cat.direction)
        scene.cat.pose = CatPose.STAND
        // The sign is taken after the flip, so the cat lands 150 units from startX on the side it
        // now faces.
        scene.cat.worldX = scene.startX + DirectionUtils.sign(scene.cat.direction) * 150f
        scene.cat.spine.setAttachment("mouth_slot", "knite_1")
        val j = GoTargetScript(ArenaTarget.ArenaTargetFlagged())
        j.animationName = "run"
        ar.addScript(j)
        // Queued after the run script, so the knite_1 attachment is cleared only after the run.
        ar.addCallback { s -> clearMouthAttachment(this, s) }
    }

    private fun clearMouthAttachment(scene: CatPlayScene, s: Any?) {
        scene.cat.spine.setAttachment("mouth_slot", "")
    }

    override fun onCounterStep() {
        // Once halfCounter passes 3, each step has a 10% chance to set shouldCatch, which this
        // class never clears. Otherwise shouldFall is rerolled at 20%, so a fall lasts one step
        // unless rolled again.
        if (halfCounter > 3 && Random.nextFloat() < .1f) {
            shouldCatch = true
        } else {
            shouldFall = Random.nextFloat() < .2f
        }
    }

    private val startX: Float
        get() {
            return scene.getActorSettings().getNode(baseIndex).position.values[0] - 100f
        }

    private fun findTree(): ArenaLevel {
        return scene.getActorFactory().requireLevel(LevelLookup.AreaType.TREE)
    }

    inner class CatPlayTask: LevelTarget(LevelLookup.AreaType.TREE) {
        init {
            x = this@CatPlayScene.startX
            z = findTree().size
            setDirection2(2)
            setPinned(true)
            setSnapEnabled(true)
        }

        override fun createRenderer(): CatScript {
            return CatPlayAction(this@CatPlayScene)
        }
    }

    inner class GoCatPlayTask: ArenaTarget() {

        init {
            setNodeId(baseIndex)
            xOffset = 0f
            // For example, a tree size of 10 and a node y of 4 give a zOffset of 7.
            zOffset = findTree().size - this@CatPlayScene.scene.getActorSettings().getNode(baseIndex).position.values[1] + 1f
            setDirection2(1)
            setPinned(true)
        }

        override fun createRenderer(): Script {
            return GoCatPlayAction(this@CatPlayScene)
        }
    }
}
