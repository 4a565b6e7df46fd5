/*
 * Plays a one-shot animation on track 0 and moves the actor so that a named bone's motion, scaled
 * by zRatio, carries it from its start toward a target depth: a z offset, a nav node, or in static
 * mode a z derived from the bone's end pose. start() computes zRatio and adds pre- and post-update
 * hooks to the spine object. The pre hook resets the root bone, and the post hook stores the
 * bone's world position in boneTarget and moves the root to it. Each update() turns boneTarget
 * into a world position. On completion, update() optionally flips direction, and finish() fires
 * the pre hook once and removes every listener from both signals.
 */
package actor.command

import app.command.Command
import util.DirectionUtils
import geometry.Point2
import geometry.Vector3
import landscape.spine.AnimationParams
import kotlin.math.abs

open class ZTransitionCommand(
    private var animName: String,
    private val boneName: String,
    private var zOffset: Float,
    private val flip: Boolean = false,
    private val staticMode: Boolean = false
) : Command() {
    private var zRatio = 0.0f
    private var startPos: Point2 = Point2()
    private var boneTarget: Point2 = Point2()
    /**
     * -1 selects the zOffset target; any other value selects that nav node's position.
     */
    private var node: Int = -1 // walkNode where to transition

    /**
     * Static mode with zOffset 0; start() replaces zOffset with the depth of the bone's end pose.
     */
    constructor(animName: String, boneName: String, flip: Boolean) : this(animName, boneName, 0.0f, flip, true)

    override fun start() {
        require(script.arenaActor.isSpawned) { "Actor ${script.arenaActor.name} is not spawned" }
        require(script.spineObject.state.hasAnimation(animName)) { "Actor ${script.arenaActor.name} has no animation ${animName}" }
        script.arenaActor.isVisible = true
        val track = checkNotNull(script.tracker.playAnimation(0, AnimationParams(
            animName, false
        )))
        startPos = script.arenaActor.worldPositionXZ
        val startZ = script.toImageSpace(startPos)

        if (staticMode) {
            // The bone position at the end of the track, direction-applied and divided by actor
            // scale, is subtracted from the start x with its y as height. Projecting to image
            // space and back gives the world z used as zOffset.
            val startTargetLocal = script.spineObject.getBonePosition(boneName, track.trackDuration)
            val scale = 1.0f/script.arenaActor.scale
            val startTargetWorld = script.arenaActor.applyDirectionScale(startTargetLocal).scale(scale)
            val globalPos = Vector3(startPos.values[0] - startTargetWorld.values[0], startTargetWorld.values[1], startPos.values[1])
            val screenPos = script.toImageSpace(globalPos)
            this.zOffset = script.toWorldSpace(screenPos).data[2]
        }

        val endPos = if (node == -1) Point2(0.0f, zOffset) else script.nav.getNode(node).position
        val endZ = script.toImageSpace(endPos)
        val startTargetLocal = script.spineObject.getBonePosition(boneName, track.trackDuration)
        // The bone's y is the divisor of zRatio, so it must be nonzero.
        check(abs(startTargetLocal.values[1]) > 1e-6f) { "inspect the \"${boneName}\" bone position: ${startTargetLocal}" }
        val startZInWorld = script.toWorldSpaceAtHeight(startZ, script.arenaActor.worldZ).data[1]
        val endZInWorld = script.toWorldSpaceAtHeight(endZ, script.arenaActor.worldZ).data[1]
        // zRatio maps the bone's local y offset to the z difference between the start and the end
        zRatio = (endZInWorld - startZInWorld)/(script.arenaActor.scale * startTargetLocal.values[1])
        // Also fails on NaN, since NaN compares false.
        check(abs(zRatio) <= Float.MAX_VALUE)
        // Mirrors the root's x scale and the bone's x offset against the actor's flip mode.
        rootScale = -DirectionUtils.sign(script.arenaActor.flipMode)

        script.spineObject.onPreUpdate.add {
            val root = checkNotNull(script.spineObject.skeleton.findBone("root"))
            root.scaleX = rootScale
            root.scaleY = 1.0f
            script.spineObject.setBonePosition("root", Point2())
        }
        // Scales the root by the inverse of the bone's x scale on both axes, keeping rootScale's
        // sign on x, and moves it to the bone position times the same factor.
        script.spineObject.onPostUpdate.add {
            val bone = checkNotNull(script.spineObject.skeleton.findBone(boneName))
            val scale = 1.0f / bone.scaleX
            boneTarget = Point2(bone.worldX, bone.worldY)
            val rootBone = checkNotNull(script.spineObject.skeleton.findBone("root"))
            rootBone.scaleX = rootScale * scale
            rootBone.scaleY = scale
            script.spineObject.setBonePosition("root", boneTarget.copy().scale(scale))
        }
    }

    override fun update(dt: Float) {
        val track = checkNotNull(script.arenaActor.trackAt(0))
        if (track.isComplete) {
            // On completion, a flip reverses the direction, zeroes velocity and sets x velocity to
            // currentSpeed in the new direction divided by commandFactory.scale.
            script.arenaActor.resetLeadingLeg()
            if (flip) {
                script.setActorDirection(DirectionUtils.opposite(script.actorDirection))
                val speed = script.commandFactory.getVelocity()
                speed.data[0] = 0f
                speed.data[1] = 0f
                speed.data[2] = 0f
                script.commandFactory.getVelocity().data[0] =
                    script.arenaActor.currentSpeed * DirectionUtils.sign(script.actorDirection) / script.commandFactory.scale
            }
            this.finish()
            return
        }

        // The bone offset from the last post-update hook, direction-applied and scaled by zRatio.
        val playedTargetLocal = script.arenaActor.applyDirectionScale(boneTarget).scale(zRatio)

        if (staticMode) {
            // calculate static position according to the bone position
            val globalPos = Vector3(startPos.values[0] - rootScale * playedTargetLocal.values[0], playedTargetLocal.values[1], startPos.values[1])
            // Each pass places the actor and measures where the bone lands. It then shifts the
            // guess by that point's offset from startPos, so the bone converges on the start
            // position.
            for (i in 0 until 16) { // iterate for balancing playedTarget
                val screenPos = script.toImageSpace(globalPos)
                script.arenaActor.setWorldPosition(script.toWorldSpace(screenPos))
                val targetGlobal = script.toImageSpace(Vector3(script.arenaActor.worldX + rootScale * playedTargetLocal.values[0], -playedTargetLocal.values[1], script.arenaActor.worldZ))
                val actualPlayedTarget = script.toWorldSpace(targetGlobal)
                val compensateDiff = Point2(actualPlayedTarget.data[0], actualPlayedTarget.data[2]).minus(startPos)
                globalPos.data[0] = globalPos.data[0] - compensateDiff.values[0]
                globalPos.data[2] = globalPos.data[2] - compensateDiff.values[1]
            }
        }
        else {
            val globalPos = Vector3(startPos.values[0] - rootScale * playedTargetLocal.values[0], playedTargetLocal.values[1], startPos.values[1])
            val z = script.toImageSpace(globalPos)
            script.arenaActor.setWorldPosition(script.toWorldSpace(z))
        }
    }

    fun setAnimName(value: String) {
        this.animName = value
    }

    override fun finish() {
        // Fires the pre hook once so the root is reset before all listeners are removed.
        if (!script.arenaActor.isDisposed) script.spineObject.onPreUpdate.dispatch(script.spineObject)
        script.spineObject.onPostUpdate.removeAll()
        script.spineObject.onPreUpdate.removeAll()
        super.finish()
    }

    override val name: String get() {
        if (this.node == -1) {
            if (staticMode) return "zTransition(${this.animName}, bone=${boneName}, staticMode=${staticMode}, flip=${flip})"
            else return "zTransition(${this.animName}, bone=${boneName}, z=${this.zOffset}, flip=${flip})"
        }
        else return "zTransition(${this.animName}, bone=${boneName}, node=${this.node}, flip=${flip})"
    }

    /**
     * Stays 1 until start() derives it from the flip mode.
     */
    private var rootScale = 1f

    companion object {
    }
}
