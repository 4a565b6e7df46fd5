package actor.command

import app.arena.ArenaLevel
import app.arena.ArenaTarget
import app.arena.DirectionUtil
import arena.ScriptArenaActor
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
    private var startPos = Point2(0f)
    var finishPos: Point2? = null

    var finishNode = -1

    var offset = Point2()
    private var steering: ArenaTarget? = null

    private lateinit var viewStart: Point2
    private lateinit var viewFinish: Point2
    private lateinit var viewPos: Point2

    /**
     * keep looping after reaching the destination instead of finishing
     */
    var loops = false
    var stopTrack = false
    var continueWalk = true

    /**
     * finish as soon as the actor is behind the viewport
     */
    var arrived = false
    private var finished = false

    var omniAllowed = false
    private var inLoopPhase = false

    private var lastNormTime = 0f


    /**
     * snaps the actor to the destination on finish
     */
    var resetOffset = false
    private var offsetRadius = 0f

    override val name = "move"
    private var lastFrame = 0

    /**
     * gets from finishPos or finishNode
     */
    private var direction8: Int = 0
    private var paused = false

    /**
     * how many steps (half animation cycles) to move
     */
    var moveFrames = -1
    private var animFrame = 0
    var speed = 1f

    protected lateinit var worldOrt: Point2

    private var visibleOnMove = true

    /**
     * if true, do nothing if current animation is playing
     */
    private var sameAnimationSkip = false
    var startAnimation: String? = null

    private var listener: GuideItem.TrackListener? = null

    constructor(finishPos: Point2) : this() {
        this.finishPos = finishPos
        if (finishPos.coords[0].isNaN()) {
            throw IllegalStateException("Check failed.")
        }
    }

    constructor(x: Float) : this() {
        finishPos = Point2(x, Float.NaN)
    }

    /**
     * go to the node
     */
    constructor(nodeId: Int) : this() {
        finishNode = nodeId
    }

    constructor(nodeId: Int, offset: Point2) : this(nodeId) {
        this.offset = offset
    }

    // true when the track passed the start or the middle of a cycle since the last hit
    private fun advanceLoop(entry: SpineTrackEntry): Boolean {
        // Track time divided by duration, so the integer part counts completed cycles and the
        // fraction is the phase; e.g. time 2.6 over duration 2.0 gives 1.3, cycle 1, phase 0.3.
        val normTime = entry.getTrackTime() / entry.getTrackDuration()
        val cycle = floor(normTime)
        val norm = normTime - cycle
        // The previous hit is measured against the current cycle, so a value from an earlier cycle
        // goes negative and counts as having crossed the start.
        val lastNorm = lastNormTime - cycle
        // Fires once per crossing of phase 0 or phase 0.5; lastNormTime is only moved forward on a
        // hit, so repeated calls within the same half cycle return false.
        if (lastNorm < 0 && norm >= 0 || lastNorm < 0.5f && norm >= 0.5f) {
            lastNormTime = normTime
            return true
        }
        return false
    }

    private fun finish() {
        if (resetOffset) {
            script().getActor().setWorldPositionXZ(destination)
            val velocity = script().commandFactory.velocity()
            velocity.coords[0] = 0f
            velocity.coords[1] = 0f
            velocity.coords[2] = 0f
        }
        if (finishNode != -1) {
            script().setCurrentNode(finishNode)
        }


        listener?.onComplete()
        if (stopTrack) {
            actor().trackAt(0)?.stop()
        }
        complete()
    }

    private fun finishAndStop() {
        finished = true
        script().exit()
        finish()
    }

    private fun getDirectionVector(): Point2 {
        if (!hasDestination()) {
            return Point2(DirectionUtils.toSign(script().getActor().direction) * 1f, 0f)
        }
        return script().directionVector(startPos, destination)
    }

    private fun getDirectionNV(): Point2 {
        return getDirectionVector().normalize()
    }

    private fun resolveDirection(): Int {
        if (!hasDestination()) return actor().direction
        if (script().getActor() is VillageHuman) {
            if (DirectionUtil.isVertical(direction8)) {
                return script().actorDirection
            }
            if (!getDirectionVector().coords[0].isNaN()) return DirectionUtils.fromX(getDirectionVector().coords[0])

            Log.putString("finishPosResolved", destination.toString())
            Log.putString("start", startPos.toString())
            Log.putString("offset", offset.toString())
            Log.putString("script.id", script().scriptId)
            Log.putInt("angle8", direction8)
            Log.putString("actor", actor().name)
            throw IllegalStateException("dirIS.x is NaN")
        }
        return DirectionUtils.fromX(getDirectionVector().coords[0])
    }

    private fun scriptId(): String {
        val parent = script().getParent()
        return (parent as ScriptArenaActor).id
    }

    private fun isNotIdleLevel(): Boolean {
        return actor().levelId2 != ArenaLevel.LevelId.Idle.id
    }

    private fun moveOnGround(dt: Float) {
        script().commandFactory.step(dt, actor().getStrideLength())
        if (isNotIdleLevel()) {
            var fixedZ = actor().levelViewInfo.groundZ(actor().getWorldX())
            if (hasDestination()) {
                val dx = destination.coords[0] - actor().getWorldX()
                val toZ = finishPos?.coords?.get(1)
                if (toZ != null && !toZ.isNaN()) {
                    // The tolerance grows with the height gap: with toZ 10 above ground, the
                    // target z is used once the actor is within 15 units of the destination x.
                    val near = Math.abs(toZ - fixedZ) * 1.5f
                    if (abs(dx) < near) {
                        fixedZ = toZ
                    }
                }
            }

            val dz = fixedZ - actor().getWorldZ()
            if (abs(dz) > 1.0E-6f) {
                if (dz.isNaN()) throw IllegalStateException("Check failed.")
                val speed = actor().getStrideLength()
                // The frame time is capped at 0.1 so a long frame cannot push the actor far in z
                // in one step.
                val timescale = min(dt, 0.1f)
                // The default vertical step is half the stride scaled by time, pointing toward the
                // ground z.
                var r = sign(dz) * abs(timescale * speed) * 0.5f
                if (hasDestination()) {
                    val delta = actor().getWorldX() - destination.coords[0]
                    // Near the destination (within 1 unit of x) the ratio is 1, so the whole
                    // remaining z gap may be closed at once, which also avoids dividing by a tiny
                    // delta.
                    val ir = if (abs(delta) > 1) abs((timescale * speed) / delta) else 1f
                    // The larger of the two steps is kept so the z gap is closed by the time the
                    // actor reaches the destination x.
                    if (abs(dz * ir) > abs(r)) r = dz * ir
                }
                // Only steps partway while the step is smaller than the gap; otherwise snaps
                // exactly to fixedZ so it never overshoots.
                if (abs(r) < abs(dz)) {
                    actor().setWorldZ(actor().getWorldZ() + r)
                } else {
                    actor().setWorldZ(fixedZ)
                }
            }
        } else {
            if (hasDestination()) {
                val d = destination.coords[0] - startPos.coords[0]
                // Progress along x from start to destination; short walks of 1 unit or less count
                // as complete so the division by d stays away from zero.
                val r = if (abs(d) > 1) {
                    (actor().getWorldX() - startPos.coords[0]) / d
                } else {
                    1f
                }
                if (r.isNaN()) throw IllegalStateException("Check failed.")
                // z is interpolated linearly with progress clamped to 0..1; e.g. start z 0,
                // destination z 40, halfway in x gives z 20.
                val dz = startPos.coords[1] + (destination.coords[1] - startPos.coords[1]) * min(max(r, 0f), 1f)
                actor().setWorldZ(dz)
            }
        }
    }

    private fun moveInView(dt: Float) {
        val t = actor().requireProjector()
        val ld = script().getArenaActor().getViewVelocity(direction8)
        if (viewPos.coords[0].isInfinite()) throw IllegalStateException("Check failed.")
        if (ld.coords[0].isInfinite()) throw IllegalStateException("Check failed.")
        val position = viewPos.add(ld.scale(dt))
        if (position.coords[0].isInfinite()) throw IllegalStateException("Check failed.")
        if (!hasDestination()) throw IllegalStateException("No destination while 3d movement, script=" + scriptId())
        val dist = position.subtract(viewStart)
        val px = dist.coords[0]
        val py = dist.coords[1]
        val distanceToStart = sqrt(px * px + py * py)

        val totalDistance = viewFinish.subtract(viewStart)
        val tx = totalDistance.coords[0]
        val ty = totalDistance.coords[1]
        val distanceTo = sqrt(tx * tx + ty * ty)

        // Progress is the straight-line view distance from the start divided by the full view
        // distance, so 1 or more means the actor reached or passed the finish.
        var progress = distanceToStart / distanceTo

        viewPos = position
        // With resetOffset the world position follows the straight world-space line using clamped
        // progress, instead of the projector's mapping of the view point.
        if (resetOffset) {
            actor().setWorldPositionXZ(
                startPos.add(
                    destination.subtract(startPos).scale(max(min(progress, 1f), 0f))
                )
            )
        } else {
            val worldPosition2 = t.toWorld(position)
            if (worldPosition2.coords[0].isInfinite()) throw IllegalStateException("Check failed.")
            actor().setWorldPositionXZ(
                worldPosition2
            )
        }
        if (progress >= 1) {
            finish()
        }
    }

    private fun moveStep(dt: Float) {
        // Diagonal actors move in view space only for non-straight directions; straight directions
        // and non-diagonal actors use the ground movement.
        if (script().getArenaActor().isDiagonal()) {
            if (DirectionUtil.isStraight(direction8)) {
                moveOnGround(dt)
                return
            }
            if (!hasDestination()) {
                val message = "No destination while 3d movement" +
                        ", script=" + scriptId() +
                        ", angle8=" + direction8 +
                        ", angleByAnimation=" + actor().trackAngle +
                        ", animation=" + actor().trackNames[0]
                throw IllegalStateException(message)
            }
            moveInView(dt)
        } else {
            moveOnGround(dt)
        }
    }

    private fun setWalkAnimation() {
        val arenaActor = script().getArenaActor()

        val factors = "\n" +
                "cmd=" + name +
                "\nrenderer=" + script().getLandscapeView().getRenderer().name +
                "\nactor=" + script().getActor().getName() +
                "\ndisposed=" + script().getArenaActor().isDisposed() +
                "\nskeleton=" + script().getArenaActor().spine.getAtlasSkeletonsHash() +
                "\nhandle=" + script().getArenaActor().spine.getSkeletonHandle() +
                "\nisLoaded=" + script().getArenaActor().spine.isLoaded() +
                "\nuseOmnidirectionalMovement=" + script().getArenaActor().isDiagonal()

        val over = arenaActor.getGaitOverride()
        // A gait override only counts when it names an animation.
        val hasOver = over?.animationName != null
        if (arenaActor is VillageHuman && hasOver) {
            val name = arenaActor.buildAnimationName(arenaActor.directionSuffix2)
            script().getTracker().playAnimation(0, AnimationParams(name))
            script().setLocked(true)
            return
        }

        var animationName = script().getArenaActor().buildAnimationName(script().getArenaActor().turnVariant)
        var message =
            ("$factors\n" +
                    "trying #1 animName=\"" + animationName + "\"...")
        if (script().getArenaActor().isDiagonal()) {
            val gaitResolved = script().getArenaActor().resolveGait()
            val pg = gaitResolved as? MapGuideItem
            animationName = pg?.getLabel(direction8)
                        ?: arenaActor.buildAnimationName(DirectionUtil.suffix(direction8))
            // If the diagonal name does not exist, the plain turn-variant name is tried instead.
            if (!arenaActor.spine.state.hasAnimation(animationName)) {
                animationName = script().getArenaActor().buildAnimationName(script().getArenaActor().turnVariant)
            }
        }
        if (script().spineObject.state.hasAnimation(animationName)) {
            // An empty track name means nothing is playing yet, so the animation is played without
            // first syncing direction.
            if (script().getArenaActor().trackNames[0] == "") {
                playAnimation(animationName)
            } else {
                // Grandpa keeps its direction here and only syncs the hand when the direction
                // differs; other actors are turned to face the destination.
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
        // Second attempt: a fixed walk name chosen by the script's facing.
        animationName = if (script().actorDirection == 1) "walk_normal" else "walk_flip"

        message += "\ntrying #2 animName=\"$animationName\"..."
        if (script().spineObject.state.hasAnimation(animationName)) {
            script().getTracker().playAnimation(0, AnimationParams(animationName, mixDuration = 0f))
            script().setLocked(true)
            return
        }

        message += "\nfailed with animName=\"$animationName\""
        animationName = script().getArenaActor().defaultGaitName
        message += "\ntrying #3 animName=\"$animationName\"..."
        if (script().spineObject.state.hasAnimation(animationName)) {
            script().getTracker().playAnimation(0, AnimationParams(animationName))
            script().setLocked(true)
            return
        }
        message += "\nfailed with animName=\"$animationName\""
        Log.putString("gaitName", script().getArenaActor().gaitName2)
        Log.putString("gaitResolved.animName", script().getArenaActor().resolveGait().animName)

        Log.putString("profileCycleName", script().getArenaActor().turnVariant)
        throw IllegalStateException(script().getActor().getName() + ".setState() Can't find animation to move" + message)
    }

    private fun playAnimation(animationName: String) {
        // Turning always restarts the animation; sameAnimationSkip is only checked when no turn is
        // needed.
        if (script().getActor().direction != resolveDirection()) {
            script().getActor().direction = resolveDirection()
        } else if (sameAnimationSkip) {
            val current = script().getArenaActor().trackAt(0)
            if (current != null && current.animationName == animationName && current.isPlaying()) return
        }
        val arenaActor = script().getArenaActor()

        val entry = checkNotNull(
            script().getTracker().playAnimation(0,
                AnimationParams(animationName, true, mixDuration = 0f))
        )
        // Non-run gaits start at the frame that matches the leading leg, so the stride continues
        // from the correct foot.
        if (arenaActor.gaitName2 != "run") {
            entry.setFrame(arenaActor.getFrameForDirection(entry, arenaActor.leadingLeg2))
        }

        listener?.onLoopStart(entry)
        // Updating with zero time applies the new pose at once, before the next frame.
        script().spineObject.update(0f)
    }


    private fun initTrack() {
        // Step-based movement needs the dirty flag; initTrack is only reached when moveFrames was
        // set.
        if (!actor().isDirtyFlag()) {
            throw IllegalStateException("Check failed.")
        }
        val arenaActor = script().getArenaActor()
        val over = script().getArenaActor().getGaitOverride()
        val hasOver = over?.animationName != null
        val animationName = if (arenaActor is VillageHuman && hasOver) {
            script().setLocked(true)
            arenaActor.buildAnimationName(arenaActor.directionSuffix2)
        } else {
            if (script().getArenaActor().isDiagonal())
                arenaActor.buildAnimationName(DirectionUtil.suffix(direction8))
            else
                script().getArenaActor().buildAnimationName(script().getArenaActor().turnVariant)
        }

        val current = script().getArenaActor().trackAt(0)
        // skip restarting if the same animation is already playing
        val play = current != null && current.animationName == animationName && current.isPlaying()
        // Restarts unless skipping is enabled and the same animation is already playing.
        if (!sameAnimationSkip || !play) {
            if (current != null && current.isPlaying()) {
                current.stop()
            }

            val entry = checkNotNull(
                script().getTracker().playAnimation(0,
                    AnimationParams(animationName, true, mixDuration = 0f, timeScale = speed)
                )
            )
            animFrame = 0
            if (arenaActor.gaitName2 != "run") {
                animFrame = arenaActor.getFrameForDirection(entry, arenaActor.leadingLeg2)
            }
            entry.setFrame(animFrame)
            listener?.onLoopStart(entry, animFrame)
        }

        if (DirectionUtil.isStraight(direction8)) {
            // going straight
            val distance = arenaActor.getStrideDistance(arenaActor.requireTrackZero().getTrackDuration())
            val position = Point2(
                startPos.coords[0] + distance * moveFrames / speed,
                finishPos?.coords?.get(1) ?: startPos.coords[1]
            )
            if (position.coords[0].isNaN()) throw IllegalStateException("Check failed.")
            finishPos = position
        } else {
            val stride = arenaActor.getStrideVector(direction8, arenaActor.requireTrackZero().getTrackDuration())
            val t = arenaActor.requireProjector()
            if (startPos.coords[0].isInfinite()) throw IllegalStateException("Check failed.")
            // Diagonal walks add moveFrames strides in view space, then map the result back to
            // world space for finishPos.
            val translated = t.toView(startPos).add(stride.scale(moveFrames.toFloat()).divide(speed))
            val wp2 = t.toWorld(translated)
            if (wp2.coords[0].isNaN()) throw IllegalStateException("Check failed.")
            finishPos = wp2
        }
        script().spineObject.update(0f)
    }


    private fun advanceAnimation(dt: Float) {
        if (!actor().isDirtyFlag()) throw IllegalStateException("Check failed.")
        moveStep(dt)

        // one step is half of the walk animation cycle
        val stride = actor().requireTrackZero().getFrameCount() / 2
        // Done once the frames played since the start frame cover moveFrames steps; x snaps to the
        // destination so rounding cannot leave a gap.
        if ((actor().requireTrackZero().getCurrentFrame() - animFrame) / stride >= moveFrames) {
            actor().setWorldX(destination.coords[0])
            finish()
            return
        }

        // With arrived set, the walk ends once the actor has left the view, whether or not the
        // destination was reached.
        if (arrived && actor().isBehindViewport()) {
            finishAndStop()
            return
        }
    }

    override fun start() {
        super.start()

        if (!actor().isMirrored) {
            Log.putString("actor.name", script().getActor().getName())
            Log.putString("script.id", script().scriptId)
            Log.putBoolean("script.isRunning", script().isRunning)
            Log.putInt("finishNode", finishNode)
            Log.putBoolean("actor.isDisposed", actor().isDisposed())
            val t = IllegalStateException("Actor ${script().getArenaActor().getName()} is not spawned")
            if (DebugFlags.isDebug && !actor().isDisposed()) {
                throw t
            }
            Log.ex(t)
        }


        val onStartTrack = actor().resolveGait().getCallback()
        listener = onStartTrack?.invoke(this) as GuideItem.TrackListener?

        actor().setStanding(false)

        // Starts the loop tracker just above zero so the first crossing of phase 0.5 in the first
        // cycle is reported.
        lastNormTime = Float.MIN_VALUE

        startAnimation?.let { actor().setStartAnimation(it) }

        steering?.let {
            // A target that uses z finishes when off screen; any other target supplies a fixed
            // finish point.
            if (it.usesZ()) {
                arrived = true
            } else {
                finishPos = it.getResolvedPoint(script().getArenaActor())
            }
        }
        val t = actor().requireProjector()

        if (actor().getWorldX().isNaN()) throw IllegalStateException("Check failed.")
        if (actor().getWorldX().isInfinite()) throw IllegalStateException("Check failed.")
        startPos = script().getOffsetPosition()
        if (startPos.coords[0].isNaN()) throw IllegalStateException("Check failed.")
        if (startPos.coords[0].isInfinite()) throw IllegalStateException("Check failed.")
        // The view-space start and current position are set before any movement, since moveInView
        // measures progress from viewStart.
        viewStart = t.toView(startPos)
        if (viewStart.coords[0].isInfinite()) throw IllegalStateException("viewStart.x is infinite")
        viewPos = viewStart

        if (hasDestination()) {
            viewFinish = (t.toView(destination))
        }

        worldOrt = if (hasDestination()) {
            destination.subtract(script().getOffsetPosition()).normalize()
        } else {
            Point2(DirectionUtils.toSign(script().getActor().direction) * 1f, 0f)
        }

        direction8 =
            if (hasDestination()) {
                val d = getDirectionVector()
                // Converts the radian angle to degrees (57.29578 per radian) before bucketing into
                // eight directions.
                DirectionUtil.fromAngle(atan2(d.coords[1], d.coords[0]) * 57.29578f)
            } else {
                DirectionUtil.fromDirection(actor().direction)
            }

        if (actor().isDirtyFlag()) {
            if (arrived && actor().isBehindViewport()) {
                finishAndStop()
                return
            }
        }

        if (moveFrames != -1) {
            initTrack()
            return
        }

        // A destination z above 2000 is rejected before the walk begins.
        if (hasDestination() && destination.coords[1] > 2000) {
            Log.putString("actor.name", script().getActor().getName())
            Log.putFloat("z", destination.coords[1])
            throw IllegalStateException("Unexpectedly large z")
        }

        script().setCancelled(false)
        // A nonzero offset radius replaces the offset with a point derived from that radius.
        if (offsetRadius > 1.0E-06f) {
            script().setCancelled(false)
            offset = Point2.fromRadius(offsetRadius)
        }

        if (visibleOnMove) {
            script().getActor().setVisible(true)

            // A turn is needed only when there is a destination and its direction differs from the
            // script's facing.
            val needTurnOld = hasDestination() &&
                    resolveDirection() != script().actorDirection

            // Counts as moving toward the front unless the normalized direction's z component is
            // below -0.1.
            val frontMoving =
                getDirectionNV().coords[1] > -0.1f

            // Plays the walk directly when the actor cannot turn, needs no turn, allows omni
            // movement or is cancelled; only the remaining case plays a turn first.
            if (!script().getArenaActor().isTurning() || !needTurnOld ||
                (omniAllowed || script().getCancelled())
            ) {
                setWalkAnimation()
                return
            }


            val gaitResolved = actor().resolveGait()
            val animationName = (gaitResolved as? MapGuideItem)?.getLabel(direction8)
                ?: actor().buildAnimationName(DirectionUtil.suffix(direction8))

            val ss =
                script().getTransitionAnimations(
                    script().getArenaActor().trackNames[0], animationName
                )
            if (ss != null) {
                // Without the first transition animation only a warning is logged, and the code
                // falls through to the human flip.
                if (!script().spineObject.state.hasAnimation(ss[0])) {
                    if (script().isVerbose() || script().getArenaActor().isVerbose()) {
                        p(
                            "=== WARNING: " + script().getActor()
                                .getName() + ": no full flip animation found from: \"" + script().getArenaActor().trackNames[0] + "\" to \"" + animationName + "\". Animation can look weird"
                        )
                    }
                } else {
                    var entryFlip: SpineTrackEntry? = null
                    if (ss.size > 1) {
                        entryFlip = script().getTracker().playAnimation(
                            0,
                            AnimationParams(ss[1], false, true)
                        )
                    }
                    entryFlip?.runOnComplete {
                        // The direction flip and walk start are posted to the renderer after the
                        // transition completes, rather than run inside the track callback.
                        script().getLandscapeView().getRenderer().post {
                            script().getArenaActor().direction = DirectionUtils.flip(
                                script().getArenaActor().direction
                            )
                            if (ss[0] == script().getArenaActor().buildAnimationName("turn")) {
                                // current turn animation reverses actor speed in walking direction (reverse inertia)
                                val velocity = script().commandFactory.velocity()
                                // Speed is signed by facing and divided by the factory's maximum
                                // speed, giving a value relative to that maximum.
                                val movingSpeed = actor().currentSpeed * DirectionUtils.toSign(script().actorDirection) / script().commandFactory.maxSpeed()
                                velocity.coords[0] = movingSpeed
                                if (script().getArenaActor().gaitName2 == "walk") {
                                    velocity.coords[0] *= script().getArenaActor().effectiveScale * DebugFlags.scaleFactor()
                                }
                            }
                            setWalkAnimation()
                        }
                    }
                    return
                }
            }

            val scriptActor = script().getActor()
            if (scriptActor is VillageHuman) {
                scriptActor.flipThenRun(frontMoving, animationName) {
                    setWalkAnimation()
                }
            }
        }
    }

    override fun update(dt00: Float) {
        // Positions beyond 20000 in x or z, or below 0 in z, throw with the state logged.
        if (abs(actor().getWorldX()) > 20000f ||
            abs(actor().getWorldZ()) > 20000f ||
            actor().getWorldZ() < 0f
        ) {
            Log.putString("actor", actor().name)
            Log.putString("script", script().scriptId)
            Log.putFloat("worldX", actor().getWorldX())
            Log.putFloat("worldZ", actor().getWorldZ())

            Log.putBoolean("toCheckExit", arrived)
            Log.putString("view.transform", script().getWorldModel().getView().getTransform().toString())
            throw IllegalStateException("worldX or worldZ is out of bounds")
        }

        // Caps the frame time at 0.1 seconds, so a stalled frame moves the actor at most that
        // much.
        val dt = min(dt00, 0.1f)
        if (paused) return

        val t = actor().trackAt(0)
        // A missing or stopped track completes the command at once.
        if (t == null || !t.isPlaying()) {
            complete()
            return
        }

        if (!(t.timeScale > 0.0001f)) {
            throw IllegalArgumentException("time scale is 0")
        }

        // After a stop request the command ends at the next cycle start or midpoint, so the walk
        // stops on a step boundary.
        if (isStopRequested())
            if (advanceLoop(t)) {
                complete()
                return
            }

        if (moveFrames != -1) {
            advanceAnimation(dt)
            return
        }


        val walk = actor()
        if (inLoopPhase) {
            val time = t.getCurrentFrame()
            val half = t.getFrameCount() / 2
            // Pivot walks in loop phase finish when the middle frame is crossed or the track
            // completes.
            if (loops) if (walk.gaitName2 == "walk" && walk.isPivotGait() && continueWalk) {
                // turns detected by middle frame
                if ((lastFrame <= half && time >= half) || t.isComplete()) {
                    t.stop()
                    finish()
                    return
                }
            } else {
                if (t.isComplete() || !t.isPlaying()) {
                    finish()
                    return
                }
            }
            lastFrame = time

        } else {
            var useDefaultOrientation = script().getArenaActor().isDiagonal() && !DirectionUtil.isStraight(direction8)

            if (hasDestination() && !useDefaultOrientation) {
                val globalOffset = script().toImageSpace3(destination).subtract(script().toImageSpace3(startPos))
                val offset = script().toImageSpace3(script().getOffsetPosition()).subtract(script().toImageSpace3(startPos))
                val startDistance = offset.coords[0] * offset.coords[0] + offset.coords[1] * offset.coords[1]
                val finishDistance =
                    globalOffset.coords[0] * globalOffset.coords[0] + globalOffset.coords[1] * globalOffset.coords[1]
                // Ratio of the current distance from start to the total distance, measured in
                // image space; 1 or more means arrived.
                val radiusScaled = (sqrt(startDistance) / sqrt(finishDistance))
                if (radiusScaled >= 1) {
                    script().commandFactory.update(dt)
                    if (!loops) {
                        finish()
                        return
                    }
                    inLoopPhase = true
                    // Entering loop phase plays the rest of the current cycle once: looping is
                    // turned off and the track time wrapped into one duration.
                    t.setLoop(false)

                    t.setTrackTime(t.getTrackTime() % t.getTrackDuration())
                }
            }
        }

        // Dirty-flag actors move by their own steps; others are steered by the command factory
        // toward a point along worldOrt plus a sideways component.
        if (walk.isDirtyFlag()) {
            moveStep(dt)
            if (arrived && walk.isBehindViewport()) {
                finishAndStop()
                return
            }
        } else {
            val moveTo = worldOrt.scale(script().getArenaActor().currentProgress)
            val speedValue = script().getDefaultSpeed() * DirectionUtils.toSign(script().actorDirection)
            val reverse = Point2(-worldOrt.coords[1], worldOrt.coords[0]).scale(speedValue)
            val range = moveTo.add(reverse)
            script().commandFactory.moveTo(range, script().commandFactory.maxSpeed(), dt)
            script().commandFactory.update(dt)
        }

        lastFrame = t.getCurrentFrame()
    }

    fun estimateTime(): Float {
        if (!hasDestination()) return Float.NaN

        if (actor().isDirtyFlag()) {
            // Time estimate for step movers is the x distance divided by stride length, signed by
            // direction.
            return (destination.coords[0] - actor().getWorldPosition().coords[0]) / actor().getStrideLength()
        }

        val dir =
            destination.subtract(actor().getWorldPositionXZ())
        val distance2 =
            sqrt(dir.coords[0] * dir.coords[0] + dir.coords[1] * dir.coords[1])
        var moveScale = script().commandFactory.velocity().length()
        if (abs(moveScale - 0f) < 1.0E-6f) {
            // With no current velocity, half the actor's progress is used as the speed, raised by
            // 1.35 under inertia mode.
            moveScale = actor().currentProgress * 0.5f
            if (script().commandFactory.mode() === SpineActor.InertiaMode.INERTIA) {
                moveScale *= 1.35f
            }
        }
        // Returns 0 when the speed is still zero, instead of dividing by zero.
        if (abs(moveScale - 0f) < 1.0E-6f) return 0f
        return distance2 / ((actor().getStride() * script().getSpeedScale()) * moveScale)
    }


    val destination: Point2
        get() {
            val finishPos_ = finishPos
            if (finishPos_ != null) {
                // A NaN z means the z is taken from the ground at that x, or the actor's current z
                // on the idle level.
                if (finishPos_.coords[1].isNaN()) {
                    if (isNotIdleLevel()) {
                        return Point2(
                            finishPos_.coords[0],
                            actor().levelViewInfo.groundZ(finishPos_.coords[0])
                        )
                    }
                    return Point2(
                        finishPos_.coords[0],
                        actor().getWorldZ()
                    )
                }
                return finishPos_
            }
            if (finishNode == -1) throw IllegalStateException("No destination")
            return script().navigator.getNode(finishNode).position.add(offset)
        }

    fun hasDestination(): Boolean {
        // A finishPos with NaN x counts as no destination, and finishNode is not checked in that
        // case.
        return finishPos?.let { !it.coords[0].isNaN() } ?: (finishNode != -1)
    }


    companion object Factory {

        /**
         * Frame-based walk: moveFrames steps from the start, with the finish computed in
         * initTrack.
         */
        fun create(frames: Int): ScriptedWalk {
            val r = ScriptedWalk()
            r.moveFrames = frames
            return r
        }
    }

}
