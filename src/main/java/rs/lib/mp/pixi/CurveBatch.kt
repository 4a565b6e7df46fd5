package rs.lib.mp.pixi

import geometry.Color2
import geometry.Point2
import projection.Projector

/**
 * Draws a polyline through [points] (in [container]'s global space) as one segment per pair of
 * neighbouring points. [colors], when given, colours the segment starting at the same index.
 * The segments follow the points on every frame, so points may be changed in place.
 */
class CurveBatch(val projector: Projector, val container: DisplayObjectContainer) : DisplayObjectContainer(), RopeBatch {

    override var points: Array<Point2> = arrayOf()

    var colors: Array<Color2> = arrayOf()

    var lineWidth = 1f

    /**
     * Removes all points.
     */
    fun clear() {
        points = arrayOf()
        colors = arrayOf()
        syncSegments()
    }

    override fun frameUpdate(time: Long) {
        syncSegments()
        super.frameUpdate(time)
    }

    private fun syncSegments() {
        syncSegmentShapes(points.asList(), lineWidth) { segment, i ->
            val c = colors.getOrNull(i)
            if (c != null) {
                val v = c.values
                segment.color = ((v[0] * 255).toInt() shl 16) or ((v[1] * 255).toInt() shl 8) or (v[2] * 255).toInt()
                segment.alpha = v[3]
            } else {
                segment.color = color
            }
        }
    }
}

/** A drawn line through [points] that a rope's physics bodies are made from, one body per point: [CurveBatch], [Path]. */
interface RopeBatch {
    var points: Array<Point2>
}

/**
 * Keeps one [SegmentShape] child per pair of neighbouring [points] (adding or removing children), joins each
 * to its two points with [thickness] and lets [paint] colour the segment at each index.
 */
internal fun DisplayObjectContainer.syncSegmentShapes(points: List<Point2>, thickness: Float, paint: (SegmentShape, Int) -> Unit) {
    val count = maxOf(points.size - 1, 0)
    while (children.size > count) {
        removeChild(getChildAt(children.size - 1))
    }
    while (children.size < count) {
        addChild(SegmentShape())
    }
    for (i in 0 until count) {
        val segment = getChildAt(i) as SegmentShape
        segment.start = points[i]
        segment.end = points[i + 1]
        segment.thickness = thickness
        paint(segment, i)
    }
}
