/*
 * Plays a stop animation for the arena actor and brings it to rest, optionally landing exactly on
 * the x of legacyDestination. start() picks the stop clip through a chain of fallbacks and plays
 * it, either shortened by trimFactor or in full. It keeps the resulting track 0 entry. Each
 * update() then moves the actor: dirty actors follow a speed curve and a projected end z, while
 * other actors decelerate and, when exact, are pulled toward the destination x. Once the track
 * completes, settle() places the actor, stops the track and finishes. setAnimation and
 * setSpeedScale act only if called before start().
 */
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
import app.ui.item.MapGuideItem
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
    /**
     * Actor angle captured at start; decides the diagonal suffix in start() and the diagonal
     * branch in settle().
     */
    private var gait = 0
    /**
     * World XZ position at start; settle() offsets x from it and update() interpolates z from it.
     */
    private lateinit var startPos: Point2
    private lateinit var track: SpineTrackEntry
    private val myName = "stopWalk(isExact=${isExact}, dst=${legacyDestination}, trimFactor=${trimFactor})"
    /**
     * Side opposite the leading leg for dirty actors; used to pick end_<side> clips and to
     * evaluate the speed curve.
     */
    private var stepSide = 1
    /**
     * Set only for dirty actors with diagonal animations on a non-straight angle whose gait has a
     * secondary view; otherwise null.
     */
    private var projectedEnd: Point2? = null

    /**
     * Divides the final x offset in settle(), multiplies the dirty stop time scale, and when it is
     * not 1 turns on the velocity correction in update().
     */
    private var speedScale = 1f

    /** Stop animation chosen by the caller; tried before the actor's own stop animations. */
    private var animation: String? = null

    /**
     * Non-exact stop toward the origin with no trimming.
     */
    @Suppress("unused")
    constructor() : this(false, Point2(0f,0f))

    override fun start() {
        val actor = script.arenaActor
        gait = actor.currentAngle
        startPos = actor.worldPositionXZ
        var animName: String?  = animation
        val isBodySwitch = actor.isDirty
        if (isBodySwitch) {
            // A leadingLeg of 0 is logged and treated as 2 before taking the opposite side.
            stepSide = DirectionUtils.opposite(if (script.arenaActor.leadingLeg != 0) script.arenaActor.leadingLeg else {
                Log.putString("s.id", script.id)
                Log.warning("CommandStopMode, leadingLeg undefined for ${actor.name}")
                2
            })
            animName = actor.buildAnimationName("end")
            // Fallback order is the walk diagonal "<suffix>_end", then end_<side>, then plain
            // "end"; the check throws if even "end" is missing, so a caller's animation is ignored
            // for dirty actors.
            if (actor.gaitName == "walk" && actor.hasDiagonalAnimation) {
                animName = actor.buildAnimationName(DirectionUtil.suffix(gait) + "_end")
            }
            if (!script.spineObject.state.hasAnimation(animName)) {
                animName = actor.buildAnimationName("end_${DirectionUtils.toName(actor.toDirectionalValue(stepSide))}")
            }
            if (!script.spineObject.state.hasAnimation(animName)) {
                animName = actor.buildAnimationName("end")
            }
            check(script.spineObject.state.hasAnimation(animName)) { "animation not found, name=${animName}, actor=${actor.name}" }

            // Project the end point of the stop for diagonal gaits
            if (actor.hasDiagonalAnimation && !DirectionUtil.isStraight(gait)) {
                // The secondary view for this angle and leg is scaled by zScale and added to the
                // start in image space, then mapped back to world space, keeping x and z.
                val gait = actor.currentGait as MapGuideItem
                val fg = gait.getSecondaryView(this.gait, actor.currentLeg)
                if (fg != null) {
                    val secondaryDeltaZ = fg.scale(actor.zScale)
                    val localStep = script.toImageSpace(startPos)
                    projectedEnd = script.toWorldSpace(localStep.plus(secondaryDeltaZ)).let { Point2(it.x, it.z) }
                }
            }
        }
        // Only non-dirty actors reach here without a name, unless a caller animation was set; the
        // first existing name in stopAnimationNames() wins.
        if (animName == null) {
            val stopAnimations = stopAnimationNames()
            for (i in stopAnimations) {
                if (script.spineObject.state.hasAnimation(i)) {
                    animName = i
                    break
                }
            }
        }
        if (animName == null) {
            if (actor is Grandpa) {
                animName = actor.buildAnimationName("${actor.gaitName}_end")
                if (!script.spineObject.state.hasAnimation(animName)) {
                    animName = null
                }
            }
        }
        // Without any clip the command logs and finishes at once, so track is never assigned.
        if (animName == null) {
            severe("${script.arenaActor.name} CommandStopMove.set() Can't find animation to stop walking")
            finish()
            return
        }
        // Trimmed path: the clip plays once with a shortened duration and that entry becomes
        // track. The same clip is then played again with the third flag set, a 0.25 mix and its
        // time jumped to the end.
        if (!trimFactor.isNaN()) {
            val track0 = script.tracker.playAnimation(0, AnimationParams(animName, false, false))
            checkNotNull(track0)
            var t = trimFactor
            // Remaps the trim factor before it shortens the track. Inputs 0, 0.5 and 1 give 0, 0.5
            // and 1, so the ends and the middle are fixed. Example: trimFactor 0.25 gives 1 -
            // 2*0.25 = 0.5, asin(0.5)/3 ≈ 0.175, sin ≈ 0.174, so t ≈ 0.326.
            t = 0.5f - sin(asin(1f - t * 2f) / 3f)
            track0.setTrackDuration(track0.trackDuration * t)
            this.track = track0
            val trackE = script.tracker.playAnimation(0, AnimationParams(animName, false, true))
            if (trackE != null) {
                trackE.setMixDuration(0.25f)
                trackE.trackTime = trackE.trackDuration
            }
        }
        else {
            if (actor.isDirty) {
                // The dog gets NaN as its time scale (its own clip speed) and every other actor
                // plays the stop at the walk's speed scale.
                val timeScale = if (actor.name == "dog") Float.NaN else 1f
                script.tracker.playAnimation(0, AnimationParams(animName, false, timeScale = timeScale * speedScale))
            }
            else {
                script.runTransitionAnimations(script.arenaActor.trackNames[0], animName, false)
            }
            // A busy VillageHuman without a carried item from the gait override gets a hand end
            // clip on track 1, and time scale 0 keeps it from advancing.
            val gaitOverride = script.arenaActor.gaitOverride
            val hasCarryAnim = gaitOverride?.carriedItem != null
            if (actor is VillageHuman) {
                if (actor.isBusy && !hasCarryAnim) {
                    val endAnim = "tracks/hand/end_${DirectionUtils.toName(actor.toDirectionalValue(stepSide))}/${actor.getCarryAnimSuffix()}"
                    if (actor.spine.state.hasAnimation(endAnim)) {
                        script.tracker.playAnimation(1, AnimationParams(endAnim, false, timeScale = 0f))
                    }
                }
            }
            // Track 0 after the clip is started; throws if the actor has none.
            this.track = checkNotNull(script.arenaActor.trackAt(0))
        }
    }

    /**
     * Candidates in priority order; start() takes the first that the spine state has.
     */
    private fun stopAnimationNames(): Array<String> {
        val actor = script.arenaActor
        return arrayOf(
            actor.buildAnimationName("stop"),
            actor.buildAnimationName("end"),
            actor.buildAnimationName("end_left"),
            actor.buildAnimationName("end_right"),
            actor.buildAnimationName("${actor.gaitName}_stop"),
            actor.buildAnimationName("${actor.gaitName}_finish"),
        )
    }

    override fun update(dt: Float) {
        val actor = script.arenaActor
        // Side of the destination at the start of the frame; compared after the decay to detect
        // overshooting.
        val side = sign(actor.worldX - legacyDestination.values[0])
        // A human has no walk speed (NaN): there is no speed to ease down from.
        val currentProgress = actor.getCurrentAnimationSpeed().takeIf { it.isFinite() } ?: 0f
        // Moving actors decelerate over commandFactory.scale; a stopped one uses 6.
        val stopTime = if (currentProgress > 1e-8f) script.commandFactory.scale else 6.0f

        val offsetPerTime = actor.getStepVector(actor.currentAngle).scale(currentProgress)

        val track = checkNotNull(actor.trackAt(0))

        val gaitOffset = actor.gaitOffset
        // Once the frame reaches gaitOffset, neither the velocity correction nor the deceleration
        // runs.
        val isPastGaitOffset = gaitOffset != null && track.currentFrame >= gaitOffset
        if (actor.isDirty) {
            val gaitSetting = actor.speedCurve
            var dirOffset = gaitSetting?.evaluate(actor.toDirectionalValue(stepSide))
            // Adds velocity dirOffset/effectiveDuration*(1-speedScale), where effectiveDuration is
            // the time up to the gaitOffset frame. Example: offset 30, duration 1.5 s, 45 frames,
            // gaitOffset 30 gives 1.0 s and 30 per second; speedScale 0.5 applies 15.
            if (dirOffset != null && speedScale != 1f && !isPastGaitOffset) {
                val animLength = track.trackDuration
                val effectiveDuration = if (gaitOffset != null) gaitOffset * track.trackDuration / track.frameCount else animLength
                dirOffset = dirOffset * DirectionUtils.sign(actor.direction)
                val dirOffsetPerTime = dirOffset / effectiveDuration
                script.commandFactory.applyVelocity(dt, dirOffsetPerTime * (1 - speedScale))
            }
            var progress = track.trackTime / track.trackDuration % 1
            // With a gaitOffset, progress is currentFrame/(frameCount-gaitOffset). Example: frame
            // 10 of 40 with offset 30 gives 1.0.
            if (gaitOffset != null) progress = track.currentFrame.toFloat() / (track.frameCount - gaitOffset)
            if (projectedEnd != null && !track.isComplete) {
                val endY = projectedEnd!!.values[1]
                val localY = progress * (endY - startPos.values[1])
                actor.virtualWorldZ = startPos.values[1] + localY
            }
        } else if (!isPastGaitOffset) {
            script.commandFactory.decelerate(offsetPerTime, stopTime, dt)
        }

        var stopCond = track.isComplete
        // A non-dirty exact stop also needs x within 1 unit of the destination before the track
        // may end.
        if (!actor.isDirty && isExact) stopCond = stopCond && abs(actor.worldX - legacyDestination.values[0]) < 1
        // Snaps x to the destination and zeroes all three velocity components.
        if (stopCond && isExact) {
            actor.worldX = legacyDestination.values[0]
            val speed = script.commandFactory.getVelocity()
            speed.data[0] = 0f
            speed.data[1] = 0f
            speed.data[2] = 0f
        }

        if (stopCond) {
            settle()
        }

        // The exponential pull runs only for exact, non-dirty stops.
        if (!isExact || actor.isDirty) return
        val trackProgress = (track.trackTime / track.trackDuration).coerceIn(0f, 1f)

        // The distance to dst decays exponentially, faster as the track progresses
        val linearizeCoefficient = 6f
        // Example: progress 0.5 and dt 0.016 give exp(-0.016*6*0.25) = exp(-0.024) ≈ 0.976; at
        // progress 0 the decay is 1 and nothing moves.
        val decay = exp(-dt * (linearizeCoefficient * trackProgress * trackProgress))

        // Distance and x velocity shrink by the same factor.
        actor.worldX = legacyDestination.values[0] + (actor.worldX - legacyDestination.values[0]) * decay
        script.commandFactory.getVelocity().data[0] =
            script.commandFactory.getVelocity().data[0] * decay
        if (sign(side) != sign(actor.worldX - legacyDestination.values[0])) { // actor passed the target point, stop exactly now
            actor.worldX = legacyDestination.values[0]
            val speed = script.commandFactory.getVelocity()
            speed.data[0] = 0f
            speed.data[1] = 0f
            speed.data[2] = 0f
        }
    }

    /**
     * Puts the actor to its final stop position and finishes the command
     */
    private fun settle() {
        // Diagonal stops jump to projectedEnd and clear virtualWorldZ with NaN. Speed-curve actors
        // stand at the start x plus the curve offset in the facing direction divided by
        // speedScale; for example, an offset of 40 facing -1 at scale 0.5 gives startX - 80.
        val actor = script.arenaActor
        if (actor.hasDiagonalAnimation && !DirectionUtil.isStraight(gait)) {
            val ground = projectedEnd
            if (ground != null) {
                actor.worldPositionXZ = ground
                actor.virtualWorldZ = Float.NaN
            }
            actor.setStand()
        } else {
            val gaitSetting = actor.speedCurve
            if (gaitSetting != null) {
                actor.setStand()
                val offValue = gaitSetting.evaluate(actor.toDirectionalValue(stepSide))
                actor.worldX = startPos.values[0] + offValue*DirectionUtils.sign(actor.direction) / speedScale
            } else {
                actor.isStanding = true
            }
        }

        this.track.stop()
        // Removes the hand clip that start() may have put on track 1.
        if (actor.isBusy) actor.clearTrack(1)

        if (actor.gaitName == "run") actor.gaitName = "walk"

        // Throws if none of the branches above left the actor standing.
        check(actor.isStanding)

        this.finish()
    }

    fun setSpeedScale(value: Float) {
        speedScale = value
    }

    override val name: String get() {
        return myName
    }

    fun setAnimation(name: String) {
        animation = name
    }
}
