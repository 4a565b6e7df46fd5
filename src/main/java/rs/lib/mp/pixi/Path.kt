package rs.lib.mp.pixi

import geometry.Point2

/**
 * A string drawn through [points] (in its parent's space): each span between two neighbouring points is
 * bent into [subdivisions] straight segments along a Catmull-Rom curve, [lineWidth] thick (times [widthScale]).
 * [pointMapper] is the texture the string is drawn with; [isLoose] marks a string that hangs free at its end.
 * The segments follow the points on every frame, so points may be changed in place.
 */
class Path(val textureManager: MpTextureManager, private val widthScale: Float, val isLoose: Boolean = false) : DisplayObjectContainer(), RopeBatch {

    override var points: Array<Point2> = arrayOf()

    var lineWidth = 1f

    var subdivisions = 1

    var pointMapper: TextureRegion? = null

    override fun frameUpdate(time: Long) {
        syncSegments()
        super.frameUpdate(time)
    }

    /** The curve's points: the given ones with [subdivisions] - 1 points between each two. */
    fun curvePoints(): List<Point2> {
        if (points.size < 2 || subdivisions <= 1) return points.toList()
        val out = ArrayList<Point2>()
        for (i in 0 until points.size - 1) {
            val p0 = points[maxOf(i - 1, 0)]
            val p1 = points[i]
            val p2 = points[i + 1]
            val p3 = points[minOf(i + 2, points.size - 1)]
            for (s in 0 until subdivisions) {
                val t = s.toFloat() / subdivisions
                out.add(Point2(catmullRom(p0.x, p1.x, p2.x, p3.x, t), catmullRom(p0.y, p1.y, p2.y, p3.y, t)))
            }
        }
        out.add(points.last())
        return out
    }

    private fun catmullRom(p0: Float, p1: Float, p2: Float, p3: Float, t: Float): Float =
        0.5f * (2f * p1 + (p2 - p0) * t + (2f * p0 - 5f * p1 + 4f * p2 - p3) * t * t + (3f * p1 - p0 - 3f * p2 + p3) * t * t * t)

    private fun syncSegments() {
        syncSegmentShapes(curvePoints(), lineWidth * widthScale) { segment, _ -> segment.color = color }
    }
}
