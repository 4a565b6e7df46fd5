package app.village.human

import app.command.DelayAction
import actor.command.WalkScript
import app.arena.ActivityResult
import app.arena.ArenaTarget
import app.arena.ScriptArenaActor
import app.command.ScriptCommand
import geometry.Point2
import grandpa.Grandpa
import rs.core.MpLogger
import village.DebugDestinationActor

/**
 * Walks a human to an arena target, then runs the target's renderer as a script command if the
 * target can be activated.
 */
class GoTargetHumanCommand(
    private val target: ArenaTarget,
) : ScriptHuman("goTargetHuman") {
    private var reverseDirection: Boolean = false
    private var animName = "walk"
    private var debugEnabled: Boolean = MpLogger.rd
    private val targetMarker by lazy { DebugDestinationActor(worldModel) }

    init {
        setNeedsInit(false)
    }

    private val isWalkingDone: Boolean
        get() = hasFlag(1)

    override fun checkActivity(activityId: String): ActivityResult {
        return ActivityResult.PASS
    }

    fun setReverseDirection(value: Boolean) {
        reverseDirection = value
    }

    override fun onIdle() {
        applyTarget()
    }

    override fun doFinish() {
        if (isCancelled) {
            target.cancel()
        }
        targetMarker.parent?.removeChild(targetMarker)
    }

    override fun onStart() {
        target.label?.let { arenaActor.assignTarget(it) }
        target.deactivate()
        // When walking is already done, the human is placed straight at the target point instead
        // of walking there.
        if (isWalkingDone) {
            if (!arenaActor.isOnStage()) doStand()
            if (!arenaActor.isVisible) arenaActor.isVisible = true
            humanModel.worldX = target.getResolvedPoint(arenaActor).toArray()[0]
            humanModel.worldZ = target.resolveZInArena(arena)
            if (target.direction2 != 0) humanModel.direction = target.direction2
            applyTarget()
            return
        }
        addCommand(WalkScript(animName))
        if (!arenaActor.isOnStage() || !arenaActor.isVisible) {
            // Path is searched from node 2; with no target node there is no path and the spawn
            // side falls back to 2.
            val path = if (target.nodeId != -1) navigator.findPath(2, target.nodeId) else null
            // Spawn on the side the path leads to
            val side = when {
                path == null || path.size <= 1 -> 2
                // Side 1 when the next node on the path lies left of node 2 in world X, otherwise
                // side 2.
                navigator.getNode(path[1].toInt()).position.toArray()[0] < navigator.getNode(2).position.toArray()[0] -> 1
                else -> 2
            }
            addHomeOutSpawn(side)
            val grp = human
            if (grp is Grandpa && grp.state3.isActive() && !grp.hasCarryItem()) {
                playAction("stretch")
            }
        }
        var nodeId = target.nodeId
        var xOffset = target.xOffset
        var zOffset = target.zOffset
        // With no target node, the nearest node is used and the offsets are taken relative to that
        // node's position.
        if (nodeId == -1) {
            val p = target.resolveZInArena(arena)
            // Both coordinates must be real numbers, or the nearest-node search has nothing to
            // measure against.
            require(!target.x.isNaN() && !p.isNaN())
            nodeId = navigator.findNearestNode(Point2(target.x, p))
            xOffset = target.x - navigator.getNode(nodeId).position.toArray()[0]
            zOffset = p - navigator.getNode(nodeId).position.toArray()[1]
        }
        val she = DelayAction(nodeId, Point2(xOffset, zOffset), target.isFixed())
        she.setReverseDirection(reverseDirection)
        she.setSnapEnabled(target.isSnapEnabled())
        she.setPinned(target.isPinned())
        she.setDirection(target.direction2)
        addCommand(she)
        // The debug marker sits one unit further in Z than the node point plus offsets.
        if (debugEnabled) {
            humanModel.requireParent().addChild(targetMarker)
            val pos = if (target.nodeId != -1) {
                val m0 = navigator.getNode(target.nodeId).position
                Point2(
                    m0.toArray()[0] + target.xOffset,
                    m0.toArray()[1] + target.zOffset + 1.0f
                )
            } else {
                Point2(target.x, target.resolveZInArena(arena))
            }
            targetMarker.setWorldPositionXZ(pos)
        }
    }

    /**
     * Every branch ends by starting the script, either at once or when the renderer's command
     * finishes.
     */
    private fun applyTarget() {
        val d = target.renderer
        if (!target.canActivate()) {
            startScript()
            return
        }
        if (d is ScriptArenaActor) {
            val s = target.label
            if (s != null) {
                // The label set in doStart must still be the actor's target before it is cleared.
                check(s == arenaActor.target)
                arenaActor.clearTarget()
                d.setSecondAnimation(s)
            }
            d.setMask(mask)
        }
        if (d != null) {
            d.setOnFinish {
                startScript()
            }
            // The runner must be idle here, or the new script command would collide with one still
            // running.
            check(!commandRunner.isBusy())
            runCommand(ScriptCommand(d))
        } else {
            startScript()
        }
    }
}
