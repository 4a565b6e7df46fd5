/*
 * Walks a village human to an arena target, then runs the target's own script if it has one.
 * onStart stores the target's label on the human and deactivates the target. If the walking flag
 * is already set, it places the actor at the target at once. Otherwise it queues a walk script, a
 * spawn from home if needed, and a CommandGo built from a nav node plus an offset. applyTarget
 * runs after that placement or at idle. It queues a ScriptCommand for the target's renderer, which
 * starts the script when it finishes, or starts the script directly.
 */
package app.village.human

import actor.command.CommandGo
import actor.command.WalkScript
import app.arena.ActivityResult
import app.arena.ArenaTarget
import app.arena.ScriptArenaActor
import app.command.ScriptCommand
import geometry.Point2
import grandpa.Grandpa
import rs.core.MpLogger
import village.DebugDestinationActor

class GoTargetHumanCommand(
    override val target: ArenaTarget,
) : ScriptHuman("goTargetHuman") {
    private var reverseDirection: Boolean = false
    private var animName = "walk"
    private var debugEnabled: Boolean = MpLogger.rd
    /**
     * Added to the scene only in onStart when debugEnabled is set; doFinish detaches it whenever
     * it has a parent.
     */
    private val targetMarker by lazy { DebugDestinationActor(worldModel) }

    init {
        needsInit = false
    }

    /**
     * When set, onStart skips walking and puts the actor straight onto the target point.
     */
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
        // The target is reactivated only on cancel; after a normal finish it stays deactivated
        // from onStart.
        if (isCancelled) {
            target.activate()
        }
        targetMarker.parent?.removeChild(targetMarker)
    }

    override fun onStart() {
        target.getLabel()?.let { human.target = it }
        target.deactivate()
        if (isWalkingDone) {
            // Placement needs the actor standing on a stage and visible before its world position
            // is set.
            if (arenaActor.stage == null) arenaActor.setStand()
            if (!arenaActor.isVisible) arenaActor.isVisible = true
            arenaActor.worldX = target.getResolvedPoint(arenaActor).x
            arenaActor.worldZ = target.resolveZInArena(arena)
            // A direction of 0 leaves the actor's current facing unchanged.
            if (target.getDirection2() != 0) arenaActor.direction = target.getDirection2()
            applyTarget()
            return
        }
        add(WalkScript(animName))
        if (arenaActor.stage == null || !arenaActor.isVisible) {
            // Path from nav node 2 to the target node. If the first hop lies left of node 2, the
            // spawn side is 1; otherwise, or with no path or a one-node path, it is 2.
            val path = if (target.getNodeId() != -1) arenaActor.cameraTransform.findPath(2, target.getNodeId()) else null
            // Spawn on the side the path leads to
            val side = when {
                path == null || path.size <= 1 -> 2
                arenaActor.cameraTransform.getNode(path[1]).position.x < arenaActor.cameraTransform.getNode(2).position.x -> 1
                else -> 2
            }
            addHomeOutSpawn(side)
            val grp = human
            // A Grandpa with active state3 and nothing carried stretches after spawning.
            if (grp is Grandpa && grp.state3.isActive() && !grp.hasCarryItem()) {
                addPlay("stretch")
            }
        }
        var nodeId = target.getNodeId()
        var xOffset = target.xOffset
        var zOffset = target.zOffset
        // Without a node id, the walk is anchored to the nearest nav node, with the offset
        // measured from it. For example, target x 500 against node x 420 gives xOffset 80.
        if (nodeId == -1) {
            val p = target.resolveZInArena(arena)
            // Either coordinate being NaN throws IllegalArgumentException before any node lookup.
            require(!target.x.isNaN() && !p.isNaN())
            nodeId = arenaActor.cameraTransform.findNearestNode(Point2(target.x, p))
            xOffset = target.x - arenaActor.cameraTransform.getNode(nodeId).position.x
            zOffset = p - arenaActor.cameraTransform.getNode(nodeId).position.y
        }
        val she = CommandGo(nodeId, Point2(xOffset, zOffset))
        she.setForceStop(target.isFixed())
        she.setReverseDirection(reverseDirection)
        she.setWithStop(target.isSnapEnabled())
        she.setPrecise(target.isPinned())
        she.setTargetDirection(target.getDirection2())
        add(she)
        // The debug marker sits at the node position plus the offsets, raised by 1 on z, or at the
        // raw target point when no node is given.
        if (debugEnabled) {
            arenaActor.requireParent().addChild(targetMarker)
            val pos = if (target.getNodeId() != -1) {
                val m0 = arenaActor.cameraTransform.getNode(target.getNodeId()).position
                Point2(
                    m0.x + target.xOffset,
                    m0.y + target.zOffset + 1.0f
                )
            } else {
                Point2(target.x, target.resolveZInArena(arena))
            }
            targetMarker.worldPositionXZ = pos
        }
    }

    private fun applyTarget() {
        val d = target.getRenderer()
        // A target that cannot be activated gets no renderer script; the human's own script starts
        // at once.
        if (!target.canActivate()) {
            startScript()
            return
        }
        if (d is ScriptArenaActor) {
            val s = target.getLabel()
            if (s != null) {
                // The label must still match what onStart stored on the human, otherwise
                // IllegalStateException. It is then moved from the human to the renderer as its
                // second animation.
                check(s == human.target)
                human.target = null
                d.secondAnimation = s
            }
            d.mask = mask
        }
        if (d != null) {
            // The human's script is deferred until the renderer signals it has finished.
            d.onFinishSignal.add {
                startScript()
            }
            // The renderer's ScriptCommand must be the only queued command, so the queue has to be
            // empty here.
            check(commandProcessor.getCommandQueue().isEmpty())
            add(ScriptCommand(d))
        } else {
            startScript()
        }
    }
}
