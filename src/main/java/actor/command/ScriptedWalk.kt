/*
 * Moves the script's actor toward a destination, which may be a world point (x with an optional
 * z), a navigation node plus an offset, or nothing at all. start() records the start point in
 * world and image space and works out an eight-way direction. It then either sets up a fixed
 * number of animation steps, plays a walk animation, or first plays a turn or transition
 * animation. update() runs every frame: it checks bounds, measures progress toward the
 * destination, and moves the actor directly (moveStep) or through the command factory's velocity.
 * finish() snaps the actor, records the node and notifies the listener; finishAndStop() also ends
 * the script.
 */
package actor.command

import app.arena.ArenaLevel
import app.arena.ArenaTarget
import app.arena.DirectionUtil
import app.arena.ScriptArenaActor
import app.command.Command
import app.ui.item.GuideItem
import app.ui.item.MapGuideItem
import geometry.Point2
import grandpa.Grandpa
import app.village.human.VillageHuman
import logging.Log
import rs.core.p
import rs.lib.mp.spine.SpineTrackEntry
import landscape.spine.AnimationParams
import landscape.spine.SpineActor
import debug.DebugFlags
import util.DirectionUtils
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sqrt

open class ScriptedWalk() : Command() {
    /**
     * World XZ position copied from script.offsetPosition in start(). It is the origin for the
     * progress ratio, z interpolation and image-space distances.
     */
    private var startPos = Point2(0f)
    /**
     * Explicit world target, with y holding z. A NaN y lets destination fill in z. A NaN x makes
     * hasDestination false. initTrack and steering overwrite it.
     */
    var finishPos: Point2? = null

    /**
     * -1 means no node. When finishPos is null, destination is this node's position plus offset,
     * and finish() stores the node as script.currentNode.
     */
    var finishNode = -1

    /**
     * Added to the node position in destination. start() replaces it with
     * Point2.fromRadius(offsetRadius) when that radius exceeds 1e-6.
     */
    var offset = Point2()
    /**
     * When set, start() either turns on arrived (if it uses z) or resolves finishPos from it for
     * the actor.
     */
    private var steering: ArenaTarget? = null

    /**
     * Image-space start, target and running position, set in start(). viewFinish is assigned only
     * when a destination exists, and moveInView checks for a destination before reading it.
     */
    private lateinit var viewStart: Point2
    private lateinit var viewFinish: Point2
    private lateinit var viewPos: Point2

    /**
     * keep looping after reaching the destination instead of finishing
     */
    var loops = false
    /**
     * When true, finish() stops track 0 after notifying the listener.
     */
    var stopTrack = false

    /** Whether the walk checks its exit: with no destination it ends once its actor has left the view ([arrived]), as Moroz's ride does. */
    fun setTrackEnabled(value: Boolean) {
        arrived = value
    }
    /**
     * Read only in the loop phase. With loops on, the walk gait and a turn animation, a true value
     * ends the walk at the mid-cycle crossing rather than at track completion.
     */
    var continueWalk = true

    /**
     * finish as soon as the actor is behind the viewport
     */
    var arrived = false
    private var finished = false

    /**
     * True skips the turn or transition step in start() and goes straight to setWalkAnimation.
     */
    var omniAllowed = false
    /**
     * Set once a looping walk has covered its distance. From then on update() ends on track
     * completion or a mid-cycle crossing instead of checking distance.
     */
    private var inLoopPhase = false

    /**
     * Normalized track time (cycles, may exceed 1) at the last advanceLoop hit.
     */
    private var lastNormTime = 0f


    /**
     * snaps the actor to the destination on finish
     */
    var resetOffset = false
    /**
     * Radius for a generated offset. Only values above 1e-6 take effect, in start().
     */
    private var offsetRadius = 0f

    override val name = "move"
    /**
     * Track frame seen on the previous update, used to detect crossing the half frame.
     */
    private var lastFrame = 0

    /**
     * gets from finishPos or finishNode
     */
    private var direction8: Int = 0
    /**
     * When true, update() returns right after the bounds check.
     */
    private var paused = false

    /**
     * how many steps (half animation cycles) to move
     */
    var moveFrames = -1
    /**
     * Frame where initTrack started the step track; advanceAnimation counts steps from it.
     */
    private var animFrame = 0
    /**
     * Time scale of the step track and divisor of its travel distance. Speed 2 halves the distance
     * covered by moveFrames steps.
     */
    var speed = 1f

    /**
     * Unit world direction toward the destination, or ±x by facing. The velocity path in update()
     * builds its move vector from it.
     */
    protected lateinit var worldOrt: Point2

    /**
     * Only when true does start() make the actor visible and choose a walk or turn animation.
     */
    private var visibleOnMove = true

    /**
     * if true, do nothing if current animation is playing
     */
    private var sameAnimationSkip = false
    /**
     * Applied to the actor at the start of start(), before any direction or walk animation is set.
     */
    var startAnimation: String? = null

    /**
     * Obtained by invoking the current gait's callback with this command. It is told each time a
     * walk animation starts, and again in finish().
     */
    private var listener: GuideItem.TrackListener? = null

    /**
     * The x must be a number, otherwise this throws IllegalStateException; y may be NaN so that z
     * is resolved later.
     */
    constructor(finishPos: Point2) : this() {
        this.finishPos = finishPos
        if (finishPos.values[0].isNaN()) {
            throw IllegalStateException("Check failed.")
        }
    }

    /**
     * Only x is given; the NaN z makes destination take z from the level boundary or the actor's
     * current z.
     */
    constructor(x: Float) : this() {
        finishPos = Point2(x, Float.NaN)
    }

    /**
     * go to the node
     */
    constructor(nodeId: Int) : this() {
        finishNode = nodeId
    }

    /**
     * The offset is added to the node's position when destination is read.
     */
    constructor(nodeId: Int, offset: Point2) : this(nodeId) {
        this.offset = offset
    }

    // true when the track passed the start or the middle of a cycle since the last hit
    private fun advanceLoop(entry: SpineTrackEntry): Boolean {
        // Worked example: trackTime 2.6 and duration 1 give cycle 2 and norm 0.6. If the last hit
        // was 2.3, lastNorm is 0.3 and the half mark is crossed, so this returns true and stores
        // 2.6. At 3.1, lastNorm is -0.4, so the new cycle counts as a hit.
        val normTime = entry.trackTime / entry.trackDuration
        val cycle = floor(normTime)
        val norm = normTime - cycle
        val lastNorm = lastNormTime - cycle
        if (lastNorm < 0 && norm >= 0 || lastNorm < 0.5f && norm >= 0.5f) {
            lastNormTime = normTime
            return true
        }
        return false
    }

    /**
     * resetOffset snaps the actor to destination and zeroes the factory velocity. That read of
     * destination throws when there is neither a finishPos nor a node.
     */
    override fun finish() {
        if (resetOffset) {
            script.arenaActor.worldPositionXZ = destination
            val velocity = script.commandFactory.getVelocity()
            velocity.data[0] = 0f
            velocity.data[1] = 0f
            velocity.data[2] = 0f
        }
        if (finishNode != -1) {
            script.currentNode = finishNode
        }


        listener?.onComplete()
        if (stopTrack) {
            script.arenaActor.trackAt(0)?.stop()
        }
        super.finish()
    }

    /**
     * Order matters: mark the walk finished, end the script, then run this command's own finish()
     * so the node, listener and track handling still happen.
     */
    private fun finishAndStop() {
        finished = true
        script.exit()
        script.finish()
        finish()
    }

    /**
     * Without a destination, returns a unit x vector in the facing direction. Otherwise returns
     * the image-space delta from startPos to destination, which is not normalized.
     */
    private fun getDirectionVector(): Point2 {
        if (!hasDestination()) {
            return Point2(DirectionUtils.sign(script.arenaActor.direction) * 1f, 0f)
        }
        return script.getImageSpaceDelta(startPos, destination)
    }

    /**
     * Normalized form; start() uses its y component to decide whether the actor is moving toward
     * the front.
     */
    private fun getDirectionNV(): Point2 {
        return getDirectionVector().normalize()
    }

    /**
     * Facing to use when walking. With no destination, the actor keeps its direction. A
     * VillageHuman on a vertical direction8 keeps script.actorDirection. Otherwise the sign of the
     * image-space x decides. A NaN x for a VillageHuman logs context and throws.
     */
    private fun resolveDirection(): Int {
        if (!hasDestination()) return script.arenaActor.direction
        if (script.arenaActor is VillageHuman) {
            if (DirectionUtil.isVertical(direction8)) {
                return script.actorDirection
            }
            if (!getDirectionVector().values[0].isNaN()) return DirectionUtils.fromX(getDirectionVector().values[0])

            Log.putString("finishPosResolved", destination.toString())
            Log.putString("start", startPos.toString())
            Log.putString("offset", offset.toString())
            Log.putString("script.id", script.id)
            Log.putInt("angle8", direction8)
            Log.putString("actor", script.arenaActor.name)
            throw IllegalStateException("dirIS.x is NaN")
        }
        return DirectionUtils.fromX(getDirectionVector().values[0])
    }

    /**
     * Casts the parent script to ScriptArenaActor, so any other parent type throws
     * ClassCastException. It is used only in error messages.
     */
    private fun scriptId(): String {
        val parent = script.parent
        return (parent as ScriptArenaActor).id
    }

    /**
     * A defined level id means boundary heights are available to set z.
     */
    private fun isNotIdleLevel(): Boolean {
        return script.arenaActor.levelId != ArenaLevel.LevelId.UNDEFINED_ID
    }

    /**
     * The command factory moves x by the actor's stride. z then follows the level boundary when on
     * a level, or is interpolated between start and destination when off it.
     */
    private fun moveOnGround(dt: Float) {
        script.commandFactory.step(dt, script.arenaActor.currentStride)
        if (isNotIdleLevel()) {
            var fixedZ = script.arenaActor.getLevelViewInfo().getBoundaryHeight(script.arenaActor.worldX)
            if (hasDestination()) {
                val dx = destination.values[0] - script.arenaActor.worldX
                val toZ = finishPos?.values?.get(1)
                if (toZ != null && !toZ.isNaN()) {
                    // Near the target, z switches to the requested one. For a boundary of 100 and
                    // a target z of 130, near is 45, so within 45 x units of the destination
                    // fixedZ becomes 130.
                    val near = Math.abs(toZ - fixedZ) * 1.5f
                    if (abs(dx) < near) {
                        fixedZ = toZ
                    }
                }
            }

            val dz = fixedZ - script.arenaActor.worldZ
            if (abs(dz) > 1.0E-6f) {
                if (dz.isNaN()) throw IllegalStateException("Check failed.")
                val speed = script.arenaActor.currentStride
                val timescale = min(dt, 0.1f)
                // The base z step is half of min(dt, 0.1) × stride. For dt 0.05 and stride 40 that
                // is 1. With a destination, ir spreads dz over the remaining x: dz 30 over 20
                // units gives 30 × 0.1 = 3, which replaces 1.
                var r = sign(dz) * abs(timescale * speed) * 0.5f
                if (hasDestination()) {
                    val delta = script.arenaActor.worldX - destination.values[0]
                    val ir = if (abs(delta) > 1) abs((timescale * speed) / delta) else 1f
                    if (abs(dz * ir) > abs(r)) r = dz * ir
                }
                // z is clamped so it never overshoots: when the step reaches the gap, z is set
                // exactly to fixedZ.
                if (abs(r) < abs(dz)) {
                    script.arenaActor.worldZ = script.arenaActor.worldZ + r
                } else {
                    script.arenaActor.worldZ = fixedZ
                }
            }
        } else {
            if (hasDestination()) {
                // Off a level, z is interpolated by x progress clamped to [0, 1]. Start (0, 10),
                // destination (100, 50) and x 25 give z 20. An x span of 1 or less jumps straight
                // to the destination z.
                val d = destination.values[0] - startPos.values[0]
                val r = if (abs(d) > 1) {
                    (script.arenaActor.worldX - startPos.values[0]) / d
                } else {
                    1f
                }
                if (r.isNaN()) throw IllegalStateException("Check failed.")
                val dz = startPos.values[1] + (destination.values[1] - startPos.values[1]) * min(max(r, 0f), 1f)
                script.arenaActor.worldZ = dz
            }
        }
    }

    /**
     * Diagonal movement in image space. viewPos advances by the direction8 step vector times dt.
     * Progress is the distance from viewStart over the total start-to-finish distance, and the
     * walk finishes once progress reaches 1. With resetOffset, the world position is interpolated
     * by clamped progress instead of being projected back.
     */
    private fun moveInView(dt: Float) {
        val t = script.arenaActor.requireProjector()
        val ld = script.arenaActor.getStepVector(direction8)
        if (viewPos.values[0].isInfinite()) throw IllegalStateException("Check failed.")
        if (ld.values[0].isInfinite()) throw IllegalStateException("Check failed.")
        val position = viewPos.plus(ld.scale(dt))
        if (position.values[0].isInfinite()) throw IllegalStateException("Check failed.")
        if (!hasDestination()) throw IllegalStateException("No destination while 3d movement, script=" + scriptId())
        val dist = position.minus(viewStart)
        val px = dist.values[0]
        val py = dist.values[1]
        val distanceToStart = sqrt(px * px + py * py)

        val totalDistance = viewFinish.minus(viewStart)
        val tx = totalDistance.values[0]
        val ty = totalDistance.values[1]
        val distanceTo = sqrt(tx * tx + ty * ty)

        var progress = distanceToStart / distanceTo

        viewPos = position
        if (resetOffset) {
            script.arenaActor.worldPositionXZ =
                startPos.plus(
                    destination.minus(startPos).scale(max(min(progress, 1f), 0f))
                )
        } else {
            val worldPosition2 = script.toWorldSpace(position).let { Point2(it.x, it.z) }
            if (worldPosition2.values[0].isInfinite()) throw IllegalStateException("Check failed.")
            script.arenaActor.worldPositionXZ =
                worldPosition2
        }
        if (progress >= 1) {
            finish()
        }
    }

    /**
     * Actors without diagonal animation, or facing a straight direction8, move on the ground.
     * Diagonal directions need a destination and use image-space movement; otherwise this throws
     * with diagnostics.
     */
    private fun moveStep(dt: Float) {
        if (script.arenaActor.hasDiagonalAnimation) {
            if (DirectionUtil.isStraight(direction8)) {
                moveOnGround(dt)
                return
            }
            if (!hasDestination()) {
                val message = "No destination while 3d movement" +
                        ", script=" + scriptId() +
                        ", angle8=" + direction8 +
                        ", angleByAnimation=" + script.arenaActor.currentAngle +
                        ", animation=" + script.arenaActor.trackNames[0]
                throw IllegalStateException(message)
            }
            moveInView(dt)
        } else {
            moveOnGround(dt)
        }
    }

    /**
     * Picks a walk animation in fallback order. A VillageHuman with a gait override comes first.
     * Next is the diagonal label or suffix name, or else the turn-variant name. Then walk_normal
     * or walk_flip, then the default gait. The message collects each tried name for the final
     * exception.
     */
    private fun setWalkAnimation() {
        val arenaActor = script.arenaActor

        val factors = "\n" +
                "cmd=" + name +
                "\nthread=" + script.arenaActor.threadController +
                "\nactor=" + script.arenaActor.name +
                "\ndisposed=" + script.arenaActor.isDisposed +
                "\nskeleton=" + script.arenaActor.spine.atlasSkeletonsHash +
                "\nhandle=" + script.arenaActor.spine.skeletonHandle +
                "\nisLoaded=" + script.arenaActor.spine.isLoaded +
                "\nuseOmnidirectionalMovement=" + script.arenaActor.hasDiagonalAnimation

        val over = arenaActor.gaitOverride
        val hasOver = over?.animationName != null
        // This path and the two later fallbacks play directly and lock the script, so they skip
        // playAnimation's direction update and listener call.
        if (arenaActor is VillageHuman && hasOver) {
            val name = arenaActor.buildAnimationName(arenaActor.directionSuffix)
            script.tracker.playAnimation(0, AnimationParams(name))
            script.locked = true
            return
        }

        var animationName = script.arenaActor.buildAnimationName(script.arenaActor.turnVariant)
        var message =
            ("$factors\n" +
                    "trying #1 animName=\"" + animationName + "\"...")
        if (script.arenaActor.hasDiagonalAnimation) {
            val gaitResolved = script.arenaActor.currentGait
            val pg = gaitResolved as? MapGuideItem
            // Uses the MapGuideItem label for direction8 if the gait has one, else a suffix-built
            // name. If the actor's spine lacks it, falls back to the turn-variant name.
            animationName = pg?.getLabel(direction8)
                        ?: arenaActor.buildAnimationName(DirectionUtil.suffix(direction8))
            if (!arenaActor.spine.state.hasAnimation(animationName)) {
                animationName = script.arenaActor.buildAnimationName(script.arenaActor.turnVariant)
            }
        }
        if (script.spineObject.state.hasAnimation(animationName)) {
            // An empty name on track 0 plays at once. Otherwise the facing is updated first:
            // Grandpa only syncs its hand when the facing differs, and playAnimation then sets the
            // direction.
            if (script.arenaActor.trackNames[0] == "") {
                playAnimation(animationName)
            } else {
                if (arenaActor is Grandpa) {
                    if (arenaActor.direction != resolveDirection()) {
                        arenaActor.syncHandWithBody()
                    }
                } else {
                    arenaActor.direction = resolveDirection()
                }
                playAnimation(animationName)
            }
            return
        }

        message += "\nfailed with animName=\"$animationName\""
        // actorDirection 1 selects walk_normal; any other value selects walk_flip.
        animationName = if (script.actorDirection == 1) "walk_normal" else "walk_flip"

        message += "\ntrying #2 animName=\"$animationName\"..."
        if (script.spineObject.state.hasAnimation(animationName)) {
            script.tracker.playAnimation(0, AnimationParams(animationName, mixDuration = 0f))
            script.locked = true
            return
        }

        message += "\nfailed with animName=\"$animationName\""
        animationName = script.arenaActor.defaultGait.name
        message += "\ntrying #3 animName=\"$animationName\"..."
        if (script.spineObject.state.hasAnimation(animationName)) {
            script.tracker.playAnimation(0, AnimationParams(animationName))
            script.locked = true
            return
        }
        message += "\nfailed with animName=\"$animationName\""
        Log.putString("gaitName", script.arenaActor.gaitName)
        Log.putString("gaitResolved.animName", script.arenaActor.currentGait.name)

        Log.putString("profileCycleName", script.arenaActor.turnVariant)
        throw IllegalStateException(script.arenaActor.name + ".setState() Can't find animation to move" + message)
    }

    /**
     * Sets the actor's direction when it differs. Only when the direction already matches may
     * sameAnimationSkip return early for the same animation still playing. It then plays in a loop
     * with no mix, aligns non-run gaits to the leading leg, notifies the listener, and updates the
     * skeleton by 0 so the pose applies at once.
     */
    private fun playAnimation(animationName: String) {
        if (script.arenaActor.direction != resolveDirection()) {
            script.arenaActor.direction = resolveDirection()
        } else if (sameAnimationSkip) {
            val current = script.arenaActor.trackAt(0)
            if (current != null && current.animationName == animationName && current.isPlaying) return
        }
        val arenaActor = script.arenaActor

        val entry = checkNotNull(
            script.tracker.playAnimation(0,
                AnimationParams(animationName, true, mixDuration = 0f))
        )
        if (arenaActor.gaitName != "run") {
            entry.setFrame(arenaActor.getFrameForLeg(entry, arenaActor.leadingLeg))
        }

        listener?.onLoopStart(entry)
        script.spineObject.update(0f)
    }


    /**
     * Step mode setup, which requires a dirty actor. It picks the animation, restarts it unless
     * sameAnimationSkip finds it already playing, then replaces finishPos with the point reached
     * after moveFrames steps.
     */
    private fun initTrack() {
        if (!script.arenaActor.isDirty) {
            throw IllegalStateException("Check failed.")
        }
        val arenaActor = script.arenaActor
        val over = script.arenaActor.gaitOverride
        val hasOver = over?.animationName != null
        val animationName = if (arenaActor is VillageHuman && hasOver) {
            script.locked = true
            arenaActor.buildAnimationName(arenaActor.directionSuffix)
        } else {
            if (script.arenaActor.hasDiagonalAnimation)
                arenaActor.buildAnimationName(DirectionUtil.suffix(direction8))
            else
                script.arenaActor.buildAnimationName(script.arenaActor.turnVariant)
        }

        val current = script.arenaActor.trackAt(0)
        // skip restarting if the same animation is already playing
        val play = current != null && current.animationName == animationName && current.isPlaying
        if (!sameAnimationSkip || !play) {
            if (current != null && current.isPlaying) {
                current.stop()
            }

            val entry = checkNotNull(
                script.tracker.playAnimation(0,
                    AnimationParams(animationName, true, mixDuration = 0f, timeScale = speed)
                )
            )
            animFrame = 0
            // Run gaits start at frame 0; other gaits start on the leading leg's frame, which
            // becomes the base for step counting.
            if (arenaActor.gaitName != "run") {
                animFrame = arenaActor.getFrameForLeg(entry, arenaActor.leadingLeg)
            }
            entry.setFrame(animFrame)
            listener?.onLoopStart(entry, animFrame)
        }

        // Straight case: target x = start x + stride distance × moveFrames / speed. For example,
        // distance 30, 4 frames and speed 2 give start x + 60. z keeps finishPos's y, or the start
        // z.
        if (DirectionUtil.isStraight(direction8)) {
            // going straight
            val distance = arenaActor.getStrideDistance(arenaActor.requireTrack(0).trackDuration)
            val position = Point2(
                startPos.values[0] + distance * moveFrames / speed,
                finishPos?.values?.get(1) ?: startPos.values[1]
            )
            if (position.values[0].isNaN()) throw IllegalStateException("Check failed.")
            finishPos = position
        } else {
            // Diagonal case: the image-space offset stride × moveFrames / speed is added to the
            // projected start, then mapped back to world XZ.
            val stride = arenaActor.getTrackOffset(direction8, arenaActor.requireTrack(0).trackDuration)
            val t = arenaActor.requireProjector()
            if (startPos.values[0].isInfinite()) throw IllegalStateException("Check failed.")
            val translated = script.toImageSpace(startPos).plus(stride.scale(moveFrames.toFloat()).divide(speed))
            val wp2 = script.toWorldSpace(translated).let { Point2(it.x, it.z) }
            if (wp2.values[0].isNaN()) throw IllegalStateException("Check failed.")
            finishPos = wp2
        }
        script.spineObject.update(0f)
    }


    /**
     * Moves, then counts steps as frames since animFrame divided by half the frame count. With 24
     * frames, animFrame 6 and moveFrames 2, it finishes at frame 30, snapping x to the
     * destination.
     */
    private fun advanceAnimation(dt: Float) {
        if (!script.arenaActor.isDirty) throw IllegalStateException("Check failed.")
        moveStep(dt)

        // one step is half of the walk animation cycle
        val stride = script.arenaActor.requireTrack(0).frameCount / 2
        if ((script.arenaActor.requireTrack(0).currentFrame - animFrame) / stride >= moveFrames) {
            script.arenaActor.worldX = destination.values[0]
            finish()
            return
        }

        if (arrived && script.arenaActor.isBehindViewport()) {
            finishAndStop()
            return
        }
    }

    override fun start() {
        super.start()

        // An unspawned actor throws only in debug builds when the actor is not disposed; otherwise
        // the error is logged and the walk continues.
        if (!script.arenaActor.isSpawned) {
            Log.putString("actor.name", script.arenaActor.name)
            Log.putString("script.id", script.id)
            Log.putBoolean("script.isRunning", script.isRunning)
            Log.putInt("finishNode", finishNode)
            Log.putBoolean("actor.isDisposed", script.arenaActor.isDisposed)
            val t = IllegalStateException("Actor ${script.arenaActor.name} is not spawned")
            if (DebugFlags.isDebug && !script.arenaActor.isDisposed) {
                throw t
            }
            Log.error(t)
        }


        val onStartTrack = script.arenaActor.currentGait.callback
        // The callback result is cast to TrackListener. A null result leaves listener null; any
        // other type throws ClassCastException.
        listener = onStartTrack?.invoke(this) as GuideItem.TrackListener?

        script.arenaActor.isStanding = false

        // Float.MIN_VALUE is the smallest positive float, so advanceLoop's first hit in cycle 0
        // comes only at the half mark.
        lastNormTime = Float.MIN_VALUE

        startAnimation?.let { script.arenaActor.setAnimation(it) }

        steering?.let {
            if (it.usesZ()) {
                arrived = true
            } else {
                finishPos = it.getResolvedPoint(script.arenaActor)
            }
        }
        val t = script.arenaActor.requireProjector()

        if (script.arenaActor.worldX.isNaN()) throw IllegalStateException("Check failed.")
        if (script.arenaActor.worldX.isInfinite()) throw IllegalStateException("Check failed.")
        // The start comes from the script's offset position, and its x must be finite before
        // anything is projected.
        startPos = script.offsetPosition
        if (startPos.values[0].isNaN()) throw IllegalStateException("Check failed.")
        if (startPos.values[0].isInfinite()) throw IllegalStateException("Check failed.")
        viewStart = script.toImageSpace(startPos)
        if (viewStart.values[0].isInfinite()) throw IllegalStateException("viewStart.x is infinite")
        viewPos = viewStart

        if (hasDestination()) {
            viewFinish = (script.toImageSpace(destination))
        }

        worldOrt = if (hasDestination()) {
            destination.minus(script.offsetPosition).normalize()
        } else {
            Point2(DirectionUtils.sign(script.arenaActor.direction) * 1f, 0f)
        }

        // atan2 gives radians, and the factor converts them to degrees; an image delta of (1, 1)
        // gives 45.
        direction8 =
            if (hasDestination()) {
                val d = getDirectionVector()
                DirectionUtil.angleToDirection(atan2(d.values[1], d.values[0]) * 57.29578f)
            } else {
                DirectionUtil.directionToAngle(script.arenaActor.direction)
            }

        // A dirty actor already behind the viewport with arrived set ends before any animation is
        // chosen.
        if (script.arenaActor.isDirty) {
            if (arrived && script.arenaActor.isBehindViewport()) {
                finishAndStop()
                return
            }
        }

        // Step mode returns here, skipping the z limit check, offsetRadius and the visibility and
        // animation logic.
        if (moveFrames != -1) {
            initTrack()
            return
        }

        // A destination z above 2000 is logged and rejected.
        if (hasDestination() && destination.values[1] > 2000) {
            Log.putString("actor.name", script.arenaActor.name)
            Log.putFloat("z", destination.values[1])
            throw IllegalStateException("Unexpectedly large z")
        }

        // cancelled is cleared on every start, so the turn check below never passes on it. In
        // update() it enables early finishing at a half-cycle.
        script.cancelled = false
        if (offsetRadius > 1.0E-06f) {
            script.cancelled = false
            offset = Point2.fromRadius(offsetRadius)
        }

        if (visibleOnMove) {
            script.arenaActor.isVisible = true

            // A turn is needed when the destination's side differs from the script's current
            // facing.
            val needTurnOld = hasDestination() &&
                    resolveDirection() != script.actorDirection

            val frontMoving =
                getDirectionNV().values[1] > -0.1f

            // The walk animation plays directly unless track 0 is a turn animation, a turn is
            // needed, and neither omniAllowed nor cancelled is set.
            if (!script.arenaActor.trackNames[0].contains("turn") || !needTurnOld ||
                (omniAllowed || script.cancelled)
            ) {
                setWalkAnimation()
                return
            }


            val gaitResolved = script.arenaActor.currentGait
            val animationName = (gaitResolved as? MapGuideItem)?.getLabel(direction8)
                ?: script.arenaActor.buildAnimationName(DirectionUtil.suffix(direction8))

            // Looks up transition animations between the current track name and the target walk. A
            // null result falls through to flipThenRun.
            val ss =
                script.getTransitionAnimations(
                    script.arenaActor.trackNames[0], animationName
                )
            if (ss != null) {
                // If the first transition is missing, this only warns in debug or verbose mode,
                // then falls through to flipThenRun.
                if (!script.spineObject.state.hasAnimation(ss[0])) {
                    if (script.debug || script.arenaActor.verbose) {
                        p(
                            "=== WARNING: " + script.arenaActor
                                .name + ": no full flip animation found from: \"" + script.arenaActor.trackNames[0] + "\" to \"" + animationName + "\". Animation can look weird"
                        )
                    }
                } else {
                    var entryFlip: SpineTrackEntry? = null
                    // With two or more entries, the second plays with the extra flag; otherwise
                    // the first plays. Neither loops.
                    if (ss.size > 1) {
                        entryFlip = script.tracker.playAnimation(
                            0,
                            AnimationParams(ss[1], false, true)
                        )
                    } else {
                        entryFlip = script.tracker.playAnimation(
                            0,
                            AnimationParams(ss[0], false)
                        )
                    }
                    // On completion, work is posted to the actor's thread. It flips the facing,
                    // and after the turn animation sets x velocity from current speed, facing sign
                    // and factory scale, with extra scaling for the walk gait. Then it starts the
                    // walk.
                    entryFlip?.runOnComplete {
                        script.arenaActor.threadController.post {
                            script.arenaActor.direction = DirectionUtils.opposite(
                                script.arenaActor.direction
                            )
                            if (ss[0] == script.arenaActor.buildAnimationName("turn")) {
                                // current turn animation reverses actor speed in walking direction (reverse inertia)
                                val velocity = script.commandFactory.getVelocity()
                                val movingSpeed = script.arenaActor.currentSpeed * DirectionUtils.sign(script.actorDirection) / script.commandFactory.scale
                                velocity.data[0] = movingSpeed
                                if (script.arenaActor.gaitName == "walk") {
                                    velocity.data[0] *= script.arenaActor.effectiveScale * script.speedScale
                                }
                            }
                            setWalkAnimation()
                        }
                    }
                    return
                }
            }

            // Actors other than VillageHuman that reach here get no new animation from start().
            val scriptActor = script.arenaActor
            if (scriptActor is VillageHuman) {
                scriptActor.flipThenRun(frontMoving, animationName) {
                    setWalkAnimation()
                }
            }
        }
    }

    /**
     * Each frame runs in this order: bounds check, dt clamp, pause, track state, cancellation,
     * step mode, distance or loop phase, movement, exit check.
     */
    override fun update(dt00: Float) {
        // Any |x| or |z| above 20000, or a negative z, is logged and throws.
        if (abs(script.arenaActor.worldX) > 20000f ||
            abs(script.arenaActor.worldZ) > 20000f ||
            script.arenaActor.worldZ < 0f
        ) {
            Log.putString("actor", script.arenaActor.name)
            Log.putString("script", script.id)
            Log.putFloat("worldX", script.arenaActor.worldX)
            Log.putFloat("worldZ", script.arenaActor.worldZ)

            Log.putBoolean("toCheckExit", arrived)
            Log.putString("view.transform", script.worldModel.camera.toString())
            throw IllegalStateException("worldX or worldZ is out of bounds")
        }

        // A long frame, for example 0.5 s, moves as 0.1 s.
        val dt = min(dt00, 0.1f)
        if (paused) return

        val t = script.arenaActor.trackAt(0)
        // With no playing track, only the base finish runs, so there is no snapping, node update
        // or listener call.
        if (t == null || !t.isPlaying) {
            super.finish()
            return
        }

        // A time scale of 0.0001 or less, or NaN, throws.
        if (!(t.timeScale > 0.0001f)) {
            throw IllegalArgumentException("time scale is 0")
        }

        // A cancelled walk ends at the next half-cycle crossing found by advanceLoop.
        if (script.cancelled)
            if (advanceLoop(t)) {
                super.finish()
                return
            }

        if (moveFrames != -1) {
            advanceAnimation(dt)
            return
        }


        val walk = script.arenaActor
        if (inLoopPhase) {
            val time = t.currentFrame
            val half = t.frameCount / 2
            // The else belongs to the inner if, so with loops false neither branch runs and only
            // lastFrame is updated.
            if (loops) if (walk.gaitName == "walk" && walk.hasTurnAnimation && continueWalk) {
                // turns detected by middle frame
                if ((lastFrame <= half && time >= half) || t.isComplete) {
                    t.stop()
                    finish()
                    return
                }
            } else {
                if (t.isComplete || !t.isPlaying) {
                    finish()
                    return
                }
            }
            lastFrame = time

        } else {
            // The distance check applies only to straight directions or to actors without diagonal
            // animation; diagonal moves finish in moveInView.
            var useDefaultOrientation = script.arenaActor.hasDiagonalAnimation && !DirectionUtil.isStraight(direction8)

            if (hasDestination() && !useDefaultOrientation) {
                // Progress is the ratio of the current to the total image-space offset from
                // startPos: 100 px covered of 100 gives 1.
                val globalOffset = script.toImageSpace(destination).minus(script.toImageSpace(startPos))
                val offset = script.toImageSpace(script.offsetPosition).minus(script.toImageSpace(startPos))
                val startDistance = offset.values[0] * offset.values[0] + offset.values[1] * offset.values[1]
                val finishDistance =
                    globalOffset.values[0] * globalOffset.values[0] + globalOffset.values[1] * globalOffset.values[1]
                val radiusScaled = (sqrt(startDistance) / sqrt(finishDistance))
                if (radiusScaled >= 1) {
                    // When the distance is covered, the factory gets one more update. A
                    // non-looping walk finishes; otherwise the loop phase starts with looping off
                    // and time wrapped into the current cycle, for example 2.5 becomes 0.5 for a
                    // duration of 1.
                    script.commandFactory.update(dt)
                    if (!loops) {
                        finish()
                        return
                    }
                    inLoopPhase = true
                    t.setLoop(false)

                    t.trackTime = t.trackTime % t.trackDuration
                }
            }
        }

        // Dirty actors are moved directly. Others get a velocity: worldOrt times the animation
        // speed, plus the perpendicular (-y, x) times defaultSpeed signed by facing.
        if (walk.isDirty) {
            moveStep(dt)
            if (arrived && walk.isBehindViewport()) {
                finishAndStop()
                return
            }
        } else {
            val moveTo = worldOrt.scale(script.arenaActor.getCurrentAnimationSpeed())
            val speedValue = script.defaultSpeed * DirectionUtils.sign(script.actorDirection)
            val reverse = Point2(-worldOrt.values[1], worldOrt.values[0]).scale(speedValue)
            val range = moveTo.plus(reverse)
            script.commandFactory.moveTo(range, script.commandFactory.scale, dt)
            script.commandFactory.update(dt)
            // Steered walks, too, end once their actor has left the view when [arrived] is set.
            if (arrived && walk.isBehindViewport()) {
                finishAndStop()
                return
            }
        }

        // Recorded for the half-frame crossing test in the loop phase.
        lastFrame = t.currentFrame
    }

    /**
     * Returns NaN with no destination. For a dirty actor it returns the signed x gap over stride.
     * Otherwise it returns the distance over stride × speedScale × move scale, where the move
     * scale is the velocity length, or half the animation speed (×1.35 with inertia). It returns 0
     * if that is still zero.
     */
    fun estimateTime(): Float {
        if (!hasDestination()) return Float.NaN

        if (script.arenaActor.isDirty) {
            return (destination.values[0] - script.arenaActor.worldX) / script.arenaActor.currentStride
        }

        val dir =
            destination.minus(script.arenaActor.worldPositionXZ)
        val distance2 =
            sqrt(dir.values[0] * dir.values[0] + dir.values[1] * dir.values[1])
        var moveScale = script.commandFactory.getVelocity().length
        if (abs(moveScale - 0f) < 1.0E-6f) {
            moveScale = script.arenaActor.getCurrentAnimationSpeed() * 0.5f
            if (script.commandFactory.inertiaMode === SpineActor.InertiaMode.INERTIA) {
                moveScale *= 1.35f
            }
        }
        if (abs(moveScale - 0f) < 1.0E-6f) return 0f
        return distance2 / ((script.arenaActor.currentStride * script.speedScale) * moveScale)
    }


    /**
     * A finishPos with NaN z takes the boundary height at its x on a level, or the actor's current
     * z otherwise. Without finishPos it needs a node, else it throws.
     */
    val destination: Point2
        get() {
            val finishPos_ = finishPos
            if (finishPos_ != null) {
                if (finishPos_.values[1].isNaN()) {
                    if (isNotIdleLevel()) {
                        return Point2(
                            finishPos_.values[0],
                            script.arenaActor.getLevelViewInfo().getBoundaryHeight(finishPos_.values[0])
                        )
                    }
                    return Point2(
                        finishPos_.values[0],
                        script.arenaActor.worldZ
                    )
                }
                return finishPos_
            }
            if (finishNode == -1) throw IllegalStateException("No destination")
            return script.nav.getNode(finishNode).position.plus(offset)
        }

    /**
     * A non-null finishPos decides alone by its x, so a NaN x means no destination even if
     * finishNode is set.
     */
    fun hasDestination(): Boolean {
        return finishPos?.let { !it.values[0].isNaN() } ?: (finishNode != -1)
    }


    companion object Factory {

        /**
         * Builds a step-mode walk with no destination; initTrack later fills finishPos from the
         * step count.
         */
        fun create(frames: Int): ScriptedWalk {
            val r = ScriptedWalk()
            r.moveFrames = frames
            return r
        }
    }


    /** The animation that takes the walker from this walk into the house. */
    open fun getHomeIn(): String = app.village.human.HumanAnims.homeInAnims[0]

    /** The animation that brings the walker out of the house onto this walk. */
    open fun getHomeOut(): String = app.village.human.HumanAnims.homeOutAnims[0]
}
