/*
 * Moves the script's arena actor through world space while a Spine animation plays, in one of two
 * modes. Without a target, update moves the actor from its start along direction by accumulated
 * speed and time, optionally eased over duration, and finishes once isOutsideViewport accepts the
 * projected direction. With targetPos, start rounds the distance up to whole animation passes, and
 * update places the actor by how many passes, plus the fraction of the current one, have played. A
 * listener on the track counts passes in loopCount. The setters must be called before start, which
 * reads them.
 */
package app.command

import motion.Interpolator
import debug.DebugFlags
import geometry.Point2
import geometry.Vector3
import landscape.spine.AnimationParams
import rs.lib.mp.spine.SpineTrackEntry

abstract class FlyCommand(private val speed: Float) : Command() {
    private var pingPong = false
    private var loopCount = 0
    private var trackNames: Map<Int, String>? = null
    private var trackIndex = 0
    private var animationName: String? = null
    private var targetPos: Vector3? = null
    private var direction: Vector3? = null
    private var interpolator: Interpolator? = null
    /**
     * NaN means no easing in free flight; otherwise the travelled distance at which the easing
     * ends.
     */
    private var duration = Float.NaN
    private lateinit var startPos: Vector3
    private var travelled = 0f
    /**
     * Divisor for progress in target mode; after start, when the target is away from the start, it
     * is a whole multiple of scaledDuration.
     */
    private var totalDistance = 0f

    // time for one animation pass, because world position is set based on animation
    private var durationMs = -1L
    /**
     * Entry being played; createTrack replaces it on each replay, so update reads the latest pass.
     */
    private lateinit var track: SpineTrackEntry

    /**
     * Only called by createTrack when no animation name was set; subclasses that rely on it must
     * override.
     */
    open fun getDefaultAnimationName(): String {
        throw IllegalStateException("Not implemented")
    }

    override fun start() {
        startPos = script.arenaActor.getWorldPosition().copy()
        track = if (trackNames != null) {
            createTrackWithEvents()
        } else {
            createTrack()
        }
        val targetPos = targetPos
        if (targetPos != null) {
            totalDistance = (targetPos - startPos).length
            // The pass length comes from the track just created, so the track must exist before
            // this line.
            durationMs = (getTrack().trackDuration * 1000).toLong()
            // Example: durationMs 1000 and speed 0.5 give 500 per pass; 1200 % 500 = 200, so
            // remainder is 300 and the total becomes 1500, three passes. An exact multiple such as
            // 1000 still gets 500 added.
            val remainder = scaledDuration() - totalDistance % scaledDuration()
            // With pingPong the start is pulled back along the path by the remainder, so the actor
            // really travels 1500; otherwise only the divisor grows and the actor covers 1200 over
            // the same three passes.
            if (pingPong && totalDistance > 0f) {
                // move the start back so that the distance covers whole animation passes
                val dir = (targetPos - startPos) * (remainder / totalDistance)
                startPos -= dir
                totalDistance = (targetPos - startPos).length
            } else if (!pingPong) {
                totalDistance += remainder
            }
        }
        super.start()
    }

    private fun scaledDuration(): Float {
        // durationMs stays -1 until start sets it in target mode, so calling this earlier or in
        // free flight fails.
        require(durationMs != -1L)
        return durationMs * speed
    }

    override fun update(f0: Float) {
        val projector = script.arenaActor.requireProjector()
        val targetPos = targetPos
        if (targetPos == null) {
            val direction = direction ?: error("Required value was null.")
            // Example: speed 0.2 and f0 0.016 add 3.2 to travelled at time speed 1.
            var deltaFrame = speed * f0 * 1000f
            deltaFrame *= DebugFlags.timeSpeed
            travelled += deltaFrame
            var f = travelled
            if (!duration.isNaN()) {
                val fc = travelled / duration
                // Example: duration 100 and travelled 50 give fc 0.5; with no interpolator f = 50
                // × 0.5 = 25. From fc 1 on, f is the raw travelled distance.
                if (fc < 1) {
                    // if interpolator is not set, then linear interpolation is used
                    val interpolated = interpolator?.let { it.interpolate(fc) } ?: fc
                    f *= interpolated
                }
            }
            script.arenaActor.setWorldPosition(startPos + direction * f)
            val screenPoint = Point2(direction.x, direction.y)
            val projected = screenPoint.scaledCopy(projector.zScale(script.arenaActor.worldZ))
            val arenaActor = script.arenaActor
            if (arenaActor.isOutsideViewport(projected)) {
                finish()
                return
            }
        } else {
            // A target within 1 unit ends the command on its first update without moving the
            // actor.
            if (totalDistance <= 1f) {
                finish()
                return
            }
            // count from current animation cycle time
            val t = track
            // Fraction of the current pass, from 0 to below 1; loopCount supplies the completed
            // passes.
            val fc = t.trackTime / t.trackDuration % 1f
            // Example: totalDistance 1500, pass length 500, loopCount 1 and fc 0.4 give t2 = 1.4 ×
            // 500 / 1500 ≈ 0.47 at time speed 1.
            val t2 =
                (loopCount + fc) * scaledDuration() * DebugFlags.timeSpeed / totalDistance
            check(!t2.isNaN()) { "t is NaN, totalDistance=$totalDistance" }
            val pos = startPos + (targetPos - startPos) * (interpolator?.interpolate(t2) ?: t2)
            check(!pos.x.isNaN()) { "pos.x is NaN, startPos.x=${startPos.x}, targetPos.x=${targetPos.x}, interpolator=$interpolator" }
            script.arenaActor.setWorldPosition(pos)
            // Snapping to targetPos removes any overshoot from t2 above 1 or from the
            // interpolator.
            if (t2 >= 1) {
                script.arenaActor.setWorldPosition(targetPos)
                finish()
            }
        }
    }


    protected fun getTrack(): SpineTrackEntry {
        return this.track
    }

    protected fun setTrack(track: SpineTrackEntry) {
        this.track = track
    }

    fun setAnimationName(name: String?) {
        this.animationName = name
    }

    fun setDirection(dir: Vector3?) {
        this.direction = dir
    }

    fun setInterpolator(ip: Interpolator?) {
        this.interpolator = ip
    }

    fun setDuration(duration: Float) {
        this.duration = duration
    }

    fun setPingPong(b: Boolean) {
        this.pingPong = b
    }

    fun setTrackIndex(trackIndex: Int) {
        this.trackIndex = trackIndex
    }

    fun setTargetPos(pos: Vector3?) {
        this.targetPos = pos
    }

    private fun createTrackWithEvents(): SpineTrackEntry {
        val tracks = requireNotNull(trackNames)
        val animationName = tracks.getValue(trackIndex)
        val trackEntry = this.getSpineActor().playAnimation(
            trackIndex,
            animationName,
            loop = true,
            mixDuration = script.getBlendTime(getSpineActor().trackNames[trackIndex], animationName)
        )
        trackEntry.setListener { _, type, _, _ ->
            if (type == 3) {
                this.loopCount++
            }
        }
        for ((k, v) in tracks) {
            if (k == 0) continue
            script.tracker.playAnimation(
                k,
                AnimationParams(v, loop = true, startTime = 0f, mixDuration = script.getBlendTime(getSpineActor().trackNames[k], v))
            )
        }
        return trackEntry
    }

    /**
     * Plays one pass without looping; each event of type 3 counts a pass and posts restartTrack to
     * the actor's thread, which replays the clip, so passes chain one after another.
     */
    fun createTrack(): SpineTrackEntry {
        val name = this.animationName ?: getDefaultAnimationName()
        val track = this.getSpineActor().playAnimation(
            trackIndex,
            name,
            loop = false,
            mixDuration = script.getBlendTime(getSpineActor().trackNames[trackIndex], name)
        )
        track.setListener { _, type, _, _ ->
            if (type == 3) {
                this.loopCount++
                this.getSpineActor().threadController.post {
                    restartTrack(
                        this
                    )
                }
            }
        }
        return track
    }

    companion object {
        /**
         * Skips the replay once the command has finished, so a finished flight does not start the
         * clip again.
         */
        private fun restartTrack(k: FlyCommand) {
            if (!k.isFinished()) {
                k.setTrack(k.createTrack())
            }
        }
    }

    override val name: String
        get() = "fly_3d"

    override fun getAnimationName(): String? = animationName

    fun getDirection(): Vector3? = direction
}
