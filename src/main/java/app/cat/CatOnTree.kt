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
    private var attached = false

    private fun updateAttachment(x: Boolean) {
        // Repeated calls with the same state do nothing, so attach and detach each run at most
        // once per change.
        if (x == attached) return
        attached = x
        val gait = getVillageArena().valueHolder.resolveGait()
        val grandpaSpine = requireNotNull(gait.spine)
        if (x) {
            val origin = attachOffset
            grandpaSpine.attachActorToSlot(
                "cat", "cat", 0f, -actor.scale / getVillageArena().grandpa.scale, 0f, 0f, 0f,
                origin.data[0], origin.data[1], 0f, true, actor)
            actor.isVisible = false
        } else {
            // The world position is restored before the slot is cleared, so the cat reappears
            // where the grandpa bone held it.
            if (!actor.isDisposed) {
                actor.setWorldPositionXY(computeBonePosition())
                actor.isVisible = true
            }
            grandpaSpine.removeSkeletonFromSlot("cat")
        }
    }

    private val attachOffset: Point2
        get() {
            val boneOffset = Point2(-2f, -1f)
            return spineActor.getBoneDirectionPosition("character6").duplicate().add(boneOffset)
                .scale(getVillageArena().valueHolder.resolveGait().scale)
        }

    override fun onInit() {
        spineObject.registerEventListener("tree_shake", this)
    }

    override fun onActivate() {
        idleBone38Pos = spineActor.getBonePosition("character6")
        if (actorDirection == 1) {
            addAction(TreeAnimation("scene/tree/up"))
            // The range is inclusive, so 5 or 6 from nextInt gives 6 or 7 idle loops.
            val idleCount = idGenerator.nextInt(5, 7)
            for (i in 0..idleCount) addAction(TreeAnimation("scene/tree/idle"))
            addAction(TreeAnimation("scene/tree/down"))
        } else {
            addAction(TreeAnimation("scene/tree/up_catch_bird"))
        }
        addAction(EndAction())
    }

    override fun onIdle() {
    }

    override fun onDeactivate() {
        updateAttachment(false)
    }

    override fun onPause() {
        spineObject.removeEventListener(this)
    }

    override fun onEvent(e: Any) {
        handleEvent(e as AnimationPlayer.SceneEvent)
    }

    fun handleEvent(e: AnimationPlayer.SceneEvent) {
        if (isDebug() || spineActor.isVerbose()) log("===" + actor.name + ".onEvent(" + e.type + ")")
        if (e.type == "tree_shake") {
            // A tree shake removes the remaining idle loops so the cat goes straight to the down
            // animation.
            commandProcessor.cancelWhere { command: Command ->
                command is TreeAnimation && "scene/tree/idle" == command.animName
            }
        }
    }

    private fun computeBonePosition(): Point2 {
        val catBaseOffset = Point2(32f, 134f)
        val grandpaCatOffset = getVillageArena().valueHolder.resolveGait().getWorldBonePosition("cat")
        val boneOffset = idleBone38Pos.copy()
        // The stored bone x is mirrored by facing sign so the offset matches the current
        // direction.
        boneOffset.data[0] *= DirectionUtils.toSign(spineActor.direction)
        return grandpaCatOffset.subtract(boneOffset).add(catBaseOffset)
    }

    inner class TreeAnimation(val animName: String) : Command() {
        override fun start() {
            this@CatOnTree.animator.setAnimation(0, AnimationParams(animName, false))
            when (animName) {
                "scene/tree/up" -> target.setVisible(true)
                "scene/tree/idle" -> updateAttachment(true)
                "scene/tree/down" -> updateAttachment(false)
            }
        }

        override val label: String
            get() = "action(${animName})"

        override fun update(dt: Float) {
            advance(0, dt) { applyPoseWhenReady() }
        }

        private fun applyPoseWhenReady() {
            // A pose is applied only when the script position is valid.
            require(this@CatOnTree.position.isValid())
            when (animName) {
                "scene/tree/down" -> {
                    this@CatOnTree.actorDirection = DirectionUtils.flip(this@CatOnTree.actorDirection)
                }
                "scene/tree/up_catch_bird" -> {
                    this@CatOnTree.actorDirection = DirectionUtils.flip(this@CatOnTree.actorDirection)
                }
            }
        }
    }

    companion object
}
