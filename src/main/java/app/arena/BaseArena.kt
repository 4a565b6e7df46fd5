package app.arena

import app.landscape2.LandscapePart
import geometry.Color2
import geometry.Point2
import navigation.NavMesh
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.OutlineSegment
import rs.lib.mp.spine.RsSpineManager
import sound.SoundManager
import sound.SoundManagerFactory
import util.Bounds
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.PI
import kotlin.math.atan2

abstract class BaseArena : LandscapePart("arena") {
    /**
     * Winter uses a translucent blue tint, other seasons a darker translucent black; only the
     * alpha and blue channels differ.
     */
    val backdropColor: Color2
        get() = if (requiredPart.context2.info.seasonName == "winter") {
            Color2(0f, 0f, 0.5019608f, 0.13725491f)
        } else {
            Color2(0f, 0f, 0f, 0.27450982f)
        }

    lateinit var spineManager: RsSpineManager

    private var debugGridEnabled = false

    val helper = ArenaHelper()

    abstract fun getActorFactory(): LevelCatalog

    abstract fun getActorSettings(): NavMesh?

    val projector: SoundManager by lazy {
        SoundManagerFactory.create(soundContext)
    }

    init {
        name = "arena"
    }

    private fun drawDebugGrid(grid: DisplayObjectContainer) {
        // 100 steps over a 5000-unit span: x runs from -2500 to 2450 and y from 50 to 5000 in
        // 50-unit steps, so the far edges get no line.
        for (i in 0..99) {
            // one vertical and one horizontal line per step
            val t = i.toFloat() / 100
            val x = 5000f * t + -2500f
            val p1 = Point2(x, 50f)
            val p2 = Point2(x, 5050f)
            val segment = OutlineSegment()
            segment.setColor(0xFF8888)
            segment.setAlpha(0.8f)
            val rect = landscape.viewportRect
            // Screen y is taken with x fixed at 0, so the vertical position depends only on world
            // depth.
            segment.setStart(Point2(rect.toScreenX(p1.xy[0], p1.xy[1]), rect.toScreenY(0.0f, p1.xy[1])))
            segment.setEnd(Point2(rect.toScreenX(p2.xy[0], p2.xy[1]), rect.toScreenY(0.0f, p2.xy[1])))
            segment.setThickness(1.0f / 4.0f)
            val seg = LandscapeActor(requiredPart, segment)
            seg.setName("debug_gride")
            grid.addChild(seg)
            val y = 50f + 5000f * t
            val rowStart = Point2(-2500f, y)
            val rowEnd = Point2(2500f, y)
            val segment2 = OutlineSegment()
            segment2.setColor(0x00FF0000)
            segment2.setAlpha(0.8f)
            segment2.setStart(Point2(rect.toScreenX(rowStart.xy[0], rowStart.xy[1]), rect.toScreenY(0.0f, rowStart.xy[1])))
            segment2.setEnd(Point2(rect.toScreenX(rowEnd.xy[0], rowEnd.xy[1]), rect.toScreenY(0.0f, rowEnd.xy[1])))
            segment2.setThickness(1.0f / 4.0f)
            val seg2 = LandscapeActor(requiredPart, segment2)
            seg2.setName("debug_gride")
            grid.addChild(seg2)
        }
    }

    fun projectValue(axis: Int, v: Float): Float {
        val p = landscape.viewportRect
        // Axis 1 and 2 pick the two opposite viewport edges; getVisibleRange relies on 1 giving
        // the lower bound and 2 the upper.
        return p.toWorldValue(landscape.requireStage().getViewportEdge(container, axis), v)
    }

    fun getVisibleRange(height: Float): Bounds {
        return Bounds(projectValue(1, height), projectValue(2, height))
    }

    /**
     * Visible only when the actor's full width, worldX plus or minus width, lies inside the
     * projected edges at its depth, and, when it is on a level, the level reports that range
     * vacant.
     */
    fun isActorVisible(actor: ArenaActor): Boolean {
        val range = Bounds(actor.worldX - actor.width, actor.worldX + actor.width)
        val min = projectValue(1, actor.worldZ)
        val max = projectValue(2, actor.worldZ)
        if (range.min < min || range.max > max) return false
        return if (actor.levelId2 != ArenaLevel.LevelId.UNDEFINED_ID.id) {
            getActorFactory().requireLevel(actor.levelId2).isRangeVacant(range)
        } else {
            true
        }
    }

    override fun onAttachFinished() {
        super.onAttachFinished()

        if (debugGridEnabled) {
            drawDebugGrid(container)
        }
    }

    fun getDirectionIndex(start: Point2, end: Point2): Int {
        val viewportRect = landscape.viewportRect
        // The direction is measured in viewport-local space, so the projection's skew affects
        // which index is returned.
        val delta = viewportRect.toLocalPoint(end).minus(viewportRect.toLocalPoint(start))
        val normalized = delta.normalized()
        // atan2 returns radians in -pi to pi; the result is converted to degrees, -180 to 180,
        // before indexing.
        val degrees = atan2(normalized.xy[1], normalized.xy[0]).toFloat() * (180 / PI).toFloat()
        return RadarViewModel.directionIndex(degrees)
    }

}
