/*
 * Models one depth layer of an arena: its size doubles as its z, a boundary of (x, z) points
 * sorted by x, and blocked x ranges. After attach stores the landscape, the level can draw its
 * boundary as translucent screen segments, interpolate the boundary at any x, and find or test
 * free x ranges inside the span the arena's projectValue gives for this size.
 */
package app.arena

import app.landscape2.Landscape
import geometry.Point2
import util.Bounds
import geometry.Vector3
import rs.lib.mp.pixi.SegmentShape
import yo.lib.mp.gl.landscape.actor.LandscapeActor

abstract class ArenaLevel(
    baseId: LevelId,
    val size: Float,
) {
    val levelId: LevelId = baseId

    open val primaryAnim: AnimationSpec? = null

    open val secondaryAnim: AnimationSpec? = null

    var slots: Array<ArenaTarget> = arrayOf()

    private var boundaries: Array<Point2> = arrayOf()

    open val blockedRanges: Array<Bounds> = arrayOf()

    /**
     * Set only by attach; reading it, or environment, before then throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var landscape: ArenaActorBase

    val environment: BaseArena
        get() = this.landscape.arena

    /**
     * The landscape is stored before the subclass hook runs, so the hook can already use
     * environment.
     */
    open fun attach(landscape: ArenaActorBase) {
        this.landscape = landscape
        onAttachLandscape(landscape)
    }

    protected abstract fun onAttachLandscape(landscape: Landscape)

    /**
     * The outline starts at screen x 0 at the y of z = size, follows each projected boundary point
     * and is held flat to the view's right edge. A first point at or left of x 0 replaces the
     * start point; otherwise the start takes its y. Example: points projected to x 50 and 300 on
     * an 800-wide view give (0,y1),(50,y1),(300,y2),(800,y2), so three segments.
     */
    fun createLandscapeActors(): Array<LandscapeActor> {
        val projector = this.landscape.camera
        var lastX = 0.0f
        val y = projector.toScreenY(0.0f, this.size)
        val segmentEndX = this.landscape.landscapeView.landscapeWidth.toFloat()
        val outlinePoints = mutableListOf(Point2(0.0f, y))

        for ((index, boundary) in this.boundaries.withIndex()) {
            val n2 = projector.project(Vector3(boundary.x, 0f, boundary.y))
            if (index == 0) {
                if (n2.values[0] <= lastX) {
                    outlinePoints[0] = n2
                } else {
                    outlinePoints[0].values[1] = n2.values[1]
                    outlinePoints.add(n2)
                }
            } else {
                outlinePoints.add(n2)
            }
            lastX = n2.values[0]
        }

        // Extend the outline to the right end of the landscape.
        if (lastX < segmentEndX) {
            outlinePoints.add(Point2(segmentEndX, outlinePoints.last().values[1]))
        }

        val result = mutableListOf<LandscapeActor>()
        var prev: Point2? = null
        for (point in outlinePoints) {
            val left = prev
            if (left != null) {
                val right = point
                val outlineActor =
                    LandscapeActor(
                        this.landscape.landscapeView,
                        SegmentShape().apply {
                            start = left
                            end = right
                        },
                    )
                // Each segment's worldZ is one more than the z the projector finds at its right
                // end's screen y.
                val localPoint = Point2(right.x, projector.zAtScreenY(right.y))
                val topY = localPoint.values[1] + 1.0f

                outlineActor.alpha = 0.5f
                outlineActor.isProjected = false
                outlineActor.worldZ = topY
                outlineActor.isZOrderUpdateEnabled = true
                result.add(outlineActor)
            }
            prev = point
        }

        return result.toTypedArray()
    }

    /**
     * The x values must strictly increase or check throws; for example, 0, 5, 5 fails at the
     * second 5.
     */
    fun setBoundaries(value: Array<Point2>) {
        this.boundaries = value
        val maxX = Float.NaN
        var minX = maxX
        for (boundary in value) {
            val isSorted = minX.isNaN() || boundary.values[0] > minX
            check(isSorted)
            minX = boundary.values[0]
        }
    }

    /**
     * Interpolates linearly between neighbouring points, holds flat past either end and returns
     * size when there are no points. Example: (0,10) and (10,20) at x = 5 give 10 + 5 * 10 / 10 =
     * 15.
     */
    fun getBoundaryHeight(x: Float): Float {
        val points = this.boundaries
        if (points.isEmpty()) {
            return this.size
        }

        var prev: Point2? = null
        for (point in points) {
            if (x < point.values[0]) {
                if (prev == null) {
                    return point.values[1]
                }
                val p = prev
                return p.values[1] + (x - p.values[0]) * (point.values[1] - p.values[1]) / (point.values[0] - p.values[0])
            }
            prev = point
        }
        checkNotNull(prev)
        return prev.values[1]
    }

    fun findVacantXRanges(minWidth: Float = Float.NaN): Array<Bounds> =
        filterVacantRanges(this.blockedRanges, minWidth)

    /**
     * With obstructedRanges sorted by min, each gap between the running start and the next min
     * becomes a range; a range beginning before the start adds none but moves the start to its
     * max. Example: span 0 to 100 with [10,20] and [15,30] gives 0..10 and 30..100. A NaN minWidth
     * skips the length filter.
     */
    fun filterVacantRanges(
        obstructedRanges: Array<Bounds>,
        minWidth: Float,
    ): Array<Bounds> {
        var areaStart = this.environment.projectValue(1, this.size)
        val envMax = this.environment.projectValue(2, this.size)
        val ranges = mutableListOf<Bounds>()
        for (range in obstructedRanges) {
            if (areaStart > range.min) {
                areaStart = range.max
            } else {
                ranges.add(Bounds(areaStart, range.min))
                areaStart = range.max
            }
        }

        if (envMax > areaStart) {
            ranges.add(Bounds(areaStart, envMax))
        }

        if (minWidth.isNaN()) {
            return ranges.toTypedArray()
        }

        val filtered = mutableListOf<Bounds>()
        for (range in ranges) {
            if (range.length >= minWidth) {
                filtered.add(range)
            }
        }
        return filtered.toTypedArray()
    }

    /**
     * A range reaching outside the projected span or intersecting any blocked range is not vacant;
     * min above max throws IllegalArgumentException.
     */
    fun isRangeVacant(range: Bounds): Boolean {
        require(range.min <= range.max)

        val minX = this.environment.projectValue(1, this.size)
        val maxX = this.environment.projectValue(2, this.size)
        val isOutside = range.min < minX || range.max > maxX
        if (isOutside) return false

        for (blocked in this.blockedRanges) {
            if (blocked.intersects(range)) {
                return false
            }
        }

        return true
    }

    class AnimationSpec(
        val animName: String,
        val isLoop: Boolean,
    )

    /**
     * Key of a level, readable as a string.
     */
    interface LevelId {
        fun getAsString(): String

        /**
         * getUndefined and UNDEFINED_ID return the same single instance, and == on it matches only
         * that instance.
         */
        companion object LevelIdConstants {
            private val UNDEFINED: LevelId =
                object : LevelId {
                    override fun getAsString(): String = "undef"
                }

            fun getUndefined(): LevelId {
                return UNDEFINED
            }

            /** The id of no level; actors and targets hold it until a level is assigned. */
            val UNDEFINED_ID: LevelId get() = UNDEFINED
        }
    }

    /** The level's depth in the world, its z. */
    val z: Float
        get() = size
}
