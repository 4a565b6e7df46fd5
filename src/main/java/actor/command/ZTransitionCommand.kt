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
    private var node: Int = -1 // walkNode where to transition

    /**
     * This constructor forces static mode. zOffset then starts at 0 and start() replaces it with
     * the value derived from the bone.
     */
    constructor(animName: String, boneName: String, flip: Boolean) : this(animName, boneName, 0.0f, flip, true)

    override fun start() {
        require(getScriptActor().getArenaActor().isMirrored()) { "Actor ${getScriptActor().getArenaActor().getName()} is not spawned" }
        require(getScriptActor().getSpineObject().getState().hasAnimation(animName)) { "Actor ${getScriptActor().getArenaActor().getName()} has no animation ${animName}" }
        getScriptActor().getBody().setVisible(true)
        val track = checkNotNull(getScriptActor().getTracker().setAnimation(0, AnimationParams(
            animName, false
        )))
        startPos = getScriptActor().getBody().getWorldPositionXZ()
        val startZ = getScriptActor().groundToScreen(startPos)

        if (staticMode) {
            // The bone position is sampled at the end of the animation. It is projected back
            // through screen space to find the Z the transition will reach.
            val startTargetLocal = getScriptActor().getSpineObject().getBonePosition(boneName, track.getTrackDuration())
            val scale = 1.0f/getScriptActor().getBody().getScale()
            val startTargetWorld = getScriptActor().getArenaActor().applyDirectionScale(startTargetLocal).scaled(scale)
            val globalPos = Vector3(startPos.getData()[0] - startTargetWorld.getData()[0], startTargetWorld.getData()[1], startPos.getData()[1])
            val screenPos = getScriptActor().worldToScreen(globalPos)
            this.zOffset = getScriptActor().screenToWorld(screenPos).getData()[2]
        }

        val endPos = if (node == -1) Point2(0.0f, zOffset) else getScriptActor().getNavigator().getNode(node).getPosition()
        val endZ = getScriptActor().groundToScreen(endPos)
        val startTargetLocal = getScriptActor().getSpineObject().getBonePosition(boneName, track.getTrackDuration())
        // The bone's end Y is the divisor for zRatio below, so a near-zero Y is rejected.
        check(abs(startTargetLocal.getData()[1]) > 1e-6f) { "inspect the \"${boneName}\" bone position: ${startTargetLocal}" }
        val startZInWorld = getScriptActor().screenToWorldAt(startZ, getScriptActor().getBody().getWorldZ()).getData()[1]
        val endZInWorld = getScriptActor().screenToWorldAt(endZ, getScriptActor().getBody().getWorldZ()).getData()[1]
        // zRatio maps the bone's local y offset to the z difference between the start and the end
        zRatio = (endZInWorld - startZInWorld)/(getScriptActor().getBody().getScale() * startTargetLocal.getData()[1])
        check(abs(zRatio) <= Float.MAX_VALUE)
        rootScale = -DirectionUtils.toSign(getScriptActor().getArenaActor().getFlipMode()).toFloat()

        // Before each skeleton update, the root is reset to the origin with only the facing flip
        // applied, so the bone is evaluated from a neutral root.
        getScriptActor().getSpineObject().getOnPreUpdate().add {
            val root = checkNotNull(getScriptActor().getSpineObject().getSkeleton().findBone("root"))
            root.setScaleX(rootScale)
            root.setScaleY(1.0f)
            getScriptActor().getSpineObject().setBonePosition("root", Point2())
        }
        // After each update, the root is moved and scaled so the tracked bone stays fixed. The
        // bone's world position is kept in boneTarget, and update() turns it into body movement.
        getScriptActor().getSpineObject().getOnPostUpdate().add {
            val bone = checkNotNull(getScriptActor().getSpineObject().getSkeleton().findBone(boneName))
            val scale = 1.0f / bone.getScale()
            boneTarget = Point2(bone.getWorldX(), bone.getWorldY())
            val rootBone = checkNotNull(getScriptActor().getSpineObject().getSkeleton().findBone("root"))
            rootBone.setScaleX(rootScale * scale)
            rootBone.setScaleY(scale)
            getScriptActor().getSpineObject().setBonePosition("root", boneTarget.copy().scaled(scale))
        }
    }

    override fun update(dt: Float) {
        val track = checkNotNull(getScriptActor().getArenaActor().trackAt(0))
        if (track.isComplete()) {
            getScriptActor().getArenaActor().resetLeadingLeg()
            if (flip) {
                getScriptActor().setActorDirection(DirectionUtils.opposite(getScriptActor().getActorDirection()))
                val speed = getScriptActor().getCommandFactory().getVelocity()
                speed.getData()[0] = 0f
                speed.getData()[1] = 0f
                speed.getData()[2] = 0f
                // On a flip, velocity is rebuilt from zero as the walker's current speed along the
                // new direction, divided by the factory scale.
                getScriptActor().getCommandFactory().getVelocity().getData()[0] =
                    getWalker().getCurrentSpeed() * DirectionUtils.toSign(getScriptActor().getActorDirection()) / getScriptActor().getCommandFactory().getScale()
            }
            this.finish()
            return
        }

        val playedTargetLocal = getScriptActor().getArenaActor().applyDirectionScale(boneTarget).scaled(zRatio)

        if (staticMode) {
            // calculate static position according to the bone position
            val globalPos = Vector3(startPos.getData()[0] - rootScale * playedTargetLocal.getData()[0], playedTargetLocal.getData()[1], startPos.getData()[1])
            // Projecting between world and screen shifts the played target. Sixteen passes
            // subtract the remaining offset from startPos, so the bone target converges back on
            // the start point.
            for (i in 0 until 16) { // iterate for balancing playedTarget
                val screenPos = getScriptActor().worldToScreen(globalPos)
                getScriptActor().getBody().setWorldPosition(getScriptActor().screenToWorld(screenPos))
                val targetGlobal = getScriptActor().worldToScreen(Vector3(getScriptActor().getBody().getWorldX() + rootScale * playedTargetLocal.getData()[0], -playedTargetLocal.getData()[1], getScriptActor().getBody().getWorldZ()))
                val actualPlayedTarget = getScriptActor().screenToWorld(targetGlobal)
                val compensateDiff = Point2(actualPlayedTarget.getData()[0], actualPlayedTarget.getData()[2]).minus(startPos)
                globalPos.getData()[0] = globalPos.getData()[0] - compensateDiff.getData()[0]
                globalPos.getData()[2] = globalPos.getData()[2] - compensateDiff.getData()[1]
            }
        }
        else {
            val globalPos = Vector3(startPos.getData()[0] - rootScale * playedTargetLocal.getData()[0], playedTargetLocal.getData()[1], startPos.getData()[1])
            val z = getScriptActor().worldToScreen(globalPos)
            getScriptActor().getBody().setWorldPosition(getScriptActor().screenToWorld(z))
        }
    }

    fun setAnimName(value: String) {
        this.animName = value
    }

    override fun finish() {
        // The pre-update handler runs once more to reset the root bone before both handler lists
        // are removed. This is skipped for a disposed actor.
        if (!getScriptActor().getArenaActor().isDisposed()) getScriptActor().getSpineObject().getOnPreUpdate().dispatch(getScriptActor().getSpineObject())
        getScriptActor().getSpineObject().getOnPostUpdate().removeAll()
        getScriptActor().getSpineObject().getOnPreUpdate().removeAll()
        super.finish()
    }

    override val name: String get() {
        if (this.node == -1) {
            if (staticMode) return "zTransition(${this.animName}, bone=${boneName}, staticMode=${staticMode}, flip=${flip})"
            else return "zTransition(${this.animName}, bone=${boneName}, z=${this.zOffset}, flip=${flip})"
        }
        else return "zTransition(${this.animName}, bone=${boneName}, node=${this.node}, flip=${flip})"
    }

    private var rootScale = 1f

    companion object {
    }
}
