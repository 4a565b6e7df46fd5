/*
 * Runs the cat's visit to the tree swing. onInit claims the arena's swing owner, throwing if
 * someone already holds it, picks sitting with 40% chance and queues the entry animations. onIdle
 * loops swing or sad animations until it queues an exit, and onExit releases ownership and
 * detaches the cat from the tree. SwingAnimation plays a matching tree animation next to the
 * cat's. Callbacks move the cat relative to the swing anchor at node 8 so its position matches
 * where each animation leaves it.
 */
package app.cat

import script.Script
import kotlin.random.Random
import app.walk.LevelLookup
import animal.LevelTarget
import app.command.PlayAnimationCommand
import app.command.NamedAnimationCommand
import village.VillageArena
import village.tree.TreeActor
import time.units.AnimationNames
import geometry.Point2
import debug.DebugFlags

class SwingCatScript : CatScript("ScriptCatSwings") {
    /**
     * Counts idle loops; once it passes 2, leaving becomes possible, and likely for a sitting cat.
     */
    private var loopCount: Int = 0
    /**
     * Decided once in onInit; it picks sad loops and the sitting exit in onIdle.
     */
    private var isSitting: Boolean = false
    val animationState: TreeActor
        get() =  villageArena.valueHolder.tree

    // Anchor of the swing, registered under target id 8
    val swingLocation: Point2
        get() = villageArena.getActorSettings().getNode(8).position

    /**
     * Offers this script at node 8, pinned and snapping. It reports itself available only while
     * nobody owns the swing, the same check onInit enforces by throwing.
     */
    class SwingSpawner(private val arena: VillageArena) : LevelTarget(LevelLookup.AreaType.TREE) {
        init {
            setNodeId(8)
            setOffsets(arrayOf(-358.0f, 80.0f))
            setPinned(true)
            setSnapEnabled(true)
        }

        override fun isAvailable(): Boolean {
            return arena.valueHolder.swingsOwner == null
        }

        override fun createRenderer(): Script {
            return  SwingCatScript()
        }
    }

    /**
     * A sitting cat plays a random sad animation each idle and leaves when loopCount exceeds 2 or
     * on a 20% roll. A standing cat needs both the count and the roll to leave. Otherwise it
     * loops, with a 10% chance of a round_front first.
     */
    override fun onIdle() {
        if (isSitting) {
            addPlay(sadAnimNames.random(Random))
            if (loopCount > 2 || Random.nextFloat() < 0.2f) {
                add(SwingAnimation("stand_to_loop"))
                addPlay("sit/end_down")
                addCallback(this::walkToLoop)
                startScript()
            } else {
                loopCount++
            }
        } else {
            if (loopCount > 2 && Random.nextFloat() < 0.2f) {
                playEndShakes(if (Random.nextBoolean()) "front_big_end_shakes" else "front_short_end_shakes")
                startScript()
            } else {
                if (Random.nextFloat() < 0.1f) playRoundFront()
                addPlay("loop")
                loopCount++
            }
        }
    }

    /**
     * Frees the cat from the tree slot, returns the tree to idle and places the cat where the exit
     * leaves it. With anchor x 1000 and scale 1 it lands at 1000 − 132 + 235.8 = 1103.8.
     */
    private fun walkToLoop(script: Any?) {
        if (animationState.isActorAttached(cat)) {
            animationState.detachActor(cat)
            animationState.playAnimation("idle")
        }
        cat.direction = 2
        cat.clearAllTracks()
        cat.worldX = swingLocation.values[0] + -132.0f + cat.projectorScale * 235.8f
        cat.worldZ = swingLocation.values[1]
    }

    override fun onInit() {
        if (villageArena.valueHolder.swingsOwner != null) {
            throw IllegalStateException("owner=" + villageArena.valueHolder.swingsOwner?.name)
        }
        villageArena.valueHolder.swingsOwner = cat
        // The swing animations need the spine running, so it is started if stopped.
        if (!cat.spine.isPlaying) {
            cat.spine.isPlaying = true
        }
        if (Random.nextFloat() < 0.4f) {
            isSitting = true
        }
        // With flag 1 the walk-in is skipped and the cat is put behind the trunk straight away,
        // facing direction 2.
        if (hasFlag(1)) {
            cat.direction = 2
            scheduleBehindTrunk()
        } else {
            // A cat already facing direction 2 enters from the front; any other direction enters
            // from the back and turns.
            if (cat.direction == 2) playStartFront() else playFrontTurn()
            if (isSitting) addPlay("sit/start")
            addPlay("stand_to_loop")
        }
    }

    /**
     * Ownership is cleared only if this cat holds it, so another cat's claim stays in place.
     */
    override fun onExit() {
        if (villageArena.valueHolder.swingsOwner == cat) villageArena.valueHolder.swingsOwner = null
        if (animationState.isActorAttached(cat)) {
            animationState.detachActor(cat)
            animationState.playAnimation("idle")
        }
    }

    private fun scheduleBehindTrunk() {
        addCallback(this::moveBehindTrunk)
    }

    /**
     * Attaches only when not already attached, so scheduling this more than once does not attach
     * twice.
     */
    private fun moveBehindTrunk(script: Any?) {
        if (!animationState.isActorAttached(cat)) {
            animationState.attachActorToSlot("behind_trunk", "behind_trunk", 0f, 1f, 0f, 0f, 0f, -120.0f, 0.0f, 0f, true, cat)
        }
    }

    private fun resetToStart(script: Any?) {
        cat.worldX = swingLocation.values[0] + -132.0f
        cat.worldZ = swingLocation.values[1]
        cat.direction = 2
    }

    private fun playStartFront() {
        addCallback(this::resetStartPosition)
        val swingAnimation = SwingAnimation("start_front_1")
        swingAnimation.setLoop(true)
        add(swingAnimation)
        scheduleBehindTrunk()
        addPlay("start_front_2")
    }

    /**
     * Unlike resetToStart, this keeps the current direction; it is used only on the path where the
     * cat already faces direction 2.
     */
    private fun resetStartPosition(script: Any?) {
        cat.worldX = swingLocation.values[0] + -132.0f
        cat.worldZ = swingLocation.values[1]
    }

    /**
     * start_back runs from the reset position, and "ispect" is added on a coin flip before the
     * turn.
     */
    private fun playFrontTurn() {
        addCallback(this::resetToStart)
        addPlay("start_back")
        scheduleBehindTrunk()
        if (Random.nextBoolean()) addPlay("ispect")
        addPlay("front_turn")
    }

    private fun playRoundFront() {
        addPlay("round_front")
        addPlay("stand_to_loop")
    }

    fun createSwing(name: String, loop: Boolean, reversed: Boolean): PlayAnimationCommand {
        return SwingAnimation(name)
    }

    /**
     * Same cleanup as walkToLoop, but the x offset comes from the chosen exit animation.
     */
    private fun shakeToEnd(distance: Float, script: Any?) {
        if (animationState.isActorAttached(cat)) {
            animationState.detachActor(cat)
            animationState.playAnimation("idle")
        }
        cat.direction = 2
        cat.clearAllTracks()
        cat.worldX = swingLocation.values[0] + -132.0f + distance * cat.projectorScale
        cat.worldZ = swingLocation.values[1]
    }

    /**
     * Each exit animation has its own travel distance; any other name throws.
     * "front_big_end_shakes" lands at anchor x − 132 + 1467.7 × scale.
     */
    private fun playEndShakes(name: String) {
        val distance: Float
        distance = when (name) {
            "front_big_end_shakes" -> 1467.7f
            "front_short_end_shakes" -> 949.0f
            else -> throw IllegalStateException("Unexpected animation $name")
        }
        addPlay(name)
        // The lambda captures the distance, so the callback uses the value picked here.
        addCallback { shakeToEnd(distance, it) }
    }

    /**
     * At start this plays the cat animation "scene/swing/<suffix>" and the tree's
     * "swings/cat/<suffix>" together, with speed set by DebugFlags.timeSpeed. Names starting with
     * "sit/sad_" all map to a single tree animation, and onComplete does nothing here.
     */
    inner class SwingAnimation(private val animNameSuffix: String) : NamedAnimationCommand("scene/swing/$animNameSuffix") {
        override fun start() {
            super.start()
            val prefix: String = if (animNameSuffix.startsWith("sit/sad_")) "swings/cat/sit/sit_sad_loop" else "swings/cat/$animNameSuffix"
            animationState.playAnimation(prefix, timeScale = DebugFlags.timeSpeed)
        }

        override fun onComplete() {}
    }

    companion object {
        private val sadAnimNames = AnimationNames.buildNames("sit/sad_", 5, 1)
    }
}
