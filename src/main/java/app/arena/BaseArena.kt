/*
 * Base landscape part that subclasses complete with a level catalog and a nav mesh. It gives its
 * actors shared services: the context's sound manager (fetched lazily and exposed under several
 * names), stage-edge to world conversions used for visibility tests, and direction indexes from
 * on-screen movement. It can also draw a debug grid once attach finishes.
 */
package app.arena

import app.landscape2.LandscapePart
import geometry.Color2
import geometry.Point2
import navigation.NavMesh
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SegmentShape
import rs.lib.mp.spine.RsSpineManager
import sound.SoundManager
import util.Bounds
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.PI
import kotlin.math.atan2

abstract class BaseArena : LandscapePart("arena") {
    val backdropColor: Color2
        get() = if (context.seasonId == "winter") {
            Color2(0f, 0f, 0.5019608f, 0.13725491f)
        } else {
            Color2(0f, 0f, 0f, 0.27450982f)
        }

    lateinit var spineManager: RsSpineManager

    private var debugGridEnabled = false

    val helper = AnimationPlayer()

    abstract fun getActorFactory(): LevelCatalog

    abstract fun getActorSettings(): NavMesh

    /** The arena's walk graph. */
    val navMesh: NavMesh
        get() = getActorSettings()

    /**
     * Lazy, so context.soundManager is read on first use rather than at construction. checkNotNull
     * throws if it is still null at that point.
     */
    val projector: SoundManager by lazy {
        checkNotNull(context.soundManager)
    }

    init {
        name = "arena"
    }

    private fun drawDebugGrid(grid: DisplayObjectContainer) {
        // Draws 100 pairs of lines with t stepping from 0 to 0.99. Vertical lines run at x from
        // -2500 to 2450 in steps of 50, and horizontal lines at y from 50 to 5000. Each end point
        // goes through the camera to screen coordinates.
        for (i in 0..99) {
            // one vertical and one horizontal line per step
            val t = i.toFloat() / 100
            val x = 5000f * t + -2500f
            val p1 = Point2(x, 50f)
            val p2 = Point2(x, 5050f)
            val segment = SegmentShape()
            segment.color = 0xFF8888
            segment.alpha = 0.8f
            val rect = landscape.camera
            segment.start = Point2(rect.toScreenX(p1.x, p1.y), rect.toScreenY(0.0f, p1.y))
            segment.end = Point2(rect.toScreenX(p2.x, p2.y), rect.toScreenY(0.0f, p2.y))
            segment.thickness = 1.0f / 4.0f
            val seg = LandscapeActor(getRequiredPart(), segment)
            seg.name = "debug_gride"
            grid.addChild(seg)
            val y = 50f + 5000f * t
            val rowStart = Point2(-2500f, y)
            val rowEnd = Point2(2500f, y)
            val segment2 = SegmentShape()
            segment2.color = 0x00FF0000
            segment2.alpha = 0.8f
            segment2.start = Point2(rect.toScreenX(rowStart.x, rowStart.y), rect.toScreenY(0.0f, rowStart.y))
            segment2.end = Point2(rect.toScreenX(rowEnd.x, rowEnd.y), rect.toScreenY(0.0f, rowEnd.y))
            segment2.thickness = 1.0f / 4.0f
            val seg2 = LandscapeActor(getRequiredPart(), segment2)
            seg2.name = "debug_gride"
            grid.addChild(seg2)
        }
    }

    /**
     * Takes the stage's edge for the given axis, relative to the arena container, and converts it
     * through the camera to a world x at depth v. The callers below use axes 1 and 2 as the low
     * and high bound.
     */
    fun projectValue(axis: Int, v: Float): Float {
        val p = landscape.camera
        return p.toWorldX(requireStage().getEdgeX(getContainer(), axis), v)
    }

    fun getVisibleRange(height: Float): Bounds {
        return Bounds(projectValue(1, height), projectValue(2, height))
    }

    /**
     * An actor counts as visible only when its span worldX±width lies wholly inside the world
     * range the stage shows at its depth. If it belongs to a level, that level must also report
     * the span vacant. Example: worldX 100 and width 30 give a span of 70..130, which fails if the
     * low edge projects to 80.
     */
    fun isActorVisible(actor: ArenaActor): Boolean {
        val range = Bounds(actor.worldX - actor.width, actor.worldX + actor.width)
        val min = projectValue(1, actor.worldZ)
        val max = projectValue(2, actor.worldZ)
        if (range.min < min || range.max > max) return false
        return if (actor.levelId != ArenaLevel.LevelId.UNDEFINED_ID) {
            getActorFactory().requireLevel(actor.levelId).isRangeVacant(range)
        } else {
            true
        }
    }

    override fun onAttachFinished() {
        super.onAttachFinished()

        if (debugGridEnabled) {
            drawDebugGrid(getContainer())
        }
    }

    /**
     * Both points go through the camera to screen space, with y projected at x 0. The difference's
     * angle, in degrees from atan2 (so -180..180), is turned into a direction index by
     * DirectionUtil.
     */
    fun getDirectionIndex(start: Point2, end: Point2): Int {
        val viewportRect = landscape.camera
        val delta = Point2(viewportRect.toScreenX(end.x, end.y), viewportRect.toScreenY(0f, end.y)).minus(Point2(viewportRect.toScreenX(start.x, start.y), viewportRect.toScreenY(0f, start.y)))
        val normalized = delta.normalized()
        val degrees = atan2(normalized.values[1], normalized.values[0]).toFloat() * (180 / PI).toFloat()
        return DirectionUtil.angleToDirection(degrees)
    }

    val isDisposed: Boolean
        get() = disposed

    /** The arena's sound manager (the sounds its actors play). */
    fun getAudio(): sound.SoundManager = projector

    /** True once the arena is disposed: it takes no more actors. */
    val pending: Boolean
        get() = disposed

    /** Loads the sound at [path] into the arena's sound manager. */
    fun loadSound(path: String): sound.AudioHandle = projector.load(path)

    /** The arena's sound manager, under the name scenes load their own sounds by. */
    val audioService: sound.SoundManager
        get() = getAudio()
}
