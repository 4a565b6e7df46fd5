package actor.command

import app.arena.DirectionUtil
import app.command.Command
import app.village.human.VillageHuman
import util.DirectionUtils
import geometry.Point2
import grandpa.Grandpa
import logging.Log
import landscape.spine.AnimationParams
import rs.core.severe
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.arena.walk.Gait3d
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.exp
import kotlin.math.sign
import kotlin.math.sin

/**
 * @param isExact should the stop animation be fit to stop exactly in [legacyDestination] point, otherwise it stops
 * when play the stop animation
 */
class StopWalkCommand(private val isExact: Boolean, private val legacyDestination: Point2, private val trimFactor: Float = Float.NaN): Command() {
    private var gait = 0
    private lateinit var startPos: Point2
    private lateinit var track: SpineTrackEntry
    private val myName = "stopWalk(isExact=${isExact}, dst=${legacyDestination}, trimFactor=${trimFactor})"
    private var stepSide = 1
    private var projectedEnd: Point2? = null

    private var speedScale = 1f

    @Suppress("unused")
    constructor() : this(false, Point2(0f,0f))

    override fun start() {
        val actor = getScriptActor().getArenaActor()
        gait = actor.getTrackAngle()
        startPos = actor.getWorldPositionXZ()
        var animName: String?  = null
        val isBodySwitch = actor.isDirtyFlag()
        if (isBodySwitch) {
            // The stop animation ends on the leg opposite the current leading leg. If the leading
            // leg is 0 (undefined), it is reported, and 2 is used before taking the opposite.
            stepSide = DirectionUtils.opposite(if (getScriptActor().getArenaActor().getLeadingLeg2() != 0) getScriptActor().getArenaActor().getLeadingLeg2() else {
                Log.putValue("s.id", getScriptActor().getScriptId())
                Log.report("CommandStopMode, leadingLeg undefined for ${actor.getName()}")
                2
            })
            animName = actor.buildAnimationName("end")
            // The name is picked by falling back in a fixed order: a gait-prefixed diagonal
            // "_end", then a side-specific "end_<side>", then plain "end". The check below fails
            // the command if none of them exists.
            if (actor.getGaitName2() == "walk" && actor.isDiagonal()) {
                animName = actor.buildAnimationName(DirectionUtil.toGaitPrefix(gait) + "_end")
            }
            if (!getScriptActor().getSpineObject().getState().hasAnimation(animName)) {
                animName = actor.buildAnimationName("end_${DirectionUtils.toName(actor.toDirectionalValue(stepSide))}")
            }
            if (!getScriptActor().getSpineObject().getState().hasAnimation(animName)) {
                animName = actor.buildAnimationName("end")
            }
            check(getScriptActor().getSpineObject().getState().hasAnimation(animName)) { "animation not found, name=${animName}, actor=${actor.getName()}" }

            // Project the end point of the stop for diagonal gaits
            if (actor.isDiagonal() && !DirectionUtil.isAxisAligned(gait)) {
                val gait = actor.resolveGait() as Gait3d
                val projector = actor.requireProjector()
                val fg = gait.getSecondaryView(this.gait, actor.getLegSide())
                if (fg != null) {
                    val secondaryDeltaZ = fg.scaled(actor.getZScale()).add(projector.getOrigin())
                    val localStep = projector.toLocal(startPos)
                    projectedEnd = projector.toWorld(localStep.translate(secondaryDeltaZ))
                }
            }
        }
        // Only reached when no body switch picked a name. The candidates are tried in the order
        // given by stopAnimationNames(), and the first that exists wins.
        if (animName == null) {
            val stopAnimations = stopAnimationNames()
            for (i in stopAnimations) {
                if (getScriptActor().getSpineObject().getState().hasAnimation(i)) {
                    animName = i
                    break
                }
            }
        }
        if (animName == null) {
            if (actor is Grandpa) {
                animName = actor.buildAnimationName("${actor.getWalkStyle()}_end")
                if (!getScriptActor().getSpineObject().getState().hasAnimation(animName)) {
                    animName = null
                }
            }
        }
        // With no usable stop animation, the command logs and finishes at once instead of failing.
        if (animName == null) {
            severe("${getScriptActor().getBody().getName()} CommandStopMove.set() Can't find animation to stop walking")
            finish()
            return
        }
        if (!trimFactor.isNaN()) {
            val track0 = getScriptActor().getTracker().setAnimation(0, AnimationParams(animName, false, false))
            checkNotNull(track0)
            var t = trimFactor
            // Remaps the trim factor before it shortens the track. Inputs 0, 0.5 and 1 give 0, 0.5
            // and 1, so the ends and the middle are fixed. Example: trimFactor 0.25 gives 1 -
            // 2*0.0625 = 0.875, asin(0.875)/3 ≈ 0.353, sin ≈ 0.346, so t ≈ 0.154.
            t = 0.5f - sin(asin(1f - t * t * 2f) / 3f)
            track0.setTrackDuration(track0.getTrackDuration() * t)
            this.track = track0
            // The same animation is queued a second time on track 0. Its track time is set to its
            // full duration and it mixes in over 0.25 s, so it blends from the trimmed clip
            // straight into the animation's final pose.
            val trackE = getScriptActor().getTracker().setAnimation(0, AnimationParams(animName, false, true))
            if (trackE != null) {
                trackE.setMixDuration(0.25f)
                trackE.setTrackTime(trackE.getTrackDuration())
            }
        }
        else {
            if (actor.isDirtyFlag()) {
                // The dog gets NaN as its time scale and every other actor gets 0. These values go
                // to the tracker unchanged.
                val timeScale = if (actor.getName() == "dog") Float.NaN else 0f
                getScriptActor().getTracker().setAnimation(0, AnimationParams(animName, false, timeScale = timeScale, speedScale = speedScale))
            }
            else {
                getScriptActor().startAnimation(getScriptActor().getArenaActor().getTrackNames()[0], animName, false)
            }
            val gaitOverride = getScriptActor().getArenaActor().getGaitOverride()
            val hasCarryAnim = gaitOverride?.getCarriedItem() != null
            if (actor is VillageHuman) {
                if (actor.isGaitFlagged() && !hasCarryAnim) {
                    val endAnim = "tracks/hand/end_${DirectionUtils.toName(actor.toDirectionalValue(stepSide))}/${actor.getCarryAnimSuffix()}"
                    if (actor.getSpine().getState().hasAnimation(endAnim)) {
                        getScriptActor().getTracker().setAnimation(1, AnimationParams(endAnim, false, timeScale = 0f))
                    }
                }
            }
            this.track = checkNotNull(getScriptActor().getArenaActor().trackAt(0))
        }
    }

    private fun stopAnimationNames(): Array<String> {
        val actor = getScriptActor().getArenaActor()
        return arrayOf(
            actor.buildAnimationName("stop"),
            actor.buildAnimationName("end"),
            actor.buildAnimationName("end_left"),
            actor.buildAnimationName("end_right"),
            actor.buildAnimationName("${actor.getGaitName2()}_stop"),
            actor.buildAnimationName("${actor.getGaitName2()}_finish"),
        )
    }

    override fun update(dt: Float) {
        val actor = getScriptActor().getArenaActor()
        val side = sign(actor.getWorldX() - legacyDestination.getData()[0])
        val currentProgress = actor.getCurrentProgress()
        // Used as the deceleration time. It is 6.0 while progress is effectively zero (≤ 1e-8),
        // otherwise the command factory's scale.
        val stopTime = if (currentProgress > 1e-8f) getScriptActor().getCommandFactory().getScale() else 6.0f

        val offsetPerTime = actor.getBaseOffset().scaled(currentProgress)

        val track = checkNotNull(actor.trackAt(0))

        val gaitOffset = actor.getGaitOffset()
        val isPastGaitOffset = gaitOffset != null && track.getCurrentFrame() >= gaitOffset
        if (actor.isDirtyFlag()) {
            val gaitSetting = actor.getGaitSetting()
            var dirOffset = gaitSetting?.offsetFor(actor.toDirectionalValue(stepSide))
            // A speedScale other than 1 means the animation covers a different distance than its
            // baked offset. The missing share, (1 - speedScale) of the offset per effective
            // duration, is applied as extra velocity until the gait offset frame is reached.
            if (dirOffset != null && speedScale != 1f && !isPastGaitOffset) {
                val animLength = track.getTrackDuration()
                val effectiveDuration = if (gaitOffset != null) gaitOffset * track.getTrackDuration() / track.getFrameCount() else animLength
                dirOffset = dirOffset * DirectionUtils.toSign(actor.getDirection())
                val dirOffsetPerTime = dirOffset / effectiveDuration
                getScriptActor().getCommandFactory().applyVelocity(dt, dirOffsetPerTime * (1 - speedScale))
            }
            var progress = track.getTrackTime() / track.getTrackDuration() % 1
            // With a gait offset, progress is measured in frames over the frames left after that
            // offset, replacing the time-based fraction.
            if (gaitOffset != null) progress = track.getCurrentFrame().toFloat() / (track.getFrameCount() - gaitOffset)
            if (projectedEnd != null && !track.isComplete()) {
                val endY = projectedEnd!!.getData()[1]
                val localY = progress * (endY - startPos.getData()[1])
                actor.setVirtualWorldZ(startPos.getData()[1] + localY)
            }
        } else if (!isPastGaitOffset) {
            getScriptActor().getCommandFactory().decelerate(offsetPerTime, stopTime, dt)
        }

        var stopCond = track.isComplete()
        // An exact stop that is not a body switch also needs the actor within 1 unit of the
        // destination X before it may settle.
        if (!actor.isDirtyFlag() && isExact) stopCond = stopCond && abs(actor.getWorldX() - legacyDestination.getData()[0]) < 1
        if (stopCond && isExact) {
            actor.setWorldX(legacyDestination.getData()[0])
            val speed = getScriptActor().getCommandFactory().getVelocity()
            speed.getData()[0] = 0f
            speed.getData()[1] = 0f
            speed.getData()[2] = 0f
        }

        if (stopCond) {
            settle()
        }

        if (!isExact || actor.isDirtyFlag()) return
        val trackProgress = (track.getTrackTime() / track.getTrackDuration()).coerceIn(0f, 1f)

        // The distance to dst decays exponentially, faster as the track progresses
        val linearizeCoefficient = 6f
        // The decay rate grows with the square of track progress. It is 1 at progress 0, so
        // nothing happens. At progress 1 with dt 0.016, decay = exp(-0.096) ≈ 0.908, so about 9%
        // of the remaining gap closes in that frame.
        val decay = exp(-dt * (linearizeCoefficient * trackProgress * trackProgress))

        actor.setWorldX(legacyDestination.getData()[0] + (actor.getWorldX() - legacyDestination.getData()[0]) * decay)
        getScriptActor().getCommandFactory().getVelocity().getData()[0] =
            getScriptActor().getCommandFactory().getVelocity().getData()[0] * decay
        // If the side of the target changes after decaying, the actor has overshot. It is pinned
        // to the target and all velocity is cleared.
        if (sign(side) != sign(actor.getWorldX() - legacyDestination.getData()[0])) { // actor passed the target point, stop exactly now
            actor.setWorldX(legacyDestination.getData()[0])
            val speed = getScriptActor().getCommandFactory().getVelocity()
            speed.getData()[0] = 0f
            speed.getData()[1] = 0f
            speed.getData()[2] = 0f
        }
    }

    /**
     * Puts the actor to its final stop position and finishes the command
     */
    private fun settle() {
        val actor = getScriptActor().getArenaActor()
        if (actor.isDiagonal() && !DirectionUtil.isAxisAligned(gait)) {
            val ground = projectedEnd
            if (ground != null) {
                actor.setWorldPositionXZ(ground)
                actor.setVirtualWorldZ(Float.NaN)
            }
            actor.finishGait()
        } else {
            val gaitSetting = actor.getGaitSetting()
            if (gaitSetting != null) {
                actor.finishGait()
                // The non-null assertion requires the gait setting to define an offset for the
                // stepping side. The final X is the start X plus that offset in the facing
                // direction, divided by speedScale.
                val offValue = gaitSetting.offsetFor(actor.toDirectionalValue(stepSide))!!
                actor.setWorldX(startPos.getData()[0] + offValue*DirectionUtils.toSign(actor.getDirection()) / speedScale)
            } else {
                actor.setStanding(true)
            }
        }

        this.track.stop()
        if (actor.isGaitFlagged()) actor.clearTrack2(1)

        if (actor.getGaitName2() == "run") actor.setGaitName("walk")

        // Every branch above must leave the actor standing before the command finishes.
        check(actor.isStanding())

        this.finish()
    }

    fun setSpeedScale(value: Float) {
        speedScale = value
    }

    override val name: String get() {
        return myName
    }
}
