/*
 * Draws a rectangle outline as four segment children of thickness 2 whose endpoints follow width
 * and height, and passes its color to every segment.
 */
package rs.lib.mp.pixi

class RectOutline : DisplayObjectContainer() {
    private val topEdge = SegmentShape()
    private val rightEdge = SegmentShape()
    private val bottomEdge = SegmentShape()
    private val leftEdge = SegmentShape()

    init {
        addChild(topEdge)
        addChild(rightEdge)
        addChild(bottomEdge)
        addChild(leftEdge)
        children.forEach {
            (it as SegmentShape).thickness = 2f
        }
    }

    /**
     * Sets the x of both right-edge points and of the end points of the bottom and left segments;
     * the height setter does the same for y, and coordinates neither setter touches keep their
     * initial values.
     */
    var width = 0f
        set(value) {
            field = value
            rightEdge.start.values[0] = value
            rightEdge.end.values[0] = value
            bottomEdge.end.values[0] = value
            leftEdge.end.values[0] = value
        }
    var height = 0f
        set(value) {
            field = value
            topEdge.end.values[1] = value
            rightEdge.end.values[1] = value
            leftEdge.start.values[1] = value
            leftEdge.end.values[1] = value
        }

    override var color: Int = 0
        set(value) {
            field = value
            children.forEach { it.color = value }
        }
}
