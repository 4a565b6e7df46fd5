/*
 * A cat script for climbing the tree: when facing direction 1 it queues up, several idle and down
 * TreeAnimations; otherwise it queues a single up_catch_bird clip. Each TreeAnimation plays its
 * clip on track 0 and, by name, shows the actor or attaches it to or detaches it from the tree
 * skeleton's "cat" slot. A tree_shake event removes the idle clips still queued, which shortens
 * the stay. Detaching places the actor using the tree's cat bone and the character6 bone position
 * captured in beforeStart, and doFinish detaches in every case.
 */
package app.cat

import geometry.Point2
import app.arena.AnimationPlayer
import app.arena.EndAction
import app.command.Command
import landscape.spine.AnimationParams
import util.DirectionUtils
import rs.core.log

class CatOnTree : CatScript("CatOnTree"), AnimationPlayer.EventListener {
    private lateinit var idleBone38Pos: Point2
    /**
     * True while the cat is drawn through the tree skeleton's slot.
     */
    private var attached = false

    private fun updateAttachment(x: Boolean) {
        // Requests for the current state do nothing, so a down clip followed by doFinish detaches
        // only once.
        if (x == attached) return
        attached = x
        val gait = villageArena.valueHolder.tree
        val grandpaSpine = requireNotNull(gait.spine)
        if (x) {
            val origin = attachOffset
            // The y scale argument is the negated ratio of the actor scale to the grandpa scale.
            grandpaSpine.attachActorToSlot(
                "cat", "cat", 0f, -actor.scale / villageArena.grandpa.scale, 0f, 0f, 0f,
                origin.values[0], origin.values[1], 0f, true, actor)
            actor.isVisible = false
        } else {
            // A disposed actor is not repositioned, but the slot is still cleared.
            if (!actor.isDisposed) {
                actor.worldPositionXY = computeBonePosition()
                actor.isVisible = true
            }
            grandpaSpine.removeSkeletonFromSlot("cat")
        }
    }

    private val attachOffset: Point2
        get() {
            val boneOffset = Point2(-2f, -1f)
            // Adds (-2, -1) to a copy of the directional character6 bone position, then scales the
            // result by the tree scale.
            return arenaActor.getBoneDirectionPosition("character6").copy().plus(boneOffset)
                .scale(villageArena.valueHolder.tree.scale)
        }

    override fun onInit() {
        actorState.add(this)
    }

    override fun beforeStart() {
        // lateinit: this must be set before any detach, because computeBonePosition reads it.
        idleBone38Pos = arenaActor.getBonePosition("character6")
        if (actorDirection == 1) {
            add(TreeAnimation("scene/tree/up"))
            val idleCount = idGenerator.nextInt(5, 7)
            // The range 0..idleCount is inclusive, so for example an idleCount of 5 queues six
            // idle clips.
            for (i in 0..idleCount) add(TreeAnimation("scene/tree/idle"))
            add(TreeAnimation("scene/tree/down"))
        } else {
            add(TreeAnimation("scene/tree/up_catch_bird"))
        }
        add(EndAction())
    }

    override fun onIdle() {
    }

    override fun doFinish() {
        super.doFinish()
        updateAttachment(false)
    }

    override fun onExit() {
        actorState.remove(this)
    }

    override fun onEvent(e: Any?) {
        handleEvent(e as AnimationPlayer.SceneEvent)
    }

    fun handleEvent(e: AnimationPlayer.SceneEvent) {
        if (debug || arenaActor.verbose) log("===" + actor.name + ".onEvent(" + e.type + ")")
        if (e.type == "tree_shake") {
            // Queued TreeAnimations named scene/tree/idle are removed, so the down clip comes
            // sooner.
            commandProcessor.removeMatching { command: Command ->
                command is TreeAnimation && "scene/tree/idle" == command.animName
            }
        }
    }

    private fun computeBonePosition(): Point2 {
        val catBaseOffset = Point2(32f, 134f)
        val grandpaCatOffset = villageArena.valueHolder.tree.getWorldBonePosition("cat")
        val boneOffset = idleBone38Pos.copy()
        // Example: bone (10, 50) facing sign -1 becomes (-10, 50); with a tree cat bone at (400,
        // 300) the result is (410, 250) + (32, 134) = (442, 384).
        boneOffset.values[0] *= DirectionUtils.sign(arenaActor.direction)
        return grandpaCatOffset.minus(boneOffset).plus(catBaseOffset)
    }

    inner class TreeAnimation(val animName: String) : Command() {
        override fun start() {
            this@CatOnTree.tracker.playAnimation(0, AnimationParams(animName, false))
            when (animName) {
                "scene/tree/up" -> getSpineActor().isVisible = true
                "scene/tree/idle" -> updateAttachment(true)
                "scene/tree/down" -> updateAttachment(false)
            }
        }

        override val name: String
            get() = "action(${animName})"

        override fun update(dt: Float) {
            updateTrack(0, dt)
            // Once the clip ends, down and up_catch_bird flip the actor's direction; the require
            // fails if offsetPosition is not finite.
            if (isFinished()) applyPoseWhenReady()
        }

        private fun applyPoseWhenReady() {
            require(this@CatOnTree.offsetPosition.isFinite)
            when (animName) {
                "scene/tree/down" -> {
                    this@CatOnTree.setActorDirection(DirectionUtils.opposite(this@CatOnTree.actorDirection))
                }
                "scene/tree/up_catch_bird" -> {
                    this@CatOnTree.setActorDirection(DirectionUtils.opposite(this@CatOnTree.actorDirection))
                }
            }
        }
    }

    companion object
}
